/*
 * Shows one engineering application, chosen by its engNo, with a spinner for its type and a list
 * of its assigned engineers, and sends every change to the server. onCreateView builds the spinner
 * with a single "*" row and then starts two requests: initSpinnerEType appends the type codes, and
 * loadData selects the stored type and fills the engineer list. The hand button sends the
 * logged-in user as an engineer and the remove button sends the marked rows; each reloads through
 * loadData on success. Every request passes an "action" name and a "params" JSON string to
 * RequestController, and every reply is read for "success" and, on failure, "msg".
 */
package com.evsania.hemm.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.adapter.EngineerRecycleViewAdapter;
import com.evsania.hemm.app.adapter.StandardSpinnerAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.dialog.EngineerAssignDialog;
import com.evsania.hemm.app.request.RequestController;
import com.evsania.hemm.app.to.EngineerTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineeringApplicationAssignFragment extends Fragment{

    /**
     * Used both as the tag on every request this fragment sends and as the log tag in each error
     * listener.
     */
    private static final String REQUEST_TAG = EngineeringApplicationAssignFragment.class.getSimpleName();

    private View mView;
    private Spinner mSpnEType;
    /**
     * The placeholder row with code "*" that always sits at spinner position 0, ahead of any codes
     * from the server.
     */
    private Map<String, String> mETypeMap;
    /**
     * Backs the spinner adapter, so index i here is spinner position i; onItemSelected and the
     * match loop in loadData both rely on that.
     */
    private List<Map<String, String>> mETypeList;
    /**
     * Code of the type currently shown: "*" until loadData finds a match or the user picks a row.
     */
    private String mETypeSelected;
    private RecyclerView mRecyclerViewEngineer;
    private EngineerRecycleViewAdapter mEngineerRecycleViewAdapter;
    /**
     * Holds the list from the last successful loadData; the remove button reads the click marks
     * from it.
     */
    private List<EngineerTO> mEngineerTOList;
    /**
     * Set in onCreate from the arguments and sent as "engNo" in every request; stays null if the
     * fragment has no arguments.
     */
    private String mEngNo;

    private ImageButton mImageButtonHand;
    private ImageButton mImageButtonAdd;
    private ImageButton mImageButtonRemove;

    /**
     * Every call returns a new instance with the given engNo as its argument: a fragment still
     * added to another screen takes no new arguments. The value is read into mEngNo in onCreate.
     */
    public static EngineeringApplicationAssignFragment newInstance(final String engNo){
        EngineeringApplicationAssignFragment fragment = new EngineeringApplicationAssignFragment();
        Bundle args = new Bundle();
        args.putString(Configuration.KEY_PARAMETER_ENG_NO, engNo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments that are present but lack the key give the default "0000" rather than null.
        if(getArguments() != null){
            mEngNo = getArguments().getString(Configuration.KEY_PARAMETER_ENG_NO, "0000");

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_engineering_application_assign, container, false);
        // Returning false leaves the touch unconsumed, so the layout and its children still handle
        // it after the keyboard is hidden.
        mView.findViewById(R.id.line_engineering_application_assign).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideSoftKeyboard(v);
                return false;
            }
        });

        // 工程类型
        mSpnEType = (Spinner)mView.findViewById(R.id.spn_e_type);
        // The placeholder row is built before the request for codes, so the spinner has a row to
        // show while that request is pending and the codes are appended after it.
        mETypeMap = new HashMap<String, String>();
        mETypeMap.put("code", "*");
        mETypeMap.put("codeName", getResources().getString(R.string.lab_spn_e_type));
        mETypeList = new ArrayList<Map<String, String>>();
        mETypeList.add(mETypeMap);
        mSpnEType.setAdapter(new StandardSpinnerAdapter(mView.getContext(), mETypeList, "codeName"));
        // Passing false sets the row without animation.
        mSpnEType.setSelection(0, false);
        mETypeSelected = "*";

        // mView and the spinner adapter must already exist here, because the response casts the
        // spinner's adapter to StandardSpinnerAdapter and every request takes mView's context.
        initSpinnerEType(); // init spinner

        // The adapter is created before loadData runs, since the loadData response calls
        // updateView on it.
        mRecyclerViewEngineer = (RecyclerView) mView.findViewById(R.id.recycle_view_engineer);
        mRecyclerViewEngineer.setLayoutManager(new LinearLayoutManager(mView.getContext()));
        mEngineerTOList = new ArrayList<EngineerTO>();
        mEngineerRecycleViewAdapter = new EngineerRecycleViewAdapter(mView.getContext(), mEngineerTOList);
        mRecyclerViewEngineer.setAdapter(mEngineerRecycleViewAdapter);

        mImageButtonHand = (ImageButton)mView.findViewById(R.id.img_hand);
        mImageButtonHand.setOnClickListener(btnHandOnClick);

        mImageButtonAdd = (ImageButton)mView.findViewById(R.id.img_add);
        mImageButtonAdd.setOnClickListener(btnAddOnClick);

        mImageButtonRemove = (ImageButton)mView.findViewById(R.id.img_remove);
        mImageButtonRemove.setOnClickListener(btnRemoveOnClick);

        // loadData and initSpinnerEType run at the same time and their replies may come back in
        // either order. The type match in loadData sees only the rows already in mETypeList when
        // its reply arrives.
        loadData(mEngNo); // load data

        return  mView;
    }

    /**
     * Sends the chosen type code for engNo. On success it only shows a toast and does not reload.
     * Called from the spinner listener that loadData installs, and public so other holders of this
     * fragment can call it too.
     */
    public void setEngineeringType(final String engNo, final String eType){

        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_SetEngineeringType");

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            jsonObject.put("engNo", engNo);
            jsonObject.put("eType", eType);

            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(mView.getContext(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        boolean success = jsonObject.getBoolean("success");
                        // A reply without "success", or a failed reply without "msg", throws and
                        // ends in the JSON exception alert instead.
                        if (success == true) {
                            Toast.makeText(mView.getContext(), mView.getResources().getString(R.string.msg_set_engineering_type_successfully), Toast.LENGTH_SHORT).show();

                        } else {
                            String msg = jsonObject.getString("msg");

                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_set_engineering_type), mView.getResources().getString(R.string.msg_set_engineering_type_failed) + " " + msg);
                        }

                    } catch (JSONException e) {

                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_set_engineering_type), mView.getResources().getString(R.string.msg_json_exception));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e(REQUEST_TAG, error.getMessage(), error);
                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_set_engineering_type), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                }
            }, mParams, REQUEST_TAG);

        } catch (JSONException e) {

            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_set_engineering_type), getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Adds the logged-in user to the application. The login id with "H" in front is sent as a
     * one-entry engineerList, in the same shape the remove button uses.
     */
    private View.OnClickListener btnHandOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {

                Map<String, String> mParams = new HashMap<String,String>();
                mParams.put("action", "HEMMD010_AddEngineer");


                JSONObject jsonObject = new JSONObject();
                jsonObject.put("compCode",ControllerApplication.getInstance().getCompCode());
                jsonObject.put("engNo",mEngNo);

                JSONArray jsonArrayData = new JSONArray();
                JSONObject addJsonObject = new JSONObject();
                addJsonObject.put("engineer", "H" + ControllerApplication.getInstance().getLoginId());
                jsonArrayData.put(addJsonObject);

                jsonObject.put("engineerList", jsonArrayData);

                mParams.put("params", jsonObject.toString());

                RequestController.getmInstance().makeStringRequest(mView.getContext(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            boolean success = jsonObject.getBoolean("success");
                            if (success == true) {
                                Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.msg_submit_successfully), Toast.LENGTH_SHORT).show();

                                // On success the list is fetched again, so the new row appears
                                // from the server's data and is not added locally.
                                loadData(mEngNo); // refresh

                            } else {
                                String msg = jsonObject.getString("msg");

                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getContext().getResources().getString(R.string.title_add_engineer), mView.getContext().getResources().getString(R.string.msg_add_engineer_failed) + " " + msg);
                            }

                        } catch (JSONException e) {

                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getContext().getResources().getString(R.string.title_add_engineer), mView.getContext().getResources().getString(R.string.msg_json_exception));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e(REQUEST_TAG, error.getMessage(), error);
                        new GenericAlertDialog().showAlert(mView.getContext(),  mView.getContext().getResources().getString(R.string.title_add_engineer), mView.getContext().getResources().getString(R.string.msg_response_error) + error.getMessage());
                    }
                }, mParams, REQUEST_TAG);

            } catch (JSONException e) {

                new GenericAlertDialog().showAlert(mView.getContext(),  mView.getResources().getString(R.string.title_delete_engineer), mView.getResources().getString(R.string.msg_json_exception));
            }
        }
    };

    /**
     * Opens the dialog for choosing engineers. The dialog is given this fragment and the current
     * engNo.
     */
    private View.OnClickListener btnAddOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            new EngineerAssignDialog(EngineeringApplicationAssignFragment.this, mView.getContext(), mEngNo).show();
        }
    };

    /**
     * Sends the engineer of each row in mEngineerTOList whose getClick() is "Y". A null or empty
     * list, or a list with no marked row, shows an alert and sends nothing. For example, rows A, B
     * and C with only B marked send engineerList [{"engineer":"B"}].
     */
    private View.OnClickListener btnRemoveOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(mEngineerTOList != null && mEngineerTOList.size() != 0){

                boolean hasClicked = false;

                try{

                    Map<String, String> mParams = new HashMap<String, String>();
                    mParams.put("action", "HEMMD010_DeleteEngineer");

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                    jsonObject.put("engNo", mEngNo);

                    JSONArray jsonTOListArr = new JSONArray();
                    // The loop always runs to the end, so hasClicked is true if at least one row
                    // was marked.
                    for(EngineerTO engineerTO : mEngineerTOList){

                        if("Y".equals(engineerTO.getClick())){
                            JSONObject engineerObject = new JSONObject();
                            engineerObject.put("engineer", engineerTO.getEngineer());

                            jsonTOListArr.put(engineerObject);

                            hasClicked = true;
                        }
                    }

                    jsonObject.put("engineerList", jsonTOListArr);
                    mParams.put("params", jsonObject.toString());

                    // The params are already built at this point, but with no marked row they are
                    // dropped and no request is sent.
                    if(hasClicked == false){

                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_delete_engineer), mView.getResources().getString(R.string.msg_no_item_clicked));

                    } else {

                        RequestController.getmInstance().makeStringRequest(mView.getContext(), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {

                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean success = jsonObject.getBoolean("success");

                                    if(success == true){

                                        Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.msg_submit_successfully), Toast.LENGTH_SHORT).show();

                                        // The reload replaces mEngineerTOList with fresh rows, so
                                        // the marks on removed and remaining rows are cleared
                                        // along with it.
                                        loadData(mEngNo);

                                    } else{

                                        String msg = jsonObject.getString("msg");

                                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getContext().getResources().getString(R.string.title_delete_engineer), mView.getContext().getResources().getString(R.string.msg_delete_engineer_failed) + " " + msg);

                                    }

                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getContext().getResources().getString(R.string.title_delete_engineer), mView.getContext().getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getContext().getResources().getString(R.string.title_delete_engineer), mView.getContext().getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        }, mParams, REQUEST_TAG);
                    }

                } catch (JSONException e) {

                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_delete_engineer), mView.getResources().getString(R.string.msg_json_exception));
                }

            } else{

                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_delete_engineer), mView.getResources().getString(R.string.msg_no_data));
            }
        }
    };

    /**
     * Fetches the application for engNo. On success it selects the stored type in the spinner,
     * installs the listener that saves later picks, and replaces the engineer list. A failure of
     * any kind leaves the list as it was and shows an alert.
     */
    public void loadData(final String engNo){

        Map<String, String> mParams = new HashMap<String,String>();
        mParams.put("action", "HEMMD010_GetEngineeringApplicationByEngNo");

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("compCode",ControllerApplication.getInstance().getCompCode());
            jsonObject.put("engNo", engNo);

            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(mView.getContext(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        boolean success = jsonObject.getBoolean("success");
                        if (success == true) {

                            // Counts spinner positions in step with mETypeList. The loop never
                            // breaks, so if two rows share a code the last one wins. For example,
                            // with rows [*, A, B] and eType "B", position 2 is selected and
                            // mETypeSelected becomes "B". With no match the selection is left
                            // unchanged.
                            int eTypeSpnSelection = 0;
                            for(Map<String, String> map : mETypeList) {

                                // A reply without "eType" throws here on the first pass, since
                                // mETypeList always holds at least the placeholder row.
                                if(map.get("code").equals(jsonObject.getString("eType"))){

                                    mSpnEType.setSelection(eTypeSpnSelection, false);
                                    mETypeSelected = map.get("code");
                                }

                                eTypeSpnSelection++;
                            }

                            // The listener is attached after the programmatic setSelection above,
                            // so that call does not go through it. Each successful load replaces
                            // the previous listener, because a spinner holds only one.
                            mSpnEType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    String selectedItem = parent.getItemAtPosition(position).toString();
                                    // The position maps directly into mETypeList, so picking the
                                    // "*" row also sends "*" as the type.
                                    mETypeSelected = mETypeList.get(position).get("code");
                                    setEngineeringType(mEngNo, mETypeSelected);

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });

                            // A missing engineerList, or a row missing any of the four fields,
                            // throws before updateView. The adapter and mEngineerTOList then keep
                            // the previous list.
                            JSONArray jsonArrayEngineerList = jsonObject.getJSONArray("engineerList");
                            List<EngineerTO> engineerTOList = new ArrayList<EngineerTO>();
                            for(int i = 0; i < jsonArrayEngineerList.length(); i++){

                                JSONObject jsonObjectEngineer =  jsonArrayEngineerList.getJSONObject(i);

                                EngineerTO engineerTO = new EngineerTO();

                                engineerTO.setCompCode(jsonObjectEngineer.getString("compCode"));
                                engineerTO.setEngNo(jsonObjectEngineer.getString("engNo"));

                                engineerTO.setEngineer(jsonObjectEngineer.getString("engineer"));
                                engineerTO.setEngineerName(jsonObjectEngineer.getString("engineerName"));

                                engineerTOList.add(engineerTO);
                            }

                            // The fragment keeps a reference to the new list as well as handing it
                            // to the adapter, so the remove button reads the rows the user sees.
                            mEngineerTOList = engineerTOList;
                            mEngineerRecycleViewAdapter.updateView(mEngineerTOList);

                        } else {
                            String msg = jsonObject.getString("msg");

                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_get_engineering_application_failed) + " " + msg);
                        }

                    } catch (JSONException e) {

                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_json_exception));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e(REQUEST_TAG, error.getMessage(), error);
                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                }
            }, mParams, REQUEST_TAG);

        } catch (JSONException e) {

            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Fetches the code rows of the engineering-application type and appends each row's code and
     * codeName to mETypeList after the placeholder. Rows are only ever appended. A missing field
     * in any row throws and skips the refresh, although rows appended before the bad row stay in
     * the list.
     */
    private void initSpinnerEType() {


        Map<String, String> mParams = new HashMap<String,String>();
        mParams.put("action", "HEMMD010_GetCode");
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            // Configuration.TYPE_CODE_ENGINEERING_APPLICATION chooses which code group the server
            // returns.
            jsonObject.put("type", Configuration.TYPE_CODE_ENGINEERING_APPLICATION);
            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(mView.getContext(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        boolean success = jsonObject.getBoolean("success");
                        if (success == true) {
                            JSONArray jsonArray = jsonObject.getJSONArray("rows");

                            // Rows arrive in server order and keep that order in the spinner,
                            // after position 0.
                            for(int i = 0; i < jsonArray.length(); i++){

                                JSONObject jsonObjectEType = jsonArray.getJSONObject(i);
                                Map<String, String> eTypeMap = new HashMap<String, String>();
                                eTypeMap.put("code", jsonObjectEType.getString("code"));
                                eTypeMap.put("codeName", jsonObjectEType.getString("codeName"));
                                mETypeList.add(eTypeMap);
                            }

                            // The spinner counts its rows again only when told of them.
                            ((StandardSpinnerAdapter) mSpnEType.getAdapter()).notifyDataSetChanged();

                        } else {
                            String msg = jsonObject.getString("msg");

                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_get_code_failed) + " " + msg);
                        }

                    } catch (JSONException e) {

                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_json_exception));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e(REQUEST_TAG, error.getMessage(), error);
                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                }
            }, mParams, REQUEST_TAG);

        } catch (JSONException e) {

            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_trns_dept), mView.getResources().getString(R.string.msg_json_exception));
        }
    }
}
