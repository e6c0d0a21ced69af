/*
 * Records the use of a material against the engineering number and department given at
 * construction. The user picks a card from a spinner whose rows come from the server, picks a
 * material through a MaterialSearchDialog that writes straight into this dialog's code and name
 * TextViews, and types a quantity. show() builds the spinner with a single placeholder row,
 * attaches its listener, starts the asynchronous card lookup in initSpnCardId() and wires the
 * three buttons. The spinner listener and initSpnCardId() both update mCardIdSelected, which
 * submit reads. A successful submit closes the dialog and asks the fragment to reload its data for
 * mEngNo.
 */
package com.evsania.hemm.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.Util;
import com.evsania.hemm.app.adapter.StandardSpinnerAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.fragment.EngineeringApplicationMaterialFragment;
import com.evsania.hemm.app.request.RequestController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialUseDialog implements DialogInterface.OnCancelListener {

    /**
     * Used both as the Log tag and as the tag passed with each request to RequestController.
     */
    private static final String REQUEST_TAG = MaterialUseDialog.class.getSimpleName();

    private EngineeringApplicationMaterialFragment mEngineeringApplicationMaterialFragment;

    private Context mContext;

    /**
     * mEngNo and mTrnsDept are fixed for the life of the dialog and are sent with every submit.
     */
    private String mEngNo;
    private String mTrnsDept;
    /**
     * Holds the cardId of the spinner row in effect; it is "*" while the placeholder row is
     * chosen.
     */
    private String mCardIdSelected;

    private Dialog mDialog;
    private TextView mTxtCode;
    private TextView mTxtCodeName;
    private Spinner mSpnCardId;
    private ImageButton mImageButtonSearch;
    private EditText mEdtQty;
    private Button mButtonCancel;
    private Button mButtonSubmit;

    /**
     * Placeholder row kept at position 0 of mCardIdList, with cardId "*" and a label from
     * resources.
     */
    private Map<String, String> mCardIdMap;

    /**
     * Backs the spinner adapter; each entry has "cardId" and "cardName" keys, and a list index
     * equals a spinner position, which onItemSelected relies on.
     */
    private List<Map<String, String>> mCardIdList;

    public MaterialUseDialog(EngineeringApplicationMaterialFragment engineeringApplicationMaterialFragment, Context context,  String engNo, String trnsDept) {

        mEngineeringApplicationMaterialFragment = engineeringApplicationMaterialFragment;

        mContext = context;
        mEngNo = engNo;
        mTrnsDept = trnsDept;
    }

    public MaterialUseDialog show() {
        mDialog = new Dialog(mContext, R.style.DialogStandard);

        mDialog.setContentView(R.layout.dialog_material_use);
        // Full width, but the height follows the content.
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mDialog.findViewById(R.id.line_material_use).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Util.hideSoftKeyboard(view);
                return false;
            }
        });

        mDialog.setTitle(R.string.title_material_use);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        mSpnCardId = mDialog.findViewById(R.id.spn_card_id);

        mCardIdMap = new HashMap<String, String>();
        mCardIdMap.put("cardId", "*");
        mCardIdMap.put("cardName", mContext.getResources().getString(R.string.lab_spn_card_id));

        mCardIdList = new ArrayList<Map<String, String>>();
        mCardIdList.add(mCardIdMap);

        // The adapter shows each entry's "cardName" value and keeps this list, so rows added later
        // appear after notifyDataSetChanged().
        mSpnCardId.setAdapter(new StandardSpinnerAdapter(mContext, mCardIdList, "cardName"));
        mSpnCardId.setSelection(0, false);
        // Set directly because the selection listener is attached only on the next statement.
        mCardIdSelected = "*";


        mSpnCardId.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String item = parent.getItemAtPosition(position).toString();
                // Reads the cardId by position from mCardIdList rather than from the adapter item.
                mCardIdSelected = mCardIdList.get(position).get("cardId");
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Starts after the listener is attached; the request returns later, so rows and the
        // default selection arrive after the dialog is shown.
        initSpnCardId();

        // These two TextViews are handed to MaterialSearchDialog, which fills them when a material
        // is chosen.
        mTxtCode = mDialog.findViewById(R.id.txt_code);
        mTxtCodeName = mDialog.findViewById(R.id.txt_code_name);
        mEdtQty = mDialog.findViewById(R.id.edt_qty);
        mImageButtonSearch = mDialog.findViewById(R.id.img_search);
        mImageButtonSearch.setOnClickListener(btnSearchOnClick);
        mButtonCancel = mDialog.findViewById(R.id.btn_cancel);
        mButtonCancel.setOnClickListener(btnCancelOnClick);
        mButtonSubmit = mDialog.findViewById(R.id.btn_submit);
        mButtonSubmit.setOnClickListener(btnSubmitOnClick);

        mDialog.setOnCancelListener(this);
        mDialog.show();

        return this;
    }

    private View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
        public void onClick(View view) {
            mDialog.dismiss();
        }
    };

    private View.OnClickListener btnSubmitOnClick = new View.OnClickListener() {
        // Sends action "HEMMD010_UseMaterial" with compCode, engNo, trnsDept, the selected cardId,
        // and the code and quantity text exactly as shown in the dialog.
        public void onClick(View view) {

            Map<String, String> mParams = new HashMap<String, String>();
            mParams.put("action", "HEMMD010_UseMaterial");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("engNo", mEngNo);
                jsonObject.put("trnsDept", mTrnsDept);
                jsonObject.put("cardId", mCardIdSelected);
                jsonObject.put("code", mTxtCode.getText());
                // The quantity field's text is passed as entered, and nothing here checks that it
                // holds a number, or that a code or a card has been chosen, so cardId can go out
                // as "*".
                jsonObject.put("qty", mEdtQty.getText());

                mParams.put("params", jsonObject.toString());

                RequestController.getmInstance().makeStringRequest(mContext, new Response.Listener<String>() {
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean("success");

                            if (success) {

                                Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_submit_successfully), Toast.LENGTH_SHORT).show();

                                // The dialog closes before the fragment reloads, so the refreshed
                                // list for mEngNo shows once it is gone.
                                mDialog.dismiss();
                                mEngineeringApplicationMaterialFragment.loadData(mEngNo);
                            } else {
                                String msg = jsonObject.getString("msg");

                                // When the server reports failure, its "msg" is appended after a
                                // space and the dialog stays open for another try.
                                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_material_use), mContext.getResources().getString(R.string.msg_material_use_failed) + " " + msg);
                            }
                        } catch (org.json.JSONException jsonException) {

                            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_material_use), mContext.getResources().getString(R.string.msg_json_exception));
                        }
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {

                        Log.e(REQUEST_TAG, error.getMessage(), error);

                        // On a transport error the dialog also stays open, and the error message
                        // is appended without a separator.
                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_material_use), mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                    }
                }, mParams, REQUEST_TAG);
            } catch (JSONException jsonException) {

                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_material_use), mContext.getResources().getString(R.string.msg_json_exception));
            }
        }
    };

    private View.OnClickListener btnSearchOnClick = new View.OnClickListener() {
        public void onClick(View view) {

            // A new search dialog is created on each click, and it writes its result straight into
            // this dialog's code and name fields.
            new MaterialSearchDialog(mEngineeringApplicationMaterialFragment, mContext, mTxtCode, mTxtCodeName).show();
        }
    };

    public void onCancel(DialogInterface dialog) {
        mDialog.dismiss();
    }

    /**
     * Requests action "HEMMD010_GetCardId" for the current company and appends each returned row
     * after the placeholder, with a label of the form cardId-cardName, for example "A1" and "Main"
     * give "A1-Main".
     */
    private void initSpnCardId() {

        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetCardId");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());

            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(mContext, new Response.Listener<String>() {
                public void onResponse(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            JSONArray jsonArray = jsonObject.getJSONArray("rows");
                            JSONObject jsonObjectCardId;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObjectCardId = jsonArray.getJSONObject(i);

                                Map<String, String> cardIdMap = new HashMap<String, String>();

                                cardIdMap.put("cardId", jsonObjectCardId.getString("cardId"));
                                cardIdMap.put("cardName", jsonObjectCardId.getString("cardId") + "-" + jsonObjectCardId.getString("cardName"));
                                mCardIdList.add(cardIdMap);
                            }
                            ((StandardSpinnerAdapter) mSpnCardId.getAdapter()).notifyDataSetChanged();

                            // Counts list positions from 0, where the placeholder sits, so with a
                            // list of placeholder, "1A" and "2G" the match is selected at position
                            // 2.
                            int selection = 0;

                            for (Map<String, String> cardIdMap : mCardIdList) {

                                // When no row has this cardId the placeholder stays selected; when
                                // several rows match, the last one wins.
                                if ("2G".equals(cardIdMap.get("cardId"))) {

                                    mSpnCardId.setSelection(selection);
                                    // Set directly as well, instead of relying on the selection
                                    // listener to update it.
                                    mCardIdSelected = cardIdMap.get("cardId");
                                }

                                selection++;
                            }

                        } else {
                            // When the server reports failure the spinner keeps only the
                            // placeholder, and the server's "msg" is shown after a space.
                            String msg = jsonObject.getString("msg");

                            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_card_id), mContext.getResources().getString(R.string.msg_get_card_id_failed) + " " + msg);
                        }
                    } catch (org.json.JSONException jsonException) {

                        // A malformed row aborts the loop, and rows already added stay in the
                        // list, but notifyDataSetChanged() is skipped.
                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_card_id), mContext.getResources().getString(R.string.msg_json_exception));
                    }
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {

                    Log.e(REQUEST_TAG, error.getMessage(), error);

                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_card_id), mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                }
            }, mParams, REQUEST_TAG);
        } catch (JSONException jsonException) {

            // Reached when building the request parameters fails, so the card list is never
            // requested.
            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_card_id), mContext.getResources().getString(R.string.msg_json_exception));
        }
    }
}
