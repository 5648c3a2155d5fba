/*
 * Shows a patient's medications in a pinned-section list and offers a med review menu entry. The
 * patient and medReviewId come from the arguments on first creation and from the saved state
 * afterwards; a Patient.Detailed event replaces the patient, rebuilds the adapter and refreshes
 * the options menu. The host must be a Listener, receiving tapped medications and med review menu
 * clicks, and may pass its SwipeRefreshLayout, which the list enables only while scrolled to the
 * top.
 */
package com.welnonia.miqarerx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.MedReviewListAdapter;
import com.welnonia.miqarerx.adapters.PatientMedicationAdapterSticky;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.P;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.Session;
import com.welnonia.miqarerx.views.PinnedSectionListView;

/**
 * Fragment contain patient medications
 */
public class PatientMedicationFragment extends BaseFragment {

    private Listener listener;
    /**
     * Kept as a field so onPrepareOptionsMenu looks up the same id that onOptionsItemSelected
     * switches on.
     */
    private static final int menuMedReview = R.id.menu_med_review;

    private Patient.Detailed patient;

    private PinnedSectionListView list;
    private PatientMedicationAdapterSticky adapter;
    /**
     * Passed to each new adapter in processPatient; setMedReviewId affects only adapters built
     * after it.
     */
    private int medReviewId;
    /**
     * The host's refresh layout, from newInstance or setRefreshLayout; a restored fragment gets it
     * again from its pager.
     */
    private SwipeRefreshLayout refreshLayoutActivity;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Set in onCreateView and reused by processPatient, so processPatient needs onCreateView to
     * have run.
     */
    private LayoutInflater layoutInflater;


    /**
     * medReviewId and patient travel in arguments, the refresh layout through the field.
     */
    public static PatientMedicationFragment newInstance(Patient.Detailed patient, int medReviewId, SwipeRefreshLayout refreshLayout) {
        PatientMedicationFragment fragment = new PatientMedicationFragment();
        Bundle args = new Bundle();
        fragment.refreshLayoutActivity = refreshLayout;
        args.putInt("med_review", medReviewId);
        args.putParcelable("patient", patient);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        // Unchecked cast: a host that is not a Listener throws ClassCastException here, before
        // super.onAttach.
        listener = (Listener) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // On recreation patient and medReviewId come from the saved state.
        if (bundle == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                this.medReviewId = arguments.getInt("med_review");
                this.patient = arguments.getParcelable("patient");
            }
        } else {
            patient = bundle.getParcelable("patient");
            medReviewId = bundle.getInt("med_review");
        }
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saved so onCreate restores them when its bundle is non-null, which takes precedence over
        // the arguments.
        state.putParcelable("patient", patient);
        state.putInt("med_review", medReviewId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cloned for the fragment's context and stored, since processPatient passes it to each new
        // adapter.
        layoutInflater = inflater.cloneInContext(getContext());
        View view = layoutInflater.inflate(R.layout.fragment_patient_medication, null);

        list = (PinnedSectionListView) view.findViewById(R.id.list_view);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Enables the host's refresh only when the first row is visible, e.g.
                // firstVisibleItem 0 enables it and 3 disables it, so scrolling back up inside the
                // list does not start a refresh.
                if (refreshLayoutActivity != null) {
                    if (firstVisibleItem == 0) {
                        refreshLayoutActivity.setEnabled(true);
                    } else {
                        refreshLayoutActivity.setEnabled(false);
                    }
                }
            }
        });

        // With no patient yet the list stays without an adapter until a Patient.Detailed event
        // arrives.
        if (patient != null) {
            processPatient();
        }

        return view;
    }

    public void setMedReviewId(int medReviewId) {
        this.medReviewId = medReviewId;
    }

    public void setRefreshLayout(SwipeRefreshLayout refreshLayout) {
        this.refreshLayoutActivity = refreshLayout;
    }

    /**
     * Uses the view and the activity, so it relies on delivery while the fragment is started,
     * which is when BaseFragment keeps it registered.
     */
    public void onEvent(Patient.Detailed patient) {
        this.patient = patient;
        processPatient();
        getActivity().supportInvalidateOptionsMenu();
    }

    private void processPatient() {
        // A fresh adapter each time, built from the current patient and medReviewId; the click
        // listener reads the adapter field at click time, so it always uses the latest one.
        adapter = new PatientMedicationAdapterSticky(layoutInflater, patient, medReviewId);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MedReviewListAdapter.Item item = adapter.getItem(position);
                // Only medication rows report a selection; other row types are ignored.
                if (item instanceof PatientMedicationAdapterSticky.ListItem) {
                    MedReview.Item medication = ((PatientMedicationAdapterSticky.ListItem) item).getMedication();
                    listener.onMedicationSelected(medication);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_patient_medication, menu);
    }

    /**
     * Swaps the medications_fragment container content for a ReviewsFragment of the current
     * patient, without adding to the back stack.
     */
    public void replaceFragment() {
        final FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(
                R.id.medications_fragment,
                ReviewsFragment.newInstance(patient));
        trans.commit();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Session session = App.content.getSession();
        if (session != null) {
            MenuItem medReviewItem = menu.findItem(menuMedReview);
            // Med review entry is hidden by default and shown only for pharmacists and doctors;
            // with no session the menu is left as inflated.
            medReviewItem.setVisible(false);

            if (session.access.role == P.ROLE_PHARMACIST) {
                medReviewItem.setVisible(true);
            }

            if (session.access.role == P.ROLE_DOCTOR) {
                medReviewItem.setVisible(true);
            }

        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Handled here and reported to the host with the current patient; other items go to
            // the default handling.
            case R.id.menu_med_review:
                listener.onMedicationMedReviewClicked(patient);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public interface Listener {
        void onMedicationSelected(MedReview.Item item);

        void onMedicationMedReviewClicked(Patient.Detailed patient);
    }
}
