/*
 * Shows a list of engineering applications as RecyclerView cards and runs the per-row workflow
 * actions. onBindViewHolder fills each card from one EngineeringApplicationTO. It hides every
 * optional label, reason and button, then shows them again from the row's status, its department
 * and authority flags, and which fields are non-empty. Click listeners look up the row's engNo
 * from the shared list at click time. Approve and accept post a request through RequestController
 * and call mActivity.loadData() when the reply reports success. Reject and return open their own
 * dialogs, while photo and maintain start other activities with the engNo in a Bundle.
 */
package com.evsania.hemm.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.EngineeringApplicationActivity;
import com.evsania.hemm.app.EngineeringApplicationMaintainActivity;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.ViewPhotoActivity;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.dialog.EngineeringApplicationRejectDialog;
import com.evsania.hemm.app.dialog.EngineeringApplicationReturnDialog;
import com.evsania.hemm.app.request.RequestController;
import com.evsania.hemm.app.to.EngineeringApplicationTO;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineeringApplicationRecycleViewAdapter extends RecyclerView.Adapter<EngineeringApplicationRecycleViewAdapter.ViewHolder> {

    /**
     * Used as the Log tag and passed as the request tag on every makeStringRequest call in this
     * adapter.
     */
    private static final String REQUEST_TAG = EngineeringApplicationRecycleViewAdapter.class.getSimpleName();
    /**
     * Reloads the list after a successful approve or accept, starts the photo and maintain
     * screens, and is handed to the reject and return dialogs.
     */
    private EngineeringApplicationActivity mActivity;
    /**
     * Used for alert dialogs, string resources, request calls and intent targets; layout inflation
     * uses the parent's context instead.
     */
    private Context mContext;
    /**
     * Backs every row, and each click handler reads from it by adapter position, so positions here
     * must match what the RecyclerView was last told about.
     */
    private List<EngineeringApplicationTO> mEngineeringApplicationTOList;

    public EngineeringApplicationRecycleViewAdapter(EngineeringApplicationActivity activity,
                                                    Context context,
                                                    List<EngineeringApplicationTO> engineeringApplicationTOList) {
        // The caller's list reference is stored as is, so changes the caller makes to that list
        // show only after a notify call.
        this.mActivity = activity;
        this.mContext = context;
        this.mEngineeringApplicationTOList = engineeringApplicationTOList;
    }

    @Override
    public EngineeringApplicationRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the card the parent's layout params but
        // lets RecyclerView attach it itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_view_engineering_application, parent, false);

        // Click listeners are wired once here in the holder, not on each bind, and resolve their
        // row when clicked.
        return new ViewHolder(v);
    }

    /*
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(EngineeringApplicationRecycleViewAdapter.ViewHolder holder, final int position) {
        // Get element from the dataset at this position
        final EngineeringApplicationTO engineeringApplicationTO = this.mEngineeringApplicationTOList.get(position);

        // Holders are recycled, so every text, color and visibility set below must be set on every
        // bind, or a previous row's state would remain.
        holder.mTxtStatusName.setText(engineeringApplicationTO.getStatusName());

        holder.mTxtEngNo.setText(engineeringApplicationTO.getEngNo());

        try {
            // The start date is reformatted for display. If parsing throws ParseException, the
            // catch below shows the raw string instead, so a bad date never leaves the field blank
            // or stale.
            holder.mTxtSDate.setText(Util.getDatetimeMinFormatStandard(Util.defaultString(engineeringApplicationTO.getSDate())));
        } catch (ParseException pe) {
            // Fallback shows the value exactly as received from the list item.
            holder.mTxtSDate.setText(engineeringApplicationTO.getSDate());
        }

        holder.mTxtRoomNo.setText(engineeringApplicationTO.getRoomNo());

        // Limited to one line with a trailing ellipsis, so a long department name cannot push the
        // card taller.
        holder.mTxtTrnsDeptName.setText(engineeringApplicationTO.getTrnsDeptName());
        holder.mTxtTrnsDeptName.setMaxLines(1);
        holder.mTxtTrnsDeptName.setEllipsize(TextUtils.TruncateAt.END);

        // Same single-line, end-ellipsis rule as the department name above.
        holder.mTxtApplicant.setText(engineeringApplicationTO.getApplicant());
        holder.mTxtApplicant.setMaxLines(1);
        holder.mTxtApplicant.setEllipsize(TextUtils.TruncateAt.END);

        holder.mTxtContent.setText(engineeringApplicationTO.getContent());

        // Text for all three reasons is always set, even when the views are hidden below, so a
        // recycled card never keeps an earlier row's reason.
        holder.mTxtCxlReason.setText(engineeringApplicationTO.getCxlReason());

        holder.mTxtPendReason.setText(engineeringApplicationTO.getPendReason());

        holder.mTxtRebReason.setText(engineeringApplicationTO.getRebReason());

        try {
            // Same parse-or-fallback handling as the start date, applied to the completion date.
            holder.mTxtCompDate.setText(Util.getDatetimeMinFormatStandard(Util.defaultString(engineeringApplicationTO.getCompDate())));
        } catch (ParseException pe) {
            holder.mTxtCompDate.setText(engineeringApplicationTO.getCompDate());
        }

        // Status being used as background color
        if (Configuration.STATUS_ENGINEERING_APPLICATION_CANCEL.equals(engineeringApplicationTO.getStatus())) {
            // cancelled
            holder.mTxtStatusName.setBackgroundColor(Color.parseColor(Configuration.COLOR_ENGINEERING_APPLICATION_STATUS_CANCEL));
            // White text on the cancel color, matching the closed branch below.
            holder.mTxtStatusName.setTextColor(Color.WHITE);
        } else if (Configuration.STATUS_ENGINEERING_APPLICATION_CLOSED.equals(engineeringApplicationTO.getStatus())) {
            // closed
            holder.mTxtStatusName.setBackgroundColor(Color.parseColor(Configuration.COLOR_ENGINEERING_APPLICATION_STATUS_CLOSED));
            holder.mTxtStatusName.setTextColor(Color.WHITE);
        } else {
            // Any status other than cancel or closed, including approving, completed and return,
            // gets the processing color with black text.
            holder.mTxtStatusName.setBackgroundColor(Color.parseColor(Configuration.COLOR_ENGINEERING_APPLICATION_STATUS_PROCESSING));
            holder.mTxtStatusName.setTextColor(Color.BLACK);
        }

        // Set visibility
        holder.mImgBtnPhoto.setVisibility(View.GONE);
        // The photo label has no holder field, so it is looked up in the item view on each bind.
        // Everything conditional is hidden first, and the checks below only ever switch views to
        // VISIBLE.
        holder.itemView.findViewById(R.id.txt_lab_photo).setVisibility(View.GONE);
        holder.mButtonApprove.setVisibility(View.GONE);
        holder.mButtonReject.setVisibility(View.GONE);
        holder.mButtonAccept.setVisibility(View.GONE);
        holder.mButtonReturn.setVisibility(View.GONE);
        holder.mButtonMaintain.setVisibility(View.GONE);

        holder.mTxtLabRoomNo.setVisibility(View.GONE);
        holder.mTxtRoomNo.setVisibility(View.GONE);
        holder.mTxtRoomNoSpace.setVisibility(View.GONE);

        holder.mTxtLabCxl.setVisibility(View.GONE);
        holder.mTxtCxlReason.setVisibility(View.GONE);

        holder.mTxtLabPend.setVisibility(View.GONE);
        holder.mTxtPendReason.setVisibility(View.GONE);

        holder.mTxtLabReturn.setVisibility(View.GONE);
        holder.mTxtRebReason.setVisibility(View.GONE);
        // Resets the color because the return-status branch below turns this text red. Without the
        // reset, a recycled card would keep red text for a non-returned row.
        holder.mTxtRebReason.setTextColor(Color.BLACK);

        holder.mTxtLabCompDate.setVisibility(View.GONE);
        holder.mTxtCompDate.setVisibility(View.GONE);

        // An approving row gets approve and reject buttons only when both getIsSameDept and
        // getHasApproveAuth are true.
        if (Configuration.STATUS_ENGINEERING_APPLICATION_APPROVING.equals(engineeringApplicationTO.getStatus())
                && engineeringApplicationTO.getIsSameDept()
                && engineeringApplicationTO.getHasApproveAuth()) {
            holder.mButtonApprove.setVisibility(View.VISIBLE);
            holder.mButtonReject.setVisibility(View.VISIBLE);

        } else if (Configuration.STATUS_ENGINEERING_APPLICATION_COMPLETED.equals(engineeringApplicationTO.getStatus())
                && engineeringApplicationTO.getIsSameDept()
                && engineeringApplicationTO.getHasApproveAuth()) {
            // A completed row with the same two flags gets accept and return. Because this is an
            // else-if, such a row never also gets maintain from the next branch, even when
            // getIsEngDept is true.
            holder.mButtonAccept.setVisibility(View.VISIBLE);
            holder.mButtonReturn.setVisibility(View.VISIBLE);

        } else if ((Configuration.STATUS_ENGINEERING_APPLICATION_PROCESSING.equals(engineeringApplicationTO.getStatus())
                || Configuration.STATUS_ENGINEERING_APPLICATION_COMPLETED.equals(engineeringApplicationTO.getStatus())
                || Configuration.STATUS_ENGINEERING_APPLICATION_RETURN.equals(engineeringApplicationTO.getStatus())
                || Configuration.STATUS_ENGINEERING_APPLICATION_CREATE_PR.equals(engineeringApplicationTO.getStatus())
                || Configuration.STATUS_ENGINEERING_APPLICATION_RECOMMENDATION.equals(engineeringApplicationTO.getStatus()))
                && engineeringApplicationTO.getIsEngDept()) {
            // Reached for processing, completed, return, create-PR or recommendation rows when the
            // user's flag getIsEngDept is set. Example: a completed row with getIsEngDept true but
            // getHasApproveAuth false lands here and shows maintain.
            holder.mButtonMaintain.setVisibility(View.VISIBLE);
        }

        // A separate if, so closed rows can show maintain for an engineering manager regardless of
        // the chain above.
        if (Configuration.STATUS_ENGINEERING_APPLICATION_CLOSED.equals(engineeringApplicationTO.getStatus()) && engineeringApplicationTO.getIsEngMgr()) {
            holder.mButtonMaintain.setVisibility(View.VISIBLE);
        }

        // Only an exact empty string hides the room number. A null value does not equal "" and so
        // shows the label, value and spacer.
        if (!"".equals(engineeringApplicationTO.getRoomNo())) {
            holder.mTxtLabRoomNo.setVisibility(View.VISIBLE);
            holder.mTxtRoomNo.setVisibility(View.VISIBLE);
            holder.mTxtRoomNoSpace.setVisibility(View.VISIBLE);
        }

        // The cancel reason is shown purely by status, not by whether the reason text is empty.
        if (Configuration.STATUS_ENGINEERING_APPLICATION_CANCEL.equals(engineeringApplicationTO.getStatus())) {
            holder.mTxtLabCxl.setVisibility(View.VISIBLE);
            holder.mTxtCxlReason.setVisibility(View.VISIBLE);
        }

        // The pending reason, unlike cancel and return, is shown whenever its text is not the
        // empty string, whatever the status.
        if (!"".equals(engineeringApplicationTO.getPendReason())) {
            holder.mTxtLabPend.setVisibility(View.VISIBLE);
            holder.mTxtPendReason.setVisibility(View.VISIBLE);
        }

        // A returned row shows its return reason in red. The black reset above undoes this when
        // the holder is rebound to another row.
        if (Configuration.STATUS_ENGINEERING_APPLICATION_RETURN.equals(engineeringApplicationTO.getStatus())) {
            holder.mTxtLabReturn.setVisibility(View.VISIBLE);
            holder.mTxtRebReason.setVisibility(View.VISIBLE);
            holder.mTxtRebReason.setTextColor(Color.RED);
        }

        // Closed and completed rows show the completion date label and value.
        if (Configuration.STATUS_ENGINEERING_APPLICATION_CLOSED.equals(engineeringApplicationTO.getStatus())
                || Configuration.STATUS_ENGINEERING_APPLICATION_COMPLETED.equals(engineeringApplicationTO.getStatus())) {
            holder.mTxtLabCompDate.setVisibility(View.VISIBLE);
            holder.mTxtCompDate.setVisibility(View.VISIBLE);
        }

        // The photo button and its label appear only when the upload field is not the empty
        // string. The button opens ViewPhotoActivity for this row.
        if (!"".equals(engineeringApplicationTO.getPhotoApplyUpload())) {
            holder.mImgBtnPhoto.setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.txt_lab_photo).setVisibility(View.VISIBLE);
        }
    }

    /*
     * Return the size of your dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        // Reads the current list on every call, so after updateView swaps the list the count
        // follows it.
        return mEngineeringApplicationTOList.size();
    }

    /*
     * Updating dataset
     */
    public void updateView(List<EngineeringApplicationTO> engineeringApplicationTOList) {
        // Replaces the reference rather than copying items, so the adapter and the caller share
        // the same list object.
        mEngineeringApplicationTOList = engineeringApplicationTOList;

        // Rebinds every visible row. Click handlers read positions from the new list from this
        // point on.
        notifyDataSetChanged();
    }

    /*
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * An inner, non-static class, so its listeners can read the adapter's list, context and
         * activity directly.
         */
        private TextView mTxtStatusName;
        private TextView mTxtEngNo;
        private TextView mTxtSDate;
        private TextView mTxtLabRoomNo;
        private TextView mTxtRoomNo;
        private TextView mTxtRoomNoSpace;
        private TextView mTxtTrnsDeptName;
        private TextView mTxtApplicant;
        private TextView mTxtContent;
        private TextView mTxtLabCxl;
        private TextView mTxtCxlReason;
        private TextView mTxtLabPend;
        private TextView mTxtPendReason;
        private TextView mTxtLabReturn;
        private TextView mTxtRebReason;
        private TextView mTxtLabCompDate;
        private TextView mTxtCompDate;
        private ImageButton mImgBtnPhoto;
        private Button mButtonApprove;
        private Button mButtonReject;
        private Button mButtonAccept;
        private Button mButtonReturn;
        private Button mButtonMaintain;

        /**
         * Instance field initializers, including the listener fields declared further down, run
         * right after super() and before the rest of this body, so every setOnClickListener call
         * below gets a non-null listener.
         */
        public ViewHolder(View engineeringApplicationRecycleView) {
            super(engineeringApplicationRecycleView);
            mTxtStatusName = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_status_name);
            mTxtEngNo = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_eng_no);
            mTxtSDate = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_s_date);
            mTxtLabRoomNo = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_lab_room_no);
            mTxtRoomNo = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_room_no);
            mTxtRoomNoSpace = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_lab_room_no_space);
            mTxtTrnsDeptName = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_trns_dept_name);
            mTxtApplicant = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_applicant);
            mTxtContent = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_content);
            mTxtLabCxl = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_lab_cxl);
            mTxtCxlReason = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_cxl_reason);
            mTxtLabPend = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_lab_pend);
            mTxtPendReason = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_pend_reason);
            mTxtLabReturn = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_lab_return);
            mTxtRebReason = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_reb_reason);
            mTxtLabCompDate = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_lab_comp_date);
            mTxtCompDate = (TextView) engineeringApplicationRecycleView.findViewById(R.id.txt_comp_date);

            // Each control is bound to its own listener field. Which controls are visible is
            // decided per row in onBindViewHolder, not here.
            mImgBtnPhoto = (ImageButton) engineeringApplicationRecycleView.findViewById(R.id.img_btn_photo);
            mImgBtnPhoto.setOnClickListener(btnPhotoOnClick);

            mButtonApprove = (Button) engineeringApplicationRecycleView.findViewById(R.id.btn_approve);
            mButtonApprove.setOnClickListener(btnApproveOnClick);

            mButtonReject = (Button) engineeringApplicationRecycleView.findViewById(R.id.btn_reject);
            mButtonReject.setOnClickListener(btnRejectOnClick);

            mButtonAccept = (Button) engineeringApplicationRecycleView.findViewById(R.id.btn_accept);
            mButtonAccept.setOnClickListener(btnAcceptOnClick);

            mButtonReturn = (Button) engineeringApplicationRecycleView.findViewById(R.id.btn_return);
            mButtonReturn.setOnClickListener(btnReturnOnClick);

            mButtonMaintain = (Button) engineeringApplicationRecycleView.findViewById(R.id.btn_maintain);
            mButtonMaintain.setOnClickListener(btnMaintainOnClick);
        }

        /**
         * Asks for confirmation first. Only the yes button goes on to accept(), so the server call
         * happens only after the user agrees.
         */
        private void showAcceptAlert(final Context context, final String engNo) {
            AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(context);

            altDlgBuilder.setTitle(context.getResources().getString(R.string.title_alert));
            altDlgBuilder.setMessage(context.getResources().getString(R.string.msg_sure_to_accept));
            altDlgBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
            altDlgBuilder.setPositiveButton(context.getResources().getString(R.string.btn_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The engNo was captured when the dialog opened, so the request
                            // targets the row that was clicked even if the list changes while the
                            // dialog is up.
                            accept(context, engNo);
                        }
                    });

            altDlgBuilder.setNegativeButton(context.getResources().getString(R.string.btn_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // No only closes the dialog, and no request is made.
                            dialog.dismiss();
                        }
                    });

            altDlgBuilder.show();
        }

        /**
         * The context parameter is not read in this body; the request and every alert use the
         * adapter's mContext.
         */
        private void accept(Context context, String engNo) {
            Map<String, String> mParams = new HashMap<>();
            // The action name tells the server which operation to run. The JSON body goes under
            // the separate "params" key.
            mParams.put("action", "HEMMD010_AcceptEngineeringApplication");

            JSONObject jsonObject = new JSONObject();
            try {
                // The body holds the company code from the application singleton, the engNo and
                // the package name, and is sent as a JSON string.
                jsonObject.put("compCode", ControllerApplication.getInstance()
                        .getCompCode());
                jsonObject.put("engNo", engNo);
                jsonObject.put("packageName", Configuration.PACKAGE_NAME);
                mParams.put("params", jsonObject.toString());

                RequestController.getmInstance().makeStringRequest(
                        mContext,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // The reply must be a JSON object with a boolean "success". A
                                    // missing key or unparseable text throws JSONException and
                                    // ends in the JSON error alert below.
                                    boolean success = jsonObject.getBoolean("success");

                                    if (success) {
                                        // On success the whole list is reloaded from the activity,
                                        // so the accepted row's new status and buttons come from
                                        // fresh data, not from a local edit.
                                        mActivity.loadData();
                                    } else {
                                        // On failure the server's "msg" is appended to the failure
                                        // text after a space. If "msg" is absent, getString throws
                                        // and the JSON error alert is shown instead.
                                        String msg = jsonObject.getString("msg");

                                        new GenericAlertDialog().showAlert(
                                                mContext,
                                                mContext.getResources().getString(R.string.title_accept_engineering_application),
                                                mContext.getResources().getString(R.string.msg_accept_engineering_application_failed)
                                                        + " "
                                                        + msg);
                                    }
                                } catch (JSONException e) {
                                    new GenericAlertDialog().showAlert(
                                            mContext,
                                            mContext.getResources().getString(R.string.title_accept_engineering_application),
                                            mContext.getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Transport or HTTP failures reach this listener instead of
                                // onResponse and are logged with the full error.
                                Log.e(REQUEST_TAG, error.getMessage(), error);

                                // The error message is concatenated straight onto the resource
                                // text, with no separator, unlike the failure case above.
                                new GenericAlertDialog().showAlert(
                                        mContext,
                                        mContext.getResources().getString(R.string.title_accept_engineering_application),
                                        mContext.getResources().getString(R.string.msg_response_error)
                                                + error.getMessage());
                            }
                        },
                        mParams, REQUEST_TAG);
            } catch (JSONException jsonException) {
                // Reached only when building the request body throws, before any request is sent.
                new GenericAlertDialog().showAlert(
                        mContext,
                        mContext.getResources().getString(R.string.title_accept_engineering_application),
                        mContext.getString(R.string.msg_json_exception));
            }
        }

        private View.OnClickListener btnAcceptOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the button is pressed, so a holder reused for another
                // row sends that row's engNo.
                final String engNo = mEngineeringApplicationTOList.get(getAdapterPosition())
                        .getEngNo();

                // Accept goes through the confirmation dialog, whereas approve sends its request
                // at once.
                showAcceptAlert(mContext, engNo);
            }
        };

        private View.OnClickListener btnApproveOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> mParams = new HashMap<>();
                // Same request shape and reply handling as accept(), but with the approve action
                // name and approve-specific messages.
                mParams.put("action", "HEMMD010_ApproveEngineeringApplication");

                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("compCode", ControllerApplication.getInstance()
                            .getCompCode());
                    // The application number is read from the current position when the body is
                    // built.
                    jsonObject.put("engNo", mEngineeringApplicationTOList.get(getAdapterPosition())
                            .getEngNo());
                    jsonObject.put("packageName", Configuration.PACKAGE_NAME);

                    mParams.put("params", jsonObject.toString());

                    RequestController.getmInstance().makeStringRequest(
                            mContext,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        boolean success = jsonObject.getBoolean("success");

                                        if (success) {
                                            // A successful approval reloads the list, which hides
                                            // approve and reject once the status has moved on.
                                            mActivity.loadData();
                                        } else {
                                            String msg = jsonObject.getString("msg");

                                            // Same " " plus msg format as the accept failure,
                                            // under the approve title.
                                            new GenericAlertDialog().showAlert(
                                                    mContext,
                                                    mContext.getResources().getString(R.string.title_approve_engineering_application),
                                                    mContext.getResources().getString(R.string.msg_approve_engineering_application_failed)
                                                            + " "
                                                            + msg);
                                        }
                                    } catch (JSONException e) {
                                        new GenericAlertDialog().showAlert(
                                                mContext,
                                                mContext.getResources().getString(R.string.title_approve_engineering_application),
                                                mContext.getResources().getString(R.string.msg_json_exception));
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(REQUEST_TAG, error.getMessage(), error);

                                    // Same log-then-alert handling as accept's error path.
                                    new GenericAlertDialog().showAlert(
                                            mContext,
                                            mContext.getResources().getString(R.string.title_approve_engineering_application),
                                            mContext.getResources().getString(R.string.msg_response_error)
                                                    + error.getMessage());
                                }
                            },
                            mParams, REQUEST_TAG);
                } catch (JSONException jsonException) {
                    // Only body-building failures land here; errors after the request is sent go
                    // to the listeners above.
                    new GenericAlertDialog().showAlert(
                            mContext,
                            mContext.getResources().getString(R.string.title_approve_engineering_application),
                            mContext.getString(R.string.msg_json_exception));
                }
            }
        };

        private View.OnClickListener btnRejectOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejection is handed to its own dialog with the activity, context and the row's
                // engNo. No request is made here.
                EngineeringApplicationRejectDialog engineeringApplicationRejectDialog =
                        new EngineeringApplicationRejectDialog(mActivity,
                                mContext,
                                mEngineeringApplicationTOList.get(getAdapterPosition())
                                        .getEngNo());
                engineeringApplicationRejectDialog.show();
            }
        };

        private View.OnClickListener btnReturnOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return works like reject, through its own dialog, built with the engNo of the
                // row at the clicked position.
                EngineeringApplicationReturnDialog engineeringApplicationReturnDialog =
                        new EngineeringApplicationReturnDialog(mActivity,
                                mContext,
                                mEngineeringApplicationTOList.get(getAdapterPosition())
                                        .getEngNo());
                engineeringApplicationReturnDialog.show();
            }
        };

        private View.OnClickListener btnPhotoOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo screen receives only the engNo, under KEY_PARAMETER_ENG_NO, and must
                // find the photos from that key.
                String engNo = mEngineeringApplicationTOList.get(getAdapterPosition())
                        .getEngNo();

                Intent intent = new Intent();
                intent.setClass(mContext, ViewPhotoActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString(Configuration.KEY_PARAMETER_ENG_NO, engNo);

                intent.putExtras(bundle);
                // Started without a result code, so nothing in this adapter reacts when the photo
                // screen closes.
                mActivity.startActivity(intent);
            }
        };

        private View.OnClickListener btnMaintainOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time like the other handlers, so the maintain screen opens for the
                // row currently bound to this holder.
                String engNo = mEngineeringApplicationTOList.get(getAdapterPosition())
                        .getEngNo();

                Intent intent = new Intent();
                intent.setClass(mContext, EngineeringApplicationMaintainActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString(Configuration.KEY_PARAMETER_ENG_NO, engNo);

                intent.putExtras(bundle);
                // Started for a result with the maintain request code, so the activity's result
                // handling can tell this screen's return apart from others.
                mActivity.startActivityForResult(intent, Configuration.REQUEST_CODE_ENGINEERING_APPLICATION_MAINTAIN);
            }
        };
    }
}
