/*
 * Creates a new patient, or edits the one passed as the "patient" extra; which mode applies
 * depends only on whether that extra is present. The form combines a profile view, a PHN field, an
 * optional facility whose address replaces the profile address, and an allergy list. That list is
 * kept in the allergies field and mirrored one-to-one by child views of a LinearLayout. The
 * facility and allergies come back from other activities by request code and survive recreation
 * through the saved instance state. Saving validates the form, builds a new Patient.Detailed and
 * hands it to App.content. A created or edited event then returns RESULT_OK and closes the screen,
 * while duplicate email or phone errors are shown on those fields.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.PatientAllergyAdapter;
import com.welnonia.miqarerx.events.PatientCreatedEvent;
import com.welnonia.miqarerx.events.PatientEditedEvent;
import com.welnonia.miqarerx.managers.Api;
import com.welnonia.miqarerx.models.Allergy;
import com.welnonia.miqarerx.models.Facility;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.utils.Validator;
import com.welnonia.miqarerx.views.ProfileView;

import java.util.ArrayList;

public class PatientCreateOrEditActivity extends BaseActivity implements PatientAllergyAdapter.Listener {

    /**
     * Request codes that let onBaseActivityResult tell which child activity is answering.
     */
    private static final int RC_FACILITY_CHOOSE = 1000;
    private static final int RC_ALLERGY_ADD = 1001;
    private static final int RC_ALLERGY_EDIT = 1002;
    private ProfileView profileView;
    private CheckBox checkBoxFacility;
    private EditText editPhn;
    private EditText editFacility;
    /**
     * The patient being edited, or null in creation mode; isCreationMode depends only on this.
     */
    private Patient.Detailed original;
    private Facility facility;
    private PatientAllergyAdapter patientAllergyAdapter;
    private LinearLayout llAllergies;
    private Button btnSave;
    /**
     * Working allergy list: the entry at index i always matches the child view at index i in
     * llAllergies, and the add, edit and delete paths rely on that.
     */
    private ArrayList<Allergy> allergies;
    /** Index of the allergy being edited: an unsaved one comes back without an id to find it by. */
    private int allergyEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_create_or_edit);
        showBackButton();

        original = getIntent().getParcelableExtra("patient");

        // On a fresh start the allergies are copied from the original, so edits leave it untouched
        // until saved; after recreation the saved facility and list are used instead.
        if (savedInstanceState == null) {
            if (isCreationMode()) {
                /* nothing */
            } else {
                allergies = new ArrayList<>(original.allergies);
            }
        } else {
            facility = savedInstanceState.getParcelable("facility");
            allergies = savedInstanceState.getParcelableArrayList("allergies");
            allergyEditing = savedInstanceState.getInt("allergy_editing");
        }

        profileView = (ProfileView) findViewById(R.id.profile_patient);
        checkBoxFacility = (CheckBox) findViewById(R.id.checkbox_patient_facility);
        editFacility = (EditText) findViewById(R.id.edit_patient_facility);
        editPhn = (EditText) findViewById(R.id.edit_patient_phn);

        patientAllergyAdapter = new PatientAllergyAdapter(this, this);
        llAllergies = (LinearLayout) findViewById(R.id.ll_patient_allergies);

        btnSave = (Button) findViewById(R.id.btn_patient_save);

        if (!isCreationMode()) {
            setTitle(R.string.title_activity_patient_edit);

            profileView.setValue(original.getProfile());
            if (original.getFacility() != null) {
                facility = original.getFacility();
                checkBoxFacility.setChecked(true);
                editFacility.setVisibility(View.VISIBLE);
                editFacility.setText(original.getFacility().getDisplayedName());
            }
            editPhn.setText(String.valueOf(original.getPhn()));

            btnSave.setText("Save Changes");
        }

        // Rebuilds the allergy rows from scratch with one adapter view per allergy, so the layout
        // holds exactly allergies.size() children.
        llAllergies.removeAllViews();
        // In creation mode on a fresh start, allergies is still null at this point, so an empty
        // list is created.
        if (allergies == null) {
            allergies = new ArrayList<>();
        }
        patientAllergyAdapter.setModels(allergies);
        for (int i = 0; i < patientAllergyAdapter.getCount(); ++i) {
            llAllergies.addView(patientAllergyAdapter.getView(i, null, null));
        }
    }

    private boolean isCreationMode() {
        return original == null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("facility", facility);
        outState.putParcelableArrayList("allergies", allergies);
        outState.putInt("allergy_editing", allergyEditing);
    }

    /**
     * Checking the box shows the facility field, locks the address, and reapplies an already
     * picked facility. Unchecking restores the original address in edit mode, leaves typed text as
     * it is in creation mode, and unlocks the field.
     */
    public void selectFacilityChecked(View checkbox) {
        if (checkBoxFacility.isChecked()) {
            editFacility.setVisibility(View.VISIBLE);
            profileView.address.setReadOnly(true);
            if (facility != null) {
                processFacility(facility);
            }
        } else {
            if (original != null) {
                profileView.address.setValue(original.getProfile().getAddress());
            }
            editFacility.setVisibility(View.GONE);
            profileView.address.setReadOnly(false);
        }
    }

    /**
     * Copies the facility's name and address into the form; the address stays read-only while the
     * box is checked.
     */
    private void processFacility(Facility facility) {
        editFacility.setText(facility.getDisplayedName());
        profileView.address.setValue(facility.address);
    }

    public void selectFacilityClicked(View btnSelectFacility) {
        Intent intent = new Intent(this, FacilityChooseActivity.class);
        startActivityForResult(intent, RC_FACILITY_CHOOSE);
    }

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_FACILITY_CHOOSE:
                if (RESULT_OK == resultCode) {
                    // Kept in the field so that a later checkbox toggle or a recreation can apply
                    // it again.
                    facility = data.getParcelableExtra("facility");
                    processFacility(facility);
                }
                break;
            case RC_ALLERGY_ADD:
                if (RESULT_OK == resultCode) {
                    Allergy allergy = data.getParcelableExtra("allergy");
                    // Appends to both the list and the layout, so the indices stay aligned without
                    // rebuilding every row.
                    allergies.add(allergy);
                    patientAllergyAdapter.setModels(allergies);
                    llAllergies.addView(patientAllergyAdapter.getView(allergies.size() - 1, null, null));
                }
                break;
            case RC_ALLERGY_EDIT:
                if (RESULT_OK == resultCode) {
                    Allergy allergy = data.getParcelableExtra("allergy");
                    int index = allergyEditing;
                    allergies.set(index, allergy);
                    patientAllergyAdapter.setModels(allergies);

                    // Replaces only the affected row, at the same position, to keep the list and
                    // layout aligned.
                    llAllergies.removeViewAt(index);
                    llAllergies.addView(patientAllergyAdapter.getView(index, null, null), index);
                }
                break;
        }
    }

    public void goSave(View btnSave) {
        try {
            processSave();
        } catch (Validator.Error e) {
            e.process();
        }
    }

    private void processSave() throws Validator.Error {
        Patient.Detailed patient = new Patient.Detailed();

        patient.setProfile(profileView.getValue());
        // With a facility checked, the profile address shown in the form is discarded: it is
        // cleared for a new patient, or reset to the original's stored address when editing.
        if (checkBoxFacility.isChecked()) {
            if (isCreationMode()) {
                patient.getProfile().setAddress(null);
            } else {
                patient.getProfile().setAddress(original.getProfile().getAddress());
            }
            patient.setFacility(facility);
        }
        // The PHN is read through Validator.Helper.getLong with its two error messages and stored
        // as that number's string form.
        patient.setPhn(String.valueOf(Validator.Helper.getLong(editPhn, R.string.err_valid_input_phn, R.string.err_valid_illegal_phn)));

        // Copies the whole working list, so every save sends the complete current allergy list.
        patient.allergies.clear();
        patient.allergies.addAll(allergies);

        // Nothing finishes here; the screen closes only when a created or edited event arrives.
        if (isCreationMode()) {
            App.content.patientCreate(patient);
        } else {
            App.content.patientEdit(original.getId(), patient);
        }
    }

    public void allergyAdd(View btnAllergyAdd) {
        Intent intent = new Intent(this, PatientAllergyActivity.class);
        startActivityForResult(intent, RC_ALLERGY_ADD);
    }

    /*
     * Events handler
     */

    @Override
    public void onEvent(Api.Re e) {
        // Duplicate email and phone errors are attached to the matching profile field; everything
        // else goes to the base handler.
        if (e.is("e_email_exists")) {
            new Validator.SingleError(profileView.editEmail, "Email exists").process();
        } else if (e.is("e_phone_number_exists")) {
            new Validator.SingleError(profileView.editPhone, "Phone number exists").process();
        } else {
            super.onEvent(e);
        }
    }

    public void onEvent(PatientCreatedEvent event) {
        setResult(RESULT_OK);
        supportFinishAfterTransition();
    }

    public void onEvent(PatientEditedEvent event) {
        setResult(RESULT_OK);
        supportFinishAfterTransition();
    }

    @Override
    public void onAllergyClicked(Allergy allergy) {
        launchPatientAllergyEdit(allergy);
    }

    private void launchPatientAllergyEdit(Allergy allergy) {
        allergyEditing = allergies.indexOf(allergy);
        Intent intent = new Intent(this, PatientAllergyActivity.class);
        intent.putExtra("allergy", allergy);
        startActivityForResult(intent, RC_ALLERGY_EDIT);
    }

    @Override
    public void onAllergyDelete(Allergy allergy) {
        // The index is looked up before anything is removed, so the same position is used for both
        // the view and the list entry.
        int index = allergies.indexOf(allergy);
        llAllergies.removeViewAt(index);
        allergies.remove(index);
        // Rebinds the rows below so their holders get their new positions.
        for (int i = index; i < allergies.size(); i++) patientAllergyAdapter.getView(i, llAllergies.getChildAt(i), llAllergies);
    }
}
