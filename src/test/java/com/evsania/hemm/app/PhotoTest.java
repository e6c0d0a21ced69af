/*
 * Drives the app's photo screens end to end under Robolectric, against the local HTTP server held
 * in mServer. Each test signs in, opens the photo screen for ENG_NO, gets a JPEG from the gallery
 * or the camera, and uploads it, and some go on to view, zoom and delete it. The helpers tap views
 * through click and build each activity by hand from the intent a screen starts. They check the
 * server side by copying the application's photo list under the server's lock. A fixed 120 x 160
 * picture lets every step check that the size survives the round trip, and pickFromAlbum must run
 * after openPhotos, because it answers the pick on the photo screen that openPhotos returns.
 */
package com.evsania.hemm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import standin.Application;
import standin.SignInActions;
import standin.StandInServer;

/**
 * The tests share mServer with AppTestCase, and uploadErrorsShowTheirAlerts stops it and puts a
 * new server in its place on the same port.
 */
public class PhotoTest extends AppTestCase {

    /** The seeded application (amy's, Front Office) whose photo reference is set: its row shows the photo button. */
    private static final String ENG_NO = "EN20261214001";

    /**
     * One photo goes through its whole life: an album pick, the upload, the grid after a reload,
     * the zoom screen with a pinch, and deletion on both the app and the server.
     */
    @Test
    public void albumPhotoIsUploadedShownZoomedAndDeleted() throws Exception {
        ActivityController<ViewPhotoActivity> photos = openPhotos("amy", "amy123");
        final ApplyPhotoActivity apply = pickFromAlbum(photos);
        assertEquals(ENG_NO, text(apply, R.id.txt_eng_no));
        assertEquals("PH" + ENG_NO, text(apply, R.id.txt_photo_apply_upload));
        Bitmap preview = ((BitmapDrawable) ((ImageView) apply.findViewById(R.id.img_view_photo)).getDrawable()).getBitmap();
        // The preview may be scaled, but it must keep the picture's proportions: 120 / 160 = 0.75,
        // checked to within 0.01.
        assertEquals(120f / 160f, preview.getWidth() / (float) preview.getHeight(), 0.01f);

        upload(apply);
        // Restarting and resuming the photo screen makes it load its list again, so the new photo
        // can only come from the server.
        photos.restart().resume();
        final RecyclerView grid = (RecyclerView) photos.get().findViewById(R.id.recycle_view_photo);
        waitFor("the photo in the grid", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one cell, holding a 120 x 160 bitmap, shows that the image fetched back
                // has the size that was uploaded.
                return grid.getChildCount() == 1 && is120x160(((ImageView) grid.getChildAt(0).findViewById(R.id.img_photo)).getDrawable());
            }
        });

        // a tap opens the zoom screen with the server's image; two fingers spread zoom it in
        click(grid.getChildAt(0), R.id.img_photo);
        // Under Robolectric the tap only records the started intent, so the zoom activity is built
        // and set up from that intent here.
        Intent zoomIntent = shadowOf(photos.get()).getNextStartedActivity();
        final ScaleImageViewActivity zoom = Robolectric.buildActivity(ScaleImageViewActivity.class, zoomIntent).setup().get();
        final ImageView image = (ImageView) zoom.findViewById(R.id.img_scale_image);
        waitFor("the zoomed photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return is120x160(image.getDrawable());
            }
        });
        // The baseline is read only after the bitmap is in, so both readings are of the same
        // image; spreading the fingers from 100 to 200 pixels must at least multiply the scale by
        // 1.5.
        float before = scale(image);
        pinch(image, 100, 200);
        assertTrue(scale(image) > before * 1.5f);
        zoom.finish();

        // the cross deletes it on the server and from the grid
        click(grid.getChildAt(0), R.id.img_delete);
        waitFor("the photo deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() == 0;
            }
        });
        // An empty adapter alone could be a local removal, so the server's list must be empty as
        // well.
        assertTrue(photosOnServer().isEmpty());
    }

    @Test
    public void twoPhotosDeletedInQuickSuccessionBothGo() throws Exception {
        // The JPEG is encoded once, and both photo rows share its bytes.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture(), "jpg", jpeg);
        // The photo list is changed under the mServer lock, the same lock photosOnServer takes to
        // read it.
        synchronized (mServer) {
            for (int n = 1; n <= 2; n++) {
                Map<String, Object> photo = new HashMap<String, Object>();
                photo.put("refKey", "PH" + ENG_NO);
                // The server filenames differ (suffixes _1 and _2), so each deletion names its own
                // photo.
                photo.put("serverFilename", "PH" + ENG_NO + "_" + n + ".jpg");
                photo.put("clientFilename", "IMG_000" + n + ".jpg");
                photo.put("bytes", jpeg.toByteArray());
                mServer.application("ELHS1", ENG_NO).photos.add(photo);
            }
        }
        final RecyclerView grid = (RecyclerView) openPhotos("amy", "amy123").get().findViewById(R.id.recycle_view_photo);
        waitFor("both photos in the grid", () -> grid.getChildCount() == 2);

        // the second cross is tapped before the first deletion is answered
        click(grid.getChildAt(0), R.id.img_delete);
        click(grid.getChildAt(1), R.id.img_delete);
        // If one of the two deletions were lost, the count would stay at 1 and the wait would not
        // end.
        waitFor("both photos deleted", () -> grid.getAdapter().getItemCount() == 0);
        assertTrue(photosOnServer().isEmpty());
    }

    @Test
    public void cameraPhotoIsUploaded() throws Exception {
        // Camera permission is granted before the screen opens, so the camera button goes on to
        // the camera screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ViewPhotoActivity> photos = openPhotos("eric", "eric123");
        click(photos.get(), R.id.img_btn_camera);
        ApplyCameraActivity camera = Robolectric.buildActivity(ApplyCameraActivity.class,
                shadowOf(photos.get()).getNextStartedActivity()).setup().get();

        // the camera app writes its picture into the file this app offers it
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file offered to the camera app must come from the app's own provider, whose
        // authority is the package name plus ".fileProvider".
        assertEquals(Configuration.PACKAGE_NAME + ".fileProvider", output.getAuthority());
        // Writing through the content resolver plays the camera app's part and fills the file
        // behind the offered Uri.
        OutputStream out = camera.getContentResolver().openOutputStream(output);
        ImageIO.write(picture(), "jpg", out);
        // not closed: closing a ParcelFileDescriptor needs java.io opened to Robolectric on this JDK
        out.flush();
        // The result carries no data, so the camera screen has to use the file it offered rather
        // than anything in the result intent.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        // The camera screen finishes itself once it has handed the picture on.
        assertTrue(camera.isFinishing());

        Intent handedOn = shadowOf(camera).getNextStartedActivity();
        // The upload screen gets the same two extras as in the album path: the application number
        // and the reference "PH" + ENG_NO.
        assertEquals(ENG_NO, handedOn.getStringExtra(Configuration.KEY_PARAMETER_ENG_NO));
        assertEquals("PH" + ENG_NO, handedOn.getStringExtra(Configuration.KEY_PARAMETER_PHOTO_APPLY_UPLOAD));
        upload(Robolectric.buildActivity(ApplyPhotoActivity.class, handedOn).setup().get());
    }

    @Test
    public void uploadWithAnExpiredSessionSignsInAgainAndResends() throws Exception {
        ApplyPhotoActivity apply = pickFromAlbum(openPhotos("amy", "amy123"));
        // The default "" only matters if no cookie is stored; the wait further down needs the
        // stored value to change from this one.
        String cookie = PreferenceManager.getDefaultSharedPreferences(apply).getString(Configuration.COOKIE_KEY, "");

        // the session ends on the server (a second client signs it out)
        HttpURLConnection logout = (HttpURLConnection) new URL(Configuration.WEB_SERVICE_URL).openConnection();
        logout.setDoOutput(true);
        logout.setRequestProperty("Cookie", cookie);
        logout.getOutputStream().write("xctl=logout".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, logout.getResponseCode());
        // counts the app's sign-ins, which take a while
        final SignInActions signInActions = new SignInActions(mServer);
        final AtomicInteger signIns = new AtomicInteger();
        // The "checkpwd" handler is replaced with one that counts calls and sleeps 300 ms, so
        // overlapping sign-ins would all start before any finished and would each be counted.
        mServer.register("checkpwd", (name, call) -> {
            signIns.incrementAndGet();
            Thread.sleep(300);
            return signInActions.run(name, call);
        }, false);

        upload(apply);
        waitFor("the new session stored", () -> !cookie.equals(
                PreferenceManager.getDefaultSharedPreferences(apply).getString(Configuration.COOKIE_KEY, "")));
        // the upload is resent once, after the one sign-in
        assertEquals(1, signIns.get());
    }

    @Test
    public void uploadErrorsShowTheirAlerts() throws Exception {
        // tom (Food & Beverage) sees the Front Office application but may not add photos to it
        final ApplyPhotoActivity apply = pickFromAlbum(openPhotos("tom", "tom123"));
        // The first attempt must end in the forbidden alert and store nothing.
        click(apply, R.id.btn_upload);
        assertEquals(apply.getString(R.string.msg_no_authorization), waitForAlertTitled(apply.getString(R.string.title_forbidden)));
        assertTrue(photosOnServer().isEmpty());

        // The port is read before the server stops, so that a bare server and then a new full
        // server can reuse it.
        int port = URI.create(BuildConfig.WEB_HOST).getPort();
        mServer.stop();
        // Upload must be enabled again before the next tap, since the previous attempt may still
        // be running.
        waitUntilEnabled(apply);
        click(apply, R.id.btn_upload);
        assertEquals(apply.getString(R.string.msg_no_internet_connection), waitForAlertTitled(apply.getString(R.string.title_no_internet_connection)));

        // a web server without the application on it
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        bare.start();
        try {
            waitUntilEnabled(apply);
            click(apply, R.id.btn_upload);
            assertEquals(apply.getString(R.string.msg_page_not_found), waitForAlertTitled(apply.getString(R.string.title_page_not_found)));
        } finally {
            // A delay of 0 frees the port at once for the restart that follows.
            bare.stop(0);
        }
        // mServer is replaced so that later code using it finds a running server, with the data
        // file loaded again, on the app's port.
        mServer = StandInServer.start(port, Paths.get("stubs/data.txt"));
    }

    @Test
    public void picksFromDownloadsOrOfNoFileAreHandled() throws Exception {
        ActivityController<ViewPhotoActivity> photos = openPhotos("amy", "amy123");
        // a Downloads document named by its path, as newer pickers give it
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "DownloadStorageProvider";
        shadowOf(photos.get().getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(photos.get().getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName,
                downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The document id is "raw:/sdcard/Download/a.jpg", and the screen must pass on the path
        // that follows "raw:".
        Intent started = pick(photos.get(), DocumentsContract.buildDocumentUri(downloads.authority, "raw:/sdcard/Download/a.jpg"));
        assertEquals("/sdcard/Download/a.jpg", started.getStringExtra(Configuration.KEY_PARAMETER_APPLY_PHOTO));

        // a gallery row that names no file: the upload screen opens, and Upload says there is none
        // (no bitmap from a file that is not an image, as on a device)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Robolectric.buildContentProvider(Gallery.class).create("media");
        // Gallery.query adds a row only for id "1", so id "2" gives an empty cursor and no file
        // path.
        started = pick(photos.get(), Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ApplyPhotoActivity apply = Robolectric.buildActivity(ApplyPhotoActivity.class, started).setup().get();
        click(apply, R.id.btn_upload);
        // The missing file is reported under the upload title with the file-not-found message.
        assertEquals(apply.getString(R.string.msg_file_not_found), waitForAlertTitled(apply.getString(R.string.title_upload_apply_photo)));
        waitUntilEnabled(apply);
        // and there, such a pick is ignored
        pick(apply, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"));
        assertTrue(photosOnServer().isEmpty());
    }

    /** Signs in, opens the application list and taps the photo button of ENG_NO's row; answers the photo screen. */
    private ActivityController<ViewPhotoActivity> openPhotos(String user, String password) throws Exception {
        // Signs in with the given account and opens the application list, then waits until at
        // least one row has been laid out.
        EngineeringApplicationActivity list = openApplicationList(signIn(user, password));
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycle_view_engineering_application);
        waitFor("the application list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getChildCount() > 0;
            }
        });
        View row = null;
        // Each position is scrolled to and the main looper is run, so the RecyclerView lays that
        // row out before its children are searched. The loop stops at the first match; if none
        // matches, row stays null and the click fails.
        for (int i = 0; row == null && i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            shadowOf(list.getMainLooper()).idle();
            for (int c = 0; c < rows.getChildCount(); c++) {
                if (ENG_NO.equals(((TextView) rows.getChildAt(c).findViewById(R.id.txt_eng_no)).getText().toString())) {
                    row = rows.getChildAt(c);
                }
            }
        }
        click(row, R.id.img_btn_photo);
        // The photo screen is built from the intent the photo button started and is taken through
        // setup, which includes onResume.
        final ActivityController<ViewPhotoActivity> photos =
                Robolectric.buildActivity(ViewPhotoActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        waitFor("the photos loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // the screen hands the photo reference on once the application is loaded; it loads
                // it twice (onCreate, then onResume), and an answer coming after a tap would replace
                // the list that a deletion removes its photo from, so every answer must be in
                return photoApplyUpload(photos.get()) != null && requestsInFlight() == 0;
            }
        });
        return photos;
    }

    /** Taps the album button, picks a new JPEG in the gallery and answers the upload screen it opens. */
    private ApplyPhotoActivity pickFromAlbum(ActivityController<ViewPhotoActivity> photos) throws Exception {
        // The JPEG is written under the camera storage directory of external storage, and its
        // absolute path is what the gallery row will give.
        File dir = new File(Environment.getExternalStorageDirectory(), Configuration.CAMERA_STORAGE_DIRECTORY);
        dir.mkdirs();
        File file = new File(dir, "IMG_0001.jpg");
        ImageIO.write(picture(), "jpg", file);
        // sPath must be set before any query, because Gallery hands it back as the row's _data.
        Gallery.sPath = file.getAbsolutePath();
        // Created under the "media" authority, the provider answers queries on
        // MediaStore.Images.Media.EXTERNAL_CONTENT_URI.
        Robolectric.buildContentProvider(Gallery.class).create("media");

        // Id "1" is the one id that Gallery answers with a row.
        Intent started = pick(photos.get(), Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
        assertEquals(file.getAbsolutePath(), started.getStringExtra(Configuration.KEY_PARAMETER_APPLY_PHOTO));
        // The photo screen is paused and stopped, as when the upload screen covers it.
        photos.pause().stop();
        // Storage permission is granted before the upload screen is built, so that it can read the
        // file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ApplyPhotoActivity.class, started).setup().get();
    }

    /** Taps the screen's album button and answers the gallery's pick with this image; answers the activity started then. */
    private static Intent pick(Activity activity, Uri image) {
        // Searching from the content root finds the album button on any screen that has one, the
        // photo screen or the upload screen.
        click(activity.findViewById(android.R.id.content), R.id.img_btn_photo_album);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery's answer is an OK result whose data is the picked image's Uri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // The result is the activity the screen started after the pick, or null if it started
        // none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps Upload and waits until the server holds the photo (a JPEG of the picture's size) and the app says so. */
    private void upload(final ApplyPhotoActivity apply) throws Exception {
        // Upload counts as done only when the latest toast is the success message; the server is
        // checked after that.
        click(apply, R.id.btn_upload);
        waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return apply.getString(R.string.msg_upload_apply_photo_successfully).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        List<Map<String, Object>> stored = photosOnServer();
        // Exactly one stored photo with reference "PH" + ENG_NO that decodes at 120 x 160, so the
        // upload did not shrink it.
        assertEquals(1, stored.size());
        assertEquals("PH" + ENG_NO, stored.get(0).get("refKey"));
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream((byte[]) stored.get(0).get("bytes")));
        assertEquals(120, jpeg.getWidth());
        assertEquals(160, jpeg.getHeight());
    }

    private List<Map<String, Object>> photosOnServer() {
        // The list is copied under the lock, so callers can read it after the lock is released.
        synchronized (mServer) {
            Application application = mServer.application("ELHS1", ENG_NO);
            return new ArrayList<Map<String, Object>>(application.photos);
        }
    }

    /** A 120 x 160 picture, top half red, bottom half blue. */
    private static BufferedImage picture() {
        // TYPE_INT_RGB has no alpha, which suits JPEG. Rows 0 to 79 are red and rows 80 to 159 are
        // blue.
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 120; x++) {
                image.setRGB(x, y, (y < 80 ? Color.RED : Color.BLUE).getRGB());
            }
        }
        return image;
    }

    private static boolean is120x160(Drawable drawable) {
        // Anything but a BitmapDrawable, including null, counts as not loaded.
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getWidth() == 120 && bitmap.getHeight() == 160;
    }

    private static String photoApplyUpload(ViewPhotoActivity activity) throws Exception {
        // Reads the private mPhotoApplyUpload by reflection; openPhotos takes a non-null value as
        // the sign that the application has loaded.
        java.lang.reflect.Field field = ViewPhotoActivity.class.getDeclaredField("mPhotoApplyUpload");
        field.setAccessible(true);
        return (String) field.get(activity);
    }

    private static float scale(ImageView image) {
        // The image matrix has nine values, and MSCALE_X is its horizontal scale factor.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on the view's centre line, spread from +-from to +-to pixels. */
    private static void pinch(View view, int from, int to) {
        // The fingers sit above and below the view's centre. Finger 0 goes down at cy - from,
        // pointer 1 is added (its index is shifted into the action), and the moves spread them.
        // For pinch(image, 100, 200) the moves are at d = 100, 120, … 200, six events, so the span
        // grows from 200 to 400 pixels.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // Every event uses t as both its down time and its event time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy - from, 0));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from));
        for (int d = from; d <= to; d += 20) {
            view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, cx, cy, d));
        }
        // Pointer 1 is lifted first, and then finger 0 comes up at cy - to, which ends the
        // gesture.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx, cy - to, 0));
    }

    private static MotionEvent twoFingers(long t, int action, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx;
            // Finger 0 is d above the centre and finger 1 is d below it, so the span is 2d.
            coords[i].y = i == 0 ? cy - d : cy + d;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers; meta state and button state 0, x and y precision 1, and device id, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(t, t, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void click(View parent, int id) {
        // performClick returns false when nothing handles the click, so an unwired button fails
        // the test instead of being ignored. An id not found under parent ends in a
        // NullPointerException.
        if (!parent.findViewById(id).performClick()) {
            throw new AssertionError("nothing handles a click on " + id);
        }
    }

    private static void waitUntilEnabled(final ApplyPhotoActivity apply) throws Exception {
        waitFor("Upload enabled again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return apply.findViewById(R.id.btn_upload).isEnabled();
            }
        });
    }

    /** Waits until an alert with this title shows; answers its message. */
    private static String waitForAlertTitled(final String title) throws Exception {
        // A one-element array lets the anonymous Callable hand the dialog back, since it can only
        // capture final locals.
        final AlertDialog[] found = new AlertDialog[1];
        waitFor("the alert " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog instanceof AlertDialog && dialog.isShowing()
                            && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                        found[0] = (AlertDialog) dialog;
                        // Dismissing the match stops the isShowing check from finding it again in
                        // a later wait for the same title.
                        dialog.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        // shown over a screen: Android refuses a window without a token (an application context's)
        assertNotNull(found[0].getWindow().getAttributes().token);
        return shadowOf(found[0]).getMessage().toString();
    }

    /** The gallery's media store, as the photo picker answers it: one image row, its file in _data. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance itself; pickFromAlbum sets it
         * before creating the provider.
         */
        static String sPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor always has the _id and _data columns, so readers find the columns even
            // when there is no row.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // Only an id of "1" gets a row; any other id gets an empty cursor, which stands for a
            // gallery entry with no file.
            if ("1".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{1, sPath});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as "image/jpeg", whether or not a row exists for it.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
