/*
 * Turns each incoming Firebase message into a status-bar notification that opens MainMenu with the
 * message's URL data value. Title and body come from the notification payload when one is present,
 * otherwise they are null. The channel is created on API 26 and later before posting, and any
 * error while building or posting is printed and dropped.
 */
package valneria.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;

import java.util.Map;
import java.util.UUID;

public class PushMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showNotification(remoteMessage);

        Log.d("FCM", "onMessageReceived:" + remoteMessage.getFrom());
    }

    private void showNotification(RemoteMessage remoteMessage) {

        String title = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null;//推播顯示title
        String body = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null;//推播顯示內容
        // Posting depends on this map, not on the payload, so a data-only message still shows a
        // notification, with a null title and text.
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            // Null when the data has no URL key; the extra then carries null.
            String target = data.get("URL");

            try {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(PushMessageService.this, "push").setContentTitle(title).setContentText(body);
                builder.setSmallIcon(R.drawable.icon_statusbar);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_large));
                Intent intent = new Intent(PushMessageService.this, MainMenu.class);
                intent.putExtra("URL", target);
                // A random request code keeps each message's PendingIntent separate, so
                // FLAG_UPDATE_CURRENT does not replace the URL of an earlier notification.
                PendingIntent pendingIntent = PendingIntent.getActivity(PushMessageService.this, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
                builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);//設置有聲音震動燈號提醒
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Creating a channel that already exists does not duplicate it, so this can run
                // for every message.
                if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel("push", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                // A random id makes each message a new notification rather than replacing the
                // previous one.
                nm.notify(UUID.randomUUID().hashCode(), builder.build());//啟動推播
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
