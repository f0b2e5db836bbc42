/*
 * Receives Firebase Cloud Messaging events. Each incoming message is logged, and a data payload
 * only triggers a log entry. A notification payload is shown as a system notification that opens
 * ActivityMain. A refreshed registration token is saved into the main settings under the key token
 * rather than sent at once.
 */
package elletra.taxidriver.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import elletra.economk.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.viewer.ActivityMain;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        VarApplication.log("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            VarApplication.log("Message data payload: " + remoteMessage.getData());
            handleNow();

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            VarApplication.log("Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }


    }

    @Override
    public void onNewToken(String s) {
        // Called when FCM issues a new token; saving it is the only work done here.
        VarApplication.log( "Refreshed token: " + s);
        sendRegistrationToServer(s);
    }


    // The next login (NetworkDCU) sends the stored token to the server.
    private void sendRegistrationToServer(String token) {
        VarApplication.ds_main_settings.saveStr("token", token);
    }

    /**
     * Only logs; data payloads are not processed any further.
     */
    private void handleNow() {
        VarApplication.log( "Short lived task is done.");
    }


    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be used only once, so a later tap needs a new
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification once it is tapped. The channel id comes from a
        // string resource and must match the channel created below.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.my_car_green)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists does nothing harmful, so this can run on
            // every notification.
            notificationManager.createNotificationChannel(channel);
        }

        // The notification id is always 0, so each new message replaces the previous one instead
        // of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
