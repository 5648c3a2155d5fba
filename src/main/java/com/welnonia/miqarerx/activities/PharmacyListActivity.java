/*
 * Shows a list of pharmacies and returns the one tapped to the caller. onCreate finds the list
 * fragment and asks App.content for the list, onEvent hands the received list to the fragment, and
 * onModelChoose returns the choice with RESULT_OK.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.fragments.ContentListFragment;
import com.welnonia.miqarerx.fragments.PharmacyListFragment;
import com.welnonia.miqarerx.models.Pharmacy;

import java.util.ArrayList;

public class PharmacyListActivity extends BaseActivity
        implements ContentListFragment.Listener<Pharmacy> {


    private PharmacyListFragment fragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmacy_list);
        showBackButton();
        this.fragment = (PharmacyListFragment)getSupportFragmentManager()
                .findFragmentById(R.id.fragment_pharmacy);
        // The first load uses the same path as a refresh asked by the fragment.
        onModelsRefresh();
    }


    public void onEvent(ArrayList<Pharmacy> pharmacies) {
        this.fragment.setModels(pharmacies);
    }



    @Override
    public void onModelChoose(Pharmacy pharmacy) {
        Intent intent = new Intent();
        intent.putExtra("pharmacy", pharmacy);
        setResult(RESULT_OK, intent);
        finish();
    }



    @Override
    public void onModelsRefresh() {
        App.content.pharmacyList();
    }
}
