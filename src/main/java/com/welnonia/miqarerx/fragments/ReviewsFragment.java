/*
 * Shows one patient's med reviews as a list. The patient comes from the newInstance arguments, or
 * from saved state after recreation. processPatient turns its medReviews.list into the adapter's
 * rows and shows the empty note when there are none. Later Patient.Detailed events replace the
 * patient and rebuild the rows. A tap hands that row's review to
 * PatientMedReviewListActivity.launchMedReview, which sets the review screen's view mode from the
 * session role and the review status.
 */
package com.welnonia.miqarerx.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.PatientMedReviewListActivity;
import com.welnonia.miqarerx.adapters.PatientRelatedMedReviewAdapter;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The med reviews of one patient (date and status per row); a tap opens the review.
 */
public class ReviewsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Must be set before onCreateView, since processPatient reads its medReviews there.
     */
    private Patient.Detailed patient;

    private PatientRelatedMedReviewAdapter adapter;
    private TextView textNoItems;

    public static ReviewsFragment newInstance(Patient.Detailed patient) {
        ReviewsFragment fragment = new ReviewsFragment();
        Bundle args = new Bundle();
        args.putParcelable("patient", patient);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // After recreation the patient last received is restored rather than the first one.
        if (bundle == null) {
            patient = getArguments().getParcelable("patient");
        } else {
            patient = bundle.getParcelable("patient");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable("patient", patient);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reviews, container, false);

        ListView list = (ListView) view.findViewById(R.id.list_reviews);
        textNoItems = (TextView) view.findViewById(R.id.text_reviews_no_items);
        adapter = new PatientRelatedMedReviewAdapter(getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // Runs only after adapter and textNoItems are assigned, because processPatient writes to
        // both.
        processPatient();

        return view;
    }

    /**
     * A reloaded patient (while started) replaces the reviews shown.
     */
    public void onEvent(Patient.Detailed patient) {
        this.patient = patient;
        processPatient();
    }

    /**
     * A null medReviews and a null list both count as no reviews. For example, a patient whose
     * medReviews is present but whose list is null gets zero rows and the visible empty note.
     */
    private void processPatient() {
        List<MedReview> reviews = Collections.emptyList();
        if (patient.medReviews != null && patient.medReviews.list != null) {
            reviews = Arrays.asList(patient.medReviews.list);
        }
        adapter.setModels(reviews);
        textNoItems.setVisibility(reviews.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header views are added to the list, so the click position indexes the adapter
        // directly.
        PatientMedReviewListActivity.launchMedReview(getActivity(), adapter.getItem(position));
    }
}
