/*
 * The pharmacist's med review of a patient (the "patient" extra; for a draft being finished its
 * medications are the draft's items). Pages, moved only by the buttons: one MedicationSlideFragment
 * per medication, whose answer the forward button collects, then the ReviewSumaryFragment with the
 * counts, then the DoctorChooseFragment once the doctors (GET /doctor) are in. Forward from the
 * doctor page asks for the patient's and then the pharmacist's signature (ReviewSignatureActivity)
 * and sends the review to the doctor; once every medication is answered the review can instead be
 * saved as a draft from the menu. A sent review ends on PatientMedReviewDoneActivity.
 */
package com.welnonia.miqarerx.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.fragments.DoctorChooseFragment;
import com.welnonia.miqarerx.fragments.MedicationSlideFragment;
import com.welnonia.miqarerx.fragments.ReviewSumaryFragment;
import com.welnonia.miqarerx.managers.Api;
import com.welnonia.miqarerx.models.DoctorModel;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.ReviewProcessModel;
import com.welnonia.miqarerx.models.Session;
import com.welnonia.miqarerx.views.NonSwipeableViewPager;

import java.util.List;

public class MedicationProcessSlideActivity extends BaseActivity implements View.OnClickListener,
        MedicationSlideFragment.OnFragmentInteractionListener, DoctorChooseFragment.OnDoctorChooseListener {

    /**
     * Request codes for the two signatures; the same numbers are the extras that title
     * ReviewSignatureActivity.
     */
    private static final int RC_PHARMACIST_SIGN = 101;
    private static final int RC_PATIENT_SIGN = 102;

    private static final String STATUS_SENT_TO_DOCTOR = "sent_to_doctor";
    private static final String STATUS_DRAFT = "draft";

    private Patient.Detailed patient;
    /**
     * Item i answers medication i; going back and forward again replaces the answer.
     */
    private ReviewProcessModel model;
    /**
     * Null until GET /doctor answers; the doctor page exists only from then on.
     */
    private List<DoctorModel> doctors;
    private String doctorId;
    /**
     * Status of the review being sent, null while nothing is on its way.
     */
    private String sendingStatus;

    private NonSwipeableViewPager mPager;
    private ScreenSlidePagerAdapter adapter;
    private MenuItem itemDraft;
    private int numMedications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_review_process);
        showBackButton();
        if (savedInstanceState != null) {
            patient = savedInstanceState.getParcelable("patient");
            model = savedInstanceState.getParcelable("request");
        } else {
            patient = getIntent().getParcelableExtra("patient");
            model = new ReviewProcessModel();
        }
        numMedications = patient.medications.length;
        setTitle(patient.getDisplayedName());

        findViewById(R.id.forward_frame).setOnClickListener(this);
        findViewById(R.id.backward_frame).setOnClickListener(this);
        mPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        mPager.setPagingEnabled(false);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDraftItem();
            }
        });
        adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapter);

        App.content.getDoctors();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("patient", patient);
        savedInstanceState.putParcelable("request", model);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The doctors to choose from; the list must not be empty for the doctor page.
     */
    public void onEvent(List<DoctorModel> doctors) {
        if (!doctors.isEmpty()) {
            this.doctors = doctors;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backward_frame:
                onBackPressed();
                break;
            case R.id.forward_frame:
                onForwardPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    private void onForwardPressed() {
        int current = mPager.getCurrentItem();
        if (current < numMedications) {
            // A null answer failed validation; the page shows the error and stays.
            ReviewProcessModel.Item item = ((MedicationSlideFragment) adapter.getFragment(current)).getMedication();
            if (item != null) {
                if (model.items.size() > current) {
                    model.items.set(current, item);
                } else {
                    model.items.add(item);
                }
                mPager.setCurrentItem(current + 1);
                if (current + 1 == numMedications) {
                    showSummary();
                }
            }
        } else if (current == numMedications) {
            if (doctors != null) {
                mPager.setCurrentItem(current + 1);
            } else {
                App.content.getDoctors();
            }
        } else {
            launchSignature("patient", RC_PATIENT_SIGN);
        }
    }

    private void showSummary() {
        int checked = 0;
        for (ReviewProcessModel.Item item : model.items) {
            if (item.checked) checked++;
        }
        ((ReviewSumaryFragment) adapter.getFragment(numMedications)).setData(checked, numMedications);
    }

    private void launchSignature(String signer, int requestCode) {
        Intent intent = new Intent(this, ReviewSignatureActivity.class);
        intent.putExtra(signer, requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String signature = "data:image/png;base64," + data.getStringExtra("signature");
            if (requestCode == RC_PATIENT_SIGN) {
                model.patientSignPng = signature;
                launchSignature("pharmacy", RC_PHARMACIST_SIGN);
            } else if (requestCode == RC_PHARMACIST_SIGN) {
                model.pharmacistSignPng = signature;
                send(STATUS_SENT_TO_DOCTOR);
            }
        }
    }

    private void send(String status) {
        Session session = App.content.getSession();
        // The signed-in pharmacist and the pharmacy of the session send the review.
        model.pharmacistId = session.personId;
        model.pharmacyId = session.directId;
        model.patientId = patient.getId();
        model.doctorId = doctorId == null ? 0 : Integer.parseInt(doctorId);
        sendingStatus = status;
        App.content.sendReview(status, model);
        showProgressDialog();
    }

    /**
     * The answer of App.content.sendReview.
     */
    public void onEvent(Api.Rs rs) {
        if (sendingStatus == null) return;
        hideProgressDialog();
        if (STATUS_SENT_TO_DOCTOR.equals(sendingStatus)) {
            Intent intent = new Intent(this, PatientMedReviewDoneActivity.class);
            intent.putExtra("status", MedReview.Status.sent_to_doctor);
            startActivity(intent);
        } else {
            Toast.makeText(this, "Med review saved as draft", Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    public void onSwitchStateChange(boolean state, int id) {
        // The switch is read with the rest of the page when moving forward.
    }

    @Override
    public void onDoctorChoose(String id) {
        doctorId = id;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.activity_medication_process_slide, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        itemDraft = menu.findItem(R.id.menu_medication_process_slide_draft);
        updateDraftItem();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A draft holds an answer for every medication, so it can be saved from the summary on.
     */
    private void updateDraftItem() {
        if (itemDraft != null) {
            itemDraft.setVisible(mPager.getCurrentItem() >= numMedications);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_medication_process_slide_draft:
                send(STATUS_DRAFT);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Up leaves the whole review, after asking, while Back steps one page back.
     */
    @Override
    protected void onHomeUpPressed() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.cancel_title));
        adb.setMessage(getString(R.string.close_review_dialog));
        adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        adb.setNegativeButton(getString(R.string.no), null);
        adb.show();
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Filled in instantiateItem so the live fragment of a page can be read.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position < numMedications) {
                return MedicationSlideFragment.newInstance(position, patient);
            } else if (position == numMedications) {
                return ReviewSumaryFragment.newInstance();
            } else {
                return DoctorChooseFragment.newInstance(doctors);
            }
        }

        @Override
        public int getCount() {
            // Medications and the summary, plus the doctor page once the doctors are in.
            return numMedications + (doctors == null ? 1 : 2);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        public Fragment getFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
