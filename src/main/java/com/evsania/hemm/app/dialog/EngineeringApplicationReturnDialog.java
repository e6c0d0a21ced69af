/*
 * Shows a modal dialog that collects a return reason for one engineering application and posts a
 * return request to the server, following the same flow as the reject dialog but with no reason
 * search button. Construction only records the owner (fragment or activity), the context and the
 * application number. show() then creates the window, binds the reason field and both buttons, and
 * registers this object as the cancel listener. Submit sends the reason with the company code and
 * package name. A success reply reloads the owner and closes the dialog, and every failure path
 * shows an alert while the dialog stays open.
 */
package com.evsania.hemm.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.EngineeringApplicationActivity;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.fragment.EngineeringApplicationProcessFragment;
import com.evsania.hemm.app.request.RequestController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class EngineeringApplicationReturnDialog implements DialogInterface.OnCancelListener {
    /**
     * Serves as the log tag and as the tag attached to the outgoing request.
     */
    private static final String REQUEST_TAG = EngineeringApplicationReturnDialog.class.getSimpleName();
    private Context mContext;
    private Dialog mDialog;
    /**
     * Identifies the application being returned, both in the request and in the fragment reload.
     */
    private String mEngNo;
    private EngineeringApplicationProcessFragment mEngineeringApplicationProcessFragment;
    /**
     * Set only by the activity constructor; its null check chooses which owner is refreshed after
     * success.
     */
    private EngineeringApplicationActivity mEngineeringApplicationActivity;

    /**
     * Assigned in show(), so the submit listener must not run before show() has been called.
     */
    private EditText mEdtRebReason;
    private Button mButtonCancel;
    private Button mButtonSubmit;

    /**
     * Dismisses without contacting the server.
     */
    private OnClickListener btnCancelOnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            mDialog.dismiss();
        }
    };
    private OnClickListener btnSubmitOnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Map<String, String> mParams = new HashMap<>();
            // The server operation is selected by this "action" value; the JSON body goes under
            // "params" as a string.
            mParams.put("action", "HEMMD010_ReturnEngineeringApplication");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("engNo", mEngNo);
                // Sent under the key "rebReason"; blank input is sent as an empty string.
                jsonObject.put("rebReason", mEdtRebReason.getText().toString());
                jsonObject.put("packageName", Configuration.PACKAGE_NAME);
                mParams.put("params", jsonObject.toString());

                // Runs asynchronously; exactly one of the listeners below handles the outcome.
                RequestController.getmInstance().makeStringRequest(mContext, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // "success" must be a boolean in the reply, otherwise
                                    // JSONException leads to the generic JSON alert.
                                    if(jsonObject.getBoolean("success")){
                                        Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_submit_successfully), Toast.LENGTH_SHORT).show();
                                        // A dialog built from the activity reloads the activity;
                                        // one built from the fragment reloads it with mEngNo.
                                        if (mEngineeringApplicationActivity != null) {
                                            mEngineeringApplicationActivity.loadData();
                                        } else {
                                            mEngineeringApplicationProcessFragment.loadData(mEngNo);
                                        }
                                        mDialog.dismiss();
                                    }else{
                                        // Failure text is the local message, a space, then the
                                        // server's "msg" value; a missing "msg" triggers the catch
                                        // instead.
                                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_return), mContext.getResources().getString(R.string.msg_engineering_application_return_failed) + " " + jsonObject.getString("msg"));
                                    }

                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_return), mContext.getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network-level errors are logged with the exception, then shown
                                // with the error message concatenated after the local text.
                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_return), mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        }, mParams, REQUEST_TAG);
            } catch (JSONException e) {
                // Reached only if building the JSON body fails; no request is made then.
                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_return), mContext.getResources().getString(R.string.msg_json_exception));
            }
        }
    };

    /**
     * Fragment-owned dialog; the activity field remains null.
     */
    public EngineeringApplicationReturnDialog(EngineeringApplicationProcessFragment engineeringApplicationProcessFragment, Context context, String engNo){
        mEngineeringApplicationProcessFragment = engineeringApplicationProcessFragment;
        mContext = context;
        mEngNo = engNo;
    }

    /**
     * Activity-owned dialog; the fragment field remains null.
     */
    public EngineeringApplicationReturnDialog(EngineeringApplicationActivity engineeringApplicationActivity, Context context, String engNo){
        mEngineeringApplicationActivity = engineeringApplicationActivity;
        mContext = context;
        mEngNo = engNo;
    }

    /**
     * Returns this so a caller can construct and show in one expression.
     */
    public EngineeringApplicationReturnDialog show() {
        mDialog = new Dialog(mContext, R.style.DialogStandard);
        mDialog.setContentView(R.layout.dialog_engineering_application_return);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The keyboard is requested on open so the reason can be typed at once.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mDialog.findViewById(R.id.line_engineering_application_reject).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Util.hideSoftKeyboard(view);
                // Does not consume the event, so hiding the keyboard does not block the view's own
                // touch handling.
                return false;
            }
        });
        mDialog.setTitle(R.string.title_engineering_application_return);
        // With both cancel paths off, only the Cancel button or a successful submit closes the
        // dialog.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mEdtRebReason = (EditText) mDialog.findViewById(R.id.edt_reb_reason);
        mEdtRebReason.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Reports plain text to the keyboard so the Done action takes effect.
        mEdtRebReason.setRawInputType(InputType.TYPE_CLASS_TEXT);

        mButtonCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);

        mButtonSubmit = (Button) mDialog.findViewById(R.id.btn_submit);
        mButtonSubmit.setOnClickListener(btnSubmitOnClick);

        mDialog.setOnCancelListener(this);
        mDialog.show();
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Closes the window on a programmatic cancel.
        mDialog.dismiss();
    }
}
