/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message is logged, and a notification
 * payload that carries a title localization key becomes a system notification plus a toast. A
 * refreshed registration token is handed to Prefs. The title and body come from this app's string
 * resources, looked up by the keys in the message, and the first body localization argument is
 * formatted into the body text. Every notification is posted under the same id and channel, so a
 * newer one replaces the one still shown.
 */
package com.brilerio.qtecg.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brilerio.qtecg.MainActivity;
import com.brilerio.qtecg.delegate.R;

import settings.Prefs;

public class QTECGFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * The method called when FCM messages are received
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Log.d("QTECGFirebaseMsgService", "From: " + from);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("QTECGFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
            handleDataPayload();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("QTECGFirebaseMsgService", "Message Notification Body: " +
                    remoteMessage.getNotification().getBody());
            // These are resource key names, not display text; getResourceString turns them into
            // the actual strings.
            String messageTitle = remoteMessage.getNotification().getTitleLocalizationKey();
            String messageBody = remoteMessage.getNotification().getBodyLocalizationKey();

            // Only the title key is tested, so a message with plain title text but no title
            // localization key shows nothing.
            if (messageTitle != null) {
                messageTitle = getResourceString(remoteMessage.getNotification().getTitleLocalizationKey());
                messageBody = getResourceString(remoteMessage.getNotification().getBodyLocalizationKey());
                // The resource text is used as a format string with the first array element as its
                // argument. Without an argument the notification is dropped.
                String[] bodyArgs = remoteMessage.getNotification().getBodyLocalizationArgs();
                if (bodyArgs != null && bodyArgs.length > 0) {
                    // For example, a body resource "Rate: %s bpm" with arguments ["72", "x"] gives
                    // "Rate: 72 bpm"; any later arguments are ignored.
                    messageBody = String.format(messageBody, bodyArgs[0]);
                    showNotification(messageTitle, messageBody);
                }
            }
        }
    }

    /**
     * Looks the name up as type "string" in this app's own package. getIdentifier returns 0 for an
     * unknown name, and getString(0) then throws Resources.NotFoundException, which propagates out
     * of onMessageReceived.
     */
    private String getResourceString(String res) {
        final String packageName = getPackageName();
        final Resources resources;
        resources = getResources();
        int value = resources.getIdentifier(res, "string", packageName);
        return getString(value);
    }

    /**
     * Data payloads are currently not handled.
     */
    private void handleDataPayload() {

    }

    /**
     * Shows a notification and a toast with the title.
     */
    private void showNotification(String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // closed and it is brought forward rather than stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code and target make each call match the same PendingIntent.
        // FLAG_IMMUTABLE stops the receiving side from altering the intent, and newer Android
        // releases demand a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "QTECG APP",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            // Creating a channel whose id already exists does not reset settings the user changed,
            // so repeating this on each notification keeps them.
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 0 makes each new notification replace the previous one instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        // onMessageReceived runs on a background thread, and a Toast needs a thread with a Looper,
        // so the toast is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Stores the FCM token in the preferences.
     */
    private void saveFcmToken(String token) {
        Log.d("QTECGFirebaseMsgService", "FCMToken saved");
        Prefs.putString(getApplicationContext(), "KEY_FCM_TOKEN", token);

    }

    /**
     * There is a new Token occurred
     */
    @Override
    public void onNewToken(String token) {
        Log.d("QTECGFirebaseMsgService", "Refreshed token received");

        // Save the FCM Token
        saveFcmToken(token);

    }
}
