/*
 * Shows a modal dialog where the user types or picks a cancellation reason for one engineering
 * application and sends a reject request to the server. The caller builds it with either the
 * process fragment or the activity plus the application number, then calls show(), which inflates
 * the layout, binds the views and attaches the click listeners. The listeners use the dialog and
 * text field that show() assigns, so show() must run before any click can be handled. On a
 * successful JSON reply the owning screen reloads and the dialog closes; any failure leaves the
 * dialog open behind an alert.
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
import android.widget.ImageButton;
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
public class EngineeringApplicationRejectDialog implements DialogInterface.OnCancelListener {
    /**
     * Simple class name, used both as the log tag and as the tag passed with the network request.
     */
    private static final String REQUEST_TAG = EngineeringApplicationRejectDialog.class.getSimpleName();
    private Context mContext;
    private Dialog mDialog;
    /**
     * Application number, sent as "engNo" and passed back to the fragment on reload.
     */
    private String mEngNo;
    /**
     * Exactly one of the two owner fields is set, depending on which constructor ran; the other
     * stays null.
     */
    private EngineeringApplicationProcessFragment mEngineeringApplicationProcessFragment;
    private EngineeringApplicationActivity mEngineeringApplicationActivity;

    private EditText mEdtCxlReason;
    private ImageButton mImageButtonSearch;
    private Button mButtonCancel;
    private Button mButtonSubmit;

    /**
     * Closes the dialog without sending anything.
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
            // The request carries two form entries: "action" names the server operation and
            // "params" holds the JSON body as a string.
            Map<String, String> mParams = new HashMap<>();
            mParams.put("action", "HEMMD010_RejectEngineeringApplication");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("engNo", mEngNo);
                // The reason text is sent as typed, including an empty string if the field was
                // left blank.
                jsonObject.put("cxlReason", mEdtCxlReason.getText().toString());
                jsonObject.put("packageName", Configuration.PACKAGE_NAME);
                mParams.put("params", jsonObject.toString());

                // The reply is handled asynchronously by the two listeners below; the dialog stays
                // open until a success reply arrives.
                RequestController.getmInstance().makeStringRequest(mContext, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // A reply without a boolean "success" key throws JSONException
                                    // and falls to the generic JSON alert below.
                                    if(jsonObject.getBoolean("success")){
                                        Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_submit_successfully), Toast.LENGTH_SHORT).show();
                                        // The activity is checked first; a dialog built with the
                                        // fragment constructor has a null activity and reloads
                                        // through the fragment with the application number
                                        // instead.
                                        if (mEngineeringApplicationActivity != null) {
                                            mEngineeringApplicationActivity.loadData();
                                        } else {
                                            mEngineeringApplicationProcessFragment.loadData(mEngNo);
                                        }
                                        // Dismissed only after the reload call, so the owner is
                                        // refreshed before the dialog goes away.
                                        mDialog.dismiss();
                                    }else{
                                        // The server's "msg" is appended after a space, for
                                        // example "<failed text> <msg>"; if "msg" is absent the
                                        // catch below shows the JSON alert instead.
                                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_reject), mContext.getResources().getString(R.string.msg_engineering_application_reject_failed) + " " + jsonObject.getString("msg"));
                                    }

                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_reject), mContext.getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Transport or HTTP failures arrive here; the error message is
                                // logged with its stack trace and appended directly to the alert
                                // text.
                                Log.e(REQUEST_TAG, error.getMessage(), error);
                                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_reject), mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        }, mParams, REQUEST_TAG);
            } catch (JSONException e) {
                // Covers a failure while building the request body, so no request is sent in that
                // case.
                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_engineering_application_reject), mContext.getResources().getString(R.string.msg_json_exception));
            }
        }
    };
    private OnClickListener btnSearchOnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens a second dialog that is handed the reason field.
            new RejectReasonSearchDialog(mContext, mEdtCxlReason).show();
        }
    };

    /**
     * Builds a dialog owned by the process fragment; nothing is shown until show() is called.
     */
    public EngineeringApplicationRejectDialog(EngineeringApplicationProcessFragment engineeringApplicationProcessFragment, Context context, String engNo){
        mEngineeringApplicationProcessFragment = engineeringApplicationProcessFragment;
        mContext = context;
        mEngNo = engNo;
    }

    /**
     * Builds a dialog owned by the activity; on success the activity reloads without the
     * application number.
     */
    public EngineeringApplicationRejectDialog(EngineeringApplicationActivity engineeringApplicationActivity, Context context, String engNo){
        mEngineeringApplicationActivity = engineeringApplicationActivity;
        mContext = context;
        mEngNo = engNo;
    }

    /**
     * Each call creates a new Dialog and replaces mDialog, so the listeners always act on the most
     * recent one.
     */
    public EngineeringApplicationRejectDialog show() {
        mDialog = new Dialog(mContext, R.style.DialogStandard);
        mDialog.setContentView(R.layout.dialog_engineering_application_reject);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Asks for the soft keyboard to be visible when the dialog gains focus, since the first
        // task is typing a reason.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mDialog.findViewById(R.id.line_engineering_application_reject).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Util.hideSoftKeyboard(view);
                // Returning false leaves the touch unconsumed, so the view's normal touch handling
                // still runs after the keyboard is hidden.
                return false;
            }
        });
        mDialog.setTitle(R.string.title_engineering_application_reject);
        // The back key and outside touches do not close the dialog; only Cancel or a successful
        // submit does.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mImageButtonSearch = (ImageButton) mDialog.findViewById(R.id.img_search);
        mImageButtonSearch.setOnClickListener(btnSearchOnClick);

        mEdtCxlReason = (EditText) mDialog.findViewById(R.id.edt_cxl_reason);
        mEdtCxlReason.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Changes only the input type reported to the keyboard, so the Done action set above can
        // appear on a plain text keyboard.
        mEdtCxlReason.setRawInputType(InputType.TYPE_CLASS_TEXT);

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
        // Makes sure that a programmatic cancel also closes the window.
        mDialog.dismiss();
    }
}
