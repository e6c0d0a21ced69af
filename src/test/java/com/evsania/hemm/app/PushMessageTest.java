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

import java.util.List;
import java.util.concurrent.Callable;

public class PushMessageTest extends AppTestCase {

    private static final String LIST_ACTIVITY = EngineeringApplicationActivity.class.getName();
    private static final String ENG_NO = "EN20261216001";

    @Test
    public void messageBecomesNotificationOpeningItsActivity() throws Exception {
        receive(LIST_ACTIVITY);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Application to approve", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ENG_NO + " TV has no signal", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent opens = intents[intents.length - 1];
        assertEquals(LIST_ACTIVITY, opens.getComponent().getClassName());
        assertEquals(ENG_NO, opens.getStringExtra("engNo"));
    }

    @Test
    public void messageNamingUnknownClassShowsAlert() throws Exception {
        receive("com.evsania.hemm.app.NoSuchActivity");

        assertEquals("[Service] : Class not found!com.evsania.hemm.app.NoSuchActivity", waitForAlert());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void tappedMessageOpensItsActivityOnlyWhenSignedIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configuration.PERMISSIONS);
        ActivityController<MainActivity> signedOut = Robolectric.buildActivity(MainActivity.class, tappedMessage()).setup();
        assertNull(shadowOf(signedOut.get()).getNextStartedActivity());
        signedOut.pause().stop().destroy();

        signIn("amy", "amy123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tappedMessage()).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LIST_ACTIVITY, started.getComponent().getClassName());
        assertEquals(ENG_NO, started.getStringExtra("engNo"));

        final EngineeringApplicationActivity list =
                Robolectric.buildActivity(EngineeringApplicationActivity.class, started).setup().get();
        assertEquals(ENG_NO, ((TextView) list.findViewById(R.id.edt_eng_no)).getText().toString());
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycle_view_engineering_application);
        waitFor("the list filtered to the message's application", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getChildCount() > 0;
            }
        });
        assertEquals(1, rows.getChildCount());
        assertEquals(ENG_NO, ((TextView) rows.getChildAt(0).findViewById(R.id.txt_eng_no)).getText().toString());
    }

    /** Hands the service a message as FCM does: a notification and data activity, engNo. */
    private static void receive(String activity) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Application to approve");
        bundle.putString("gcm.n.body", ENG_NO + " TV has no signal");
        bundle.putString("activity", activity);
        bundle.putString("engNo", ENG_NO);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    /** The launcher intent of a tapped background notification (FCM puts the data in its extras). */
    private static Intent tappedMessage() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("msg", ENG_NO + " TV has no signal")
                .putExtra("activity", LIST_ACTIVITY)
                .putExtra("engNo", ENG_NO);
    }
}
