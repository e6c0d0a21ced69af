/*
 * Shows the material rows of one engineering application in a list and lets the user add rows
 * through a dialog or delete the checked rows through the server. onCreate reads the application
 * number from the arguments, and onCreateView builds the list and buttons and then calls loadData.
 * loadData fetches the application, sets the buttons' visibility from its status, keeps its
 * department for the add dialog, and replaces the list. The remove handler sends the checked rows
 * and calls loadData again on success. Every callback reads mView, so they all rely on
 * onCreateView having run first.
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
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.adapter.MaterialRecycleViewAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.dialog.MaterialUseDialog;
import com.evsania.hemm.app.request.RequestController;
import com.evsania.hemm.app.to.MaterialTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineeringApplicationMaterialFragment extends Fragment {

    /**
     * Each request carries this tag, and the error callbacks log under it.
     */
    private static final String REQUEST_TAG = EngineeringApplicationMaterialFragment.class.getSimpleName();

    /**
     * Stays null if the fragment has no arguments Bundle. Otherwise it is the value passed to
     * newInstance, or "0000" when that key is absent or holds null.
     */
    private String mEngNo;
    /**
     * The root view inflated in onCreateView. The click handlers and network callbacks take their
     * Context and Resources from it.
     */
    private View mView;
    /**
     * Null until the first successful loadData response sets it. The add dialog gets whatever
     * value it holds at click time.
     */
    private String mTrnsDept;

    private RecyclerView mRecyclerViewMaterial;
    /**
     * The adapter starts with this same list object, and loadData later swaps in a new one. The
     * remove handler reads each row's click flag from this list.
     */
    private List<MaterialTO> mMaterialTOList;
    private MaterialRecycleViewAdapter mMaterialRecycleViewAdapter;
    private ImageButton mImageButtonAdd;
    private ImageButton mImageButtonRemove;

    public EngineeringApplicationMaterialFragment() {
        // Required empty public constructor
    }

    /**
     * A new instance per call: a fragment still added to another screen takes no new arguments.
     */
    public static EngineeringApplicationMaterialFragment newInstance(String engNo) {
        EngineeringApplicationMaterialFragment fragment = new EngineeringApplicationMaterialFragment();
        Bundle args = new Bundle();
        args.putString(Configuration.KEY_PARAMETER_ENG_NO, engNo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getString with a default returns "0000" both for a missing key and for a
            // stored null, so newInstance(null) yields "0000".
            mEngNo = getArguments().getString(Configuration.KEY_PARAMETER_ENG_NO,"0000");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_engineering_application_material, container, false);

        // The listener returns false, so it does not consume the touch. The layout still gets the
        // event after the soft keyboard is hidden.
        mView.findViewById(R.id.line_engineering_application_materials).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideSoftKeyboard(v);
                return false;
            }
        });

        mRecyclerViewMaterial =  (RecyclerView) mView.findViewById(R.id.recycle_view_material);
        mRecyclerViewMaterial.setLayoutManager(new LinearLayoutManager(mView.getContext()));
        // The list stays empty until the first loadData response arrives, so the screen first
        // shows no rows.
        mMaterialTOList = new ArrayList<>();
        mMaterialRecycleViewAdapter = new MaterialRecycleViewAdapter(mView.getContext(),mMaterialTOList);
        mRecyclerViewMaterial.setAdapter(mMaterialRecycleViewAdapter);

        mImageButtonAdd = (ImageButton) mView.findViewById(R.id.img_add);
        mImageButtonAdd.setOnClickListener(btnAddOnClick);
        mImageButtonRemove = (ImageButton) mView.findViewById(R.id.img_remove);
        mImageButtonRemove.setOnClickListener(btnRemoveOnClick);

        // This call comes last because its callbacks use mView and both buttons. Each time the
        // view is recreated, a fresh request is sent.
        loadData(mEngNo);

        return mView;
    }

    /****************************************************
     * Event Handle
     ****************************************************/
    private View.OnClickListener btnAddOnClick =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog gets mEngNo and the current mTrnsDept. If the first load has not
            // finished, mTrnsDept is still null.
            new MaterialUseDialog(EngineeringApplicationMaterialFragment.this, mView.getContext(),mEngNo,mTrnsDept).show();
        }
    };

    private View.OnClickListener btnRemoveOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // This covers an empty list, such as one clicked before any load has returned. In that
            // case no request body is built.
            if(mMaterialTOList == null || mMaterialTOList.size() == 0) {

                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_delete_material), mView.getResources().getString(R.string.msg_no_data));
                return;
            }

            // The loop sets this flag, and the check below reads it. The request body is built
            // first, but it is only sent when at least one row was checked.
            boolean hasClicked = false;

            try {

                Map<String,String> mParams = new HashMap<>();
                mParams.put("action","HEMMD010_DeleteMaterial");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("engNo",mEngNo);
                JSONArray jsonArrayData = new JSONArray();
                for (MaterialTO materialTO:mMaterialTOList) {
                    // Only rows whose flag is exactly "Y" are sent. A null or any other value is
                    // skipped, because equals is called on the literal.
                    if("Y".equals(materialTO.getClick())) {
                        hasClicked = true;
                        JSONObject removeJsonObject = new JSONObject();
                        removeJsonObject.put("cardId",materialTO.getCardId());
                        removeJsonObject.put("trnsNo",materialTO.getTrnsNo());
                        removeJsonObject.put("trnsDept",materialTO.getTrnsDept());
                        removeJsonObject.put("trnsDate",materialTO.getTrnsDate());
                        removeJsonObject.put("code",materialTO.getCode());
                        jsonArrayData.put(removeJsonObject);
                    }
                }
                // For example, one checked row gives params
                // {"compCode":..,"engNo":..,"materialList":[{"cardId","trnsNo","trnsDept","trnsDate","code"}]}.
                // It is sent as a string under "params", next to "action".
                jsonObject.put("materialList", jsonArrayData);
                mParams.put("params",jsonObject.toString());

                if(!hasClicked) {
                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_delete_material), mView.getResources().getString(R.string.msg_no_item_clicked));
                    return;
                }

                RequestController.getmInstance().makeStringRequest(
                        mView.getContext(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try
                                {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // getBoolean throws JSONException when "success" is missing or
                                    // not boolean-like. The catch below then shows the JSON error
                                    // alert.
                                    boolean success = jsonObject.getBoolean("success");
                                    if(success) {
                                        Toast.makeText(mView.getContext(),mView.getContext().getResources().getString(R.string.msg_submit_successfully),Toast.LENGTH_SHORT).show();
                                        // Reloading replaces the whole list from the server, so
                                        // deleted rows disappear and every check flag is cleared.
                                        loadData(mEngNo);
                                    } else {
                                        // The server's "msg" is appended after a space. If "msg"
                                        // is missing, getString throws, and the JSON error alert
                                        // is shown instead.
                                        String msg = jsonObject.getString("msg");
                                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getContext().getResources().getString(R.string.title_delete_material), mView.getContext().getResources().getString(R.string.msg_delete_material_failed) + " " + msg);
                                    }
                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getContext().getResources().getString(R.string.title_delete_material), mView.getContext().getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The VolleyError itself is passed so its stack trace is logged
                                // along with the message.
                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getContext().getResources().getString(R.string.title_delete_material), mView.getContext().getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        },
                        mParams,
                        REQUEST_TAG
                );

            }catch (JSONException exception) {
                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_delete_material), mView.getResources().getString(R.string.msg_json_exception));
            }
        }
    };

    /**
     * Public entry point that rebuilds the list for engNo. Each call sends a new request, and the
     * response replaces both mMaterialTOList and the adapter's data.
     */
    public void loadData(String engNo) {
        Map<String,String>mParams = new HashMap<>();
        mParams.put("action","HEMMD010_GetEngineeringApplicationByEngNo");

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            jsonObject.put("engNo",engNo);
            mParams.put("params",jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(
                    mView.getContext(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");
                                if(success) {

                                    // This is read before the status. A missing "isEngMgr" throws,
                                    // which skips the whole update and shows the JSON error alert.
                                    boolean isEngMgr = jsonObject.getBoolean("isEngMgr");
                                    // Any of these four statuses hides both buttons. Visibility is
                                    // only changed here and in the branch below, so any other
                                    // status leaves the buttons as they were.
                                    if(Configuration.STATUS_ENGINEERING_APPLICATION_APPROVING.equals(jsonObject.getString("status")) ||
                                            Configuration.STATUS_ENGINEERING_APPLICATION_CANCEL.equals(jsonObject.getString("status")) ||
                                            Configuration.STATUS_ENGINEERING_APPLICATION_COMPLETED.equals(jsonObject.getString("status")) ||
                                            Configuration.STATUS_ENGINEERING_APPLICATION_CLOSED.equals(jsonObject.getString("status"))) {
                                        mImageButtonAdd.setVisibility(View.INVISIBLE);
                                        mImageButtonRemove.setVisibility(View.INVISIBLE);
                                    }

                                    // This runs after the hiding branch and overrides it for one
                                    // case. For example, status closed with isEngMgr true first
                                    // hides the buttons, then shows them again.
                                    if(Configuration.STATUS_ENGINEERING_APPLICATION_CLOSED.equals(jsonObject.getString("status")) && isEngMgr) {
                                        mImageButtonAdd.setVisibility(View.VISIBLE);
                                        mImageButtonRemove.setVisibility(View.VISIBLE);
                                    }

                                    // Kept for the add dialog's next click.
                                    mTrnsDept = jsonObject.getString("trnsDept");

                                    JSONArray jsonArrayMaterialList = jsonObject.getJSONArray("materialList");
                                    List<MaterialTO> materialTOList = new ArrayList<>();
                                    // Each row needs every key read below, and qty must be
                                    // numeric. A JSONException on any row aborts the rest, and the
                                    // previous rows stay on screen.
                                    for(int i=0;i<jsonArrayMaterialList.length();i++)
                                    {
                                        JSONObject jsonObjectMaterial = jsonArrayMaterialList.getJSONObject(i);
                                        MaterialTO materialTO = new MaterialTO();
                                        materialTO.setCompCode(jsonObjectMaterial.getString("compCode"));
                                        materialTO.setEngNo(jsonObjectMaterial.getString("engNo"));
                                        materialTO.setCardId(jsonObjectMaterial.getString("cardId"));
                                        // The label joins id and name with a hyphen: cardId "C01"
                                        // and cardName "Pump" give "C01-Pump".
                                        materialTO.setCardName(jsonObjectMaterial.getString("cardId") + "-" + jsonObjectMaterial.getString("cardName"));
                                        materialTO.setTrnsNo(jsonObjectMaterial.getString("trnsNo"));
                                        materialTO.setTrnsDept(jsonObjectMaterial.getString("trnsDept"));
                                        materialTO.setTrnsDate(jsonObjectMaterial.getString("trnsDate"));
                                        materialTO.setCode(jsonObjectMaterial.getString("code"));
                                        materialTO.setCodeName(jsonObjectMaterial.getString("codeName"));
                                        // JSONObject.getDouble accepts a JSON number or a numeric
                                        // string. For example, "2.5" gives 2.5, while a
                                        // non-numeric value throws.
                                        materialTO.setQty(jsonObjectMaterial.getDouble("qty"));
                                        materialTO.setClosed(jsonObjectMaterial.getString("closed"));
                                        materialTOList.add(materialTO);
                                    }

                                    // The field and the adapter get the new list only after every
                                    // row has parsed, so both keep the rows shown until then.
                                    mMaterialTOList = materialTOList;
                                    mMaterialRecycleViewAdapter.updateView(mMaterialTOList);

                                } else {
                                    String msg = jsonObject.getString("msg");
                                    // On a failure response the list and the buttons are left
                                    // untouched. Only the alert with the server's message is
                                    // shown.
                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_get_engineering_application_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    mParams,
                    REQUEST_TAG
            );
        }catch (JSONException exception) {
            // This is reached only when putting compCode or engNo into the request JSON throws. In
            // that case no request is sent.
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), getResources().getString(R.string.msg_json_exception));
        }
    }
}
