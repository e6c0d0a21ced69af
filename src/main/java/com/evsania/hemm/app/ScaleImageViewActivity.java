/*
 * Shows one photo held on the server in a gesture-enabled image view. onCreate sets up the
 * toolbar, reads refKey and serverFilename from the launching intent's extras and calls loadImage.
 * loadImage wraps the company code and both keys in a JSON params value, shows a blocking progress
 * dialog and queues an image request tagged with this screen's tag. The listeners close the dialog
 * and show either the bitmap or a placeholder; onResume repeats the load while both keys are
 * non-empty, and onDestroy cancels the tagged requests.
 */
package com.evsania.hemm.app;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.request.GenericImageRequest;
import com.evsania.hemm.app.request.SingletonRequestQueue;
import com.evsania.hemm.app.util.GestureImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScaleImageViewActivity extends AppCompatActivity  {

    /*******************
     * Global Variable *
     *******************/
    private static final String REQUEST_TAG = ScaleImageViewActivity.class.getSimpleName();

    private View                mView;
    private GestureImageView    mImgScaleImage;

    /**
     * Set once in onCreate from the intent extras; onResume reloads only when both are non-null
     * and non-empty.
     */
    private String              mRefKey;
    private String              mServerFilename;
    /**
     * Dialog of the most recent loadImage call, kept so that onDestroy can close it.
     */
    private ProgressDialog      mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scale_image_view);

        initToolbar(R.id.toolbar_view_photo, R.id.txt_title_view_photo, getResources().getString(R.string.title_act_view_photo));

        mView               = findViewById(android.R.id.content);

        // getExtras returns null when the intent has no extras, and the getString calls would then
        // throw; this screen has to be started with both keys.
        Bundle  bundle      = getIntent().getExtras();
        mRefKey             = bundle.getString("refKey");
        mServerFilename     = bundle.getString("serverFilename");


        mImgScaleImage      = (GestureImageView) findViewById(R.id.img_scale_image);

        // onResume runs right after onCreate, so opening the screen starts this load a second
        // time.
        loadImage();
    }


    private void loadImage() {

        Map<String, String> mParams = new HashMap<>();
        mParams.put("action", "HEMMD010_GetApplyPhoto");

        // Only the put calls can throw here; if one does, no dialog is shown and no request is
        // queued.
        JSONObject  jsonObject  = new JSONObject();

        try {
            jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
            jsonObject.put("refKey", mRefKey);
            jsonObject.put("serverFilename", mServerFilename);

            mParams.put("params", jsonObject.toString());

            // Not cancelable, so only the two listeners below, or onDestroy, close it.
            final ProgressDialog loading    = ProgressDialog.show(this,
                    getResources().getString(R.string.msg_downloading),
                    getResources().getString(R.string.msg_please_wait), false, false);
            mLoading = loading;

            // Decodes to at most the configured photo width and height, fitted inside without
            // cropping; RGB_565 uses two bytes per pixel and no alpha, half the memory of
            // ARGB_8888.
            GenericImageRequest mImageRequest   = new GenericImageRequest(this,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(final Bitmap response) {

                            // Each listener closes the dialog it captured rather than mLoading,
                            // which a later load may have replaced.
                            loading.dismiss();
                            mImgScaleImage.setImageBitmap(response);

                        }
                    },
                    Configuration.PIXEL_PHOTO_APPLY_WIDTH,        //  max width
                    Configuration.PIXEL_PHOTO_APPLY_HEIGHT,        //  max height
                    ImageView.ScaleType.CENTER_INSIDE,
                    Bitmap.Config.RGB_565,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loading.dismiss();
                            // On any failure the view falls back to a bundled placeholder image.
                            mImgScaleImage.setImageResource(R.drawable.ic_photo_album);
                        }
                    },
                    mParams,
                    REQUEST_TAG
            );

            // Queued under REQUEST_TAG so that cancelAll in onDestroy can drop it.
            SingletonRequestQueue.getInstance(this).addToRequestQueue(mImageRequest);

        } catch (JSONException e) {
            new GenericAlertDialog().showAlert(this,
                    getResources().getString(R.string.title_get_trns_dept),
                    getResources().getString(R.string.msg_json_exception)
            );
        }



    }

    /**
     * Puts strTitle in the custom title view and hides the action bar's own title; the enabled
     * home button is handled in onOptionsItemSelected.
     */
    public Toolbar initToolbar(int tbrId, int txtTitleId, String strTitle) {
        Toolbar         toolbar     = (Toolbar) findViewById(tbrId);
        TextView        textView    = (TextView) findViewById(txtTitleId);

        textView.setText(strTitle);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        return toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back key and closes this screen.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mRefKey != null && !"".equals(mRefKey) && mServerFilename != null && !"".equals(mServerFilename)) {
            loadImage();
        }
    }

    /**
     * Cancels the image requests, so no answer reaches the destroyed screen, and closes the
     * dialog they would have closed.
     */
    @Override
    protected void onDestroy() {
        SingletonRequestQueue.getInstance(this).cancelAll(REQUEST_TAG);
        if (mLoading != null) {
            mLoading.dismiss();
        }
        super.onDestroy();
    }


}
