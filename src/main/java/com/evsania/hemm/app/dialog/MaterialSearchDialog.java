/*
 * Shows a full-screen list of materials fetched from the server, lets the user narrow it by
 * typing, and writes a chosen code and name into two TextViews owned by the caller. show() builds
 * the dialog, sends every query change to the adapter's filter, attaches an empty list, displays
 * the dialog and only then calls loadData(). loadData() sends a request through RequestController
 * and, on success, builds a fresh list from the "rows" array and passes it to the adapter's
 * updateView. The adapter is handed this instance, and returnCode() fills the caller's TextViews
 * and closes the dialog. show() must run first, because mDialog and the adapter are created there
 * and the other methods use them.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.adapter.MaterialSearchRecycleViewAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.fragment.EngineeringApplicationMaterialFragment;
import com.evsania.hemm.app.request.RequestController;
import com.evsania.hemm.app.to.MaterialSearchTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialSearchDialog implements DialogInterface.OnCancelListener {

    /**
     * Used both as the Log tag and as the tag passed with each request to RequestController.
     */
    private static final String REQUEST_TAG = MaterialSearchDialog.class.getSimpleName();

    private EngineeringApplicationMaterialFragment mEngineeringApplicationMaterialFragment;

    private Context mContext;
    private TextView mTxtCode;
    private TextView mTxtCodeName;

    private Dialog mDialog;
    private Button mButtonCancel;
    private SearchView mSearchViewMaterial;
    private RecyclerView mRecyclerViewMaterialSearch;
    private MaterialSearchRecycleViewAdapter mMaterialSearchRecycleViewAdapter;

    private List<MaterialSearchTO> mMaterialSearchTOList;

    /**
     * Only stores references; no view is created until show() is called.
     */
    public MaterialSearchDialog(EngineeringApplicationMaterialFragment engineeringApplicationMaterialFragment, Context context, TextView txtCode, TextView txtCodeName) {

        mEngineeringApplicationMaterialFragment = engineeringApplicationMaterialFragment;

        mContext = context;
        mTxtCode = txtCode;
        mTxtCodeName = txtCodeName;
    }

    public MaterialSearchDialog show() {
        mDialog = new Dialog(mContext, R.style.DialogStandard);

        mDialog.setContentView(R.layout.dialog_material_search);
        // Both dimensions are FILL_PARENT, so the dialog covers the whole screen.
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

        mDialog.findViewById(R.id.line_material_search).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false after hiding the keyboard lets the touch continue to the
                // layout's other handlers.
                Util.hideSoftKeyboard(view);
                return false;
            }
        });

        mDialog.setTitle(R.string.title_material_search);
        // With both flags false, back and outside taps do not close the dialog; it closes through
        // the Cancel button or returnCode().
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mSearchViewMaterial = mDialog.findViewById(R.id.search_view_materail);

        // The search text field is looked up by resource name; when that gives no view, the else
        // branch reaches the field by its position instead.
        int id = mSearchViewMaterial.getContext().getResources()
                .getIdentifier("app:id/search_src_text", null, null);
        AutoCompleteTextView autoCompleteTextView = mSearchViewMaterial.findViewById(id);

        if (autoCompleteTextView != null) {
            autoCompleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        else {
            // Walks the SearchView's children by index (child 0, then its child 2, then its child
            // 1, then its child 0); each cast holds only for that exact child layout.
            LinearLayout ll1 = (LinearLayout) mSearchViewMaterial.getChildAt(0);
            LinearLayout ll2 = (LinearLayout) ll1.getChildAt(2);
            LinearLayout ll3 = (LinearLayout) ll2.getChildAt(1);
            AutoCompleteTextView autoComplete = (AutoCompleteTextView) ll3.getChildAt(0);
            autoComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        mSearchViewMaterial.setQueryHint("Search..");
        // Keeping the view un-iconified leaves the text field open instead of collapsing it to an
        // icon.
        mSearchViewMaterial.setIconifiedByDefault(false);
        // Submit and each text change both feed the same filter, so typing "ab" filters first on
        // "a" and then on "ab"; returning false leaves SearchView's default handling in place.
        mSearchViewMaterial.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                mMaterialSearchRecycleViewAdapter.getFilter().filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                mMaterialSearchRecycleViewAdapter.getFilter().filter(s);
                return false;
            }
        });

        mRecyclerViewMaterialSearch = mDialog.findViewById(R.id.recycle_view_material);
        mRecyclerViewMaterialSearch.setLayoutManager(new LinearLayoutManager(mContext));

        // The list starts empty so the dialog can appear before the data arrives; loadData() later
        // supplies a new list through updateView.
        mMaterialSearchTOList = new ArrayList<>();
        mMaterialSearchRecycleViewAdapter = new MaterialSearchRecycleViewAdapter(mContext, mMaterialSearchTOList, this);
        mRecyclerViewMaterialSearch.setAdapter(mMaterialSearchRecycleViewAdapter);

        mButtonCancel = mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);

        mDialog.setOnCancelListener(this);
        mDialog.show();

        // Runs after show() so the ProgressDialog opened by loadData() appears over the search
        // dialog.
        loadData();

        return this;
    }

    private View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
        public void onClick(View view) {
            // Closes without changing the caller's TextViews.
            mDialog.dismiss();
        }
    };

    /**
     * Copies the chosen code and name into the caller's TextViews and then closes; mDialog is null
     * unless show() has already run.
     */
    public void returnCode(String code, String codeName) {

        mTxtCode.setText(code);
        mTxtCodeName.setText(codeName);

        mDialog.dismiss();
    }

    public void onCancel(DialogInterface dialog) {
        mDialog.dismiss();
    }

    /**
     * Sends action "HEMMD010_GetEngStore" with a "params" value that is a JSON string holding only
     * compCode, and loads the returned rows into the adapter.
     */
    public void loadData() {

        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetEngStore");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());

            mParams.put("params", jsonObject.toString());

            // Not cancelable by the user, so it stays until one of the two listeners below
            // dismisses it.
            final ProgressDialog loading = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.msg_loading), mContext.getResources().getString(R.string.msg_please_wait), false, false);

            RequestController.getmInstance().makeStringRequest(mContext, new Response.Listener<String>() {
                public void onResponse(String response) {
                    // Dismissed before parsing so that an alert raised by a bad response is not
                    // left under the progress dialog.
                    loading.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            JSONArray jsonArray = jsonObject.getJSONArray("rows");
                            JSONObject jsonObjectMaterialSearch;

                            // A new list replaces the field, and the list first handed to the
                            // adapter in show() is not reused.
                            mMaterialSearchTOList = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObjectMaterialSearch = jsonArray.getJSONObject(i);

                                MaterialSearchTO materialSearchTO = new MaterialSearchTO();

                                materialSearchTO.setCode(jsonObjectMaterialSearch.getString("code"));
                                materialSearchTO.setCodeName(jsonObjectMaterialSearch.getString("codeName"));
                                // getDouble and getString throw on a missing or non-numeric value;
                                // the whole loop then stops, updateView is never reached, and only
                                // the JSON alert appears.
                                materialSearchTO.setCurrentQty(jsonObjectMaterialSearch.getDouble("currentQty"));
                                materialSearchTO.setSafeQty(jsonObjectMaterialSearch.getDouble("safeQty"));
                                materialSearchTO.setWarning(jsonObjectMaterialSearch.getString("warning"));

                                mMaterialSearchTOList.add(materialSearchTO);
                            }

                            // An empty "rows" array still reaches updateView with an empty list,
                            // and the toast tells the user why the list is blank.
                            if (jsonArray.length() == 0) {
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_no_data), Toast.LENGTH_SHORT).show();
                            }

                            mMaterialSearchRecycleViewAdapter.updateView(mMaterialSearchTOList);
                        } else {
                            // When the server reports failure, its "msg" is appended after a space
                            // to the local failure text.
                            String msg = jsonObject.getString("msg");

                            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_eng_stock), mContext.getResources().getString(R.string.msg_get_eng_stock_failed) + " " + msg);
                        }
                    } catch (org.json.JSONException jsonException) {

                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_eng_stock), mContext.getResources().getString(R.string.msg_json_exception));
                    }
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    loading.dismiss();

                    // On a transport error the progress dialog is already gone, and the message is
                    // both logged and shown.
                    Log.e(REQUEST_TAG, error.getMessage(), error);

                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_eng_stock), mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                }
            }, mParams, REQUEST_TAG);
        } catch (JSONException jsonException) {

            // Reached when building the request parameters fails; in that case no request is sent
            // and no progress dialog was opened.
            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_eng_stock), mContext.getResources().getString(R.string.msg_json_exception));
        }
    }
}
