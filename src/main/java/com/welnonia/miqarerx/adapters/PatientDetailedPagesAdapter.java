/*
 * Feeds a two-page pager for one detailed patient: page 0 is a profile fragment and page 1 a
 * medications fragment, both built from the same Patient.Detailed. The shared SwipeRefreshLayout
 * is handed to the medications fragment in two places: when getItem creates it, and when
 * instantiateItem receives a restored one. getItem also turns pull-to-refresh off when it builds
 * the profile page and on when it builds the medications page. registeredFragments maps each
 * attached position to its fragment.
 */
package com.welnonia.miqarerx.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.welnonia.miqarerx.fragments.PatientMedicationFragment;
import com.welnonia.miqarerx.fragments.PatientProfileFragment;
import com.welnonia.miqarerx.models.Patient;

public class PatientDetailedPagesAdapter extends FragmentPagerAdapter {

    private static final int COUNT = 2;

    public static final int POSITION_PROFILE = 0;
    public static final int POSITION_MEDICATIONS = 1;

    private final Patient.Detailed patient;
    /**
     * Filled in instantiateItem and keyed by page position, so it also holds fragments that
     * getItem never built.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<>();

    private SwipeRefreshLayout refreshLayout;

    public PatientDetailedPagesAdapter(FragmentManager fm, Patient.Detailed patient, SwipeRefreshLayout refreshLayout) {
        super(fm);
        this.refreshLayout = refreshLayout;
        this.patient = patient;
    }

    /**
     * Records every fragment the pager attaches, including ones restored by the FragmentManager,
     * for which getItem is not called; a restored medications page gets this refresh layout.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        if (fragment instanceof PatientMedicationFragment)
            ((PatientMedicationFragment) fragment).setRefreshLayout(refreshLayout);
        return fragment;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment result;
        // Enabling happens while a fragment is built, so the flag follows whichever page getItem
        // built last, not the page that is on screen.
        switch (i) {
            case POSITION_PROFILE:
                result = PatientProfileFragment.newInstance(patient);
                refreshLayout.setEnabled(false);
                return result;
            case POSITION_MEDICATIONS:
                result = PatientMedicationFragment.newInstance(patient, 0, refreshLayout);
                refreshLayout.setEnabled(true);
                return result;
        }
        // Positions other than 0 and 1 give null; getCount keeps the pager to those two positions.
        return null;
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are fixed English strings chosen by position.
        switch (position) {
            case POSITION_PROFILE:
                return "Profile";
            case POSITION_MEDICATIONS:
                return "Medications";
        }
        return null;
    }

}
