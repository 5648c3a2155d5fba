/*
 * Lists the patient's allergies for PatientAllergiesActivity with the rows of
 * PatientAllergyAdapter (name, severity, reaction). That screen takes row taps through its
 * ListView item click listener and has no delete, so each row drops the adapter's own click
 * listener and hides its delete button.
 */
package com.welnonia.miqarerx.modules.patient.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.PatientAllergyAdapter;

public class AllergiesAdapter extends PatientAllergyAdapter {

    public AllergiesAdapter(Context context) {
        // No listener: the rows below never call it.
        super(context, null);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View row = super.getView(i, view, viewGroup);
        // A clickable row would take the tap before the ListView's item click listener.
        row.setOnClickListener(null);
        row.setClickable(false);
        row.findViewById(R.id.btn_patient_allergy_delete).setVisibility(View.GONE);
        return row;
    }
}
