/*
 * Lists pharmacies by supplying ContentListFragment with a PharmaciesAdapter, a way to push a
 * loaded list into it, and the name for the collection through modelsName.
 */
package com.welnonia.miqarerx.fragments;

import com.welnonia.miqarerx.adapters.PharmaciesAdapter;
import com.welnonia.miqarerx.models.Pharmacy;

import java.util.ArrayList;

public class PharmacyListFragment extends ContentListFragment<Pharmacy, ArrayList<Pharmacy>, PharmaciesAdapter> {
    @Override
    protected PharmaciesAdapter createAdapter() {
        return new PharmaciesAdapter(getContext());
    }

    @Override
    protected void setModels(PharmaciesAdapter adapter, ArrayList<Pharmacy> pharmacies) {
        adapter.setModels(pharmacies);
    }

    @Override
    protected String modelsName() {
        return "pharmacies";
    }
}
