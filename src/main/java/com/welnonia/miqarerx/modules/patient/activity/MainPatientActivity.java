/*
 * Patient home screen: a drawer plus five swipeable tabs (medications, schedule, notifications,
 * vitals, profile), all built around the signed-in patient's detailed record. onCreate only
 * requests that record. The drawer, pager and tab titles are built in onEvent when a
 * Patient.Detailed arrives, so tabs, viewPager and drawerLayout stay null until then. Drawer items
 * and fragment callbacks all switch pages through openTab, which keeps the toolbar title in step
 * with the pager. Logging out runs through a confirm dialog, then a sign-out request, then a
 * SignOutCompleteEvent that returns to the login screen.
 */
package com.welnonia.miqarerx.modules.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.activities.BaseActivity;
import com.welnonia.miqarerx.events.SignOutCompleteEvent;
import com.welnonia.miqarerx.fragments.PatientMedicationFragment;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.models.MedReview;
import com.welnonia.miqarerx.models.Patient;
import com.welnonia.miqarerx.modules.patient.fragment.MyProfileFragment;
import com.welnonia.miqarerx.modules.patient.fragment.PatientMyVitalsFragment;
import com.welnonia.miqarerx.modules.patient.fragment.PatientNotificationFragment;
import com.welnonia.miqarerx.modules.patient.fragment.PatientScheduleFragment;
import com.welnonia.miqarerx.utils.Utils;

import java.util.ArrayList;

public class MainPatientActivity extends BaseActivity
        implements PatientMedicationFragment.Listener,
        MyProfileFragment.MyProfileFragmentListener,
        ConfirmDialogFragment.Listener {

    /**
     * Intent extra holding the tab index to open once data loads; indices follow the tabs array,
     * from 0 for medications to 4 for profile, and a missing extra falls back to 4.
     */
    public static final String TAB_KEY = "tabs";

    /**
     * Passed to the confirm dialog and matched again in onConfirmDialogRight to recognise the
     * logout answer.
     */
    private static final int DIALOG_ID_LOGOUT_CONFIRMATION = 1;

    /**
     * Set only by onEvent; the pager adapter and the account screen both read it, so both depend
     * on the data having arrived.
     */
    private Patient.Detailed patient;

    private Menu menu;
    /**
     * Tab titles, filled by the TabsPagerFragmentAdapter constructor; each title's index is the
     * pager position that openTab and the drawer use.
     */
    private String[] tabs;
    private ViewPager viewPager;
    private DrawerLayout drawerLayout;
    private ProgressBar progressBar;
    private ActionBarDrawerToggle actionBarDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_patient);

        setShowProgress(false);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Asynchronous request; the result comes back through onEvent(Patient.Detailed), which
        // builds the rest of the UI.
        App.content.getPatientOwnData();
    }

    private void initTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // With five pages, a limit of 5 keeps every fragment alive, so swiping never recreates a
        // tab.
        viewPager.setOffscreenPageLimit(5);
        TabsPagerFragmentAdapter adapter = new TabsPagerFragmentAdapter(getSupportFragmentManager());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Reads the current item rather than position, so the title follows whichever page
                // the pager settles on during and after a swipe.
                setTitle(tabs[viewPager.getCurrentItem()]);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(adapter);

        // setupWithViewPager takes its labels from the adapter's getPageTitle, so the adapter must
        // be set first.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void initDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar home button to the drawer; the title switches to a fixed app
        // title while the drawer is open and back to the current tab's title on close.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                setTitle(tabs[viewPager.getCurrentItem()]);
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                setTitle("WELNONIA");
                super.onDrawerOpened(drawerView);
            }
        };
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Drawer entries map onto pager positions: profile 4, vitals 3, medications 0,
                // notifications 2, schedule 1; the remaining entries open separate screens.
                switch (menuItem.getItemId()) {
                    case R.id.my_health_profile_item:
                        openTab(4);
                        break;
                    case R.id.my_vitals_item:
                        openTab(3);
                        break;
                    case R.id.my_medication_item:
                        openTab(0);
                        break;
                    case R.id.notifications_item:
                        openTab(2);
                        break;
                    case R.id.schedule_item:
                        openTab(1);
                        break;
                    case R.id.my_account_item:
                        Intent in = new Intent(MainPatientActivity.this, PatientAccountEditActivity.class);
                        // The account screen reads this extra without a null check, so this branch
                        // relies on the drawer being built only after patient is set.
                        in.putExtra("patient", patient);
                        startActivity(in);
                        break;
                    case R.id.security_item:
                        in = new Intent(MainPatientActivity.this, PasswordActivity.class);
                        startActivity(in);
                        break;
                    case R.id.payment_item:
                        in = new Intent(MainPatientActivity.this, PaymentMethodActivity.class);
                        startActivity(in);
                        break;
                    case R.id.logout_action:
                        requestLogOut();
                        break;
                    default:
                        // Any menu entry not listed here only shows a demo toast.
                        Utils.showDemoToast();
                        break;
                }
                drawerLayout.closeDrawers();
                // Returning false leaves the tapped entry unhighlighted in the NavigationView.
                return false;
            }
        });
    }

    private void requestLogOut() {
        // Only asks the question; the actual sign-out happens in onConfirmDialogRight when the
        // user confirms.
        ConfirmDialogFragment.newInstance(DIALOG_ID_LOGOUT_CONFIRMATION, getString(R.string.query_logout), null)
                .show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle consume the home-button taps that open and close the drawer.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callers pass 0 to 4; the title is set here as well because no scroll callback fires when the
     * pager is already on that page.
     */
    private void openTab(int tabPos) {
        setTitle(tabs[tabPos]);
        viewPager.setCurrentItem(tabPos, true);
    }

    @SuppressWarnings("unused")
    public void onEvent(SignOutCompleteEvent event) {
        hideProgressDialog();
        goLogin();
    }

    @Override
    public void onMedicationMedReviewClicked(Patient.Detailed patient) {

    }

    @Override
    public void onMedicationSelected(MedReview.Item medication) {
        Intent in = new Intent(this, PatientMedicationDetailsActivity.class);
        in.putExtra("medication", medication);
        startActivity(in);
    }

    @Override
    public void onMyVitalsSelect() {
        openTab(3);
    }

    @SuppressWarnings("unused")
    public void onEvent(Patient.Detailed patient) {
        this.patient = patient;
        initDrawerLayout();
        initTabs();
        drawerLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        int tabNum = getIntent().getIntExtra(TAB_KEY, -1);
        if (tabNum != -1) {
            openTab(tabNum);
        } else {
            openTab(4);
        }
    }

    @Override
    public void onConfirmDialogRight(int dialogId, Bundle params) {
        switch (dialogId) {
            case DIALOG_ID_LOGOUT_CONFIRMATION:
                // Starts sign-out and shows a progress dialog that onEvent(SignOutCompleteEvent)
                // later hides.
                App.content.signOut();
                showProgressDialog();
                break;
        }
    }

    /**
     * Adapter for the five pages; its constructor also fills the outer tabs array, so getCount and
     * every title lookup depend on it having been created.
     */
    private class TabsPagerFragmentAdapter extends FragmentPagerAdapter {

        public TabsPagerFragmentAdapter(FragmentManager fm) {
            super(fm);

            tabs = new String[]{
                    getString(R.string.my_medications),
                    "Schedule",
                    "Notifications",
                    "My Vitals",
                    "My Profile"
            };
        }

        @Override
        public Fragment getItem(int position) {
            // Positions match the tabs order. Schedule gets only the medications' display names:
            // two medications give a two-element list, and an empty medications array gives an
            // empty list.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = PatientMedicationFragment.newInstance(patient, 0, null);
                    break;
                case 1:
                    ArrayList<String> medications = new ArrayList<>();
                    for (int i = 0; i < patient.medications.length; i++) {
                        medications.add(patient.medications[i].getDisplayedName());
                    }
                    fragment = PatientScheduleFragment.newInstance(medications);
                    break;
                case 2:
                    fragment = PatientNotificationFragment.newInstance();
                    break;
                case 3:
                    fragment = PatientMyVitalsFragment.newInstance(patient.getId());
                    break;
                case 4:
                    fragment = MyProfileFragment.newInstance(patient);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }
    }
}
