/*
 * Drives the messaging service with hand-built messages and checks what follows: the notifications
 * it posts, the intent each one starts when tapped, and an alert when the named class is unknown.
 * A second path covers a message tapped while the app was in the background, where MainActivity
 * receives the message data as launch extras. MainActivity forwards to the named activity only
 * after a sign-in, and that activity filters its list by the engNo it was given. Notifications
 * gather in the application's NotificationManager within one test, so the tests count or search
 * them after each receive.
 */
package com.evsania.hemm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evsania.hemm.app.service.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class PushMessageTest extends AppTestCase {

    /**
     * The message data names its target by full class name, so tests compare started components
     * against this value.
     */
    private static final String LIST_ACTIVITY = EngineeringApplicationActivity.class.getName();
    /**
     * Two different engNo values let a test tell apart the intents of two notifications.
     */
    private static final String ENG_NO = "EN20261216001";
    private static final String OTHER_ENG_NO = "EN20261216002";

    @Test
    public void messageBecomesNotificationOpeningItsActivity() throws Exception {
        receive(LIST_ACTIVITY);

        List<Notification> notifications = notifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // Title and text come from the gcm.n.title and gcm.n.body keys put by receive.
        assertEquals("Application to approve", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ENG_NO + " TV has no signal", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = opens(notification);
        assertEquals(LIST_ACTIVITY, opens.getComponent().getClassName());
        assertEquals(ENG_NO, opens.getStringExtra("engNo"));
    }

    @Test
    public void dataOnlyMessageBecomesNotificationOpeningItsActivity() throws Exception {
        // Passing false leaves out every gcm.n key, so the engNo can only come from the message's
        // data part.
        receive(LIST_ACTIVITY, ENG_NO, false);

        assertEquals(ENG_NO, opens(notifications().get(0)).getStringExtra("engNo"));
    }

    @Test
    public void eachNotificationOpensItsOwnApplication() throws Exception {
        receive(LIST_ACTIVITY, ENG_NO, true);
        receive(LIST_ACTIVITY, OTHER_ENG_NO, true);

        // A set makes the check independent of the order notifications are listed; if both intents
        // carried the same engNo, it would hold one value and differ from the expected pair.
        Set<String> opened = new HashSet<String>();
        for (Notification notification : notifications()) {
            opened.add(opens(notification).getStringExtra("engNo"));
        }
        assertEquals(new HashSet<String>(Arrays.asList(ENG_NO, OTHER_ENG_NO)), opened);
    }

    @Test
    public void messageWithoutActivityOpensTheApp() throws Exception {
        // A null activity is stored as a null "activity" entry in the data.
        receive(null);

        assertEquals(MainActivity.class.getName(), opens(notifications().get(0)).getComponent().getClassName());
    }

    @Test
    public void messageNamingUnknownClassShowsAlert() throws Exception {
        receive("com.evsania.hemm.app.NoSuchActivity");

        assertEquals("[Service] : Class not found!com.evsania.hemm.app.NoSuchActivity", waitForAlert());
        // An unknown class posts nothing, so the alert is the only result.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void tappedMessageOpensItsActivityOnlyWhenSignedIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configuration.PERMISSIONS);
        // Not signed in yet, so MainActivity must start nothing from the message; it is then
        // destroyed before the sign-in.
        ActivityController<MainActivity> signedOut = Robolectric.buildActivity(MainActivity.class, tappedMessage()).setup();
        assertNull(shadowOf(signedOut.get()).getNextStartedActivity());
        signedOut.pause().stop().destroy();

        signIn("amy", "amy123");
        // a message without an activity leaves the app on its menu
        Intent withoutActivity = tappedMessage();
        withoutActivity.removeExtra("activity");
        // Signed in, an intent without "activity" still starts nothing.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class, withoutActivity).setup().get()).getNextStartedActivity());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tappedMessage()).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LIST_ACTIVITY, started.getComponent().getClassName());
        assertEquals(ENG_NO, started.getStringExtra("engNo"));

        // The started intent is replayed into the list screen to check that its engNo reaches the
        // filter.
        final EngineeringApplicationActivity list =
                Robolectric.buildActivity(EngineeringApplicationActivity.class, started).setup().get();
        assertEquals(ENG_NO, ((TextView) list.findViewById(R.id.edt_eng_no)).getText().toString());
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycle_view_engineering_application);
        // Rows arrive from the server after setup, so the looper runs until the first one appears;
        // only then can the count of exactly one show the filter.
        waitFor("the list filtered to the message's application", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getChildCount() > 0;
            }
        });
        assertEquals(1, rows.getChildCount());
        assertEquals(ENG_NO, ((TextView) rows.getChildAt(0).findViewById(R.id.txt_eng_no)).getText().toString());
    }

    private static void receive(String activity) {
        receive(activity, ENG_NO, true);
    }

    /** Hands the service a message as FCM does: a notification (if asked) and data activity, engNo. */
    private static void receive(String activity, String engNo, boolean notification) {
        Bundle bundle = new Bundle();
        if (notification) {
            // With these gcm.n keys the RemoteMessage has a notification part; every other key is
            // data.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Application to approve");
            bundle.putString("gcm.n.body", engNo + " TV has no signal");
        }
        bundle.putString("activity", activity);
        bundle.putString("engNo", engNo);
        // A fresh service each time, with onMessageReceived called directly on the test thread.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The intent a tap on the notification starts. */
    private static Intent opens(Notification notification) {
        // A PendingIntent may carry a stack of intents; the last one is on top and is the activity
        // a tap shows.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /** The launcher intent of a tapped background notification (FCM puts the data in its extras). */
    private static Intent tappedMessage() {
        // A tapped background notification launches MainActivity itself, so the target and engNo
        // travel as extras.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("msg", ENG_NO + " TV has no signal")
                .putExtra("activity", LIST_ACTIVITY)
                .putExtra("engNo", ENG_NO);
    }
}
