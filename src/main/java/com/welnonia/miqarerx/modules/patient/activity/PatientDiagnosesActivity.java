/*
 * Lists the patient's diagnoses with pull-to-refresh and opens DiagnoseDetailsActivity for a
 * tapped entry. Both the first load and each swipe call loadData, which requests the patient's own
 * data. The answer arrives in onEvent, which stops the spinner, reveals the content and hands the
 * diagnosis array to the adapter.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;
import com.welnonia.miqarerx.models.Diagnose;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.modules.patient.adapter.DiagnosesAdapter;

import java.util.Arrays;

public class PatientDiagnosesActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    private View contentFrame;
    private ProgressBar progressBar;
    private TextView emptyView;
    private ListView diagnosesListView;
    private SwipeRefreshLayout refreshLayout;

    private DiagnosesAdapter diagnoseAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_diagnoses);

        // Switches off the base-class progress display before any load; this screen uses its own
        // progressBar, which onEvent hides.
        setShowProgress(false);

        setUpUi();
        loadData();
    }

    private void setUpUi() {
        showBackButton();
        setTitle(getString(R.string.patient_diagnoses));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        diagnosesListView = (ListView) findViewById(R.id.diagnoses_list_view);
        emptyView = (TextView) findViewById(R.id.text_content_no_items);
        contentFrame = findViewById(R.id.content_frame);

        diagnoseAdapter = new DiagnosesAdapter(this);

        diagnosesListView.setAdapter(diagnoseAdapter);
        // The empty view replaces the list when the adapter has no diagnoses.
        diagnosesListView.setEmptyView(emptyView);
        refreshLayout.setOnRefreshListener(this);
        diagnosesListView.setOnItemClickListener(this);
    }

    private void loadData() {
        App.content.getPatientOwnData();
    }

    @SuppressWarnings("unused")
    public void onEvent(Patient.Detailed patient) {
        refreshLayout.setRefreshing(false);
        contentFrame.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // Arrays.asList wraps the array as a fixed-size list without copying, so the adapter sees
        // the array's own order.
        diagnoseAdapter.setModels(Arrays.asList(patient.diagnosis));
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter position maps directly to the diagnosis passed on under the "diagnose"
        // extra.
        Diagnose diagnose = (Diagnose) diagnoseAdapter.getItem(position);
        Intent in = new Intent(this, DiagnoseDetailsActivity.class);
        in.putExtra("diagnose", diagnose);
        startActivity(in);
    }
}
