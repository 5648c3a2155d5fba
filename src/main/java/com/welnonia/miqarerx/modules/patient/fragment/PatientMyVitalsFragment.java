/*
 * My Vitals tab of the patient home screen: lists the patient's vital readings through
 * MyVitalsAdapter, narrowed by the categories saved in FilterVitalsActivity. The menu opens
 * AddVitalsActivity for this patient and FilterVitalsActivity, both for a result. Readings are
 * requested from the server on the first start and after a reading is added; a changed filter only
 * re-applies to the readings already held.
 */
package com.welnonia.miqarerx.modules.patient.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.fragments.BaseFragment;
import com.welnonia.miqarerx.modules.patient.activity.AddVitalsActivity;
import com.welnonia.miqarerx.modules.patient.activity.FilterVitalsActivity;
import com.welnonia.miqarerx.modules.patient.adapter.MyVitalsAdapter;
import com.welnonia.miqarerx.modules.patient.model.Vital;

import java.util.List;

public class PatientMyVitalsFragment extends BaseFragment {

    private static final String PATIENT_ID_KEY = "patient_id";

    private static final int ADD_VITAL_CODE = 1;
    private static final int FILTER_VITALS_CODE = 2;

    private int patientId;

    /**
     * Every reading of the last load, or null until one has arrived. The adapter replaces its own
     * list with the filtered one, so each filtering starts again from this list.
     */
    private List<Vital> vitals;

    private ListView listView;
    private TextView emptyView;
    private MyVitalsAdapter adapter;

    public PatientMyVitalsFragment() {
        // Required empty public constructor
    }

    public static PatientMyVitalsFragment newInstance(int patientId) {
        PatientMyVitalsFragment fragment = new PatientMyVitalsFragment();
        Bundle args = new Bundle();
        args.putInt(PATIENT_ID_KEY, patientId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        patientId = getArguments().getInt(PATIENT_ID_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_patient_my_vitals, container, false);
        listView = (ListView) rootView.findViewById(R.id.vitals_list_view);
        emptyView = (TextView) rootView.findViewById(R.id.text_content_no_items);
        adapter = new MyVitalsAdapter(getContext());
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onStart() {
        // super.onStart registers on the bus first. An answer that came while stopped was missed,
        // so the load is repeated until one has arrived.
        super.onStart();
        if (vitals == null) {
            App.content.getPatientVitals(patientId);
        }
    }

    /**
     * Content posts the readings as a bare list, so other lists posted on the bus arrive here too;
     * a non-empty list of anything but vitals is ignored.
     */
    @SuppressWarnings({"unused", "unchecked"})
    public void onEvent(List<?> models) {
        if (!models.isEmpty() && !(models.get(0) instanceof Vital)) {
            return;
        }
        vitals = (List<Vital>) models;
        showVitals();
    }

    private void showVitals() {
        adapter.setModels(vitals);
        adapter.useFilter();
        // Attached only once readings have arrived, so "no vitals" does not show while loading.
        listView.setEmptyView(emptyView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.patient_vitals_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_action:
                Intent in = new Intent(getActivity(), AddVitalsActivity.class);
                in.putExtra("id", patientId);
                startActivityForResult(in, ADD_VITAL_CODE);
                return true;
            case R.id.filter_action:
                startActivityForResult(new Intent(getActivity(), FilterVitalsActivity.class), FILTER_VITALS_CODE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case ADD_VITAL_CODE:
                // The new reading is on the server only; load the list again.
                App.content.getPatientVitals(patientId);
                break;
            case FILTER_VITALS_CODE:
                // The filter was saved but the readings are the same; filtering needs a list.
                if (vitals != null) {
                    showVitals();
                }
                break;
        }
    }
}
