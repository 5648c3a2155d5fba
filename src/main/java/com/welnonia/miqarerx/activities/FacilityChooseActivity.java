/*
 * Shows facilities for the user to pick one and returns it as the activity result. On each start
 * the list is filled from App.content.facilitiesHistory(false). Typing schedules
 * App.content.facilitiesSearch 1.5 seconds after the last change, and search and history results
 * arrive through the onEvent methods, which push them into the FacilitiesFragment. The isReloaded
 * flag links these paths so history is not reloaded needlessly.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.events.FacilitiesHistoryLoadEvent;
import com.welnonia.miqarerx.events.FacilitiesSearchCompleteEvent;
import com.welnonia.miqarerx.fragments.ContentListFragment;
import com.welnonia.miqarerx.fragments.FacilitiesFragment;
import com.welnonia.miqarerx.models.Facility;

import java.util.List;

public class FacilityChooseActivity extends BaseMainActivity implements ContentListFragment.Listener<Facility>, SearchView.OnQueryTextListener {
    /**
     * actionSearch reads the search view's text when it fires, not the text at the time it was
     * scheduled.
     */
    private final Handler main = new Handler();
    private final Runnable actionSearch = new Runnable() {
        @Override
        public void run() {
            App.content.facilitiesSearch(searchView.getQuery().toString());
        }
    };
    private FacilitiesFragment fragment;
    private SearchView searchView;
    /**
     * Set once history has been shown; a completed search clears it so that emptying the query
     * reloads history.
     */
    private boolean isReloaded = false;

    @Override
    protected View onCreateView(LayoutInflater layoutInflater, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.activity_facility_choose, null);
        fragment = (FacilitiesFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_facilities);
        showBackButton();
        return view;
    }

    @Override
    protected boolean hasSideMenu() {
        return false;
    }

    @Override
    protected void showProgressDialog() {
        fragment.showRefreshing(true);
    }

    @Override
    protected void hideProgressDialog() {
        fragment.showRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isFinishing()) {
            // Shows the list again on return, e.g. after a facility was created or edited.
            isReloaded = false;
            reload();
        }
    }

    @Override
    protected void onStop() {
        // Drops a pending search so it cannot fire after the activity stops.
        main.removeCallbacks(actionSearch);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.activity_facilities, menu);
        MenuItem itemSearch = menu.findItem(R.id.menu_search);
        // Built from the action bar's themed context so it is styled like the action bar it sits
        // in.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        MenuItemCompat.setShowAsAction(itemSearch, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(itemSearch, searchView);
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                launchFacilityAddActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onModelChoose(Facility model) {
        Intent intent = new Intent();
        intent.putExtra("facility", model);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Passes true, unlike reload, which passes false and shows the returned list directly; here
     * the return value is ignored.
     */
    @Override
    public void onModelsRefresh() {
        App.content.facilitiesHistory(true);
    }

    public void onEvent(FacilitiesHistoryLoadEvent event) {
        process(event.facilities);
    }

    public void onEvent(FacilitiesSearchCompleteEvent event) {
        // A result arriving after the box was cleared is dropped; history stays shown.
        if (TextUtils.isEmpty(searchView.getQuery())) return;
        isReloaded = false;
        process(event.facilities);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Example: typing "a" and then "ab" within 1.5 s cancels the first post, so only one search,
     * for "ab", runs 1.5 s after the last change. An empty query cancels any pending search and
     * calls reload, which refills the list only if a search result has reset isReloaded.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        main.removeCallbacks(actionSearch);
        if (TextUtils.isEmpty(newText)) {
            hideProgressDialog();
            reload();
        } else {
            showProgressDialog();
            main.postDelayed(actionSearch, 1500);
        }
        return true;
    }

    private void reload() {
        if (!isReloaded) {
            process(App.content.facilitiesHistory(false));
            isReloaded = true;
        }
    }

    private void process(List<Facility> facilities) {
        fragment.setModels(facilities);
    }

    private void launchFacilityAddActivity() {
        Intent intent = new Intent(this, FacilityCreateOrEditActivity.class);
        // The cast selects the Parcelable overload, and the null extra puts the editor in creation
        // mode.
        intent.putExtra("facility", (Parcelable) null);
        startActivity(intent);
    }
}
