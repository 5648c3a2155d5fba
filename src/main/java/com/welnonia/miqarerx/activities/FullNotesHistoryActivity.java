/*
 * Lists a patient's notes and opens each one in NoteDialogFragment. When a note is saved, the
 * patient is requested again through App.content.patientDetailed, and the refreshed patient
 * arriving in onEvent rebuilds the list. The modified flag records that a save happened and is
 * reported back on leaving, so the caller can refresh its own copy.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.DatedAdapter;
import com.welnonia.miqarerx.fragments.dialog.NoteDialogFragment;
import com.welnonia.miqarerx.models.Patient;

import java.util.Arrays;

public class FullNotesHistoryActivity extends BaseActivity implements NoteDialogFragment.Listener, AdapterView.OnItemClickListener {
    private Patient.Detailed patient;
    private ListView listView;
    private boolean modified;
    private DatedAdapter notesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_notes_history);
        showBackButton();
        listView = (ListView) findViewById(R.id.list_notes);
        listView.setOnItemClickListener(this);
        if (null == savedInstanceState) {
            modified = false;
            patient = getIntent().getParcelableExtra("patient");
        } else {
            // Both the flag and the possibly reloaded patient are restored, so a save made before
            // recreation is still reported.
            modified = savedInstanceState.getBoolean("patient_modified", false);
            patient = savedInstanceState.getParcelable("patient");
        }
        processPatient();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("patient_modified", modified);
        outState.putParcelable("patient", patient);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity. It is
        // RESULT_CANCELED even after changes, so callers must read the "patient_modified" extra
        // rather than the code.
        Intent result = new Intent();
        result.putExtra("patient_modified", modified);
        setResult(RESULT_CANCELED, result);
        super.onBackPressed();
    }

    @Override
    public void onNoteSave() {
        modified = true;
        App.content.patientDetailed(patient.getId().intValue(), true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes patient.notes directly, which matches because the adapter is built
        // over that same array in the same order.
        Patient.Note note = patient.notes[position];
        NoteDialogFragment.newInstance(note).show(getSupportFragmentManager(), NoteDialogFragment.TAG);
    }

    public void onEvent(Patient.Detailed patient) {
        this.patient = patient;
        processPatient();
    }

    private void processPatient() {
        // Sorted in place, as the profile sorts them, so onItemClick indexes the same order.
        Arrays.sort(patient.notes);
        notesAdapter = new DatedAdapter(this, Arrays.asList(patient.notes));
        listView.setAdapter(notesAdapter);
    }
}
