/*
 * Signs in with PATIENT_1 credentials and drives the patient home screen through its tabs, side
 * drawer, options menu and list rows, checking titles, pages and texts against the test server's
 * data. `home` and `shown` give every test a home screen whose drawer is visible, and `tab`,
 * `drawer`, `text` and `rows` are package-level helpers that PatientScheduleTest reuses.
 * Sub-screens are reached with `next`, and results that the system would deliver are passed back
 * with `receiveResult`. Some tests end by reading the server's stored JSON or sent mail to confirm
 * that changes reached it.
 */
package com.welnonia.miqarerx.patientapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.AppTest;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.SignInActivity;
import com.welnonia.miqarerx.adapters.PatientMedicationAdapterSticky;
import com.welnonia.miqarerx.fragments.PatientMedicationFragment;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.modules.patient.activity.AddVitalsActivity;
import com.welnonia.miqarerx.modules.patient.activity.DiagnoseDetailsActivity;
import com.welnonia.miqarerx.modules.patient.activity.FilterVitalsActivity;
import com.welnonia.miqarerx.modules.patient.activity.MainPatientActivity;
import com.welnonia.miqarerx.modules.patient.activity.PasswordActivity;
import com.welnonia.miqarerx.modules.patient.activity.PatientAccountEditActivity;
import com.welnonia.miqarerx.modules.patient.activity.PatientAddAllergyActivity;
import com.welnonia.miqarerx.modules.patient.activity.PatientAllergiesActivity;
import com.welnonia.miqarerx.modules.patient.activity.PatientDiagnosesActivity;
import com.welnonia.miqarerx.modules.patient.activity.PatientMedicationDetailsActivity;
import com.welnonia.miqarerx.modules.patient.activity.PaymentMethodActivity;
import com.welnonia.miqarerx.modules.patient.activity.RefillRequestActivity;
import com.welnonia.miqarerx.modules.patient.activity.ResetPasswordActivity;
import com.welnonia.miqarerx.modules.patient.fragment.MyProfileFragment;
import com.welnonia.miqarerx.modules.patient.fragment.PatientMyVitalsFragment;
import com.welnonia.miqarerx.modules.patient.fragment.PatientNotificationFragment;
import com.welnonia.miqarerx.modules.patient.fragment.PatientScheduleFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The patient's own app, signed in as Maria Lopez (patient 101): home tabs and drawer, medication
 * details, notifications, vitals, allergies, diagnoses, account and password reset.
 */
public class PatientAppTest extends AppTest {

    /** Signs in as the patient and returns her home once her record has arrived. */
    static ActivityController<MainPatientActivity> home() {
        // The sign-in request completes asynchronously; until the activity has queued its next
        // start there is nothing for `shown` to build.
        SignInActivity signIn = signIn(LoginCredentials.PATIENT_1);
        waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        // The returned controller is what lets callers such as PatientScheduleTest pause and
        // resume the home screen.
        return shown(signIn);
    }

    /** Builds the home screen the given activity started and waits for the record. */
    static ActivityController<MainPatientActivity> shown(Activity from) {
        ActivityController<MainPatientActivity> home = shown(from, MainPatientActivity.class);
        // The drawer layout is checked, rather than the activity merely being created, because the
        // tests read record data right after this returns.
        waitFor(() -> home.get().findViewById(R.id.drawer_layout).getVisibility() == View.VISIBLE);
        return home;
    }

    /**
     * Finds a home page's fragment by class among those attached to the support fragment manager;
     * when more than one matches, the first in that list wins.
     */
    static <T extends Fragment> T tab(MainPatientActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        // Failing with the requested class in the message shows which page was not attached.
        throw new AssertionError(type);
    }

    static void drawer(Activity home, int item) {
        openSideMenu(home);
        NavigationView navigation = home.findViewById(R.id.navigation);
        // performIdentifierAction would run even a hidden or disabled item, so the assertion makes
        // the test fail where a user could not tap the entry.
        assertTrue(navigation.isShown() && navigation.getMenu().findItem(item).isVisible() && navigation.getMenu().findItem(item).isEnabled());
        navigation.getMenu().performIdentifierAction(item, 0);
        // One second lets the drawer close and the chosen page or activity start before callers
        // check the result.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static String text(View root, int id) {
        // The cast also accepts EditText, which extends TextView, so edit fields are read the same
        // way.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The texts of a list's rows, one string per row from the given text views. */
    static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no recycled view, so rows scrolled off
            // screen are included and every row gets a freshly bound view.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder s = new StringBuilder();
            // Row texts are joined with " | " and no leading separator, so ids (type, value) give
            // "Weight | 70 kg"; with no ids every row is an empty string.
            for (int id : ids) s.append(s.length() == 0 ? "" : " | ").append(text(row, id));
            rows.add(s.toString());
        }
        return rows;
    }

    @Test
    public void homeTabsDrawerEntriesAndLogout() {
        MainPatientActivity home = home().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        // Home opens on the last page, index 4, the profile.
        assertEquals(4, pager.getCurrentItem());
        assertEquals("My Profile", home.getTitle());
        assertEquals("Maria Lopez", text(tab(home, MyProfileFragment.class).getView(), R.id.patient_name_text_view));

        // The titles are indexed like the pages, so position i in this array is the expected title
        // after tab i is tapped.
        String[] titles = {home.getString(R.string.my_medications), "Schedule", "Notifications", "My Vitals", "My Profile"};
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabLayout);
        for (int i = 0; i < titles.length; i++) {
            tapTab(tabs, i);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // A frame drawn after the page's slide has run, as the screen would draw it.
            View root = home.getWindow().getDecorView();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            assertEquals(i, pager.getCurrentItem());
            assertEquals(titles[i], home.getTitle());
        }
        // The drawer items are listed in page order, so drawer item i must land on the same page
        // and title as tab i.
        int[] items = {R.id.my_medication_item, R.id.schedule_item, R.id.notifications_item, R.id.my_vitals_item,
                R.id.my_health_profile_item};
        for (int i = 0; i < items.length; i++) {
            drawer(home, items[i]);
            assertEquals(i, pager.getCurrentItem());
            assertEquals(titles[i], home.getTitle());
        }

        drawer(home, R.id.my_account_item);
        assertEquals("Maria Lopez", text(next(home, PatientAccountEditActivity.class), R.id.patient_name_edit_text));
        drawer(home, R.id.security_item);
        assertEquals(home.getString(R.string.password_title), next(home, PasswordActivity.class).getTitle());
        drawer(home, R.id.payment_item);
        assertEquals(home.getString(R.string.payment_method), next(home, PaymentMethodActivity.class).getTitle());

        // Logging out first shows a confirmation dialog, found by its tag, and nothing happens
        // until its right button is tapped.
        drawer(home, R.id.logout_action);
        ConfirmDialogFragment confirm = (ConfirmDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(ConfirmDialogFragment.TAG);
        assertTrue(tap(confirm.getView().findViewById(R.id.btn_confirmation_right)));
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        next(home, SignInActivity.class);
        // After sign-out the app's content object must report no signed-in user, not just show the
        // sign-in screen.
        assertFalse(App.content.isSignedIn());
    }

    @Test
    public void medicationDetailsRefillAndScheduleShortcut() {
        ActivityController<MainPatientActivity> controller = home();
        MainPatientActivity home = controller.get();
        drawer(home, R.id.my_medication_item);
        ListView list = (ListView) tab(home, PatientMedicationFragment.class).getView().findViewById(R.id.list_view);
        int row = 0;
        while (!(list.getAdapter().getItem(row) instanceof PatientMedicationAdapterSticky.ListItem)) row++;
        tapRow(list, row);

        PatientMedicationDetailsActivity details = next(home, PatientMedicationDetailsActivity.class);
        MedReview.Item medication = details.getIntent().getParcelableExtra("medication");
        // The first medication row must be the same medication as the first name passed to the
        // schedule page, so both lists are ordered alike.
        assertEquals(tab(home, PatientScheduleFragment.class).getArguments().getStringArrayList("medications").get(0),
                medication.getDisplayedName());
        assertEquals(home.getString(R.string.medication_details), details.getTitle());
        click(details, R.id.request_refill_button);
        assertEquals("Refill Request", next(details, RefillRequestActivity.class).getTitle());

        tapMenu(details, R.id.schedule_action);
        // The schedule shortcut finishes the details screen and starts home again on page 1, the
        // Schedule tab.
        assertTrue(details.isFinishing());
        MainPatientActivity schedule = shown(details).get();
        assertEquals(1, ((ViewPager) schedule.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Schedule", schedule.getTitle());
    }

    @Test
    public void notificationsFromTheServerShowOnTheirTab() {
        MainPatientActivity home = home().get();
        drawer(home, R.id.notifications_item);
        ListView list = (ListView) tab(home, PatientNotificationFragment.class).getView()
                .findViewById(R.id.notifications_list_view);
        // Notifications are fetched after the tab shows, so the list starts empty and is polled
        // until rows arrive.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(List.of("Dr. Olivia Grant updated your Hypertension plan", "New diagnosis: Type 2 diabetes"),
                rows(list, R.id.txt_dated_content));
    }

    /** Adds a reading of the given kind through the add screen, filling the fields in order. */
    private static AddVitalsActivity addVital(MainPatientActivity home, int kind, int[] fields, String... values) {
        tapMenu(home, R.id.add_action);
        AddVitalsActivity add = next(home, AddVitalsActivity.class);
        select(add, R.id.vital_type_spinner, kind);
        // Fields and values are paired by index, so values needs at least as many entries as
        // fields.
        for (int i = 0; i < fields.length; i++) type(add, fields[i], values[i]);
        tapMenu(add, R.id.save_filter);
        // The add screen is returned even when saving failed, so callers can read field errors and
        // save again.
        return add;
    }

    private static void added(MainPatientActivity home, AddVitalsActivity add, ListView list) {
        waitFor(add::isFinishing);
        // The count is taken before the result is delivered, so the +1 awaited below is caused by
        // this result alone.
        int before = list.getAdapter().getCount();
        // The add screen's own intent stands in for the request, and the OK result is what makes
        // home reload its vitals list.
        shadowOf(home).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == before + 1);
    }

    @Test
    public void vitalsAddEachKindFilterAndList() {
        MainPatientActivity home = home().get();
        drawer(home, R.id.my_vitals_item);
        ListView list = (ListView) tab(home, PatientMyVitalsFragment.class).getView().findViewById(R.id.vitals_list_view);
        // The server holds four readings for this patient before anything is added.
        waitFor(() -> list.getAdapter().getCount() == 4);

        AddVitalsActivity add = addVital(home, 1, new int[] {R.id.pressure_sys_edit_text}, "120");
        // Saving with the diastolic field empty keeps the screen open with an error on that field
        // instead of finishing.
        assertEquals(home.getString(R.string.empty_field), error(add, R.id.pressure_dia_edit_text));
        type(add, R.id.pressure_dia_edit_text, "80");
        tapMenu(add, R.id.save_filter);
        added(home, add, list);

        added(home, addVital(home, 0, new int[] {R.id.blood_glucose_value}, "6.1"), list);
        added(home, addVital(home, 2, new int[] {R.id.heart_rate_edit_text}, "72"), list);
        // A lone "." is typed into height so that the next calculation has an invalid height to
        // reject.
        add = addVital(home, 3, new int[] {R.id.weight_edit_text, R.id.height_edit_text}, "154", ".");
        select(add, R.id.height_spinner, 1);
        click(add, R.id.calculate_ibm_button);
        // A lone decimal point is no height; a comma separates the decimals as a point does.
        assertEquals(home.getString(R.string.empty_field), error(add, R.id.height_edit_text));
        type(add, R.id.height_edit_text, "5,75");
        click(add, R.id.calculate_ibm_button);
        // A comma in "5,75" is accepted as the decimal separator, and the BMI is shown with two
        // decimals.
        assertEquals("22.76", text(add, R.id.ibm_result_edit_text));
        tapMenu(add, R.id.save_filter);
        added(home, add, list);
        added(home, addVital(home, 4, new int[] {R.id.pt_edit_text, R.id.inr_edit_text}, "12", "1.1"), list);
        added(home, addVital(home, 5, new int[] {R.id.sterps_edit_text}, "8000"), list);
        added(home, addVital(home, 6, new int[] {R.id.weight_value}, "70"), list);

        List<String> shown = rows(list, R.id.type_text_view, R.id.value_text_view);
        // The newest reading comes first, so these seven rows appear in reverse order of adding;
        // the PT / INR value keeps a trailing space.
        assertEquals(List.of("Weight | 70 kg", "Steps per day | 8000 Steps", "PT / INR | 12 / 1.1 ",
                "BMI | 22.76 kg/m\u00B2", "Heart rate | 72 BPM", "Blood glucose | 6.1 mmol/L",
                "Blood pressure | 120 / 80 mmHg"), shown.subList(0, 7));
        // Eleven rows means the seven added readings plus the four the list started with.
        assertEquals(11, shown.size());

        tapMenu(home, R.id.filter_action);
        FilterVitalsActivity filter = next(home, FilterVitalsActivity.class);
        // Clicking the weight and blood pressure frames sets these two kinds to be left out by the
        // filter.
        click(filter, R.id.weight_frame);
        click(filter, R.id.pressure_frame);
        tapMenu(filter, R.id.save_filter);
        assertTrue(filter.isFinishing());
        // The filter's result is delivered by hand, and the looper is idled so that home applies
        // it before the rows are read.
        shadowOf(home).receiveResult(filter.getIntent(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> filtered = rows(list, R.id.type_text_view);
        // Of the 11 rows, 4 are weight or blood pressure, so 7 remain after filtering.
        assertEquals(7, filtered.size());
        assertFalse(filtered.contains("Weight") || filtered.contains("Blood pressure"));
    }

    @Test
    public void allergiesListAddAndEdit() {
        MainPatientActivity home = home().get();
        click(home, R.id.allergies_frame);
        PatientAllergiesActivity allergies = next(home, PatientAllergiesActivity.class);
        ListView list = (ListView) allergies.findViewById(R.id.allergies_list_view);
        // The allergy list loads from the server, so the test polls until its two entries appear.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Peanuts", ((com.welnonia.miqarerx.models.Allergy) list.getAdapter().getItem(0)).getName());

        tapMenu(allergies, R.id.add_action);
        PatientAddAllergyActivity add = next(allergies, PatientAddAllergyActivity.class);
        click(add, R.id.btn_patient_allergy_save);
        // Saving with no name shows an error on the name field and keeps the screen open.
        assertEquals("Enter allergy name", error(add, R.id.edit_patient_allergy_name));
        type(add, R.id.edit_patient_allergy_name, "Latex");
        type(add, R.id.edit_patient_allergy_reaction, "Rash");
        tap(add.findViewById(R.id.radio_btn_patient_allergy_low));
        click(add, R.id.btn_patient_allergy_save);
        waitFor(add::isFinishing);
        // The OK result delivered to the allergy list makes it fetch again, which gives the third
        // row awaited next.
        shadowOf(allergies).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // Tapping an existing row reopens the add screen filled with that allergy, here the third
        // row.
        tapRow(list, 2);
        PatientAddAllergyActivity edit = next(allergies, PatientAddAllergyActivity.class);
        assertEquals("Penicillin", text(edit, R.id.edit_patient_allergy_name));
        assertEquals(R.id.radio_btn_patient_allergy_severe,
                ((RadioGroup) edit.findViewById(R.id.radio_group_patient_allergy_severity)).getCheckedRadioButtonId());
        type(edit, R.id.edit_patient_allergy_reaction, "Anaphylaxis");
        click(edit, R.id.btn_patient_allergy_save);
        waitFor(edit::isFinishing);

        List<String> stored = new ArrayList<>();
        // The server's stored allergies are read back to check that both the added one and the
        // edited one were saved.
        for (com.google.gson.JsonElement e : server().db.patient(101).getAsJsonArray("allergies")) {
            JsonObject a = e.getAsJsonObject();
            stored.add(a.get("name").getAsString() + " " + a.get("reaction").getAsString() + " " + a.get("severity").getAsString());
        }
        // Each entry is name, reaction and severity; the edited allergy keeps its severe severity
        // with its new reaction.
        assertEquals(List.of("Penicillin Anaphylaxis severe", "Peanuts Swelling moderate", "Latex Rash low"), stored);
    }

    @Test
    public void diagnosesListAndDetails() {
        MainPatientActivity home = home().get();
        click(home, R.id.diagnoses_frame);
        PatientDiagnosesActivity diagnoses = next(home, PatientDiagnosesActivity.class);
        ListView list = (ListView) diagnoses.findViewById(R.id.diagnoses_list_view);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Rows use the platform's text1 id, so each row is a single diagnosis name.
        assertEquals(List.of("Hypertension", "Type 2 diabetes"), rows(list, android.R.id.text1));

        tapRow(list, 1);
        // The details screen shows the second diagnosis, the one tapped.
        View details = next(diagnoses, DiagnoseDetailsActivity.class).getWindow().getDecorView();
        assertEquals("Type 2 diabetes", text(details, R.id.diagnose_name_text_view));
        assertEquals("Diagnosed Jan 20, 2026", text(details, R.id.diagnose_date_text_view));
        assertEquals("HbA1c below 7%", text(details, R.id.goal_text_view));
        assertEquals("Metformin, diet and exercise", text(details, R.id.plan_text_view));
        assertEquals("Active", text(details, R.id.status_text_view));
    }

    @Test
    public void accountEditTurnsTheFieldsOnAndOff() {
        MainPatientActivity home = home().get();
        tapMenu(home, R.id.edit_patient_action);
        PatientAccountEditActivity account = next(home, PatientAccountEditActivity.class);
        View name = account.findViewById(R.id.patient_name_edit_text);
        assertEquals("+16045550201", text(account, R.id.patient_phone_edit_text));
        assertEquals("patient1@mail.example", text(account, R.id.patient_email_edit_text));
        // Fields start read-only, so a profile cannot be changed until edit mode is turned on.
        assertFalse(name.isEnabled());
        // The edit action toggles the mode: each press switches the fields between enabled and
        // disabled.
        tapMenu(account, R.id.edit_action);
        assertTrue(name.isEnabled());
        tapMenu(account, R.id.edit_action);
        assertFalse(name.isEnabled());
    }

    @Test
    public void passwordResetFromThePasswordScreen() {
        MainPatientActivity home = home().get();
        drawer(home, R.id.security_item);
        PasswordActivity password = next(home, PasswordActivity.class);
        tapMenu(password, R.id.reset_password);
        ResetPasswordActivity reset = next(password, ResetPasswordActivity.class);
        type(reset, R.id.edit_login, "patient1@mail.example");
        click(reset, R.id.btn_reset_password);
        waitFor(reset::isFinishing);
        // The reset screen finishes and shows a toast once the request succeeds.
        assertEquals("Email with instructions has been sent", ShadowToast.getTextOfLatestToast());
        // The server's first sent mail must go to the address typed into the reset form.
        assertEquals("patient1@mail.example", server().mails().get(0).to);
    }
}
