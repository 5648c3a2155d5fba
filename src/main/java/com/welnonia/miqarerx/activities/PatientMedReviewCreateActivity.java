/*
 * Has no logic of its own: it only inflates the med review creation layout and enables the back
 * button.
 */
package com.welnonia.miqarerx.activities;

import android.os.Bundle;

import com.welnonia.miqarerx.R;

public class PatientMedReviewCreateActivity extends BaseActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_patient_med_review_create);
    showBackButton();
  }
}
