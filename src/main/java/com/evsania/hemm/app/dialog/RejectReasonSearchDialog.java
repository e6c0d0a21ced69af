/*
 * Shows a full-screen dialog that lists reject reasons fetched from the server, narrows the list
 * as the user types in a search box, and writes the reason picked into an EditText supplied by the
 * caller. show() builds the dialog, wires the search box to the adapter's filter, attaches the
 * adapter to an empty list, shows the dialog and then calls loadData(). The response callback of
 * loadData() builds a new list and hands it to the adapter through updateView. returnRejectReason
 * and the callbacks all use mDialog and the adapter, so show() must run first.
 */
package com.evsania.hemm.app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.adapter.RejectReasonSearchRecycleViewAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.request.RequestController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RejectReasonSearchDialog implements DialogInterface.OnCancelListener {

    /**
     * Passed with each request in loadData and used as the log tag for request errors.
     */
    private static final String REQUEST_TAG = RejectReasonSearchDialog.class.getSimpleName();

    private Context mContext;
    private EditText mEdtCxlReason;
    private Dialog mDialog;
    private SearchView mSearchViewRejectReason;
    private RecyclerView mRecyclerViewRejectReasonSearch;
    /**
     * Starts empty in show(); each successful load assigns a new list rather than filling the old
     * one, so the adapter only sees rows once updateView is called.
     */
    private List<String> mRejectReasonList;
    private RejectReasonSearchRecycleViewAdapter mRejectReasonSearchRecycleViewAdapter;
    private Button mButtonCancel;

    /**
     * Closes the dialog without changing the caller's EditText.
     */
    private View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mDialog.dismiss();
        }
    };

    /**
     * Only stores the context and target field; no view exists until show() is called.
     */
    public RejectReasonSearchDialog(Context context, EditText edtCxlReason) {
        mContext = context;
        mEdtCxlReason = edtCxlReason;
    }

    /**
     * Returns this so a caller can keep the dialog and reach it after showing it.
     */
    public RejectReasonSearchDialog show() {

        mDialog = new Dialog(mContext, R.style.DialogStandard);
        mDialog.setContentView(R.layout.dialog_reject_reason_search);

        // Set after setContentView so the dialog window fills the screen in both directions.
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Returning false means the touch is not consumed, so views inside the container still get
        // the event after the keyboard is hidden.
        mDialog.findViewById(R.id.line_reject_reason_search).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideSoftKeyboard(v);
                return false;
            }
        });

        mDialog.setTitle(R.string.title_reject_reason_search);
        // With both flags false, neither the back key nor a tap outside closes the dialog; the
        // cancel button and returnRejectReason do.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        // Initialize SearchView
        mSearchViewRejectReason = (SearchView) mDialog.findViewById(R.id.search_view_reject_reason);
        // Looks up the SearchView's inner text field by resource name so its text size can be set
        // to 18sp.
        int id = mSearchViewRejectReason.getContext().getResources().getIdentifier("app:id/search_src_text", null, null);
        AutoCompleteTextView autoCompleteTextViewSearch = (AutoCompleteTextView) mSearchViewRejectReason.findViewById(id);

        if (autoCompleteTextViewSearch != null) {
            autoCompleteTextViewSearch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            // Used when the lookup finds no view: walks the SearchView's children by fixed
            // positions (first child, its third child, that child's second child, then its first
            // child). A different inner layout would make these casts or calls throw.
            LinearLayout linearLayout1 = (LinearLayout) mSearchViewRejectReason.getChildAt(0);
            LinearLayout linearLayout3 = (LinearLayout) ((LinearLayout) linearLayout1.getChildAt(2)).getChildAt(1);
            AutoCompleteTextView autoComplete = (AutoCompleteTextView) linearLayout3.getChildAt(0);
            autoComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        mSearchViewRejectReason.setQueryHint("Search..");
        mSearchViewRejectReason.setIconifiedByDefault(false);
        // Both submit and every text change run the adapter's filter with the current query.
        // Returning false leaves the SearchView's default handling in place.
        mSearchViewRejectReason.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String txt) {

                mRejectReasonSearchRecycleViewAdapter
                        .getFilter()
                        .filter(txt);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String txt) {

                mRejectReasonSearchRecycleViewAdapter
                        .getFilter()
                        .filter(txt);

                return false;
            }
        });

        // Initialize RecyclerView
        mRecyclerViewRejectReasonSearch =
                (RecyclerView) mDialog.findViewById(R.id.recycle_view_reject_reason);
        mRecyclerViewRejectReasonSearch.setLayoutManager(new LinearLayoutManager(mContext));


        // Initialize Adapter
        mRejectReasonList = new ArrayList<>();
        // The adapter is given this dialog along with the list and the context.
        mRejectReasonSearchRecycleViewAdapter = new RejectReasonSearchRecycleViewAdapter(mContext, mRejectReasonList, this);
        mRecyclerViewRejectReasonSearch.setAdapter(mRejectReasonSearchRecycleViewAdapter);

        mButtonCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);

        mDialog.setOnCancelListener(this);
        mDialog.show();
        // Runs after mDialog.show() so the loading dialog opens on top of the search dialog.
        this.loadData();

        return this;
    }

    /**
     * Only spaces are stripped before the emptiness check. For example, a field holding "  " is
     * replaced by "Damaged", while a field holding "Late" becomes "Late, Damaged".
     */
    public void returnRejectReason(String rejectReason) {
        if ("".equals(mEdtCxlReason.getText().toString().replace(" ", ""))) {
            mEdtCxlReason.setText(rejectReason);
        }
        else{
            // append changes the field's own Editable, and setText then sets the field to that
            // combined text.
            mEdtCxlReason.setText(mEdtCxlReason.getText().append(", ").append(rejectReason));
        }
        mDialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mDialog.dismiss();
    }

    /**
     * Sends action HEMMD010_GetCode with a params JSON string holding the current company code and
     * type "RBACK". For example, it sends {"compCode":"<code>","type":"RBACK"}.
     */
    public void loadData() {
        Map<String, String> mParams = new HashMap<String, String>();

        mParams.put("action", "HEMMD010_GetCode");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            jsonObject.put("type", "RBACK");
            mParams.put("params", jsonObject.toString());

            // Not cancelable by the user; it is dismissed on the first line of both the success
            // and the error callback. If building the params fails, the catch at the end runs
            // before this dialog is ever shown.
            final ProgressDialog loading = ProgressDialog.show(mContext,
                    mContext.getResources().getString(R.string.msg_loading),
                    mContext.getResources().getString(R.string.msg_please_wait),
                    false, false);

            RequestController.getmInstance().makeStringRequest(mContext, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    loading.dismiss();

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // If "success" is false, the server's "msg" is shown. A missing "msg"
                        // throws instead and leads to the JSON alert below.
                        if (jsonObject.getBoolean("success")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("rows");
                            mRejectReasonList = new ArrayList<String>();

                            // Each row must have a "codeName" string. If one does not, the
                            // JSONException skips updateView and the adapter keeps its earlier
                            // list.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjectRejectReasonSearch = jsonArray.getJSONObject(i);

                                mRejectReasonList.add(jsonObjectRejectReasonSearch.getString("codeName"));

                            }

                            // An empty "rows" array still reaches updateView with an empty list,
                            // so the toast is the only sign that nothing came back.
                            if (jsonArray.length() == 0) {
                                Toast.makeText(mContext,
                                        mContext.getResources().getString(R.string.msg_no_data),
                                        Toast.LENGTH_SHORT).show();
                            }

                            mRejectReasonSearchRecycleViewAdapter.updateView(mRejectReasonList);
                        } else {
                            new GenericAlertDialog().showAlert(mContext,
                                    mContext.getResources().getString(R.string.title_get_reject_reason),
                                    mContext.getResources().getString(R.string.msg_get_reject_reason_failed) + " " + jsonObject.getString("msg"));
                        }

                    } catch (JSONException e1) {
                        new GenericAlertDialog().showAlert(mContext,
                                mContext.getResources().getString(R.string.title_get_reject_reason),
                                mContext.getResources().getString(R.string.msg_json_exception));
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loading.dismiss();
                    // Dismisses the loading dialog first, then logs the Volley error and shows its
                    // message appended to the response-error text.
                    Log.e(REQUEST_TAG, error.getMessage(), error);

                    new GenericAlertDialog().showAlert(mContext,
                            mContext.getResources().getString(R.string.title_get_reject_reason),
                            mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                }
            }, mParams, REQUEST_TAG);
        } catch (JSONException ex) {
            new GenericAlertDialog().showAlert(mContext,
                    mContext.getResources().getString(R.string.title_get_reject_reason),
                    mContext.getResources().getString(R.string.msg_json_exception));
        }
    }
}
