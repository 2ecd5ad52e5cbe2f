/*
 * Handles Firebase Cloud Messaging callbacks. When a new push token arrives, it either keeps the
 * token locally or sends it to the server together with the device id, depending on whether Helper
 * already holds a token. Incoming data messages that carry both a name and a date become a
 * notification that opens ClinicAgenda with a fromNotification flag. The notification channel is
 * registered just before each notification is posted.
 */
package alb.ionian.dentem.fcm;

import alb.ionian.dentem.R;
import alb.ionian.dentem.clinic.ClinicAgenda;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.utils.Helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ReceivedFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "Dentem_Channel";
    private static final int NOTIFICATION_ID = 1443;
    /**
     * Assigned in showNotification and read by createNotificationChannel, so it stays null until
     * the first notification.
     */
    NotificationManager notificationManager;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("FcmToken", " received");

        // Falls back to the id Helper stored earlier when the system returns null or the lookup
        // throws; a non-null value is saved for those later fallbacks.
        String deviceId = "";

        try {
            deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (deviceId != null)
                Helper.getInstance().setDeviceId(this, deviceId);
            else
                deviceId = Helper.getInstance().getDeviceId(this);

        } catch (Exception e) {
            deviceId = Helper.getInstance().getDeviceId(this);
        }

        // If getToken gives null or empty, the push token is kept through setFcmToken; otherwise
        // it is sent at once with the device id, and the kept copy is set to empty.
        if (Helper.getInstance().getToken(this) == null || Helper.getInstance().getToken(this).equals("")) {
            Helper.getInstance().setFcmToken(this, token);
        } else {
            new Communicator().updateFcmToken(this, token, deviceId);
            Helper.getInstance().setFcmToken(this, "");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only data messages with both fullName and date produce a notification; any other message
        // is just logged.
        if (remoteMessage.getData() != null) {
            if (remoteMessage.getData().get("fullName") != null && remoteMessage.getData().get("date") != null) {
                showNotification(remoteMessage.getData().get("fullName"), remoteMessage.getData().get("date"));
            }
        }

        Log.e("Received", " true");
    }

    private void showNotification(String fullName, String date) {
        // The manager must be assigned before createNotificationChannel, which skips registration
        // while this field is null.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(this);

        Intent intent = new Intent(this, ClinicAgenda.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromNotification", true);
        intent.putExtras(bundle);
        // FLAG_IMMUTABLE keeps the intent and its fromNotification extra from being altered by
        // whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder mBuilder;
        // API 26 and later need the channel id on the builder; older versions use the constructor
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            mBuilder = new Notification.Builder(this);
        }
        // The second setDefaults call overrides DEFAULT_ALL, leaving sound and lights but not
        // vibration.
        mBuilder
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ic_launcher_new))
                .setSmallIcon(R.drawable.ic_launcher_new)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentTitle("Dentem")
                .setContentText("You have an appointment with " + fullName + " at " + date)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // BigTextStyle lets the appointment text expand beyond one line when the notification
            // is opened.
            mBuilder.setStyle(new Notification.BigTextStyle());
        } else {
            mBuilder.setStyle(new Notification.BigTextStyle());
        }
        // The fixed NOTIFICATION_ID makes each new appointment notification replace any one still
        // showing.
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * Uses the app name as both channel name and description; re-creating an existing channel id
     * only updates those texts, so calling this before every notification adds no extra channels.
     */
    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
