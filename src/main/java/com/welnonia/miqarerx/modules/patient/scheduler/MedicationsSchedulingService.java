/*
 * Runs when a medication alarm fires: it takes the MedicationAlarm that the receiver passed under
 * the alarm extra and opens AlarmViewActivity with it. As an IntentService, it handles each intent
 * on a worker thread, one at a time. sendNotification builds a notification that shows the
 * medication name, plays the alarm's tone and opens MainPatientActivity when tapped.
 */
package com.welnonia.miqarerx.modules.patient.scheduler;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.modules.patient.activity.AlarmViewActivity;
import com.welnonia.miqarerx.modules.patient.activity.MainPatientActivity;
import com.welnonia.miqarerx.modules.patient.model.MedicationAlarm;

public class MedicationsSchedulingService extends IntentService {
    public static final String TAG = "Scheduling medications";

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public static final int NOTIFICATION_ID = 1;

    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public MedicationsSchedulingService(){
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reads the same alarm key under which MedicationAlarmReceiver put the alarm into the
        // service intent.
        MedicationAlarm medicationAlarm = intent.getParcelableExtra("alarm");

        Intent in = new Intent(getApplicationContext(), AlarmViewActivity.class);
        in.putExtra("alarm", medicationAlarm);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context rather than from an activity.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(in);
        // Releases the wake lock taken by startWakefulService once the activity has been started,
        // so the device stays awake until then.
        MedicationAlarmReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(MedicationAlarm medicationAlarm) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainPatientActivity.class), 0);

        // The vibrate pattern alternates wait and vibrate times: wait 500 ms, then four 500 ms
        // pulses separated by 500 ms gaps, ending on a pause.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle("Medication Alert")
                        .setSound(medicationAlarm.getSound())
                        .setVibrate(new long[]{500,500,500,500,500,500,500,500,500})
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(medicationAlarm.getMedicationName()))
                        .setContentText(medicationAlarm.getMedicationName());

        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();
        // The fixed NOTIFICATION_ID means each new alert replaces the previous one instead of
        // stacking.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
