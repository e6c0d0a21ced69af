package com.evsania.hemm.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.evsania.hemm.app.request.SingletonRequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in server on the address the app is built for
 * (BuildConfig.WEB_HOST, 127.0.0.1 for the tests), and waits for the app's answers the way a user
 * does: the main looper runs until what is awaited shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = StandInServer.start(URI.create(BuildConfig.WEB_HOST).getPort(), Paths.get("stubs/data.txt"));
    }

    /**
     * Each test is a fresh start of the app, as a new process is on a device; Robolectric keeps
     * the classes loaded between tests, so the app's singletons are let go here.
     */
    @After
    public void stopServer() throws Exception {
        mServer.stop();
        for (String name : new String[] {"fragment.MainFragment", "request.RequestController",
                "request.SingletonRequestQueue"}) {
            Field instance = Class.forName("com.evsania.hemm.app." + name).getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The app's requests whose listeners have not run yet (Volley keeps a request until it is delivered). */
    protected static int requestsInFlight() throws Exception {
        Field instance = SingletonRequestQueue.class.getDeclaredField("mInstance");
        Field queue = SingletonRequestQueue.class.getDeclaredField("mRequestQueue");
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        instance.setAccessible(true);
        queue.setAccessible(true);
        current.setAccessible(true);
        Object singleton = instance.get(null);
        if (singleton == null) {
            return 0;
        }
        Set<?> requests = (Set<?>) current.get(queue.get(singleton));
        synchronized (requests) {
            return requests.size();
        }
    }

    /** Waits until an alert shows, answers its message and closes it. */
    protected static String waitForAlert() throws Exception {
        waitFor("an alert", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != null && latest.isShowing();
            }
        });
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.dismiss();
        return shadowOf(alert).getMessage().toString();
    }

    /** Launches the app and signs in on its sign-in screen; answers it showing the program menu. */
    protected static MainActivity signIn(String user, String password) throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the sign-in screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.btn_login) != null;
            }
        });
        type(activity, R.id.edt_user_name, user);
        type(activity, R.id.edt_password, password);
        click(activity, R.id.btn_login);
        waitFor("the program menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView menu = (RecyclerView) activity.findViewById(R.id.recycle_view_main);
                return menu != null && menu.getChildCount() > 0;
            }
        });
        return activity;
    }

    /** Taps the engineering application program in the menu and starts the screen it opens. */
    protected static EngineeringApplicationActivity openApplicationList(MainActivity main) throws Exception {
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.recycle_view_main);
        menu.getChildAt(0).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(EngineeringApplicationActivity.class, started).setup().get();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the latest showing dialog that holds a view with this id. */
    protected static Dialog dialogWith(final int id) throws Exception {
        final Dialog[] found = new Dialog[1];
        waitFor("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                    if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                        found[0] = shown.get(i);
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!view.performClick()) {
            throw new AssertionError("nothing handles a click on " + view);
        }
    }
}
