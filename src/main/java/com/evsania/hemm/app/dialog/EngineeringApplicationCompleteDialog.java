/*
 * Shows a modal form that collects the hours and minutes worked on one engineering application and
 * sends them to the server as a completion request. The caller constructs it with the owning
 * fragment, a context, the application number and the starting hour and minute texts, then calls
 * show(), which builds the dialog, fills both fields and wires the buttons. Submit packs the typed
 * values into a JSON string under "params", next to an "action" name, and hands both to
 * RequestController. On a success reply the fragment reloads that application and the dialog
 * closes; otherwise an alert is shown and the form stays open for another try.
 */
package com.evsania.hemm.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.fragment.EngineeringApplicationProcessFragment;
import com.evsania.hemm.app.request.RequestController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCancelListener so that show() can register the instance itself as the dialog's
 * cancel callback.
 */
public class EngineeringApplicationCompleteDialog implements DialogInterface.OnCancelListener {
    /**
     * Created anew by each show() call; the button listeners and onCancel reach the dialog only
     * through this field.
     */
    private Dialog mDialog;
    private Context mContext;
    private EngineeringApplicationProcessFragment mEngineeringApplicationProcessFragment;
    private String mEngNo;
    private String mWorkHour;
    private String mWorkMin;
    private EditText mEdtWorkHour;
    private EditText mEdtWorkMin;
    private Button mButtonCancel;
    private Button mButtonSubmit;
    /**
     * Simple class name, used both as the log tag and as the tag passed with each request.
     */
    private static final String REQUEST_TAG = EngineeringApplicationCompleteDialog.class.getSimpleName();

    /**
     * Closes the form without sending anything; edits are lost, since the next show() refills the
     * fields from the constructor values.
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
            // The request carries two entries: the server-side action name and the whole payload
            // serialized as one JSON string.
            Map<String, String> mParams = new HashMap<String, String>();
            mParams.put("action","HEMMD010_CompleteEngineeringApplication");
            JSONObject jsonObject = new JSONObject();

            try
            {
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("engNo",mEngNo);
                // Hours and minutes are sent as the raw field text, not parsed into numbers, so an
                // empty or non-numeric entry reaches the server unchanged.
                jsonObject.put("workHour",mEdtWorkHour.getText().toString());
                jsonObject.put("workMin",mEdtWorkMin.getText().toString());
                jsonObject.put("packageName", Configuration.PACKAGE_NAME);
                mParams.put("params", jsonObject.toString());

                RequestController.getmInstance().makeStringRequest(
                        mContext, // <-- Context
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // getBoolean throws JSONException when "success" is missing or
                                    // not a boolean, and getString does the same when "msg" is
                                    // missing, so a malformed reply lands in the catch below.
                                    JSONObject jsonObject = new JSONObject(response);
                                    if(jsonObject.getBoolean("success")){
                                        Toast.makeText(mContext,mContext.getResources().getString(R.string.msg_submit_successfully),Toast.LENGTH_SHORT).show();
                                        // Reloads this application in the fragment before closing,
                                        // so the list behind the dialog shows the new state.
                                        mEngineeringApplicationProcessFragment.loadData(mEngNo);
                                        mDialog.dismiss();
                                    }else
                                        new GenericAlertDialog().showAlert(mContext,
                                                mContext.getResources().getString(R.string.title_engineering_application_complete),
                                                mContext.getResources().getString(R.string.msg_engineering_application_complete_failed) + " " + jsonObject.getString("msg")

                                        );
                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(mContext,
                                            mContext.getResources().getString(R.string.title_engineering_application_complete),
                                            mContext.getResources().getString(R.string.msg_json_exception)
                                    );
                                }
                            }
                        }, // <-- Listener/callback for response
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Logs the full throwable, then shows its message appended to the
                                // generic response-error text; the form stays open.
                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                new GenericAlertDialog().showAlert(mContext,
                                        mContext.getResources().getString(R.string.title_engineering_application_complete),
                                        mContext.getResources().getString(R.string.msg_response_error) + error.getMessage()
                                );
                            }
                        }, // <-- Error listener
                        mParams, // <-- request params goes here
                        REQUEST_TAG
                );
            }
            catch(JSONException e) {
                // Reached only if building the payload fails, so no request has been sent at this
                // point.
                new GenericAlertDialog().showAlert(mContext,
                        mContext.getResources().getString(R.string.title_engineering_application_complete),
                        mContext.getResources().getString(R.string.msg_json_exception)
                );
            }
        }
    };

    /**
     * Only stores its arguments; no view exists until show() is called.
     */
    public EngineeringApplicationCompleteDialog(EngineeringApplicationProcessFragment engineeringApplicationProcessFragment, Context context, String engNo, String workHour, String workMin) {
        mEngineeringApplicationProcessFragment = engineeringApplicationProcessFragment;
        mContext = context;
        mEngNo = engNo;
        mWorkHour = workHour;
        mWorkMin = workMin;
    }

    /**
     * Builds a fresh Dialog on every call and returns this, so a caller can chain it onto the
     * constructor.
     */
    public EngineeringApplicationCompleteDialog show() {
        mDialog = new Dialog(mContext, R.style.DialogStandard);
        mDialog.setContentView(R.layout.dialog_engineering_application_complete);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Asks for the soft keyboard as soon as the window has focus, so the hour can be typed at
        // once.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Touching the form background hides the keyboard; returning false leaves the touch
        // unconsumed, so normal handling of it still goes on.
        mDialog.findViewById(R.id.line_engineering_application_complete).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideSoftKeyboard(v);
                return false;
            }
        });
        mDialog.setTitle(R.string.title_engineering_application_complete);
        // With this and the next line, neither the back key nor a tap outside closes the form;
        // only Cancel, a successful submit or a direct cancel() call do.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mEdtWorkHour = (EditText) mDialog.findViewById(R.id.edt_work_hour);
        mEdtWorkHour.setText(mWorkHour);

        mEdtWorkMin = (EditText) mDialog.findViewById(R.id.edt_work_min);
        mEdtWorkMin.setText(mWorkMin);

        mButtonCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);

        mButtonSubmit = (Button) mDialog.findViewById(R.id.btn_submit);
        mButtonSubmit.setOnClickListener(btnSubmitOnClick);

        // Because the dialog is not cancelable, this callback runs only when cancel() is called on
        // the dialog directly.
        mDialog.setOnCancelListener(this);
        mDialog.show();

        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mDialog.dismiss();
    }
}
