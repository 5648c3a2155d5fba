/*
 * Form for one allergy: with an "allergy" extra it edits that record, and without one it creates a
 * new one. The save path validates the name, builds a fresh Allergy from the fields, and sends it
 * through App.content as either an add or an edit. The screen closes with RESULT_OK only when a
 * PatientAllergyAddedEvent arrives.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;
import com.welnonia.miqarerx.events.PatientAllergyAddedEvent;
import com.welnonia.miqarerx.models.Allergy;
import com.welnonia.miqarerx.utils.Validator;

public class PatientAddAllergyActivity extends BaseActivity {

    /**
     * The allergy being edited, or null in creation mode; only its id is carried into the saved
     * object.
     */
    private Allergy original;

    private Button btnSave;

    private EditText editName;
    private EditText editReaction;
    private RadioGroup radioGroupSeverity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_add_allergy);

        original = getIntent().getParcelableExtra("allergy");

        showBackButton();

        editName = (EditText) findViewById(R.id.edit_patient_allergy_name);
        editReaction = (EditText) findViewById(R.id.edit_patient_allergy_reaction);
        radioGroupSeverity = (RadioGroup) findViewById(R.id.radio_group_patient_allergy_severity);
        btnSave = (Button) findViewById(R.id.btn_patient_allergy_save);

        if (isCreationMode()) {
            setTitle("Allergy Creation");
            btnSave.setText("Add Allergy");
        } else {
            setTitle("Allergy Editing");
            editName.setText(original.getName());
            editReaction.setText(original.getReaction());
            Allergy.Severity severity = original.getSeverity();
            // A null severity leaves no radio button checked; any value other than low or moderate
            // selects severe.
            if (severity != null) {
                int id;
                if (Allergy.Severity.low == severity) {
                    id = R.id.radio_btn_patient_allergy_low;
                } else if (Allergy.Severity.moderate == severity) {
                    id = R.id.radio_btn_patient_allergy_moderate;
                } else {
                    id = R.id.radio_btn_patient_allergy_severe;
                }

                radioGroupSeverity.check(id);
            }
            btnSave.setText("Save Allergy");
        }
    }

    private boolean isCreationMode() {
        return original == null;
    }

    /**
     * Public with a single View parameter, the shape a layout onClick attribute needs; validation
     * failures are handled by the error's own process method rather than propagating.
     */
    public void goSave(View btnSave) {
        try {
            processSave();
        } catch (Validator.Error e) {
            e.process();
        }
    }

    private void processSave() throws Validator.Error {
        // Throws Validator.Error for an empty name, so nothing below runs and no request is sent.
        String name = Validator.Helper.getNotEmpty(editName, "Enter allergy name");

        Allergy allergy = new Allergy();
        allergy.setName(name);
        allergy.setReaction(editReaction.getText().toString());
        Allergy.Severity severity;
        // With no button checked this returns -1, which falls to the default branch and saves a
        // null severity.
        switch (radioGroupSeverity.getCheckedRadioButtonId()) {
            case R.id.radio_btn_patient_allergy_low :
                severity = Allergy.Severity.low;
                break;
            case R.id.radio_btn_patient_allergy_moderate:
                severity = Allergy.Severity.moderate;
                break;
            case R.id.radio_btn_patient_allergy_severe:
                severity = Allergy.Severity.severe;
                break;
            default:
                severity = null;
        }
        allergy.setSeverity(severity);

        if (!isCreationMode()) {
            // Reuses the original id so the edit targets the same record; every other field comes
            // from the form.
            allergy.setId(original.getId());
        }

        if (isCreationMode()) {
            App.content.patientAddAllergy(allergy);
        } else {
            App.content.patientEditAllergy(allergy);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(PatientAllergyAddedEvent event) {
        // Received for both add and edit requests; the RESULT_OK it returns makes
        // PatientAllergiesActivity reload its list.
        done();
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }
}
