/*
 * Shows a modal form for recommending an engineering application, covering an apply number, an
 * apply date, a status chosen from a server-supplied code list, and a remark. show() builds the
 * views, seeds the date and remark from the constructor, and starts initSpnApplyStatus. That call
 * fetches the "ASTUS" codes asynchronously and appends them after a placeholder entry,
 * preselecting the entry that matches the given status. The submit listener sends all fields with
 * an action name through RequestController. On success it toasts, reloads the fragment's data for
 * engNo and closes; on failure it alerts and stays open. The date picker rewrites both the date
 * label sent to the server and the button caption.
 */
package com.evsania.hemm.app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.adapter.StandardSpinnerAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.fragment.EngineeringApplicationProcessFragment;
import com.evsania.hemm.app.request.RequestController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance drives one dialog. Every listener uses mDialog or views created in show(), so
 * show() must be called first.
 */
public class EngineeringApplicationRecommendDialog implements DialogInterface.OnCancelListener {
    private Dialog mDialog;

    private EditText mEdtApplyNo;
    private TextView mTxtApplyDate;
    private Button mBtnApplyDate;

    /**
     * Picker start values. They are reset to today's date on every call to showDatePickerDialog.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Backs the status spinner. Index 0 always holds the placeholder with an empty code, and
     * server rows follow, so server row i sits at position i + 1.
     */
    private List<Map<String, String>> mApplyStatusList;
    private Map<String, String> mApplyStatusMap;
    private Spinner mSpnApplyStatus;
    /**
     * Code of the currently selected status; it stays "" while the placeholder is chosen. This is
     * the value submitted as applyStatus.
     */
    private String mApplyStatusSelected;

    private EditText mEdtApplyRemark;

    private Button mButtonCancel;
    private Button mButtonSubmit;

    private String mApplyNo;
    /**
     * Shown as-is on the date button, and with hyphens removed in the date label. For example,
     * "12-34" becomes "1234".
     */
    private String mApplyDate;
    /**
     * Status code to preselect once the code list arrives. It is compared with each row's "code"
     * using equals.
     */
    private String mApplyStatus;
    private String mApplyRemark;
    private String mEngNo;


    private Context mContext;
    private EngineeringApplicationProcessFragment mEngineeringApplicationProcessFragment;

    private final static String REQUEST_TAG = EngineeringApplicationRecommendDialog.class.getSimpleName();


    /**
     * applyDate must not be null, because show() calls replaceAll on it. applyStatus preselects the
     * matching status code, and applyRemark pre-fills the remark.
     */
    public EngineeringApplicationRecommendDialog(EngineeringApplicationProcessFragment engineeringApplicationProcessFragment, Context context, String engNo, String applyNo, String applyDate, String applyStatus, String applyRemark) {
        this.mEngineeringApplicationProcessFragment = engineeringApplicationProcessFragment;

        this.mContext = context;

        this.mEngNo = engNo;

        this.mApplyNo = applyNo;
        this.mApplyDate = applyDate;

        this.mApplyStatus = applyStatus;
        this.mApplyRemark = applyRemark;
    }

    public EngineeringApplicationRecommendDialog show() {
        mDialog = new Dialog(mContext, R.style.DialogStandard);
        mDialog.setContentView(R.layout.dialog_engineering_application_recommend);

        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mDialog.findViewById(R.id.line_engineering_application_recommend).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideSoftKeyboard(v);
                return false;
            }
        });

        mDialog.setTitle(R.string.title_engineering_application_recommend);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mEdtApplyNo=(EditText)mDialog.findViewById(R.id.edt_apply_no);

        mTxtApplyDate=(TextView)mDialog.findViewById(R.id.txt_apply_date);
        mBtnApplyDate=(Button)mDialog.findViewById(R.id.btn_apply_date);
        // The label holds the value that submit actually sends. The button shows the readable form
        // and opens the picker.
        mTxtApplyDate.setText(mApplyDate.replaceAll("-",""));
        mBtnApplyDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(mTxtApplyDate,mBtnApplyDate);
            }
        });
        // The button caption keeps the original text, hyphens included, until a date is picked.
        mBtnApplyDate.setText(mApplyDate);

        mSpnApplyStatus=(Spinner)mDialog.findViewById(R.id.spn_apply_status);
        // Placeholder entry: an empty code with a prompt label. It is the only item until the code
        // request answers.
        mApplyStatusMap=new HashMap<String,String>();
        mApplyStatusMap.put("code", "");
        mApplyStatusMap.put("codeName", mContext.getResources().getString(R.string.lab_spn_status));
        mApplyStatusList = new ArrayList<Map<String, String>>();
        mApplyStatusList.add(mApplyStatusMap);
        // The adapter displays each map's "codeName" value.
        mSpnApplyStatus.setAdapter(new StandardSpinnerAdapter(mContext,mApplyStatusList,"codeName"));
        // Passing false selects the placeholder without animating the change.
        mSpnApplyStatus.setSelection(0,false);
        // Set explicitly so a submit made before any selection sends an empty status rather than
        // null.
        mApplyStatusSelected="";
        mSpnApplyStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turns the chosen position back into its code through the shared list. This keeps
                // working after rows are appended.
                mApplyStatusSelected = mApplyStatusList.get(position).get("code");
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Runs asynchronously. Because show() builds a fresh list each time, repeated calls to
        // show() do not stack duplicate rows.
        initSpnApplyStatus();

        mEdtApplyRemark=(EditText)mDialog.findViewById(R.id.edt_apply_remark);
        mEdtApplyRemark.setText(mApplyRemark);

        mButtonCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);

        mButtonSubmit = (Button) mDialog.findViewById(R.id.btn_submit);
        mButtonSubmit.setOnClickListener(btnSubmitOnClick);

        mDialog.setOnCancelListener(this);

        mDialog.show();

        return this;
    }

    /**
     * Requests the code table of type "ASTUS" for the current company and appends each row's code
     * and name to mApplyStatusList. It then selects the row whose code equals mApplyStatus. On
     * failure it shows an alert, and the spinner keeps only the placeholder.
     */
    private void initSpnApplyStatus() {
        Map<String,String> mParams = new HashMap<String,String>();
        mParams.put("action","HEMMD010_GetCode");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("compCode",ControllerApplication.getInstance().getCompCode());

            jsonObject.put("type", "ASTUS");

            mParams.put("params",jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(mContext,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getBoolean("success")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    // Defaults to the placeholder. It stays 0 when mApplyStatus is
                                    // null or matches no row. For example, with rows [A, B] and
                                    // mApplyStatus "B", the match at i = 1 gives position 2. If
                                    // codes repeat, the last match wins.
                                    int applyStatusPosition=0;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObjectApplyStatus = jsonArray.getJSONObject(i);
                                        Map<String, String> applyStatusMap = new HashMap<String, String>();
                                        applyStatusMap.put("code", jsonObjectApplyStatus.getString("code"));
                                        applyStatusMap.put("codeName", jsonObjectApplyStatus.getString("codeName"));
                                        mApplyStatusList.add(applyStatusMap);
                                        if (jsonObjectApplyStatus.getString("code").equals(mApplyStatus)) {
                                            applyStatusPosition = i + 1;
                                        }
                                    }
                                    ((StandardSpinnerAdapter) mSpnApplyStatus.getAdapter()).notifyDataSetChanged();
                                    // A changed selection reaches the listener above, which
                                    // updates mApplyStatusSelected to the preselected code.
                                    mSpnApplyStatus.setSelection(applyStatusPosition,true);
                                } else {
                                    // The server's "msg" is appended after a space. The dialog
                                    // itself stays open and usable.
                                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_code), mContext.getResources().getString(R.string.msg_get_code_failed)+" "+jsonObject.getString("msg"));
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_code), mContext.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);

                            // The error message is concatenated directly after the resource text.
                            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_code), mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    }, mParams, REQUEST_TAG
            );
        } catch (JSONException e) {
            // Reached only if building the request JSON fails. In that case no request is sent.
            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_trns_dept), mContext.getResources().getString(R.string.msg_json_exception));
        }
    }


    private View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mDialog.dismiss();
        }
    };

    /**
     * Collects the current field values, not the constructor values, and posts them as the
     * recommend action.
     */
    private View.OnClickListener btnSubmitOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Map<String,String> mParams = new HashMap<String,String>();
            mParams.put("action","HEMMD010_RecommendEngineeringApplication");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("compCode",ControllerApplication.getInstance().getCompCode());

                jsonObject.put("engNo",mEngNo);

                // Sent as typed, with no validation, so it may be empty.
                jsonObject.put("applyNo",mEdtApplyNo.getText().toString());
                // The label value: either the constructor date without hyphens, or the JSON-format
                // date set by the picker.
                jsonObject.put("applyDate",mTxtApplyDate.getText().toString());
                // An empty string when the placeholder is still selected.
                jsonObject.put("applyStatus",mApplyStatusSelected);
                jsonObject.put("applyRemark",mEdtApplyRemark.getText().toString());

                mParams.put("params",jsonObject.toString());

                RequestController.getmInstance().makeStringRequest(mContext,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.getBoolean("success")) {
                                        Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_submit_successfully), Toast.LENGTH_SHORT).show();

                                        // Reloads the fragment's data for the same engNo before
                                        // closing the dialog.
                                        mEngineeringApplicationProcessFragment.loadData(mEngNo);

                                        mDialog.dismiss();
                                    } else {
                                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_recommend), mContext.getResources().getString(R.string.msg_engineering_application_recommend_failed) + " " + jsonObject.getString("msg"));
                                    }
                                } catch (JSONException e) {
                                    // Also reached when the response lacks "success" or holds
                                    // "success" as false without "msg".
                                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_recommend), mContext.getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(REQUEST_TAG, error.getMessage(), error);

                                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_recommend), mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        }, mParams, REQUEST_TAG
                );
            } catch (JSONException e) {
                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_recommend), mContext.getResources().getString(R.string.msg_json_exception));
            }
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        // Triggered only through cancel(), since back and outside-touch cancelling are disabled in
        // show().
        mDialog.dismiss();
    }


    /**
     * Opens a picker that always starts at today's date, not at the date already shown. A chosen
     * date is written to the label in Configuration.DATE_FORMAT_JSON and to the button in
     * Configuration.DATE_FORMAT_STANDARD. The label value is the one submit sends.
     */
    public void showDatePickerDialog(final TextView textView, final Button button) {
        final Calendar c = Calendar.getInstance();
        this.mYear = c.get(Calendar.YEAR);
        this.mMonth = c.get(Calendar.MONTH);
        this.mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // monthOfYear is zero-based, matching Calendar's months. The time of day stays at
                // the current time, which neither pattern uses if it holds only date fields.
                calendar.set(year, monthOfYear, dayOfMonth);
                String jsonDate = new SimpleDateFormat(Configuration.DATE_FORMAT_JSON).format(calendar.getTime());
                String formatDate = new SimpleDateFormat(Configuration.DATE_FORMAT_STANDARD).format(calendar.getTime());
                textView.setText(jsonDate);

                button.setText(formatDate);
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

}
