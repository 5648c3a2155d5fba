/*
 * Drives the staff patient screens end to end against the test server: the list with
 * pull-to-refresh and search, the create and edit forms, and the detail screen's profile and
 * medications tabs. Each test reaches a screen through the list helpers and then acts on views by
 * resource id. Some tests change server records directly through patient(id), so a refresh can
 * only show the change by reloading. Asynchronous results are awaited with waitFor conditions
 * rather than asserted at once.
 */
package com.welnonia.miqarerx.patients;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.FacilityChooseActivity;
import com.welnonia.miqarerx.activities.MedicationDetailsActivity;
import com.welnonia.miqarerx.activities.PatientAllergyActivity;
import com.welnonia.miqarerx.activities.PatientCreateOrEditActivity;
import com.welnonia.miqarerx.activities.PatientDetailActivity;
import com.welnonia.miqarerx.activities.SignInActivity;
import com.welnonia.miqarerx.adapters.PatientMedicationAdapterSticky;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.models.MedReview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Patients for staff: the list, a new patient, editing one, and the detail screen's tabs. */
public class PatientsTest extends ClinicalTest {

    /**
     * Casts the adapter item at a row to the sticky adapter's ListItem and returns its medication;
     * a row holding another item type would throw ClassCastException.
     */
    static MedReview.Item medication(ListView list, int position) {
        return ((PatientMedicationAdapterSticky.ListItem) list.getAdapter().getItem(position)).getMedication();
    }

    /**
     * Checks that the list reloads on pull, that search narrows and clears, and that a row opens
     * its patient.
     */
    @Test
    public void listRefreshSearchAndOpen() throws Exception {
        ListView list = patients();
        Activity screen = (Activity) list.getContext();
        assertEquals("David Chen", row(list, 0));

        // Renames patient 106 on the server without touching the screen, so "Bob Johnson" in row 0
        // can only come from the pull-to-refresh reload.
        patient(106).getAsJsonObject("profile").addProperty("first_name", "Bob");
        pull(screen, R.id.swipe_container_content);
        // The reload finishes asynchronously, so the test polls the row until the new name
        // appears.
        waitFor(() -> row(list, 0).equals("Bob Johnson"));

        search(screen, R.id.menu_search_patients, "smith");
        waitFor(() -> list.getCount() == 2);
        assertEquals("John Smith", row(list, 0));
        assertEquals("Sarah Smith", row(list, 1));
        // A query that matches no name must empty the list rather than keep the previous two rows.
        search(screen, R.id.menu_search_patients, "nobody");
        waitFor(() -> list.getCount() == 0);

        // An empty query restores every patient: six rows, with Sarah Smith in the last row, index
        // 5.
        search(screen, R.id.menu_search_patients, "");
        waitFor(() -> list.getCount() == 6);
        assertEquals("Sarah Smith", text(detail(list, 5), R.id.txt_patient_name));
    }

    /** The tapped search result opens, not the patient in that row of the whole list. */
    @Test
    public void searchedPatientOpens() {
        ListView list = patients();
        search((Activity) list.getContext(), R.id.menu_search_patients, "brow");
        waitFor(() -> list.getCount() == 1);
        // In the filtered list Linda Brown is row 0, while row 0 of the full list is David Chen,
        // so the right name shows that the filtered row was used.
        assertEquals("Linda Brown", text(detail(list, 0), R.id.txt_patient_name));
    }

    /** Calling a patient asks for the phone permission: a refusal places no call, a grant places it. */
    @Test
    public void callingAPatientAsksForThePhonePermission() {
        PatientDetailActivity detail = detail(patients(), 1);
        assertEquals("John Smith", text(detail, R.id.txt_patient_name));
        click(detail, R.id.ll_patient_phone);
        // The right button of the confirmation dialog confirms the call and leads to the
        // permission request.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmation_right));
        // Refusing the permission must leave no started activity, which the next line checks.
        answerPermissions(detail, false);
        assertNull(shadowOf(detail).getNextStartedActivity());
        // A second attempt asks for the permission again, and this time the grant places the call.
        click(detail, R.id.ll_patient_phone);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmation_right));
        answerPermissions(detail, true);
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+16045550203", call.getDataString());
    }

    /** A connection problem's one-button dialog leaves the next dialogs as they are: calling still offers Cancel and Call. */
    @Test
    public void callAfterAConnectionProblemOffersBothButtons() {
        // With the server stopped, signing in fails and shows a one-button connection dialog.
        stopServer();
        ActivityController<SignInActivity> first = Robolectric.buildActivity(SignInActivity.class, new Intent()).setup();
        SignInActivity signIn = first.get();
        type(signIn, R.id.edit_login, LoginCredentials.DOCTOR.login);
        type(signIn, R.id.edit_password, LoginCredentials.DOCTOR.password);
        click(signIn, R.id.btn_login);
        // The dialog fragment is added asynchronously, so the test waits until it can be found by
        // its tag.
        waitFor(() -> signIn.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG) != null);
        tap(((DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG)).getDialog()
                .findViewById(R.id.btn_confirmation_left));
        assertTrue(signIn.isFinishing());
        // The sign-in activity is taken through pause, stop and destroy so it does not outlive
        // this part of the test.
        first.pause().stop().destroy();
        startServer();
        // After the server restarts, the call confirmation must still have a Cancel label on the
        // left and a visible right button.
        PatientDetailActivity detail = detail(patients(), 1);
        click(detail, R.id.ll_patient_phone);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Cancel", ((TextView) dialog.findViewById(R.id.btn_confirmation_left)).getText().toString());
        assertTrue(dialog.findViewById(R.id.btn_confirmation_right).isShown());
    }

    @Test
    public void createPatientWithAllergies() {
        ListView list = patients();
        Activity screen = (Activity) list.getContext();
        tapMenu(screen, R.id.menu_add);
        PatientCreateOrEditActivity form = open(screen, PatientCreateOrEditActivity.class);
        type(form, R.id.edit_profile_last_name, "Green");
        // "anna.green" is not a valid e-mail; the save step below relies on this to check the
        // e-mail error.
        type(form, R.id.edit_profile_email, "anna.green");
        type(form, R.id.edit_profile_phone, "+16045550299");
        tap(form.findViewById(R.id.radio_btn_profile_female));
        // Picks the address suggestion for "Birch", which fills the field with the full catalog
        // description.
        address(form, R.id.profile_patient, "Birch");
        assertEquals("910 Birch Crescent, Vancouver, BC", text(form, R.id.autocomplete_address));
        type(form, R.id.edit_patient_phn, "9123456799");
        ViewGroup allergies = (ViewGroup) form.findViewById(R.id.ll_patient_allergies);
        // Each pass opens the allergy screen from the form, saves one allergy and returns, so two
        // rows are added in order: Aspirin, then Iodine.
        for (String name : new String[] {"Aspirin", "Iodine"}) {
            tap(withText(form.getWindow().getDecorView(), "Add allergy"));
            PatientAllergyActivity allergy = open(form, PatientAllergyActivity.class);
            type(allergy, R.id.edit_patient_allergy_name, name);
            click(allergy, R.id.btn_patient_allergy_save);
            back(allergy);
        }
        // Child 1 is Iodine, the second allergy added; it gets the reaction Hives and the severity
        // severe.
        tap(allergies.getChildAt(1));
        PatientAllergyActivity edit = open(form, PatientAllergyActivity.class);
        type(edit, R.id.edit_patient_allergy_reaction, "Hives");
        tap(edit.findViewById(R.id.radio_btn_patient_allergy_severe));
        click(edit, R.id.btn_patient_allergy_save);
        back(edit);
        // Deleting child 0 removes Aspirin, so Iodine moves up to child 0 and is opened next.
        tap(allergies.getChildAt(0).findViewById(R.id.btn_patient_allergy_delete));
        tap(allergies.getChildAt(0));
        PatientAllergyActivity again = open(form, PatientAllergyActivity.class);
        assertEquals("Iodine Hives", text(again, R.id.edit_patient_allergy_name) + " " + text(again, R.id.edit_patient_allergy_reaction));
        // Leaves the allergy screen without saving, so the form keeps one allergy with its
        // reaction.
        again.onBackPressed();
        back(again);
        assertEquals(1, allergies.getChildCount());
        assertEquals("Hives", text(form, R.id.text_patient_allergy_reaction));

        // Validation reports one field at a time: first the empty first name, then the e-mail
        // format, then the server's duplicate check.
        click(form, R.id.btn_patient_save);
        assertEquals("Enter a first name", String.valueOf(error(form, R.id.edit_profile_first_name)));
        type(form, R.id.edit_profile_first_name, "Anna");
        click(form, R.id.btn_patient_save);
        assertEquals("Enter a valid e-mail", String.valueOf(error(form, R.id.edit_profile_email)));
        type(form, R.id.edit_profile_email, "john.smith@mail.example");
        click(form, R.id.btn_patient_save);
        // "Email exists" comes back from the server asynchronously, so the test waits for the
        // error to appear on the field.
        waitFor(() -> error(form, R.id.edit_profile_email) != null);
        assertEquals("Email exists", String.valueOf(error(form, R.id.edit_profile_email)));
        type(form, R.id.edit_profile_email, "anna.green@mail.example");
        click(form, R.id.btn_patient_save);
        back(form);
        // Six seeded patients plus the new one make seven rows, and the new patient shows first.
        waitFor(() -> list.getCount() == 7);
        assertEquals("Anna Green", row(list, 0));

        // Index 6 is the seventh record, the one the save appended on the server.
        JsonObject created = server().db.patients.get(6);
        // The server completed the sent address from its catalog, so the stored place_id is the
        // catalog's "addr-5".
        assertEquals("addr-5", created.getAsJsonObject("profile").getAsJsonObject("address").get("place_id").getAsString());
        JsonObject allergy = created.getAsJsonArray("allergies").get(0).getAsJsonObject();
        assertEquals(1, created.getAsJsonArray("allergies").size());
        assertEquals("Iodine Hives severe", allergy.get("name").getAsString() + " " + allergy.get("reaction").getAsString()
                + " " + allergy.get("severity").getAsString());
    }

    @Test
    public void editPatientAndPickFacility() {
        // Row 0 of the list is patient 102, David, whose stored facility_id is checked at the end.
        PatientDetailActivity detail = detail(patients(), 0);
        tapMenu(detail, R.id.menu_edit);
        PatientCreateOrEditActivity form = open(detail, PatientCreateOrEditActivity.class);
        assertEquals("David", text(form, R.id.edit_profile_first_name));
        type(form, R.id.edit_profile_phone, "+16045550298");
        // Ticking the facility box makes the facility field usable, so clicking it opens the
        // facility chooser.
        tap(form.findViewById(R.id.checkbox_patient_facility));
        click(form, R.id.edit_patient_facility);
        FacilityChooseActivity choose = open(form, FacilityChooseActivity.class);
        ListView facilities = (ListView) choose.findViewById(R.id.list_content);
        // The facility list loads asynchronously; both facilities must arrive before row 0 is
        // tapped.
        waitFor(() -> facilities.getCount() == 2);
        tapRow(facilities, 0);
        back(choose);
        assertEquals("Lakeview Clinic", text(form, R.id.edit_patient_facility));
        click(form, R.id.btn_patient_save);
        back(form);
        // Once saved, the detail screen puts "Facility - " and the facility name in front of the
        // facility's address.
        waitFor(() -> text(detail, R.id.txt_patient_address).startsWith("Facility - Lakeview Clinic\n1500 Lakeview Drive"));
        assertEquals("+16045550298", text(detail, R.id.txt_patient_phone));
        // The server keeps the chosen facility as the id 302 in facility_id rather than as a
        // facility object.
        assertEquals(302, patient(102).get("facility_id").getAsInt());
    }

    @Test
    public void profileAndMedicationsTabs() throws Exception {
        // Row 3 is Maria Lopez, who is patient 101 on the server.
        PatientDetailActivity detail = detail(patients(), 3);
        assertEquals("Maria Lopez", text(detail, R.id.txt_patient_name));
        assertEquals("9123456781", text(detail, R.id.txt_patient_phn));
        // Allergy names are joined with a comma and no space.
        assertEquals("Penicillin,Peanuts", text(detail, R.id.txt_patient_allergies));
        assertEquals("1200 Maple Street, Vancouver, BC, Apartment 4B", text(detail, R.id.txt_patient_address));
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.ll_patient_detail_preview_diagnosis)).getChildCount());
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.ll_patient_detail_preview_notes)).getChildCount());
        assertTrue(((ViewGroup) detail.findViewById(R.id.ll_patient_detail_preview_orders)).getChildCount() > 0);

        click(detail, R.id.ll_patient_email);
        // The e-mail goes through a chooser, so the mail intent is carried inside the started
        // intent's EXTRA_INTENT.
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("patient1@mail.example", mail.getData().getSchemeSpecificPart());
        // The permission is granted in advance, so confirming the call starts it without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(detail, R.id.ll_patient_phone);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmation_right));
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+16045550201", call.getDataString());

        ((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(1);
        ListView medications = (ListView) detail.findViewById(R.id.list_view);
        // The medications page loads asynchronously; the test waits for all four rows.
        waitFor(() -> medications.getCount() == 4);
        assertEquals("Type 2 diabetes", medication(medications, 1).diagnose);
        assertEquals("Hypertension", medication(medications, 3).diagnose);
        // A medication whose diagnosis is gone shows under Other.
        patient(101).getAsJsonArray("diagnosis").remove(0);
        pull(detail, R.id.refresh_patient_detailed);
        waitFor(() -> medications.getCount() == 4 && "Other".equals(medication(medications, 3).diagnose));
        tapRow(medications, 1);
        MedicationDetailsActivity medication = open(detail, MedicationDetailsActivity.class);
        assertEquals("Metformin 500 mg tablet", text(medication, R.id.text_medication_details_name));
        assertEquals("1 tablet(s) twice a day", text(medication, R.id.text_medication_details_dosage));
    }

    /** After the phone turns, scrolling the medications down turns the screen's pull-to-refresh off. */
    @Test
    public void medicationsAfterTurningThePhoneScrollWithoutRefresh() {
        JsonArray meds = patient(101).getAsJsonArray("medications");
        // Ten copies of the first medication make the list long enough to scroll.
        for (int i = 0; i < 10; i++) meds.add(meds.get(0).deepCopy());
        PatientDetailActivity detail = rotate(detail(patients(), 3));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) detail.findViewById(R.id.refresh_patient_detailed);
        // Waits for the load that follows the rotation to finish, so the state of the refresh
        // control comes from the scroll and not from the load.
        waitFor(() -> !refresh.isRefreshing());
        tapTab((TabLayout) detail.findViewById(R.id.tab_layout), 1);
        ListView medications = (ListView) detail.findViewById(R.id.list_view);
        shownRow(medications, medications.getCount() - 1);
        // Checks that the list really scrolled before checking that pull-to-refresh is off.
        assertTrue(medications.getFirstVisiblePosition() > 0);
        assertFalse(refresh.isEnabled());
    }
}
