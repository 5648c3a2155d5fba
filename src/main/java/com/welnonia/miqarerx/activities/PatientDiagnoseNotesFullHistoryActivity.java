/*
 * Lists every note of one diagnose in a DiagnoseNotesFragment and opens the note editor, either to
 * add a note from the menu or to edit a tapped one. The fragment reports choices and refresh
 * requests through the Listener callbacks. A refresh asks App.content for the detailed patient,
 * and onEvent replaces the patient, sets modified and re-feeds the fragment. The patient and the
 * modified flag are kept across recreation, and back returns RESULT_OK once a reload has happened
 * so the detail screen reloads too.
 */
package com.welnonia.miqarerx.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.fragments.ContentListFragment;
import com.welnonia.miqarerx.fragments.DiagnoseNotesFragment;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.Model;
import com.welnonia.miqarerx.models.Patient;

import java.util.Arrays;

public class PatientDiagnoseNotesFullHistoryActivity extends BaseActivity implements ContentListFragment.Listener<Diagnose.Note> {

    /**
     * The only request code this screen uses. Its value need not differ from the detail screen's
     * codes, because results go back to the activity that started the child.
     */
    private static final int RC_NOTE = 1000;

    private Patient.Detailed patient;
    private Diagnose diagnose;
    private boolean modified;

    private DiagnoseNotesFragment fragment;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_diagnose_notes_full_history);

        showBackButton();

        if (null == savedInstanceState) {
            patient = getIntent().getParcelableExtra("patient");
            modified = false;
        } else {
            patient = savedInstanceState.getParcelable("patient");
            modified = savedInstanceState.getBoolean("patient_modified");
        }

        // The fragment comes from the layout, so it already exists when processPatient hands it
        // the models.
        fragment = (DiagnoseNotesFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_diagnose_notes_full_history);

        processPatient();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("patient", patient);
        outState.putBoolean("patient_modified", modified);
    }

    @Override public void onBackPressed() {
        if (modified) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A saved note triggers the same reload as the fragment's own refresh request.
            case RC_NOTE: if (Activity.RESULT_OK == resultCode) onModelsRefresh(); break;
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_patient_diagnose_notes_full_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_patient_diagnose_notes_full_history_add: launchDiagnoseNoteEditActivity(null); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    //
    // ContentListFragment.Listener

    @Override public void onModelChoose(Diagnose.Note model) {
        launchDiagnoseNoteEditActivity(model);
    }

    @Override public void onModelsRefresh() {
        // Reloads the whole patient because processPatient re-finds the diagnose from it.
        App.content.patientDetailed(patient.getId(), true);
    }

    //
    // Patient.Detailed events

    public void onEvent(Patient.Detailed patient) {
        this.patient = patient;
        // Makes back report RESULT_OK so the detail screen refreshes as well.
        modified = true;
        processPatient();
    }

    private void processPatient() {
        // The diagnose is re-found in the current patient by the intent's id. Its notes are sorted
        // in place before the fragment gets them.
        diagnose = patient.findDiagnoseById(getIntent().getIntExtra("diagnose", Model.INVALID_ID));
        Arrays.sort(diagnose.notes);
        fragment.setModels(diagnose);
    }

    //
    // Launch

    private void launchDiagnoseNoteEditActivity(Diagnose.Note note) {
        Intent intent = new Intent(this, PatientDiagnoseNoteCreateOrEditActivity.class);
        // A null note opens the editor in create mode for this diagnose.
        intent.putExtra("patient.note", note);
        intent.putExtra("diagnose", diagnose.getId());
        startActivityForResult(intent, RC_NOTE);
    }

}
