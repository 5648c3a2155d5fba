/*
 * Reuses the PatientChooseActivity flow with the side menu enabled, and opens
 * PatientDetailActivity for the chosen patient, passing the whole patient as an extra.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;

import com.welnonia.miqarerx.models.Patient;

public class PatientManageActivity extends PatientChooseActivity
{

  @Override
  protected boolean hasSideMenu()
  {
    return true;
  }

  @Override
  protected void process(Patient.Detailed patient)
  {
    Intent intent = new Intent(this, PatientDetailActivity.class);
    intent.putExtra("patient", patient);
    startActivity(intent);
  }
}
