/*
 * Shows one diagnose of a patient: its name, creation date, status, goal, plan, linked medications
 * and a preview of its notes. From here the user can edit the diagnose, add or edit a note, or
 * view all notes. The patient arrives as a parcel, and the diagnose is re-found by the intent's id
 * each time processPatient runs. When a child screen returns RESULT_OK, onRefresh asks App.content
 * for a fresh detailed patient, and onEvent swaps it in, marks the screen modified and redraws.
 * The patient and the modified flag survive recreation through the saved state.
 */
package com.welnonia.miqarerx.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.DatedAdapter;
import com.welnonia.miqarerx.adapters.NamedAdapter;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Model;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class PatientDiagnoseDetailActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request codes for the three child screens; onBaseActivityResult handles all three alike.
     */
    private static final int RC_EDIT                  = 1000;
    private static final int RC_NOTE                  = 1001;
    private static final int RC_NOTES_FULL_HISTORY    = 1002;

    /**
     * Formats the creation date as day-month-year with two-digit day and month for the info line.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    private SwipeRefreshLayout refreshLayout;
    private Patient.Detailed patient;
    private Diagnose diagnose;

    private TextView textName;
    private TextView textInfo;
    private TextView textStatus;
    private TextView textGoal;
    private TextView textPlan;
    private LinearLayout llMedications;
    private LinearLayout llNotes;
    private View btnFullNotesHistory;

    /**
     * True once a refreshed patient has been received; tells the caller to reload when this screen
     * is left.
     */
    private boolean modified;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_diagnose_detail);
        showBackButton();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_patient_diagnose_detailed);
        refreshLayout.setOnRefreshListener(this);

        textName = (TextView) findViewById(R.id.text_patient_diagnose_name);
        textInfo = (TextView) findViewById(R.id.text_patient_diagnose_info);
        textStatus = (TextView) findViewById(R.id.text_patient_diagnose_status);
        textGoal = (TextView) findViewById(R.id.text_patient_diagnose_goal);
        textPlan = (TextView) findViewById(R.id.text_patient_diagnose_plan);
        llMedications = (LinearLayout) findViewById(R.id.ll_patient_diagnose_medications);
        findViewById(R.id.btn_notes_add).setOnClickListener(this);
        llNotes = (LinearLayout) findViewById(R.id.ll_patient_diagnose_preview_notes);
        btnFullNotesHistory = findViewById(R.id.btn_full_notes_history);
        btnFullNotesHistory.setOnClickListener(this);

        // On recreation the saved patient is used instead of the intent's, because it may be newer
        // after a refresh.
        if (null == savedInstanceState) {
            patient = getIntent().getParcelableExtra("patient");
            modified = false;
        } else {
            patient = savedInstanceState.getParcelable("patient");
            modified = savedInstanceState.getBoolean("patient_modified");
        }
        processPatient();
    }

    @Override public void onBackPressed() {
        // Finishing with RESULT_OK lets the opening screen reload its own copy of the patient;
        // without changes the normal back handling runs.
        if (modified) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("patient", patient);
        outState.putBoolean("patient_modified", modified);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_patient_diagnose_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_patient_diagnose_detail_edit: launchDiagnoseEditActivity(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);

        // Any child that saved something triggers a full patient reload; cancelled children change
        // nothing.
        switch (requestCode) {
            case RC_EDIT:
            case RC_NOTE:
            case RC_NOTES_FULL_HISTORY:
                if (Activity.RESULT_OK == resultCode) {
                    onRefresh();
                }
                break;
        }
    }

    //
    // OnClickListener

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_notes_add: launchDiagnoseNoteActivity(null); break;
            case R.id.btn_full_notes_history: launchDiagnoseNotesFullHistoryActivity(); break;
            // Note rows in the preview carry their note as the view tag, so a tap opens that note
            // for editing.
            case R.id.ll_dated_root: launchDiagnoseNoteActivity((Diagnose.Note) v.getTag()); break;
            default: Utils.throwWtf();
        }
    }

    //
    // Refresh

    @Override public void onRefresh() {
        // Reloads the whole detailed patient rather than only this diagnose, because
        // processPatient re-finds the diagnose from it.
        App.content.patientDetailed(patient.getId(), true);
    }

    /**
     * These progress hooks show the busy state as the swipe-refresh spinner instead of a dialog.
     */
    @Override protected void showProgressDialog() {
        refreshLayout.setRefreshing(true);
    }

    @Override protected void hideProgressDialog() {
        refreshLayout.setRefreshing(false);
    }

    //
    // Patient.Detailed events

    public void onEvent(Patient.Detailed patient) {
        this.patient = patient;
        // Setting modified here is what makes back return RESULT_OK later.
        modified = true;
        processPatient();
    }

    private void processPatient() {
        // The diagnose is looked up again because the patient object may have been replaced. If
        // the diagnose is no longer in it, the screen closes without drawing.
        diagnose = patient.findDiagnoseById(getIntent().getIntExtra("diagnose", Model.INVALID_ID));
        if (null == diagnose) {
            finish();
            return;
        }
        textName.setText(diagnose.getDisplayedName());
        textInfo.setText("Diagnosed on " + DATE_FORMAT.format(diagnose.createdAt));
        textStatus.setText(diagnose.getStatus().title);
        textGoal.setText(diagnose.getGoal());
        textPlan.setText(diagnose.getPlan());
        List<MedReview.Item> medications = patient.collectMedicationsByDiagnoseId(diagnose.getId());
        NamedAdapter medicationsAdapter = new NamedAdapter(this, medications, R.layout.row_named_without_spacing);
        preview(medicationsAdapter, llMedications, null, null);
        // Sorts the notes array in place so the preview and the adapter see the same order.
        Arrays.sort(diagnose.notes);
        // The notes adapter is built only when preview reports the notes section as visible.
        boolean notesVisible = preview(btnFullNotesHistory, diagnose.notes);
        if (notesVisible) {
            DatedAdapter adapter = new DatedAdapter(this, Arrays.asList(diagnose.notes));
            // Passing this as the click listener routes row taps to onClick.
            preview(adapter, llNotes, this, null);
        }
    }

    //
    // Launch

    private void launchDiagnoseNoteActivity(Diagnose.Note note) {
        Intent intent = new Intent(this, PatientDiagnoseNoteCreateOrEditActivity.class);
        // A null note puts the child screen in create mode; only the diagnose id is passed, not
        // the patient.
        intent.putExtra("patient.note", note);
        intent.putExtra("diagnose", diagnose.getId());
        startActivityForResult(intent, RC_NOTE);
    }

    private void launchDiagnoseEditActivity() {
        Intent intent = new Intent(this, PatientDiagnoseCreateOrEditActivity.class);
        // The edit screen needs the patient to find the diagnose and to check for duplicate names.
        intent.putExtra("patient", patient);
        intent.putExtra("diagnose", diagnose.getId());
        startActivityForResult(intent, RC_EDIT);
    }

    private void launchDiagnoseNotesFullHistoryActivity() {
        Intent intent = new Intent(this, PatientDiagnoseNotesFullHistoryActivity.class);
        intent.putExtra("patient", patient);
        intent.putExtra("diagnose", diagnose.getId());
        startActivityForResult(intent, RC_NOTES_FULL_HISTORY);
    }

}
