/*
 * Lets the user pick a patient from a sorted list and returns that patient's detailed record as
 * the activity result. The list starts from the patient history each time the screen starts, and
 * search results replace it as the user types. Typing is debounced: each keystroke re-posts a
 * delayed Runnable on a Handler, so only the last query typed within 1.5 seconds is sent. Tapping
 * a row requests the detailed record, and the reply event calls process, which sets RESULT_OK with
 * the "patient" extra and finishes. The swipe-refresh spinner serves as the progress indicator for
 * both searches and history reloads.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.NamedAdapter;
import com.welnonia.miqarerx.events.PatientHistoryLoadEvent;
import com.welnonia.miqarerx.events.PatientSearchCompleteEvent;
import com.welnonia.miqarerx.models.Model;
import com.welnonia.miqarerx.models.Patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PatientChooseActivity extends BaseMainActivity implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * actionSearch is posted here and removed again on every keystroke and in onStop, so at most
     * one search is pending at a time.
     */
    private final Handler main = new Handler();
    private final Runnable actionSearch = new Runnable() {
        @Override
        public void run() {
            // The query is read when the Runnable runs, not when it is posted, so the text sent is
            // whatever the field holds once the delay expires.
            App.content.patientSearch(searchView.getQuery().toString());
        }
    };
    private MenuItem itemSearch;
    private SearchView searchView;
    private NamedAdapter adapter;
    private ListView listPatients;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected View onCreateView(LayoutInflater layoutInflater, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.activity_patient_choose, null);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_content);
        swipeRefreshLayout.setOnRefreshListener(this);

        listPatients = (ListView) view.findViewById(R.id.list_patients);
        adapter = new NamedAdapter(this, true);
        listPatients.setAdapter(adapter);
        listPatients.setOnItemClickListener(this);

        // Pull-to-refresh is enabled only while the first row is visible; otherwise a downward
        // swipe in the middle of the list would start a refresh instead of scrolling.
        listPatients.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        // hasSideMenu always returns false in this class, so the back button is always shown.
        if (!hasSideMenu()) {
            showBackButton();
        }

        return view;
    }

    @Override
    protected boolean hasSideMenu() {
        return false;
    }

    @Override
    protected void hideProgressDialog() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void showProgressDialog() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded every time the activity becomes visible, for example after
        // returning from PatientCreateOrEditActivity.
        reload();
    }

    @Override
    protected void onStop() {
        // Drops any pending search so that it does not run after the activity is stopped.
        main.removeCallbacks(actionSearch);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.activity_patient_choose, menu);

        itemSearch = menu.findItem(R.id.menu_search_patients);

        // Built with the action bar's themed context so the search field matches the toolbar
        // styling.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        // A collapsible action view: the search field expands from the menu icon, and onItemClick
        // collapses it again.
        MenuItemCompat.setShowAsAction(itemSearch, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(itemSearch, searchView);

        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_add:
                createNewPatient();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void createNewPatient() {
        Intent intent = new Intent(this, PatientCreateOrEditActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning true consumes the submit; searches are driven only by onQueryTextChange.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Cancels the previous pending search so each keystroke restarts the 1.5 second delay;
        // typing "ann" quickly therefore sends a single search for "ann".
        main.removeCallbacks(actionSearch);

        // Clearing the field returns to the history list instead of searching for an empty string.
        if (TextUtils.isEmpty(s)) {
            hideProgressDialog();
            reload();
        } else {
            showProgressDialog();
            main.postDelayed(actionSearch, 1500);
        }

        return true;
    }

    @Override
    public void onRefresh() {
        // The return value is ignored here, so a refreshed list only reaches the screen when an
        // onEvent handler calls setModels.
        App.content.patientHistory(true);
    }

    private void reload() {
        // Uses the returned list directly, so the screen fills without waiting for an event.
        setModels(App.content.patientHistory(false));
    }

    /*
     * Events handler
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the row before collapsing the search view, which refills the list; the chosen
        // record then arrives through onEvent(Patient.Detailed).
        Model model = (Model) adapter.getItem(position);
        itemSearch.collapseActionView();
        App.content.patientDetailed(model.getId().intValue());
    }

    public void onEvent(PatientHistoryLoadEvent event) {
        setModels(event.patients);
    }

    public void onEvent(PatientSearchCompleteEvent event) {
        setModels(event.patients);
    }

    private void setModels(List<Patient> patients) {
        // Sorts a copy so the caller's list is untouched; the order comes from Patient's natural
        // ordering.
        List<Patient> sorted = new ArrayList<>(patients);
        Collections.sort(sorted);
        adapter.setModels(sorted);
    }

    public void onEvent(Patient.Detailed detailed) {
        process(detailed);
    }

    /**
     * Returns the chosen patient to the caller under "patient" and closes this screen.
     */
    protected void process(Patient.Detailed patient) {
        Intent intent = new Intent();
        intent.putExtra("patient", patient);
        setResult(RESULT_OK, intent);
        finish();
    }


}
