/*
 * Shows a searchable list of engineering applications loaded from a server, with filters the user
 * can change. onCreate sets up two text fields, which the launching intent's extras can fill in.
 * It also sets up four spinners, a RecyclerView and swipe-to-refresh. Each spinner starts with a
 * "*" placeholder row, and its own init request appends the server's rows behind it. loadData
 * reads the text fields and the four m...Selected values, sends them as a JSON "params" string
 * next to an "action" name through RequestController, and passes a newly built list to the
 * adapter. Spinner picks, swipes, onResume and an OK result from the apply screen each call
 * loadData, and onDestroy cancels every request by the shared REQUEST_TAG.
 */
package com.evsania.hemm.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.adapter.EngineeringApplicationRecycleViewAdapter;
import com.evsania.hemm.app.adapter.StandardSpinnerAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.request.RequestController;
import com.evsania.hemm.app.request.SingletonRequestQueue;
import com.evsania.hemm.app.to.EngineeringApplicationTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineeringApplicationActivity extends AppCompatActivity{

    /**
     * Root content view. Its context and resources are what every request callback uses for
     * alerts, toasts and strings.
     */
    private View mView;
    /**
     * Evaluates to "EngineeringApplicationActivity". Every request made here carries it, so
     * onDestroy can cancel them all with one call.
     */
    private static final String REQUEST_TAG = EngineeringApplicationActivity.class.getSimpleName();
    /**
     * Free-text filters. loadData reads their text on each call and sends it as engNo and roomNo,
     * so an empty field is sent as "".
     */
    private EditText mEditTextEngNo;
    private EditText mEditTextRoomNo;
    private Spinner mSpinnerApplyDate;
    private Spinner mSpinnerStatus;
    private Spinner mSpinnerTrnsDept;
    private Spinner mSpinnerEType;
    /**
     * Each spinner is backed by a list of maps. Index 0 is the placeholder map built in onCreate,
     * and server rows are appended after it. A spinner position is therefore the list index the
     * listener reads.
     */
    private List<Map<String, String>> mApplyDateList;
    private Map<String, String> mApplyDateMap;
    /**
     * Code of the chosen apply date. It stays "*" until another row is picked, and loadData sends
     * it as applyDate.
     */
    private String mApplyDateSelected;
    private List<Map<String, String>> mTrnsDeptList;
    private Map<String, String> mTrnsDeptMap;
    private String mTrnsDeptSelected;
    /**
     * The type and status lists share the code/codeName keys because both are filled by the
     * HEMMD010_GetCode action, each with a different "type" value.
     */
    private List<Map<String, String>> mETypeList;
    private Map<String, String> mETypeMap;
    private String mETypeSelected;
    private List<Map<String, String>> mStatusList;
    private Map<String, String> mStatusMap;
    private String mStatusSelected;
    private RecyclerView mRecyclerViewEngineeringApplication;
    /**
     * Replaced by a new list on each successful load rather than cleared, then handed to the
     * adapter through updateView.
     */
    private List<EngineeringApplicationTO> mEngineeringApplicationTOList;
    private EngineeringApplicationRecycleViewAdapter mEngineeringApplicationRecycleViewAdapter;
    private Button mButtonEngineeringApplicationQuery;
    private SwipeRefreshLayout mSwrEngineeringApplication;
    /**
     * Set by each loadData call so onDestroy can dismiss the dialog. A later call overwrites it.
     */
    private ProgressDialog mLoading;

    /**
     * Order matters here. The edit texts are found before the extras are applied and before any
     * load, because loadData reads their text. Each spinner gets its adapter, placeholder and
     * listener before its init request is sent, because that request's callback appends to the
     * adapter's list and notifies the adapter. The first load runs at the end, once every field it
     * reads is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_engineering_application);

        //Init Toolbar
        initToolbar(R.id.toolbar_engineering_application, R.id.txt_title_engineering_application, this.getResources().getString(R.string.title_act_engineering_application));

        //View
        mView = findViewById(android.R.id.content);

        //EditText
        mEditTextEngNo = (EditText) findViewById(R.id.edt_eng_no);
        mEditTextRoomNo = (EditText) findViewById(R.id.edt_room_no);

        // get the bundle
        Bundle bundle = getIntent().getExtras();
        // extract the data
        if(bundle != null) {
            // An extra only overwrites a field when it is present and non-empty. For example, an
            // ENG_NO extra of "" leaves the field as the layout defined it.
            if(bundle.getString(Configuration.KEY_PARAMETER_ENG_NO) != null && !"".equals(bundle.getString(Configuration.KEY_PARAMETER_ENG_NO))) {
                mEditTextEngNo.setText(bundle.getString(Configuration.KEY_PARAMETER_ENG_NO));
            }

            if(bundle.getString(Configuration.KEY_PARAMETER_ROOM_NO) != null && !"".equals(bundle.getString(Configuration.KEY_PARAMETER_ROOM_NO))) {
                mEditTextRoomNo.setText(bundle.getString(Configuration.KEY_PARAMETER_ROOM_NO));
            }
        }

        //Spinner Apply Date
        mSpinnerApplyDate = (Spinner) findViewById(R.id.spn_s_date);
        mApplyDateMap = new HashMap<String, String>();
        // Placeholder row. Its "*" is the value sent to the server while this row is selected, and
        // its label comes from a string resource.
        mApplyDateMap.put("applyDate", "*");
        mApplyDateMap.put("applyDateName", getResources().getString(R.string.lab_spn_apply_date));

        mApplyDateList = new ArrayList<>();
        mApplyDateList.add(mApplyDateMap);

        // "applyDateName" tells the adapter which map key to display. The "applyDate" key is not
        // shown and is what the listener reads.
        StandardSpinnerAdapter standardSpinnerAdapterApplyDate = new StandardSpinnerAdapter(EngineeringApplicationActivity.this, mApplyDateList, "applyDateName");
        mSpinnerApplyDate.setAdapter(standardSpinnerAdapterApplyDate);
        // The selection and its field are set together, so the state matches the placeholder
        // before any user pick. animate is false.
        mSpinnerApplyDate.setSelection(0, false);
        mApplyDateSelected = "*";

        //Listener
        mSpinnerApplyDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows, so position 0 gives "*"
                // and position 2 gives the code of the second server row. The new filter applies
                // at once through a reload, then the list scrolls to its top.
                // mRecyclerViewEngineeringApplication is assigned further down in onCreate, so it
                // must be set before any selection callback runs.
                mApplyDateSelected = mApplyDateList.get(position).get("applyDate");
                loadData();
                mRecyclerViewEngineeringApplication.smoothScrollToPosition(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Sent only after the listener is attached. Its rows land behind the placeholder when the
        // reply arrives.
        initSpinnerApplyDate();

        //Spinner Trns Dept
        mSpinnerTrnsDept = (Spinner) findViewById(R.id.spn_trns_dept);
        mTrnsDeptMap = new HashMap<String, String>();
        // Same placeholder scheme as the apply date, with keys trnsDept and trnsDeptName.
        mTrnsDeptMap.put("trnsDept", "*");
        mTrnsDeptMap.put("trnsDeptName", getResources().getString(R.string.lab_spn_department));

        mTrnsDeptList = new ArrayList<>();
        mTrnsDeptList.add(mTrnsDeptMap);

        StandardSpinnerAdapter standardSpinnerAdapterTrnsDept = new StandardSpinnerAdapter(EngineeringApplicationActivity.this, mTrnsDeptList, "trnsDeptName");
        mSpinnerTrnsDept.setAdapter(standardSpinnerAdapterTrnsDept);
        mSpinnerTrnsDept.setSelection(0, false);
        mTrnsDeptSelected = "*";

        //Listener
        mSpinnerTrnsDept.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same flow as the apply-date listener, reading the trnsDept key instead.
                mTrnsDeptSelected = mTrnsDeptList.get(position).get("trnsDept");
                loadData();
                mRecyclerViewEngineeringApplication.smoothScrollToPosition(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        initSpinnerTrnsDept();

        //Spinner EType
        mSpinnerEType = (Spinner) findViewById(R.id.spn_e_type);
        mETypeMap = new HashMap<String, String>();
        // Placeholder for the type spinner, using the code/codeName keys of the GetCode rows.
        mETypeMap.put("code", "*");
        mETypeMap.put("codeName", getResources().getString(R.string.lab_spn_e_type));

        mETypeList = new ArrayList<>();
        mETypeList.add(mETypeMap);

        StandardSpinnerAdapter standardSpinnerAdapterEType = new StandardSpinnerAdapter(EngineeringApplicationActivity.this, mETypeList, "codeName");
        mSpinnerEType.setAdapter(standardSpinnerAdapterEType);
        mSpinnerEType.setSelection(0, false);
        mETypeSelected = "*";

        //Listener
        mSpinnerEType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same flow as the other listeners. The code key gives "*" for the placeholder or
                // a server type code.
                mETypeSelected = mETypeList.get(position).get("code");
                loadData();
                mRecyclerViewEngineeringApplication.smoothScrollToPosition(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        initSpinnerEType();

        //Spinner Status
        mSpinnerStatus = (Spinner) findViewById(R.id.spn_status);
        mStatusMap = new HashMap<String, String>();
        // Status placeholder, built like the type placeholder.
        mStatusMap.put("code", "*");
        mStatusMap.put("codeName", getResources().getString(R.string.lab_spn_status));

        mStatusList = new ArrayList<>();
        mStatusList.add(mStatusMap);

        StandardSpinnerAdapter standardSpinnerAdapterStatus = new StandardSpinnerAdapter(EngineeringApplicationActivity.this, mStatusList, "codeName");
        mSpinnerStatus.setAdapter(standardSpinnerAdapterStatus);
        mSpinnerStatus.setSelection(0, false);
        mStatusSelected = "*";

        //Listener
        mSpinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen status code is sent as "status" on the reload.
                mStatusSelected = mStatusList.get(position).get("code");
                loadData();
                mRecyclerViewEngineeringApplication.smoothScrollToPosition(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        initSpinnerStatus();

        //Hide softKeyBoard on touch
        findViewById(R.id.line_engineering_application).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard when the filter area is touched. Returning false leaves the
                // touch unconsumed, so the views under it still receive it.
                Util.hideSoftKeyboard(v);
                return false;
            }
        });

        //Recycle view
        mRecyclerViewEngineeringApplication = (RecyclerView)findViewById(R.id.recycle_view_engineering_application);
        // A LinearLayoutManager with no orientation argument lays the rows out in one vertical
        // column.
        mRecyclerViewEngineeringApplication.setLayoutManager(new LinearLayoutManager(mView.getContext()));
        mEngineeringApplicationTOList = new ArrayList<EngineeringApplicationTO>();
        // The adapter starts with the empty list. loadData later gives it a new list through
        // updateView, so this instance is only the initial data.
        mEngineeringApplicationRecycleViewAdapter = new EngineeringApplicationRecycleViewAdapter(EngineeringApplicationActivity.this, mView.getContext(), mEngineeringApplicationTOList);
        mRecyclerViewEngineeringApplication.setAdapter(mEngineeringApplicationRecycleViewAdapter);

        //SwipeRefreshLayout
        mSwrEngineeringApplication = (SwipeRefreshLayout) findViewById(R.id.swr_engineering_application);
        // The indicator that a swipe turns on is turned off by loadData's response and error
        // callbacks.
        mSwrEngineeringApplication.setOnRefreshListener(onSwipeToRefresh);

        //Hide Keyboard
        Util.hideSoftKeyboard(mView);

        //Load data from server
        loadData();
    }

    /**
     * Fetches the selectable apply dates for the current company and appends them to
     * mApplyDateList. The request shape is shared by all four loaders and by loadData: an "action"
     * entry naming the server operation and a "params" entry holding a JSON object as a string,
     * here only compCode. No loading dialog is shown for these loaders.
     */
    private void initSpinnerApplyDate() {
        //Define Parameters request
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetApplyDate");

        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put declares JSONException, which the outer catch at the end of this
            // method handles with the same alert as a bad reply.
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            //Put the JsonObject to Map
            mParams.put("params", jsonObject.toString());

            // Volley request
            RequestController.getmInstance().makeStringRequest(
                    mView.getContext(),
                    // Response listener
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //JSonOBject
                            try{
                                // A success reply must carry "rows", and a refusal must carry
                                // "msg". A body that is not JSON, or a missing key, throws into
                                // the catch below.
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");
                                if(success == true) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    //Loop
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // If a row fails to parse part-way, the rows before it are
                                        // already appended, but notifyDataSetChanged is skipped.
                                        JSONObject jsonObjectApplyDate = jsonArray.getJSONObject(i);

                                        Map<String, String> applyDateMap = new HashMap<String, String>();
                                        applyDateMap.put("applyDate", jsonObjectApplyDate.getString("applyDate"));
                                        applyDateMap.put("applyDateName", jsonObjectApplyDate.getString("applyDateName"));

                                        // Rows are appended behind the placeholder and the list is
                                        // never cleared, so each run of this method adds its rows
                                        // again.
                                        mApplyDateList.add(applyDateMap);
                                    }
                                    ((StandardSpinnerAdapter) mSpinnerApplyDate.getAdapter()).notifyDataSetChanged();
                                } else {
                                    String msg = jsonObject.getString("msg");

                                    // The server's msg is joined after a space to the localized
                                    // failure text.
                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_apply_date), mView.getResources().getString(R.string.msg_get_apply_date_failed) + " " + msg);
                                }
                            }
                            catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_apply_date), mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    // Error listener
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or HTTP failure. The throwable is logged, and
                            // error.getMessage() is appended directly to the response-error text
                            // in the alert.
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_apply_date), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    // Params
                    mParams,
                    // Cancel Tag
                    REQUEST_TAG);

        } catch (JSONException e) {
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_apply_date), mView.getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Same request pattern as initSpinnerApplyDate, with action HEMMD010_GetTrnsDept.
     */
    private void initSpinnerTrnsDept() {
        //Define Parameters request
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetTrnsDept");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            //Put the JsonObject to Map
            mParams.put("params", jsonObject.toString());

            // Volley request
            RequestController.getmInstance().makeStringRequest(
                    mView.getContext(),
                    // Response listener
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //JSonOBject
                            try{
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");
                                if(success == true) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    //Loop
                                    for(int i=0; i<jsonArray.length(); i++){
                                        JSONObject jsonObjectTrnsDept = jsonArray.getJSONObject(i);

                                        Map<String,String> trnsDeptMap = new HashMap<String, String>();
                                        trnsDeptMap.put("trnsDept",  jsonObjectTrnsDept.getString("trnsDept"));
                                        // The label combines code and name, so trnsDept "A01"
                                        // named "Works" shows as "[A01] - Works", while the filter
                                        // value stays "A01".
                                        trnsDeptMap.put("trnsDeptName",  "[" + jsonObjectTrnsDept.getString("trnsDept") + "] - " + jsonObjectTrnsDept.getString("trnsDeptName"));

                                        mTrnsDeptList.add(trnsDeptMap);
                                    }
                                    ((StandardSpinnerAdapter) mSpinnerTrnsDept.getAdapter()).notifyDataSetChanged();
                                } else {
                                    String msg = jsonObject.getString("msg");

                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_trns_dept), mView.getResources().getString(R.string.msg_get_trns_dept_failed) + " " + msg);
                                }
                            }
                            catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_trns_dept), mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    // Error listener
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_trns_dept), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    // Params
                    mParams,
                    // Cancel Tag
                    REQUEST_TAG);

        } catch (JSONException e) {
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_trns_dept), mView.getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Loads the type codes through HEMMD010_GetCode. It differs from initSpinnerStatus only in the
     * "type" value and the list it fills.
     */
    private void initSpinnerEType() {
        //Define Parameters request
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetCode");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            // Selects which code group the server returns. initSpinnerStatus sends
            // STATUS_CODE_ENGINEERING_APPLICATION in this position.
            jsonObject.put("type", Configuration.TYPE_CODE_ENGINEERING_APPLICATION);
            //Put the JsonObject to Map
            mParams.put("params", jsonObject.toString());

            // Volley request
            RequestController.getmInstance().makeStringRequest(
                    mView.getContext(),
                    // Response listener
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //JSonOBject
                            try{
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");
                                if(success == true) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    //Loop
                                    for(int i=0; i<jsonArray.length(); i++){
                                        JSONObject jsonObjectEType = jsonArray.getJSONObject(i);

                                        Map<String,String> eTypeMap = new HashMap<String, String>();
                                        // Same key names in and out, so the server's code and
                                        // codeName map straight onto the spinner keys.
                                        eTypeMap.put("code",  jsonObjectEType.getString("code"));
                                        eTypeMap.put("codeName",  jsonObjectEType.getString("codeName"));

                                        mETypeList.add(eTypeMap);
                                    }
                                    ((StandardSpinnerAdapter) mSpinnerEType.getAdapter()).notifyDataSetChanged();
                                } else {
                                    String msg = jsonObject.getString("msg");

                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_get_code_failed) + " " + msg);
                                }
                            }
                            catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    // Error listener
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    // Params
                    mParams,
                    // Cancel Tag
                    REQUEST_TAG);

        } catch (JSONException e) {
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Loads the status codes through the same GetCode action and appends them to mStatusList.
     */
    private void initSpinnerStatus() {
        //Define Parameters request
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetCode");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            // The only parameter that differs from initSpinnerEType's request.
            jsonObject.put("type", Configuration.STATUS_CODE_ENGINEERING_APPLICATION);
            //Put the JsonObject to Map
            mParams.put("params", jsonObject.toString());

            // Volley request
            RequestController.getmInstance().makeStringRequest(
                    mView.getContext(),
                    // Response listener
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //JSonOBject
                            try{
                                JSONObject jsonObject = new JSONObject(response);
                                boolean success = jsonObject.getBoolean("success");
                                if(success == true) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    //Loop
                                    for(int i=0; i<jsonArray.length(); i++){
                                        JSONObject jsonObjectStatus = jsonArray.getJSONObject(i);

                                        Map<String,String> statusMap = new HashMap<String, String>();
                                        statusMap.put("code",  jsonObjectStatus.getString("code"));
                                        statusMap.put("codeName",  jsonObjectStatus.getString("codeName"));

                                        mStatusList.add(statusMap);
                                    }
                                    ((StandardSpinnerAdapter) mSpinnerStatus.getAdapter()).notifyDataSetChanged();
                                } else {
                                    String msg = jsonObject.getString("msg");

                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_get_code_failed) + " " + msg);
                                }
                            }
                            catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    // Error listener
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_code), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    // Params
                    mParams,
                    // Cancel Tag
                    REQUEST_TAG);

        } catch (JSONException e) {
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_trns_dept), mView.getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Runs the filtered search. It takes a snapshot of all six filters plus compCode when called,
     * so later edits do not change a request already sent. Each call opens a new dialog, and each
     * callback dismisses the dialog from its own call, not mLoading. On success, every row becomes
     * an EngineeringApplicationTO, and the new list replaces the adapter's data.
     */
    public void loadData(){
        //Define Parameters request
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetEngineeringApplicationList");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            // Text is sent exactly as typed, without trimming, so "  12" keeps its spaces.
            jsonObject.put("engNo", mEditTextEngNo.getText().toString());
            jsonObject.put("roomNo", mEditTextRoomNo.getText().toString());
            // "*" is sent as is while a spinner shows its placeholder.
            jsonObject.put("applyDate", mApplyDateSelected);
            jsonObject.put("trnsDept", mTrnsDeptSelected);
            jsonObject.put("eType", mETypeSelected);
            jsonObject.put("status", mStatusSelected);
            //Put the JsonObject to Map
            mParams.put("params", jsonObject.toString());

            // Show the loading dialog; onDestroy closes it if no answer has come by then
            final ProgressDialog loading = ProgressDialog.show(this, mView.getContext().getResources().getString(R.string.msg_loading), mView.getContext().getResources().getString(R.string.msg_please_wait),false,false);
            // The dialog was created non-cancelable (last argument false), so only this call's
            // callbacks or onDestroy remove it.
            mLoading = loading;

            // Volley request
            RequestController.getmInstance().makeStringRequest(
                    this,
                    // Response listener
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // hide the progress bar
                            loading.dismiss();
                            // Clears the swipe indicator whether or not a swipe started this load.
                            mSwrEngineeringApplication.setRefreshing(false);

                            //JSonOBject
                            try{
                                JSONObject jsonObject = new JSONObject(response);

                                // getBoolean throws if "success" is absent, which sends the reply
                                // to the JSON error alert.
                                boolean success = jsonObject.getBoolean("success");
                                if(success == true) {
                                    // A refusal need not carry these flags; its msg is shown below.
                                    boolean hasApproveAuth = jsonObject.getBoolean("hasApproveAuth");
                                    // Read once per reply and copied onto every row, so each row
                                    // carries the same three values.
                                    boolean isEngDept = jsonObject.getBoolean("isEngDept");
                                    boolean isEngMgr = jsonObject.getBoolean("isEngMgr");
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");

                                    // A new list, not a cleared one. The adapter keeps its
                                    // previous list until updateView runs, so a parse failure
                                    // part-way leaves the shown rows unchanged.
                                    mEngineeringApplicationTOList = new ArrayList<EngineeringApplicationTO>();
                                    //Loop
                                    for(int i=0; i<jsonArray.length(); i++){
                                        JSONObject jsonObjectEngineeringApplication = jsonArray.getJSONObject(i);

                                        EngineeringApplicationTO engineeringApplicationTO = new EngineeringApplicationTO();

                                        // Every key is read with getString, so a row lacking any
                                        // of them throws and the whole reply ends in the JSON
                                        // error alert.
                                        engineeringApplicationTO.setStatusName(jsonObjectEngineeringApplication.getString("statusName"));
                                        engineeringApplicationTO.setStatus(jsonObjectEngineeringApplication.getString("status"));
                                        engineeringApplicationTO.setEngNo(jsonObjectEngineeringApplication.getString("engNo"));
                                        engineeringApplicationTO.setSDate(jsonObjectEngineeringApplication.getString("sDate"));
                                        engineeringApplicationTO.setTrnsDept(jsonObjectEngineeringApplication.getString("trnsDept"));
                                        engineeringApplicationTO.setTrnsDeptName(jsonObjectEngineeringApplication.getString("trnsDeptName"));
                                        engineeringApplicationTO.setApplicant(jsonObjectEngineeringApplication.getString("applicant"));
                                        engineeringApplicationTO.setContent(jsonObjectEngineeringApplication.getString("content"));
                                        engineeringApplicationTO.setEDate(jsonObjectEngineeringApplication.getString("eDate"));
                                        engineeringApplicationTO.setCxlReason(jsonObjectEngineeringApplication.getString("cxlReason"));
                                        engineeringApplicationTO.setPendReason(jsonObjectEngineeringApplication.getString("pendReason"));
                                        engineeringApplicationTO.setCompDate(jsonObjectEngineeringApplication.getString("compDate"));
                                        engineeringApplicationTO.setRebReason(jsonObjectEngineeringApplication.getString("rebReason"));
                                        engineeringApplicationTO.setRoomNo(jsonObjectEngineeringApplication.getString("roomNo"));
                                        engineeringApplicationTO.setPhotoApplyUpload(jsonObjectEngineeringApplication.getString("photoApplyUpload"));
                                        // Only the exact string "Y" counts as true. "N", "y" or ""
                                        // give false.
                                        engineeringApplicationTO.setIsSameDept("Y".equals(jsonObjectEngineeringApplication.getString("isSameDept")));
                                        engineeringApplicationTO.setHasApproveAuth(hasApproveAuth);
                                        engineeringApplicationTO.setIsEngDept(isEngDept);
                                        engineeringApplicationTO.setIsEngMgr(isEngMgr);

                                        //Add into List
                                        mEngineeringApplicationTOList.add(engineeringApplicationTO);
                                    }

                                    // Zero rows give the no-data toast. Otherwise the count is
                                    // shown, so three rows show "Record(s) :  3".
                                    if (jsonArray.length() == 0) {
                                        Toast.makeText(mView.getContext(), mView.getResources().getString(R.string.msg_no_data), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mView.getContext(), "Record(s) :  " + mEngineeringApplicationTOList.size(), Toast.LENGTH_SHORT).show();
                                    }

                                    // Runs after either toast, so an empty result passes an empty
                                    // list to the adapter.
                                    mEngineeringApplicationRecycleViewAdapter.updateView(mEngineeringApplicationTOList);
                                } else {
                                    String msg = jsonObject.getString("msg");

                                    // A refusal leaves the current list as it was and only shows
                                    // the server's msg after the failure text.
                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_get_engineering_application_failed) + " " + msg);
                                }
                            }
                            catch (JSONException e) {
                                // Reached for a non-JSON body and also for any missing flag, array
                                // or row key.
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    // Error listener
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // hide the progress bar
                            loading.dismiss();
                            // The error path repeats the success path's cleanup, so neither the
                            // dialog nor the swipe indicator stays up after a failure.
                            mSwrEngineeringApplication.setRefreshing(false);

                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            // Same alert format as the loaders, with error.getMessage() joined
                            // directly to the text.
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    // Params
                    mParams,
                    // Cancel Tag
                    REQUEST_TAG);
        } catch (JSONException e) {
            // If building params throws, it does so before the dialog is created, so there is
            // nothing to dismiss here.
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Call on swipe
     */
    private final SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        // Turns the indicator on and starts a load. The indicator stays on until that load's
        // callback turns it off.
        @Override
        public void onRefresh() {
            //Show refresh progress
            mSwrEngineeringApplication.setRefreshing(true);
            //Load data; its answer or error ends the refresh
            loadData();
        }
    };

    /**
     * Uses the layout's Toolbar as the action bar and writes the title into a separate TextView.
     * The action bar's own title is turned off so it does not show beside it. The up arrow is
     * enabled and handled in onOptionsItemSelected as android.R.id.home.
     */
    public Toolbar initToolbar(int idToolbar, int idTxtTitle, String strTitle) {
        Toolbar toolbar = (Toolbar) findViewById(idToolbar);
        TextView txtTitle = (TextView) findViewById(idTxtTitle);
        txtTitle.setText(strTitle);
        setSupportActionBar(toolbar); //Set the toolbar as your action bar

        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar may return null, in which case only the TextView title is set.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        return toolbar;
    }

    /**
     * The up arrow behaves like Back. The apply item opens EngineeringApplicationApplyActivity for
     * a result, which onActivityResult handles. Any other item goes to the superclass, and its
     * return value is passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_engineering_application_apply: {
                //Call Engineering Application Apply Activity
                Intent intent = new Intent();
                intent.setClass(EngineeringApplicationActivity.this, EngineeringApplicationApplyActivity.class);
                // The request code ties the result back to the check in onActivityResult.
                startActivityForResult(intent, Configuration.REQUEST_CODE_ENGINEERING_APPLICATION_APPLY);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_engineering_application, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    // Call Back method  to get the Message form other Activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // check if the request code is the one passed to startActivityForResult (1)
        if(requestCode==Configuration.REQUEST_CODE_ENGINEERING_APPLICATION_APPLY && resultCode == RESULT_OK)
        {
            // Only an OK result for the apply request reaches here. The toast shows the returned
            // Intent's data URI as text, so data and its getData() must be non-null or this line
            // throws. The list then reloads so the new entry can appear.
            Toast.makeText(EngineeringApplicationActivity.this, data.getData().toString(), Toast.LENGTH_SHORT).show();

            //Load data
            loadData();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, including the first one right after onCreate and each return from
        // another screen.
        loadData();
    }

    /**
     * Cancels this screen's requests, so no answer reaches the destroyed screen, and closes the
     * loading dialog they would have closed.
     */
    @Override
    protected void onDestroy() {
        // Cancels by tag on the shared queue, so requests made elsewhere under other tags
        // continue.
        SingletonRequestQueue.getInstance(this).cancelAll(REQUEST_TAG);
        if (mLoading != null) {
            // Still null if loadData never got as far as creating a dialog.
            mLoading.dismiss();
        }
        super.onDestroy();
    }

}
