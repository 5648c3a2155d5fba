/*
 * Lists the patient's diagnoses by name for PatientDiagnosesActivity: a NamedAdapter without
 * letter sections, so getItem returns the Diagnose itself.
 */
package com.welnonia.miqarerx.modules.patient.adapter;

import android.content.Context;

import com.welnonia.miqarerx.adapters.NamedAdapter;

public class DiagnosesAdapter extends NamedAdapter {

    public DiagnosesAdapter(Context context) {
        super(context, false);
    }
}
