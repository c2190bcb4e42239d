package com.torvario.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.util.Calendar;

/**
 * Sets the planner's reminder alarms. An alarm starts NotifyService, which shows the reminder.
 */
public class ScheduleClient {

    private Context mContext;

    public ScheduleClient(Context context) {
        mContext = context;
    }

    // The alarm manager keeps the alarms by itself, so no service has to be bound: binding and
    // unbinding only mark where the planner screen starts and stops using this client.
    public void doBindService() {
    }

    public void doUnbindService() {
    }

    /**
     * Sets an alarm for the given time. The PendingIntent has the form the planner cancels with
     * (request code id, an Intent to NotifyService, FLAG_UPDATE_CURRENT). The reminder's text and
     * notification id, as the planner saved them for this task, go with the alarm.
     */
    public void setAlarmForNotification(Calendar c, int id) {
        Intent intent = new Intent(mContext.getApplicationContext(), NotifyService.class);
        intent.putExtra("Alarm_id", c.getTimeInMillis());
        intent.putExtra(NotifyService.INTENT_NOTIFY, true);
        SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(mContext);
        intent.putExtra("notification_msg", writer.getString("notification_msg"));
        intent.putExtra("notification_id", writer.getInt("notification_id"));
        PendingIntent pendingIntent = PendingIntent.getService(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
    }
}
