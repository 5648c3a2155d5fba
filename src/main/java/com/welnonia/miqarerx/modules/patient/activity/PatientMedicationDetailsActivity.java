/*
 * Shows a medication's details screen with a back button, a refill-request button and a schedule
 * menu action. The button opens the refill request screen on top of this one. The schedule action
 * jumps to the patient main screen and closes this one.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;

public class PatientMedicationDetailsActivity extends BaseActivity implements View.OnClickListener {

    private Button requestRefill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before setUpUi, because findViewById searches the inflated
        // layout and would find nothing earlier.
        setContentView(R.layout.activity_patient_medication_details);
        setTitle(getString(R.string.medication_details));
        showBackButton();
        setUpUi();
    }

    private void setUpUi() {
        requestRefill = (Button) findViewById(R.id.request_refill_button);
        requestRefill.setOnClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(getApplicationContext());
        menuInflater.inflate(R.menu.dchedule_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.schedule_action:
                Intent in = new Intent(this,MainPatientActivity.class);
                // MainPatientActivity receives the extra "tabs" set to 1. finish() then removes
                // this screen, so Back from the main screen does not return here.
                in.putExtra("tabs",1);
                startActivity(in);
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.request_refill_button:
                Intent in = new Intent(this,RefillRequestActivity.class);
                // There is no finish here, so Back from the refill screen returns to these
                // details.
                startActivity(in);
                break;
            default:
                break;
        }
    }
}
