/*
 * Lets the user create or edit one pharmacy during sign-up and hands it back to the caller as a
 * "pharmacy" extra with RESULT_OK. onCreate reads the "session" extra and an optional "pharmacy"
 * extra. It fills a type spinner with every Pharmacy.Type value and feeds the address autocomplete
 * from the session. Existing values are copied into the fields only on a fresh start. The save
 * menu item and the Done key on the working-hours field both go through goSave. goSave either
 * finishes with the new pharmacy or passes a Validator.Error to its process method and keeps the
 * screen open.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.AddressAdapter;
import com.welnonia.miqarerx.adapters.NamedAdapter;
import com.welnonia.miqarerx.models.Address;
import com.welnonia.miqarerx.models.Pharmacy;
import com.welnonia.miqarerx.models.SignUpSession;
import com.welnonia.miqarerx.utils.Utils;
import com.welnonia.miqarerx.utils.Validator;
import com.welnonia.miqarerx.views.AddressAutocomplete;

import java.util.Arrays;

public class SignUpPharmacyEditActivity extends BaseActivity implements TextView.OnEditorActionListener {
    private SignUpSession signUpSession;
    private Spinner spinnerType;
    private EditText editName;
    private AddressAutocomplete addressAutocomplete;
    private EditText editMainPhone;
    private EditText editMainFax;
    private EditText editRxPhone;
    private EditText editWorkingHours;
    /**
     * Kept so showPharmacy can walk the same item order the spinner displays.
     */
    private NamedAdapter adapterType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up_pharmacy_edit);
        showBackButton();

        signUpSession = getIntent().getParcelableExtra("session");

        spinnerType = (Spinner) findViewById(R.id.spinner_pharmacy_type);
        adapterType = new NamedAdapter(this, Arrays.asList(Pharmacy.Type.values()),
                R.layout.row_named, R.layout.row_dropdown_named);
        spinnerType.setAdapter(adapterType);

        editName = (EditText) findViewById(R.id.edit_pharmacy_name);

        addressAutocomplete = (AddressAutocomplete) findViewById(R.id.address_pharmacy);
        // Address suggestions come from a provider built on the sign-up session, so signUpSession
        // must already be read from the intent here.
        addressAutocomplete.setAddressProvider(new AddressAdapter.Provider.SignUp(signUpSession));

        editMainPhone = (EditText) findViewById(R.id.edit_pharmacy_main_phone);
        editMainFax = (EditText) findViewById(R.id.edit_pharmacy_main_fax);
        editRxPhone = (EditText) findViewById(R.id.edit_pharmacy_rx_phone);

        editWorkingHours = (EditText) findViewById(R.id.edit_pharmacy_working_hours);
        // Only the working-hours field reports editor actions, and onEditorAction treats a call
        // from any other view as impossible.
        editWorkingHours.setOnEditorActionListener(this);

        // On recreation the intent's pharmacy is not applied again, so it cannot overwrite the
        // restored state.
        if (savedInstanceState == null) {
            Pharmacy pharmacy = getIntent().getParcelableExtra("pharmacy");
            if (pharmacy != null) {
                showPharmacy(pharmacy);
            }
        }
    }

    private void showPharmacy(Pharmacy pharmacy) {
        // Finds the spinner position by enum identity. If no type matches, for example when
        // pharmacy.type is null, the spinner keeps its default selection.
        int countType = adapterType.getCount();
        for (int i = 0; i < countType; i++) {
            Pharmacy.Type type = (Pharmacy.Type) adapterType.getItem(i);
            if (type == pharmacy.type) {
                spinnerType.setSelection(i);
                break;
            }
        }
        editName.setText(pharmacy.name);
        addressAutocomplete.setValue(pharmacy.address);
        editMainPhone.setText(pharmacy.mainPhone);
        editMainFax.setText(pharmacy.mainFax);
        editRxPhone.setText(pharmacy.rxPhone);
        editWorkingHours.setText(pharmacy.workingHours);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.activity_sign_up_pharmacy_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_save:
                goSave();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Any other sender is an error, because this listener is registered only on
        // editWorkingHours.
        if (editWorkingHours == v) {
            // Other IME actions return false, so the default handling still applies.
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                goSave();
                handled = true;
            }
        } else {
            throw Utils.wtf();
        }

        return handled;
    }

    private void goSave() {
        try { processSave(); }
        catch (Validator.Error error) { error.process(); }
    }

    private void processSave() throws Validator.Error {
        // An empty name throws Validator.Error, which stops the save before the address is read or
        // a result is set.
        String name = Validator.Helper.getNotEmpty(editName, "Please, enter pharmacy name");
        Address.Detailed address = addressAutocomplete.getValue(true);

        // The phone, fax and working-hours values are taken as entered, empty strings included,
        // with no checks here.
        Pharmacy pharmacy = new Pharmacy((Pharmacy.Type) spinnerType.getSelectedItem(), name, address,
                editMainPhone.getText().toString(), editMainFax.getText().toString(), editRxPhone.getText().toString(),
                editWorkingHours.getText().toString());

        Intent intent = new Intent();
        intent.putExtra("pharmacy", pharmacy);
        // The result uses the same "pharmacy" key that onCreate reads as input.
        setResult(RESULT_OK, intent);
        finish();
    }
}
