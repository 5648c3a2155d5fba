/*
 * Tests a patient's notes, diagnoses and diagnosis notes through their screens, checking what the
 * previews and lists show and then what the patient's record on the test server holds. Small
 * helpers read screen state: note() fills and confirms the note dialog, preview() joins a
 * preview's row texts, position() finds a list row by its name and contents() joins stored note
 * texts in stored order. The tests reach a patient through the patient list, where row 3 is the
 * record with id 101 and row 1 is John Smith. Child screens are taken with open() and closed with
 * back(), and after each save the test waits on the preview or list rather than reading it at
 * once.
 */
package com.welnonia.miqarerx.patients;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.FullNotesHistoryActivity;
import com.welnonia.miqarerx.activities.PatientDetailActivity;
import com.welnonia.miqarerx.activities.PatientDiagnoseChooseActivity;
import com.welnonia.miqarerx.activities.PatientDiagnoseCreateOrEditActivity;
import com.welnonia.miqarerx.activities.PatientDiagnoseDetailActivity;
import com.welnonia.miqarerx.activities.PatientDiagnoseNoteCreateOrEditActivity;
import com.welnonia.miqarerx.activities.PatientDiagnoseNotesFullHistoryActivity;
import com.welnonia.miqarerx.activities.PatientDiagnosisFullHistoryActivity;
import com.welnonia.miqarerx.fragments.dialog.NoteDialogFragment;
import com.welnonia.miqarerx.models.Diagnose;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A patient's notes, diagnoses and the diagnoses' notes (Maria Lopez: two notes, two diagnoses). */
public class NotesAndDiagnosesTest extends ClinicalTest {

    /** Writes into the note dialog now showing and saves. */
    static void note(FragmentActivity activity, String content) {
        // Runs pending main-thread work first, so that the dialog fragment shown by the tap is
        // attached before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NoteDialogFragment.TAG)).getDialog();
        ((TextView) dialog.findViewById(R.id.edit_note_content)).setText(content);
        // Waiting until the dialog is gone makes sure the save tap was handled before the caller
        // reads the preview.
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> !dialog.isShowing());
    }

    /** The texts of a preview's rows. */
    static String preview(Activity activity, int id) {
        ViewGroup rows = (ViewGroup) activity.findViewById(id);
        // Each row adds "|" and its text, so rows "A" and "B" give "|A|B" and an empty preview
        // gives ""; a check with startsWith("|X|") therefore matches only when X is the whole
        // first row and more rows follow.
        String out = "";
        for (int i = 0; i < rows.getChildCount(); i++)
            out += "|" + ((TextView) rows.getChildAt(i).findViewById(R.id.txt_dated_content)).getText();
        return out;
    }

    /**
     * Returns the first row whose displayed name equals name, or -1 when there is none; the waits
     * below use -1 as "not there yet".
     */
    static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) if (row(list, i).equals(name)) return i;
        return -1;
    }

    /**
     * Uses the same "|" format as preview() so stored and shown notes compare as strings.
     */
    static String contents(JsonArray notes) {
        String out = "";
        for (JsonElement n : notes) out += "|" + n.getAsJsonObject().get("content").getAsString();
        return out;
    }

    @Test
    public void notesFromProfileAndFullList() {
        // Row 3 is Maria Lopez, whose stored record is patient 101.
        PatientDetailActivity detail = detail(patients(), 3);
        assertEquals("|Lives alone; daughter helps with pick-ups.|Prefers morning appointments.",
                preview(detail, R.id.ll_patient_detail_preview_notes));
        click(detail, R.id.btn_notes_add);
        note(detail, "Called about refills.");
        waitFor(() -> preview(detail, R.id.ll_patient_detail_preview_notes).startsWith("|Called about refills.|"));
        // Tapping a preview row opens the same note dialog, filled for editing that note.
        tap(((ViewGroup) detail.findViewById(R.id.ll_patient_detail_preview_notes)).getChildAt(0));
        note(detail, "Called about refills twice.");
        waitFor(() -> preview(detail, R.id.ll_patient_detail_preview_notes).startsWith("|Called about refills twice.|"));
        // The full list shows once there are more notes than the preview's three.
        click(detail, R.id.btn_notes_add);
        note(detail, "Asked for large-print labels.");
        // The third added note makes five, more than the preview's three, so the full history
        // button shows.
        waitFor(() -> detail.findViewById(R.id.btn_full_notes_history).isShown());

        click(detail, R.id.btn_full_notes_history);
        FullNotesHistoryActivity full = open(detail, FullNotesHistoryActivity.class);
        ListView list = (ListView) full.findViewById(R.id.list_notes);
        // The note is found by its text, so the test does not depend on the full list's order.
        tapRow(list, position(list, "Lives alone; daughter helps with pick-ups."));
        note(full, "Lives alone; son helps with pick-ups.");
        waitFor(() -> position(list, "Lives alone; son helps with pick-ups.") >= 0);
        // onBackPressed finishes the full list, which back() waits for before restarting the
        // profile.
        full.onBackPressed();
        back(full);
        // The preview holds the three newest notes by creation: the two added ones, then the
        // edited note, which was the newer of the original two, so it is last and the oldest note
        // has dropped out.
        waitFor(() -> preview(detail, R.id.ll_patient_detail_preview_notes).endsWith("|Lives alone; son helps with pick-ups."));
        // Stored notes are oldest first, and the edit changed the content in place without moving
        // the note.
        assertEquals("|Prefers morning appointments.|Lives alone; son helps with pick-ups.|Called about refills twice.|Asked for large-print labels.",
                contents(patient(101).getAsJsonArray("notes")));
    }

    /** The full list stays newest first after a note is edited there and the patient reloads. */
    @Test
    public void fullNotesStayNewestFirstAfterAnEdit() {
        // Row 1 is John Smith, checked by name before adding notes.
        PatientDetailActivity detail = detail(patients(), 1);
        assertEquals("John Smith", text(detail, R.id.txt_patient_name));
        for (String content : new String[] {"First call.", "Second call.", "Third call."}) {
            click(detail, R.id.btn_notes_add);
            note(detail, content);
            // Waiting after each note for it to head the preview fixes the creation order of the
            // three.
            waitFor(() -> preview(detail, R.id.ll_patient_detail_preview_notes).startsWith("|" + content));
        }
        click(detail, R.id.btn_full_notes_history);
        FullNotesHistoryActivity full = open(detail, FullNotesHistoryActivity.class);
        ListView list = (ListView) full.findViewById(R.id.list_notes);
        // Row 1 is "Second call.", the second newest of the notes just added.
        tapRow(list, 1);
        note(full, "Second call, answered.");
        waitFor(() -> row(list, 1).equals("Second call, answered."));
        assertEquals("Third call.", row(list, 0));
        // John Smith's own note stays at row 3, after the three new ones, so editing row 1 did not
        // move anything.
        assertEquals("Hard of hearing; speak clearly.", row(list, 3));
    }

    @Test
    public void diagnosesListCreateDetailEditAndChoose() {
        PatientDetailActivity detail = detail(patients(), 3);
        // Two more from the profile, so that the full list shows.
        for (String name : new String[] {"Asthma", "Migraine"}) {
            click(detail, R.id.btn_diagnose_add);
            PatientDiagnoseCreateOrEditActivity add = open(detail, PatientDiagnoseCreateOrEditActivity.class);
            type(add, R.id.edit_patient_diagnose_name, name);
            type(add, R.id.edit_patient_diagnose_goal, "Fewer episodes");
            type(add, R.id.edit_patient_diagnose_plan, "Review in a month");
            tapMenu(add, R.id.menu_patient_diagnose_create_or_edit);
            back(add);
        }
        // The two added and the two existing diagnoses make four, enough for the full list button
        // to show.
        waitFor(() -> detail.findViewById(R.id.btn_full_diagnosis).isShown());
        click(detail, R.id.btn_full_diagnosis);
        PatientDiagnosisFullHistoryActivity full = open(detail, PatientDiagnosisFullHistoryActivity.class);
        ListView list = (ListView) full.findViewById(R.id.list_content);
        assertEquals(4, list.getCount());

        tapMenu(full, R.id.menu_patient_diagnosis_full_history_add);
        PatientDiagnoseCreateOrEditActivity create = open(full, PatientDiagnoseCreateOrEditActivity.class);
        type(create, R.id.edit_patient_diagnose_name, "hypertension");
        type(create, R.id.edit_patient_diagnose_goal, "Sleep 7 hours");
        type(create, R.id.edit_patient_diagnose_plan, "Sleep diary");
        tapMenu(create, R.id.menu_patient_diagnose_create_or_edit);
        // "hypertension" clashes with the existing Hypertension despite its case; the error is set
        // on the name field and the screen stays open, so the name is retyped and saved again.
        assertEquals("Diagnose already exists for patient", String.valueOf(error(create, R.id.edit_patient_diagnose_name)));
        type(create, R.id.edit_patient_diagnose_name, "Insomnia");
        tapMenu(create, R.id.menu_patient_diagnose_create_or_edit);
        back(create);
        // The new diagnosis makes five rows.
        waitFor(() -> list.getCount() == 5);

        tapRow(list, position(list, "Insomnia"));
        PatientDiagnoseDetailActivity diagnose = open(full, PatientDiagnoseDetailActivity.class);
        // The diagnosis date shown is today's date in the day-month-year form.
        assertEquals("Diagnosed on " + new SimpleDateFormat("dd-MM-yyyy").format(new Date()), text(diagnose, R.id.text_patient_diagnose_info));
        assertEquals("Active Sleep 7 hours Sleep diary", text(diagnose, R.id.text_patient_diagnose_status) + " "
                + text(diagnose, R.id.text_patient_diagnose_goal) + " " + text(diagnose, R.id.text_patient_diagnose_plan));
        tapMenu(diagnose, R.id.menu_patient_diagnose_detail_edit);
        PatientDiagnoseCreateOrEditActivity edit = open(diagnose, PatientDiagnoseCreateOrEditActivity.class);
        assertEquals("Insomnia", text(edit, R.id.edit_patient_diagnose_name));
        // Index 1 of the status spinner is the status later read back as "Inactive".
        select(edit, R.id.spinner_patient_diagnose_status, 1);
        // The closed spinner shows its row layout, not the drop-down's.
        assertEquals(edit.getColor(R.color.text), ((TextView) ((Spinner) edit.findViewById(R.id.spinner_patient_diagnose_status)).getSelectedView()).getCurrentTextColor());
        type(edit, R.id.edit_patient_diagnose_plan, "Sleep diary, no coffee");
        tapMenu(edit, R.id.menu_patient_diagnose_create_or_edit);
        back(edit);
        waitFor(() -> text(diagnose, R.id.text_patient_diagnose_status).equals("Inactive"));
        assertEquals("Sleep diary, no coffee", text(diagnose, R.id.text_patient_diagnose_plan));
        // Index 4 is the fifth stored diagnosis, the Insomnia one created above, and its status is
        // stored in lower case.
        JsonObject stored = patient(101).getAsJsonArray("diagnosis").get(4).getAsJsonObject();
        assertEquals("inactive", stored.get("status").getAsString());

        // The chooser is started directly with the parcel the profile screen received, not through
        // open(), so it has no screen below it and is never passed to back(); the cast selects the
        // Parcelable overload of putExtra.
        Intent pick = new Intent().putExtra("patient", (android.os.Parcelable) detail.getIntent().getParcelableExtra("patient"));
        PatientDiagnoseChooseActivity choose = start(PatientDiagnoseChooseActivity.class, pick);
        ListView choices = (ListView) choose.findViewById(R.id.list_content);
        // One tap on a choice finishes the chooser at once with RESULT_OK and the chosen Diagnose
        // in the "diagnose" extra.
        tapRow(choices, position(choices, "Hypertension"));
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertEquals("Hypertension", ((Diagnose) shadowOf(choose).getResultIntent().getParcelableExtra("diagnose")).getName());
    }

    @Test
    public void diagnosisNotesAddEditAndList() {
        PatientDetailActivity detail = detail(patients(), 3);
        ViewGroup diagnoses = (ViewGroup) detail.findViewById(R.id.ll_patient_detail_preview_diagnosis);
        // withText finds the name's TextView; its parent is the preview row whose tap opens the
        // diagnosis.
        tap(((View) withText(diagnoses, "Hypertension").getParent()));
        PatientDiagnoseDetailActivity diagnose = open(detail, PatientDiagnoseDetailActivity.class);
        assertEquals("|BP 132/84 at follow-up; continue.|Started on lisinopril 10 mg.", preview(diagnose, R.id.ll_patient_diagnose_preview_notes));
        // Used only for its assertion that the medication is shown in the diagnosis's medication
        // list.
        withText(diagnose.findViewById(R.id.ll_patient_diagnose_medications), "Lisinopril 10 mg tablet");

        click(diagnose, R.id.btn_notes_add);
        PatientDiagnoseNoteCreateOrEditActivity add = open(diagnose, PatientDiagnoseNoteCreateOrEditActivity.class);
        type(add, R.id.edit_patient_diagnose_note_create_or_edit_content, "Dizzy in the mornings.");
        tapMenu(add, R.id.menu_patient_diagnose_note_create_or_edit_save);
        back(add);
        // A new diagnosis note goes first in the preview, ahead of the two existing ones.
        waitFor(() -> preview(diagnose, R.id.ll_patient_diagnose_preview_notes).startsWith("|Dizzy in the mornings.|"));
        tap(((ViewGroup) diagnose.findViewById(R.id.ll_patient_diagnose_preview_notes)).getChildAt(0));
        PatientDiagnoseNoteCreateOrEditActivity edit = open(diagnose, PatientDiagnoseNoteCreateOrEditActivity.class);
        type(edit, R.id.edit_patient_diagnose_note_create_or_edit_content, "Dizzy in the evenings.");
        tapMenu(edit, R.id.menu_patient_diagnose_note_create_or_edit_save);
        back(edit);
        waitFor(() -> preview(diagnose, R.id.ll_patient_diagnose_preview_notes).startsWith("|Dizzy in the evenings.|"));
        // A fourth note, so that the full list shows.
        click(diagnose, R.id.btn_notes_add);
        add = open(diagnose, PatientDiagnoseNoteCreateOrEditActivity.class);
        type(add, R.id.edit_patient_diagnose_note_create_or_edit_content, "Checks BP at home.");
        tapMenu(add, R.id.menu_patient_diagnose_note_create_or_edit_save);
        back(add);
        // The two existing and two added notes make four, so the full history button shows.
        waitFor(() -> diagnose.findViewById(R.id.btn_full_notes_history).isShown());

        click(diagnose, R.id.btn_full_notes_history);
        PatientDiagnoseNotesFullHistoryActivity all = open(diagnose, PatientDiagnoseNotesFullHistoryActivity.class);
        ListView list = (ListView) all.findViewById(R.id.list_content);
        // The full list holds all four diagnosis notes.
        assertEquals(4, list.getCount());
        tapRow(list, position(list, "Started on lisinopril 10 mg."));
        edit = open(all, PatientDiagnoseNoteCreateOrEditActivity.class);
        type(edit, R.id.edit_patient_diagnose_note_create_or_edit_content, "Started on lisinopril 5 mg.");
        tapMenu(edit, R.id.menu_patient_diagnose_note_create_or_edit_save);
        back(edit);
        waitFor(() -> position(list, "Started on lisinopril 5 mg.") >= 0);
        // Diagnosis 0 keeps its notes oldest first: the two original ones, the first edited in
        // place, then the two added in the order they were created.
        assertEquals("|Started on lisinopril 5 mg.|BP 132/84 at follow-up; continue.|Dizzy in the evenings.|Checks BP at home.",
                contents(patient(101).getAsJsonArray("diagnosis").get(0).getAsJsonObject().getAsJsonArray("notes")));
    }
}
