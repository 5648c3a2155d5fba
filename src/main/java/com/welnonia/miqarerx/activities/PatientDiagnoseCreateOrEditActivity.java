/*
 * Lets the user create a new diagnose for a patient or edit an existing one, depending on whether
 * the intent carries a diagnose id. onCreate fills the form, and every text or status change
 * invalidates the options menu, so onPrepareOptionsMenu shows the save item only when the form
 * differs from its starting state. Saving validates the fields in processSave and hands the result
 * to App.content. The screen stays open until a DiagnoseSavedEvent arrives, then finishes with
 * RESULT_OK so the caller can refresh.
 */
package com.welnonia.miqarerx.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.NamedAdapter;
import com.welnonia.miqarerx.events.DiagnoseSavedEvent;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.Model;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.utils.Validator;

import java.util.Arrays;

public class PatientDiagnoseCreateOrEditActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Patient parcel from the intent, used to look up the edited diagnose and to reject duplicate
     * names.
     */
    private Patient.Detailed patient;
    /**
     * Null means create mode; otherwise this is the diagnose being edited and the baseline the
     * form is compared against.
     */
    private Diagnose diagnose;

    private EditText editName;
    private LinearLayout llStatus;
    private Spinner spinnerStatus;
    private EditText editGoal;
    private EditText editPlan;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_diagnose_create_or_edit);
        showBackButton();

        patient = getIntent().getParcelableExtra("patient");
        // -1 marks create mode; any other value is looked up among the patient's diagnoses.
        int diagnoseId = getIntent().getIntExtra("diagnose", Model.INVALID_ID);
        if (Model.INVALID_ID == diagnoseId) {
            setTitle(R.string.title_activity_patient_diagnose_new);
        } else {
            setTitle(R.string.title_activity_patient_diagnose_edit);
            diagnose = patient.findDiagnoseById(diagnoseId);
        }

        editName = (EditText) findViewById(R.id.edit_patient_diagnose_name);
        llStatus = (LinearLayout) findViewById(R.id.ll_patient_diagnose_status);
        spinnerStatus = (Spinner) findViewById(R.id.spinner_patient_diagnose_status);
        editGoal = (EditText) findViewById(R.id.edit_patient_diagnose_goal);
        editPlan = (EditText) findViewById(R.id.edit_patient_diagnose_plan);

        // Only edit mode shows the status row and pre-fills the fields, so a new diagnose never
        // gets a status set here.
        if (null != diagnose) {
            llStatus.setVisibility(View.VISIBLE);
            Diagnose.Status[] statuses = Diagnose.Status.values();
            spinnerStatus.setAdapter(new NamedAdapter(this, Arrays.asList(statuses), R.layout.row_named, R.layout.row_dropdown_named));
            // Selects the spinner entry matching the stored status; if none matches, the spinner
            // keeps its default position.
            for (int i = 0; i < statuses.length; i++) {
                Diagnose.Status status = statuses[i];
                if (status.equals(diagnose.getStatus())) {
                    spinnerStatus.setSelection(i);
                    break;
                }
            }
            // Attached after setSelection so that choosing a different status also refreshes the
            // save item.
            spinnerStatus.setOnItemSelectedListener(this);

            editName.setText(diagnose.getName());
            editGoal.setText(diagnose.getGoal());
            editPlan.setText(diagnose.getPlan());
        }


        // One shared watcher serves all three fields, and each edit re-runs onPrepareOptionsMenu.
        TextWatcher textWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) {
                supportInvalidateOptionsMenu();
            }
        };
        editName.addTextChangedListener(textWatcher);
        editGoal.addTextChangedListener(textWatcher);
        editPlan.addTextChangedListener(textWatcher);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_patient_diagnose_create_or_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // In create mode any non-empty field counts as a change. In edit mode each field is
        // compared to the stored value, stopping at the first difference. Example: editing a
        // diagnose whose goal is "Rest" and typing "Rest!" makes modified true and shows save;
        // deleting the "!" hides it again.
        boolean modified;
        if (null == diagnose) {
            modified = editName.length() > 0;
            if (!modified) modified = editGoal.length() > 0;
            if (!modified) modified = editPlan.length() > 0;
        } else {
            modified = !editName.getText().toString().equals(diagnose.getName());
            if (!modified) modified = !spinnerStatus.getSelectedItem().equals(diagnose.getStatus());
            if (!modified) modified = !editGoal.getText().toString().equals(diagnose.getGoal());
            if (!modified) modified = !editPlan.getText().toString().equals(diagnose.getPlan());
        }
        menu.findItem(R.id.menu_patient_diagnose_create_or_edit).setVisible(modified);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_patient_diagnose_create_or_edit: goSave(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    private void goSave() {
        // Any validation failure from processSave is passed to error.process(), and nothing is
        // sent.
        try {
            processSave();
        } catch (Validator.Error error) {
            error.process();
        }
    }

    private void processSave() throws Validator.Error {
        // Fields are checked in the order name, duplicate name, goal, plan; the first failure
        // throws and stops the save.
        Diagnose newDiagnose = new Diagnose();
        newDiagnose.setName(Validator.Helper.getNotEmpty(editName, "Please enter diagnose's name"));
        Diagnose exist = patient.findDiagnoseByName(newDiagnose.getName());
        // A name match is allowed only when it is the diagnose being edited. Keeping diagnose 7's
        // own name passes, while reusing the name of diagnose 9 throws.
        if (null != exist && (null == diagnose || !exist.getId().equals(diagnose.getId())))
            throw new Validator.SingleError(editName, "Diagnose already exists for patient");
        newDiagnose.setGoal(Validator.Helper.getNotEmpty(editGoal, "Please enter diagnose's goal"));
        newDiagnose.setPlan(Validator.Helper.getNotEmpty(editPlan, "Please enter diagnose's plan"));
        if (null == diagnose) {
            App.content.diagnoseCreate(patient.getId(), newDiagnose);
        } else {
            // Edits keep the original id and take the status from the spinner; creates send
            // neither.
            newDiagnose.setId(diagnose.getId());
            newDiagnose.setStatus((Diagnose.Status) spinnerStatus.getSelectedItem());
            App.content.diagnoseEdit(newDiagnose);
        }
    }

    //
    // OnItemSelectedListener

    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only re-evaluates the save item; the selected status is read again at save time.
        supportInvalidateOptionsMenu();
    }

    @Override public void onNothingSelected(AdapterView<?> parent) { /* empty */ }

    //
    // DiagnoseSavedEvent

    public void onEvent(DiagnoseSavedEvent event) {
        // The screen closes here rather than in processSave, so the form stays open until the save
        // is confirmed.
        setResult(Activity.RESULT_OK);
        finish();
    }

}
