/*
 * Hourly reminder. scheduleReminder sets an inexact repeating alarm that starts this service. Each
 * start checks, on a background thread, whether both the last tracked time and the last alert are
 * at least keyAlertHour hours old. If so and keyNotify is on, it stores the alert time, posts a
 * notification on the main thread and then stops that start. cancelReminder removes the alarm, and
 * both methods share the PendingIntent through a static field.
 */
package valneria.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.utils.AppUtils;
import valneria.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RemindService extends Service {
    /**
     * Shared by scheduleReminder and cancelReminder; it is null in a new process even when an
     * alarm is still registered.
     */
    public static PendingIntent pendingAlarm = null;
    private Context appContext;
    private String language = "zh";
    private SharedPreferences prefs;

    /**
     * Created with the service on the main thread, so posted runnables run there.
     */
    Handler handler = new Handler();

    public void showReminderNotification() {
        /* Run it in UI thread */
        handler.post(new Runnable() {
            @Override
            public void run() {
                /* Creates an explicit Intent */
                int notifyId = AppUtils.getIntPref(appContext, "keyNotifyId", 10001);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "remind").setContentTitle(getString(R.string.app_longname)).setContentText(getString(R.string.widget_reminder));
                builder.setSmallIcon(R.drawable.icon_statusbar);
                builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.icon_large));
                Intent resultIntent = new Intent(appContext, MainMenu.class);
                // Request code 0, so every reminder opens the same PendingIntent to MainMenu.
                PendingIntent pending = PendingIntent.getActivity(appContext, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pending);
                builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel("remind", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                nm.notify(notifyId, builder.build());

                notifyId++;
                AppUtils.putIntPref(appContext, "keyNotifyId", notifyId);
            }
        });
    }

    public static void scheduleReminder(Context ctrlContext) {
        AlarmManager alarm = (AlarmManager) ctrlContext.getSystemService(ALARM_SERVICE);

        // Cancelling first restarts the one-hour countdown from now.
        if (pendingAlarm != null) {
            alarm.cancel(pendingAlarm);
        }

        Log.e("ValneRia", "RemindService");
        if (pendingAlarm == null) {
            Intent intent2 = new Intent(ctrlContext, RemindService.class);
            pendingAlarm = PendingIntent.getService(ctrlContext, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // First fires about 3600000 ms (one hour) from now, then roughly hourly;
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device.
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3600000L, 3600000L, pendingAlarm);
        Log.e("ValneRia", "RemindService Done1");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return (null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(RemindService.this);
        language = prefs.getString("keyLang", "zh");
        appContext = this;
    }

    public static void cancelReminder(Context ctrlContext) {
        // When the static is empty, this builds an equal PendingIntent (same service, request code
        // 0), so an alarm set by an earlier process can still be cancelled.
        if (pendingAlarm == null)
            pendingAlarm = PendingIntent.getService(ctrlContext, 0, new Intent(ctrlContext, RemindService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pendingAlarm != null) {
            AlarmManager alarm = (AlarmManager) ctrlContext.getSystemService(ALARM_SERVICE);
            alarm.cancel(pendingAlarm);
            pendingAlarm = null;
        }

        Log.e("ValneRia", "Disable");
    }

    /**
     * Runs for each alarm start and applies the stored keyLang through main.setLocale before any
     * notification text is built.
     */
    @Override
    public void onStart(Intent intent, final int _startId) {
        prefs = PreferenceManager.getDefaultSharedPreferences(RemindService.this);
        language = prefs.getString("keyLang", "zh");
        main.setLocale(appContext, language);

        Thread t = new Thread() {
            @Override
            public void run() {
                // getTime on a GMT calendar still gives epoch milliseconds; the zone does not
                // change ts.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                Date currentLocalTime = cal.getTime();
                long ts = currentLocalTime.getTime();
                prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                Long lastTime = prefs.getLong("keyLastTrack", 0);
                Long lastAlert = prefs.getLong("keyLastAlert", 0);

                // With no alert yet, the last tracked time is used instead, so the first alert
                // waits the same number of hours.
                if (lastAlert == 0) {
                    lastAlert = lastTime;
                }

                int dueHour = Integer.parseInt(prefs.getString("keyAlertHour", "24"));
                Long ds = DateUtils.secondsBetween(currentLocalTime.getTime(), lastTime);
                Long dsa = DateUtils.secondsBetween(currentLocalTime.getTime(), lastAlert);

                java.sql.Date date = new java.sql.Date(ts);
                java.sql.Time time = new java.sql.Time(ts);
                Log.e("ValneRia", "Timer:" + date + " " + time);

                // Integer division gives whole hours, so 86399 seconds gives 23, below the default
                // 24. If tracking stopped 30 hours ago with no alert yet, both values give 30 and
                // the alert fires; an hour later dsa gives 1 and it waits.
                if (prefs.getBoolean("keyNotify", false) && ds / 60 / 60 >= dueHour && dsa / 60 / 60 >= dueHour) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Saved before notifying so the next hourly run measures from this alert.
                    editor.putLong("keyLastAlert", ts);
                    editor.commit();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            showReminderNotification();
                        }
                    }).start();
                }

                // stopSelf with this start id leaves the service running if a later start has
                // arrived since.
                RemindService.this.stopSelf(_startId);
            }
        };

        t.start();
    }
}
