/*
 * Simulates the device side of medication alarms and checks what the patient's Schedule tab stores
 * and schedules. A ContentProvider registered under the media authority serves two alarm sounds,
 * and every MediaPlayer created is collected so a test can inspect the newest one. `stored` reads
 * alarms back from App.storage, and `scheduled` reads the pending intents held by the shadow
 * AlarmManager, so each step can compare both sides. `addAlarm` and `saveAlarm` pause and resume
 * home around the add screen, and `ring` fires a set alarm through the scheduling service to open
 * its ringing screen.
 */
package com.welnonia.miqarerx.patientapp;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;

import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.AppTest;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.SignInActivity;
import com.welnonia.miqarerx.modules.patient.activity.AddAlarmActivity;
import com.welnonia.miqarerx.modules.patient.activity.AlarmViewActivity;
import com.welnonia.miqarerx.modules.patient.activity.MainPatientActivity;
import com.welnonia.miqarerx.modules.patient.fragment.PatientScheduleFragment;
import com.welnonia.miqarerx.modules.patient.model.MedicationAlarm;
import com.welnonia.miqarerx.modules.patient.scheduler.MedicationsBootReceiver;
import com.welnonia.miqarerx.modules.patient.scheduler.MedicationsSchedulingService;

import androidx.test.runner.intent.IntentMonitorRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.welnonia.miqarerx.patientapp.PatientAppTest.drawer;
import static com.welnonia.miqarerx.patientapp.PatientAppTest.rows;
import static com.welnonia.miqarerx.patientapp.PatientAppTest.tab;
import static com.welnonia.miqarerx.patientapp.PatientAppTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The medication schedule: alarms kept on the Schedule tab, set with the AlarmManager, ringing in
 * AlarmViewActivity and set again after a reboot. The device's part is played here: its alarm
 * sounds (MediaStore's audio as RingtoneManager reads it), the media MediaPlayer plays, the firing
 * of alarms and the boot broadcast.
 */
public class PatientScheduleTest extends AppTest {

    /** The device's alarm sounds, answering RingtoneManager's and Ringtone's MediaStore queries. */
    public static class Sounds extends ContentProvider {
        /**
         * The two titles give two sounds, with ids 1 and 2, at spinner positions 0 and 1.
         */
        static final String[] TITLES = {"Beep", "Chimes"};

        static Uri uri(int i) {
            // Sound i lives at row id i + 1, so uri(1) ends in "/2"; `stored` shows that last
            // segment as the sound number.
            return Uri.parse("content://media/internal/audio/media/" + (i + 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < TITLES.length; i++) {
                // Only a query on one sound's URI or on the whole audio table gets rows; any other
                // URI gets an empty cursor carrying the requested columns.
                if (!uri.equals(uri(i)) && !uri.toString().equals("content://media/internal/audio/media")) continue;
                Object[] row = new Object[projection.length];
                // Each requested column is filled by name: "_id" gets the row id, a column given
                // in double quotes gets its own text with the quotes removed, and any other column
                // gets the title, so a projection {"_id", "title"} yields (1, "Beep") for the
                // first sound.
                for (int k = 0; k < row.length; k++)
                    row[k] = projection[k].equals("_id") ? i + 1 : projection[k].startsWith("\"")
                            ? projection[k].replace("\"", "") : TITLES[i];
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A device with no alarm sounds. */
    public static class NoSounds extends Sounds {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns no rows, so the alarm screen finds no sounds to offer.
            return new MatrixCursor(projection);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void device() {
        // The provider takes the media authority, so the app's sound lookups reach it in place of
        // the platform's media store.
        Robolectric.setupContentProvider(Sounds.class, "media");
        for (int i = 0; i < Sounds.TITLES.length; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Sounds.uri(i)), new ShadowMediaPlayer.MediaInfo());
        // Every player the app creates is recorded in order, so the last element is the most
        // recently created player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarms set with the AlarmManager: medication and time of each. */
    private List<String> scheduled() {
        List<String> set = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            // Each scheduled PendingIntent carries a bundle extra "alarm" holding the
            // MedicationAlarm parcelable also under "alarm".
            MedicationAlarm alarm = shadowOf(a.operation).getSavedIntent().getBundleExtra("alarm").getParcelable("alarm");
            // Hour and minute are printed unpadded, so 08:00 reads "8:0".
            set.add(alarm.getMedicationName() + " " + alarm.getHour() + ":" + alarm.getMinute());
        }
        return set;
    }

    /** The stored alarms: medication, time, repeat, sound number and on/off. */
    private static List<String> stored() {
        List<String> list = new ArrayList<>();
        // The stored sound shows as its URI's last segment, so sound position 0 reads "1" and the
        // default sound reads "alarm_alert".
        for (MedicationAlarm a : App.storage.loadAlarms())
            list.add(a.getMedicationName() + " " + a.getHour() + ":" + a.getMinute() + " " + a.getRepeatType() + " "
                    + a.getSound().getLastPathSegment() + (a.isEnabled() ? " on" : " off"));
        return list;
    }

    private static ListView schedule(ActivityController<MainPatientActivity> home) {
        return (ListView) tab(home.get(), PatientScheduleFragment.class).getView().findViewById(R.id.schedule_list);
    }

    private static List<String> medications(ActivityController<MainPatientActivity> home) {
        return tab(home.get(), PatientScheduleFragment.class).getArguments().getStringArrayList("medications");
    }

    /** Fills the alarm screen's medication, repeat and sound (positions) and time, saves, and returns home. */
    private static void saveAlarm(ActivityController<MainPatientActivity> home, int medication, int repeat, int sound,
                                  int hour, int minute) {
        AddAlarmActivity add = next(home.get(), AddAlarmActivity.class);
        // A negative position leaves that spinner at whatever the screen chose, which is how an
        // edited alarm keeps its medication, repeat and sound.
        if (medication >= 0) select(add, R.id.medications_spinner, medication);
        if (repeat >= 0) select(add, R.id.repeat_type_spinner, repeat);
        if (sound >= 0) select(add, R.id.sound_spinner, sound);
        TimePicker time = (TimePicker) add.findViewById(R.id.alarm_time_picker);
        time.setHour(hour);
        time.setMinute(minute);
        tapMenu(add, R.id.save_action);
        assertTrue(add.isFinishing());
        // Resuming home mirrors its return once the add screen finishes, and idling lets it reload
        // the schedule before callers read it.
        home.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addAlarm(ActivityController<MainPatientActivity> home, int medication, int repeat, int sound,
                                 int hour, int minute) {
        tapMenu(home.get(), R.id.add_action);
        // Home is paused after the add action, as it would be when the add screen covers it, so
        // the matching resume in `saveAlarm` looks like a return.
        home.pause();
        saveAlarm(home, medication, repeat, sound, hour, minute);
    }

    @Test
    public void scheduleAddTwoTurnOneOffRebootEditAndDelete() {
        ActivityController<MainPatientActivity> home = PatientAppTest.home();
        drawer(home.get(), R.id.schedule_item);
        List<String> meds = medications(home);
        // Arguments are medication, repeat, sound, hour and minute; repeat positions 1 and 2 are
        // stored as "Every Day" and "Every Week".
        addAlarm(home, 0, 1, 0, 8, 0);
        addAlarm(home, 1, 2, 1, 21, 30);
        ListView list = schedule(home);
        assertEquals(List.of("08:00 AM | " + meds.get(0), "09:30 PM | " + meds.get(1)),
                rows(list, R.id.time_text_view, R.id.medication_name_text_view));
        assertEquals(List.of(meds.get(0) + " 8:0 Every Day 1 on", meds.get(1) + " 21:30 Every Week 2 on"), stored());
        assertEquals(2, scheduled().size());

        // The switch tap on the first row turns that alarm off, both in storage and in the
        // AlarmManager.
        tap(list.getChildAt(0).findViewById(R.id.enable_alarm_switch));
        assertEquals(meds.get(0) + " 8:0 Every Day 1 off", stored().get(0));
        // Only the enabled alarm remains set with the AlarmManager.
        assertEquals(List.of(meds.get(1) + " 21:30"), scheduled());

        // The device restarts: its alarms are gone, and the boot broadcast reaches the enabled receiver.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        // The boot receiver must be enabled in the package manager, since a disabled component
        // would not receive the broadcast.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, MedicationsBootReceiver.class)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // After the reboot, only the enabled alarm is set again; the one switched off stays
        // unscheduled.
        assertEquals(List.of(meds.get(1) + " 21:30"), scheduled());

        tapMenu(home.get(), R.id.edit_action);
        shadowOf(Looper.getMainLooper()).idle();
        // In edit mode a row tap opens the alarm screen for that alarm, here the second one.
        tapRow(list, 1);
        home.pause();
        // Only the time changes, so the stored medication, repeat and sound must survive the edit.
        saveAlarm(home, -1, -1, -1, 21, 45);
        assertEquals(meds.get(1) + " 21:45 Every Week 2 on", stored().get(1));
        // The edited alarm replaces its old trigger rather than adding a second one.
        assertEquals(List.of(meds.get(1) + " 21:45"), scheduled());

        tapMenu(home.get(), R.id.edit_action);
        shadowOf(Looper.getMainLooper()).idle();
        // The delete icon exists in edit mode, and `tap` returning true confirms it took the
        // click.
        assertTrue(tap(list.getChildAt(0).findViewById(R.id.delete_alarm_image_view)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(meds.get(1) + " 21:45 Every Week 2 on"), stored());
        assertEquals(List.of("09:45 PM | " + meds.get(1)), rows(list, R.id.time_text_view, R.id.medication_name_text_view));
        // Deleting the alarm that was off leaves the AlarmManager as it was.
        assertEquals(List.of(meds.get(1) + " 21:45"), scheduled());
    }

    /** An alarm rings at the next time its hour and minute come, on the minute: tomorrow once today's has passed. */
    @Test
    public void alarmsAreSetForTheNextTimeTheirMinuteComes() {
        TimeZone zone = TimeZone.getDefault();
        // The phone's clock shows 12:00.
        TimeZone.setDefault(new SimpleTimeZone((int) (720 - System.currentTimeMillis() / 60000 % 1440) * 60000, "noon"));
        try {
            ActivityController<MainPatientActivity> home = PatientAppTest.home();
            drawer(home.get(), R.id.schedule_item);
            addAlarm(home, 0, 0, 0, 6, 40);
            addAlarm(home, 1, 0, 0, 18, 40);
            Calendar morning = Calendar.getInstance(), evening = Calendar.getInstance();
            // Calendar is lenient, so day + 1 rolls into the next month or year; 06:40 has already
            // passed at noon, so its alarm belongs tomorrow, while 18:40 is still ahead today.
            morning.set(morning.get(Calendar.YEAR), morning.get(Calendar.MONTH), morning.get(Calendar.DAY_OF_MONTH) + 1, 6, 40, 0);
            evening.set(evening.get(Calendar.YEAR), evening.get(Calendar.MONTH), evening.get(Calendar.DAY_OF_MONTH), 18, 40, 0);
            List<Long> triggers = new ArrayList<>();
            for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) triggers.add(a.getTriggerAtMs());
            // Calendar.set leaves the current milliseconds, so both expected times are cut to the
            // whole second; a set is used because the scheduling order is not checked.
            assertEquals(Set.of(morning.getTimeInMillis() / 1000 * 1000, evening.getTimeInMillis() / 1000 * 1000), Set.copyOf(triggers));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A switch turned off still shows off when its row is drawn again (the edit icon, twice). */
    @Test
    public void aSwitchedOffAlarmShowsOffWhenItsRowIsDrawnAgain() {
        ActivityController<MainPatientActivity> home = PatientAppTest.home();
        drawer(home.get(), R.id.schedule_item);
        addAlarm(home, 0, 1, 0, 8, 0);
        addAlarm(home, 1, 1, 0, 9, 0);
        ListView list = schedule(home);
        // The row is taken from the rows on screen, so the switch tapped is the one the list
        // draws.
        tap(shownRow(list, 1).findViewById(R.id.enable_alarm_switch));
        tapMenu(home.get(), R.id.edit_action);
        // Pressing the edit action twice turns edit mode on and off again, which makes the list
        // draw its rows again.
        tapMenu(home.get(), R.id.edit_action);
        assertFalse(((Switch) shownRow(list, 1).findViewById(R.id.enable_alarm_switch)).isChecked());
        assertTrue(stored().get(1).endsWith(" off"));
    }

    /** A device without alarm sounds: the alarm screen opens and sets the alarm with the default alarm sound. */
    @Test
    public void withNoAlarmSoundsAnAlarmTakesTheDefaultAlarmSound() {
        // The no-sounds provider replaces the one set up in `device`, so the add screen opens with
        // an empty sound list.
        Robolectric.setupContentProvider(NoSounds.class, "media");
        ActivityController<MainPatientActivity> home = PatientAppTest.home();
        drawer(home.get(), R.id.schedule_item);
        // The sound position is -1 because the spinner has nothing to select.
        addAlarm(home, 0, 1, -1, 8, 0);
        assertEquals(List.of(medications(home).get(0) + " 8:0 Every Day alarm_alert on"), stored());
        assertEquals(List.of(medications(home).get(0) + " 8:0"), scheduled());
    }

    /** The alarm screen's preview player is freed once the screen, left with back, is gone. */
    @Test
    public void theAlarmScreensPreviewPlayerIsFreedWhenTheScreenIsGone() {
        ActivityController<MainPatientActivity> home = PatientAppTest.home();
        drawer(home.get(), R.id.schedule_item);
        tapMenu(home.get(), R.id.add_action);
        ActivityController<AddAlarmActivity> add = shown(home.get(), AddAlarmActivity.class);
        // The newest player at this point is the one the add screen created for previewing sounds.
        MediaPlayer player = players.get(players.size() - 1);
        select(add.get(), R.id.sound_spinner, 1);
        // Selecting a sound starts its preview playing.
        assertTrue(player.isPlaying());
        add.get().onBackPressed();
        assertTrue(add.get().isFinishing());
        add.pause().stop().destroy();
        // END is MediaPlayer's state after release, so the player is freed only when the activity
        // is destroyed, not when it finishes.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** Fires the first alarm set, as the AlarmManager does, and returns the alarm screen it opens. */
    private ActivityController<AlarmViewActivity> ring() throws Exception {
        // Sending the first scheduled PendingIntent does what the AlarmManager does when the
        // alarm's time comes.
        alarmManager().getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        // Other services may have been started too, so started services are skipped until the
        // scheduling service's intent is found.
        while (!service.getComponent().getClassName().equals(MedicationsSchedulingService.class.getName()))
            service = shadowOf(app).getNextStartedService();
        // The service is built with the intent from the alarm, then created and given one start
        // command with flags 0 and start id 1.
        Robolectric.buildService(MedicationsSchedulingService.class, service).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The alarm screen is built from the activity intent the service started and taken through
        // setup, so it is resumed and visible.
        return Robolectric.buildActivity(AlarmViewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** A fired alarm keeps the phone awake until its screen is started, and rings until cancelled or left with back. */
    @Test
    public void aFiredAlarmRingsWithItsMedicationAndSoundUntilCancelledOrLeft() throws Exception {
        ActivityController<MainPatientActivity> home = PatientAppTest.home();
        drawer(home.get(), R.id.schedule_item);
        addAlarm(home, 1, 1, 1, 7, 30);
        List<Boolean> awake = new ArrayList<>();
        // The callback runs for each intent the monitor sees and records whether the latest wake
        // lock is held at that moment.
        IntentMonitorRegistry.getInstance().addIntentCallback(intent -> awake.add(ShadowPowerManager.getLatestWakeLock().isHeld()));

        ActivityController<AlarmViewActivity> ring = ring();
        // Exactly one intent was seen, with the wake lock held; by the time the service returns it
        // has been released.
        assertEquals(List.of(true), awake);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(medications(home).get(1), text(ring.get(), R.id.medication_name_text_view));
        MediaPlayer player = players.get(players.size() - 1);
        // The ringing player plays the alarm's chosen sound, position 1 with id 2.
        assertEquals(DataSource.toDataSource(app, Sounds.uri(1)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying() && player.isLooping());
        click(ring.get(), R.id.cancel_button);
        // Cancel stops the sound and finishes the screen, and the player is released only when the
        // activity is destroyed.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertTrue(ring.get().isFinishing());
        ring.pause().stop().destroy();
        // END means the player was released along with the destroyed screen.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // The next day's ring, left with the back button.
        ring = ring();
        // Each ring creates a new player, so the newest one belongs to this second screen.
        player = players.get(players.size() - 1);
        ring.get().onBackPressed();
        ring.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void scrollingTheScheduleLeavesEveryAlarmsSwitchAsItWas() {
        ArrayList<MedicationAlarm> alarms = new ArrayList<>();
        // Twelve alarms run hourly from 8:00 to 19:00, and only the first six are enabled, so rows
        // alternate between on and off once the list scrolls.
        for (int i = 0; i < 12; i++)
            alarms.add(new MedicationAlarm(8 + i, 0, "Medication " + i, i < 6, Sounds.uri(0), "Never"));
        SignInActivity signIn = signIn(LoginCredentials.PATIENT_1);
        // Alarms the patient had set before.
        App.storage.saveAlarm(alarms);
        // The stored alarms are captured before the list binds any row, as the baseline that
        // scrolling must keep.
        List<String> before = stored();
        waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        ActivityController<MainPatientActivity> home = PatientAppTest.shown(signIn);
        drawer(home.get(), R.id.schedule_item);

        ListView list = schedule(home);
        // Fewer than twelve rows fit on screen, so scrolling has to reuse row views.
        assertTrue(list.getLastVisiblePosition() < 11);
        // Scrolling by six row heights brings rows with a different switch state into recycled
        // views.
        list.scrollListBy(list.getChildAt(0).getHeight() * 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getFirstVisiblePosition() > 0);
        // Storage must be unchanged, so binding a reused row must not trigger a switch change that
        // saves.
        assertEquals(before, stored());
    }
}
