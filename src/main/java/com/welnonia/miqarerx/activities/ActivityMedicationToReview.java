/*
 * Screen that lists one patient's medications and lets the user start reviewing them. The patient
 * comes in as a parcelable extra. It feeds a medication list fragment, a title that shows the
 * medication count and a start button that opens the review slides. Tapping a medication in the
 * fragment reaches this screen through the listener callback, which opens that medication's
 * details.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.fragments.PatientMedicationFragment;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;

public class ActivityMedicationToReview extends BaseActivity implements PatientMedicationFragment.Listener {

    // Views

    private View listContainer;
    private Button startReviewButton;
    private TextView medicationReviewTitle;

    // Data

    private Patient.Detailed patient;

    // Activity

    @Override
    protected void onCreate(
        final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activity_medicision_to_review);

        if (getIntent() != null){
            // The patient extra is required: initUi and setTitle both read it, with no null check.
            this.patient = getIntent().getParcelableExtra(Extra.PATIENT);
        }

        initUi();
        showBackButton();

        setTitle(patient.getDisplayedName());
    }

    private void initUi() {

        listContainer = findViewById(R.id.medication_fragment_container);

        // replace, not add, so a recreated screen still ends up with a single list fragment in the
        // container.
        getSupportFragmentManager().beginTransaction().replace(
            R.id.medication_fragment_container,
            PatientMedicationFragment.newInstance(
                patient,
                0,
                null))
            .commit();

        medicationReviewTitle = (TextView) findViewById(R.id.start_review_title);
        // The title shows the medication count, so a patient with 4 medications gets 4 in the
        // string.
        medicationReviewTitle.setText(getString(R.string.view_medications_string,patient.medications.length));

        startReviewButton = (Button) findViewById(R.id.start_review);
        // An empty list disables the button, and the click handler checks the count again before
        // it opens the slides.
        if(this.patient.medications.length==0){
            startReviewButton.setEnabled(false);
        }

        startReviewButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(patient.medications.length!=0){
                    Intent in=new Intent(ActivityMedicationToReview.this,MedicationProcessSlideActivity.class);
                    in.putExtra(Extra.PATIENT, patient);
                    startActivity(in);
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(
        final Menu menu) {
        // Clearing the menu leaves no option items on this screen. Returning true still lets the
        // empty menu be shown.
        menu.clear();

        return true;
    }

    @Override
    public void onMedicationSelected(
        final MedReview.Item medication) {

        final Intent in = new Intent(this, MedicationDetailsActivity.class);
        // The selected item is passed on as an extra, so the details screen needs no further
        // lookup.
        in.putExtra(Extra.ITEM, medication);
        startActivity(in);
    }

    @Override
    public void onMedicationMedReviewClicked(
        final Patient.Detailed patient) {
    }
}
