package com.welnonia.miqarerx.modules.patient.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.modules.patient.model.MedicationAlarm;

import java.util.Calendar;

/**
 * Fires for scheduled medication alarms and passes the alarm to MedicationsSchedulingService under
 * a wake lock, which that service releases.
 */
public class MedicationAlarmReceiver extends WakefulBroadcastReceiver {
    private AlarmManager alarmMgr;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, MedicationsSchedulingService.class);
        Bundle bundle = intent.getBundleExtra("alarm");
        // An alarm set before the alarm travelled in a Bundle still carries it alone.
        service.putExtra("alarm", (Parcelable) (bundle != null ? bundle.getParcelable("alarm") : intent.getParcelableExtra("alarm")));
        startWakefulService(context, service);
    }

    /**
     * Schedules the alarm by medicationAlarm.hashCode() as request code, so scheduling an equal
     * alarm again replaces the earlier one.
     */
    public void setAlarm(Context context, MedicationAlarm medicationAlarm) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MedicationAlarmReceiver.class);
        // The alarm travels inside a Bundle of its own: the system adds extras to a firing alarm's
        // intent and, unable to read the alarm's class, would drop them all.
        Bundle bundle = new Bundle();
        bundle.putParcelable("alarm", medicationAlarm);
        intent.putExtra("alarm", bundle);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, medicationAlarm.hashCode(), intent, 0);
        // Set the alarm to start at the next coming hour and minute defined by medicationAlarm, on
        // the minute: today, or tomorrow when that time of day has already passed.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        calendar.set(Calendar.HOUR_OF_DAY, medicationAlarm.getHour());
        calendar.set(Calendar.MINUTE, medicationAlarm.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        long milliDay = AlarmManager.INTERVAL_DAY;
        // Throws NullPointerException if repeatType is null; any value other than the listed
        // strings schedules nothing, though the boot receiver is still enabled.
        switch(medicationAlarm.getRepeatType()){
            case "Never":
                alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
                break;

            case "Every Day":
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        milliDay, alarmIntent);
                break;

            case "Every Week":
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        milliDay*7, alarmIntent);
                break;

            case "Every 2 Weeks":
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        milliDay*14, alarmIntent);
                break;

            // A month is taken as a fixed 30 days, so the alarm drifts against calendar months.
            case "Every Month":
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        milliDay*30, alarmIntent);
                break;
            // A year is taken as 365 days, so it drifts a day in a leap year.
            case "Every Year":
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        milliDay*365, alarmIntent);
        }

        // Enable {@code MedicationsBootReceiver} to automatically restart the alarm when the
        // device is rebooted.
        ComponentName receiver = new ComponentName(context, MedicationsBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Builds the same PendingIntent as setAlarm; it matches only when hashCode gives the same
     * request code, because extras are ignored when intents are compared.
     */
    public void cancelAlarm(Context context, MedicationAlarm medicationAlarm) {
        Intent intent = new Intent(context, MedicationAlarmReceiver.class);
        intent.putExtra("alarm", medicationAlarm);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, medicationAlarm.hashCode(), intent, 0);
        // alarmMgr is set only by setAlarm on this instance, so a fresh receiver fetches it here.
        if (alarmMgr==null) {
            alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        }
        alarmMgr.cancel(alarmIntent);
        ComponentName receiver = new ComponentName(context, MedicationsBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // The boot receiver stays on while another stored alarm is still enabled.
        for (MedicationAlarm alarm : App.storage.loadAlarms()) {
            if (alarm.isEnabled()) return;
        }
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
