/*
 * Confirmation screen shown after a med review is submitted. The "status" extra picks the message:
 * sent_to_doctor and sent_to_pharmacy each get their own text. Any other value, including a
 * missing extra, goes to Utils.throwWtf. The OK menu item only closes the screen.
 */
package com.welnonia.miqarerx.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.utils.Utils;

public class PatientMedReviewDoneActivity extends BaseActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_patient_med_review_done);

    showBackButton();

    TextView textInfo = (TextView)findViewById(R.id.text_patient_med_review_done_info);

    MedReview.Status status = (MedReview.Status)getIntent().getSerializableExtra("status");
    // The constant sits on the left of ==, and enum values compare by identity, so a null status
    // simply fails both tests instead of throwing.
    if (MedReview.Status.sent_to_doctor == status)
    {
      textInfo.setText("Your Med Review was submitted to the patient's doctor");
    }
    else if (MedReview.Status.sent_to_pharmacy == status)
    {
      textInfo.setText("Med Review was submitted to pharmacy");
    }
    else
    {
      Utils.throwWtf();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_patient_med_review_done, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result;

    switch (item.getItemId())
    {
      case R.id.menu_med_review_ok:
        // No result is set here; OK only closes the screen.
        finish();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }
}
