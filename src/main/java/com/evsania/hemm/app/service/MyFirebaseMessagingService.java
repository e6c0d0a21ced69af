package com.evsania.hemm.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.MainActivity;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.alert.GenericAlertDialog;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCM", "onMessageReceived : " + remoteMessage.getFrom());

        // A data-only message has no notification part, so no title or text.
        String messageWhole = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null;
        Object messageData = remoteMessage.getData();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post( new Runnable(){
            public void run(){
            }
        });

        // Create notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        final NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mBuilder.setSmallIcon(R.mipmap.engineering_pa);
        if(remoteMessage.getNotification() != null) {
            if(remoteMessage.getNotification().getTitle() != null && !"".equals(remoteMessage.getNotification().getTitle())) {
                mBuilder.setContentTitle(remoteMessage.getNotification().getTitle());
            } else if(remoteMessage.getNotification().getTitleLocalizationKey() != null && !"".equals(remoteMessage.getNotification().getTitleLocalizationKey())) {
                mBuilder.setContentTitle(getString(remoteMessage.getNotification().getTitleLocalizationKey(),
                        remoteMessage.getNotification().getTitleLocalizationArgs()));
            }

            if(remoteMessage.getNotification().getBody() != null && !"".equals(remoteMessage.getNotification().getBody())) {
                mBuilder.setContentText(remoteMessage.getNotification().getBody());
            } else if(remoteMessage.getNotification().getBodyLocalizationKey() != null && !"".equals(remoteMessage.getNotification().getBodyLocalizationKey())) {
                mBuilder.setContentText(getString(remoteMessage.getNotification().getBodyLocalizationKey(),
                        remoteMessage.getNotification().getBodyLocalizationArgs()));
            }
        }

        mBuilder.setAutoCancel(true);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(notification);

        // activity to Open when clicked the notification.
        // Activity class name, engNo are send by API; without an activity the main screen opens.
        // exam) { "data" : { "activity" : "com.evsania.hemm.app.engineering.EngineeringTrnsWorkingEdit", "engNo" : "CV160129003" } }
        final String className = remoteMessage.getData().containsKey("activity") ? remoteMessage.getData().get("activity") : MainActivity.class.getName();
        try  {
            Intent resultIntent = new Intent(this, Class.forName(className));

            // parameter
            Bundle bundle = new Bundle();
            bundle.putString(Configuration.KEY_PARAMETER_ENG_NO, remoteMessage.getData().get("engNo"));
            resultIntent.putExtras(bundle);

            // The stack builder object will contain an artificial back stack for the
            // started Activity.
            // This ensures that navigating backward from the Activity leads out of
            // your application to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Navigate Stack
            stackBuilder.addParentStack(Class.forName(className));
            // Add intent to stack
            stackBuilder.addNextIntent(resultIntent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            remoteMessage.hashCode(),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            // Notification ID, like the request code above, is taken from the message hash
            mNotifyMgr.notify(remoteMessage.hashCode(), mBuilder.build());

        } catch(ClassNotFoundException cnfe) {
            Handler handlerAlert = new Handler(Looper.getMainLooper());
            handlerAlert.post(new Runnable() {
                public void run() {
                    new GenericAlertDialog().showAlert(getApplicationContext(), "Error", "[Service] : Class not found!" + className);
                }
            });
        }
    }

    /**
     * get value from String resource.
     */
    private String getString(String locKey, String[] locArgs) {
        int stringId = getResources().getIdentifier(locKey,"string", getPackageName());
        return stringId != 0 ? getString(stringId, locArgs) : String.format("%s(%s)", locKey, locArgs != null ? TextUtils.join(", ", locArgs) : "");
    }

}
