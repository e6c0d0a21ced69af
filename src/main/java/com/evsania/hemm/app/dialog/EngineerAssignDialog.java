/*
 * Shows a cancelable dialog that lists engineers fetched from the server and submits the ones
 * marked for the application number mEngNo. show() binds an empty list and adapter, then calls
 * loadEngineer, whose response replaces both mEngineerAssignTOList and the adapter. The submit
 * listener reads that same list and sends every row whose click flag is "Y". On success it
 * dismisses the dialog and calls the owning fragment's loadData with mEngNo. Every server exchange
 * goes through RequestController with a map holding an action name and a JSON params string.
 */
package com.evsania.hemm.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.adapter.EngineerAssignRecycleViewAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.fragment.EngineeringApplicationAssignFragment;
import com.evsania.hemm.app.request.RequestController;
import com.evsania.hemm.app.to.EngineerAssignTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineerAssignDialog implements DialogInterface.OnCancelListener {
    private static final String REQUEST_TAG = EngineerAssignDialog.class.getSimpleName();
    private EngineeringApplicationAssignFragment mEngineeringApplicationAssignFragment;
    private Dialog mDialog;
    private Context mContext;
    private String mEngNo;
    private View mView;
    private Button mButtonCancel, mButtonSubmit;
    private List<EngineerAssignTO> mEngineerAssignTOList;
    private EngineerAssignRecycleViewAdapter mEngineerAssignRecycleViewAdapter;
    private RecyclerView mRecyclerViewEngineerAssign;
    /**
     * Submits the marked engineers. A null or empty list, as before the engineer list has arrived
     * or after a failed load, only produces a no-data alert.
     */
    private final View.OnClickListener btnSubmitOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mEngineerAssignTOList == null || mEngineerAssignTOList.size() == 0) {
                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_add_engineer),
                        mContext.getResources().getString(R.string.msg_no_data));
            }
            else {
                try {
                    boolean hasClicked = false;

                    // The params are built before the code knows whether anything is marked. The
                    // request is sent only if hasClicked ends up true.
                    Map<String, String> mParams = new HashMap<>();
                    mParams.put("action", "HEMMD010_AddEngineer");

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                    jsonObject.put("engNo", mEngNo);

                    JSONObject workJsonObject;
                    JSONArray jsonArrayData = new JSONArray();
                    EngineerAssignTO engineerAssignTO;
                    // The set is rebuilt on every submit, so ids from an earlier attempt do not
                    // carry over.
                    mEngineerSelectedSet = new HashSet<>();
                    // Each row flagged "Y" becomes an object holding its engineer id. For rows a,
                    // b and c with b and c flagged, engineerList is
                    // [{"engineer":"b"},{"engineer":"c"}] and the set holds b and c.
                    for (int i = 0; i < mEngineerAssignTOList.size(); i++) {
                        engineerAssignTO = mEngineerAssignTOList.get(i);
                        if("Y".equals(engineerAssignTO.getClick())) {
                            workJsonObject = new JSONObject();
                            workJsonObject.put("engineer", engineerAssignTO.getEngineer());
                            jsonArrayData.put(workJsonObject);
                            hasClicked = true;
                            mEngineerSelectedSet.add(engineerAssignTO.getEngineer());
                        }
                    }
                    jsonObject.put("engineerList", jsonArrayData);
                    mParams.put("params", jsonObject.toString());

                    // With no flagged row, no request is sent and only an alert is shown.
                    if(!hasClicked) {
                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_add_engineer),
                                mContext.getResources().getString(R.string.msg_no_item_clicked));
                    }
                    else {
                        // Request Server
                        RequestController.getmInstance().makeStringRequest(mContext,
                                new Response.Listener <String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);

                                            boolean success = jsonObject.getBoolean("success");
                                            // The dialog closes first, and then the fragment's
                                            // loadData runs with the same application number.
                                            if(success) {
                                                Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_submit_successfully), Toast.LENGTH_SHORT).show();
                                                mDialog.dismiss();
                                                mEngineeringApplicationAssignFragment.loadData(mEngNo);
                                            }
                                            else {
                                                // The server's "msg" text is appended after the
                                                // local failure message.
                                                String msg = jsonObject.getString("msg");
                                                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_add_engineer),
                                                        mContext.getResources().getString(R.string.msg_add_engineer_failed) + " " + msg);
                                            }
                                        } catch (JSONException e) {
                                            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_add_engineer),
                                                    mContext.getResources().getString(R.string.msg_json_exception));
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // The dialog stays open after an error, so the user can
                                        // press Submit again.
                                        Log.e(REQUEST_TAG, error.getMessage(), error);
                                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_add_engineer),
                                                mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                                    }
                                },
                                mParams,
                                REQUEST_TAG
                        );
                    }
                } catch (JSONException e) {
                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_add_engineer),
                            mContext.getResources().getString(R.string.msg_json_exception));
                }
            }
        }
    };
    /**
     * This field is declared after the submit listener but is touched only when that listener
     * runs, so the order of the field initializers does not matter.
     */
    private Set<String> mEngineerSelectedSet;
    private final View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDialog.dismiss();
        }
    };

    /**
     * Only stores references. show() must run first, because both button listeners and onCancel
     * use mDialog.
     */
    public EngineerAssignDialog(EngineeringApplicationAssignFragment engineeringApplicationAssignFragment, Context context, String engNo) {
        mEngineeringApplicationAssignFragment = engineeringApplicationAssignFragment;
        mContext = context;
        mEngNo = engNo;
    }

    public EngineerAssignDialog show() {
        mDialog = new Dialog(mContext, R.style.DialogStandard);

        mDialog.setContentView(R.layout.dialog_engineer_assign);
        // Width fills the screen and height follows the content. The back key and outside touches
        // cancel the dialog, and onCancel turns that into a dismiss.
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mDialog.setTitle(R.string.title_engineer_assign);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);

        mRecyclerViewEngineerAssign = (RecyclerView) mDialog.findViewById(R.id.recycle_view_engineer_assign);
        mRecyclerViewEngineerAssign.setLayoutManager(new LinearLayoutManager(mContext));
        // Starts with an empty list and adapter, so the RecyclerView is bound while loadEngineer
        // waits. The request is asynchronous, so the buttons below are wired before any response
        // arrives.
        mEngineerAssignTOList = new ArrayList<>();
        mEngineerAssignRecycleViewAdapter = new EngineerAssignRecycleViewAdapter(mContext, mEngineerAssignTOList);
        mRecyclerViewEngineerAssign.setAdapter(mEngineerAssignRecycleViewAdapter);
        loadEngineer();

        mButtonSubmit = (Button) mDialog.findViewById(R.id.btn_submit);
        mButtonSubmit.setOnClickListener(btnSubmitOnClick);

        mButtonCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);

        mDialog.setOnCancelListener(this);
        mDialog.show();

        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mDialog.dismiss();
    }

    /**
     * Fetches the company's engineers. Each row needs "engineer" and "engineerName" strings, and
     * one missing key aborts the whole list with the JSON alert.
     */
    private void loadEngineer() {
        // Request Params
        Map<String, String> mParams = new HashMap<>();
        mParams.put("action", "HEMMD010_GetEngineerList");

        // Request Params Data
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            mParams.put("params", jsonObject.toString());

            // Request Server
            RequestController.getmInstance().makeStringRequest(mContext,
                    new Response.Listener <String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                boolean success = jsonObject.getBoolean("success");
                                if(success) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    JSONObject jsonObjectEngineer;
                                    EngineerAssignTO engineerAssignTO;
                                    // A new list and a new adapter replace the old ones rather
                                    // than updating the adapter in place. The field and the new
                                    // adapter share this list, so the submit handler reads the
                                    // click flags on the same objects the adapter displays.
                                    mEngineerAssignTOList = new ArrayList<>();
                                    for(int i = 0; i < jsonArray.length(); i++) {
                                        jsonObjectEngineer = jsonArray.getJSONObject(i);
                                        engineerAssignTO = new EngineerAssignTO();
                                        engineerAssignTO.setEngineer(jsonObjectEngineer.getString("engineer"));
                                        engineerAssignTO.setEngineerName(jsonObjectEngineer.getString("engineerName"));
                                        mEngineerAssignTOList.add(engineerAssignTO);
                                    }
                                    mEngineerAssignRecycleViewAdapter = new EngineerAssignRecycleViewAdapter(mContext, mEngineerAssignTOList);
                                    mRecyclerViewEngineerAssign.setAdapter(mEngineerAssignRecycleViewAdapter);
                                }
                                else {
                                    String msg = jsonObject.getString("msg");
                                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_engineer),
                                            mContext.getResources().getString(R.string.msg_get_engineer_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_engineer),
                                        mContext.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // After a failed load the empty list from show() stays in place, so a
                            // later submit shows the no-data alert.
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_engineer),
                                    mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    mParams,
                    REQUEST_TAG
            );
        } catch (JSONException e) {
            // Unlike the other failure paths, an error while building the request params is only
            // printed, with no alert.
            e.printStackTrace();
        }
    }
}
