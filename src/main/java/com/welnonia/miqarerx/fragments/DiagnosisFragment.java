/*
 * Lists a patient's diagnoses: a DatedAdapter that starts empty is filled from the diagnosis field
 * of a Patient.Detailed, and with none the screen reads "You have no diagnosis".
 */
package com.welnonia.miqarerx.fragments;

import com.welnonia.miqarerx.adapters.DatedAdapter;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.Patient;

import java.util.ArrayList;

public class DiagnosisFragment extends ContentListFragment<Diagnose, Patient.Detailed, DatedAdapter> {
    @Override
    protected DatedAdapter createAdapter() {
        return new DatedAdapter(getContext(), new ArrayList<>());
    }

    @Override
    protected void setModels(DatedAdapter adapter, Patient.Detailed models) {
        adapter.setModels(models.diagnosis);
    }

    @Override
    protected String modelsName() {
        return "diagnosis";
    }
}
