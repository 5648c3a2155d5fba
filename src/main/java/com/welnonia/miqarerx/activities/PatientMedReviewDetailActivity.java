/*
 * Displays one med review's medications through PatientMedicationFragment, with pull-to-refresh.
 * The review comes from the "med_review" extra, and its id is given to the fragment. Each refresh,
 * including one fired at start, asks App.content to reload the owning patient by patientId.
 * BaseActivity's progress hooks drive the swipe spinner.
 */
package com.welnonia.miqarerx.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.fragments.PatientMedicationFragment;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;

public class PatientMedReviewDetailActivity extends BaseActivity implements PatientMedicationFragment.Listener, SwipeRefreshLayout.OnRefreshListener
{

  private static final int RC_MED_REVIEW = 1000;

  private MedReview medReview;
  private SwipeRefreshLayout refreshLayout;
  private PatientMedicationFragment fragment;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_patient_med_review_detail);
    showBackButton();

    medReview = getIntent().getParcelableExtra("med_review");

    refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container_content);

    fragment = (PatientMedicationFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_patient_medication);
    // Needs the "med_review" extra: without it medReview is null and this line throws.
    fragment.setMedReviewId(medReview.getId());

    refreshLayout.setOnRefreshListener(this);
    // Loads once right away, exactly as a user swipe would.
    onRefresh();
  }

  @Override
  public void onRefresh()
  {
    App.content.patientDetailed(medReview.patientId, true);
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

  @Override
  public void onMedicationMedReviewClicked(Patient.Detailed patient)
  {

  }

  @Override
  public void onMedicationSelected(MedReview.Item medication)
  {

  }
}
