/*
 * Form for adding a new facility or editing an existing one; the mode depends on whether the
 * "facility" intent extra is null. Edit mode fills the fields from that facility. Saving validates
 * the input, builds a new Facility and passes it to App.content.facilityCreate or facilityEdit.
 * The screen closes only when the matching created or edited event arrives, and server codes for a
 * duplicate contact email or phone are shown on the contact fields.
 */
package com.welnonia.miqarerx.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.FacilityCreatedEvent;
import com.welnonia.miqarerx.events.FacilityEditedEvent;
import com.welnonia.miqarerx.managers.Api;
import com.welnonia.miqarerx.models.Address;
import com.welnonia.miqarerx.models.Facility;
import com.welnonia.miqarerx.models.Profile;
import com.welnonia.miqarerx.utils.Validator;
import com.welnonia.miqarerx.views.AddressAutocomplete;
import com.welnonia.miqarerx.views.ProfileView;

public class FacilityCreateOrEditActivity extends BaseActivity {
    /**
     * Null in creation mode; otherwise its id is reused for the edit request.
     */
    private Facility original;
    private EditText editName;
    private AddressAutocomplete address;
    private EditText editMainPhone;
    private EditText editMainFax;
    private ProfileView profileView;
    private CheckBox checkBoxPrimaryContact;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facility_create_or_edit);
        original = getIntent().getParcelableExtra("facility");
        showBackButton();
        editName = (EditText) findViewById(R.id.edit_facility_name);
        address = (AddressAutocomplete) findViewById(R.id.address_facility);
        editMainPhone = (EditText) findViewById(R.id.edit_facility_main_phone);
        editMainFax = (EditText) findViewById(R.id.edit_facility_main_fax);
        checkBoxPrimaryContact = (CheckBox) findViewById(R.id.checkbox_facility_primary_contact);
        profileView = (ProfileView) findViewById(R.id.profile_facility_primary_contact);
        // The primary contact form is used without its address part.
        profileView.address.setVisibility(View.GONE);
        btnSave = (Button) findViewById(R.id.btn_facility_save);
        if (isCreationMode()) {
            setTitle("New Facility");
            btnSave.setText("Add Facility");
        } else {
            setTitle("Edit Facility");
            editName.setText(original.name);
            address.setValue(original.address);
            editMainPhone.setText(original.mainPhone);
            editMainFax.setText(original.mainFax);
            // The contact box is ticked only when a primary contact exists; otherwise it keeps its
            // layout default.
            if (null != original.primaryContact) {
                checkBoxPrimaryContact.setChecked(true);
                profileView.setVisibility(View.VISIBLE);
                profileView.setValue(original.primaryContact);
            }
            btnSave.setText("Save Facility");
        }
    }

    private boolean isCreationMode() {
        return null == original;
    }

    /**
     * Only the checked state, not visibility, decides whether a contact is saved.
     */
    public void onPrimaryContactClicked(View view) {
        profileView.setVisibility(checkBoxPrimaryContact.isChecked() ? View.VISIBLE : View.GONE);
    }

    public void goSave(View view) {
        // Any Validator.Error aborts the save before a request is sent and is reported through
        // error.process().
        try {
            processSave();
        } catch (Validator.Error error) {
            error.process();
        }
    }

    private void processSave() throws Validator.Error {
        String name = Validator.Helper.getNotEmpty(editName, "Enter facility name");
        Address.Detailed address = this.address.getValue(true);
        // Phone and fax are sent as typed, possibly empty, with no validation here.
        String mainPhone = editMainPhone.getText().toString();
        String mainFax = editMainFax.getText().toString();
        Profile profile = null;
        // With the box unchecked the facility is sent with a null contact, so an edit can drop an
        // existing one.
        if (checkBoxPrimaryContact.isChecked()) {
            profile = profileView.getValue();
        }
        Facility facility = new Facility(name, address, mainPhone, mainFax, profile);
        if (isCreationMode()) {
            App.content.facilityCreate(facility);
        } else {
            // The edit is sent as a new object that carries the original id.
            facility.setId(original.getId());
            App.content.facilityEdit(facility);
        }
    }

    public void onEvent(FacilityCreatedEvent event) {
        done();
    }

    public void onEvent(FacilityEditedEvent event) {
        done();
    }

    /**
     * Maps two server error codes to field errors on the contact form; every other code goes to
     * the base handling.
     */
    @Override
    public void onEvent(Api.Re e) {
        if (e.is("e_email_exists")) {
            new Validator.SingleError(profileView.editEmail, "Email exists").process();
        } else if (e.is("e_phone_number_exists")) {
            new Validator.SingleError(profileView.editPhone, "Phone number exists").process();
        } else {
            super.onEvent(e);
        }
    }

    private void done() {
        // Signals success without returning the saved facility.
        setResult(RESULT_OK);
        finish();
    }
}
