/*
 * Lists facilities from a plain List of Facility; because its adapter is a NamedAdapter, the
 * shared list screen inflates the facility layout instead of the generic one, and an empty list
 * reads "You have no facilities".
 */
package com.welnonia.miqarerx.fragments;

import android.support.v4.app.Fragment;

import com.welnonia.miqarerx.adapters.NamedAdapter;
import com.welnonia.miqarerx.models.Facility;

import java.util.List;

public class FacilitiesFragment extends ContentListFragment<Facility, List<Facility>, NamedAdapter> {

    public static Fragment newInstance() {
        return new FacilitiesFragment();
    }

    @Override
    protected NamedAdapter createAdapter() {
        return new NamedAdapter(getContext(), false);
    }

    @Override
    protected void setModels(NamedAdapter adapter, List<Facility> models) {
        adapter.setModels(models);
    }

    @Override
    protected String modelsName() {
        return "facilities";
    }
}
