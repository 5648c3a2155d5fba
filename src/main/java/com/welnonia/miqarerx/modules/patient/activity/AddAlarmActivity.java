/*
 * Lets a patient create, edit or delete a medication alarm by choosing a medication, repeat type,
 * alarm sound and time. onCreate reads the medication names from the request extra and builds the
 * spinners. When patient_modified is set it enters edit mode, taking the old alarm and its list
 * index from the alarm and id extras. Saving builds a MedicationAlarm, stores the updated list
 * through App.storage and schedules the alarm through MedicationAlarmReceiver. The sound spinner
 * plays a preview through one shared MediaPlayer.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;
import com.welnonia.miqarerx.modules.patient.model.MedicationAlarm;
import com.welnonia.miqarerx.modules.patient.scheduler.MedicationAlarmReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddAlarmActivity extends BaseActivity {

    private Spinner medicationsSpinner;
    private Spinner repeatTypeSpinner;
    private TimePicker timePicker;
    private Spinner soundsSpinner;
    private String[] repeatTypes;

    private Uri[] alarms;
    private Cursor alarmsCursor;
    private MediaPlayer player;
    /**
     * Spinners fire onItemSelected once after their adapter is set. This flag swallows that first
     * call, so opening the screen plays no sound.
     */
    private boolean playedFirst = true;
    private ArrayList<String> medications;
    private MedicationAlarmReceiver medicationAlarmReceiver = new MedicationAlarmReceiver();
    private View delete;
    private MedicationAlarm oldAlarm;
    /**
     * -1 marks a new alarm; any other value is the index in the stored alarm list that saveAlarm
     * replaces.
     */
    private int position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_alarm);
        setTitle("Medication Schedule");
        showBackButton();
        Intent in = getIntent();
        medications = in.getStringArrayListExtra("request");
        setUpUi();
        if (in.getBooleanExtra("patient_modified", false)) {
            oldAlarm = in.getParcelableExtra("alarm");
            // The old alarm's time, medication, repeat and sound are shown for editing.
            timePicker.setCurrentHour(oldAlarm.getHour());
            timePicker.setCurrentMinute(oldAlarm.getMinute());
            medicationsSpinner.setSelection(medications.indexOf(oldAlarm.getMedicationName()));
            repeatTypeSpinner.setSelection(Arrays.asList(repeatTypes).indexOf(oldAlarm.getRepeatType()));
            soundsSpinner.setSelection(Arrays.asList(alarms).indexOf(oldAlarm.getSound()));
            delete.setVisibility(View.VISIBLE);
            position = in.getIntExtra("id", -1);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the alarm from storage and cancels its schedule before closing, so
                    // it neither reappears nor fires.
                    App.storage.deleteAlarm(oldAlarm);
                    medicationAlarmReceiver.cancelAlarm(getApplicationContext(), oldAlarm);
                    finish();
                }
            });
        }
    }

    private void setUpUi() {
        medicationsSpinner = (Spinner) findViewById(R.id.medications_spinner);
        repeatTypeSpinner = (Spinner) findViewById(R.id.repeat_type_spinner);
        soundsSpinner = (Spinner) findViewById(R.id.sound_spinner);
        timePicker = (TimePicker) findViewById(R.id.alarm_time_picker);
        delete = findViewById(R.id.delete_frame);
        setUpSpinners();
    }

    private void setUpSpinners() {
        soundsSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, getAlarmSounds()));
        // Creating the player up front keeps it non-null for the preview listener, onPause and
        // onDestroy; it loads a sound only when one is picked.
        player = new MediaPlayer();
        soundsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!playedFirst) {
                    if (player.isPlaying()) player.stop();
                    try {
                        // reset returns the player to its idle state so a new data source can be
                        // set; prepare then loads it synchronously before start.
                        player.reset();
                        player.setDataSource(getApplicationContext(), alarms[i]);
                        player.prepare();
                        player.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    playedFirst = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        repeatTypes = getResources().getStringArray(R.array.repeat_type);
        repeatTypeSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, repeatTypes));
        medicationsSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, medications));
    }

    /**
     * Fills alarms and the returned titles in parallel from the alarm ringtone cursor, so title i
     * in the spinner plays alarms[i]. The cursor starts before its first row, so for a device with
     * three sounds moveToNext visits rows 0, 1 and 2, giving alarms and titles of length three.
     * When the cursor has no rows, the default alarm sound is the one entry.
     */
    public ArrayList<String> getAlarmSounds() {
        RingtoneManager ringtoneMgr = new RingtoneManager(this);

        ringtoneMgr.setType(RingtoneManager.TYPE_ALARM);

        // Kept in a field so onDestroy can close it.
        alarmsCursor = ringtoneMgr.getCursor();
        int alarmsCount = alarmsCursor.getCount();
        if (alarmsCount == 0 && !alarmsCursor.moveToFirst()) {
            alarms = new Uri[] {RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)};
            return new ArrayList<>(Arrays.asList("Default"));
        }

        alarms = new Uri[alarmsCount];
        ArrayList<String> titles = new ArrayList<>();
        while (!alarmsCursor.isAfterLast() && alarmsCursor.moveToNext()) {
            int currentPosition = alarmsCursor.getPosition();
            alarms[currentPosition] = ringtoneMgr.getRingtoneUri(currentPosition);
            titles.add(ringtoneMgr.getRingtone(currentPosition).getTitle(getApplicationContext()));
        }
        return titles;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.save_alarm_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_action:
                saveAlarm();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the alarm from the current picker time and spinner positions. These index
     * medications, alarms and repeatTypes directly because each spinner's adapter was built from
     * that same list or array. A new alarm is appended to the loaded list. An edited one first
     * cancels the old schedule so it cannot still fire, then replaces the entry at position.
     */
    private void saveAlarm() {
        if (position == -1) {
            MedicationAlarm medicationAlarm = new MedicationAlarm(timePicker.getCurrentHour(),
                    timePicker.getCurrentMinute(),
                    medications.get(medicationsSpinner.getSelectedItemPosition()),
                    true,
                    alarms[soundsSpinner.getSelectedItemPosition()],
                    repeatTypes[repeatTypeSpinner.getSelectedItemPosition()]
            );
            ArrayList<MedicationAlarm> medicationAlarms = App.storage.loadAlarms();
            medicationAlarms.add(medicationAlarm);
            App.storage.saveAlarm(medicationAlarms);
            medicationAlarmReceiver.setAlarm(this, medicationAlarm);
        } else {
            medicationAlarmReceiver.cancelAlarm(getApplicationContext(), oldAlarm);
            List<MedicationAlarm> medicationAlarms = App.storage.loadAlarms();
            MedicationAlarm medicationAlarm = new MedicationAlarm(timePicker.getCurrentHour(),
                    timePicker.getCurrentMinute(),
                    medications.get(medicationsSpinner.getSelectedItemPosition()),
                    true,
                    alarms[soundsSpinner.getSelectedItemPosition()],
                    repeatTypes[repeatTypeSpinner.getSelectedItemPosition()]
            );
            medicationAlarms.set(position, medicationAlarm);
            medicationAlarmReceiver.setAlarm(getApplicationContext(), medicationAlarm);
            App.storage.saveAlarm(medicationAlarms);
        }
        finish();
    }

    @Override
    public void onPause() {
        // Stops any preview still sounding when the screen leaves the foreground.
        if (player.isPlaying()) player.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor from getAlarmSounds stays open while the activity lives and is closed here,
        // and the preview player is freed.
        if (alarmsCursor != null) alarmsCursor.close();
        player.release();
    }
}
