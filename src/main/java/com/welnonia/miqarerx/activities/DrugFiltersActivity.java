/*
 * Lets the user pick one formulary from a list and hands it back to the caller as an activity
 * result. The list comes from the "formularies" intent extra. The current choice starts from the
 * "formulary" extra, or from saved state after recreation, and is kept in the formulary field.
 * Taps only move the highlight, and nothing is returned until the done menu item is pressed.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.DrugFiltersAdapter;
import com.welnonia.miqarerx.models.Formulary;

import java.util.ArrayList;

public class DrugFiltersActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ArrayList<Formulary> formularies;
    private Formulary formulary;
    private ListView listFilters;
    private DrugFiltersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_filters);
        // The list is read from the intent on every creation and is not saved, so the launching
        // intent must always carry it.
        formularies = getIntent().getParcelableArrayListExtra("formularies");
        if (null == savedInstanceState) {
            formulary = getIntent().getParcelableExtra("formulary");
        } else {
            formulary = savedInstanceState.getParcelable("formulary");
        }
        listFilters = (ListView) findViewById(R.id.list_drug_filters);
        adapter = new DrugFiltersAdapter(this, formularies);
        // Requires a non-null current formulary, since its id sets the initial highlight.
        adapter.select(formulary.getId());
        listFilters.setAdapter(adapter);
        listFilters.setOnItemClickListener(this);
        showBackButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("formulary", formulary);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.activity_drug_filters, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_drug_filter_done:
                done();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Replaces the pending choice and re-highlights it; leaving by back returns no formulary.
        formulary = adapter.getItem(position);
        adapter.select(formulary.getId());
    }

    /**
     * Returns the last tapped or initial formulary under the same "formulary" key it arrived with.
     */
    private void done() {
        Intent intent = new Intent();
        intent.putExtra("formulary", formulary);
        setResult(RESULT_OK, intent);
        finish();
    }
}
