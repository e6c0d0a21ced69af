/*
 * Runs a form that creates an engineering application (room number, transfer department, content)
 * and then shows the saved record read-only, with its photo attachments. onCreate wires the views
 * and starts lookups for the department list and the room numbers. It then either loads an
 * existing record, when an engineering number arrives in the intent extras, or loads the user's
 * name and department for a new one. Submit validates the form and sends the create request
 * through CreateTask; on success the returned number goes into mEngNo and loadData switches the
 * form to view mode. A non-empty mEngNo is the shared flag for view mode: onResume and
 * onActivityResult reload the record, and the camera and album actions pass mEngNo to the photo
 * activities.
 */
package com.evsania.hemm.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.adapter.PhotoRecycleViewAdapter;
import com.evsania.hemm.app.adapter.StandardSpinnerAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.dialog.ContentSearchDialog;
import com.evsania.hemm.app.request.RequestController;
import com.evsania.hemm.app.to.PhotoTO;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineeringApplicationApplyActivity extends AppCompatActivity {

    /**
     * Used both as the log tag and as the request tag passed to every makeStringRequest call in
     * this activity.
     */
    private static final String REQUEST_TAG = EngineeringApplicationApplyActivity.class.getSimpleName();

    /**
     * Root content view; its context and resources build the alerts, toasts and adapters,
     * including those created inside the request callbacks.
     */
    private View mView;
    private Context mContext;
    /**
     * Holds this activity so the anonymous search listener can hand it to ContentSearchDialog.
     */
    private EngineeringApplicationApplyActivity mInstance;

    private TextView mTxtLabStatus;
    private TextView mTxtStatusName;
    private TextView mTxtLabEngNo;
    private LinearLayout mLineEngDispaly;
    private TextView mTxtEngNo;
    private TextView mTxtSDate;
    private TextView mTxtApplicant;
    private AutoCompleteTextView mAutoCompleteRoomNo;
    private Spinner mSpinnerTrnsDept;
    /**
     * Backs the department spinner adapter. Index 0 is always the placeholder entry with code "*",
     * and departments loaded later are appended after it.
     */
    private List<Map<String, String>> mTrnsDeptList;
    private Map<String, String> mTrnsDeptMap;
    /**
     * Code of the chosen department. "*" means nothing has been chosen, and submit rejects that
     * value.
     */
    private String mTrnsDeptSelected;
    private TextView mTxtTrnsDeptName;
    private ImageButton mImageButtonSearch;
    private EditText mEdtContent;
    private Button mBtnSubmit;
    private Button mBtnCancel;
    private ImageButton mImgBtnCamera;
    private ImageButton mImgBtnPhotoAlbum;

    /**
     * Stays null until the loadRoomNo response arrives; submit then treats any typed room number
     * as unknown.
     */
    private String[] mRoomNoArray;
    private String mUserDept;

    /**
     * Set from the loadData response and forwarded to the camera and photo activities; null until
     * a record has been loaded.
     */
    private String mPhotoApplyUpload;

    /**
     * Null or empty means create mode. It is set from the intent extras or from the create
     * response, and it drives the reloads in onResume and onActivityResult.
     */
    private String mEngNo;
    private DisplayMetrics mPhone;

    private RecyclerView mRecyclerViewPhoto;
    /**
     * Photo list shown in the grid; loadData replaces it with the record's attachments.
     */
    private ArrayList<PhotoTO> mPhotoTOList;

    private PhotoRecycleViewAdapter mPhotoRecycleViewAdapter;
    /**
     * Request code that onActivityResult uses to recognise the gallery pick.
     */
    private static final int DEFAULT_ALBUM_PICKER_CODE = Configuration.REQUEST_CODE_ENGINEERING_APPLICATION_APPLY_PHOTO_ALBUM;

    /**
     * Wires every view before any request is sent, because the request callbacks write into these
     * fields. The three lookups (departments, room numbers, then record or user info) run
     * independently, and their responses can arrive in any order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engineering_application_apply);

        initToolbar(R.id.toolbar_engineering_application_apply, R.id.txt_title_engineering_application_apply, getResources().getString(R.string.title_act_engineering_application_apply));

        mView = findViewById(android.R.id.content);
        mContext = mView.getContext();

        mInstance = this;

        mTxtLabStatus = (TextView) findViewById(R.id.txt_lab_status);
        mTxtStatusName = (TextView) findViewById(R.id.txt_status_name);

        mTxtLabEngNo = (TextView) findViewById(R.id.txt_lab_eng_no);
        mLineEngDispaly = (LinearLayout) findViewById(R.id.line_eng_dispaly);
        mTxtEngNo = (TextView) findViewById(R.id.txt_eng_no);

        mTxtSDate = (TextView) findViewById(R.id.txt_s_date);
        mTxtApplicant = (TextView) findViewById(R.id.txt_applicant);

        mAutoCompleteRoomNo = (AutoCompleteTextView) findViewById(R.id.auto_complete_room_no);

        mSpinnerTrnsDept = (Spinner)findViewById(R.id.spn_trns_dept);
        // Placeholder entry so the spinner shows a prompt before the departments arrive. Its "*"
        // code matches the initial mTrnsDeptSelected below.
        mTrnsDeptMap = new HashMap<String, String>();
        mTrnsDeptMap.put("trnsDept", "*");
        mTrnsDeptMap.put("trnsDeptName", getResources().getString(R.string.lab_spn_department));
        mTrnsDeptList = new ArrayList<Map<String, String>>();
        mTrnsDeptList.add(mTrnsDeptMap);
        StandardSpinnerAdapter standardSpinnerAdapterTrnsDept = new StandardSpinnerAdapter(this, mTrnsDeptList, "trnsDeptName");
        mSpinnerTrnsDept.setAdapter(standardSpinnerAdapterTrnsDept);
        // Selects the placeholder without animation.
        mSpinnerTrnsDept.setSelection(0, false);
        mTrnsDeptSelected = "*";
        // Maps the chosen position back to the list to read the department code. Positions stay
        // valid because loaded departments are only appended after the placeholder.
        mSpinnerTrnsDept.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mTrnsDeptSelected = mTrnsDeptList.get(position).get("trnsDept");
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Appends the server's departments to mTrnsDeptList and refreshes this spinner's adapter
        // when the response arrives.
        initSpinnerTrnsDept();

        mTxtTrnsDeptName = (TextView) findViewById(R.id.txt_trns_dept_name);

        mImageButtonSearch = (ImageButton) findViewById(R.id.img_search);
        mImageButtonSearch.setOnClickListener(btnSearchOnClick);

        mEdtContent = (EditText) findViewById(R.id.edt_content);

        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(btnSubmitOnClick);

        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(btnCancelOnClick);

        // Any touch on the form hides the soft keyboard. Returning false lets the touch continue
        // to the view underneath.
        findViewById(R.id.line_engineering_application_apply).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Util.hideSoftKeyboard(v);
                return false;
            }
        });

        mImgBtnCamera = (ImageButton) findViewById(R.id.img_btn_camera);
        mImgBtnCamera.setOnClickListener(btnCameraOnClick);

        mPhone = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mPhone);

        mImgBtnPhotoAlbum = (ImageButton) findViewById(R.id.img_btn_photo_album);
        mImgBtnPhotoAlbum.setOnClickListener(btnPhotoAlbumOnClick);

        mRecyclerViewPhoto = (RecyclerView) findViewById(R.id.recycle_view_photo);
        // Photos are laid out two per row.
        mRecyclerViewPhoto.setLayoutManager(new GridLayoutManager(mView.getContext(), 2));

        mPhotoTOList = new ArrayList<PhotoTO>();
        // Starts with an empty list; loadData later passes the record's photos through updateView.
        mPhotoRecycleViewAdapter = new PhotoRecycleViewAdapter(mView.getContext(), mPhotoTOList);
        mRecyclerViewPhoto.setAdapter(mPhotoRecycleViewAdapter);

        // Fills the room autocomplete and the set that submit validates against.
        loadRoomNo();

        // A room number extra only prefills the field. An engineering number extra switches the
        // screen to view mode and loads that record.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String roomNo = bundle.getString(Configuration.KEY_PARAMETER_ROOM_NO);
            if (roomNo != null && !"".equals(roomNo)) {
                mAutoCompleteRoomNo.setText(roomNo);
            }

            mEngNo = bundle.getString(Configuration.KEY_PARAMETER_ENG_NO);
            if (mEngNo != null && !"".equals(mEngNo)) {
                // Hides content search at once so it is not shown while the record is still
                // loading.
                mImageButtonSearch.setVisibility(View.GONE);
                findViewById(R.id.txt_lab_search).setVisibility(View.GONE);
                mTxtEngNo.setText(mEngNo);
                loadData(mEngNo);
            }
        }

        // Only in create mode: fills the applicant name and preselects the user's own department.
        if (mEngNo == null || "".equals(mEngNo)) {
            loadUserInfo();
        }

    }

    /**
     * Validates in two stages. A non-empty room number must be one of the loaded rooms, while an
     * empty room number is allowed. Content and a real department are always required.
     */
    private View.OnClickListener btnSubmitOnClick = new View.OnClickListener() {
        public void onClick(View view) {
            Util.hideSoftKeyboard(view);
            // Example: with loaded rooms A101 and A102, typing A103 shows the room-not-exists
            // alert and stops here.
            if (!"".equals(mAutoCompleteRoomNo.getText().toString())) {
                // room list may not have loaded yet; then no room number is known
                Set<String> roomSet = new HashSet<String>(mRoomNoArray != null ? Arrays.asList(mRoomNoArray) : new ArrayList<String>());
                if (!roomSet.contains(mAutoCompleteRoomNo.getText().toString())) {
                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_create_engineering_application), mView.getResources().getString(R.string.msg_room_no_not_exists));
                    return;
                }
            }

            // Rejects empty content, and a department that is empty or still the "*" placeholder.
            if ("".equals(mEdtContent.getText().toString()) || "".equals(mTrnsDeptSelected) || "*".equals(mTrnsDeptSelected)) {
                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_create_engineering_application), mView.getResources().getString(R.string.msg_data_not_keyin_or_incomplete));
                return;
            }

            submitButtonClicked();
        }
    };

    /**
     * Opens the content search dialog and gives it the content field.
     */
    private View.OnClickListener btnSearchOnClick = new View.OnClickListener() {
        public void onClick(View view) {
            new ContentSearchDialog(mInstance, mContext, mEdtContent).show();
        }
    };

    private View.OnClickListener btnCancelOnClick = new View.OnClickListener() {
        public void onClick(View view) {
            cancelButtonClicked();
        }
    };

    /**
     * Camera and album actions become visible only after loadData puts the form in view mode.
     */
    private View.OnClickListener btnCameraOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cameraButtonClicked();
        }
    };

    private View.OnClickListener btnPhotoAlbumOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            photoAlbumButtonClicked();
        }
    };

    /**
     * Disables submit to block duplicate submissions. Only the failure paths of the create
     * response enable it again. In create mode the engineering number text is normally empty.
     */
    private void submitButtonClicked() {
        mBtnSubmit.setEnabled(false);

        // The execute argument is not read by doInBackground.
        new CreateTask(this, mTxtEngNo.getText().toString(), mAutoCompleteRoomNo.getText().toString(), mTrnsDeptSelected, mEdtContent.getText().toString()).execute("no need");

    }

    /**
     * Shows a non-cancelable progress dialog on the UI thread, then queues the create request from
     * doInBackground. The response and error listeners close the dialog and update the form.
     */
    private class CreateTask  extends AsyncTask<String, Integer, String> {
        private Context context;
        private ProgressDialog dialog;

        private String msg = "";

        private String engNo = "";
        private String roomNo = "";
        private String trnsDept = "";
        private String content = "";

        /**
         * Builds the progress dialog up front so onPreExecute only has to show it.
         */
        public CreateTask(Activity activity, String engNo, String roomNo, String trnsDept, String content) {
            this.context = activity;
            this.engNo = engNo;
            this.roomNo = roomNo;
            this.trnsDept = trnsDept;
            this.content = content;
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getResources().getString(R.string.msg_submitting));
            dialog.setMessage(context.getResources().getString(R.string.msg_please_wait));
            dialog.setIndeterminate(true);
            // A null percent format and an empty number format hide the numeric progress labels of
            // the indeterminate dialog.
            dialog.setProgressPercentFormat(null);
            dialog.setProgressNumberFormat("");
            // Not cancelable, so the user cannot leave the dialog while the request is pending.
            dialog.setCancelable(false);
        }


        protected void onPreExecute() {
            dialog.show();
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Only builds the parameters and queues the request. The result arrives later in the
         * listeners, so the dialog stays up after this method returns.
         */
        protected String doInBackground(String... urls) {

            Map<String, String> mParams = new HashMap<String, String>();
            // The action value selects the server operation. The JSON payload travels as a string
            // under "params".
            mParams.put("action", "HEMMD010_CreateEngineeringApplication");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("engNo", engNo);
                jsonObject.put("roomNo", roomNo);
                jsonObject.put("trnsDept", mTrnsDeptSelected);
                jsonObject.put("content", content);
                jsonObject.put("packageName", Configuration.PACKAGE_NAME);

                mParams.put("params", jsonObject.toString());

                RequestController.getmInstance().makeStringRequest(context,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Dismissed first so that success, failure and malformed replies
                                // all close the dialog.
                                dialog.dismiss();

                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // getBoolean throws JSONException when "success" is missing or
                                    // not a boolean, which leads to the JSON-exception alert
                                    // below.
                                    boolean success = jsonObject.getBoolean("success");
                                    if (success) {
                                        Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.msg_create_engineering_application_successfully), Toast.LENGTH_SHORT).show();

                                        // Keeps the new number so that onResume and the photo
                                        // actions can use it. loadData then turns the form into
                                        // the read-only view of the new record.
                                        mEngNo = jsonObject.getString("engNo");
                                        mTxtEngNo.setText(mEngNo);

                                        loadData(jsonObject.getString("engNo"));

                                    } else {
                                        // A refused create enables submit again so the user can
                                        // correct the form and retry. The server's msg is appended
                                        // to the alert.
                                        mBtnSubmit.setEnabled(true);

                                        String msg = jsonObject.getString("msg");
                                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_create_engineering_application), mView.getResources().getString(R.string.msg_create_engineering_application_failed) + " " + msg);
                                    }
                                } catch (JSONException e) {
                                    // A reply that cannot be parsed also enables submit again.
                                    mBtnSubmit.setEnabled(true);

                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_create_engineering_application), mView.getResources().getString(R.string.msg_json_exception));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network or server errors close the dialog, enable submit again,
                                // and show the error message after the standard prefix.
                                dialog.dismiss();
                                mBtnSubmit.setEnabled(true);

                                Log.e(REQUEST_TAG, error.getMessage(), error);

                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_create_engineering_application), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                            }
                        },
                        mParams,
                        REQUEST_TAG);

            } catch(JSONException e) {
                // Reached if building the JSON payload fails before any request is queued.
                dialog.dismiss();
                Log.d(REQUEST_TAG, "*E* JSON Exception!");
            }
            return msg;
        }

    }

    /**
     * Fetches one record by number and puts the form into view mode. It fills the status, date,
     * room, department, applicant and content, makes the inputs read-only, hides submit, cancel
     * and search, and shows the camera and album actions. It is called from onCreate, from a
     * successful create, from onResume and from onActivityResult.
     */
    public void loadData(final String engNo) {

        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetEngineeringApplicationByEngNo");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            jsonObject.put("engNo", engNo);

            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(this,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                boolean success = jsonObject.getBoolean("success");
                                if (success) {
                                    mTxtStatusName.setText(jsonObject.getString("statusName"));
                                    mTxtLabStatus.setVisibility(View.VISIBLE);
                                    mTxtStatusName.setVisibility(View.VISIBLE);

                                    mTxtLabEngNo.setVisibility(View.VISIBLE);
                                    mTxtEngNo.setVisibility(View.VISIBLE);
                                    // Shows the start date in the standard minute format. If it
                                    // cannot be parsed, the raw server string is shown instead.
                                    try {
                                        mTxtSDate.setText(Util.getDatetimeMinFormatStandard(Util.defaultString(jsonObject.getString("sDate"))));
                                    } catch (ParseException e) {
                                        mTxtSDate.setText(jsonObject.getString("sDate"));
                                    }
                                    mTxtSDate.setVisibility(View.VISIBLE);
                                    mLineEngDispaly.setVisibility(View.VISIBLE);

                                    // Passing false sets the text without filtering, so the
                                    // suggestion dropdown does not open.
                                    mAutoCompleteRoomNo.setText(jsonObject.getString("roomNo"), false);
                                    mAutoCompleteRoomNo.setEnabled(false);
                                    mAutoCompleteRoomNo.setBackgroundResource(R.drawable.edt_background_read_only);

                                    // In view mode the department appears as plain text and the
                                    // spinner is hidden.
                                    mSpinnerTrnsDept.setVisibility(View.GONE);

                                    mTxtTrnsDeptName.setText(jsonObject.getString("trnsDeptName"));
                                    mTxtTrnsDeptName.setMaxLines(1);
                                    mTxtTrnsDeptName.setEllipsize(TextUtils.TruncateAt.END);
                                    mTxtTrnsDeptName.setVisibility(View.VISIBLE);

                                    mTxtApplicant.setText(jsonObject.getString("applicant"));
                                    mTxtApplicant.setMaxLines(1);
                                    mTxtApplicant.setEllipsize(TextUtils.TruncateAt.END);

                                    mEdtContent.setText(jsonObject.getString("content"));

                                    // Kept so that the camera and photo activities receive it.
                                    mPhotoApplyUpload = jsonObject.getString("photoApplyUpload");

                                    mImageButtonSearch.setVisibility(View.GONE);
                                    findViewById(R.id.txt_lab_search).setVisibility(View.GONE);
                                    mEdtContent.setEnabled(false);
                                    mEdtContent.setBackgroundResource(R.drawable.edt_background_read_only);
                                    mBtnSubmit.setVisibility(View.GONE);
                                    mBtnCancel.setVisibility(View.GONE);
                                    mImgBtnCamera.setVisibility(View.VISIBLE);
                                    mImgBtnPhotoAlbum.setVisibility(View.VISIBLE);
                                    findViewById(R.id.txt_lab_camera).setVisibility(View.VISIBLE);
                                    findViewById(R.id.txt_lab_photo_album).setVisibility(View.VISIBLE);

                                    // The photo list is parsed only when photoApplyUpload is a
                                    // non-empty string.
                                    if ((jsonObject.getString("photoApplyUpload") != null && !"".equals(jsonObject.getString("photoApplyUpload"))) ) {
                                        JSONObject jsonObjectPhotoApplyUpload;

                                        JSONArray jsonArray = jsonObject.getJSONArray("photoApplyUploadList");

                                        // Builds a new list from the record's attachments. Each
                                        // PhotoTO takes the engNo argument together with the row's
                                        // refKey and file names.
                                        mPhotoTOList = new ArrayList<PhotoTO>();
                                        for (int i = 0; i < jsonArray.length(); i++) {

                                            jsonObjectPhotoApplyUpload = jsonArray.getJSONObject(i);

                                            PhotoTO photoTO = new PhotoTO();
                                            photoTO.setEngNo(engNo);
                                            photoTO.setRefKey(jsonObjectPhotoApplyUpload.getString("refKey"));
                                            photoTO.setServerFilename(jsonObjectPhotoApplyUpload.getString("serverFilename"));
                                            photoTO.setClientFilename(jsonObjectPhotoApplyUpload.getString("clientFilename"));

                                            mPhotoTOList.add(photoTO);
                                        }

                                        // The adapter is updated only when at least one photo was
                                        // read.
                                        if (mPhotoTOList.size() > 0) {
                                            mPhotoRecycleViewAdapter.updateView(mPhotoTOList);
                                        }
                                    }

                                } else {
                                    // A refused lookup shows the server's msg after the standard
                                    // failure text and leaves the form unchanged.
                                    String msg = jsonObject.getString("msg");

                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_get_engineering_application_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);

                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    mParams,
                    REQUEST_TAG);

        } catch(JSONException e) {
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_engineering_application), getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Loads every room number for the company into mRoomNoArray and sets it as the autocomplete
     * source. The same array is later the set that submit checks typed rooms against.
     */
    public void loadRoomNo() {

        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetRoomNo");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());

            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(this,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                boolean success = jsonObject.getBoolean("success");
                                if (success) {

                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    // Sized to the row count, so each index is filled by the loop
                                    // below.
                                    mRoomNoArray = new String[jsonArray.length()];

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        mRoomNoArray[i] = object.getString("roomNo");
                                    }

                                    // Simple one-line suggestion rows drawn from the same array.
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mView.getContext(), android.R.layout.simple_list_item_1, mRoomNoArray);
                                    mAutoCompleteRoomNo.setAdapter(adapter);
                                } else {
                                    String msg = jsonObject.getString("msg");

                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_user_info), mView.getResources().getString(R.string.msg_get_user_info_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_user_info), mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);

                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_user_info), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    mParams,
                    REQUEST_TAG);

        } catch(JSONException e) {
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_user_info), getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Sets the applicant name and selects the spinner entry whose code equals the user's
     * department. The match can only succeed if the department list has already been appended by
     * initSpinnerTrnsDept. Otherwise only the placeholder is present, and the selection stays on
     * "*".
     */
    public void loadUserInfo() {

        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetUserInfo");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());

            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(this,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                boolean success = jsonObject.getBoolean("success");
                                if (success) {
                                    mTxtApplicant.setText(jsonObject.getString("userName"));

                                    // Position follows the list index. Example: for entries "*",
                                    // D01 and D02 with userDept D02, the loop selects position 2.
                                    int position = 0;
                                    mUserDept = jsonObject.getString("userDept");
                                    for (Map<String, String> trnsDeptMap : mTrnsDeptList) {
                                        if (mUserDept.equals(trnsDeptMap.get("trnsDept"))) {
                                            mSpinnerTrnsDept.setSelection(position);
                                            // Sets the selected code directly as well as moving
                                            // the spinner.
                                            mTrnsDeptSelected = trnsDeptMap.get("trnsDept");
                                        }
                                        position++;
                                    }

                                } else {
                                    String msg = jsonObject.getString("msg");

                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_user_info), mView.getResources().getString(R.string.msg_get_user_info_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_user_info), mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);

                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_user_info), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    mParams,
                    REQUEST_TAG);

        } catch(JSONException e) {
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_user_info), getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Cancel behaves like the back key.
     */
    private void cancelButtonClicked() {
        onBackPressed();
    }

    /**
     * Opens ApplyCameraActivity with the engineering number and the upload key. When the user
     * returns, onResume reloads the record so new photos appear.
     */
    private void cameraButtonClicked() {
        Intent intent = new Intent();

        intent.setClass(EngineeringApplicationApplyActivity.this, ApplyCameraActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString(Configuration.KEY_PARAMETER_ENG_NO, mEngNo);
        bundle.putString(Configuration.KEY_PARAMETER_PHOTO_APPLY_UPLOAD, mPhotoApplyUpload);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the system image picker on external images; the result comes back in onActivityResult
     * under DEFAULT_ALBUM_PICKER_CODE.
     */
    private void photoAlbumButtonClicked() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, DEFAULT_ALBUM_PICKER_CODE);

    }

    /**
     * For a gallery pick with data, the picked URI is turned into a file path. Media-provider
     * documents, download documents and plain content URIs are handled; any other URI leaves the
     * path empty. The path then goes to ApplyPhotoActivity. Any other result, including a
     * cancelled pick without data, reloads the record when one exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String imagePath = "";
        if (requestCode == DEFAULT_ALBUM_PICKER_CODE && data != null) {
            Uri uri = data.getData();

            if (DocumentsContract.isDocumentUri(this, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);

                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // A media document id has the form type:rowId, so the part after the colon is
                    // the image row id. Example: "image:42" gives the selection _id=42.
                    String id = docId.split(":")[1];
                    String selection = MediaStore.Images.Media._ID + "=" + id;

                    imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // A download document id is the file's path after "raw:", or a numeric row id;
                    // any other id leaves imagePath empty.
                    if (docId.startsWith("raw:")) {
                        imagePath = docId.substring(4);
                    } else if (docId.matches("\\d+")) {
                        // A numeric id is appended as the row id of the public downloads content
                        // URI, and the DATA column of that row gives the path.
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                        imagePath = getImagePath(contentUri, null);
                    }
                }
            } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                imagePath = getImagePath(uri, null);
            }

            Intent intent = new Intent();
            intent.setClass(EngineeringApplicationApplyActivity.this, ApplyPhotoActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString(Configuration.KEY_PARAMETER_APPLY_PHOTO, imagePath);
            bundle.putString(Configuration.KEY_PARAMETER_ENG_NO, mEngNo);
            bundle.putString(Configuration.KEY_PARAMETER_PHOTO_APPLY_UPLOAD, mPhotoApplyUpload);
            // Shows the resolved path, which may be empty or null when resolution failed.
            Toast.makeText(getApplicationContext(), "pickFileName : " + imagePath, Toast.LENGTH_LONG).show();

            intent.putExtras(bundle);

            startActivity(intent);

        } else if (mEngNo != null && !"".equals(mEngNo)) {
            loadData(mEngNo);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queries the URI with the optional selection and reads the DATA column of the first row. It
     * returns null when the query gives no cursor or no rows. The cursor is always closed before
     * returning.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;

        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }

            cursor.close();
        }

        return path;
    }


    /**
     * Loads the company's transfer departments and appends each one after the placeholder, then
     * tells the spinner adapter to redraw. The label shows the code in brackets, so code D01 with
     * name Maintenance displays as "[D01] - Maintenance".
     */
    private void initSpinnerTrnsDept() {

        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetTrnsDept");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());

            mParams.put("params", jsonObject.toString());

            RequestController.getmInstance().makeStringRequest(mView.getContext(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                boolean success = jsonObject.getBoolean("success");
                                if (success) {
                                    JSONObject jsonObjectTrnsDept;

                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        jsonObjectTrnsDept = jsonArray.getJSONObject(i);

                                        Map<String, String> trnsDeptMap = new HashMap<String, String>();
                                        trnsDeptMap.put("trnsDept", jsonObjectTrnsDept.getString("trnsDept"));
                                        trnsDeptMap.put("trnsDeptName", "[" + jsonObjectTrnsDept.getString("trnsDept") + "] - " + jsonObjectTrnsDept.getString("trnsDeptName"));
                                        mTrnsDeptList.add(trnsDeptMap);
                                    }
                                    ((StandardSpinnerAdapter) mSpinnerTrnsDept.getAdapter()).notifyDataSetChanged();

                                } else {
                                    String msg = jsonObject.getString("msg");

                                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_trns_dept), mView.getResources().getString(R.string.msg_get_trns_dept_failed) + " " + msg);
                                }
                            } catch (JSONException e) {
                                new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_trns_dept), mView.getResources().getString(R.string.msg_json_exception));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(REQUEST_TAG, error.getMessage(), error);

                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_trns_dept), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                        }
                    },
                    mParams,
                    REQUEST_TAG);

        } catch(JSONException e) {
            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_get_trns_dept), mView.getResources().getString(R.string.msg_json_exception));
        }
    }

    /**
     * Sets the custom title text, installs the toolbar as the action bar, shows the Up arrow and
     * hides the built-in title so only the custom text is shown. Returns the toolbar.
     */
    public Toolbar initToolbar(int tbrId, int txtTitleId, String strTitle) {
        Toolbar toolbar = (Toolbar) findViewById(tbrId);
        TextView textView = (TextView) findViewById(txtTitleId);
        textView.setText(strTitle);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        return toolbar;
    }

    /**
     * The Up arrow acts as back; every other item goes to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Reloads the record whenever the screen returns in view mode, so photos added in the camera
     * or photo activity show up in the grid.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mEngNo != null && !"".equals(mEngNo)) {
            loadData(mEngNo);
        }
    }
}
