package com.welnonia.miqarerx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.models.DoctorModel;

import java.util.ArrayList;
import java.util.List;

/**
 * fragment with list of doctors
 */

public class DoctorChooseFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * From the arguments, so a fragment restored without newInstance has it too.
     */
    private List<DoctorModel> doctorModels;
    private OnDoctorChooseListener mListener;
    private Spinner doctors;
    private DoctorModel current;
    private TextView pni;
    private TextView fax;
    private TextView phone;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param doctorModels doctors to choose from.
     * @return A new instance of fragment DoctorChooseFragment.
     */
    public static DoctorChooseFragment newInstance(List<DoctorModel> doctorModels) {
        DoctorChooseFragment fragment = new DoctorChooseFragment();
        Bundle args = new Bundle();
        args.putSerializable("doctors", new ArrayList<>(doctorModels));
        fragment.setArguments(args);
        return fragment;
    }

    public DoctorChooseFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doctorModels = (List<DoctorModel>) getArguments().getSerializable("doctors");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_doctor_choose, container, false);
        // The first doctor is shown before any selection; an empty list throws here.
        if (doctorModels != null) {
            current = doctorModels.get(0);
        }

        pni = (TextView) rootView.findViewById(R.id.pni_text_view);
        doctors = (Spinner) rootView.findViewById(R.id.select_doctor);
        doctors.setOnItemSelectedListener(this);
        // Spinner entries are built in the same order as doctorModels, so spinner position
        // indexes doctorModels directly.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>
                (getActivity().getApplicationContext(), R.layout.spinner_item, getDoctorList());
        doctors.setAdapter(spinnerAdapter);

        phone = (TextView) rootView.findViewById(R.id.phone_text_view);
        fax = (TextView) rootView.findViewById(R.id.fax_text_view);

        updateUi();
        return rootView;
    }


    /**
     * The listener is optional; without it, choices only update the displayed fields.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnDoctorChooseListener) {
            mListener = (OnDoctorChooseListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Each entry is "firstName lastName".
     */
    private List<String> getDoctorList() {
        List<String> result = new ArrayList<>();
        for (DoctorModel d : doctorModels) {
            result.add(d.profile.firstName + " " + d.profile.lastName);
        }
        return result;
    }

    /**
     * Reports the selected doctor's id to the host, then shows the current doctor's npi, phone and
     * fax.
     */
    private void updateUi() {
        if (mListener != null) {
            mListener.onDoctorChoose(doctorModels.get(doctors.getSelectedItemPosition()).id);
        }

        pni.setText(current.npi);
        phone.setText(current.profile.phoneNumber);
        fax.setText(current.profile.fax);

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        current = doctorModels.get(position);
        updateUi();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing
    }

    /**
     * Optionally implemented by the host activity to receive the id
     * of the chosen doctor.
     */
    public interface OnDoctorChooseListener {
        void onDoctorChoose(String id);
    }
}
