/*
 * Shows one medication of a patient, picked by position in patient.medications, as editable
 * fields, and collects the pharmacist's input back. newInstance puts the position and a Parcelable
 * Patient.Detailed in the arguments, onCreate reads them, and onCreateView fills the fields from
 * the medication and its linked diagnose. The host must implement OnFragmentInteractionListener,
 * which hears each switch toggle with the slide position. A caller then asks getMedication for a
 * ReviewProcessModel.Item, which comes back null while a required field is blank.
 */
package com.welnonia.miqarerx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.ReviewProcessModel;

/**
 * Shows one medication of the patient for review.
 */
public class MedicationSlideFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_PATIENT = "patient";
    /**
     * Index into patient.medications; it is also reported to the listener as the id on each switch
     * change.
     */
    private int position;
    private TextView medicationName;
    private Switch medicationSwitch;
    private OnFragmentInteractionListener mListener;
    private EditText dosageTextView;
    private EditText dayFrequency;
    private EditText hourlyFrequency;
    private EditText assessment;
    private EditText notes;
    private Patient.Detailed patient;
    /**
     * Set in onCreateView and read by getMedication, so getMedication needs the view to exist.
     */
    private MedReview.Item currentMedication;
    private EditText diagnoseText;
    private EditText goal;
    private EditText plan;

    public static MedicationSlideFragment newInstance(int position, Patient.Detailed patient) {
        MedicationSlideFragment fragment = new MedicationSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putParcelable(ARG_PATIENT, patient);
        fragment.setArguments(args);
        return fragment;
    }

    public MedicationSlideFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_POSITION);
            patient = getArguments().getParcelable(ARG_PATIENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // position must lie within the bounds of patient.medications.
        currentMedication = patient.medications[position];

        View rootView = inflater.inflate(R.layout.fragment_medication_slide, container, false);
        medicationName = (TextView) rootView.findViewById(R.id.medication_title);
        medicationName.setText(currentMedication.getDisplayedName());
        medicationSwitch = (Switch) rootView.findViewById(R.id.switch_medication);
        // Each toggle reports the new state and this slide's position, so a host holding several
        // slides can tell them apart.
        medicationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mListener.onSwitchStateChange(isChecked, position);
            }
        });
        dosageTextView = (EditText) rootView.findViewById(R.id.dosage_text_view);
        dosageTextView.setText(currentMedication.dosageValue);
        dayFrequency = (EditText) rootView.findViewById(R.id.day_frequency_text_view);
        dayFrequency.setText(currentMedication.dailyDosage);
        hourlyFrequency = (EditText) rootView.findViewById(R.id.hour_frequency_text_view);
        hourlyFrequency.setText(currentMedication.dosageHourly);
        notes = (EditText) rootView.findViewById(R.id.note_text_view);
        notes.setText(currentMedication.notes);
        // The diagnose comes from the first entry of diagnoseIds when that array is present and
        // non-empty, otherwise from the single diagnoseId; a present but empty array leaves it
        // null.
        Diagnose diagnose = null;
        if (currentMedication.diagnoseIds != null) {
            if (currentMedication.diagnoseIds.length > 0)// TODO: add support of iteration throughout the array
            {
                diagnose = patient.findDiagnoseById(currentMedication.diagnoseIds[0]);
            }
        } else {
            diagnose = patient.findDiagnoseById(currentMedication.diagnoseId);
        }

        diagnoseText = (EditText) rootView.findViewById(R.id.diagnose_text_view);
        goal = (EditText) rootView.findViewById(R.id.goal_text_view);
        plan = (EditText) rootView.findViewById(R.id.plan_text_view);

        // Without a found diagnose the text reads Other, and goal and plan keep whatever the
        // layout gives them.
        if (diagnose != null) {
            diagnoseText.setText(diagnose.getName());
            goal.setText(diagnose.getGoal());
            plan.setText(diagnose.getPlan());
        } else {
            diagnoseText.setText("Other");
        }

        assessment = (EditText) rootView.findViewById(R.id.assessment_edit_view);

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener interface fails at attach, so the switch callback can rely
        // on mListener while attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Checks dosage, day frequency, hourly frequency and notes in that order; only the first blank
     * one gets the empty_field error and focus, since later checks need isValid still true.
     * Example: dosage filled and day frequency blank flags dayFrequency only, leaves hourly and
     * notes unmarked, and returns null. Goal, plan, assessment and diagnose id are optional and
     * copied only when all four pass.
     */
    public ReviewProcessModel.Item getMedication() {
        boolean isValid = true;
        ReviewProcessModel.Item result = new ReviewProcessModel.Item();
        String dosage = dosageTextView.getText().toString();
        if (dosage.trim().isEmpty()) {
            isValid = false;
            dosageTextView.setError(getString(R.string.empty_field));
            dosageTextView.requestFocus();
        } else {
            result.dosage = dosage;
        }


        String dosageWhen = dayFrequency.getText().toString();
        if (isValid && dosageWhen.trim().isEmpty()) {
            isValid = false;
            dayFrequency.setError(getString(R.string.empty_field));
            dayFrequency.requestFocus();
        } else {
            // Also reached after an earlier failure; the value is then discarded because the
            // method returns null.
            result.dosageWhen = dosageWhen;
        }


        String dosageEvery = hourlyFrequency.getText().toString();
        if (isValid && dosageEvery.trim().isEmpty()) {
            isValid = false;
            hourlyFrequency.setError(getString(R.string.empty_field));
            hourlyFrequency.requestFocus();
        } else {
            result.dosageEvery = dosageEvery;
        }

        String notesText = notes.getText().toString();
        if (isValid && notesText.trim().isEmpty()) {
            isValid = false;
            notes.setError(getString(R.string.empty_field));
            notes.requestFocus();
        } else {
            result.pharmacistNotes = notesText;
        }

        if (isValid) {
            String goalText = goal.getText().toString();
            result.goal = goalText;

            String planText = plan.getText().toString();
            result.plan = planText;

            String assessmentText = assessment.getText().toString();
            result.assessment = assessmentText;
            // Same diagnose choice as in onCreateView: first entry of diagnoseIds, else
            // diagnoseId; an empty array leaves diagnoseId at the Item's default.
            if (currentMedication.diagnoseIds != null) {
                if (currentMedication.diagnoseIds.length > 0)// TODO: add support of iteration throughout the array
                {
                    result.diagnoseId = currentMedication.diagnoseIds[0];
                }

            } else {
                result.diagnoseId = currentMedication.diagnoseId;
            }

            result.medicationId = currentMedication.getId();
            result.checked = medicationSwitch.isChecked();
        }
        return isValid ? result : null;
    }


    /**
     * id receives the slide position, not a medication id.
     */
    public interface OnFragmentInteractionListener {
        void onSwitchStateChange(boolean state, int id);
    }
}
