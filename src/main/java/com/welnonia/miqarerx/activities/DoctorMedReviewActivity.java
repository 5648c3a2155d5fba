/*
 * Shows a summary of one medication review (patient details, the pharmacy, and counts of
 * medications to continue or discontinue) and sends the single button to the next step. The review
 * and view mode come from saved state or the launching intent. onCreate only requests the detailed
 * patient from App.content, and the screen is filled when that patient arrives in onEvent.
 * fillData needs the views bound by setUpUi first and reads the pharmacy and a current copy of the
 * review from the patient's own review data. onClick uses the patient stored by onEvent, so it
 * relies on that event having arrived.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.P;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.Pharmacy;
import com.welnonia.miqarerx.models.Session;
import com.welnonia.miqarerx.utils.Utils;

import java.util.Date;

public class DoctorMedReviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The review as passed in; the counts shown come from the matching review inside the patient's
     * data instead.
     */
    private MedReview medReview;
    private Patient.Detailed patient;
    private boolean viewMode;

    private Button startReviewButton;
    private TextView patientName;
    private TextView patientAddress;
    private TextView patientDOB;
    private TextView patientPHN;
    private TextView pharmacyName;
    private TextView pharmacyAddress;
    private TextView pharmacyPhone;
    private TextView pharmacyFax;
    private TextView medicationsCount;
    private TextView continueCount;
    private TextView discontinueCount;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_med_review);
        // Saved state is read first so the review survives recreation; the keys match those
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            medReview = savedInstanceState.getParcelable("med_review");
            viewMode = savedInstanceState.getBoolean("view_mode");
        } else {
            medReview = getIntent().getParcelableExtra("med_review");
            // Without the extra this screen defaults to edit mode (false).
            viewMode = getIntent().getBooleanExtra("view_mode", false);
        }
        showBackButton();
        setTitle(getString(R.string.med_review_title));
        setUpUi();
        // The reply arrives asynchronously through onEvent; until then the text views stay
        // unfilled and the button has no listener.
        App.content.patientDetailed(medReview.patientId);
    }

    /**
     * Receives the Patient.Detailed requested in onCreate, keeps it for onClick, and fills the
     * screen.
     */
    @SuppressWarnings("unused")
    public void onEvent(Patient.Detailed patient) {
        this.patient = patient;
        fillData();
    }

    private void fillData() {
        patientName.setText(patient.getDisplayedName());
        // As on the patient's profile: a facility first, then the profile address, else nothing.
        if (patient.getFacility() != null) {
            patientAddress.setText("Facility - " + patient.getFacility().getDisplayedName() + "\n" + patient.getFacility().address.getDisplayedName());
        } else if (patient.getProfile().getAddress() != null) {
            patientAddress.setText(patient.getProfile().getAddress().getDisplayedName());
        }
        patientDOB.setText(Utils.date(new Date(patient.getProfile().dob)));
        patientPHN.setText(patient.getPhn());

        // The pharmacy is looked up in the patient's review data by the pharmacy id on the passed
        // review.
        int pharmacyId = medReview.pharmacyId;
        Pharmacy pharmacy = patient.medReviews.findPharmacyById(pharmacyId);
        pharmacyName.setText(pharmacy.getDisplayedName());
        pharmacyAddress.setText(pharmacy.address.getDisplayedName());
        pharmacyPhone.setText(pharmacy.mainPhone);
        pharmacyFax.setText(pharmacy.mainFax);

        // Counts use the patient's copy of this review; e.g. 5 items with 3 to continue shows 5, 3
        // and 5 - 3 = 2.
        MedReview currentMedReview = patient.medReviews.findMedReviewById(medReview.getId());

        medicationsCount.setText(String.valueOf(currentMedReview.items.length));
        int continueItems = Utils.getContinueItemsCount(currentMedReview);
        continueCount.setText(String.valueOf(continueItems));
        discontinueCount.setText(String.valueOf(currentMedReview.items.length - continueItems));

        startReviewButton = (Button) findViewById(R.id.start_review);
        Session session = App.content.getSession();
        // Label choice: a draft review with the pharmacist role gets the finish label; otherwise view
        // mode gets the view label; otherwise the layout's own text stays.
        if (medReview.status == MedReview.Status.draft && session.access.role == P.ROLE_PHARMACIST) {
            startReviewButton.setText(R.string.finish_med_review);
        } else if (viewMode) {
            startReviewButton.setText(R.string.view_med_review);
        }
        // The listener is attached only here, after the patient is set, so onClick can use it.
        startReviewButton.setOnClickListener(this);
    }

    private void setUpUi() {
        patientName = (TextView) findViewById(R.id.patient_full_name);
        patientAddress = (TextView) findViewById(R.id.patient_address_text_view);
        patientDOB = (TextView) findViewById(R.id.patient_bod_text_view);
        patientPHN = (TextView) findViewById(R.id.patient_pni_text_view);

        pharmacyName = (TextView) findViewById(R.id.pharmacy_full_name);
        pharmacyAddress = (TextView) findViewById(R.id.pharmacy_address_text_view);
        pharmacyPhone = (TextView) findViewById(R.id.pharmacy_phone_text_view);
        pharmacyFax = (TextView) findViewById(R.id.pharmacy_fax_text_view);

        medicationsCount = (TextView) findViewById(R.id.medications_count);
        continueCount = (TextView) findViewById(R.id.continue_count);
        discontinueCount = (TextView) findViewById(R.id.discontinue_count);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("med_review", medReview);
        savedInstanceState.putBoolean("view_mode", viewMode);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        Session session = App.content.getSession();
        // Same test as in fillData, so the action matches the label the button shows.
        if (medReview.status == MedReview.Status.draft && session.access.role == P.ROLE_PHARMACIST) {
            // For the draft case the review's items become the patient's medications before the
            // patient is handed to MedicationProcessSlideActivity.
            patient.medications = medReview.items;
            Intent in = new Intent(this, MedicationProcessSlideActivity.class);
            in.putExtra("patient", patient);
            startActivity(in);
        } else {
            Intent in = new Intent(this, DoctorReviewProcessActivity.class);
            in.putExtra("view_mode", viewMode);
            // Passes the patient's copy of the review, not the one this screen received.
            in.putExtra("med_review", patient.medReviews.findMedReviewById(medReview.getId().intValue()));
            in.putExtra("patient", patient);
            startActivity(in);
        }
    }

}
