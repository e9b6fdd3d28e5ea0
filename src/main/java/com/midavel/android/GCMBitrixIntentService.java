package com.midavel.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.midavel.android.log.Logger;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's GCM service: stores the registration token and turns each push message into a
 * notification that opens the app's activity with the message.
 * <p>
 * A message's extras become the payload JSON, passed to the activity as the extra
 * "messageParams" (AppActivity.onNewIntent reads it). The server names the account a message is
 * for in its "target" extra (the account's push id) and the text to show in "message"; the
 * extra "app_was_running" tells whether the app was running when the message came.
 */
public class GCMBitrixIntentService extends GCMBaseIntentService {
    private static final String MESSAGE_TEXT_KEY = "message";
    private static final String NOTIFICATION_CHANNEL_ID = "push";

    private static final AtomicInteger notificationCounter = new AtomicInteger();

    private final Logger logger = new Logger("GCMService");
    private final Class activityClass;

    /**
     * @param activity the activity a notification opens
     */
    public GCMBitrixIntentService(String senderId, Class activity) {
        super(senderId);
        this.activityClass = activity;
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        logger.log("registered: %s", registrationId);
        new Pref(context).setGoogleToken(registrationId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        logger.log("error: %s", errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            logger.log("message without data ignored");
            return;
        }

        final JSONObject payload = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                final Object value = extras.get(key);
                payload.put(key, value != null ? value.toString() : JSONObject.NULL);
            }
        } catch (JSONException e) {
            // Keys from a Bundle are never null, so put does not fail.
            throw new IllegalStateException(e);
        }
        logger.log("message: %s", payload);

        final boolean appWasRunning = AppActivity.instance != null;
        final Intent activityIntent = new Intent(context, activityClass)
                .putExtra("messageParams", payload.toString())
                .putExtra("app_was_running", appWasRunning)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final int notificationId = notificationCounter.incrementAndGet();
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        final PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, activityIntent, pendingIntentFlags);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final CharSequence title = context.getPackageManager().getApplicationLabel(applicationInfo);
        final String text = payload.optString(MESSAGE_TEXT_KEY, "");

        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        notificationManager.notify(notificationId, build(builder));
    }

    @SuppressWarnings("deprecation")
    private static Notification build(Notification.Builder builder) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
    }
}
