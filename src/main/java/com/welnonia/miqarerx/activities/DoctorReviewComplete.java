/*
 * Confirmation screen at the end of a review: both the all-reviews button and the single menu
 * action call finishActivity, which opens the review list as the only screen in a fresh task.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.welnonia.miqarerx.R;

public class DoctorReviewComplete extends BaseActivity {

    private Button allReviews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_review_complete);
        setTitle("Med Review");
        allReviews = (Button) findViewById(R.id.all_reviews_button);
        allReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
    }

    /**
     * NEW_TASK with CLEAR_TASK removes every earlier screen of the review flow, so back from the
     * list cannot return here.
     */
    public void finishActivity() {
        Intent in = new Intent(this, PatientMedReviewListActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        // Reuses another screen's menu resource; its one item is renamed in onPrepareOptionsMenu.
        inflater.inflate(R.menu.activity_patient_diagnose_create_or_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemSave = menu.findItem(R.id.menu_patient_diagnose_create_or_edit);
        // The reused menu item is relabelled so it reads as the finishing action.
        itemSave.setTitle("Done");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_patient_diagnose_create_or_edit:
                finishActivity();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
