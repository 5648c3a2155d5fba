/*
 * Shows a patient's full diagnosis list in DiagnosisFragment and routes from it to the diagnosis
 * detail and new-diagnosis screens. The patient arrives as a parcelable extra, or from saved state
 * after recreation. Every display pass sorts the patient's diagnoses before handing the whole
 * patient to the fragment. When a child screen returns RESULT_OK or the list is pulled to refresh,
 * App.content.patientDetailed is asked for the patient again. onEvent then swaps in the delivered
 * patient and sets modified, which makes back navigation report RESULT_OK to the caller.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.fragments.ContentListFragment;
import com.welnonia.miqarerx.fragments.DiagnosisFragment;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.Patient;

import java.util.Arrays;

public class PatientDiagnosisFullHistoryActivity extends BaseActivity implements ContentListFragment.Listener<Diagnose>
{

  /**
   * Both request codes are handled the same way in onBaseActivityResult; they stay distinct only
   * to tell the two launches apart.
   */
  private static final int RC_DIAGNOSIS_DETAIL = 1000;

  private static final int RC_NEW_DIAGNOSE = 1001;
  private Patient.Detailed patient;
  private boolean modified;
  private DiagnosisFragment fragment;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_patient_diagnosis_full_history);
    showBackButton();

    // This is fetched before processPatient runs, because that call pushes data into the fragment;
    // if the layout lacks this fragment, fragment is null and processPatient fails.
    fragment = (DiagnosisFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_diagnosis);

    if (savedInstanceState == null)
    {
      modified = false;
      patient = getIntent().getParcelableExtra("patient");
    }
    else
    {
      // Restoring modified means a reload that happened before recreation is still reported to the
      // caller.
      modified = savedInstanceState.getBoolean("patient_modified", false);
      patient = savedInstanceState.getParcelable("patient");
    }

    processPatient();
  }

  @Override
  public void onBackPressed()
  {
    // A reload happened on this screen, so the caller gets RESULT_OK and can refresh its own copy
    // of the patient.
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
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putBoolean("patient_modified", modified);
    outState.putParcelable("patient", patient);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_patient_diagnosis_full_history, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result;

    switch (item.getItemId())
    {
      case R.id.menu_patient_diagnosis_full_history_add:
        launchNewDiagnoseActivity();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override
  protected void onBaseActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onBaseActivityResult(requestCode, resultCode, data);

    switch (requestCode)
    {
      case RC_DIAGNOSIS_DETAIL:
      case RC_NEW_DIAGNOSE:
        if (RESULT_OK == resultCode)
        {
          reloadPatient();
        }
        break;
    }
  }

  private void reloadPatient()
  {
    App.content.patientDetailed(patient.getId(), true);
  }

  public void onEvent(Patient.Detailed patient)
  {
    modified = true;
    this.patient = patient;
    processPatient();
  }

  private void processPatient()
  {
    // Sorts the patient's array in place by Diagnose's natural ordering, so Diagnose must be
    // Comparable.
    Arrays.sort(patient.diagnosis);
    fragment.setModels(patient);
  }

  @Override
  public void onModelChoose(Diagnose model)
  {
    Intent intent = new Intent(this, PatientDiagnoseDetailActivity.class);
    intent.putExtra("patient", patient);
    intent.putExtra("diagnose", model.getId());
    startActivityForResult(intent, RC_DIAGNOSIS_DETAIL);
  }

  @Override
  public void onModelsRefresh()
  {
    App.content.patientDetailed(patient.getId(), true);
  }

  @Override
  protected void showProgressDialog()
  {
    fragment.showRefreshing(true);
  }

  @Override
  protected void hideProgressDialog()
  {
    fragment.showRefreshing(false);
  }

  public void launchNewDiagnoseActivity()
  {
    Intent intent = new Intent(this, PatientDiagnoseCreateOrEditActivity.class);
    intent.putExtra("patient", patient);
    startActivityForResult(intent, RC_NEW_DIAGNOSE);
  }
}
