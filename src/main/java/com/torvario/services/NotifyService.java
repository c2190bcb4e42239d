/*
 * Shows a planner reminder when an alarm intent starts it. The reminder's text and id come from
 * the intent's extras. onStartCommand shows the reminder only for intents flagged with
 * INTENT_NOTIFY, and then stops this start. The notification opens AuthenticationAct when tapped
 * and clears itself.
 */
package com.torvario.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torvario.app.AuthenticationAct;
import com.torvario.app.R;

/**
 * Started by a planner alarm: shows the reminder whose text and id the alarm carries as
 * "notification_msg" and "notification_id".
 */
public class NotifyService extends Service {

    /**
     * Serves as the key of a boolean extra, which ScheduleClient sets to true.
     */
    public static final String INTENT_NOTIFY = "com.example.tut.service.INTENT_NOTIFY";
    static final String CHANNEL_ID = "planner";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the flag, shows nothing but still ends the start below.
        if (intent != null && intent.getBooleanExtra(INTENT_NOTIFY, false)) {
            showNotification(intent);
        }
        // Stopping by startId keeps the service alive if a newer start is still pending.
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    void showNotification(Intent intent) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O on; creating one that already exists again does
            // no harm.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.menuact_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A missing id reads as 0. The id is both the request code and the notification id, so a
        // later reminder with the same id replaces the shown one and updates its tap intent.
        int id = intent.getIntExtra("notification_id", 0);
        PendingIntent contentIntent = PendingIntent.getActivity(this, id,
                new Intent(this, AuthenticationAct.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(getString(R.string.menuact_reminder_title))
                .setContentText(intent.getStringExtra("notification_msg"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
