package com.welnonia.miqarerx.modules.patient.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.modules.patient.model.MedicationAlarm;

/**
 * Re-arms the stored medication alarms after a reboot, which clears every AlarmManager alarm.
 * MedicationAlarmReceiver enables this receiver when it sets an alarm and disables it when it
 * cancels one; only the alarms saved as enabled are set again.
 */
public class MedicationsBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            MedicationAlarmReceiver medicationAlarmReceiver = new MedicationAlarmReceiver();
            for (MedicationAlarm medicationAlarm : App.storage.loadAlarms()) {
                if (medicationAlarm.isEnabled()) {
                    medicationAlarmReceiver.setAlarm(context, medicationAlarm);
                }
            }
        }
    }
}
