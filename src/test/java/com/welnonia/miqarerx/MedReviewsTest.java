/*
 * End-to-end Robolectric tests of the medication-review screens run against the stub server whose
 * Db the tests reach through server(). Each test signs in as the pharmacist or the doctor, walks
 * the screens with taps, clicks, menu items and signatures, and waits for the server's answers
 * with waitFor. It then checks what the screens show and what the server holds, read back over
 * HTTP as the pharmacist. The helpers fall into the user's steps, reading the screens and reading
 * or changing the data. The tests rely on the stub server's records: patients 101, 103 and 104,
 * reviews 901 to 903 and item 915.
 */
package com.welnonia.miqarerx;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.activities.ActivityMedicationToReview;
import com.welnonia.miqarerx.activities.DoctorApprovementActivity;
import com.welnonia.miqarerx.activities.DoctorMedReviewActivity;
import com.welnonia.miqarerx.activities.DoctorReviewComplete;
import com.welnonia.miqarerx.activities.DoctorReviewProcessActivity;
import com.welnonia.miqarerx.activities.MedicationProcessSlideActivity;
import com.welnonia.miqarerx.activities.PatientDetailActivity;
import com.welnonia.miqarerx.activities.PatientManageActivity;
import com.welnonia.miqarerx.activities.PatientMedReviewDetailActivity;
import com.welnonia.miqarerx.activities.PatientMedReviewDoneActivity;
import com.welnonia.miqarerx.activities.PatientMedReviewItemActivity;
import com.welnonia.miqarerx.activities.PatientMedReviewItemCreateOrEditActivity;
import com.welnonia.miqarerx.activities.PatientMedReviewListActivity;
import com.welnonia.miqarerx.activities.PatientRelatedMedReviewListActivity;
import com.welnonia.miqarerx.activities.ReviewSignatureActivity;
import com.welnonia.miqarerx.activities.SignInActivity;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.models.DoctorReviewProcessModel;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import stubs.server.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Medication reviews: the pharmacist's review of a patient's medications and the doctor's answer. */
public class MedReviewsTest extends AppTest {

    @Test
    public void pharmacistReviewsAPatientsMedicationsAndSendsThemToTheDoctor() throws Exception {
        // The patient's list starts with one earlier review, and that row's visible texts end with
        // its result.
        PatientRelatedMedReviewListActivity reviews = patientsReviews(LoginCredentials.PHARMACIST, "John Smith").get();
        ListView list = reviews.findViewById(R.id.list_reviews);
        assertEquals(1, list.getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).endsWith("Approved"));

        // tapMenu reports whether the menu item was handled, so a missing or hidden item fails
        // here rather than later in next().
        assertTrue(tapMenu(reviews, R.id.menu_patient_related_med_review_list_new));
        ActivityMedicationToReview toReview = next(reviews, ActivityMedicationToReview.class);
        // Two medications are waiting, so the wizard opens with two medication pages, and the two
        // answer() calls below fill exactly those.
        assertEquals("Medications to review: 2", text(toReview, R.id.start_review_title));
        click(toReview, R.id.start_review);
        MedicationProcessSlideActivity wizard = next(toReview, MedicationProcessSlideActivity.class);
        // The first page's title is kept so it can be matched against the server's first item at
        // the end.
        String first = text(page(wizard), R.id.medication_title);
        // answer() fills the dosage and the per-day fields in that order, so this first item is
        // kept with dosage "1" and per-day "5". The "5" comes back below as the item's
        // dosage_when.
        answer(wizard, true, "1", "5", "Tolerating well");
        answer(wizard, false, "2", "1", "Stop: muscle pain");
        // After one kept and one discontinued answer, the page now shown counts one of each.
        assertEquals("1", text(page(wizard), R.id.continue_count));
        assertEquals("1", text(page(wizard), R.id.discontinue_count));
        // The pager's page count must reach four before going forward, so the two forward clicks
        // below land on pages that exist.
        waitFor(() -> wizardPages(wizard) == 4);
        click(wizard, R.id.forward_frame);
        // After one forward click the page shows the doctor chooser, and its preselected entry is
        // the doctor the review is sent to.
        assertEquals("Olivia Grant", ((Spinner) page(wizard).findViewById(R.id.select_doctor)).getSelectedItem());
        click(wizard, R.id.forward_frame);
        // The wizard asks for two signatures in this order, and sign() returns each signature
        // screen's title.
        assertEquals("Patient signature", sign(wizard));
        assertEquals("Pharmacist signature", sign(wizard));
        // The done screen starts only after the server has accepted the review, hence awaitNext
        // rather than next.
        PatientMedReviewDoneActivity done = awaitNext(wizard, PatientMedReviewDoneActivity.class);
        assertEquals("Your Med Review was submitted to the patient's doctor", text(done, R.id.text_patient_med_review_done_info));

        // The server lists this patient's earlier review first and the new one second, so the new
        // one is read at index 1.
        List<JsonObject> johns = serverReviewsOf(103);
        assertEquals(2, johns.size());
        JsonObject sent = johns.get(1);
        assertEquals("sent_to_doctor", sent.get("status").getAsString());
        // The doctor chosen on the page above is stored only as its id.
        assertEquals(1, sent.get("doctor_id").getAsInt());
        JsonObject item = sent.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(first, item.get("drug_product_name").getAsString());
        assertTrue(item.get("checked").getAsBoolean());
        assertEquals("Tolerating well", item.get("pharmacist_notes").getAsString());
        // dosage_when holds the per-day value typed for the first item ("5"), not its dosage
        // ("1").
        assertEquals("5", item.get("dosage_when").getAsString());
        // The second medication was answered with keep=false, so its item is stored unchecked.
        assertFalse(sent.getAsJsonArray("items").get(1).getAsJsonObject().get("checked").getAsBoolean());
    }

    /** Saved as a draft, the review is finished later from the patient's list: the draft is sent, not a second review. */
    @Test
    public void pharmacistSavesAReviewAsDraftAndFinishesItLater() throws Exception {
        // draft() keeps both medications with per-day "1" and "2", saves the draft and reopens it
        // from the list, which then shows two reviews.
        DoctorMedReviewActivity summary = draft("Maria Lopez", 2, "Keep", "Keep with food");
        assertEquals("draft", serverReviewsOf(101).get(1).get("status").getAsString());
        // On a draft's summary the start button reads "Finish med review", and it reopens the
        // wizard for the same review.
        click(summary, R.id.start_review);
        MedicationProcessSlideActivity finish = next(summary, MedicationProcessSlideActivity.class);
        // The second medication is now discontinued, so the sent review must show the answer given
        // here, not the draft's.
        answer(finish, true, "1", "1", "Keep");
        answer(finish, false, "1", "2", "Stop");
        waitFor(() -> wizardPages(finish) == 4);
        click(finish, R.id.forward_frame);
        click(finish, R.id.forward_frame);
        sign(finish);
        sign(finish);
        awaitNext(finish, PatientMedReviewDoneActivity.class);

        // Still two reviews for patient 101: sending replaced the draft's status rather than
        // adding a new review.
        List<JsonObject> marias = serverReviewsOf(101);
        assertEquals(2, marias.size());
        assertEquals("sent_to_doctor", marias.get(1).get("status").getAsString());
        assertFalse(marias.get(1).getAsJsonArray("items").get(1).getAsJsonObject().get("checked").getAsBoolean());
    }

    @Test
    public void doctorDecidesOnAReviewAndFindsItsResultInTheList() throws Exception {
        // doctorsReview() opens review 901 from the doctor's list and returns the controller of
        // its first page.
        DoctorReviewProcessActivity process = doctorsReview().get();
        assertEquals("Lisinopril 10 mg tablet", text(page(process), R.id.medication_title));
        // Going forward with an empty note stays on the same page and sets an error on the note
        // field, so each page needs a note before moving on.
        click(process, R.id.forward_frame);
        assertEquals("Lisinopril 10 mg tablet", text(page(process), R.id.medication_title));
        assertNotNull(((TextView) page(process).findViewById(R.id.doctor_notes_edit_view)).getError());
        // The two notes answer both pages, and the second forward click starts the approval
        // screen.
        note(process, "Continue.");
        note(process, "Switch to the extended-release form.");
        DoctorApprovementActivity approvement = next(process, DoctorApprovementActivity.class);
        click(approvement, R.id.declined);
        // Complete, unlike Send, needs one of the result buttons chosen first. Here the result is
        // declined, and the menu item starts the signature screen that sign() consumes.
        tapMenu(approvement, R.id.complete_menu_item);
        sign(approvement);
        DoctorReviewComplete complete = awaitNext(approvement, DoctorReviewComplete.class);
        click(complete, R.id.all_reviews_button);
        PatientMedReviewListActivity reviews = next(complete, PatientMedReviewListActivity.class);
        ListView list = reviews.findViewById(R.id.list_content);
        // The list reloads after the decision, and three rows is the count once it is in.
        waitFor(() -> list.getCount() == 3);
        // The first row read "OPEN" before the decision (see doctorsReview). Now it reads
        // "COMPLETE", and patient 101's row comes right under it with the result.
        assertEquals("COMPLETE", texts(list.getAdapter().getView(0, null, list)));
        String maria = texts(list.getAdapter().getView(1, null, list));
        assertTrue(maria, maria.contains("Maria Lopez") && maria.contains("Declined"));

        // Completing sets both the status and the result on the server.
        JsonObject review = serverReview(901);
        assertEquals("sent_to_pharmacy", review.get("status").getAsString());
        assertEquals("declined", review.get("result").getAsString());
    }

    /** "Send" returns every answer with the signature, the dosage as the pharmacist gave it, each page once. */
    @Test
    public void doctorSendsTheAnswersBackToThePharmacy() throws Exception {
        // "First thought" is the first page's note. Going back, discontinuing the medication and
        // noting again must replace it, not add a second answer.
        DoctorReviewProcessActivity process = doctorsReview().get();
        note(process, "First thought");
        click(process, R.id.backward_frame);
        tap(page(process).findViewById(R.id.switch_medication));
        note(process, "Stop it.");
        note(process, "Continue.");
        DoctorApprovementActivity approvement = next(process, DoctorApprovementActivity.class);
        // Two items for two pages: the first page's answer is counted once even though the page
        // was passed twice.
        assertEquals(2, approvement.getIntent().<DoctorReviewProcessModel>getParcelableExtra("request").items.size());
        // Back from the approval to the last page, and forward again: its answer is taken once.
        approvement.onBackPressed();
        // A forward click on the last page starts a new approval screen, whose request is rebuilt
        // from the pages' answers.
        click(process, R.id.forward_frame);
        approvement = next(process, DoctorApprovementActivity.class);
        assertEquals(2, approvement.getIntent().<DoctorReviewProcessModel>getParcelableExtra("request").items.size());
        tapMenu(approvement, R.id.send_menu_item);
        // The doctor's signature screen has a different title from the two pharmacist ones.
        assertEquals("Signature", sign(approvement));
        awaitNext(approvement, DoctorReviewComplete.class);

        JsonObject review = serverReview(901);
        assertEquals("sent_to_pharmacy", review.get("status").getAsString());
        JsonObject lisinopril = review.getAsJsonArray("items").get(0).getAsJsonObject();
        // The last note typed on the first page wins, and the switch tapped there left the item
        // unchecked.
        assertEquals("Stop it.", lisinopril.get("doctor_notes").getAsString());
        assertFalse(lisinopril.get("checked").getAsBoolean());
        JsonObject metformin = review.getAsJsonArray("items").get(1).getAsJsonObject();
        // The doctor changed nothing on the second page, so its dosage fields come back as the
        // stored review had them (when "2", every "12").
        assertEquals("2", metformin.get("dosage_when").getAsString());
        assertEquals("12", metformin.get("dosage_every").getAsString());
    }

    /** With the server out of reach, Send and then Complete each show the connection problem. */
    @Test
    public void doctorsAnswerWithTheServerOutOfReachShowsTheConnectionProblem() {
        // Both pages are answered first so that the approval screen is already started when the
        // server stops.
        DoctorReviewProcessActivity process = doctorsReview().get();
        note(process, "Continue.");
        note(process, "Continue.");
        // Stopping the server here makes the requests sent after signing fail.
        stopServer();
        DoctorApprovementActivity send = next(process, DoctorApprovementActivity.class);
        tapMenu(send, R.id.send_menu_item);
        sign(send);
        // The dialog's Ok closes the approval screen, leaving the review pages open for the second
        // attempt.
        connectionProblem(send);
        // Forward again on the last page starts a fresh approval screen for the Complete attempt.
        click(process, R.id.forward_frame);
        DoctorApprovementActivity complete = next(process, DoctorApprovementActivity.class);
        click(complete, R.id.approved);
        tapMenu(complete, R.id.complete_menu_item);
        sign(complete);
        connectionProblem(complete);
    }

    @Test
    public void pharmacistsDraftWithTheServerOutOfReachShowsTheConnectionProblem() {
        // Same route as the first test up to the wizard, but with the server stopped before the
        // draft is saved.
        PatientRelatedMedReviewListActivity reviews = patientsReviews(LoginCredentials.PHARMACIST, "John Smith").get();
        assertTrue(tapMenu(reviews, R.id.menu_patient_related_med_review_list_new));
        ActivityMedicationToReview toReview = next(reviews, ActivityMedicationToReview.class);
        click(toReview, R.id.start_review);
        MedicationProcessSlideActivity wizard = next(toReview, MedicationProcessSlideActivity.class);
        answer(wizard, true, "1", "1", "Keep");
        answer(wizard, true, "1", "2", "Keep");
        stopServer();
        // The draft menu item sends the answers at once, so its failure shows the dialog on the
        // wizard itself.
        assertTrue(tapMenu(wizard, R.id.menu_medication_process_slide_draft));
        connectionProblem(wizard);
    }

    /** The patient kept from an earlier start (stored as a parcel) shows on the summary with her birth date. */
    @Test
    public void summaryOfAPatientKeptFromAnEarlierStartShowsHerBirthDate() {
        PatientMedReviewListActivity reviews = medReviews(LoginCredentials.DOCTOR);
        // The birth date is read once before the manager is shut down and restarted, and compared
        // with the same summary opened again afterwards.
        String born = text(maria(reviews), R.id.patient_bod_text_view);
        // The manager is kept in a local variable so that shutdown and startup act on the same
        // instance.
        App.Manager content = App.content;
        content.onShutdown(App.getInstance());
        content.onStartup(App.getInstance());
        assertEquals(born, text(maria(reviews), R.id.patient_bod_text_view));
    }

    /** A rotation keeps the answers of the pages gone through, and the status chosen while the doctor signs. */
    @Test
    public void doctorsReviewOutlivesRotations() throws Exception {
        ActivityController<DoctorReviewProcessActivity> process = doctorsReview();
        note(process.get(), "Stop it.");
        // recreate() replaces the review activity as a rotation does. The second note is typed on
        // the new instance, and the first page's answer must still be part of the request.
        process.recreate();
        note(process.get(), "Continue.");
        ActivityController<DoctorApprovementActivity> approvement = shown(process.get(), DoctorApprovementActivity.class);
        List<DoctorReviewProcessModel.Item> items = approvement.get().getIntent().<DoctorReviewProcessModel>getParcelableExtra("request").items;
        assertEquals(2, items.size());
        assertEquals("Stop it.", items.get(0).doctorNotes);

        click(approvement.get(), R.id.amended);
        tapMenu(approvement.get(), R.id.complete_menu_item);
        // Complete has started the signature screen for a result. The check that both shadow
        // queries return the same intent shows it was started once.
        ShadowActivity.IntentForResult started = shadowOf(approvement.get()).getNextStartedActivityForResult();
        assertTrue(started.intent == shadowOf(approvement.get()).getNextStartedActivity());
        // The approval screen is recreated while the signature screen is open, so the chosen
        // result must survive recreation to reach the server.
        approvement.recreate();
        // The signature is made by hand here, not with sign(), because the result has to go to the
        // recreated instance with the original request code.
        ReviewSignatureActivity pad = start(ReviewSignatureActivity.class, started.intent);
        stroke(pad.findViewById(R.id.sign_view));
        assertTrue(tapMenu(pad, R.id.menu_sign_done));
        // callOnActivityResult delivers the pad's result code and intent to the new instance as
        // the platform would after a rotation.
        shadowOf(approvement.get()).callOnActivityResult(started.requestCode, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        awaitNext(approvement.get(), DoctorReviewComplete.class);
        assertEquals("amended", serverReview(901).get("result").getAsString());
    }

    /** A facility patient has no address of her own: her draft's summary shows the facility's, and the review goes on. */
    @Test
    public void facilityPatientsDraftShowsItsSummaryAndPages() throws Exception {
        // draft() with one note for a facility patient, whose list then shows one review.
        DoctorMedReviewActivity summary = draft("Linda Brown", 1, "Keep");
        // The address line is the facility's label, name and address, since the patient has none
        // of her own.
        assertEquals("Facility - Sunrise Care Home\n600 Pine Street, Vancouver, BC", text(summary, R.id.patient_address_text_view));
        click(summary, R.id.start_review);
        MedicationProcessSlideActivity finish = next(summary, MedicationProcessSlideActivity.class);
        // A non-empty medication title on the first page is enough to show that the draft's pages
        // load.
        assertFalse(text(page(finish), R.id.medication_title).isEmpty());
    }

    /** The list kept from an earlier start (stored as parcels) shows while it reloads, results included. */
    @Test
    public void reviewListKeptFromAnEarlierStartShowsTheResults() {
        // Loading the list once gives the manager something to store at shutdown.
        medReviews(LoginCredentials.DOCTOR);
        App.Manager content = App.content;
        content.onShutdown(App.getInstance());
        content.onStartup(App.getInstance());
        String john;
        PatientMedReviewListActivity reviews;
        synchronized (server().db) { // the server holds its answer to the reload meanwhile
            // setup() runs create, start and resume, so the list shows whatever it has before the
            // server answers.
            reviews = Robolectric.buildActivity(PatientMedReviewListActivity.class, new Intent()).setup().get();
            ListView list = reviews.findViewById(R.id.list_content);
            // Row 3 is read while the server is held back, so its text can come only from the list
            // restored at startup.
            john = texts(list.getAdapter().getView(3, null, list));
        }
        assertTrue(john, john.contains("John Smith") && john.contains("Approved"));
        SwipeRefreshLayout refresh = reviews.findViewById(R.id.swipe_container_content);
        // The reload may finish only after the lock above is released. Waiting for the spinner to
        // stop keeps the reload from running into the next test.
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void completedReviewInViewModePagesThroughItsItemsWithoutChangingThem() throws Exception {
        // As pharmacist, the completed review of the patient is opened from the full list of
        // reviews.
        PatientMedReviewListActivity reviews = medReviews(LoginCredentials.PHARMACIST);
        ListView list = reviews.findViewById(R.id.list_content);
        tap(list, "John Smith");
        DoctorMedReviewActivity summary = next(reviews, DoctorMedReviewActivity.class);
        // For a completed review the start button turns into "View med review" once the summary
        // has loaded.
        waitFor(() -> "View med review".equals(text(summary, R.id.start_review)));
        click(summary, R.id.start_review);
        DoctorReviewProcessActivity process = next(summary, DoctorReviewProcessActivity.class);
        // View mode shows the doctor's notes as stored, and the disabled switch means the
        // pharmacist cannot change a decision.
        assertEquals("Continue; recheck INR in one week.", text(page(process), R.id.doctor_notes_edit_view));
        assertFalse(page(process).findViewById(R.id.switch_medication).isEnabled());
        click(process, R.id.forward_frame);
        assertEquals("Continue.", text(page(process), R.id.doctor_notes_edit_view));
        click(process, R.id.forward_frame);
        // Forward on the last of the two pages neither finishes nor moves on, so the pager stays
        // at index 1.
        assertEquals(1, ((ViewPager) process.findViewById(R.id.pager)).getCurrentItem());
        // Paging through in view mode sent nothing: the result and the first note on the server
        // are unchanged.
        assertEquals("approved", serverReview(902).get("result").getAsString());
        assertEquals("Continue; recheck INR in one week.",
                serverReview(902).getAsJsonArray("items").get(0).getAsJsonObject().get("doctor_notes").getAsString());
    }

    @Test
    public void itemScreenUnchecksAnItemAndEditsIt() throws Exception {
        // patient() signs in and fetches patient 104 through the app, so the intent carries the
        // detailed patient as the app holds it.
        Patient.Detailed sarah = patient(LoginCredentials.PHARMACIST, 104);
        Intent intent = new Intent().putExtra("patient", sarah).putExtra("med_review", 903).putExtra("item", 915);
        PatientMedReviewItemActivity item = start(PatientMedReviewItemActivity.class, intent);
        assertEquals("Hypothyroidism", text(item, R.id.text_patient_med_review_item_problem));
        assertTrue(text(item, R.id.text_patient_med_review_item_info).endsWith("Dr. Olivia Grant"));
        // Tapping the switch alone unchecks the item on the server and closes the screen.
        tap(item.findViewById(R.id.switch_patient_med_review_item));
        waitFor(item::isFinishing);
        assertFalse(serverItem(903, 915).get("checked").getAsBoolean());

        // A second item screen is opened with the same intent to reach the edit screen, now for
        // the unchecked item.
        PatientMedReviewItemActivity again = start(PatientMedReviewItemActivity.class, intent);
        assertTrue(tapMenu(again, R.id.menu_med_review_item_edit));
        PatientMedReviewItemCreateOrEditActivity edit = next(again, PatientMedReviewItemCreateOrEditActivity.class);
        // The edit screen is filled with the item's dosage as stored.
        assertEquals("1 tablet(s) every morning", text(edit, R.id.edit_patient_med_review_item_create_or_edit_dosage));
        saveDosage(edit);
        // A successful save finishes the edit screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    /** On the edit screen the switch alone is a change: Save shows and sends it. */
    @Test
    public void editScreenSavesTheSwitchAlone() throws Exception {
        Patient.Detailed sarah = patient(LoginCredentials.PHARMACIST, 104);
        Intent intent = new Intent().putExtra("patient", sarah).putExtra("med_review", 903).putExtra("item", 915);
        PatientMedReviewItemActivity item = start(PatientMedReviewItemActivity.class, intent);
        assertTrue(tapMenu(item, R.id.menu_med_review_item_edit));
        PatientMedReviewItemCreateOrEditActivity edit = next(item, PatientMedReviewItemCreateOrEditActivity.class);
        // Only the switch is changed here. Saving must still send it and finish, with no other
        // field touched.
        tap(edit.findViewById(R.id.switch_patient_med_review_item_create_or_edit));
        assertTrue(tapMenu(edit, R.id.menu_patient_med_review_item_create_or_edit_save));
        waitFor(edit::isFinishing);
        assertFalse(serverItem(903, 915).get("checked").getAsBoolean());
    }

    /** An item without a diagnosis (an order item kept as "Other") shows "Other" and is saved without one. */
    @Test
    public void itemWithoutADiagnosisShowsOtherAndIsEditedWithoutOne() throws Exception {
        // The PUT gives item 915 a diagnose_id of 0 on the server before the app loads it, as if
        // another phone had done it.
        asPharmacist("PUT", "/patient/med_review/item?id=915", "{\"diagnose_id\":0}");
        Patient.Detailed sarah = patient(LoginCredentials.PHARMACIST, 104);
        Intent intent = new Intent().putExtra("patient", sarah).putExtra("med_review", 903).putExtra("item", 915);
        PatientMedReviewItemActivity item = start(PatientMedReviewItemActivity.class, intent);
        assertEquals("Other", text(item, R.id.text_patient_med_review_item_problem));
        assertTrue(tapMenu(item, R.id.menu_med_review_item_edit));
        PatientMedReviewItemCreateOrEditActivity edit = next(item, PatientMedReviewItemCreateOrEditActivity.class);
        assertEquals("Other", text(edit, R.id.text_patient_med_review_item_create_or_edit_problem));
        saveDosage(edit);
        // Saving the new dosage keeps diagnose_id at 0 rather than giving the item a diagnosis.
        assertEquals(0, serverItem(903, 915).get("diagnose_id").getAsInt());
    }

    @Test
    public void reviewDetailShowsTheMedications() throws Exception {
        Patient.Detailed sarah = patient(LoginCredentials.PHARMACIST, 104);
        // The draft is taken from the patient's own reviews as the app received them, then passed
        // to the detail screen as an extra.
        MedReview draft = sarah.medReviews.findMedReviewById(903);
        PatientMedReviewDetailActivity detail = start(PatientMedReviewDetailActivity.class, new Intent().putExtra("med_review", draft));
        ListView list = detail.findViewById(R.id.list_view);
        // The adapter is set only after the items arrive, so the wait checks it for null before
        // counting rows.
        waitFor(() -> list.getAdapter() != null && list.getCount() == 2);
        // Rows are grouped under their diagnosis: row 0 is the diagnosis alone, and row 1 is a
        // medication whose first visible text is its name.
        assertEquals("Hypothyroidism", texts(list.getAdapter().getView(0, null, list)));
        assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("Levothyroxine 50 mcg tablet|"));
    }

    @Test
    public void doneScreenShowsTheStatusItWasGiven() {
        // The done screen's text depends only on the status passed in its intent, so no sign-in or
        // server is needed.
        Intent intent = new Intent().putExtra("status", MedReview.Status.sent_to_pharmacy);
        PatientMedReviewDoneActivity done = start(PatientMedReviewDoneActivity.class, intent);
        assertEquals("Med Review was submitted to pharmacy", text(done, R.id.text_patient_med_review_done_info));
    }

    // ------------------------------------------------------------------ the user's steps

    /** The start screen after signing in. */
    private static PatientManageActivity home(LoginCredentials user) {
        // Signing in ends on the patient-management screen, which opens only after the server has
        // answered.
        SignInActivity signIn = signIn(user);
        return awaitNext(signIn, PatientManageActivity.class);
    }

    /** Patients, the patient's detail, its Medications tab, menu "Med Review". */
    private static ActivityController<PatientRelatedMedReviewListActivity> patientsReviews(LoginCredentials user, String name) {
        PatientManageActivity patients = home(user);
        ListView list = patients.findViewById(R.id.list_patients);
        // The patient list fills only after the server answers, so tapping by name must wait for
        // rows.
        waitFor(() -> list.getCount() > 0);
        tap(list, name);
        PatientDetailActivity detail = awaitNext(patients, PatientDetailActivity.class);
        // Tab index 1 is the detail screen's second tab, where the Med Review menu item is used.
        tapTab(detail.findViewById(R.id.tab_layout), 1);
        assertTrue(tapMenu(detail, R.id.menu_med_review));
        // The started intent is consumed here and replayed through buildActivity. The caller gets
        // a controller, which draft() needs to drive the list's lifecycle.
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(PatientRelatedMedReviewListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PatientRelatedMedReviewListActivity.class, intent).setup();
    }

    /**
     * The pharmacist starts a review of the patient, keeps the first medications with these notes
     * and saves it as a draft; the patient's list, shown again with that many reviews, opens the
     * draft: its summary.
     */
    private static DoctorMedReviewActivity draft(String name, int listed, String... notes) {
        // The caller gets the summary, but the list's controller stays here for the
        // pause-to-resume cycle below.
        ActivityController<PatientRelatedMedReviewListActivity> controller = patientsReviews(LoginCredentials.PHARMACIST, name);
        PatientRelatedMedReviewListActivity reviews = controller.get();
        assertTrue(tapMenu(reviews, R.id.menu_patient_related_med_review_list_new));
        ActivityMedicationToReview toReview = next(reviews, ActivityMedicationToReview.class);
        click(toReview, R.id.start_review);
        MedicationProcessSlideActivity wizard = next(toReview, MedicationProcessSlideActivity.class);
        // Medication i is kept with dosage "1" and per-day i+1. For notes "Keep" and "Keep with
        // food" the per-day values are "1" and "2".
        for (int i = 0; i < notes.length; i++)
            answer(wizard, true, "1", String.valueOf(i + 1), notes[i]);
        assertTrue(tapMenu(wizard, R.id.menu_medication_process_slide_draft));
        // Saving as draft finishes the wizard once the server has stored it, and the toast
        // confirms the save.
        waitFor(wizard::isFinishing);
        assertEquals("Med review saved as draft", ShadowToast.getTextOfLatestToast());

        // Pausing, stopping and resuming the list makes it load again, so the draft appears. The
        // list then holds `listed` rows.
        controller.pause().stop().restart().start().resume();
        ListView list = reviews.findViewById(R.id.list_reviews);
        waitFor(() -> list.getCount() == listed);
        // The first row whose texts contain "Draft" is the saved draft.
        tap(list, "Draft");
        DoctorMedReviewActivity summary = next(reviews, DoctorMedReviewActivity.class);
        // The summary's button text changes only after it has loaded, so the wait shows the
        // summary is ready.
        waitFor(() -> "Finish med review".equals(text(summary, R.id.start_review)));
        return summary;
    }

    /** "Med reviews" in the side menu, once the list is in. */
    private static PatientMedReviewListActivity medReviews(LoginCredentials user) {
        PatientManageActivity home = home(user);
        // The side menu must be open before its list rows can be tapped.
        openSideMenu(home);
        tap(home.findViewById(R.id.list_base_main_side_menu), "Med reviews");
        PatientMedReviewListActivity reviews = next(home, PatientMedReviewListActivity.class);
        ListView list = reviews.findViewById(R.id.list_content);
        // The list shows rows only once the server has answered, and every caller reads rows right
        // after.
        waitFor(() -> list.getCount() > 0);
        return reviews;
    }

    /** The doctor opens Maria's open review 901 and starts it: its first page. */
    private static ActivityController<DoctorReviewProcessActivity> doctorsReview() {
        PatientMedReviewListActivity reviews = medReviews(LoginCredentials.DOCTOR);
        ListView list = reviews.findViewById(R.id.list_content);
        // Before any decision the doctor's list opens with the "OPEN" row.
        assertEquals("OPEN", texts(list.getAdapter().getView(0, null, list)));
        DoctorMedReviewActivity summary = maria(reviews);
        // These counts are the pharmacist's answers already stored in review 901: one kept, one
        // discontinued.
        assertEquals("1", text(summary, R.id.continue_count));
        assertEquals("1", text(summary, R.id.discontinue_count));
        click(summary, R.id.start_review);
        // shown() returns a controller, so doctorsOutlivesRotations can recreate the review
        // screen.
        return shown(summary, DoctorReviewProcessActivity.class);
    }

    /** Maria's review tapped in the list: its summary, once her two medications show. */
    private static DoctorMedReviewActivity maria(PatientMedReviewListActivity reviews) {
        // The tap finds patient 101's row by name, so it works in whichever list position the row
        // takes.
        tap((ListView) reviews.findViewById(R.id.list_content), "Maria Lopez");
        DoctorMedReviewActivity summary = next(reviews, DoctorMedReviewActivity.class);
        // The count reaching "2" means the summary has loaded both medications.
        waitFor(() -> "2".equals(text(summary, R.id.medications_count)));
        return summary;
    }

    /** The connection dialog the screen shows; its Ok closes the screen. */
    private static void connectionProblem(FragmentActivity screen) {
        // The dialog is added after the failed request returns, so it is looked up by its tag
        // until it exists.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG) != null);
        // Its buttons live in the dialog's own window, not the activity's, hence the decor view.
        View dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG))
                .getDialog().getWindow().getDecorView();
        assertEquals("Connection problem", text(dialog, R.id.text_confirmation_title));
        tap(dialog.findViewById(R.id.btn_confirmation_left));
        // Pressing Ok must finish the screen that showed the dialog.
        assertTrue(screen.isFinishing());
    }

    /** The screen the app starts once the server has answered. */
    private static <T extends Activity> T awaitNext(Activity from, Class<T> type) {
        // peek does not consume the start, so the wait can poll it. Only a start of the expected
        // class ends the wait, and next() then takes it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null
                && shadowOf(from).peekNextStartedActivity().getComponent().getClassName().equals(type.getName()));
        return next(from, type);
    }

    /** Answers the wizard's current medication and moves forward. */
    private static void answer(MedicationProcessSlideActivity wizard, boolean keep, String dosage, String perDay, String notes) {
        View page = page(wizard);
        // tap toggles the switch, so it is tapped only when its state differs from keep. An answer
        // that matches the current state leaves it alone.
        if (((Switch) page.findViewById(R.id.switch_medication)).isChecked() != keep) tap(page.findViewById(R.id.switch_medication));
        ((EditText) page.findViewById(R.id.dosage_text_view)).setText(dosage);
        ((EditText) page.findViewById(R.id.day_frequency_text_view)).setText(perDay);
        ((EditText) page.findViewById(R.id.note_text_view)).setText(notes);
        // Forward moves to the next page, and after the last medication it advances the wizard
        // past the medication pages.
        click(wizard, R.id.forward_frame);
    }

    /** The doctor's note on the current page, then forward. */
    private static void note(DoctorReviewProcessActivity process, String note) {
        ((EditText) page(process).findViewById(R.id.doctor_notes_edit_view)).setText(note);
        // The forward click takes the note. On the last page it starts the approval screen.
        click(process, R.id.forward_frame);
    }

    /** Signs on the signature screen the activity opened and hands the result back; the screen's title. */
    private static String sign(Activity from) {
        // getNextStartedActivity consumes the signature screen's start, so each call signs the
        // next pending signature in order.
        Intent started = shadowOf(from).getNextStartedActivity();
        ReviewSignatureActivity pad = start(ReviewSignatureActivity.class, started);
        View view = pad.findViewById(R.id.sign_view);
        // stroke draws on the pad, and done returns the result only once something has been drawn.
        stroke(view);
        assertTrue(tapMenu(pad, R.id.menu_sign_done));
        // receiveResult matches the result to the start by its intent and hands it to the calling
        // screen.
        shadowOf(from).receiveResult(started, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        // Running the main looper's pending work lets the caller act on the signature, such as
        // starting the next signature or sending the request.
        shadowOf(Looper.getMainLooper()).idle();
        return pad.getTitle().toString();
    }

    // ------------------------------------------------------------------ reading the screens

    /** The page the pager shows. */
    private static View page(FragmentActivity activity) {
        // A pager marks its current fragment as visible to the user. The first fragment with that
        // hint and a view is the page on screen.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getUserVisibleHint() && f.getView() != null) return f.getView();
        // An error here means no page is shown yet, often because the pager has not set its
        // current fragment.
        throw new AssertionError("no page shown");
    }

    /**
     * The adapter's count, which grows as the wizard adds pages after the medication pages.
     */
    private static int wizardPages(MedicationProcessSlideActivity wizard) {
        return ((ViewPager) wizard.findViewById(R.id.pager)).getAdapter().getCount();
    }

    private static String text(Activity activity, int id) {
        // Looking up from the decor view covers the whole window, including views outside the
        // content frame.
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The id must name a TextView or a subclass such as EditText, or the cast fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts a row shows, joined with "|". */
    private static String texts(View view) {
        // A TextView that is not visible gives "", so hidden labels drop out. Only the view's own
        // visibility is checked, not its parents'.
        if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        // Views that are neither TextView nor ViewGroup add nothing.
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                // Empty parts are skipped, so a row with texts "A", a hidden view and "B" gives
                // "A|B" rather than "A||B".
                if (!t.isEmpty()) s.append(s.length() > 0 ? "|" : "").append(t);
            }
        return s.toString();
    }

    /** Taps the first row showing the text. */
    private static void tap(ListView list, String text) {
        // Each row's view is built fresh from the adapter with no recycled view, so rows can be
        // read even when scrolled off screen.
        for (int i = 0; i < list.getCount(); i++) {
            // The match is a substring of the joined texts, so the first row containing the text
            // anywhere is tapped.
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                tapRow(list, i);
                return;
            }
        }
        // Fails with the text that was looked for when no row contains it.
        fail(text + " is not listed");
    }

    // ------------------------------------------------------------------ the data

    /** The patient as the app gets it, once signed in as the user. */
    private static Patient.Detailed patient(LoginCredentials user, int id) {
        // The app must be signed in as the user before it can ask for the patient.
        signIn(user);
        // The receiver is registered before the request so the answer cannot arrive unseen. It is
        // unregistered afterwards so it does not outlive this call.
        Got got = new Got();
        App.event.register(got);
        // The answer arrives on App.event rather than as a return value, hence the receiver and
        // the wait.
        App.content.patientDetailed(id, true);
        waitFor(() -> got.patient != null);
        App.event.unregister(got);
        return got.patient;
    }

    /**
     * Receives the Patient.Detailed posted on App.event and keeps the latest one in its field for
     * patient() to read.
     */
    public static class Got {
        public Patient.Detailed patient;

        public void onEvent(Patient.Detailed patient) {
            this.patient = patient;
        }
    }

    /** The reviews the server holds for the pharmacy (GET /patient/med_review as its pharmacist). */
    private static JsonArray serverReviews() throws Exception {
        // A fresh pharmacist session is made directly in the stub Db, so reading the server needs
        // no sign-in through the app and leaves the app's session alone.
        Db db = server().db;
        HttpRequest rq = HttpRequest.newBuilder(URI.create(System.getProperty("miqarerx.endpoint") + "/patient/med_review"))
                .header("Authorization", db.newSession(db.userByLogin(LoginCredentials.PHARMACIST.login)).token).build();
        HttpResponse<String> rs = HttpClient.newHttpClient().send(rq, HttpResponse.BodyHandlers.ofString());
        // The reviews sit under result.list in the response's JSON.
        return JsonParser.parseString(rs.body()).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("list");
    }

    /**
     * Reviews are kept in the server's order, which is why tests read the newest of a patient's
     * reviews at index 1.
     */
    private static List<JsonObject> serverReviewsOf(int patientId) throws Exception {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : serverReviews())
            if (e.getAsJsonObject().get("patient_id").getAsInt() == patientId) out.add(e.getAsJsonObject());
        return out;
    }

    /** Types a new dosage on item 915's edit screen and saves it; the server then holds it. */
    private static void saveDosage(PatientMedReviewItemCreateOrEditActivity edit) throws Exception {
        // The new dosage replaces the one the field was filled with, and Save must finish the
        // screen once the server has it.
        type(edit, R.id.edit_patient_med_review_item_create_or_edit_dosage, "2 tablet(s) every morning");
        assertTrue(tapMenu(edit, R.id.menu_patient_med_review_item_create_or_edit_save));
        waitFor(edit::isFinishing);
        // Reading the item back shows the save reached the server, not just the screen.
        assertEquals("2 tablet(s) every morning", serverItem(903, 915).get("dosage").getAsString());
    }

    /**
     * Fails when the server's list holds no review with the id.
     */
    private static JsonObject serverReview(int id) throws Exception {
        for (JsonElement e : serverReviews())
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        throw new AssertionError("no review " + id);
    }

    /** What the pharmacist does on another phone, straight to the server. */
    private static void asPharmacist(String method, String path, String body) throws Exception {
        // Sent as the pharmacist with a fresh session, as serverReviews does, so the app sees the
        // change only when it next loads.
        Db db = server().db;
        HttpRequest rq = HttpRequest.newBuilder(URI.create(System.getProperty("miqarerx.endpoint") + path))
                .header("Authorization", db.newSession(db.userByLogin(LoginCredentials.PHARMACIST.login)).token)
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        // Only the status code is checked, and the body is discarded.
        assertEquals(200, HttpClient.newHttpClient().send(rq, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    /**
     * Fails with the item id when the review has no such item, and fails inside serverReview when
     * the review is absent.
     */
    private static JsonObject serverItem(int reviewId, int itemId) throws Exception {
        for (JsonElement e : serverReview(reviewId).getAsJsonArray("items"))
            if (e.getAsJsonObject().get("id").getAsInt() == itemId) return e.getAsJsonObject();
        throw new AssertionError("no item " + itemId);
    }
}
