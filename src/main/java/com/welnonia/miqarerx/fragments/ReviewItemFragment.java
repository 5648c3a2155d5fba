/*
 * Shows one medication review item with its diagnosis, and lets the doctor toggle the item and
 * write a note; getItem then packs the result into a DoctorReviewProcessModel.Item. The item,
 * diagnosis and read-only flag arrive through the newInstance arguments. onCreateView fills the
 * views from them, and getItem reads those views, so it only works after the view exists.
 */
package com.welnonia.miqarerx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.DoctorReviewProcessModel;
import com.welnonia.miqarerx.models.MedReview;

public class ReviewItemFragment extends Fragment {

    private final static String ARG_MEDREVIEW = "med_review";
    private final static String ARG_DIAGNOSE = "diagnose";
    private final static String ARG_VIEW_MODE = "view_mode";

    /**
     * Set in onAttach, which rejects hosts that do not implement the interface, and cleared in
     * onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Read from the arguments. onCreateView dereferences it without a check, so newInstance needs
     * a non-null item.
     */
    private MedReview.Item medReview;
    /**
     * May be null, in which case the diagnosis field shows a dash.
     */
    private Diagnose diagnoseModel;
    private boolean viewMode;

    private TextView medicationName;
    private TextView pharmacistNote;
    private TextView diagnose;
    private TextView assessment;
    private TextView goal;
    private TextView plan;
    private EditText doctorNote;
    private Switch switcher;

    public ReviewItemFragment() {
    }

    public static ReviewItemFragment newInstance(MedReview.Item item, Diagnose diagnose, boolean viewMode) {
        ReviewItemFragment fragment = new ReviewItemFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MEDREVIEW, item);
        args.putParcelable(ARG_DIAGNOSE, diagnose);
        args.putBoolean(ARG_VIEW_MODE, viewMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: a null item and diagnosis, and
        // viewMode false.
        if (getArguments() != null) {
            medReview = getArguments().getParcelable(ARG_MEDREVIEW);
            diagnoseModel = getArguments().getParcelable(ARG_DIAGNOSE);
            viewMode = getArguments().getBoolean(ARG_VIEW_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review_item, container, false);
        medicationName = (TextView) view.findViewById(R.id.medication_title);
        pharmacistNote = (TextView) view.findViewById(R.id.note_text_view);
        diagnose = (TextView) view.findViewById(R.id.diagnose_text_view);
        assessment = (TextView) view.findViewById(R.id.assessment_text_view);
        goal = (TextView) view.findViewById(R.id.goal_text_view);
        plan = (TextView) view.findViewById(R.id.plan_text_view);
        doctorNote = (EditText) view.findViewById(R.id.doctor_notes_edit_view);
        switcher = (Switch) view.findViewById(R.id.switch_medication);

        // Read-only mode disables the switch and makes every text field, the doctor note included,
        // non-focusable, so the note cannot be typed into.
        if(viewMode){
            switcher.setEnabled(false);
            medicationName.setFocusable(false);
            pharmacistNote.setFocusable(false);
            diagnose.setFocusable(false);
            assessment.setFocusable(false);
            goal.setFocusable(false);
            plan.setFocusable(false);
            doctorNote.setFocusable(false);
        }

        // Values are filled after the mode is applied; setText still works on non-focusable
        // fields, so saved notes remain visible.
        switcher.setChecked(medReview.checked);
        medicationName.setText(medReview.getDisplayedName());
        pharmacistNote.setText(medReview.pharmacistNotes);

        if (diagnoseModel != null) {
            diagnose.setText(diagnoseModel.getDisplayedName());
        } else {
            diagnose.setText("-");
        }

        assessment.setText(medReview.assessment);
        goal.setText(medReview.goal);
        plan.setText(medReview.plan);
        doctorNote.setText(medReview.doctorNotes);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time rather than later, when the host does not implement the
            // listener.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Builds the item to submit from the original review plus the current switch state and doctor
     * note. It returns null and shows an error on the note field when the note is blank or only
     * whitespace, so callers must check for null. The note is stored untrimmed: " ok " passes the
     * check and is saved with its spaces.
     */
    public DoctorReviewProcessModel.Item getItem() {

        DoctorReviewProcessModel.Item item = new DoctorReviewProcessModel.Item();

        String doctorNoteText = doctorNote.getText().toString();
        if (doctorNoteText.trim().isEmpty()) {
            doctorNote.setError(getString(R.string.empty_field));
            return null;
        } else {
            item.assessment = medReview.assessment;
            item.checked = switcher.isChecked();
            item.doctorNotes = doctorNoteText;
            item.dosage = medReview.dosage;
            // The names differ between the two models: dailyDosage maps to dosageWhen and
            // dosageHourly maps to dosageEvery.
            item.dosageEvery = medReview.dosageHourly;
            item.dosageWhen = medReview.dailyDosage;
            item.goal = medReview.goal;
            item.id = medReview.getId();
            item.plan = medReview.plan;
        }

        return item;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The host must implement this for onAttach to succeed.
     */
    public interface OnFragmentInteractionListener {
        void onSwitchStateChanged(boolean checked);
    }
}
