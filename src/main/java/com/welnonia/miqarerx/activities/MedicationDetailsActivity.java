/*
 * Read-only details of one of a patient's medications, passed as the MedReview.Item extra "item":
 * product name, DIN, dosage, prescription info and notes.
 */
package com.welnonia.miqarerx.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.MedReview;

/**
 * Reads its single medication once, in onCreate, and never reloads it. getIntent still returns the
 * launching intent after recreation, so the same extra is read again.
 */
public class MedicationDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medication_details);
        setTitle(getString(R.string.medication_details));
        showBackButton();

        // The caller must put a MedReview.Item under Extra.ITEM. Without it, medication is null
        // and the first setText below throws.
        MedReview.Item medication = getIntent().getParcelableExtra(Extra.ITEM);

        ((TextView) findViewById(R.id.text_medication_details_name)).setText(medication.getDisplayedName());
        ((TextView) findViewById(R.id.text_medication_details_din)).setText(medication.din);
        ((TextView) findViewById(R.id.text_medication_details_dosage)).setText(medication.dosage);
        ((TextView) findViewById(R.id.text_medication_details_info)).setText(medication.info);
        ((TextView) findViewById(R.id.text_medication_details_notes)).setText(medication.notes);
    }
}
