/*
 * Shows all of a patient's orders in OrdersFragment and opens OrderDetailActivity for a chosen
 * one. If that screen reports the patient as modified, or a list refresh is requested, the patient
 * is fetched again through App.content.patientDetailed. The reloaded patient arrives in onEvent,
 * replaces the field and refills the list. A modified flag tracks whether any reload happened and
 * is returned to the caller on back.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.fragments.ContentListFragment;
import com.welnonia.miqarerx.fragments.OrdersFragment;
import com.welnonia.miqarerx.models.Order;
import com.welnonia.miqarerx.models.Patient;

public class FullOrdersHistoryActivity extends BaseActivity implements ContentListFragment.Listener<Order> {
    private static final int RC_ORDER_DETAIL = 1000;

    private OrdersFragment fragment;
    private Patient.Detailed patient;
    private boolean modified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_orders_history);
        showBackButton();
        fragment = (OrdersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_orders);
        if (null == savedInstanceState) {
            modified = false;
            patient = getIntent().getParcelableExtra("patient");
        } else {
            // Restores the flag and the possibly reloaded patient, so a change made before
            // recreation is still reported.
            modified = savedInstanceState.getBoolean("patient_modified", false);
            patient = savedInstanceState.getParcelable("patient");
        }
        processPatient();
    }

    @Override
    public void onBackPressed() {
        // Always RESULT_CANCELED; the caller learns about changes only from the "patient_modified"
        // extra.
        Intent result = new Intent();
        result.putExtra("patient_modified", modified);
        setResult(RESULT_CANCELED, result);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("patient_modified", modified);
        outState.putParcelable("patient", patient);
    }

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_ORDER_DETAIL:
                // The result code is not checked; only the detail screen's "patient_modified"
                // extra decides whether to reload.
                if (data.getBooleanExtra("patient_modified", false)) {
                    reloadPatient();
                }
                break;
        }
    }

    private void reloadPatient() {
        App.content.patientDetailed(patient.getId().intValue(), true);
    }

    public void onEvent(Patient.Detailed patient) {
        // Set on every patient delivery, so a plain list refresh also marks the patient as
        // modified.
        modified = true;
        this.patient = patient;
        processPatient();
    }

    private void processPatient() {
        fragment.setModels(patient.orders);
    }

    private void launchOrderDetailActivity(Order order) {
        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.putExtra("patient", patient);
        intent.putExtra("order", order);
        startActivityForResult(intent, RC_ORDER_DETAIL);
    }

    @Override
    public void onModelChoose(Order order) {
        launchOrderDetailActivity(order);
    }

    @Override
    public void onModelsRefresh() {
        App.content.patientDetailed(patient.getId().intValue(), true);
    }

    @Override
    protected void showProgressDialog() {
        fragment.showRefreshing(true);
    }

    @Override
    protected void hideProgressDialog() {
        fragment.showRefreshing(false);
    }
}
