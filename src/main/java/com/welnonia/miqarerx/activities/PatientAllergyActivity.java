/*
 * Edits or creates one patient allergy and hands it back to the caller without saving anything
 * itself. An "allergy" extra means editing: its name, reaction and severity prefill the form.
 * Without it the screen is in creation mode. Saving requires a name, builds a new Allergy from the
 * fields, copies the original id when editing, and returns it as the "allergy" extra with
 * RESULT_OK.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Allergy;
import com.welnonia.miqarerx.utils.Validator;

public class PatientAllergyActivity extends BaseActivity {

    /**
     * Null means creation mode; otherwise it is the allergy being edited.
     */
    private Allergy original;

    private EditText editName;
    private EditText editReaction;
    private RadioGroup radioGroupSeverity;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_allergy);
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
            // A null severity leaves no radio button checked. Any severity other than low or
            // moderate checks the severe button.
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
     * Takes a View so it can serve as the save button's click handler.
     */
    public void goSave(View btnSave) {
        try {
            processSave();
        } catch (Validator.Error error) {
            error.process();
        }
    }

    private void processSave() throws Validator.Error {
        // An empty name throws a Validator error, which goSave processes, and the screen stays
        // open.
        String name = Validator.Helper.getNotEmpty(editName, "Enter allergy name");
        Allergy allergy = new Allergy();
        allergy.setName(name);
        allergy.setReaction(editReaction.getText().toString());

        Allergy.Severity severity;
        switch (radioGroupSeverity.getCheckedRadioButtonId()) {
            case R.id.radio_btn_patient_allergy_low: {
                severity = Allergy.Severity.low;
                break;
            }
            case R.id.radio_btn_patient_allergy_moderate: {
                severity = Allergy.Severity.moderate;
                break;
            }
            case R.id.radio_btn_patient_allergy_severe: {
                severity = Allergy.Severity.severe;
                break;
            }
            default: {
                // With no radio button checked, the severity is saved as null.
                severity = null;
            }
        }
        allergy.setSeverity(severity);

        if ( ! isCreationMode()) {
            // Keeping the original id lets the caller match the edited allergy; in creation mode
            // no id is set.
            allergy.setId(original.getId());
        }

        Intent i = new Intent();
        i.putExtra("allergy", allergy);
        setResult(RESULT_OK, i);
        finish();
    }

}
