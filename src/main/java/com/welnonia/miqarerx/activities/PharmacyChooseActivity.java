/*
 * Lets the user pick a pharmacy from a pager whose pages are built once a current location is
 * found or given up. onCreate reads or restores the patient; checkPatientLocationAndObserve
 * requires a patient address, then startLocationObserving checks permissions and providers and
 * registers this activity for location updates. The first fix reaches onLocationChanged, which
 * stops updates and calls processLocation to build the adapter and tabs; declining the settings
 * dialog or the permission builds them with no location. The fields patient, flagPatientModified
 * and hereLocation are shared by these steps, saved across recreation, and decide what result the
 * caller gets.
 */
package com.welnonia.miqarerx.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.PharmaciesPagesAdapter;
import com.welnonia.miqarerx.fragments.PharmaciesNearToFragment;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.models.Pharmacy;
import com.welnonia.miqarerx.utils.Utils;

/**
 * Displays {@code ViewPager} with two tabs:
 * nearest to current location pharmacies and nearest to address
 * of currently active patient profile.
 */
public class PharmacyChooseActivity extends BaseActivity implements PharmaciesNearToFragment.Listener,
        ViewPager.OnPageChangeListener, View.OnClickListener, LocationListener {


    /**
     * Ids given to ConfirmDialogFragment so onConfirmDialogRight and onConfirmDialogLeft can tell
     * which question was answered.
     */
    private static final int DIALOG_ID_CONFIRM_OPEN_GPS_PREFERENCES = 1;
    private static final int DIALOG_ID_CONFIRM_UPDATE_PATIENT_ADDRESS = 2;

    /**
     * Request codes for startActivityForResult, told apart in onBaseActivityResult.
     */
    private static final int RC_GPS_PREFERENCES = 1000;
    private static final int RC_PATIENT_EDITING = 1001;

    /**
     * Replaced by onEvent after a reload; returned to the caller only when flagPatientModified is
     * true.
     */
    private Patient.Detailed patient;
    /**
     * Set true when the edit screen returns RESULT_OK; decides whether the patient goes into the
     * result Intent.
     */
    private boolean flagPatientModified;
    /**
     * Null means no current location; processLocation passes it to the adapter either way.
     */
    private Location hereLocation;

    private ViewPager viewPager;
    private View tabIndicator;
    private TextView tabNearToHere;
    private TextView tabNearToPatient;
    /**
     * Stays null until processLocation runs, which onClick relies on.
     */
    private PharmaciesPagesAdapter pharmaciesPagesAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_pharmacy);
        showBackButton();

        this.viewPager = (ViewPager)findViewById(R.id.view_pager);
        this.tabIndicator = findViewById(R.id.tab_indicator);
        this.tabNearToHere = (TextView)findViewById(R.id.tab_near_to_here);
        this.tabNearToPatient = (TextView)findViewById(R.id.tab_near_to_patient);
        this.viewPager.setOnPageChangeListener(this);
        this.tabNearToHere.setOnClickListener(this);
        this.tabNearToPatient.setOnClickListener(this);

        // A fresh start takes the patient from the launching Intent; a restore takes all three
        // fields from the saved state.
        if (null == savedInstanceState) {
            this.patient = getIntent().getParcelableExtra("patient");
            this.flagPatientModified = false;
            checkPatientLocationAndObserve();
        }
        else {
            this.patient = savedInstanceState.getParcelable("patient");
            this.flagPatientModified = savedInstanceState.getBoolean("patient_modified");
            this.hereLocation = savedInstanceState.getParcelable("location");
            // A restored location rebuilds the pages at once; without one, the address and
            // location checks run again and may show their dialogs again.
            if (null == hereLocation) {
                checkPatientLocationAndObserve();
            }
            else {
                processLocation();
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("patient", patient);
        outState.putBoolean("patient_modified", flagPatientModified);
        outState.putParcelable("location", hereLocation);
    }


    @Override
    protected void onDestroy() {
        // Removes this listener so the LocationManager does not keep calling back a destroyed
        // activity.
        stopLocationObserving();
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back still reports RESULT_CANCELED, but carries the modified flag and, when set, the
        // edited patient, so the caller can update its copy.
        Intent result = new Intent();
        result.putExtra("patient_modified", this.flagPatientModified);
        if (this.flagPatientModified) {
            result.putExtra("patient", this.patient);
        }
        setResult(Activity.RESULT_CANCELED, result);
        super.onBackPressed();
    }


    @Override
    protected void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        super.onBaseActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RC_GPS_PREFERENCES:
                // The result code is ignored: startLocationObserving checks the providers again
                // and reopens the settings dialog if both are still off.
                startLocationObserving();
                break;

            case RC_PATIENT_EDITING:
                if (Activity.RESULT_OK == resultCode) {
                    // The edit screen returns no data: the edited patient is loaded again.
                    this.flagPatientModified = true;
                    App.content.patientDetailed(this.patient.getId(), true);
                }
                else if (Activity.RESULT_CANCELED == resultCode) {
                    // A cancelled edit repeats the check, so a patient still without an address
                    // gets the address dialog again.
                    checkPatientLocationAndObserve();
                }
                else {
                    // No other result code is expected from the edit screen.
                    Utils.throwWtf();
                }
                break;

            default:
                break;
        }
    }



    /**
     * A null address opens a dialog whose answers lead to the edit screen or finish the activity;
     * otherwise the location lookup starts.
     */
    private void checkPatientLocationAndObserve() {
        if (null == this.patient.getProfile().getAddress()) {
            showNeedPatientAddressDialog();
        }
        else {
            startLocationObserving();
        }
    }


    /**
     * Runs again after the permission is granted and after returning from location settings, so
     * every step must be safe to repeat.
     */
    private void startLocationObserving() {
        hideProgressDialog();
        LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

        Log.v("!!!!", "Looking for location");

        // Check permissions for Android 6.0
        if (Build.VERSION.SDK_INT >= 23) {
            // The request is made only when neither permission is held; holding either one goes
            // on. The answer comes to onRequestPermissionsResult under request code 0.
            if (PackageManager.PERMISSION_GRANTED !=
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    PackageManager.PERMISSION_GRANTED !=
                            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Log.v("!!!!", "Granted");
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION }, 0 );
                return;
            }
        }

        // With both providers off the user is asked to open location settings; declining builds
        // the pages with no location.
        if (false == (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            Log.v("!!!!", "gps");
            showGpsConfirmDialog();
            return;
        }

        Log.v("!!!!", "providers enabled");
        // Get location via network or/and GPS
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // This repeats the permission check for the network branch only; the GPS request below
            // checks for the fine permission it needs.
            if (Build.VERSION.SDK_INT >= 23) {
                if (PackageManager.PERMISSION_GRANTED !=
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        PackageManager.PERMISSION_GRANTED !=
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                    return;
            }
            // Zero time and distance ask for updates as often as the provider gives them;
            // onLocationChanged removes the listener after the first one.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // With coarse alone GPS is not asked: the network answers, or the tabs go on without
            // a current location.
            if (Build.VERSION.SDK_INT >= 23 && PackageManager.PERMISSION_GRANTED !=
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // If the network provider is on, its listener is already registered and will
                // answer; otherwise nothing is listening, so the pages are built now with whatever
                // hereLocation holds.
                if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) processLocation();
                return;
            }
            // Both providers may feed the same listener; whichever answers first ends observing
            // for both, since removeUpdates drops every registration of this listener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }


    /**
     * removeUpdates is skipped without either permission; in that case startLocationObserving
     * returned before requesting any updates.
     */
    private void stopLocationObserving() {
        LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT < 23 || PackageManager.PERMISSION_GRANTED ==
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                PackageManager.PERMISSION_GRANTED ==
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationManager.removeUpdates(this);
        }
    }


    /**
     * Replaces the held patient and repeats the address check, so a reloaded patient still lacking
     * an address reopens the address dialog.
     */
    @SuppressWarnings("unused")
    public void onEvent(Patient.Detailed patient) {
        this.patient = patient;
        checkPatientLocationAndObserve();
    }


    // Callback from PharmaciesNearToFragment
    // (user clicked on pharmacy).
    @Override
    public void onPharmacyChoose(Pharmacy pharmacy) {
        // The patient is added only when it was edited here, so the caller can tell whether to
        // replace its own copy.
        Intent data = new Intent();
        if (this.flagPatientModified) {
            data.putExtra("patient", this.patient);
        }
        data.putExtra("pharmacy", pharmacy);
        setResult(Activity.RESULT_OK, data);
        finish();
    }


    //region OnPageChangeListener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Runs for both swipes and tab clicks, since onClick only moves the pager.
        redrawTabs();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    //endregion


    // View.OnClickListener
    @Override
    public void onClick(View v) {
        // The adapter is created only in processLocation, so a tab click before the first
        // location or settings answer does nothing.
        if (null == pharmaciesPagesAdapter) return;
        switch (v.getId()) {
            case R.id.tab_near_to_patient:
                // Positions come from the adapter, so the tab order follows how it laid out its
                // pages.
                viewPager.setCurrentItem(pharmaciesPagesAdapter.positionNearToPatient);
                break;

            case R.id.tab_near_to_here:
                viewPager.setCurrentItem(pharmaciesPagesAdapter.positionNearToHere);
                break;

            default:
                // Only the two tab views have this listener.
                Utils.throwWtf();
                break;
        }
    }


    /**
     * The selected tab gets a white background and text colour, the other a transparent background
     * and white text. Any position matching neither adapter position hides the indicator. The
     * adapter must already exist; onPageSelected fires only after setAdapter.
     */
    private void redrawTabs() {
        int colorWhite = getResources().getColor(android.R.color.white);
        int colorText = getResources().getColor(R.color.text);
        int colorTransparent = getResources().getColor(android.R.color.transparent);
        int position = viewPager.getCurrentItem();
        if (position == pharmaciesPagesAdapter.positionNearToHere) {
            tabNearToHere.setBackgroundColor(colorWhite);
            tabNearToHere.setTextColor(colorText);

            tabNearToPatient.setTextColor(colorWhite);
            tabNearToPatient.setBackgroundColor(colorTransparent);
        }
        else if (position == pharmaciesPagesAdapter.positionNearToPatient) {
            tabNearToHere.setTextColor(colorWhite);
            tabNearToHere.setBackgroundColor(colorTransparent);

            tabNearToPatient.setBackgroundColor(colorWhite);
            tabNearToPatient.setTextColor(colorText);
        }
        else {
            tabIndicator.setVisibility(View.GONE);
        }
    }


    //region LocationListener
    @Override
    public void onLocationChanged(Location location) {
        // Kept in the saved state, so recreation rebuilds the pages without asking for a location
        // again.
        this.hereLocation = location;

        // Hide progress dialog if needed
        hideProgressDialog();

        // Stop listening for location
        Log.v("Recieved Location","!!!!!!!!!" );
        // One fix is enough; later updates would rebuild the pages each time.
        stopLocationObserving();

        // Add tabs
        processLocation();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
    //endregion


    private void processLocation() {
        // Each call builds a new adapter, replacing any earlier pages. With getCount() of 1 the
        // indicator is hidden and the near-to-here page shown; with 2 the indicator shows and the
        // near-to-patient page is selected first.
        hideProgressDialog();
        pharmaciesPagesAdapter = new PharmaciesPagesAdapter(this.getSupportFragmentManager(),
                this.patient, this.hereLocation);
        viewPager.setAdapter(pharmaciesPagesAdapter);
        if (1 == pharmaciesPagesAdapter.getCount()) {
            tabIndicator.setVisibility(View.GONE);
            viewPager.setCurrentItem(pharmaciesPagesAdapter.positionNearToHere);
        }
        else {
            tabIndicator.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(pharmaciesPagesAdapter.positionNearToPatient);
            // ViewPager calls onPageSelected only when the item changes, so the tabs are painted
            // here directly.
            redrawTabs();
        }
    }


    private void showGpsConfirmDialog() {
        // The answer comes back by id to onConfirmDialogRight or onConfirmDialogLeft.
        ConfirmDialogFragment.newInstance(
                DIALOG_ID_CONFIRM_OPEN_GPS_PREFERENCES,
                getString(R.string.message_dialog_no_gps),
                getString(R.string.title_dialog_no_gps), null
        ).show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
    }


    private void showNeedPatientAddressDialog() {
        ConfirmDialogFragment.newInstance(
                DIALOG_ID_CONFIRM_UPDATE_PATIENT_ADDRESS,
                getString(R.string.message_dialog_no_address),
                getString(R.string.title_dialog_no_address), null
        ).show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
    }


    @Override
    public void onConfirmDialogRight(int dialogId, Bundle params) {
        // The right button accepts: open location settings or the patient edit screen.
        switch (dialogId) {
            case DIALOG_ID_CONFIRM_OPEN_GPS_PREFERENCES:
                launchGpsPreferences();
                break;

            case DIALOG_ID_CONFIRM_UPDATE_PATIENT_ADDRESS:
                launchPatientEditing();
                break;

            default:
                // Unknown ids go to the base class, which may own other dialogs.
                super.onConfirmDialogRight(dialogId, params);
                break;
        }
    }


    @Override
    public void onConfirmDialogLeft(int dialogId, Bundle params) {
        switch (dialogId) {
            case DIALOG_ID_CONFIRM_OPEN_GPS_PREFERENCES:
                // Declining settings drops any earlier location, so the pages are built as if none
                // were found.
                this.hereLocation = null;
                processLocation();
                break;

            case DIALOG_ID_CONFIRM_UPDATE_PATIENT_ADDRESS:
                // No result is set, so the caller gets RESULT_CANCELED with no data.
                finish();
                break;

            default:
                super.onConfirmDialogLeft(dialogId, params);
                break;
        }
    }


    private void launchGpsPreferences() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // On return, onBaseActivityResult calls startLocationObserving again whatever the result
        // code.
        startActivityForResult(intent, RC_GPS_PREFERENCES);
    }


    private void launchPatientEditing() {
        Intent intent = new Intent(this, PatientCreateOrEditActivity.class);
        // The edit screen gets the current patient; on RESULT_OK it is loaded again rather than
        // read from the result.
        intent.putExtra("patient", this.patient);
        startActivityForResult(intent, RC_PATIENT_EDITING);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the request code 0 used in startLocationObserving; grantResults[0] answers
            // ACCESS_FINE_LOCATION, the first permission asked.
            case 0: {
                // Permissions granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationObserving();
                }
                else {
                    // A refusal goes on with no current location, as declining the settings
                    // dialog does.
                    this.hereLocation = null;
                    processLocation();
                }
                return;
            }
        }
    }

}
