/*
 * Creates a new medication item in a med review, or edits an existing one when the "item" extra
 * matches an item of the review. The form holds a checked switch, a dosage, a problem (diagnosis)
 * and one notes field; App.content.iDoctor() decides whether that field holds doctor or pharmacist
 * notes. Every text edit, toggle or diagnosis choice invalidates the options menu, so
 * onPrepareOptionsMenu can show Save only when something differs. Save validates the form, builds
 * a MedReview.Item and hands it to App.content, with a changed switch of an edited item sent
 * apart. The screen closes with RESULT_OK only when MedReviewItemSavedEvent has arrived for each.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.MedReviewItemSavedEvent;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.Drug;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Model;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.utils.Utils;
import com.welnonia.miqarerx.utils.Validator;

public class PatientMedReviewItemCreateOrEditActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{

  private Patient.Detailed patient;
  private MedReview medReview;
  private MedReview.Item medReviewItem;

  private Drug.Product drugProduct;
  private Diagnose diagnose;

  private Switch switchChecked;
  private EditText editDosage;
  private TextView textProblem;
  private EditText editNotes;

  private static final int RC_DIAGNOSE = 1000;

  /**
   * Requests sent by Save and not yet answered; the screen closes once the last is answered.
   */
  private int saving;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_patient_med_review_item_create_or_edit);
    showBackButton();

    Intent intent = getIntent();

    patient = intent.getParcelableExtra("patient");
    // Missing ids default to -1; create mode is chosen later only when medReviewItem is null.
    medReview = patient.medReviews.findMedReviewById(intent.getIntExtra("med_review", Model.INVALID_ID));
    medReviewItem = medReview.findItemById(intent.getIntExtra("item", Model.INVALID_ID));
    // The "drug" extra is needed in create mode, where both the product name and the product id
    // come from it; in edit mode it may be absent.
    drugProduct = intent.getParcelableExtra("drug");

    switchChecked = (Switch)findViewById(R.id.switch_patient_med_review_item_create_or_edit);
    switchChecked.setOnCheckedChangeListener(this);
    editDosage = (EditText)findViewById(R.id.edit_patient_med_review_item_create_or_edit_dosage);
    findViewById(R.id.btn_patient_med_review_item_create_or_edit_problem).setOnClickListener(this);
    textProblem = (TextView)findViewById(R.id.text_patient_med_review_item_create_or_edit_problem);
    editNotes = (EditText)findViewById(R.id.edit_patient_med_review_item_create_or_edit_notes);

    TextWatcher textWatcher = new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // Re-evaluating the menu after each text change keeps the Save item's visibility current.
        supportInvalidateOptionsMenu();
      }
    };

    editDosage.addTextChangedListener(textWatcher);
    editNotes.addTextChangedListener(textWatcher);

    String drugProductName;
    if (null == medReviewItem)
    {
      setTitle("New Medication");
      drugProductName = drugProduct.productName;
      // In create mode the starting problem comes from the "diagnose" extra (default -1); none
      // found is no diagnosis, shown as "Other" as in PrescriptionActivity.
      diagnose = patient.findDiagnoseById(getIntent().getIntExtra("diagnose", Model.INVALID_ID));
    }
    else
    {
      setTitle("Edit Medication");
      drugProductName = medReviewItem.drugProductName;
      diagnose = patient.findDiagnoseById(medReviewItem.diagnoseId);
      switchChecked.setChecked(medReviewItem.checked);
      editDosage.setText(medReviewItem.dosage);

      // The same notes field edits doctor notes for a doctor and pharmacist notes otherwise;
      // processSave and onPrepareOptionsMenu follow the same split.
      if (App.content.iDoctor())
      {
        editNotes.setText(medReviewItem.doctorNotes);
      }
      else
      {
        editNotes.setText(medReviewItem.pharmacistNotes);
      }
    }

    switchChecked.setText(drugProductName);
    textProblem.setText(null == diagnose ? "Other" : diagnose.getName());
  }

  @Override
  protected void onBaseActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onBaseActivityResult(requestCode, resultCode, data);

    switch (requestCode)
    {
      case RC_DIAGNOSE:
        if (RESULT_OK == resultCode)
        {
          // The chosen diagnosis replaces the current one, and the menu is re-evaluated because a
          // changed problem alone can make Save visible.
          diagnose = data.getParcelableExtra("diagnose");
          textProblem.setText(diagnose.getName());
          supportInvalidateOptionsMenu();
        }
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_patient_med_review_item_create_or_edit, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem itemSave = menu.findItem(R.id.menu_patient_med_review_item_create_or_edit_save);

    boolean modified;
    // Create mode: Save appears once any dosage text is entered; the notes and problem do not
    // matter.
    if (null == medReviewItem)
    {
      modified = editDosage.getText().length() > 0;
    }
    else
    {
      // Edit mode checks the switch, the problem, then the dosage, then the role's notes, and
      // stops at the first difference; for example, a stored dosage "10 mg" and a typed "10mg"
      // differ, so Save shows.
      modified = switchChecked.isChecked() != medReviewItem.checked
          || (null == diagnose ? 0 : diagnose.getId()) != medReviewItem.diagnoseId;
      if (!modified)
      {
        modified = !editDosage.getText().toString().equals(medReviewItem.dosage);
      }
      if (!modified)
      {
        if (App.content.iDoctor())
        {
          modified = !editNotes.getText().toString().equals(medReviewItem.doctorNotes);
        }
        else
        {
          modified = !editNotes.getText().toString().equals(medReviewItem.pharmacistNotes);
        }
      }
    }

    itemSave.setVisible(modified);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result;

    switch (item.getItemId())
    {
      case R.id.menu_patient_med_review_item_create_or_edit_save:
        goSave();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.btn_patient_med_review_item_create_or_edit_problem:
        launchDiagnosisSelection();
        break;
      default:
        // Only the problem button registers this listener, so any other id reaches Utils.throwWtf.
        Utils.throwWtf();
        break;
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    supportInvalidateOptionsMenu();
  }

  private void launchDiagnosisSelection()
  {
    Intent intent = new Intent(this, PatientDiagnoseChooseActivity.class);
    intent.putExtra("patient", patient);
    startActivityForResult(intent, RC_DIAGNOSE);
  }

  private void goSave()
  {
    try
    {
      processSave();
    }
    catch (Validator.Error e)
    {
      // A validation failure stops the save before anything is sent and is passed to e.process().
      e.process();
    }
  }

  private void processSave() throws Validator.Error
  {
    String dosage = Validator.Helper.getNotEmpty(editDosage, "Please, enter dosage");

    String doctorNotes;
    String pharmacistNotes;

    // Only the current role's notes are sent; the other side's notes are null.
    if (App.content.iDoctor())
    {
      doctorNotes = editNotes.getText().toString();
      pharmacistNotes = null;
    }
    else
    {
      doctorNotes = null;
      pharmacistNotes = editNotes.getText().toString();
    }

    int drugProductId;
    // In edit mode without a "drug" extra, the item keeps its existing product.
    if (null == drugProduct)
    {
      drugProductId = medReviewItem.drugProductId;
    }
    else
    {
      drugProductId = drugProduct.getId();
    }

    MedReview.Item item = new MedReview.Item(null == diagnose ? 0 : diagnose.getId(), pharmacistNotes, doctorNotes, dosage, drugProductId);
    if (null == medReviewItem)
    {
      App.content.medReviewItemCreate(medReview.getId(), item);
    }
    else
    {
      // The new item takes the existing item's id before it is sent as an edit.
      item.setId(medReviewItem.getId());
      saving = 1;
      App.content.medReviewItemEdit(item);
      // The edit leaves the checked state alone, so a changed switch is sent by its own call.
      if (switchChecked.isChecked() != medReviewItem.checked)
      {
        saving++;
        App.content.medReviewItemCheck(medReviewItem.getId(), switchChecked.isChecked());
      }
    }
  }

  public void onEvent(MedReviewItemSavedEvent event)
  {
    // The screen stays open until the event for each request arrives; then the caller gets
    // RESULT_OK.
    if (--saving > 0) return;
    setResult(RESULT_OK);
    finish();
  }
}
