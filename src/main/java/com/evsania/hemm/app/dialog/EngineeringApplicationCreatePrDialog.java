/*
 * Shows a modal form for entering a PR number, date, status and remark against one engineering
 * application and submitting them to the server. The caller constructs it with the owning
 * fragment, a context, the application number and the starting field values, then calls show().
 * That call builds the views, fills them, and starts a second request that loads the status
 * choices into a spinner. The spinner's list begins with a placeholder entry and grows when the
 * codes arrive; each selection copies the chosen code into mPrStatusSelected, which submit reads.
 * A date picker writes the chosen date in two formats: one on the button for display, one in the
 * text view that submit sends.
 */
package com.evsania.hemm.app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
 * Registers itself in show() as the dialog's cancel callback.
 */
public class EngineeringApplicationCreatePrDialog implements DialogInterface.OnCancelListener {
    private Dialog mDialog;
    private Context mContext;
    private EngineeringApplicationProcessFragment mEngineeringApplicationProcessFragment;
    private String mEngNo;
    /**
     * Starting values from the caller; mPrStatus is a status code, matched against the loaded
     * codes to choose the first spinner position.
     */
    private String mPrNo;
    private String mPrDate;
    private String mPrStatus;
    private String mPrRemark;
    private EditText mEdtPrNo;
    private TextView mTxtPrDate;
    private Button mBtnPrDate;
    private Spinner mSpnPrStatus;
    /**
     * Backing list shared by the spinner adapter and the selection listener, so spinner position i
     * is index i here; index 0 is the placeholder added in show().
     */
    private List<Map<String, String>> mPrStatusList;
    /**
     * Holds only the placeholder entry: an empty code and the status prompt label.
     */
    private Map<String, String> mPrStatusMap;
    /**
     * Code of the chosen status, "" while the placeholder is selected; submit sends this code, not
     * the spinner's visible text.
     */
    private String mPrStatusSelected;
    private EditText mEdtPrRemark;
    private Button mButtonCancel;
    private Button mButtonSubmit;
    /**
     * Set to today's date each time the picker opens; the month is zero-based, as Calendar returns
     * it.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private static final String REQUEST_TAG = EngineeringApplicationCreatePrDialog.class.getSimpleName();


    /**
     * Closes the form without sending anything; edits are lost, since the next show() refills from
     * the constructor values.
     */
    private View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDialog.dismiss();
        }
    };

    private View.OnClickListener btnSubmitOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Two entries: the server-side action name and the payload serialized as one JSON
            // string.
            Map<String, String> mParams = new HashMap<String, String>();
            mParams.put("action","HEMMD010_CreatePrEngineeringApplication");
            JSONObject jsonObject = new JSONObject();

            try
            {
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("engNo",mEngNo);
                jsonObject.put("prNo",mEdtPrNo.getText().toString());
                // Sends the text view's content, which is either the hyphen-free starting date or
                // the picker's JSON-format date, never the button's display text.
                jsonObject.put("prDate",mTxtPrDate.getText().toString());
                // Still the empty code if the status list has not loaded yet or the placeholder is
                // selected.
                jsonObject.put("prStatus",mPrStatusSelected);
                jsonObject.put("prRemark",mEdtPrRemark.getText().toString());

                mParams.put("params", jsonObject.toString());

                RequestController.getmInstance().makeStringRequest(
                        mContext, // <-- Context
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // A missing "success" or "msg" makes getBoolean or getString
                                    // throw JSONException, so a malformed reply ends in the catch
                                    // below.
                                    JSONObject jsonObject = new JSONObject(response);
                                    if(jsonObject.getBoolean("success")){
                                        Toast.makeText(mContext,mContext.getResources().getString(R.string.msg_submit_successfully),Toast.LENGTH_SHORT).show();
                                        // Reloads this application in the fragment before closing,
                                        // so the view behind the dialog shows the new PR data.
                                        mEngineeringApplicationProcessFragment.loadData(mEngNo);
                                        mDialog.dismiss();
                                    }else
                                        new GenericAlertDialog().showAlert(mContext,
                                                mContext.getResources().getString(R.string.title_engineering_application_create_pr),
                                                mContext.getResources().getString(R.string.msg_engineering_application_create_pr_failed) + " " + jsonObject.getString("msg")

                                        );
                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(mContext,
                                            mContext.getResources().getString(R.string.title_engineering_application_create_pr),
                                            mContext.getResources().getString(R.string.msg_json_exception)
                                    );
                                }
                            }
                        }, // <-- Listener/callback for response
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Logs the full throwable, then shows its message after the
                                // generic response-error text; the form stays open.
                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                new GenericAlertDialog().showAlert(mContext,
                                        mContext.getResources().getString(R.string.title_engineering_application_create_pr),
                                        mContext.getResources().getString(R.string.msg_response_error) + error.getMessage()
                                );
                            }
                        }, // <-- Error listener
                        mParams, // <-- request params goes here
                        REQUEST_TAG
                );
            }
            catch(JSONException e) {
                // Reached only if building the payload fails; no request was sent.
                new GenericAlertDialog().showAlert(mContext,
                        mContext.getResources().getString(R.string.title_engineering_application_create_pr),
                        mContext.getResources().getString(R.string.msg_json_exception)
                );
            }
        }
    };

    /**
     * Only stores its arguments; prDate must not be null, because show() calls replaceAll on it.
     */
    public EngineeringApplicationCreatePrDialog(EngineeringApplicationProcessFragment engineeringApplicationProcessFragment, Context context, String engNo, String prNo, String prDate, String prStatus, String prRemark) {
        mEngineeringApplicationProcessFragment = engineeringApplicationProcessFragment;
        mContext = context;
        mEngNo = engNo;
        mPrNo = prNo;
        mPrDate = prDate;
        mPrStatus = prStatus;
        mPrRemark = prRemark;
    }

    /**
     * Builds a fresh Dialog on every call and returns this, so it can be chained onto the
     * constructor.
     */
    public EngineeringApplicationCreatePrDialog show() {
        mDialog = new Dialog(mContext, R.style.DialogStandard);
        mDialog.setContentView(R.layout.dialog_engineering_application_create_pr);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Touching the form background hides the keyboard; returning false leaves the touch
        // unconsumed.
        mDialog.findViewById(R.id.line_engineering_application_create_pr).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideSoftKeyboard(v);
                return false;
            }
        });
        mDialog.setTitle(R.string.title_engineering_application_create_pr);
        // With the next line, neither the back key nor an outside tap closes the form.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mEdtPrNo = (EditText) mDialog.findViewById(R.id.edt_pr_no);
        mEdtPrNo.setText(mPrNo);

        mTxtPrDate = (TextView) mDialog.findViewById(R.id.txt_pr_date);

        mBtnPrDate = (Button) mDialog.findViewById(R.id.btn_pr_date);

        // The text view holds the starting date with every hyphen removed, while the button shows
        // it unchanged; a value of the form yyyy-MM-dd appears as yyyyMMdd in the text view.
        mTxtPrDate.setText(mPrDate.replaceAll("-",""));
        mBtnPrDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker fills both views: the text view gets the submit format, the button
                // the display format.
                showDatePickerDialog(mTxtPrDate,mBtnPrDate);
            }
        });
        mBtnPrDate.setText(mPrDate);


        mSpnPrStatus = (Spinner) mDialog.findViewById(R.id.spn_pr_status);

        // Placeholder with an empty code, so no real status counts as chosen until the user picks
        // one or the loaded starting status is selected.
        mPrStatusMap = new HashMap<String, String>();
        mPrStatusMap.put("code", "");
        mPrStatusMap.put("codeName", mContext.getResources().getString(R.string.lab_spn_status));

        mPrStatusList = new ArrayList<Map<String, String>>();
        mPrStatusList.add(mPrStatusMap);
        mSpnPrStatus.setAdapter(new StandardSpinnerAdapter(mContext, mPrStatusList, "codeName"));
        // Starts on the placeholder, without animation, and sets the matching empty code by hand,
        // because the listener is not attached yet.
        mSpnPrStatus.setSelection(0, false);
        mPrStatusSelected = "";
        // Attached before initSpnPrStatus starts, so the selection made after the codes load also
        // updates mPrStatusSelected.
        mSpnPrStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = parent.getItemAtPosition(position).toString();
                // The position indexes the shared list directly, because the adapter was built on
                // that same list.
                mPrStatusSelected = mPrStatusList.get(position).get("code");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Works asynchronously; until the reply arrives, the spinner offers only the placeholder.
        initSpnPrStatus();

        mEdtPrRemark = (EditText) mDialog.findViewById(R.id.edt_pr_remark);
        mEdtPrRemark.setText(mPrRemark);

        mButtonCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);

        mButtonSubmit = (Button) mDialog.findViewById(R.id.btn_submit);
        mButtonSubmit.setOnClickListener(btnSubmitOnClick);

        mDialog.setOnCancelListener(this);
        mDialog.show();

        return this;
    }

    /**
     * Requests the codes of type ASTUS and appends each returned row, as a code/codeName map,
     * after the placeholder. It then selects the row whose code equals the starting status. A
     * failed request or a false success flag adds no rows and shows an alert instead.
     */
    private void initSpnPrStatus(){
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action","HEMMD010_GetCode");
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            jsonObject.put("type","ASTUS");
            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(
                    mContext, // <-- Context
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if(jsonObject.getBoolean("success")){
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    Map<String, String> prStatusMap;
                                    JSONObject jsonObjectPrStatus;
                                    // Stays 0, the placeholder, when no row matches mPrStatus.
                                    int prStatusPosition = 0;
                                    for (int i = 0 ; i < jsonArray.length(); i++){
                                        jsonObjectPrStatus = jsonArray.getJSONObject(i);
                                        prStatusMap = new HashMap<String, String>();
                                        prStatusMap.put("code", jsonObjectPrStatus.getString("code"));
                                        prStatusMap.put("codeName", jsonObjectPrStatus.getString("codeName"));
                                        mPrStatusList.add(prStatusMap);
                                        // The +1 skips the placeholder at index 0: rows with codes
                                        // A, B, C and a starting status of B give i = 1 and
                                        // position 2. If several rows match, the last one wins.
                                        if(jsonObjectPrStatus.getString("code").equals(mPrStatus))
                                            prStatusPosition = i + 1;
                                    }
                                    ((StandardSpinnerAdapter) mSpnPrStatus.getAdapter()).notifyDataSetChanged();
                                    // When the position changes, this selection fires the
                                    // listener, which stores the matched code in
                                    // mPrStatusSelected.
                                    mSpnPrStatus.setSelection(prStatusPosition, true);
                                }else
                                    new GenericAlertDialog().showAlert(mContext,
                                            mContext.getResources().getString(R.string.title_get_code),
                                            mContext.getResources().getString(R.string.msg_get_code_failed) + " " + jsonObject.getString("msg")

                                    );
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mContext,
                                        mContext.getResources().getString(R.string.title_get_code),
                                        mContext.getResources().getString(R.string.msg_json_exception)
                                );
                            }
                        }
                    }, // <-- Listener/callback for response
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(mContext,
                                    mContext.getResources().getString(R.string.title_get_code),
                                    mContext.getResources().getString(R.string.msg_response_error) + error.getMessage()
                            );
                        }
                    }, // <-- Error listener
                    mParams, // <-- request params goes here
                    REQUEST_TAG
            );
        }
        catch(JSONException e){
            // Reached only if building the payload fails; no request was sent.
            new GenericAlertDialog().showAlert(mContext,
                    mContext.getResources().getString(R.string.title_get_code),
                    mContext.getResources().getString(R.string.msg_json_exception)
            );
        }
    }

    /**
     * Because the dialog is not cancelable, this runs only when cancel() is called on it directly.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        mDialog.dismiss();
    }

    /**
     * Opens a date picker at today's date, whatever date the views show now. On confirmation it
     * formats the picked date with Configuration.DATE_FORMAT_JSON into textView and with
     * Configuration.DATE_FORMAT_STANDARD into button.
     */
    public void showDatePickerDialog(TextView textView,Button button) {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar resultCalendar = Calendar.getInstance();
                        // Only year, month and day are replaced, and the rest keeps the current
                        // time; the picker's month is zero-based like Calendar's, so it needs no
                        // adjustment.
                        resultCalendar.set(year, monthOfYear, dayOfMonth);
                        String resultJsonDate = new SimpleDateFormat(Configuration.DATE_FORMAT_JSON).format(resultCalendar.getTime());
                        String resultFormatDate = new SimpleDateFormat(Configuration.DATE_FORMAT_STANDARD).format(resultCalendar.getTime());
                        textView.setText(resultJsonDate);
                        button.setText(resultFormatDate);
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }
}
