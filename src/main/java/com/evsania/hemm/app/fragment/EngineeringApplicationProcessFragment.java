/*
 * Shows one engineering application, identified by the number passed in the fragment arguments,
 * and offers the actions that can be taken on it. onCreateView binds every view and button, then
 * calls loadData, which posts an action name plus a JSON parameter string through
 * RequestController. The response fills the text views and keeps the raw PR and apply status codes
 * in fields, then adjustView hides any section whose values are all empty. Each button opens a
 * dialog that receives this fragment, the engineering number and values read back from the views.
 */
package com.evsania.hemm.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.dialog.EngineeringApplicationCompleteDialog;
import com.evsania.hemm.app.dialog.EngineeringApplicationCreatePrDialog;
import com.evsania.hemm.app.dialog.EngineeringApplicationPendDialog;
import com.evsania.hemm.app.dialog.EngineeringApplicationRecommendDialog;
import com.evsania.hemm.app.dialog.EngineeringApplicationRejectDialog;
import com.evsania.hemm.app.request.RequestController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineeringApplicationProcessFragment extends Fragment {

    /**
     * Request Tag
     */
    private static final String REQUEST_TAG = EngineeringApplicationProcessFragment
            .class.getSimpleName();

    // declare variable
    private View mView;

    /**
     * Engineering number read in onCreate; it is the key sent by loadData and handed to every
     * dialog.
     */
    private String mEngNo;

    /**
     * Raw PR status code from the response, unlike mTxtPrStatusName, which shows its display name.
     * It is passed to the create-PR dialog and counts toward the PR section's visibility.
     */
    private String mPrStatus;
    /**
     * Raw apply status code, kept for the same reasons as mPrStatus but for the recommend dialog
     * and the apply section.
     */
    private String mApplyStatus;

    private TextView mTxtStatus;
    private TextView mTxtStatusName;

    private TextView mTxtWorkHour;
    private TextView mTxtWorkMin;
    private TextView mTxtCompDate;

    private TextView mTxtLabPr;
    private TextView mTxtPrNo;
    private TextView mTxtPrDate;
    private TextView mTxtPrStatusName;
    private TextView mTxtPrRemark;

    private TextView mTxtLabApply;
    private TextView mTxtApplyNo;
    private TextView mTxtApplyDate;
    private TextView mTxtApplyStatusName;
    private TextView mTxtApplyRemark;

    /**
     * Each label view in the pairs below is shown or hidden together with its value view by
     * adjustView.
     */
    private TextView mTxtLabCxlReason;
    private TextView mTxtCxlReason;

    private TextView mTxtLabRebReason;
    private TextView mTxtRebReason;

    private TextView mTxtLabPendReason;
    private TextView mTxtPendReason;

    private Button mButtonComplete;
    private Button mButtonReject;
    private Button mButtonCreatePr;
    private Button mButtonRecommend;
    private Button mButtonPend;

    // initiate fragment
    public static EngineeringApplicationProcessFragment newInstance(String engNo) {
        // A new instance per call: a fragment still added to another screen takes no new arguments.
        EngineeringApplicationProcessFragment fragment = new EngineeringApplicationProcessFragment();
        Bundle args = new Bundle();
        args.putString(Configuration.KEY_PARAMETER_ENG_NO, engNo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // "0000" is used only when the arguments lack the key; if there are no arguments at
            // all, mEngNo stays unset.
            mEngNo = getArguments().getString(Configuration.KEY_PARAMETER_ENG_NO, "0000");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_engineering_application_process, container, false);

        // tap outside disable keyboard
        mView.findViewById(R.id.line_engineering_application_process).setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves the touch unconsumed, so child views still receive it after
            // the keyboard is hidden.
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideSoftKeyboard(v);
                return false;
            }
        });

        mTxtStatus = (TextView) mView.findViewById(R.id.txt_status);
        mTxtStatusName = (TextView) mView.findViewById(R.id.txt_status_name);

        mTxtWorkHour = (TextView) mView.findViewById(R.id.txt_work_hour);
        mTxtWorkMin = (TextView) mView.findViewById(R.id.txt_work_min);
        mTxtCompDate = (TextView) mView.findViewById(R.id.txt_comp_date);

        mTxtLabPr = (TextView) mView.findViewById(R.id.txt_lab_pr);
        mTxtPrNo = (TextView) mView.findViewById(R.id.txt_pr_no);
        mTxtPrDate = (TextView) mView.findViewById(R.id.txt_pr_date);
        mTxtPrStatusName = (TextView) mView.findViewById(R.id.txt_pr_status_name);
        mTxtPrRemark = (TextView) mView.findViewById(R.id.txt_pr_remark);

        mTxtLabApply = (TextView) mView.findViewById(R.id.txt_lab_apply);
        mTxtApplyNo = (TextView) mView.findViewById(R.id.txt_apply_no);
        mTxtApplyDate = (TextView) mView.findViewById(R.id.txt_apply_date);
        mTxtApplyStatusName = (TextView) mView.findViewById(R.id.txt_apply_status_name);
        mTxtApplyRemark = (TextView) mView.findViewById(R.id.txt_apply_remark);

        mTxtLabCxlReason = (TextView) mView.findViewById(R.id.txt_lab_cxl_reason);
        mTxtCxlReason = (TextView) mView.findViewById(R.id.txt_cxl_reason);

        mTxtLabRebReason = (TextView) mView.findViewById(R.id.txt_lab_reb_reason);
        mTxtRebReason = (TextView) mView.findViewById(R.id.txt_reb_reason);

        mTxtLabPendReason = (TextView) mView.findViewById(R.id.txt_lab_pend_reason);
        mTxtPendReason = (TextView) mView.findViewById(R.id.txt_pend_reason);

        // button complete
        mButtonComplete = (Button) mView.findViewById(R.id.btn_complete);
        mButtonComplete.setOnClickListener(btnCompleteOnClick);

        // button reject
        mButtonReject = (Button) mView.findViewById(R.id.btn_reject);
        mButtonReject.setOnClickListener(btnRejectOnClick);

        // button create pr
        mButtonCreatePr = (Button) mView.findViewById(R.id.btn_create_pr);
        mButtonCreatePr.setOnClickListener(btnCreatePrOnClick);

        // button recommend
        mButtonRecommend = (Button) mView.findViewById(R.id.btn_recommend);
        mButtonRecommend.setOnClickListener(btnRecommendOnClick);

        // button pend
        mButtonPend = (Button) mView.findViewById(R.id.btn_pend);
        mButtonPend.setOnClickListener(btnPendOnClick);

        // Runs only after every view field is bound, because the response listener writes into all
        // of them and then calls adjustView.
        loadData(mEngNo);

        return mView;
    }

    /**
     * Sends the lookup asynchronously and fills the views in the callback. Encoding or JSON build
     * errors stop the method before any request is made.
     */
    public void loadData(String engNo) {
        Map<String, String> mParams = new HashMap<String, String>();
        // The server picks its handler from "action". The actual arguments travel as one JSON
        // string under "params".
        mParams.put("action", "HEMMD010_GetEngineeringApplicationByEngNo");

        JSONObject jsonObject = new JSONObject();
        try {
            // Each value is URL-encoded before it goes into the JSON, so the server receives the
            // encoded forms inside the JSON string.
            jsonObject.put("compCode", URLEncoder.encode(ControllerApplication.getInstance().getCompCode(), "utf-8"));
            jsonObject.put("engNo", URLEncoder.encode(engNo, "utf-8"));

            mParams.put("params", jsonObject.toString());

            // make request
            RequestController.getmInstance().makeStringRequest(
                    mView.getContext(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // getBoolean throws JSONException when the key is missing, which
                                // lands in the JSON-error alert below rather than the failure
                                // branch.
                                boolean success = jsonObject.getBoolean("success");

                                if (success) {
                                    mTxtStatus.setText(jsonObject.getString("status"));
                                    mTxtStatusName.setText(jsonObject.getString("statusName"));

                                    mTxtWorkHour.setText(jsonObject.getString("workHour"));
                                    mTxtWorkMin.setText(jsonObject.getString("workMin"));
                                    // If the value cannot be parsed into the standard date-time
                                    // format, the raw string is shown instead. For example, a
                                    // value that does not parse stays exactly as received.
                                    try {
                                        mTxtCompDate.setText(Util.getDatetimeMinFormatStandard(Util.defaultString(jsonObject.getString("compDate"))));
                                    } catch (ParseException e) {
                                        mTxtCompDate.setText(jsonObject.getString("compDate"));
                                    }

                                    mTxtPrNo.setText(jsonObject.getString("prNo"));
                                    try {
                                        mTxtPrDate.setText(Util.getDateFormatStandard(Util.defaultString(jsonObject.getString("prDate"))));
                                    } catch (ParseException e) {
                                        mTxtPrDate.setText(jsonObject.getString("prDate"));
                                    }
                                    // Stored as a code rather than displayed; the matching display
                                    // text comes from prStatusName on the next line.
                                    mPrStatus = jsonObject.getString("prStatus");
                                    mTxtPrStatusName.setText(jsonObject.getString("prStatusName"));
                                    mTxtPrRemark.setText(jsonObject.getString("prRemark"));

                                    mTxtApplyNo.setText(jsonObject.getString("applyNo"));
                                    try {
                                        mTxtApplyDate.setText(Util.getDateFormatStandard(Util.defaultString(jsonObject.getString("applyDate"))));
                                    } catch (ParseException e) {
                                        mTxtApplyDate.setText(jsonObject.getString("applyDate"));
                                    }
                                    mApplyStatus = jsonObject.getString("applyStatus");
                                    mTxtApplyStatusName.setText(jsonObject.getString("applyStatusName"));
                                    mTxtApplyRemark.setText(jsonObject.getString("applyRemark"));

                                    mTxtCxlReason.setText(jsonObject.getString("cxlReason"));
                                    mTxtRebReason.setText(jsonObject.getString("rebReason"));
                                    mTxtPendReason.setText(jsonObject.getString("pendReason"));

                                    // Buttons are hidden unless the status equals one of the four
                                    // processing, create-PR, recommendation or return constants;
                                    // with any of those they keep whatever visibility the layout
                                    // gave them. This branch only hides, and no line in this class
                                    // shows the buttons again.
                                    if (!Configuration.STATUS_ENGINEERING_APPLICATION_PROCESSING.equals(jsonObject.getString("status")) && !Configuration.STATUS_ENGINEERING_APPLICATION_CREATE_PR.equals(jsonObject.getString("status")) && !Configuration.STATUS_ENGINEERING_APPLICATION_RECOMMENDATION.equals(jsonObject.getString("status")) && !Configuration.STATUS_ENGINEERING_APPLICATION_RETURN.equals(jsonObject.getString("status"))) {
                                        mButtonComplete.setVisibility(Button.GONE);
                                        mButtonReject.setVisibility(Button.GONE);
                                        mButtonCreatePr.setVisibility(Button.GONE);
                                        mButtonRecommend.setVisibility(Button.GONE);
                                        mButtonPend.setVisibility(Button.GONE);
                                    }

                                    // adjust view
                                    adjustView();
                                } else {
                                    // Server-side failure: the message from "msg" is appended
                                    // after a space to the localized failure text.
                                    String msg = jsonObject.getString("msg");
                                    new GenericAlertDialog().showAlert(
                                            mView.getContext(),
                                            mView.getResources().getString(R.string.title_get_engineering_application),
                                            mView.getResources().getString(R.string.msg_get_engineering_application_failed) + " " + msg
                                    );
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(
                                        mView.getContext(),
                                        mView.getResources().getString(R.string.title_get_engineering_application),
                                        mView.getResources().getString(R.string.msg_json_exception)
                                );
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Transport or HTTP failure: the error message is logged with the
                            // throwable and appended directly, with no separator, to the
                            // response-error text.
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(
                                    mView.getContext(),
                                    mView.getResources().getString(R.string.title_get_engineering_application),
                                    mView.getResources().getString(R.string.msg_response_error) + error.getMessage()
                            );
                        }
                    }
                    , mParams, REQUEST_TAG);


        } catch (UnsupportedEncodingException e) {
            // Only printed; no request is sent and the user sees no alert.
            e.printStackTrace();
        } catch (JSONException e) {
            // Reached when building the request JSON fails, before any network call.
            new GenericAlertDialog().showAlert(
                    mView.getContext(),
                    mView.getResources().getString(R.string.title_get_engineering_application),
                    getResources().getString(R.string.msg_json_exception)
            );
        }
    }

    // complete post event
    private View.OnClickListener btnCompleteOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The hour and minute are read back from the views, so the dialog starts from whatever
            // loadData last displayed.
            new EngineeringApplicationCompleteDialog(EngineeringApplicationProcessFragment.this, mView.getContext(), mEngNo, mTxtWorkHour.getText().toString(), mTxtWorkMin.getText().toString()).show();
        }
    };

    // reject post event
    private View.OnClickListener btnRejectOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            new EngineeringApplicationRejectDialog(EngineeringApplicationProcessFragment.this, mView.getContext(), mEngNo).show();
        }
    };

    // create pr post event
    private View.OnClickListener btnCreatePrOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The PR date passed here is the formatted text from the view, not the raw response
            // value, while the status is the raw code kept in mPrStatus.
            new EngineeringApplicationCreatePrDialog(EngineeringApplicationProcessFragment.this, mView.getContext(), mEngNo, mTxtPrNo.getText().toString(), mTxtPrDate.getText().toString(), mPrStatus, mTxtPrRemark.getText().toString()).show();
        }
    };

    // recommend post event
    private View.OnClickListener btnRecommendOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Same pattern as the create-PR dialog, using the apply fields and the raw
            // mApplyStatus code.
            new EngineeringApplicationRecommendDialog(EngineeringApplicationProcessFragment.this, mView.getContext(), mEngNo, mTxtApplyNo.getText().toString(), mTxtApplyDate.getText().toString(), mApplyStatus, mTxtApplyRemark.getText().toString()).show();
        }
    };

    // pend post event
    private View.OnClickListener btnPendOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The current pend reason is passed so the dialog can start from the value already
            // shown.
            new EngineeringApplicationPendDialog(EngineeringApplicationProcessFragment.this, mView.getContext(), mEngNo, mTxtPendReason.getText().toString()).show();
        }
    };

    /**
     * Collapses sections with no data, so empty rows and their labels take no space. Each section
     * is handled on its own, so one can show while another is hidden.
     */
    private void adjustView() {
        // check pr element visibility
        if (
                (mTxtPrNo != null && !"".equals(mTxtPrNo.getText())) ||
                        (mTxtPrDate != null && !"".equals(mTxtPrDate.getText())) ||
                        (mPrStatus != null && !"".equals(mPrStatus)) ||
                        (mTxtPrRemark != null && !"".equals(mTxtPrRemark.getText()))
                ) {
            mTxtLabPr.setVisibility(TextView.VISIBLE);

            mTxtPrNo.setVisibility(TextView.VISIBLE);
            mTxtPrDate.setVisibility(TextView.VISIBLE);
            mTxtPrStatusName.setVisibility(TextView.VISIBLE);
            mTxtPrRemark.setVisibility(TextView.VISIBLE);
        } else {
            mTxtLabPr.setVisibility(TextView.GONE);

            mTxtPrNo.setVisibility(TextView.GONE);
            mTxtPrDate.setVisibility(TextView.GONE);
            mTxtPrStatusName.setVisibility(TextView.GONE);
            mTxtPrRemark.setVisibility(TextView.GONE);
        }

        // check apply element visibility
        if (
                (mTxtApplyNo != null && !"".equals(mTxtApplyNo.getText())) ||
                        (mTxtApplyDate != null && !"".equals(mTxtApplyDate.getText())) ||
                        (mApplyStatus != null && !"".equals(mApplyStatus)) ||
                        (mTxtApplyRemark != null && !"".equals(mTxtApplyRemark.getText()))
                ) {
            mTxtLabApply.setVisibility(TextView.VISIBLE);

            mTxtApplyNo.setVisibility(TextView.VISIBLE);
            mTxtApplyDate.setVisibility(TextView.VISIBLE);
            mTxtApplyStatusName.setVisibility(TextView.VISIBLE);
            mTxtApplyRemark.setVisibility(TextView.VISIBLE);
        } else {
            mTxtLabApply.setVisibility(TextView.GONE);

            mTxtApplyNo.setVisibility(TextView.GONE);
            mTxtApplyDate.setVisibility(TextView.GONE);
            mTxtApplyStatusName.setVisibility(TextView.GONE);
            mTxtApplyRemark.setVisibility(TextView.GONE);
        }

        // check cxl reason element visibility
        if (mTxtCxlReason != null && !"".equals(mTxtCxlReason.getText())) {
            mTxtLabCxlReason.setVisibility(TextView.VISIBLE);
            mTxtCxlReason.setVisibility(TextView.VISIBLE);
        } else {
            mTxtLabCxlReason.setVisibility(TextView.GONE);
            mTxtCxlReason.setVisibility(TextView.GONE);
        }

        // check reb Reason element visibility
        if (mTxtRebReason != null && !"".equals(mTxtRebReason.getText())) {
            mTxtLabRebReason.setVisibility(TextView.VISIBLE);
            mTxtRebReason.setVisibility(TextView.VISIBLE);
        } else {
            mTxtLabRebReason.setVisibility(TextView.GONE);
            mTxtRebReason.setVisibility(TextView.GONE);
        }

        // check pend reason element visibility
        if (mTxtPendReason != null && !"".equals(mTxtPendReason.getText())) {
            mTxtLabPendReason.setVisibility(TextView.VISIBLE);
            mTxtPendReason.setVisibility(TextView.VISIBLE);
        } else {
            mTxtLabPendReason.setVisibility(TextView.GONE);
            mTxtPendReason.setVisibility(TextView.GONE);
        }
    }
}
