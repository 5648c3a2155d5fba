/*
 * Lets a doctor pick approved, declined or amended for a medication review, sign it, and submit
 * it. The parcelled request model, patient name and review id come from the intent on first launch
 * and from saved state after recreation. The menu starts with only Send; picking a status
 * highlights that choice and swaps Send for Complete. Both actions open ReviewSignatureActivity,
 * and the request code of its result decides which call goes to App.content. A String event
 * afterwards is taken as success and opens the completion screen.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.DoctorApproveReviewModel;
import com.welnonia.miqarerx.models.DoctorReviewProcessModel;

public class DoctorApprovementActivity extends BaseActivity implements View.OnClickListener {

    private TextView approved, declined, amended;
    private int medReviewId;
    /**
     * Status sent with Complete; only a tap on one of the three options sets it, and saved state
     * keeps it across recreation.
     */
    private String status;

    /**
     * Request codes that tell the signature result which submission to make.
     */
    private static final int RC_SEND = 101;
    private static final int RC_COMPLETE = 102;

    private String patientName;

    private DoctorReviewProcessModel model;

    private MenuItem sendAction, completeAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_approvement);

        showBackButton();

        // Saved state takes priority over the intent, so a recreated screen keeps the values
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            model = savedInstanceState.getParcelable("request");
            patientName = savedInstanceState.getString("patient");
            medReviewId = savedInstanceState.getInt("id");
            status = savedInstanceState.getString("status");
        } else {
            model = getIntent().getParcelableExtra("request");
            patientName = getIntent().getStringExtra("patient");
            medReviewId = getIntent().getIntExtra("id", 0);
        }

        setTitle(patientName);

        setUpUi();

    }

    private void setUpUi() {
        approved = (TextView) findViewById(R.id.approved);
        declined = (TextView) findViewById(R.id.declined);
        amended = (TextView) findViewById(R.id.amended);


        approved.setOnClickListener(this);
        declined.setOnClickListener(this);
        amended.setOnClickListener(this);
    }

    @SuppressWarnings("deprecation")
    public void resetViews() {
        int color = getResources().getColor(R.color.text);
        Drawable border = getResources().getDrawable(R.drawable.border_frame);

        approved.setTextColor(color);
        declined.setTextColor(color);
        amended.setTextColor(color);

        approved.setBackground(border);
        declined.setBackground(border);
        amended.setBackground(border);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // The first selection swaps Send for Complete; later selections leave the menu as it is.
        if (!completeAction.isVisible()) {
            completeAction.setVisible(true);
            sendAction.setVisible(false);
        }

        resetViews();

        int color = getResources().getColor(R.color.button);
        Drawable border = getResources().getDrawable(R.drawable.border_selected_frame);

        switch (v.getId()) {
            case R.id.approved:
                approved.setTextColor(color);
                approved.setBackground(border);

                status = "approved";
                break;
            case R.id.declined:
                declined.setTextColor(color);
                declined.setBackground(border);

                status = "declined";
                break;
            case R.id.amended:
                amended.setTextColor(color);
                amended.setBackground(border);

                status = "amended";
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        (new MenuInflater(this)).inflate(R.menu.doctor_approve_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The items are cached here so onClick can toggle them. Each prepare hides Complete again.
        sendAction = menu.findItem(R.id.send_menu_item);
        completeAction = menu.findItem(R.id.complete_menu_item);

        completeAction.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }


    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.complete_menu_item:
                Intent intent = new Intent(this, ReviewSignatureActivity.class);
                startActivityForResult(intent, RC_COMPLETE);
                break;
            case R.id.send_menu_item:
                Intent intentSend = new Intent(this, ReviewSignatureActivity.class);
                startActivityForResult(intentSend, RC_SEND);
                break;
        }
        return false;
    }

    /**
     * Any String event closes the progress dialog and opens the completion screen.
     */
    public void onEvent(String response) {
        hideProgressDialog();
        Intent intent = new Intent(this, DoctorReviewComplete.class);
        startActivity(intent);
    }

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        // The signature comes back as base64 text and is turned into a PNG data URI; for example,
        // "abc" becomes "data:image/png;base64,abc".
        if (resultCode == RESULT_OK){
            if (requestCode == RC_SEND){
                String signature = "data:image/png;base64," + data.getStringExtra("signature");
                // Send stores the signature in the model itself and submits it with the status
                // sent_to_pharmacy.
                model.doctorSign = signature;
                App.content.sendDoctorMedReview(String.valueOf(medReviewId), "sent_to_pharmacy", model);
                showProgressDialog();
            } else if (requestCode == RC_COMPLETE){
                String signature = "data:image/png;base64," + data.getStringExtra("signature");
                // Complete sends the chosen status with the signature wrapped in its own model,
                // leaving the request model untouched.
                App.content.approveDoctorReview(String.valueOf(medReviewId), status, new DoctorApproveReviewModel(signature));
                showProgressDialog();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in onCreate.
        outState.putParcelable("request", model);
        outState.putString("patient", patientName);
        outState.putInt("id", medReviewId);
        outState.putString("status", status);
        super.onSaveInstanceState(outState);
    }
}
