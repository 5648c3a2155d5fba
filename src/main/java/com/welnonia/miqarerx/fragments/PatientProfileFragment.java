/*
 * Shows one detailed patient record: name, PHN, contact rows, address, allergies, and short
 * previews of diagnoses, orders and notes. The patient comes from the newInstance arguments on
 * first creation, from saved state after recreation, or later through onEvent. Each of these paths
 * ends in processPatient, which refills the views bound in onCreateView. Most clicks and the edit
 * menu item are forwarded to the hosting context, which must implement Listener. Adding or opening
 * a note shows a NoteDialogFragment from here instead. Preview rows carry their model in the view
 * tag, so one onClick handler can route them.
 */
package com.welnonia.miqarerx.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;
import com.welnonia.miqarerx.adapters.OrdersAdapter;
import com.welnonia.miqarerx.fragments.dialog.NoteDialogFragment;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.Order;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.Profile;
import com.welnonia.miqarerx.utils.Utils;

import java.util.Arrays;

public class PatientProfileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The record currently shown. It is null until onCreate reads it and is written to saved
     * state, so a patient delivered by onEvent survives recreation.
     */
    private Patient.Detailed patient;

    private Listener listener;

    /**
     * A copy of the inflater cloned for this fragment's context in onCreateView; processPatient
     * passes it to BaseActivity.previewDated to build the dated preview rows.
     */
    private LayoutInflater inflater;

    private LinearLayout layoutEmail;
    private TextView textEmail;
    private TextView textName;
    private TextView textPhn;
    private LinearLayout layoutPhone;
    private TextView textPhone;
    private LinearLayout layoutAddress;
    private TextView textAddress;
    private LinearLayout layoutAllergies;
    private TextView textAllergies;

    private LinearLayout layoutDiagnosis;
    private View btnFullDiagnosis;

    private LinearLayout layoutOrders;
    private View btnFullOrdersHistory;

    private LinearLayout layoutNotes;
    private View btnFullNotesHistory;

    /**
     * Stores the patient as a parcelable under the "patient" key, the same key onCreate and
     * onSaveInstanceState use.
     */
    public static PatientProfileFragment newInstance(Patient.Detailed patient) {
        PatientProfileFragment fragment = new PatientProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable("patient", patient);
        fragment.setArguments(args);
        return fragment;
    }

    public PatientProfileFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the host context does not implement Listener, so
        // the fragment cannot attach to any other host.
        listener = (Listener) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the patient comes from the arguments. After recreation it comes from
        // onSaveInstanceState, which may hold a newer patient than the arguments.
        if (savedInstanceState == null) {
            patient = getArguments().getParcelable("patient");
        } else {
            patient = savedInstanceState.getParcelable("patient");
        }
        // Without this call onCreateOptionsMenu is not invoked and the edit item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("patient", patient);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_patient_profile, null);

        // This must be assigned before processPatient runs below, because the diagnosis and notes
        // previews inflate their rows with it.
        this.inflater = inflater.cloneInContext(getContext());

        layoutEmail = (LinearLayout) view.findViewById(R.id.ll_patient_email);
        textEmail = (TextView) view.findViewById(R.id.txt_patient_email);
        textName = (TextView) view.findViewById(R.id.txt_patient_name);
        textPhn = (TextView) view.findViewById(R.id.txt_patient_phn);
        layoutPhone = (LinearLayout) view.findViewById(R.id.ll_patient_phone);
        textPhone = (TextView) view.findViewById(R.id.txt_patient_phone);
        layoutAddress = (LinearLayout) view.findViewById(R.id.ll_patient_address);
        textAddress = (TextView) view.findViewById(R.id.txt_patient_address);
        layoutAllergies = (LinearLayout) view.findViewById(R.id.ll_patient_detail_allergies);
        textAllergies = (TextView) view.findViewById(R.id.txt_patient_allergies);

        layoutDiagnosis = (LinearLayout) view.findViewById(R.id.ll_patient_detail_preview_diagnosis);
        btnFullDiagnosis = view.findViewById(R.id.btn_full_diagnosis);

        layoutOrders = (LinearLayout) view.findViewById(R.id.ll_patient_detail_preview_orders);
        btnFullOrdersHistory = view.findViewById(R.id.btn_full_orders_history);

        layoutNotes = (LinearLayout) view.findViewById(R.id.ll_patient_detail_preview_notes);
        btnFullNotesHistory = view.findViewById(R.id.btn_full_notes_history);

        layoutEmail.setOnClickListener(this);
        layoutPhone.setOnClickListener(this);

        view.findViewById(R.id.btn_diagnose_add).setOnClickListener(this);
        btnFullDiagnosis.setOnClickListener(this);

        view.findViewById(R.id.btn_order_add).setOnClickListener(this);
        btnFullOrdersHistory.setOnClickListener(this);

        view.findViewById(R.id.btn_notes_add).setOnClickListener(this);
        btnFullNotesHistory.setOnClickListener(this);

        // With no patient, the layout keeps its default content until onEvent supplies one.
        if (patient != null) {
            processPatient();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // The email and phone rows, the add and full-history buttons, and the preview rows all
        // share this handler; any other id reaches Utils.throwWtf.
        switch (v.getId()) {
            case R.id.ll_patient_email: {
                listener.onEmailClicked();
                break;
            }
            case R.id.ll_patient_phone: {
                listener.onCallClicked();
                break;
            }
            case R.id.btn_diagnose_add: {
                listener.onNewDiagnoseClicked();
                break;
            }
            case R.id.btn_full_diagnosis: {
                listener.onShowFullDiagnosis();
                break;
            }
            case R.id.btn_order_add: {
                listener.onNewOrderClicked();
                break;
            }
            case R.id.btn_full_orders_history: {
                listener.onShowFullOrders();
                break;
            }
            case R.id.btn_notes_add: {
                addNewNote();
                break;
            }
            case R.id.btn_full_notes_history: {
                listener.onShowFullNotes();
                break;
            }
            // Rows with this id are routed by the model stored in their tag, not by the id.
            case R.id.ll_dated_root: {
                processRoot(v.getTag());
                break;
            }
            default: {
                Utils.throwWtf();
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_patient_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only menu_edit is handled here; any other item falls through to the superclass, and its
        // result is returned.
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.menu_edit:
                listener.onEditProfileClicked();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Replaces the shown patient and redraws at once, so it relies on onCreateView having already
     * bound the views.
     */
    public void onEvent(Patient.Detailed patient) {
        this.patient = patient;
        processPatient();
    }

    /**
     * Refills every section from the current patient. Each optional row is set back to VISIBLE
     * when it has data, so a row hidden for a previous patient reappears for one that has the
     * data.
     */
    private void processPatient() {
        textName.setText(patient.getDisplayedName());

        Profile profile = patient.getProfile();
        if (TextUtils.isEmpty(profile.getEmail())) {
            layoutEmail.setVisibility(View.GONE);
        } else {
            layoutEmail.setVisibility(View.VISIBLE);
            textEmail.setText(profile.getEmail());
        }

        // The PHN row is always shown, unlike the email and phone rows.
        textPhn.setText(String.valueOf(patient.getPhn()));

        if (TextUtils.isEmpty(profile.getPhoneNumber())) {
            layoutPhone.setVisibility(View.GONE);
        } else {
            layoutPhone.setVisibility(View.VISIBLE);
            textPhone.setText(profile.getPhoneNumber());
        }

        // A facility takes priority over the profile's own address. With a facility, the text is
        // two lines: the facility name, then its address. Without one, the profile address is
        // used, and a null result hides the row.
        String address = null;
        if (patient.getFacility() == null) {
            if (profile.getAddress() != null) {
                address = profile.getAddress().getDisplayedName();
            }
        } else {
            address = "Facility - " + patient.getFacility().getDisplayedName() + "\n" + patient.getFacility().address.getDisplayedName();
        }
        if (address == null) {
            layoutAddress.setVisibility(View.GONE);
        } else {
            layoutAddress.setVisibility(View.VISIBLE);
            textAddress.setText(address);
        }

        // Visibility depends on the allergies collection being empty, while the shown text comes
        // from allergies().
        if (patient.allergies.isEmpty()) {
            layoutAllergies.setVisibility(View.GONE);
        } else {
            layoutAllergies.setVisibility(View.VISIBLE);
            textAllergies.setText(patient.allergies());
        }

        // Caps the orders preview; the diagnosis and notes previews are left to previewDated.
        final int MAX_ITEMS = 3;

        // preview takes the full-history button and the array, and its result decides whether rows
        // are built. Arrays.sort reorders the patient's own array in place and needs its elements
        // to be Comparable.
        if (BaseActivity.preview(btnFullDiagnosis, patient.diagnosis)) {
            Arrays.sort(patient.diagnosis);
            BaseActivity.previewDated(patient.diagnosis, layoutDiagnosis, inflater, this);
        }

        if (BaseActivity.preview(btnFullOrdersHistory, patient.orders)) {
            // Five orders give count 3; one order gives 1. Orders are not sorted, so the first
            // ones in array order are shown.
            int count = Math.min(MAX_ITEMS, patient.orders.length);
            OrdersAdapter ordersAdapter = new OrdersAdapter(getContext(), patient.orders);
            // Old rows are cleared first, so a repeated call from onEvent does not stack duplicate
            // rows.
            layoutOrders.removeAllViews();
            for (int i = 0; i < count; i++) {
                // Each row comes from the adapter without a recycled view or parent. The order is
                // stored as the tag so that processRoot can route the click.
                View root = ordersAdapter.getView(i, null, null);
                root.setTag(patient.orders[i]);
                root.setOnClickListener(this);
                layoutOrders.addView(root);
            }
        }

        if (BaseActivity.preview(btnFullNotesHistory, patient.notes)) {
            Arrays.sort(patient.notes);
            BaseActivity.previewDated(patient.notes, layoutNotes, inflater, this);
        }
    }

    /**
     * Dispatches a preview row by the type of its tag. Orders and diagnoses go to the listener,
     * notes open in a dialog, and anything else goes to Utils.throwWtf.
     */
    private void processRoot(Object tag) {
        if (tag instanceof Order) {
            listener.onOrderClicked((Order) tag);
        } else if (tag instanceof Patient.Note) {
            showNote((Patient.Note) tag);
        } else if (tag instanceof Diagnose) {
            listener.onDiagnoseClicked((Diagnose) tag);
        } else {
            Utils.throwWtf();
        }
    }

    private void addNewNote() {
        // The new-note dialog is created from the patient id narrowed to int and shares its
        // fragment tag with the dialog from showNote.
        NoteDialogFragment.newInstance(patient.getId().intValue()).show(getFragmentManager(), NoteDialogFragment.TAG);
    }

    private void showNote(Patient.Note note) {
        NoteDialogFragment.newInstance(note).show(getFragmentManager(), NoteDialogFragment.TAG);
    }

    /**
     * The hosting context must implement this, since onAttach casts to it. Note actions are absent
     * because this fragment handles them itself.
     */
    public interface Listener {

        void onEmailClicked();

        void onCallClicked();

        void onEditProfileClicked();

        void onNewDiagnoseClicked();

        void onShowFullDiagnosis();

        void onNewOrderClicked();

        void onShowFullOrders();

        void onShowFullNotes();

        void onOrderClicked(Order order);

        void onDiagnoseClicked(Diagnose diagnose);
    }
}
