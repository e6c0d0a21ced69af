/*
 * Shows a modal form where the user gives a reason for pending one engineering application, then
 * sends that reason to the server. show() builds the dialog, fills in the reason passed to the
 * constructor and wires up the two buttons. The submit listener packs the company code, engNo and
 * the edited reason into a JSON string under "params", next to an "action" name, and hands it to
 * RequestController under REQUEST_TAG. On a true "success" flag it shows a toast, asks the owning
 * fragment to reload the same application and closes. Any other outcome leaves the dialog open and
 * shows an alert.
 */
package com.evsania.hemm.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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
 * Each instance drives one dialog. mDialog is created in show(), so show() must run before any
 * listener or onCancel can touch it.
 */
public class EngineeringApplicationPendDialog implements DialogInterface.OnCancelListener {
    private Dialog mDialog;

    private Button mButtonCancel;
    private Button mButtonSubmit;

    private EditText mEdtPendReason;

    /**
     * Only the starting text of the reason field. Submit reads the EditText, so edits never flow
     * back into this field.
     */
    private String mPendReason;

    /**
     * Identifies the application: it is sent with the submit and then passed to the fragment's
     * loadData to refresh the same record.
     */
    private String mEngNo;

    private Context mContext;
    private EngineeringApplicationProcessFragment mEngineeringApplicationProcessFragment;

    /**
     * Serves both as the Log tag and as the tag handed with each request to RequestController.
     */
    private final static String REQUEST_TAG = EngineeringApplicationPendDialog.class.getSimpleName();


    public EngineeringApplicationPendDialog(EngineeringApplicationProcessFragment engineeringApplicationProcessFragment, Context context, String engNo, String pendReason) {

        this.mEngineeringApplicationProcessFragment = engineeringApplicationProcessFragment;

        this.mContext = context;
        this.mEngNo = engNo;
        this.mPendReason = pendReason;
    }

    /**
     * Returns this so a caller can chain construction and display in one expression.
     */
    public EngineeringApplicationPendDialog show() {
        mDialog = new Dialog(mContext, R.style.DialogStandard);
        mDialog.setContentView(R.layout.dialog_engineering_application_pend);

        // Stretches the window to full width while keeping its height to the content.
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Opens the soft keyboard with the dialog so the reason can be typed at once.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Tapping the layout background hides the keyboard. Returning false leaves the touch
        // unconsumed, so child views still get their events.
        mDialog.findViewById(R.id.line_engineering_application_pend).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideSoftKeyboard(v);
                return false;
            }
        });

        mDialog.setTitle(R.string.title_engineering_application_pend);
        // Back and outside taps cannot close the form, so the user leaves only through Cancel or a
        // successful submit.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mEdtPendReason = (EditText) mDialog.findViewById(R.id.edt_pend_reason);
        // With IME_ACTION_DONE, the keyboard shows a Done key. setRawInputType sets plain text
        // without changing how the field displays its text.
        mEdtPendReason.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEdtPendReason.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mEdtPendReason.setText(mPendReason);

        mButtonCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);

        mButtonSubmit = (Button) mDialog.findViewById(R.id.btn_submit);
        mButtonSubmit.setOnClickListener(btnSubmitOnClick);

        // Any cancel() of the dialog is routed to onCancel, which dismisses it.
        mDialog.setOnCancelListener(this);

        mDialog.show();

        return this;
    }

    /**
     * Closes the form without sending anything and without reloading the fragment.
     */
    private View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mDialog.dismiss();
        }
    };

    private View.OnClickListener btnSubmitOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // "action" names the server operation, and "params" carries the JSON-encoded arguments
            // as one string.
            Map<String,String> mParams = new HashMap<String,String>();
            mParams.put("action","HEMMD010_PendEngineeringApplication");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("compCode",ControllerApplication.getInstance().getCompCode());

                jsonObject.put("engNo",mEngNo);

                // Sent exactly as typed. There is no check, so an empty reason is submitted as an
                // empty string.
                jsonObject.put("pendReason",mEdtPendReason.getText().toString());

                mParams.put("params",jsonObject.toString());

                // Arguments in order: context, success listener, error listener, form parameters,
                // and the tag used for this request.
                RequestController.getmInstance().makeStringRequest(mContext,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // If "success" is missing or not a boolean, getBoolean throws,
                                    // and the catch below shows the JSON error alert instead.
                                    if (jsonObject.getBoolean("success")) {
                                        Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_submit_successfully), Toast.LENGTH_SHORT).show();

                                        // The fragment reloads before the dialog closes, so it
                                        // refreshes even though this object is discarded
                                        // afterwards.
                                        mEngineeringApplicationProcessFragment.loadData(mEngNo);

                                        mDialog.dismiss();
                                    } else {
                                        // The server's "msg" is appended after a space. The dialog
                                        // stays open so the user can retry.
                                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_pend), mContext.getResources().getString(R.string.msg_engineering_application_pend_failed) + " " + jsonObject.getString("msg"));
                                    }
                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_pend), mContext.getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Logs the full error with its stack trace under the class tag.
                                Log.e(REQUEST_TAG, error.getMessage(), error);

                                // The error message is concatenated directly after the resource
                                // text, with no separator.
                                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_pend), mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        }, mParams, REQUEST_TAG
                );
            } catch (JSONException e) {
                // Reached only if building the request JSON fails. In that case no request is
                // sent.
                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_pend), mContext.getResources().getString(R.string.msg_json_exception));
            }
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        mDialog.dismiss();
    }

}
