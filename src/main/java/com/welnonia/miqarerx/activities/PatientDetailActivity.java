/*
 * Shows one patient's details in tabs and acts as the hub for every screen reached from them:
 * profile edit, orders, notes, diagnoses, medication reviews, new orders, and calling or emailing
 * the patient. The patient comes from the "patient" extra or from saved state. It is replaced
 * whenever a Patient.Detailed event arrives, so later launches carry the latest copy. Each child
 * screen is started with its own request code, and onBaseActivityResult uses that code and any
 * returned flags to decide whether to ask App.content for a fresh record. A new order takes two
 * steps (drug choice, then PrescriptionActivity) before the order detail screen opens. An order
 * item passed in the starting Intent instead creates an order at once, and its created event opens
 * the order detail.
 */
package com.welnonia.miqarerx.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.PatientDetailedPagesAdapter;
import com.welnonia.miqarerx.events.OrderCreatedEvent;
import com.welnonia.miqarerx.fragments.PatientMedicationFragment;
import com.welnonia.miqarerx.fragments.PatientProfileFragment;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.fragments.dialog.NoteDialogFragment;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.Drug;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Order;
import com.welnonia.miqarerx.models.OrderWrapperRequest;
import com.welnonia.miqarerx.models.Patient;

public class PatientDetailActivity extends BaseActivity implements NoteDialogFragment.Listener, PatientProfileFragment.Listener, PatientMedicationFragment.Listener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Extra keys shared with other screens; KEY_PATIENT_FLAG_MODIFIED is read both from the
     * starting Intent and from child results.
     */
    public static final String KEY_PATIENT = "patient";
    public static final String KEY_PATIENT_FLAG_MODIFIED = "patient_modified";

    public static final String KEY_ORDER_ITEM = "order.item";

    private static final int RC_EDIT = 1000;
    private static final int RC_ORDER_DETAIL = 1001;
    private static final int RC_FULL_ORDERS = 1002;
    private static final int RC_DRUG_CHOOSING_FOR_ORDER_CREATION = 1003;
    private static final int RC_DRUG_DETAIL_FOR_ORDER_CREATION = 1004;
    private static final int RC_FULL_NOTES = 1005;
    private static final int RC_MED_REVIEW = 1006;
    private static final int RC_NEW_DIAGNOSE = 1007;
    private static final int RC_DIAGNOSE = 1008;
    private static final int RC_FULL_DIAGNOSIS = 1009;
    private static final int RC_MED_REVIEW_SENT = 1010;
    private static final int RC_CALL_PHONE_PERMISSION = 1011;

    /**
     * Passed to ConfirmDialogFragment so that onConfirmDialogRight can tell the call confirmation
     * apart from dialogs the base class handles.
     */
    private static final int DIALOG_ID_CALL = 1;

    /**
     * The current patient: it is saved in onSaveInstanceState and replaced by
     * onEvent(Patient.Detailed).
     */
    private Patient.Detailed patient;
    /**
     * Read only from the starting Intent and never saved, so after recreation it is false and the
     * first tab is shown.
     */
    private boolean modified;
    private SwipeRefreshLayout refreshLayout;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_patient_detail);
        showBackButton();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_patient_detailed);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        refreshLayout.setOnRefreshListener(this);

        // The order is created only on a fresh start, so a rotation does not create the same order
        // twice.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            patient = intent.getParcelableExtra(KEY_PATIENT);
            modified = intent.getBooleanExtra(KEY_PATIENT_FLAG_MODIFIED, false);
            Order.Item item = intent.getParcelableExtra(KEY_ORDER_ITEM);
            if (item != null) {
                OrderWrapperRequest orderWrapperRequest = new OrderWrapperRequest();
                orderWrapperRequest.item = item;
                // Orders created from an incoming item always use "delivery" as the preferred
                // route.
                orderWrapperRequest.preferredVia = "delivery";
                App.content.orderCreate(patient.getId(), orderWrapperRequest);
            }
        } else {
            patient = savedInstanceState.getParcelable(KEY_PATIENT);
        }

        viewPager.setAdapter(new PatientDetailedPagesAdapter(getSupportFragmentManager(), patient, refreshLayout));
        tabLayout.setupWithViewPager(viewPager);

        if (modified) {
            // Opens the second tab when the caller flagged the patient as modified; an Intent with
            // patient_modified=true starts on page index 1.
            viewPager.setCurrentItem(PatientDetailedPagesAdapter.POSITION_MEDICATIONS);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the possibly refreshed copy, so recreation restores the latest patient rather
        // than the starting extra.
        outState.putParcelable(KEY_PATIENT, patient);
        super.onSaveInstanceState(outState);
    }

    //region [ Profile fragment callback ]
    @Override
    public void onEditProfileClicked() {
        Intent intent = new Intent(this, PatientCreateOrEditActivity.class);
        intent.putExtra(KEY_PATIENT, patient);
        startActivityForResult(intent, RC_EDIT);
    }

    //endregion

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);
        // RC_DIAGNOSE has no case, so returning from diagnose detail triggers no reload here;
        // onResume still reloads after every return.
        switch (requestCode) {
            case RC_EDIT:
                if (RESULT_OK == resultCode) {
                    reloadPatient(true);
                }
                break;
            case RC_ORDER_DETAIL:
            case RC_FULL_ORDERS:
            case RC_FULL_NOTES:
                // These screens report changes through the modified flag rather than the result
                // code, so the flag alone decides whether to reload.
                if (data.getBooleanExtra(KEY_PATIENT_FLAG_MODIFIED, false)) {
                    reloadPatient(true);
                }
                break;
            case RC_DRUG_CHOOSING_FOR_ORDER_CREATION:
                if (RESULT_OK == resultCode) {
                    Drug.Product drug = data.getParcelableExtra("drug");
                    launchDrugDetailForOrderCreation(drug);
                }
                break;
            case RC_DRUG_DETAIL_FOR_ORDER_CREATION:
                if (RESULT_OK == resultCode) {
                    Order order = data.getParcelableExtra("order");
                    launchOrderDetailActivity(order);
                }
                break;
            case RC_MED_REVIEW_SENT:
                // Refreshes whatever the result code, unlike RC_MED_REVIEW, which also needs
                // RESULT_OK and the modified flag.
                onRefresh();
                break;
            case RC_MED_REVIEW:
                if (RESULT_OK == resultCode && data.getBooleanExtra(KEY_PATIENT_FLAG_MODIFIED, false)) {
                    onRefresh();
                }
                break;
            case RC_NEW_DIAGNOSE:
                if (RESULT_OK == resultCode) {
                    onRefresh();
                }
                break;
            case RC_FULL_DIAGNOSIS:
                if (RESULT_OK == resultCode) {
                    reloadPatient(true);
                }
                break;
        }
    }

    @Override
    public void onConfirmDialogRight(int dialogId, Bundle params) {
        switch (dialogId) {
            case DIALOG_ID_CALL:
                launchDialerForPatientPhone();
                break;
            default:
                super.onConfirmDialogRight(dialogId, params);
                break;
        }
    }

    private void launchDialerForPatientPhone() {
        // Builds a tel: URI from the profile phone number for a direct call rather than opening
        // the dialer.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + patient.getProfile().getPhoneNumber()));
        // Without the CALL_PHONE permission on API 23+ it is asked for, and the call is placed
        // once it is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent);
        }
        else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE },
                    RC_CALL_PHONE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (RC_CALL_PHONE_PERMISSION == requestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchDialerForPatientPhone();
        }
    }

    private void launchDrugDetailForOrderCreation(Drug.Product drug) {
        // Second step of order creation: the chosen drug and the patient go to
        // PrescriptionActivity with "flag.new" set, and its "order" result is opened by
        // launchOrderDetailActivity.
        Intent intent = new Intent(this, PrescriptionActivity.class);
        intent.putExtra("drug", drug);
        intent.putExtra(KEY_PATIENT, patient);
        intent.putExtra("flag.new", true);
        startActivityForResult(intent, RC_DRUG_DETAIL_FOR_ORDER_CREATION);
    }

    private void launchOrderDetailActivity(Order order) {
        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.putExtra("order", order);
        intent.putExtra(KEY_PATIENT, patient);
        startActivityForResult(intent, RC_ORDER_DETAIL);
    }

    @Override
    public void onNoteSave() {
        reloadPatient(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume covers returns from child screens that no result case handles;
        // the spinner runs until onEvent(Patient.Detailed) hides it.
        reloadPatient(true);
        showProgressDialog();
    }

    private void reloadPatient(boolean reload) {
        // The reload flag is passed through unchanged; every caller here passes true, which makes
        // this the same request as onRefresh.
        App.content.patientDetailed(patient.getId().intValue(), reload);
    }

    /*
     * Events handler
     */

    public void onEvent(OrderCreatedEvent event) {
        // Opens the newly created order, for example the one requested in onCreate from
        // KEY_ORDER_ITEM.
        launchOrderDetailActivity(event.order);
    }

    public void onEvent(Patient.Detailed event) {
        // Stopping the spinner and swapping the field here is what makes later launches and saved
        // state use the fresh copy.
        hideProgressDialog();
        patient = event;
    }

    /*
     * Refresh
     */

    @Override
    public void onRefresh() {
        App.content.patientDetailed(patient.getId().intValue(), true);
    }

    @Override
    protected void showProgressDialog() {
        refreshLayout.setRefreshing(true);
    }

    @Override
    protected void hideProgressDialog() {
        refreshLayout.setRefreshing(false);
    }

    //region [ Patient profile callback ]
    @Override
    public void onEmailClicked() {
        // The mailto URI is built with Uri.fromParts so the address is encoded, and a chooser lets
        // the user pick the mail app.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", patient.getProfile().getEmail(), null)), "Send email..."));
    }

    @Override
    public void onCallClicked() {
        // The call starts only after confirmation; the positive button reaches
        // onConfirmDialogRight with DIALOG_ID_CALL.
        ConfirmDialogFragment.newInstance(
                DIALOG_ID_CALL,
                getString(R.string.message_call_to_patient_dialog, patient.getDisplayedName(), patient.getProfile().getPhoneNumber()),
                null, getString(R.string.negative_call_to_patient_dialog), getString(R.string.positive_call_to_patient_dialog),
                null).show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
    }

    @Override
    public void onOrderClicked(Order order) {
        launchOrderDetailActivity(order);
    }

    @Override
    public void onShowFullOrders() {
        Intent intent = new Intent(this, FullOrdersHistoryActivity.class);
        intent.putExtra(KEY_PATIENT, patient);
        startActivityForResult(intent, RC_FULL_ORDERS);
    }

    @Override
    public void onShowFullNotes() {
        Intent intent = new Intent(this, FullNotesHistoryActivity.class);
        intent.putExtra(KEY_PATIENT, patient);
        startActivityForResult(intent, RC_FULL_NOTES);
    }

    @Override
    public void onShowFullDiagnosis() {
        Intent intent = new Intent(this, PatientDiagnosisFullHistoryActivity.class);
        intent.putExtra(KEY_PATIENT, patient);
        startActivityForResult(intent, RC_FULL_DIAGNOSIS);
    }

    @Override
    public void onNewOrderClicked() {
        Intent intent = new Intent(this, DrugChooseActivity.class);
        startActivityForResult(intent, RC_DRUG_CHOOSING_FOR_ORDER_CREATION);
    }

    @Override
    public void onNewDiagnoseClicked() {
        Intent intent = new Intent(this, PatientDiagnoseCreateOrEditActivity.class);
        intent.putExtra(KEY_PATIENT, patient);
        startActivityForResult(intent, RC_NEW_DIAGNOSE);
    }

    @Override
    public void onDiagnoseClicked(Diagnose diagnose) {
        Intent intent = new Intent(this, PatientDiagnoseDetailActivity.class);
        intent.putExtra(KEY_PATIENT, patient);
        // Only the diagnose id is passed, not the object, so the detail screen works from the id.
        intent.putExtra("diagnose", diagnose.getId().intValue());
        startActivityForResult(intent, RC_DIAGNOSE);
    }

    @Override
    public void onMedicationMedReviewClicked(Patient.Detailed patient) {
        // Passes the patient given by the fragment rather than the field, and finishes this screen
        // so it is not kept behind the review list.
        Intent intent = new Intent(this, PatientRelatedMedReviewListActivity.class);
        intent.putExtra(KEY_PATIENT, patient);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMedicationSelected(MedReview.Item item) {
        // Started without a request code, so nothing the medication screen returns is handled
        // here.
        Intent intent = new Intent(this, MedicationDetailsActivity.class);
        intent.putExtra("item", item);
        startActivity(intent);
    }
    //endregion [ Patient profile callback ]
}
