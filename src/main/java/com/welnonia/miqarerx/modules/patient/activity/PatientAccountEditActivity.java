/*
 * Shows the patient's name, phone and email, taken from the "patient" extra, and lets an
 * options-menu action switch the fields between editable and read-only. One flag, isEditMode,
 * drives both the menu item's title and the fields' enabled state.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;
import com.welnonia.miqarerx.models.Patient;

public class PatientAccountEditActivity extends BaseActivity {

    /**
     * Starts false and is flipped only by the edit action.
     */
    private boolean isEditMode = false;

    private EditText nameEditText;
    private EditText phoneEditText;
    private EditText emailEditText;

    private Patient.Detailed patient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_account_edit);

        setTitle("My Account");
        showBackButton();

        Intent in = getIntent();
        if (in != null) {
            // MainPatientActivity puts a Patient.Detailed under this key; setUpUi reads from it
            // unconditionally, so the extra is required.
            patient = in.getParcelableExtra("patient");
        }
        setUpUi();
    }

    private void setUpUi() {
        nameEditText = (EditText) findViewById(R.id.patient_name_edit_text);
        phoneEditText = (EditText) findViewById(R.id.patient_phone_edit_text);
        emailEditText = (EditText) findViewById(R.id.patient_email_edit_text);

        nameEditText.setText(patient.getDisplayedName());
        phoneEditText.setText(patient.getProfile().getPhoneNumber());
        emailEditText.setText(patient.getProfile().getEmail());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(getApplicationContext()).inflate(R.menu.patient_account_edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit action toggles both the mode and its own title, cycling Edit, Done, Edit; for
        // example, the first tap enables the fields and shows Done.
        switch (item.getItemId()) {
            case R.id.edit_action:
                if (isEditMode) {
                    item.setTitle("Edit");
                    isEditMode = false;
                } else {
                    item.setTitle("Done");
                    isEditMode = true;
                }
                break;
        }
        // Runs for every item, so any menu tap reapplies the current mode to all three fields.
        invalidateFields();
        return super.onOptionsItemSelected(item);
    }

    private void invalidateFields() {
        nameEditText.setEnabled(isEditMode);
        phoneEditText.setEnabled(isEditMode);
        emailEditText.setEnabled(isEditMode);
    }
}
