/*
 * Lists the med reviews of one patient (the "patient" extra) in a ReviewsFragment, which opens a
 * tapped review itself. A pharmacist starts a new review of the patient's medications from the
 * menu. Coming back from those screens reloads the patient, whose new reviews reach both this
 * screen and the fragment through onEvent.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.fragments.ReviewsFragment;
import com.welnonia.miqarerx.models.P;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.Session;

public class PatientRelatedMedReviewListActivity extends BaseActivity {

    private Patient.Detailed patient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_related_med_review_list);
        showBackButton();

        if (savedInstanceState == null) {
            patient = getIntent().getParcelableExtra(Extra.PATIENT);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.patient_related_med_review_list_container, ReviewsFragment.newInstance(patient))
                    .commit();
        } else {
            // The fragment manager restores the fragment itself.
            patient = savedInstanceState.getParcelable(Extra.PATIENT);
        }

        setTitle(patient.getDisplayedName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(Extra.PATIENT, patient);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a review screen, where a review may have been created or changed.
        App.content.patientDetailed(patient.getId(), true);
    }

    public void onEvent(Patient.Detailed patient) {
        this.patient = patient;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_patient_related_med_review_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Session session = App.content.getSession();
        // Only a pharmacist starts reviews.
        menu.findItem(R.id.menu_patient_related_med_review_list_new).setVisible(session.access.role == P.ROLE_PHARMACIST);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_patient_related_med_review_list_new:
                Intent intent = new Intent(this, ActivityMedicationToReview.class);
                intent.putExtra(Extra.PATIENT, patient);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
