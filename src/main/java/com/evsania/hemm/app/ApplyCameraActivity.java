package com.evsania.hemm.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Has the camera app take a picture into a file of this app, then hands that file to
 * ApplyPhotoActivity with the "engNo" and "photoApplyUpload" extras it was started with, the same
 * way a picture picked from the album is handed on.
 */
public class ApplyCameraActivity extends AppCompatActivity {
    private static final String REQUEST_TAG = ApplyCameraActivity.class.getSimpleName();

    private static final String FILE_PROVIDER_AUTHORITY = Configuration.PACKAGE_NAME + ".fileProvider";
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;
    private static final String KEY_STATE_PHOTO_PATH = "photoPath";

    private String mEngNo;
    private String mPhotoApplyUpload;
    /**
     * The file the camera app writes into. Kept across a re-creation of this activity while the
     * camera app is in front.
     */
    private String mPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mEngNo = bundle.getString(Configuration.KEY_PARAMETER_ENG_NO);
            mPhotoApplyUpload = bundle.getString(Configuration.KEY_PARAMETER_PHOTO_APPLY_UPLOAD);
        }

        if (savedInstanceState != null) {
            // The camera app was already asked; its result comes to onActivityResult.
            mPhotoPath = savedInstanceState.getString(KEY_STATE_PHOTO_PATH);
            return;
        }

        // The camera app may only be asked when the camera permission, which the app declares, is
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Configuration.REQUEST_CODE_PERMISSION_CAMERA);
        } else {
            takePicture();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_STATE_PHOTO_PATH, mPhotoPath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Configuration.REQUEST_CODE_PERMISSION_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                Toast.makeText(this, getResources().getString(R.string.msg_permission_not_allow_list) + "\n" + Manifest.permission.CAMERA, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * The picture goes to a new file under the app's external Pictures directory, given to the
     * camera app as a FileProvider content URI.
     */
    private void takePicture() {
        File photoDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (photoDir == null) {
            Log.e(REQUEST_TAG, "No external files directory.");
            finish();
            return;
        }
        photoDir.mkdirs();

        File photoFile = new File(photoDir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
        mPhotoPath = photoFile.getAbsolutePath();

        Uri photoUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, photoFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Log.e(REQUEST_TAG, "No camera app.", e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK && mPhotoPath != null) {
                Intent intent = new Intent();
                intent.setClass(this, ApplyPhotoActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString(Configuration.KEY_PARAMETER_APPLY_PHOTO, mPhotoPath);
                bundle.putString(Configuration.KEY_PARAMETER_ENG_NO, mEngNo);
                bundle.putString(Configuration.KEY_PARAMETER_PHOTO_APPLY_UPLOAD, mPhotoApplyUpload);
                intent.putExtras(bundle);

                startActivity(intent);
            }

            finish();
        }
    }
}
