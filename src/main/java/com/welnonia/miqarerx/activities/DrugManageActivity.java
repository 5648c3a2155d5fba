/*
 * Chains three screens to turn a drug product into an order. A product passed to process is
 * stored, then a patient is chosen in PatientChooseActivity. With that patient,
 * PrescriptionActivity is opened for the product, and the order item it returns goes, with the
 * patient, to PatientDetailActivity. The product and patient fields carry state between these
 * steps and are saved and restored, so results that arrive after recreation still find them.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;

import com.welnonia.miqarerx.models.Drug;
import com.welnonia.miqarerx.models.Order;
import com.welnonia.miqarerx.models.Patient;

public class DrugManageActivity extends DrugChooseActivity {
    private static final int RC_DRUG_DETAIL_FOR_ORDER = 1000;
    private static final int RC_PATIENT_CHOOSE_FOR_ORDER = 1001;

    private Drug.Product drugProduct;
    private Patient.Detailed patient;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Restored after the base creation has run, from the same keys onSaveInstanceState writes.
        super.onPostCreate(savedInstanceState);
        if (null != savedInstanceState) {
            drugProduct = savedInstanceState.getParcelable("drug");
            patient = savedInstanceState.getParcelable("patient");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("drug", drugProduct);
        outState.putParcelable("patient", patient);
    }

    @Override
    protected boolean hasSideMenu() {
        return true;
    }

    @Override
    protected void process(Drug.Product drugProduct) {
        this.drugProduct = drugProduct;
        launchPatientChooseForOrder();
    }

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);
        // Each result moves the flow one step; any code other than RESULT_OK stops it there and
        // leaves the stored fields unchanged.
        switch (requestCode) {
            case RC_DRUG_DETAIL_FOR_ORDER:
                if (RESULT_OK == resultCode) {
                    // Uses the patient stored when the choose step finished, which is why that
                    // field must survive recreation.
                    Order.Item itemForOrderCreation = data.getParcelableExtra("order.item");
                    launchPatientDetailActivityForOrderCreation(patient, itemForOrderCreation);
                }
                break;
            case RC_PATIENT_CHOOSE_FOR_ORDER:
                if (RESULT_OK == resultCode) {
                    patient = data.getParcelableExtra("patient");
                    launchPrescription();
                }
                break;
        }
    }

    private void launchPatientChooseForOrder() {
        Intent intent = new Intent(this, PatientChooseActivity.class);
        startActivityForResult(intent, RC_PATIENT_CHOOSE_FOR_ORDER);
    }

    private void launchPrescription() {
        Intent intent = new Intent(this, PrescriptionActivity.class);
        intent.putExtra("drug", drugProduct);
        intent.putExtra("patient", patient);
        // The prescription step reports back under RC_DRUG_DETAIL_FOR_ORDER, which the result
        // handler treats as the final step.
        startActivityForResult(intent, RC_DRUG_DETAIL_FOR_ORDER);
    }

    private void launchPatientDetailActivityForOrderCreation(Patient.Detailed patient, Order.Item itemForOrderCreation) {
        Intent intent = new Intent(this, PatientDetailActivity.class);
        intent.putExtra("order.item", itemForOrderCreation);
        intent.putExtra("patient", patient);
        startActivity(intent);
    }
}
