/*
 * Base for top-level screens. It places the subclass's view in a frame and, unless hasSideMenu is
 * overridden to return false, adds a navigation drawer. The drawer header shows the signed-in
 * login and avatar. Its entries come from the session's view rights, followed by fixed help and
 * sign-out items. Choosing an entry opens a screen, an email draft or a logout confirmation, whose
 * right button signs out. onCreateView runs after the drawer is wired but before the menu entries
 * are built.
 */
package com.welnonia.miqarerx.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.SideMenuAdapter;
import com.welnonia.miqarerx.events.SignOutCompleteEvent;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.models.P;
import com.welnonia.miqarerx.models.Session;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public abstract class BaseMainActivity extends BaseActivity {

    // Static

    private static final int DIALOG_ID_LOGOUT_CONFIRMATION = 1;

    // Views

    private ListView listViewSideMenu;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private FrameLayout frameLayout;

    private ImageView image;
    private TextView textMe;

    // Data

    private SideMenuAdapter adapter;

    // Activity

    @Override
    protected final void onCreate(
        final Bundle savedInstanceState) {
        // BaseActivity's onCreate registers this screen on the event bus and applies any subtitle
        // extra.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_main);

        // Refs

        frameLayout = (FrameLayout) findViewById(R.id.frame_base_main);

        // Read once here, but onPostCreate and onOptionsItemSelected call hasSideMenu again, so an
        // override must always return the same value or drawerToggle will be null there.
        final boolean hasSideMenu = hasSideMenu();
        if (hasSideMenu) {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_base_main);

            image = (ImageView) findViewById(R.id.image_base_main_me);
            textMe = (TextView) findViewById(R.id.text_base_main_me);

            listViewSideMenu = (ListView) findViewById(R.id.list_base_main_side_menu);
            listViewSideMenu.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                        final AdapterView<?> parent, // ListView
                        final View view,
                        final int position,
                        final long id) {

                        final SideMenuAdapter.Item item = (SideMenuAdapter.Item) listViewSideMenu.getAdapter().getItem(position);
                        // The item is highlighted only when onSideMenuClicked returns false,
                        // meaning the entry is this screen itself or an unhandled title. Entries
                        // that open another screen or a dialog keep the old highlight.
                        if (!onSideMenuClicked(item)) adapter.setActive(item);

                        // The drawer closes whatever the tapped entry did.
                        drawerLayout.closeDrawers();
                    }
                });

            // DRAWER
            drawerToggle = new ActionBarDrawerToggle(
                this,                                   /* Host activity */
                drawerLayout,                           /* DrawerLayout object */
                null,                                   /* no toolbar */
                R.string.open_drawer,                /* "open drawer" description for accessibility */
                R.string.close_drawer)               /* "close drawer" description for accessibility */ {
                public void onDrawerClosed(
                    final View view) {
                    super.onDrawerClosed(view);
                }

                public void onDrawerOpened(
                    final View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();                // calls onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerSlide(
                    final View drawerView,
                    final float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    // Runs on every slide step, so the options menu is rebuilt many times during
                    // one drag.
                    invalidateOptionsMenu();
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);

            @SuppressWarnings("ConstantConditions")
            final ActionBar actionBar = getSupportActionBar();
            // The up arrow becomes the drawer button: drawerToggle sees home before BaseActivity
            // can treat it as Back.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The content is added before buildSideBar, so while onCreateView runs the side menu
        // adapter is not set yet.
        frameLayout.addView(onCreateView(LayoutInflater.from(this), savedInstanceState));

        if (hasSideMenu) buildSideBar();
    }
    protected boolean hasSideMenu() {
        return true;
    }

    @Override
    protected void onPostCreate(
        final Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // After a restore, syncState matches the indicator to whether the drawer was left open.
        if (hasSideMenu()) drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(
        final MenuItem item) {

        boolean handled = false;

        // The toggle gets first pick, so home opens or closes the drawer. Other items, and home
        // when there is no side menu, go to BaseActivity.
        if (hasSideMenu()) handled = drawerToggle.onOptionsItemSelected(item);
        if (!handled) handled = super.onOptionsItemSelected(item);

        return handled;
    }

    // Event

    @Override
    public void onConfirmDialogRight(
        final int dialogId,
        final Bundle params) {

        switch (dialogId) {

            case DIALOG_ID_LOGOUT_CONFIRMATION:
                // The logout dialog's right button starts sign-out. Other ids, including the
                // internet dialog, fall through to BaseActivity.
                App.content.signOut();

                break;

            default:
                super.onConfirmDialogRight(dialogId, params);

                break;
        }
    }

    // Routine

    private void buildSideBar() {

        final ArrayList<SideMenuAdapter.Item> items = new ArrayList<>();

        final Session session = App.content.getSession();
        // The avatar loads asynchronously. The image becomes visible on success and is removed
        // from the layout on failure.
        App.media.loadMyAvatar(session, new Target() {

            @Override
            public void onBitmapLoaded(
                final Bitmap bitmap,
                final Picasso.LoadedFrom from) {

                image.setVisibility(View.VISIBLE);
                image.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(
                final Drawable errorDrawable) {

                image.setVisibility(View.GONE);
            }

            @Override
            public void onPrepareLoad(
                final Drawable placeHolderDrawable) {
            }
        });
        // The header shows the session's login under the avatar.
        textMe.setText(session.getLogin());

        // Each view-right check adds one menu entry; help and sign-out are always added.
        if (session.is(P.R_DELIVERY_ORDER, P.A_VIEW)) {
            items.add(new SideMenuAdapter.ActivityItem(R.string.side_menu_delivery_orders, DeliveryOrderManageActivity.class));
        }

        if (session.is(P.R_PATIENT, P.A_VIEW)) {
            items.add(new SideMenuAdapter.ActivityItem(R.string.side_menu_patients, PatientManageActivity.class));
        }

        if (session.is(P.R_MED_REVIEW, P.A_VIEW)) {
            items.add(new SideMenuAdapter.ActivityItem(R.string.side_menu_med_reviews, PatientMedReviewListActivity.class));
        }

        if (session.is(P.R_DRUG, P.A_VIEW))
            items.add(new SideMenuAdapter.ActivityItem(R.string.side_menu_drugs, DrugManageActivity.class));

        if (session.is(P.R_FACILITY, P.A_VIEW))
            items.add(new SideMenuAdapter.ActivityItem(R.string.side_menu_facilities, FacilityManageActivity.class));

        items.add(new SideMenuAdapter.Item(R.string.side_menu_get_help));
        items.add(new SideMenuAdapter.Item(R.string.side_menu_sign_out));


        adapter = new SideMenuAdapter(this, items);

        // Marks the entry whose activity class equals this screen's exact class. A subclass of
        // that class matches nothing, and the first match wins.
        for (SideMenuAdapter.Item i : items) {
            if ((i instanceof SideMenuAdapter.ActivityItem) && ((SideMenuAdapter.ActivityItem) i).activityClass.equals(getClass())) {
                adapter.setActive(i);
                break;
            }
        }

        listViewSideMenu.setAdapter(adapter);
    }

    private boolean onSideMenuClicked(
        final SideMenuAdapter.Item item) {
        boolean handled = true;
        if (item instanceof SideMenuAdapter.ActivityItem) {
            Class<? extends Activity> activityClass = ((SideMenuAdapter.ActivityItem) item).activityClass;
            // Picking the current screen starts nothing and returns false, so the caller marks it
            // active.
            if (!activityClass.equals(getClass())) {
                final Intent intent = new Intent(this, activityClass);
                startActivity(intent);
            } else {
                handled = false;
            }
        } else {
            // Plain items are matched by their title string id. Barcode counts as handled but does
            // nothing. Facilities only reaches its case when added as a plain Item, because
            // buildSideBar adds it as an ActivityItem.
            switch (item.title) {
                case R.string.side_menu_barcode:
                    break;

                case R.string.side_menu_facilities:
                    launchFacilityManageActivity();

                    break;

                case R.string.side_menu_get_help:
                    launchGetHelp();

                    break;

                case R.string.side_menu_sign_out:
                    requestLogout();

                    break;

                default:
                    handled = false;

                    break;
            }
        }

        return handled;
    }

    private void launchFacilityManageActivity() {
        final Intent intent = new Intent(this, FacilityManageActivity.class);
        startActivity(intent);
    }

    private void requestLogout() {
        // Uses DIALOG_ID_LOGOUT_CONFIRMATION, so onConfirmDialogRight can tell this dialog from
        // the internet dialog.
        ConfirmDialogFragment
            .newInstance(
                DIALOG_ID_LOGOUT_CONFIRMATION,
                getString(R.string.query_logout),
                null)
            .show(
                getSupportFragmentManager(),
                ConfirmDialogFragment.TAG);
    }

    /**
     * Overrides BaseActivity's handler with the same action, going to sign-in and clearing the
     * task.
     */
    public void onEvent(
        final SignOutCompleteEvent event) {
        goLogin();
    }

    private void launchGetHelp() {
        // Opens an email app addressed to support with a fixed subject line; with none installed a
        // toast says so.
        final Intent emailIntent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "support@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Get Help");
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No email app to write to support@mail.example", Toast.LENGTH_LONG).show();
        }
    }

    // Abstract

    protected abstract View onCreateView(
        LayoutInflater inflater,
        Bundle savedInstanceState);
}
