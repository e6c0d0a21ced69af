/*
 * Shows a full-screen search dialog that lists apply-content names fetched from the server and
 * writes the chosen name into the EditText it was given. show() builds the views and attaches a
 * ContentSearchRecycleViewAdapter over an empty list. It then displays the dialog and calls
 * loadData, whose response replaces the adapter's list through updateView. Every query change or
 * submit in the SearchView is passed to the adapter's filter. returnContent merges a chosen value
 * into the field and dismisses the dialog.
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
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.EngineeringApplicationApplyActivity;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.adapter.ContentSearchRecycleViewAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.request.RequestController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentSearchDialog implements DialogInterface.OnCancelListener {
    private static final String REQUEST_TAG = ContentSearchDialog.class.getSimpleName();
    private EngineeringApplicationApplyActivity mEngineeringApplicationApplyActivity;
    private Dialog mDialog;
    private Context mContext;
    private SearchView mSearchViewContent;
    private RecyclerView mRecyclerViewContentSearch;
    private ContentSearchRecycleViewAdapter mContentSearchRecycleViewAdapter;
    private List<String> mContentSearchList;
    private EditText mEdtContent;
    private Button mButtonCancel;
    /**
     * The Cancel button is the user's way out, because show() makes the dialog non-cancelable, so
     * the back key and outside touches do not close it.
     */
    private View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDialog.dismiss();
        }
    };

    /**
     * Only stores references. show() must run before returnContent or loadData, since both use
     * mDialog, and the load response uses the adapter that show() creates.
     */
    public ContentSearchDialog(EngineeringApplicationApplyActivity engineeringApplicationApplyActivity, Context context, EditText edtContent) {
        mEngineeringApplicationApplyActivity = engineeringApplicationApplyActivity;
        mContext = context;
        mEdtContent = edtContent;
    }

    public ContentSearchDialog show() {
        mDialog = new Dialog(mContext, R.style.DialogStandard);

        mDialog.setContentView(R.layout.dialog_content_search);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Touching the container hides the soft keyboard. Returning false lets the container's own
        // touch handling carry on as usual.
        mDialog.findViewById(R.id.line_content_search).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideSoftKeyboard(v);
                return false;
            }
        });

        mDialog.setTitle(R.string.title_content_search);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mSearchViewContent = (SearchView) mDialog.findViewById(R.id.search_view_content);
        // Enlarges the query text to 18sp. The text field is first looked up by resource name
        // through getIdentifier. When that yields no view, the else branch reaches the field by
        // walking the SearchView's children at indexes 0, 2, 1 and then 0.
        AutoCompleteTextView autoCompleteTextViewSearch = (AutoCompleteTextView) mSearchViewContent.findViewById(mSearchViewContent.getContext().getResources()
                .getIdentifier("app:id/search_src_text", null, null));
        if (autoCompleteTextViewSearch != null) {
            autoCompleteTextViewSearch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F);
        }
        else {
            LinearLayout linearLayout1 = (LinearLayout) mSearchViewContent.getChildAt(0);
            LinearLayout linearLayout2 = (LinearLayout) linearLayout1.getChildAt(2);
            LinearLayout linearLayout3 = (LinearLayout) linearLayout2.getChildAt(1);
            AutoCompleteTextView autoComplete = (AutoCompleteTextView) linearLayout3.getChildAt(0);
            autoComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F);
        }
        mSearchViewContent.setQueryHint("Search..");
        mSearchViewContent.setIconifiedByDefault(false);
        // Both a submit and each keystroke re-run the adapter's filter with the current text, so
        // the list narrows as the user types. Returning false leaves the SearchView's default
        // handling in place.
        mSearchViewContent.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String txt) {
                mContentSearchRecycleViewAdapter.getFilter().filter(txt);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String txt) {
                mContentSearchRecycleViewAdapter.getFilter().filter(txt);
                return false;
            }
        });

        mRecyclerViewContentSearch = (RecyclerView) mDialog.findViewById(R.id.recycle_view_content);
        mRecyclerViewContentSearch.setLayoutManager(new LinearLayoutManager(mContext));
        mContentSearchList = new ArrayList<>();
        // The adapter is created over an empty list and given this dialog, so the RecyclerView is
        // bound before any data arrives. loadData later swaps the content in with updateView.
        mContentSearchRecycleViewAdapter = new ContentSearchRecycleViewAdapter(mContext, mContentSearchList, this);
        mRecyclerViewContentSearch.setAdapter(mContentSearchRecycleViewAdapter);

        mButtonCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);

        mDialog.setOnCancelListener(this);
        mDialog.show();

        // Runs after mDialog.show(), so the loading indicator appears while the search dialog is
        // already on screen.
        loadData();

        return this;
    }

    /**
     * If the field holds nothing but spaces, it is replaced: "  " plus "B" gives "B". Otherwise
     * the value is added after a comma: "A" plus "B" gives "A, B". The append edits the field's
     * own Editable before it is set back, and the dialog closes in both cases.
     */
    public void returnContent(String content) {
        if("".equals(mEdtContent.getText().toString().replace(" ", ""))) {
            mEdtContent.setText(content);
        }
        else {
            mEdtContent.setText(mEdtContent.getText().append(", ").append(content));
        }
        mDialog.dismiss();
    }

    /**
     * The back key and outside touches do not reach this, because show() turns both off.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        mDialog.dismiss();
    }

    /**
     * Sends an action name plus a JSON params string holding the company code. The user cannot
     * dismiss the progress dialog, so it is closed in both the success and the error callbacks.
     */
    public void loadData() {
        // Request Params
        Map<String, String> mParams = new HashMap<>();
        mParams.put("action", "HEMMD010_GetApplyContent");

        // Request Params Data
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            mParams.put("params", jsonObject.toString());

            //prepare the Request
            final ProgressDialog loading = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.msg_loading), mContext.getResources().getString(R.string.msg_please_wait), false,false);
            RequestController.getmInstance().makeStringRequest(mContext,
                    new Response.Listener <String>() {
                        @Override
                        public void onResponse(String response) {
                            loading.dismiss();

                            try {
                                // The body must be JSON with a boolean "success". A missing key or
                                // a non-JSON body throws JSONException and ends in the generic
                                // JSON alert.
                                JSONObject jsonObject = new JSONObject(response);

                                boolean success = jsonObject.getBoolean("success");

                                if(success) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");

                                    // add the values into the list
                                    mContentSearchList = new ArrayList<>();
                                    // Each row must carry a "codeName" string. One row without it
                                    // aborts the loop with JSONException before updateView, so the
                                    // adapter keeps its old content.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObjectContentSearch = jsonArray.getJSONObject(i);

                                        mContentSearchList.add(jsonObjectContentSearch.getString("codeName"));
                                    }

                                    // An empty result still reaches updateView, so the list is
                                    // cleared while a toast reports that there is no data.
                                    if(jsonArray.length() == 0) {
                                        Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_no_data), Toast.LENGTH_SHORT).show();
                                    }

                                    mContentSearchRecycleViewAdapter.updateView(mContentSearchList);
                                }
                                else {
                                    // The server's "msg" text is appended after the local failure
                                    // message.
                                    String msg = jsonObject.getString("msg");
                                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_apply_content),
                                            mContext.getResources().getString(R.string.msg_get_apply_content_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_apply_content),
                                        mContext.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or HTTP failure, the loading dialog is closed, the
                            // error is logged, and its message is appended directly to the alert
                            // text.
                            loading.dismiss();
                            Log.e(REQUEST_TAG, error.getMessage(), error);
                            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_apply_content),
                                    mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    mParams,
                    REQUEST_TAG
            );
        } catch (JSONException e) {
            // Only the put of compCode can throw here, and that happens before the progress dialog
            // is created, so there is nothing to close.
            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_apply_content),
                    mContext.getResources().getString(R.string.msg_json_exception));
        }
    }
}
