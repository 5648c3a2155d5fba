/*
 * Searches pharmacies as the user types in an action-bar SearchView and returns the tapped one to
 * the caller as a "pharmacy" extra with RESULT_OK. Each text change cancels the pending search and
 * reschedules it 1500 ms later. Only a query left unchanged for that long is sent to
 * App.content.signUpPharmacy along with the sign-up session. Results arrive separately as a
 * PharmacySearchCompleteEvent, and onEvent replaces the list contents with them.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.NamedAdapter;
import com.welnonia.miqarerx.events.PharmacySearchCompleteEvent;
import com.welnonia.miqarerx.models.Pharmacy;
import com.welnonia.miqarerx.models.SignUpSession;

public class SignUpPharmacySelectActivity extends BaseActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {
    /**
     * Created during construction on the main thread, so posted searches run on the main looper.
     */
    private final Handler main = new Handler();

    private SignUpSession signUpSession;

    private ListView listPharmacies;
    private NamedAdapter namedAdapter;

    private SearchView searchView;

    /**
     * Reads the query when it runs rather than capturing it, so it always searches the latest
     * text.
     */
    private final Runnable actionSearch = new Runnable() {
        @Override
        public void run() {
            doSearch(searchView.getQuery().toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up_pharmacy_select);
        showBackButton();

        signUpSession = getIntent().getParcelableExtra("session");

        listPharmacies = (ListView) findViewById(R.id.list_pharmacies);
        namedAdapter = new NamedAdapter(this, false);
        listPharmacies.setAdapter(namedAdapter);
        listPharmacies.setOnItemClickListener(this);
    }

    @Override
    protected void onStop() {
        // Drops a pending search so it cannot fire after the activity stops.
        main.removeCallbacks(actionSearch);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.activity_sign_up_pharmacy_select, menu);

        MenuItem menuItemSearch = menu.findItem(R.id.menu_search_pharmacy);

        // Built in code with the action bar's themed context. searchView stays null until the menu
        // is created, but no search can be posted before then.
        searchView = new SearchView(getSupportActionBar().getThemedContext());

        MenuItemCompat.setShowAsAction(menuItemSearch, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM
                | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(menuItemSearch, searchView);

        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting starts nothing extra, and returning true marks the submit as handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Debounce: typing "ab" quickly cancels the search for "a", and only one request goes out
        // 1500 ms after the last change.
        main.removeCallbacks(actionSearch);

        if (TextUtils.isEmpty(s)) {
            // Clearing the query empties the list at once, with no request.
            namedAdapter.setModels(null);
        } else {
            main.postDelayed(actionSearch, 1500);
        }

        return true;
    }

    private void doSearch(String searchKey) {
        App.content.signUpPharmacy(searchKey, signUpSession);
    }

    @SuppressWarnings("unused")
    public void onEvent(PharmacySearchCompleteEvent event) {
        // Whatever pharmacies the event carries become the whole list.
        namedAdapter.setModels(event.pharmacies);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Pharmacy pharmacy = (Pharmacy) namedAdapter.getItem(position);

        Intent intent = new Intent();
        intent.putExtra("pharmacy", pharmacy);
        setResult(RESULT_OK, intent);
        finish();
    }
}
