/*
 * Lists the notes of one Diagnose: setModels hands diagnose.notes to a DatedAdapter that starts
 * empty, and with no notes the screen reads "You have no diagnose notes".
 */
package com.welnonia.miqarerx.fragments;

import com.welnonia.miqarerx.adapters.DatedAdapter;
import com.welnonia.miqarerx.models.Diagnose;

import java.util.ArrayList;

public class DiagnoseNotesFragment extends ContentListFragment<Diagnose.Note, Diagnose, DatedAdapter> {
    @Override
    protected DatedAdapter createAdapter() {
        return new DatedAdapter(getContext(), new ArrayList<>());
    }

    @Override
    protected void setModels(DatedAdapter adapter, Diagnose models) {
        adapter.setModels(models.notes);
    }

    @Override
    protected String modelsName() {
        return "diagnose notes";
    }
}
