/*
 * Shows one medication item of a med review and lets the user tick it as checked or open it for
 * editing. The patient comes from the intent or from saved state. The review and item ids are
 * always read from the launching intent, so process can find both again inside any fresh copy of
 * the patient. Ticking the switch sends the new state to App.content. A refresh or a successful
 * edit reloads the patient; onEvent then re-renders it and sets modified, so back navigation
 * returns RESULT_OK.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.MedReviewItemSavedEvent;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.Profile;
import com.welnonia.miqarerx.models.Session;

import java.text.SimpleDateFormat;

public class PatientMedReviewItemActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener
{

  private static final int RC_EDIT = 1000;

  /**
   * The pattern gives a two-digit day, a dash, the abbreviated month name in the default locale, a
   * space and the four-digit year.
   */
  private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM yyyy");
  private boolean modified;
  private Patient.Detailed patient;
  private MedReview medReview;
  private MedReview.Item item;
  private SwipeRefreshLayout refreshLayout;
  private Switch switchChecked;
  private TextView textInfo;
  private TextView textDosage;
  private TextView textProblem;
  private TextView textNotes;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_patient_med_review_item);
    showBackButton();

    if (null == savedInstanceState)
    {
      patient = getIntent().getParcelableExtra("patient");
      modified = false;
    }
    else
    {
      patient = savedInstanceState.getParcelable("patient");
      modified = savedInstanceState.getBoolean("patient_modified");
    }

    refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container_content);

    switchChecked = (Switch)findViewById(R.id.switch_patient_med_review_item);
    textInfo = (TextView)findViewById(R.id.text_patient_med_review_item_info);
    textDosage = (TextView)findViewById(R.id.text_patient_med_review_item_dosage);
    textProblem = (TextView)findViewById(R.id.text_patient_med_review_item_problem);
    textNotes = (TextView)findViewById(R.id.text_patient_med_review_item_notes);

    refreshLayout.setOnRefreshListener(this);

    // Runs after every view lookup above, because it writes to all of those views.
    process();

  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putParcelable("patient", patient);
    outState.putBoolean("patient_modified", modified);
  }

  @Override
  public void onBackPressed()
  {
    if (modified)
    {
      setResult(RESULT_OK);
      finish();
    }
    else
    {
      super.onBackPressed();
    }
  }

  @Override
  protected void onBaseActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onBaseActivityResult(requestCode, resultCode, data);

    switch (requestCode)
    {
      case RC_EDIT:
        if (RESULT_OK == resultCode)
        {
          // A successful edit is followed by a patient reload; when the new patient arrives
          // through onEvent, this screen is marked modified.
          onRefresh();
        }
        break;
    }
  }

  private void process()
  {
    Intent intent = getIntent();
    // Both ids default to 0 when the extras are missing; the review is looked up in the patient's
    // medReviews and the item inside that review.
    medReview = patient.medReviews.findMedReviewById(intent.getIntExtra("med_review", 0));
    Profile.Simple doctor = patient.medReviews.findDoctorById(medReview.doctorId);
    item = medReview.findItemById(intent.getIntExtra("item", 0));
    switchChecked.setText(item.drugProductName);
    // The stored state is applied before the listener is attached, so the first pass does not send
    // a check request.
    switchChecked.setChecked(item.checked);
    switchChecked.setOnCheckedChangeListener(this);
    // Builds text of the form "Prev. <review creation date> Dr. <doctor name>".
    textInfo.setText("Prev. "+DATE_FORMAT.format(medReview.createdAt)+" Dr. "+doctor.getDisplayedName());
    textDosage.setText(item.dosage);
    Diagnose diagnose = patient.findDiagnoseById(item.diagnoseId);
    textProblem.setText(null == diagnose ? "Other" : diagnose.getName());
    textNotes.setText(item.doctorNotes);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_patient_med_review_item, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    Session session = App.content.getSession();
    MenuItem menuItem = menu.findItem(R.id.menu_med_review_item_edit);
    // Relies on process having set medReview during onCreate; the edit item shows only when the
    // review is editable for the current session.
    menuItem.setVisible(medReview.editable(session));

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result;

    switch (item.getItemId())
    {
      case R.id.menu_med_review_item_edit:
        launchMedReviewItemEditActivity();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    // Reads the switch itself, which matches isChecked, and sends the item id together with the
    // new state.
    App.content.medReviewItemCheck(item.getId(), switchChecked.isChecked());
  }

  public void onEvent(MedReviewItemSavedEvent event)
  {
    setResult(RESULT_OK);
    finish();
  }

  private void launchMedReviewItemEditActivity()
  {
    Intent intent = new Intent(this, PatientMedReviewItemCreateOrEditActivity.class);
    // Forwards the same ids this screen was opened with, so the editor finds the same review and
    // item in the patient.
    intent.putExtra("item", getIntent().getIntExtra("item", 0));
    intent.putExtra("med_review", getIntent().getIntExtra("med_review", 0));
    intent.putExtra("patient", patient);
    startActivityForResult(intent, RC_EDIT);
  }

  @Override
  public void onRefresh()
  {
    App.content.patientDetailed(patient.getId(), true);
  }

  @Override
  protected void showProgressDialog()
  {
    refreshLayout.setRefreshing(true);
  }

  @Override
  protected void hideProgressDialog()
  {
    refreshLayout.setRefreshing(false);
  }

  public void onEvent(Patient.Detailed patient)
  {
    // Replacing the patient and running process again refreshes every field from the new data.
    this.patient = patient;
    modified = true;
    process();
  }
}
