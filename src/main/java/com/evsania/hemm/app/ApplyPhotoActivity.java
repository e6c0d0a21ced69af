/*
 * Shows one photo for an engineering number and uploads it. The user can first swap in another
 * photo from the gallery. onCreate reads the starting path and labels from the intent extras and
 * previews the photo once storage permission is granted. onActivityResult turns a gallery pick
 * into a file path and replaces mSaveFilename with it. The upload button disables itself and runs
 * UploadPhotoTask, which decodes and EXIF-rotates the photo, re-encodes it as JPEG, wraps it in a
 * multipart body and queues a Volley request. The response or error listener then reports the
 * outcome and re-enables the button.
 */
package com.evsania.hemm.app;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.request.MultipartRequest;
import com.evsania.hemm.app.request.SingletonRequestQueue;
import com.evsania.hemm.app.util.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyPhotoActivity extends AppCompatActivity {
    /**
     * Used both as the log tag and as the tag the upload request is queued under.
     */
    private static final String REQUEST_TAG = ApplyPhotoActivity.class.getSimpleName();

    /**
     * The content root; the Volley listeners take their context and resources from it to show
     * toasts and alerts.
     */
    private View mView;
    /**
     * Path of the photo to preview and upload, read on the background thread by UploadPhotoTask; a
     * gallery pick replaces it only when the picked file exists.
     */
    private String mSaveFilename;
    /**
     * Shown in the header and sent, URL-encoded, as the engNo query parameter.
     */
    private String mEngNo;
    private String mPhotoApplyUpload;

    private TextView mTxtEngNo;
    private TextView mTxtPhotoApplyUpload;
    private ImageButton mImgBtnPhotoAlbum;
    private ImageView mImgViewPhoto;
    /**
     * Disabled while an upload is pending; an early failure in the task or either Volley listener
     * enables it again.
     */
    private Button mBtnUpload;

    /**
     * The task's String result is an error message; "" means the request was queued, and the
     * Volley listeners then report the outcome. The execute argument is never read.
     */
    private class UploadPhotoTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private ProgressDialog dialog;
        /**
         * Never changed, so a successful doInBackground returns "" through it.
         */
        private String msg = "";

        public UploadPhotoTask(Activity activity) {
            this.context = activity;

            // An indeterminate bar with its number and percent labels blanked; it cannot be
            // cancelled, and it is dismissed once the request is queued, not when the server
            // answers.
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setTitle(context.getResources().getString(R.string.msg_uploading));
            dialog.setMessage(context.getResources().getString(R.string.msg_please_wait));
            dialog.setIndeterminate(true);
            dialog.setProgressPercentFormat(null);
            dialog.setProgressNumberFormat("");
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected void onPostExecute(String msg) {
            // Dismissing can throw if the activity's window is already gone; the exception is
            // ignored so the method carries on.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (final Exception e) {
                // Do Nothing.
            }
            // On "" the button stays disabled, because the queued request's listeners will enable
            // it.
            if (!"".equals(msg)) {
                new GenericAlertDialog().showAlert(context, context.getResources().getString(R.string.title_upload_apply_photo), msg);
                mBtnUpload.setEnabled(true);
            }
        }

        /**
         * Nothing ever calls publishProgress, so this is never reached.
         */
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Runs off the main thread. It builds the whole body in memory, queues the request and
         * returns without waiting for the response.
         */
        protected String doInBackground(String... urls) {
            Log.d(REQUEST_TAG, "********** doIn start...");

            // The time-based boundary is unlikely to occur inside the JPEG bytes. The same string
            // must appear in the content type and in the body's framing lines, e.g.
            // "apiclient-12345".
            String boundary = "apiclient-" + System.currentTimeMillis();
            String mimeType = "multipart/form-data;boundary=" + boundary;

            File imgFile = new File(mSaveFilename);

            // Maps the EXIF orientation to a clockwise angle. An orientation tag of 6 (ROTATE_90)
            // gives 90, while normal, flipped or missing values leave 0.
            int rotationInDegrees = 0;
            Bitmap rotatedBitmap;
            Matrix matrix = new Matrix();
            // If the EXIF data cannot be read, the rotation stays 0 and the photo is uploaded as
            // decoded.
            try {
                ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
                String rstr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                int orientation = rstr == null ? ExifInterface.ORIENTATION_NORMAL : Integer.parseInt(rstr);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotationInDegrees = 90;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotationInDegrees = 180;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotationInDegrees = 270;
                }
            } catch (IOException e) {
                // nothing
            }

            // The uploaded image is this decoded bitmap, made with the configured apply width and
            // height, not the file's original bytes.
            Bitmap myBitmap = BitmapUtils.getFitSampleBitmap(imgFile.getAbsolutePath(), Configuration.PIXEL_PHOTO_APPLY_WIDTH, Configuration.PIXEL_PHOTO_APPLY_HEIGHT);
            if (myBitmap == null) {
                // A missing or unreadable file: onPostExecute says so and enables upload again.
                return context.getResources().getString(R.string.msg_file_not_found);
            }
            // Rotating about the centre and letting createBitmap size the result swaps the sides
            // for 90 and 270, e.g. 800x600 becomes 600x800.
            matrix.setRotate(rotationInDegrees, myBitmap.getWidth() / 2f, myBitmap.getHeight() / 2f);
            rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);

            // The part's filename is only the file's name, while the full path goes in the
            // clientFilename query parameter below.
            byte[] multipartBody = getMultipartBody(boundary, imgFile.getName(), getImageBytes(rotatedBitmap));

            // Joined with "&", so the configured URL must already carry a query string. engNo and
            // clientFilename are percent-encoded, so "/sdcard/a b.jpg" becomes
            // "%2Fsdcard%2Fa%20b.jpg"; compCode is appended as it is.
            String urlStr = Configuration.APPLY_PHOTO_UPLOAD_URL + "&compCode=" + ControllerApplication.getInstance().getCompCode() + "&engNo=" + Uri.encode(mEngNo) + "&clientFilename=" + Uri.encode(mSaveFilename);

            // The request shows its 403, 404 and no-connection alerts with this context, so it is
            // the activity (an alert needs a window); the queue itself keeps the application context.
            final Context context = ApplyPhotoActivity.this;
            // No extra headers are passed. Volley calls both listeners on the main thread, so they
            // can touch views directly.
            MultipartRequest multipartRequest = new MultipartRequest(context, urlStr, null, mimeType, multipartBody, new Response.Listener<NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {
                    try {
                        // Decoded with the charset from the Content-Type header; Volley's parser
                        // falls back to ISO-8859-1 when none is given.
                        String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // The reply must hold a boolean "success", and a false one must also hold
                        // "msg"; a missing key throws JSONException, which is handled below.
                        if (jsonObject.getBoolean("success")) {
                            Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.msg_upload_apply_photo_successfully), Toast.LENGTH_SHORT).show();
                        } else {
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_upload_apply_photo), mView.getResources().getString(R.string.msg_upload_apply_photo_failed) + " " + jsonObject.getString("msg"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_upload_apply_photo), mView.getResources().getString(R.string.msg_unsupported_encoding_exception));
                    } catch (JSONException e) {
                        new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_upload_apply_photo), mView.getResources().getString(R.string.msg_json_exception));
                    } finally {
                        // Runs after success, a server-reported failure or a decoding error alike,
                        // so the user can always try again.
                        mBtnUpload.setEnabled(true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(REQUEST_TAG, error.getMessage(), error);
                    // Network failures and error statuses end up here.
                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_upload_apply_photo), mView.getResources().getString(R.string.msg_response_error) + error.getMessage());
                    mBtnUpload.setEnabled(true);
                }
            }, REQUEST_TAG);

            // An upload must not be answered from cache. Zero retries mean a failed attempt is not
            // sent again automatically.
            multipartRequest.setShouldCache(false);
            multipartRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The shared queue runs the request asynchronously, so the task ends, and its dialog
            // closes, while the upload is still in flight.
            SingletonRequestQueue.getInstance(context).addToRequestQueue(multipartRequest);
            return msg;
        }
    }

    /**
     * Each listener only hands the click to an activity method.
     */
    private View.OnClickListener btnPhotoAlbumOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            photoAlbumButtonClicked();
        }
    };

    private View.OnClickListener btnUploadOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            uploadButtonClicked();
        }
    };

    /**
     * Reads the extras before touching the views, previews the photo only when write permission is
     * already held, and wires both buttons whatever happens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_photo);

        // Action Bar.
        initToolbar(R.id.toolbar_apply_photo, R.id.txt_title_apply_photo, getResources().getString(R.string.title_act_apply_photo));

        // Resolved once here so the listeners can build dialogs after the activity is set up.
        mView = findViewById(android.R.id.content);

        Bundle bundle = getIntent().getExtras();
        // Callers must start this activity with the applyPhoto, engNo and photoApplyUpload extras.
        // A pick that named no file comes as null; "" keeps the preview and the upload from a
        // null path.
        mSaveFilename = bundle.getString(Configuration.KEY_PARAMETER_APPLY_PHOTO, "");
        mEngNo = bundle.getString(Configuration.KEY_PARAMETER_ENG_NO);
        mPhotoApplyUpload = bundle.getString(Configuration.KEY_PARAMETER_PHOTO_APPLY_UPLOAD);

        mTxtEngNo = (TextView) findViewById(R.id.txt_eng_no);
        mTxtPhotoApplyUpload = (TextView) findViewById(R.id.txt_photo_apply_upload);
        mTxtEngNo.setText(mEngNo);
        mTxtPhotoApplyUpload.setText(mPhotoApplyUpload);

        mImgViewPhoto = (ImageView) findViewById(R.id.img_view_photo);

        // Without the permission no preview is drawn yet; onRequestPermissionsResult restarts the
        // activity once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Configuration.REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
        } else {
            File imgFile = new File(mSaveFilename);
            // A path that names no file leaves the preview empty without any message.
            if (imgFile.exists()) {
                int screenWidth = getResources().getDisplayMetrics().widthPixels;

                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels
                // are decoded.
                BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bounds);

                try {
                    ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
                    String rstr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    int orientation = rstr == null ? ExifInterface.ORIENTATION_NORMAL : Integer.parseInt(rstr);
                    int rotationInDegrees = 0;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        rotationInDegrees = 90;
                    }
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotationInDegrees = 180;
                    }
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotationInDegrees = 270;
                    }

                    int w;
                    int h;
                    // For 90 or 270 the sides swap, so the size matches the photo as it will be
                    // shown upright.
                    if (rotationInDegrees == 90 || rotationInDegrees == 270) {
                        w = bounds.outHeight;
                        h = bounds.outWidth;
                    } else {
                        w = bounds.outWidth;
                        h = bounds.outHeight;
                    }

                    // Keeps the aspect ratio at full screen width, e.g. a 1080-pixel screen and a
                    // 4000x3000 photo rotated 90: w=3000, h=4000, ratio 0.36, height 1440.
                    double dWRatio = screenWidth / (double) w;
                    ViewGroup.LayoutParams layoutParams = mImgViewPhoto.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = (int) (h * dWRatio);

                    mImgViewPhoto.setLayoutParams(layoutParams);

                    // Decoded against the target view size, then rotated the same way the upload
                    // task rotates.
                    Bitmap myBitmap = BitmapUtils.getFitSampleBitmap(imgFile.getAbsolutePath(), screenWidth, layoutParams.height);
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotationInDegrees, (float) myBitmap.getWidth() / 2, (float) myBitmap.getHeight() / 2);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
                    mImgViewPhoto.setImageBitmap(rotatedBitmap);
                } catch (IOException e) {
                    // Only a failure to read the EXIF data lands here; the preview is then left
                    // unset.
                    new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_upload_apply_photo), mView.getResources().getString(R.string.msg_file_not_found));
                }
            }
        }

        mImgBtnPhotoAlbum = (ImageButton) findViewById(R.id.img_btn_photo_album);
        mImgBtnPhotoAlbum.setOnClickListener(btnPhotoAlbumOnClick);

        mBtnUpload = (Button) findViewById(R.id.btn_upload);
        mBtnUpload.setOnClickListener(btnUploadOnClick);
    }

    /**
     * The request code is logged at error level, which makes it visible in release builds.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(REQUEST_TAG, requestCode + "");

        switch (requestCode) {
            case Configuration.REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE:
                // On grant, the activity restarts with the same intent, so onCreate runs again
                // with the same extras and now draws the preview; on refusal it closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(getIntent());
                } else {
                    Toast.makeText(this, getResources().getString(R.string.msg_permission_not_allow_write_external_storage), Toast.LENGTH_LONG).show();
                    finish();
                }
        }
    }

    /**
     * Opens the gallery; the chosen image comes back in onActivityResult under this request code.
     */
    private void photoAlbumButtonClicked() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, Configuration.REQUEST_CODE_ENGINEERING_APPLICATION_APPLY_PHOTO_ALBUM);
    }

    /**
     * The result code is not read; any non-null intent is treated as a pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case Configuration.REQUEST_CODE_ENGINEERING_APPLICATION_APPLY_PHOTO_ALBUM:
                if (intent != null) {
                    String imagePath = "";
                    Uri uri = intent.getData();
                    // Three URI shapes become a file path through the MediaStore DATA column:
                    // media documents, download documents and plain content URIs; any other leaves
                    // imagePath "".
                    if (DocumentsContract.isDocumentUri(this, uri)) {
                        String docId = DocumentsContract.getDocumentId(uri);
                        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                            // A media document id such as "image:42" yields "42", giving the
                            // selection "_id=42" against the external images table.
                            String id = docId.split(":")[1];
                            String selection = MediaStore.Images.Media._ID + "=" + id;
                            imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                        } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                            // A download document id is the file's path after "raw:", or a
                            // numeric row id; any other id leaves the pick unresolved.
                            if (docId.startsWith("raw:")) {
                                imagePath = docId.substring(4);
                            } else if (docId.matches("\\d+")) {
                                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                                imagePath = getImagePath(contentUri, null);
                            }
                        }
                    } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                        imagePath = getImagePath(uri, null);
                    }

                    // If no branch matched or no row named a file, imagePath is "" or null,
                    // exists() is false and the pick is ignored.
                    File imgFile = new File(Util.defaultString(imagePath));
                    if (imgFile.exists()) {
                        // The same preview steps as onCreate, applied to the picked file.
                        int screenWidth = getResources().getDisplayMetrics().widthPixels;

                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bounds);

                        try {
                            ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
                            String rstr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                            int orientation = rstr == null ? ExifInterface.ORIENTATION_NORMAL : Integer.parseInt(rstr);
                            int rotationInDegrees = 0;
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                rotationInDegrees = 90;
                            }
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                rotationInDegrees = 180;
                            }
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                rotationInDegrees = 270;
                            }

                            int w;
                            int h;
                            if (rotationInDegrees == 90 || rotationInDegrees == 270) {
                                w = bounds.outHeight;
                                h = bounds.outWidth;
                            } else {
                                w = bounds.outWidth;
                                h = bounds.outHeight;
                            }

                            double dWRatio = screenWidth / (double) w;
                            ViewGroup.LayoutParams layoutParams = mImgViewPhoto.getLayoutParams();
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams.height = (int) (h * dWRatio);

                            mImgViewPhoto.setLayoutParams(layoutParams);

                            Bitmap myBitmap = BitmapUtils.getFitSampleBitmap(imgFile.getAbsolutePath(), screenWidth, layoutParams.height);
                            Matrix matrix = new Matrix();
                            matrix.setRotate(rotationInDegrees, (float) myBitmap.getWidth() / 2, (float) myBitmap.getHeight() / 2);
                            Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
                            mImgViewPhoto.setImageBitmap(rotatedBitmap);
                        } catch (IOException e) {
                            new GenericAlertDialog().showAlert(mView.getContext(), mView.getResources().getString(R.string.title_upload_apply_photo), mView.getResources().getString(R.string.msg_file_not_found));
                        }

                        // Set whenever the file exists, even if reading its EXIF data failed
                        // above, so the next upload sends the new pick.
                        mSaveFilename = imagePath;
                    }
                }
                break;
        }
        // Called after handling, for every request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns the DATA column of the first matching row, or null when the query gives no cursor or
     * no rows; the cursor is closed in either case.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }

    private void uploadButtonClicked() {
        // Disabled before the task starts, so repeated taps cannot queue a second upload.
        mBtnUpload.setEnabled(false);
        new UploadPhotoTask(this).execute("no need");
    }

    /**
     * Quality 100 keeps JPEG loss to a minimum; a null bitmap gives null.
     */
    public byte[] getImageBytes(Bitmap bmp) {
        if (bmp == null) {
            return null;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            return baos.toByteArray();
        }
    }

    /**
     * The JPEG as the one file part of a multipart/form-data body, framed by the boundary that the
     * content type names.
     */
    public byte[] getMultipartBody(String boundary, String filename, byte[] jpeg) {
        // For boundary "apiclient-12345" and file "a.jpg" this is "--apiclient-12345", then the
        // disposition line with name "file" and filename "a.jpg", then the image/jpeg type and a
        // blank line. getBytes uses Android's default charset, UTF-8.
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes();
        // The closing delimiter is the boundary with a trailing "--", on a new line after the JPEG
        // bytes.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ByteArrayOutputStream's write(byte[], int, int) declares no IOException, so no try block
        // is needed.
        baos.write(head, 0, head.length);
        baos.write(jpeg, 0, jpeg.length);
        baos.write(tail, 0, tail.length);
        return baos.toByteArray();
    }

    /**
     * Makes the toolbar the action bar and shows the title in the custom TextView, hiding the
     * built-in title. The up arrow it enables is handled in onOptionsItemSelected.
     */
    public Toolbar initToolbar(final int tbrId, final int txtTitleId, final String strTitle) {
        Toolbar tbr = (Toolbar) findViewById(tbrId);
        TextView txtTitle = (TextView) findViewById(txtTitleId);
        txtTitle.setText(strTitle);
        setSupportActionBar(tbr);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        return tbr;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handle other action bar items...
        switch (item.getItemId()) {
            default:
                result = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }
        return result;
    }
}
