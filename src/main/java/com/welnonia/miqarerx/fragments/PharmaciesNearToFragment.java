package com.welnonia.miqarerx.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.PharmaciesAdapter;
import com.welnonia.miqarerx.events.PharmacySearchNearToLocationCompeteEvent;
import com.welnonia.miqarerx.events.PharmacySearchNearToPatientCompeteEvent;
import com.welnonia.miqarerx.models.Pharmacy;

import java.util.List;

/**
 * One page of PharmacyChooseActivity: pharmacies near a place, nearest first. The subclasses say
 * which place (the patient's address or a location) and listen to their own event, since both
 * pages are alive at once in the pager. A tap hands the pharmacy to the host.
 */
public abstract class PharmaciesNearToFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private Listener listener;

    private PharmaciesAdapter adapter;
    private ListView listPharmacies;
    private TextView textNoItems;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context.getClass().getSimpleName() + " must implements "
                    + Listener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pharmacies_near_to, container, false);

        listPharmacies = (ListView) view.findViewById(R.id.list_pharmacies_near_to);
        textNoItems = (TextView) view.findViewById(R.id.text_pharmacies_near_to_no_items);
        adapter = new PharmaciesAdapter(getContext());
        listPharmacies.setAdapter(adapter);
        listPharmacies.setOnItemClickListener(this);

        // The answer comes later through the subclass's onEvent.
        load();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listener.onPharmacyChoose(adapter.getItem(position));
    }

    protected final void setModels(List<Pharmacy> pharmacies) {
        adapter.setModels(pharmacies);
        // The adapter keeps its rows for an empty answer, so an empty answer only shows the note.
        textNoItems.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks App.content for the pharmacies near this page's place.
     */
    protected abstract void load();

    public interface Listener {
        void onPharmacyChoose(Pharmacy pharmacy);
    }

    /**
     * Pharmacies near a location (the device's own); without one there is nothing to ask for.
     */
    public static class NearToLocation extends PharmaciesNearToFragment {
        private static final String ARG_LOCATION = "location";

        public static NearToLocation newInstance(Location location) {
            NearToLocation fragment = new NearToLocation();
            Bundle args = new Bundle();
            args.putParcelable(ARG_LOCATION, location);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected void load() {
            Location location = getArguments().getParcelable(ARG_LOCATION);
            if (location != null) {
                App.content.pharmacyNearTo(null, location);
            } else {
                setModels(null);
            }
        }

        public void onEvent(PharmacySearchNearToLocationCompeteEvent event) {
            setModels(event.pharmacies);
        }
    }

    /**
     * Pharmacies near the address of a patient, found by the server from the patient id.
     */
    public static class NearToPatient extends PharmaciesNearToFragment {
        private static final String ARG_PATIENT = "patient";

        public static NearToPatient newInstance(int patientId) {
            NearToPatient fragment = new NearToPatient();
            Bundle args = new Bundle();
            args.putInt(ARG_PATIENT, patientId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected void load() {
            App.content.pharmacyNearTo(null, getArguments().getInt(ARG_PATIENT));
        }

        public void onEvent(PharmacySearchNearToPatientCompeteEvent event) {
            setModels(event.pharmacies);
        }
    }
}
