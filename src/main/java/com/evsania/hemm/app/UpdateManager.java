/*
 * Checks a server for a newer build of the app, asks the user whether to update, downloads the APK
 * on a background thread while a dialog shows progress, then starts the system installer.
 * checkUpdateInfo starts the chain: loadUpdateVersion sends a request through RequestController,
 * and its listener compares version codes and may call showNoticeDialog. Choosing Update there
 * leads to showDownloadDialog, which starts the download thread. That thread reports to the UI
 * thread through mHandler messages and posted status updates, and the end-of-stream message
 * triggers installApk. installApk launches the installer only if the file's package name and
 * signatures match the installed app. The UI thread and the download thread share mProgress and
 * mInterceptFlag.
 */
package com.evsania.hemm.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.request.RequestController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UpdateManager
 */
public class UpdateManager {

    /**
     * Used as the log tag and as the tag passed with the version request.
     */
    private static final String REQUEST_TAG = UpdateManager.class.getSimpleName();

    private Context mContext;

    /**
     * Installed version code and name, copied from Configuration in checkUpdateInfo.
     */
    private int mCurVersion;
    private String mCurVersionName;

    /**
     * Filled by the version-request listener before any dialog opens; the download thread reads
     * mUpdateDownloadUrl.
     */
    private int mUpdateVersion;
    private String mUpdateVersionName;
    private String mUpdateDownloadUrl;

    private Dialog mNoticeDialog;
    private Dialog mDownloadDialog;

    private ProgressBar mProgressBar;
    private TextView mTextViewVersion;
    private TextView mTextViewStatus;

    /**
     * Message codes the download thread sends to mHandler.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;

    /**
     * Percent done, written by the download thread and read on the handler thread when a
     * DOWN_UPDATE message arrives.
     */
    private int mProgress;
    private Thread mDownLoadThread;
    /**
     * Starts false, and only the Cancel button sets it; the download loop tests it after writing
     * each chunk.
     */
    private boolean mInterceptFlag = false;

    /**
     * A Handler built without a Looper binds to the thread that creates this object, so
     * UpdateManager must be created on the UI thread for these view updates to be valid.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    // The message carries no value; it shows whatever mProgress holds when the
                    // message is handled, so several messages may show the same percent.
                    mProgressBar.setProgress(mProgress);
                    break;
                case DOWN_OVER:
                    // The installer is started before the progress dialog closes. installApk may
                    // also decline to launch it.
                    installApk();
                    mDownloadDialog.dismiss();
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * UpdateManager
     * @param context
     */
    public UpdateManager(Context context) {
        this.mContext = context;
    }

    /**
     * checkUpdateInfo
     */
    public void checkUpdateInfo(){
        // These are compared with the server's version code in the response listener.
        this.mCurVersion = Configuration.VERSION_CODE;
        this.mCurVersionName = Configuration.VERSION_NAME;

        // Asynchronous: the notice dialog appears only later, and only if the server reports a
        // higher version code.
        loadUpdateVersion(mContext);
    }

    private void showNoticeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.title_app_version_update);
        // Shows the version change, for example "[1.0] -> [1.1]", followed by the new-version
        // message.
        builder.setMessage(mContext.getResources().getString(R.string.lab_version) + " [" + mCurVersionName + "] -> [" + mUpdateVersionName + "]\n " + mContext.getResources().getString(R.string.msg_app_has_new_version));
        builder.setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Leads straight to the download dialog, which starts downloading as soon as it
                // opens.
                showDownloadDialog();
            }
        });
        builder.setNegativeButton(R.string.btn_update_later, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mNoticeDialog = builder.create();
        // Neither back nor an outside touch closes the dialog, so only its two buttons do.
        mNoticeDialog.setCancelable(false);
        mNoticeDialog.setCanceledOnTouchOutside(false);
        mNoticeDialog.show();
    }

    private void showDownloadDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.title_app_version_update);

        final LayoutInflater inflater = LayoutInflater.from(mContext);
        // Keeps references to the progress bar and status text so that mHandler and showStatus can
        // update them later.
        View v = inflater.inflate(R.layout.main, null);
        mProgressBar = (ProgressBar)v.findViewById(R.id.pgs_update);
        mTextViewVersion = (TextView)v.findViewById(R.id.txt_version);
        mTextViewVersion.setText(mContext.getResources().getString(R.string.lab_version) + " [" + mUpdateVersionName + "]");
        mTextViewStatus = (TextView) v.findViewById(R.id.txt_status);
        builder.setView(v);
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The thread checks the flag only after its current chunk, so up to one more
                // 1024-byte chunk may be written. A cancelled loop exits without sending
                // DOWN_OVER, so nothing is installed.
                mInterceptFlag = true;
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();

        // This must follow the view lookups above, because the download's status lines and
        // progress write mTextViewStatus and mProgressBar.
        downloadApk();
    }

    /**
     * Runs on mDownLoadThread. Views are only touched through mHandler or showStatus.
     */
    private Runnable mDownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                showStatus(mContext.getString(R.string.msg_download_start), false);

                URL url = new URL(mUpdateDownloadUrl);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.connect();
                // HttpURLConnection returns -1 when the server sends no Content-Length.
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();

                // If the Downloads folder cannot be created, the status says so in red but
                // execution continues. The FileOutputStream below then fails and the
                // FileNotFoundException branch reports it.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/");
                if(!file.exists()){
                    // 判斷資料夾是否存在
                    boolean mkdirResult = file.mkdir();
                    if(mkdirResult == false) {
                        showStatus(mContext.getResources().getString(R.string.msg_create_folder_failed), true);
                    }
                }
                // The file name is fixed, and FileOutputStream truncates any file already there,
                // so each download replaces the last one.
                File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/", Configuration.APK_SAVE_FILE_NAME);
                FileOutputStream fos = new FileOutputStream(apkFile);

                int count = 0;
                byte[] buf = new byte[1024];

                do{
                    int numread = is.read(buf);
                    // read gives -1 at the end, which is no byte
                    count += Math.max(numread, 0);
                    // Percent of bytes received so far. For example, 512000 of 1024000 bytes gives
                    // 0.5 × 100 = 50.
                    mProgress = (int)(((float)count / length) * 100);
                    //更新進度
                    mHandler.sendEmptyMessage(DOWN_UPDATE);

                    // read returns -1 at end of stream. That ends the loop and asks the handler to
                    // install.
                    if(numread <= 0){
                        //下載完成通知安裝
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while(!mInterceptFlag);//點擊取消就停止下載

                fos.close();
                is.close();
            } catch(MalformedURLException e) {
                // None of these branches sends DOWN_OVER, so the dialog stays open with its error
                // line, and Cancel is the way out.
                Log.e(REQUEST_TAG, e.getMessage());
                showStatus(e.getMessage(), true);
            }catch(FileNotFoundException e) {
                Log.e(REQUEST_TAG, e.getMessage());
                showStatus(mContext.getString(R.string.msg_file_not_found), true);
            } catch(IOException e) {
                Log.e(REQUEST_TAG, e.getMessage());
                showStatus(e.getMessage(), true);
            }
        }
    };

    /**
     * Shows a status line on the download dialog, in red for a failure. The download thread calls
     * it, so the view is changed on mHandler's thread, the one that owns it.
     */
    private void showStatus(final String text, final boolean failed) {
        // Runs on the thread mHandler is bound to.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTextViewStatus.setText(text);
                if (failed) {
                    mTextViewStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorRed));
                }
            }
        });
    }

    /**
     * Starts a new thread on each call. Only the download dialog calls it.
     */
    private void downloadApk(){
        mDownLoadThread = new Thread(mDownApkRunnable);
        mDownLoadThread.start();
    }

    private void installApk(){
        Log.d(REQUEST_TAG, "installApk start!");

        // Same path and name the download thread writes to.
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/", Configuration.APK_SAVE_FILE_NAME);
        if (!apkFile.exists()){
            Log.d(REQUEST_TAG, "apkfile not exists!");
        } else {
            if (apkFile.isDirectory()) {
                Log.d(REQUEST_TAG, "apkfile is directory!");
            }
            if (apkFile.isFile()) {
                Log.d(REQUEST_TAG, "apkfile is file!");
            }
            Log.d(REQUEST_TAG, "FilesDir : " + mContext.getFilesDir().toString());
            Log.d(REQUEST_TAG, "URI : " + Uri.fromFile(apkFile).toString());

            // Stops before any installer intent is built when the check fails.
            if (!isSignedAsInstalledApp(apkFile)) {
                Log.d(REQUEST_TAG, "apkfile package or signature does not match installed app!");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String type = Configuration.MIME_TYPE_APK;
            if (Build.VERSION.SDK_INT < 24) {
                intent.setDataAndType(Uri.fromFile(apkFile), type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // Android 7.0
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //將路徑轉換成URI
                Uri contentUri = FileProvider.getUriForFile(mContext, "com.evsania.hemm.app.fileProvider", apkFile);
                intent.setDataAndType(contentUri, type);
            }
            mContext.startActivity(intent);
        }
    }

    private boolean isSignedAsInstalledApp(File apkFile) {
        PackageManager pm = mContext.getPackageManager();
        // Reads the package info from the APK file itself; the result is null when the file can't
        // be parsed as a package.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !mContext.getPackageName().equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares both signature arrays element by element, in order. One
            // matching signature on each side gives true; a different count or different bytes
            // gives false.
            return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * loadUpdateVersion
     *
     */
    private void loadUpdateVersion(final Context context) {
        // The request carries an action name and a params JSON string holding this app's code.
        String actionKey = "action";
        final String action = "HUIMD010_GetAppVersion";
        String paramsKey = "params";
        Map<String, String> mParams = new HashMap<String, String>();
        mParams.put(actionKey, action);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appCode", Configuration.PACKAGE_NAME);
            mParams.put(paramsKey, jsonObject.toString());

            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.getBoolean("success");
                        if (success == true) {
                            // A successful response without appCode is ignored and no dialog is
                            // shown.
                            if(jsonObject.has("appCode")) {
                                String appVersion = jsonObject.getString("appVersion");
                                // The server sends the version code as a string, and it is parsed
                                // to an int here.
                                mUpdateVersion = Integer.valueOf(appVersion).intValue();
                                mUpdateVersionName = jsonObject.getString("appVersionName");
                                mUpdateDownloadUrl = jsonObject.getString("appDownloadUrl");
                                // 將現在的版本跟APP上的版本做比對，如果現在的版本較小就做更新。
                                if (mCurVersion < mUpdateVersion){
                                    showNoticeDialog();
                                }
                            }
                        } else {
                            // The server's own message is appended to the failure alert.
                            String msg = jsonObject.getString("msg");
                            GenericAlertDialog alertDialog = new GenericAlertDialog();
                            alertDialog.showAlert(context,
                                    context.getResources().getString(R.string.title_get_app_version),
                                    context.getString(R.string.msg_get_app_version_failed) + " " + msg);
                        }
                    } catch (JSONException e) {
                        GenericAlertDialog alertDialog = new GenericAlertDialog();
                        alertDialog.showAlert(context,
                                context.getResources().getString(R.string.title_get_app_version),
                                context.getString(R.string.msg_json_exception));
                    }
                }
            };

            Response.ErrorListener errorlistener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // 將錯誤訊息輸出
                    Log.e(REQUEST_TAG, error.getMessage(), error);
                    GenericAlertDialog alertDialog = new GenericAlertDialog();
                    alertDialog.showAlert(context,
                            context.getResources().getString(R.string.title_get_app_version),
                            context.getString(R.string.msg_response_error) + error.getMessage());
                }
            };
            // The request is sent through the shared RequestController instance, tagged with
            // REQUEST_TAG.
            RequestController.getmInstance().makeStringRequest(context, listener, errorlistener, mParams, REQUEST_TAG);
        } catch (JSONException e) {
            GenericAlertDialog alertDialog = new GenericAlertDialog();
            alertDialog.showAlert(context,
                    context.getResources().getString(R.string.title_get_app_version),
                    context.getString(R.string.msg_json_exception));
        }
    }
}
