/*
 * Shows a patient's profile: name, birth date, sex, health number, address, phone and email, plus
 * tappable sections for vitals, allergies and diagnoses. newInstance puts the patient in the
 * arguments as a Parcelable, and onCreate reads it back before the view is built. Vitals taps go
 * to the host activity through MyProfileFragmentListener, which onAttach requires. Allergies and
 * diagnoses open their own activities, and the menu's edit action opens the edit screen with the
 * patient attached.
 */
package com.welnonia.miqarerx.modules.patient.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.modules.patient.activity.PatientAccountEditActivity;
import com.welnonia.miqarerx.modules.patient.activity.PatientAllergiesActivity;
import com.welnonia.miqarerx.modules.patient.activity.PatientDiagnosesActivity;
import com.welnonia.miqarerx.utils.Utils;

import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MyProfileFragment.MyProfileFragmentListener} interface
 * to handle interaction events.
 * Use the {@link MyProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * newInstance and onCreate share this argument key; both must use it for the patient to
     * arrive.
     */
    private static final String PATIENT_KEY = "patient";

    private Patient.Detailed patient;

    private MyProfileFragmentListener mListener;

    public MyProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the patient through arguments lets it survive the system recreating the fragment,
     * which keeps arguments and calls the empty constructor.
     */
    public static MyProfileFragment newInstance(Patient.Detailed patient) {
        MyProfileFragment fragment = new MyProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable(PATIENT_KEY,patient);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call is needed before onCreateOptionsMenu and onOptionsItemSelected are called on
        // this fragment.
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        // Without arguments the patient stays null and onCreateView leaves the layout's default
        // text.
        if(bundle != null){
            patient = bundle.getParcelable(PATIENT_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);

        // Click listeners are attached only inside this check. With no patient, tapping the
        // vitals, allergies or diagnoses sections does nothing.
        if (patient != null) {
            TextView patientName = (TextView) rootView.findViewById(R.id.patient_name_text_view);
            TextView patientDOB = (TextView) rootView.findViewById(R.id.patient_dob_text_view);
            TextView patientSex = (TextView) rootView.findViewById(R.id.patient_sex_text_view);
            TextView patientHN = (TextView) rootView.findViewById(R.id.patient_health_number_text_view);
            TextView patientAddress = (TextView) rootView.findViewById(R.id.patient_address_text_view);
            TextView patientPhone = (TextView) rootView.findViewById(R.id.patient_phone_number_text_view);
            TextView patientEmail = (TextView) rootView.findViewById(R.id.patient_email_text_view);
            TextView patientPrimaryPhysician = (TextView) rootView.findViewById(R.id.patient_primary_physican_text_view);
            TextView emergencyContact = (TextView) rootView.findViewById(R.id.emergency_contact_text_view);

            View myVitalsFrame = rootView.findViewById(R.id.my_vitals_frame);
            View myAllergiesFrame = rootView.findViewById(R.id.allergies_frame);
            View myDiagnosesFrame = rootView.findViewById(R.id.diagnoses_frame);

            myVitalsFrame.setOnClickListener(this);
            myAllergiesFrame.setOnClickListener(this);
            myDiagnosesFrame.setOnClickListener(this);

            patientName.setText(patient.getProfile().getFirstName() + " " + patient.getProfile().getLastName());
            // dob is treated as epoch milliseconds.
            patientDOB.setText(Utils.date(new Date(patient.getProfile().dob)));
            // Any gender whose enum name is not "M" is shown as Female.
            patientSex.setText(patient.getProfile().getGender().name().equals("M") ? "Male" : "Female");
            patientHN.setText(patient.getPhn());
            patientAddress.setText(patient.getProfile().getAddress().getDisplayedName());
            patientPhone.setText(patient.getProfile().getPhoneNumber());
            patientEmail.setText(patient.getProfile().getEmail());
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MyProfileFragmentListener) {
            mListener = (MyProfileFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the patient menu, including the edit action, to the host's options menu.
        inflater.inflate(R.menu.patient_main_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.edit_patient_action:
                Intent in = new Intent(getActivity(), PatientAccountEditActivity.class);
                in.putExtra("patient",patient);
                startActivity(in);
                break;
        }
        // Returns true for every item, marking it handled even when it is not the edit action, so
        // later fragments do not receive it.
        return true;
    }

    @Override
    public void onClick(View v) {
       switch (v.getId()){
           case R.id.my_vitals_frame:
               // Vitals are not shown from here; the host activity decides how to handle the
               // selection.
               mListener.onMyVitalsSelect();
               break;
           case R.id.allergies_frame:
               Intent in = new Intent(getActivity(), PatientAllergiesActivity.class);
               startActivity(in);
               break;
           case R.id.diagnoses_frame:
               Intent intent = new Intent(getActivity(), PatientDiagnosesActivity.class);
               startActivity(intent);
               break;
       }
    }

    public interface MyProfileFragmentListener {
        void onMyVitalsSelect();
    }
}
