/*
 * Lets the user pick a drug product and returns it as this activity's result. The list starts with
 * recent history filtered by the selected formulary, or with favourites; typing schedules a
 * delayed search within that formulary, and home data and search results arrive as onEvent calls.
 * Tapping a drug requests its details: a drug with one product is returned at once, otherwise a
 * dialog lets the user choose, and its callback returns the choice the same way. The formulary is
 * changed through DrugFiltersActivity and kept across recreation.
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
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.DrugsAdapter;
import com.welnonia.miqarerx.events.DrugSearchCompleteEvent;
import com.welnonia.miqarerx.fragments.dialog.DrugProductChooseDialogFragment;
import com.welnonia.miqarerx.models.Drug;
import com.welnonia.miqarerx.models.DrugHomeContext;
import com.welnonia.miqarerx.models.Formulary;
import com.welnonia.miqarerx.views.IndexableListView;

import java.util.ArrayList;

public class DrugChooseActivity extends BaseMainActivity
        implements
        AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener,
        SwipeRefreshLayout.OnRefreshListener,
        DrugProductChooseDialogFragment.Listener, DrugsAdapter.Listener {

    /**
     * Request code matched in onBaseActivityResult to read the filter screen's answer.
     */
    private static final int RC_DRUG_FILTER = 1100;

    /**
     * Created with the activity, so it posts to the main thread; used only for the delayed search.
     */
    private final Handler main = new Handler();

    private SwipeRefreshLayout swipeRefreshLayout;
    private IndexableListView listDrugs;
    private TextView textRecent;

    private SearchView searchView;
    private DrugsAdapter adapterDrugs;
    private Formulary formulary;
    private ArrayList<Drug> favourites;
    /**
     * Built in process and passed to the filter screen; null until home data has been processed.
     */
    private ArrayList<Formulary> formularies;

    // INTERNLALS

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_drug_choose, null);

        // A fresh start shows all formularies; after recreation the saved choice is restored.
        if (savedInstanceState == null) formulary = Formulary.ALL;
        else formulary = savedInstanceState.getParcelable("formulary");

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_content);
        swipeRefreshLayout.setOnRefreshListener(this);
        listDrugs = (IndexableListView) view.findViewById(R.id.list_drugs);
        listDrugs.setFastScrollEnabled(false);
        listDrugs.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh is enabled only while the first row is visible, so scrolling
                // back up the list does not start a refresh.
                if (firstVisibleItem == 0)
                    swipeRefreshLayout.setEnabled(true);
                else
                    swipeRefreshLayout.setEnabled(false);
            }
        });
        textRecent = (TextView) view.findViewById(R.id.text_drug_recent);
        adapterDrugs = new DrugsAdapter(this, this);
        listDrugs.setAdapter(adapterDrugs);
        listDrugs.setOnItemClickListener(this);

        // A screen without the side menu shows the back button instead.
        if (!hasSideMenu()) showBackButton();
        return view;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("formulary", formulary);
    }

    @Override
    protected boolean hasSideMenu() {
        return false;
    }

    @Override
    protected void hideProgressDialog() {
        // Progress is shown as the swipe spinner rather than a dialog.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void showProgressDialog() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; cached home data is shown at once, otherwise the list waits for
        // onEvent.
        reload();
    }

    @Override
    protected void onStop() {
        // A search still pending from typing is cancelled so it does not fire after the screen
        // stops.
        main.removeCallbacks(actionSearch);
        super.onStop();
    }

    // MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.activity_drug_choose, menu);

        MenuItem menuItemSearch = menu.findItem(R.id.menu_search_drugs);
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        MenuItemCompat.setShowAsAction(menuItemSearch, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(menuItemSearch, searchView);
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_drug_filter:
                launchDrugFilterActivity();
                handled = true;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        else
            return true;
    }

    // LIST

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Details arrive later in onEvent(Drug.Detailed).
        App.content.drugDetailed(adapterDrugs.getItem(position));
    }

    // ACTIVITY

    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_DRUG_FILTER:
                // A new formulary is taken only on RESULT_OK.
                if (resultCode == RESULT_OK) {
                    formulary = data.getParcelableExtra("formulary");
                    reload();
                }

                // The list is then refreshed for the current query: home data when the query is
                // empty, otherwise a search in the current formulary.
                String query = searchView.getQuery().toString();
                if (TextUtils.isEmpty(query)) {
                    reload();
                } else {
                    doSearch(query);
                }
                break;
            default:
                super.onBaseActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClickFavourite(Drug drug) {
        // Toggles the drug in the local favourites list and through App.content, then redraws the
        // list. Before the favourites have come there is nothing to toggle.
        if (null == favourites) return;
        if (favourites.contains(drug)) {
            favourites.remove(drug);
            App.content.drugFavouriteRemove(drug);
        } else {
            favourites.add(drug);
            App.content.drugFavouriteCreate(drug);
        }
        adapterDrugs.notifyDataSetChanged();
    }

    // SEARCH ACTION

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting adds nothing; searches are driven by text changes.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Debounce: each change cancels the pending search and schedules a new one 1500 ms later,
        // so typing three letters quickly runs one search 1.5 s after the last; an empty query
        // reloads at once.
        main.removeCallbacks(actionSearch);

        if (TextUtils.isEmpty(query)) {
            reload();
        } else {
            main.postDelayed(actionSearch, 1500);
        }

        return true;
    }

    private final Runnable actionSearch = new Runnable() {
        @Override
        public void run() {
            // Reads the query at run time, so the latest text is searched.
            doSearch(searchView.getQuery().toString());
        }
    };

    @Override
    public void onRefresh() {
        String query = searchView.getQuery().toString();
        if (TextUtils.isEmpty(query)) {
            // With an empty query this asks for home data with true, unlike reload's false; the
            // result is handled in onEvent(DrugHomeContext).
            App.content.drugHome(true);
        } else {
            doSearch(query);
        }
    }

    private void doSearch(String query) {
        // All, favourites, or one formulary each use a different search call.
        if (formulary.equals(Formulary.ALL)) {
            App.content.drugSearch(query);
        } else if (formulary.equals(Formulary.FAVOURITES)) {
            App.content.drugFavouritesSearch(query);
        } else {
            App.content.drugSearch(formulary, query);
        }
    }

    private void reload() {
        DrugHomeContext homeContext = App.content.drugHome(false);
        // A null return means no data yet; the list fills when the DrugHomeContext event arrives.
        if (homeContext != null) process(homeContext);
    }

    @SuppressWarnings("unused")
    public void onEvent(DrugHomeContext event) {
        process(event);
    }

    @SuppressWarnings("unused")
    public void onEvent(DrugSearchCompleteEvent event) {
        // Search results get the formulary's name as the heading, while history gets "recent".
        textRecent.setText(formulary.name);
        adapterDrugs.setModels(event.drugs);
    }

    private void process(DrugHomeContext homeContext) {
        favourites = homeContext.favourites;
        adapterDrugs.setFavourites(favourites);

        // Rebuilt on each call: the two fixed choices first, then the formularies from home data.
        formularies = new ArrayList<Formulary>();
        formularies.add(Formulary.ALL);
        formularies.add(Formulary.FAVOURITES);
        formularies.addAll(homeContext.formularies);

        if (formulary.equals(Formulary.FAVOURITES)) {
            adapterDrugs.setModels(favourites);
            textRecent.setText(formulary.name);
        } else {
            // History keeps only drugs whose formularyId equals the selected formulary's id; all
            // formularies keep the whole history.
            ArrayList<Drug> filtered = new ArrayList<Drug>();
            for (Drug drug : homeContext.history) {
                if (formulary.equals(Formulary.ALL) || drug.formularyId == formulary.getId().intValue()) {
                    filtered.add(drug);
                }
            }
            textRecent.setText("recent");
            adapterDrugs.setModels(filtered);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(Drug.Detailed drug) {
        // A drug with exactly one product skips the dialog.
        if (drug.products.length == 1) {
            process(drug.products[0]);
        } else {
            DrugProductChooseDialogFragment
                    .newInstance(drug)
                    .show(getSupportFragmentManager(), DrugProductChooseDialogFragment.TAG);
        }
    }

    /**
     * Returns the chosen product under "drug" with RESULT_OK and closes the screen.
     */
    protected void process(Drug.Product drugProduct) {
        Intent result = new Intent();
        result.putExtra("drug", drugProduct);
        setResult(RESULT_OK, result);
        finish();
    }

    // DRUG PRODUCT CHOOSE DELEGATE

    @Override
    public void onDrugProductChoose(Drug.Product product) {
        process(product);
    }

    private void launchDrugFilterActivity() {
        Intent intent = new Intent(this, DrugFiltersActivity.class);
        intent.putExtra("formularies", formularies);
        intent.putExtra("formulary", formulary);
        startActivityForResult(intent, RC_DRUG_FILTER);
    }

}
