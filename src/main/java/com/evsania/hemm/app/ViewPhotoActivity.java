/*
 * Shows the photos attached to one engineering application in a two-column grid, with buttons to
 * add a photo by camera or from the gallery. onCreate takes the engineering number from the intent
 * extras and loads the list. onResume loads it again whenever the screen returns to the
 * foreground, so photos added elsewhere appear. Each load replaces the list and hands it to the
 * adapter. A gallery pick comes back through onActivityResult, which turns the chosen URI into a
 * file path and forwards it to ApplyPhotoActivity. The camera button goes to ApplyCameraActivity.
 * Both forward the engineering number and the photoApplyUpload value from the last response.
 */
package com.evsania.hemm.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.adapter.PhotoRecycleViewAdapter;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.request.RequestController;
import com.evsania.hemm.app.to.PhotoTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ViewPhotoActivity
 */
public class ViewPhotoActivity extends AppCompatActivity {

    private static final String REQUEST_TAG = ViewPhotoActivity.class.getSimpleName();

    private View mView;

    /**
     * Key for every load and forwarded to both apply screens; null when the intent had no extras.
     */
    private String mEngNo;

    /**
     * Replaced, not appended to, on each successful load.
     */
    private ArrayList<PhotoTO> mPhotoTOList;

    /**
     * Filled with the display metrics in onCreate.
     */
    private DisplayMetrics mPhone;

    private ImageButton mImgBtnCamera;
    private ImageButton mImgBtnPhotoAlbum;
    private RecyclerView mRecyclerViewPhoto;
    private PhotoRecycleViewAdapter mPhotoRecycleViewAdapter;
    /**
     * Taken from the last successful response and null before one arrives; both apply screens
     * receive it.
     */
    private String mPhotoApplyUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_photo);

        initToolbar(R.id.toolbar_view_photo, R.id.txt_title_view_photo, getResources().getString(R.string.title_act_view_photo));

        mView = findViewById(android.R.id.content);

        mImgBtnCamera = (ImageButton)findViewById(R.id.img_btn_camera);
        mImgBtnCamera.setOnClickListener(btnCameraOnClick);

        // 取得目前設備的解析度
        mPhone = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mPhone);

        mImgBtnPhotoAlbum = (ImageButton)findViewById(R.id.img_btn_photo_album);
        mImgBtnPhotoAlbum.setOnClickListener(btnPhotoAlbumOnClick);

        mRecyclerViewPhoto = (RecyclerView)findViewById(R.id.recycle_view_photo);
        mRecyclerViewPhoto.setLayoutManager(new GridLayoutManager(mView.getContext(), 2));

        mPhotoTOList = new ArrayList<>();
        // The adapter starts with an empty list; later lists reach it through updateView.
        mPhotoRecycleViewAdapter = new PhotoRecycleViewAdapter(mView.getContext(), mPhotoTOList);
        mRecyclerViewPhoto.setAdapter(mPhotoRecycleViewAdapter);

        Bundle bundle = this.getIntent().getExtras();
        // Without extras or with an empty number, no request is made and the grid stays empty.
        if(bundle != null){
            mEngNo = bundle.getString(Configuration.KEY_PARAMETER_ENG_NO);
            if(mEngNo != null && !"".equals(mEngNo)){
                loadData(mEngNo);
            }
        }
    }

    /**
     * Sends the company code and engineering number. A successful response with a non-empty
     * photoApplyUpload rebuilds the photo list.
     */
    public void loadData(final String engNo) {
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put("action", "HEMMD010_GetEngineeringApplicationByEngNo");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            jsonObject.put("engNo", engNo);

            mParams.put("params", jsonObject.toString());

            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            // getString throws JSONException when the key is missing, which ends
                            // in the JSON-error alert below.
                            mPhotoApplyUpload = jsonObject.getString("photoApplyUpload");
                            // An empty photoApplyUpload leaves the current list and grid as they
                            // are.
                            if(jsonObject.getString("photoApplyUpload") != null && !"".equals(jsonObject.getString("photoApplyUpload"))) {
                                JSONArray jsonArray = jsonObject.getJSONArray("photoApplyUploadList");

                                mPhotoTOList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObjectPhotoApplyUpload = jsonArray.getJSONObject(i);

                                    PhotoTO photoTO = new PhotoTO();
                                    // Each photo gets the requested engineering number; the three
                                    // other fields come from the array entry.
                                    photoTO.setEngNo(engNo);
                                    photoTO.setRefKey(jsonObjectPhotoApplyUpload.getString("refKey"));
                                    photoTO.setServerFilename(jsonObjectPhotoApplyUpload.getString("serverFilename"));
                                    photoTO.setClientFilename(jsonObjectPhotoApplyUpload.getString("clientFilename"));

                                    mPhotoTOList.add(photoTO);
                                }

                                // An empty array clears the grid, as when the last photo was
                                // removed elsewhere.
                                mPhotoRecycleViewAdapter.updateView(mPhotoTOList);
                            }
                        } else {
                            // The server's message is appended to the failure alert.
                            new GenericAlertDialog().showAlert(mView.getContext(),
                                    mView.getResources().getString(R.string.title_get_engineering_application),
                                    mView.getResources().getString(R.string.msg_get_engineering_application_failed) + " " + jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        new GenericAlertDialog().showAlert(mView.getContext(),
                                mView.getResources().getString(R.string.title_get_engineering_application),
                                mView.getResources().getString(R.string.msg_json_exception));
                    }
                }
            };

            Response.ErrorListener errorlistener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // 將錯誤訊息輸出
                    Log.e(REQUEST_TAG, error.getMessage(), error);
                    new GenericAlertDialog().showAlert(mView.getContext(),
                            mView.getResources().getString(R.string.title_get_engineering_application),
                            mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                }
            };
            // The activity itself is the request context.
            RequestController.getmInstance().makeStringRequest(this, listener, errorlistener, mParams, REQUEST_TAG);
        } catch (JSONException e) {
            new GenericAlertDialog().showAlert(mView.getContext(),
                    mView.getResources().getString(R.string.title_get_engineering_application),
                    this.getResources().getString(R.string.msg_json_exception));
        }
    }

    private View.OnClickListener btnCameraOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cameraButtonClicked();
        }
    };

    //ApplyCameraActivity
    private void cameraButtonClicked() {
        // Passes the current number and upload value; either may still be null if no load has
        // finished.
        Intent intent = new Intent();
        intent.setClass(this, ApplyCameraActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(Configuration.KEY_PARAMETER_ENG_NO, mEngNo);
        bundle.putString(Configuration.KEY_PARAMETER_PHOTO_APPLY_UPLOAD, mPhotoApplyUpload);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    private View.OnClickListener btnPhotoAlbumOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            photoAlbumButtonClicked();
        }
    };

    //ApplyPhotoActivity
    private void photoAlbumButtonClicked() {
        // Lets the user choose one image from external media; the result returns to
        // onActivityResult.
        Intent intent=new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, Configuration.REQUEST_CODE_ENGINEERING_APPLICATION_APPLY_PHOTO_ALBUM);
    }

    // startActivityForResult
    @Override
    protected void onActivityResult(int requestCode,  int resultCode, Intent data) {
        String imagePath = "";
        // Only a gallery pick with returned data is handled here; resultCode isn't checked. Every
        // other result reloads the list instead.
        if(requestCode == Configuration.REQUEST_CODE_ENGINEERING_APPLICATION_APPLY_PHOTO_ALBUM && data != null){
            Uri uri = data.getData();
            // DocumentsProvider
            if (DocumentsContract.isDocumentUri(this, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // A media document id such as "image:42" gives id "42", and the selection
                    // becomes "_id=42".
                    String id = docId.split(":")[1];
                    //MediaStore._ID
                    String selection = MediaStore.Images.Media._ID + "=" + id;
                    imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // The file's path after "raw:", or a numeric row id; any other id is not resolved.
                    if (docId.startsWith("raw:")) {
                        imagePath = docId.substring(4);
                    } else if (docId.matches("\\d+")) {
                        // A numeric id such as "17" becomes the public downloads content URI with
                        // row 17 appended.
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                        imagePath = getImagePath(contentUri, null);
                    }
                }
            } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                //MediaStore
                imagePath = getImagePath(uri, null);
            }

            // ApplyPhotoActivity
            Intent intent = new Intent();
            // imagePath may still be empty, if no branch matched, or null, if the query found
            // nothing, and it is forwarded as it is.
            intent.setClass(this, ApplyPhotoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(Configuration.KEY_PARAMETER_APPLY_PHOTO, imagePath);
            bundle.putString(Configuration.KEY_PARAMETER_ENG_NO, mEngNo);
            bundle.putString(Configuration.KEY_PARAMETER_PHOTO_APPLY_UPLOAD, mPhotoApplyUpload);
            // Shows the resolved path to the user for a long toast.
            Toast.makeText(getApplicationContext(), "pickFileName : " + imagePath, Toast.LENGTH_LONG).show();
            intent.putExtras(bundle);
            this.startActivity(intent);
        } else {
            // Covers other request codes and a cancelled pick, where data is null.
            if(mEngNo != null && !"".equals(mEngNo)){
                loadData(mEngNo);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getImagePath(Uri uri, String selection) {
        String path = null;
        // Queries every column with the given selection and returns the DATA column of the first
        // row, or null when there is no cursor or no row.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                //MediaStore._DATA
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * initToolbar
     * @param tbrId
     * @param txtTitleId
     * @param strTitle
     * @return
     */
    public Toolbar initToolbar(int tbrId, int txtTitleId, String strTitle) {
        // The title goes into a separate TextView and the action bar's own title is hidden, so
        // only that text appears.
        Toolbar toolbar = (Toolbar) findViewById(tbrId);
        TextView textView = (TextView) findViewById(txtTitleId);
        textView.setText(strTitle);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        return toolbar;
    }

    /**
     * onOptionsItemSelected()
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // The toolbar's up arrow acts like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, and again on each return from the camera or apply
        // screens.
        if(mEngNo != null && !"".equals(mEngNo)){
            loadData(mEngNo);
        }
    }
}
