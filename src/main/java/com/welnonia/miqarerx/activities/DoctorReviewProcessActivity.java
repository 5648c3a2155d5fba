/*
 * Steps through the items of one medication review, one ReviewItemFragment per item, in a pager
 * that can be swiped only in view mode. In edit mode the forward button reads the current page's
 * answer into a DoctorReviewProcessModel and, on the last page, sends the collected model to
 * DoctorApprovementActivity. The back button steps one page back or leaves at the first page. The
 * menu item itemPageCounter shows an "n/total" page counter; it exists only after
 * onPrepareOptionsMenu. The adapter keeps a position-to-fragment map so the activity can read the
 * live fragment of the current page.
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
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.fragments.ReviewItemFragment;
import com.welnonia.miqarerx.models.DoctorReviewProcessModel;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.views.NonSwipeableViewPager;

public class DoctorReviewProcessActivity extends BaseActivity implements View.OnClickListener,
        ReviewItemFragment.OnFragmentInteractionListener {

    private MedReview medReview;
    private View nextButton;
    private View previousButton;
    private NonSwipeableViewPager mPager;
    private ScreenSlidePagerAdapter adapter;
    /**
     * Null until the menu is prepared; the page listener checks for that before updating the
     * counter.
     */
    private MenuItem itemPageCounter;
    private Patient.Detailed patient;
    private boolean viewMode;
    /**
     * Number of review items, fixed in onCreate; it sets the page count and the counter's total.
     */
    private int numPages;
    /**
     * Collects one item per page answered in edit mode, kept in saved state, and is sent whole
     * from the last page.
     */
    private DoctorReviewProcessModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_review_process);
        showBackButton();
        if (savedInstanceState != null) {
            medReview = savedInstanceState.getParcelable("med_review");
            patient = savedInstanceState.getParcelable("patient");
            viewMode = savedInstanceState.getBoolean("view_mode");
            model = savedInstanceState.getParcelable("model");
        } else {
            medReview = getIntent().getParcelableExtra("med_review");
            patient = getIntent().getParcelableExtra("patient");
            // Unlike the summary screen, this screen defaults to view mode when the extra is
            // missing.
            viewMode = getIntent().getBooleanExtra("view_mode", true);
            model = new DoctorReviewProcessModel();
        }
        numPages = medReview.items.length;
        if (viewMode) {
            setTitle(patient.getDisplayedName());
        } else {
            setTitle(getString(R.string.cancel_title));
        }
        setUpUi();
    }

    private void setUpUi() {
        nextButton = findViewById(R.id.forward_frame);
        nextButton.setOnClickListener(this);
        previousButton = findViewById(R.id.backward_frame);
        previousButton.setOnClickListener(this);
        mPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        // Swiping is allowed only in view mode, so in edit mode pages change only through
        // onForwardPressed, which records each answer.
        if (viewMode) {
            mPager.setPagingEnabled(true);
        } else {
            mPager.setPagingEnabled(false);
        }

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (itemPageCounter != null) {
                    // Position is zero-based, so page index 2 of 5 shows "3/5"; this runs on every
                    // scroll callback during a swipe.
                    itemPageCounter.setTitle(mPager.getCurrentItem() + 1 + "/" + numPages);
                }
            }

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

        });

        adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("med_review", medReview);
        savedInstanceState.putParcelable("patient", patient);
        savedInstanceState.putBoolean("view_mode", viewMode);
        savedInstanceState.putParcelable("model", model);
        super.onSaveInstanceState(savedInstanceState);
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
        // On the first page back falls through to the default (leaving the screen); otherwise it
        // steps one page back and updates the counter.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            itemPageCounter.setTitle(mPager.getCurrentItem() + 1 + "/" + numPages);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void onForwardPressed() {
        // This page's answer and any later ones (the doctor went back) are taken again.
        model.items.subList(Math.min(mPager.getCurrentItem(), model.items.size()), model.items.size()).clear();
        // Last page is index numPages - 1; with 4 items that is index 3.
        if (mPager.getCurrentItem() == numPages - 1) {
            Log.v("SSSS", viewMode + "");
            if (!viewMode) {
                // The page's answer is read through the adapter's map; a null answer leaves the
                // user on the page with nothing sent.
                ReviewItemFragment current = adapter.getFragment(mPager.getCurrentItem());
                DoctorReviewProcessModel.Item item = current.getItem();
                if (item != null) {
                    model.items.add(current.getItem());
                    // Ids come from the review, except the patient id, which comes from the
                    // patient object.
                    model.doctorId = medReview.doctorId;
                    model.patientId = patient.getId();
                    model.pharmacistId = medReview.pharmacistId;
                    model.pharmacyId = medReview.pharmacyId;
                    Intent in = new Intent(this, DoctorApprovementActivity.class);
                    // The approval screen gets the collected model, the patient's display name and
                    // the review id.
                    in.putExtra("request", model);
                    in.putExtra("patient", patient.getDisplayedName());
                    in.putExtra("id", medReview.getId());
                    startActivity(in);
                }
            }
        } else {
            if (!viewMode) {
                ReviewItemFragment current = adapter.getFragment(mPager.getCurrentItem());
                DoctorReviewProcessModel.Item item = current.getItem();
                // In edit mode the pager moves on only after the current answer has been appended.
                if (item != null) {
                    model.items.add(current.getItem());
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                    itemPageCounter.setTitle(mPager.getCurrentItem() + 1 + "/" + numPages);
                }
            } else {
                // View mode advances without collecting anything.
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                itemPageCounter.setTitle(mPager.getCurrentItem() + 1 + "/" + numPages);
            }
        }
    }

    @Override
    public void onSwitchStateChanged(boolean isChecked) {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.activity_patient_diagnose_create_or_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        itemPageCounter = menu.findItem(R.id.menu_patient_diagnose_create_or_edit);
        // Counter shows the pager's page whenever the menu is prepared.
        itemPageCounter.setTitle(mPager.getCurrentItem() + 1 + "/" + numPages);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up acts like back in view mode; in edit mode it asks first, since finishing
                // discards the collected model.
                if (viewMode) {
                    onBackPressed();
                } else {
                    showDialogCancel();
                }
                break;
            default:
                break;
        }
        // Always reports the item as handled, so the base class never processes Up here.
        return true;
    }

    private void showDialogCancel() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.cancel_title));
        adb.setMessage(getString(R.string.close_review_dialog));
        // Yes closes the screen without sending anything; No only dismisses the dialog.
        adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        adb.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Filled in instantiateItem so getFragment can return the fragment shown at a position.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            MedReview.Item item = medReview.items[position];
            // Each page is built from the review item at that index, the patient's diagnosis
            // matching its diagnoseId, and the mode.
            return ReviewItemFragment.newInstance(item, patient.findDiagnoseById(item.diagnoseId), viewMode);
        }

        @Override
        public int getCount() {
            return numPages;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return an existing fragment instead of a new one, so whatever it returns
            // is what gets recorded.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        public ReviewItemFragment getFragment(int position) {
            return (ReviewItemFragment) registeredFragments.get(position);
        }
    }
}
