/*
 * Lists the patient's allergies with pull-to-refresh, reading them from the same own-data request
 * the home screen uses. Every load (first load, swipe, or after an edit) goes through loadData and
 * ends in onEvent, which stops the refresh spinner, reveals the content and hands the list to the
 * adapter in reversed order. The add action and item taps both open PatientAddAllergyActivity for
 * a result, without or with the tapped allergy, and a RESULT_OK answer triggers a reload.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.modules.patient.adapter.AllergiesAdapter;

import java.util.Collections;

public class PatientAllergiesActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Request code shared by add and edit, so one result branch reloads after either.
     */
    private static final int ADD_OR_EDIT_ALLERGY_CODE = 101;

    private View contentFrame;
    private ProgressBar progressBar;
    private TextView emptyView;
    private ListView allergiesListView;
    private SwipeRefreshLayout refreshLayout;

    private AllergiesAdapter allergiesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_allergies);

        setUpUi();
        loadData();
    }

    private void loadData() {
        App.content.getPatientOwnData();
    }

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        // Hides the list and shows the progress bar until onEvent delivers the reloaded data.
        if (resultCode == RESULT_OK && requestCode == ADD_OR_EDIT_ALLERGY_CODE) {
            contentFrame.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            loadData();
        }


        super.onBaseActivityResult(requestCode, resultCode, data);
    }

    private void setUpUi() {
        showBackButton();
        setShowProgress(false);
        setTitle(getString(R.string.patient_allergies));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        allergiesListView = (ListView) findViewById(R.id.allergies_list_view);
        emptyView = (TextView) findViewById(R.id.text_content_no_items);
        contentFrame = findViewById(R.id.content_frame);

        allergiesAdapter = new AllergiesAdapter(this);

        allergiesListView.setAdapter(allergiesAdapter);
        // The empty view shows in place of the list when the adapter has no allergies.
        allergiesListView.setEmptyView(emptyView);
        refreshLayout.setOnRefreshListener(this);
        allergiesListView.setOnItemClickListener(this);
        refreshLayout.setColorSchemeResources(R.color.button);
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @SuppressWarnings("unused")
    public void onEvent(Patient.Detailed patient) {
        // Every delivery, whether from the first load, a refresh or a reload, clears the swipe
        // spinner and swaps the progress bar for the content.
        refreshLayout.setRefreshing(false);
        contentFrame.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // Reverses patient.allergies in place before display; for example, [A, B, C] becomes [C,
        // B, A], and the adapter receives that reversed list.
        Collections.reverse(patient.allergies);

        allergiesAdapter.setModels(patient.allergies);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_action:
                Intent in = new Intent(this, PatientAddAllergyActivity.class);
                startActivityForResult(in, ADD_OR_EDIT_ALLERGY_CODE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.add_allergy_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent in = new Intent(this, PatientAddAllergyActivity.class);
        // Passing the tapped allergy puts the form into edit mode; the add action omits it, which
        // gives creation mode.
        in.putExtra("allergy", allergiesAdapter.getItem(position));
        startActivityForResult(in, ADD_OR_EDIT_ALLERGY_CODE);
    }
}
