/*
 * Base screen that connects every subclass to the shared event bus. Network errors become
 * connection dialogs, job start and completion events show and hide one tagged progress dialog, an
 * auth error starts sign-out, and a finished sign-out returns to the sign-in screen. Between
 * onPause and onStop it swaps its own registration for a paused handler that only hides the
 * progress dialog; onResume swaps back. It also maps two custom result codes from child screens to
 * finishing, and offers static helpers that fill a layout with a capped number of preview rows.
 */
package com.welnonia.miqarerx.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.R;
import com.welnonia.miqarerx.adapters.DatedAdapter;
import com.welnonia.miqarerx.events.JobCompleteEvent;
import com.welnonia.miqarerx.events.JobStartedEvent;
import com.welnonia.miqarerx.events.SignOutCompleteEvent;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.fragments.dialog.ProgressDialogFragment;
import com.welnonia.miqarerx.managers.Api;
import com.welnonia.miqarerx.models.DatedModel;
import com.welnonia.miqarerx.utils.Utils;

import retrofit.RetrofitError;

public class BaseActivity extends AppCompatActivity
    implements Api.FKeep,
        ConfirmDialogFragment.Listener{

    // Static

    public static final String ACTION_FROM_PUSH = "from_push";

    /**
     * This is the number of rows the preview helpers show. It is also the count that preview(View,
     * Object[]) must exceed to show its view: for example, 5 items give 3 rows and a visible view.
     */
    public static final int ITEMS_COUNT_FOR_PREVIEW = 3;

    public static final int RC_CHILD = 1000;

    /**
     * Both internet dialogs use this id, so the confirm callbacks treat them alike.
     */
    public static final int DIALOG_ID_INTERNET_ACCESS                  = 100000000;
    /**
     * A child screen sets these result codes to make this screen finish in onActivityResult.
     */
    public static final int RESULT_LOGIN_REQUIRED                      = 100001;
    public static final int RESULT_REQUEST_NOT_DONE                     = 100002;

    private static final String DIALOG_TAG_PROGRESS = "progress_dialog";

    /**
     * When false, job events neither show nor hide the progress dialog. Subclasses change it
     * through setShowProgress.
     */
    private boolean showProgress=true;

    /**
     * Registered while the screen is paused, so a job that ends then still takes the progress
     * dialog away; the screen's other events wait until it resumes.
     */
    private final PausedHandler pausedHandler = new PausedHandler();

    // Activity

    @Override
    protected void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subtitle extra is optional. If it is missing or empty, or the screen has no action
        // bar, the action bar is left unchanged.
        final String subTitle = getIntent().getStringExtra(Extra.SUBTITLE);
        if (!TextUtils.isEmpty(subTitle)) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(subTitle);
            }
        }

        // The check is needed because onResume also registers, and the bus throws if the same
        // subscriber registers twice.
        if (!App.event.isRegistered(this)) App.event.register(this);
    }

    @Override
    protected void onSaveInstanceState(
            final Bundle outState) {

        // Dismissed before the state is saved, because dismissing commits a fragment transaction,
        // and that would fail once the state has been saved.
        hideProgressDialog();

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {

        // Tells the push manager that a screen is in front; onPause reports false.
        App.push.hasUi(true);

        // Swaps back from the paused handler to every handler in this class, so errors and
        // sign-out reach the screen again.
        if (App.event.isRegistered(pausedHandler)) App.event.unregister(pausedHandler);
        if (!App.event.isRegistered(this)) App.event.register(this);

        super.onResume();
    }

    @Override
    public void onPause() {

        App.push.hasUi(false);

        // While paused, only JobCompleteEvent is handled, through pausedHandler. Errors, auth
        // events and sign-out are not delivered to this screen.
        App.event.unregister(this);
        App.event.register(pausedHandler);

        super.onPause();
    }

    @Override
    protected void onStop() {

        // After onStop neither subscriber is registered, so a stopped screen gets no events until
        // onResume.
        if (App.event.isRegistered(pausedHandler)) App.event.unregister(pausedHandler);

        super.onStop();
    }

    // Events

    public void onEvent(
        final RetrofitError retrofitError) {

        onF(retrofitError);
    }

    // F

    @Override
    public void onF(
        RetrofitError retrofitError) {

        // With no connection at all, the dialog that points to settings is shown. With a
        // connection but a NETWORK-kind failure, the internet-issue dialog is shown. Any other
        // error kind shows nothing.
        if(!Utils.isInternetConnection(getApplicationContext())){
            showInternetAccessConfirmationDialogSettings();
        }
        else if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
            showInternetAccessConfirmationDialog();
        }
    }

    /**
     * Final, so no subclass can override it; setShowProgress is the only way to turn it off.
     */
    public final void onEvent(
            final JobStartedEvent event) {

        if(showProgress) showProgressDialog();
    }

    public final void onEvent(
            final JobCompleteEvent event) {

        if(showProgress) hideProgressDialog();
    }

    /**
     * Inner rather than static, so it can read this screen's showProgress and call
     * hideProgressDialog.
     */
    public class PausedHandler {

        public void onEvent(
                final JobCompleteEvent event) {

            if(showProgress) hideProgressDialog();
        }
    }

    public void onEvent(
            final Api.Re event) {

        // Only the "e_auth" event triggers sign-out; all other Re events are ignored here.
        if (event.is("e_auth"))
            App.content.postSignOut();
    }

    public void onEvent(
            final SignOutCompleteEvent event) {

        // The screen on top goes back to sign-in, which closes the screens below it too.
        goLogin();
    }

    // Routine

    protected void goLogin() {
        // NEW_TASK together with CLEAR_TASK discards the whole back stack, so pressing Back on
        // sign-in leaves the app instead of coming back here.
        final Intent intent = new Intent(this, SignInActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    //  Progress dialog

    protected void showProgressDialog() {

        final FragmentManager fm = getSupportFragmentManager();
        // Looked up by tag, so repeated JobStartedEvents still show only one dialog.
        final Fragment dialogFragment = fm.findFragmentByTag(DIALOG_TAG_PROGRESS);

        if (null == dialogFragment) ProgressDialogFragment.newInstance().show(fm, DIALOG_TAG_PROGRESS);
    }

    protected void setShowProgress(
            final boolean showProgress) {

        this.showProgress = showProgress;
    }

    protected void hideProgressDialog() {

        final Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
        // In this class the tag is only given to a ProgressDialogFragment, and the cast depends on
        // that.
        if (null != dialogFragment)
            ((ProgressDialogFragment) dialogFragment).dismiss();
    }

    // Activity result

    @Override
    protected final void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Switches on the result code, not the request code, so the two custom codes act the same
        // whichever child sent them. Any other code goes to onBaseActivityResult, which subclasses
        // override because this method is final.
        switch (resultCode) {

            case RESULT_LOGIN_REQUIRED:
                onLoginRequired();

                break;

            case RESULT_REQUEST_NOT_DONE:
                onRequestNotDone();
                break;

            default:
                onBaseActivityResult(requestCode, resultCode, data);

                break;
        }
    }

    protected void onLoginRequired() {

        // Passes the same code up, so each parent screen built on this class also finishes, until
        // one overrides onLoginRequired.
        setResult(RESULT_LOGIN_REQUIRED);
        finish();
    }

    /**
     * Sets no result, so the parent gets RESULT_CANCELED and the chain of finishing screens stops
     * there.
     */
    protected void onRequestNotDone() {
        finish();
    }

    protected void onBaseActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
    }

    // No internet access

    private void showInternetAccessConfirmationDialog() {

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Both connection dialogs use the ConfirmDialogFragment tag, so only one of them can be
        // open at a time.
        if (null == fragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG)){
            ConfirmDialogFragment
                    .newInstance(
                            DIALOG_ID_INTERNET_ACCESS,
                            getString(R.string.internet_issue),
                            getString(R.string.intenet_issue_title),
                            null,
                            true)
                    .show(
                            getSupportFragmentManager(),
                            ConfirmDialogFragment.TAG);
        }
    }

    @Override
    public void onConfirmDialogRight(
            final int dialogId,
            final Bundle params) {

        // The right button of the internet dialog opens system settings; other ids do nothing
        // here.
        switch (dialogId) {

            case DIALOG_ID_INTERNET_ACCESS:
                launchNetworkSettings();

                break;
        }
    }

    @Override
    public void onConfirmDialogLeft(
            final int dialogId,
            final Bundle params) {

        switch (dialogId){

            case DIALOG_ID_INTERNET_ACCESS:
                // The left button gives up. It sets RESULT_REQUEST_NOT_DONE, so the parent's
                // onActivityResult calls onRequestNotDone and finishes that screen too.
                setResult(RESULT_REQUEST_NOT_DONE);
                finish();
                break;
        }
    }

    private void launchNetworkSettings() {
        // Opens the top-level system settings screen, not a network-specific page.
        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
    }

    // Overridable

    protected final void showBackButton() {

        // Needs the screen to have an action bar, because the result is used without a null check.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    protected void onHomeUpPressed() {

        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(
            final MenuItem item) {

        boolean handled;

        // Up (android.R.id.home) goes through onHomeUpPressed, which by default acts like Back;
        // subclasses can override it.
        switch (item.getItemId()) {
            case android.R.id.home:
                onHomeUpPressed();

                handled = true;

                break;

            default:
                handled = super.onOptionsItemSelected(item);

                break;
        }

        return handled;
    }

    // Dated items preview

    public static <T extends DatedModel> void previewDated(
            final T[] items,
            final LinearLayout layout,
            final LayoutInflater inflater,
            final View.OnClickListener clickListener){

        previewDated(items,layout,inflater,clickListener,null);
    }

    protected static <T extends DatedModel> void previewDated(
            final T[] items,
            final LinearLayout layout,
            final LayoutInflater inflater,
            final View.OnClickListener clickListener,
            final View.OnLongClickListener longClickListener) {

        // Caps the rows at ITEMS_COUNT_FOR_PREVIEW: 5 items give 3 rows, 2 items give 2.
        final int count = Math.min(ITEMS_COUNT_FOR_PREVIEW, items.length);

        // Cleared first, so a second call replaces the rows instead of adding to them.
        layout.removeAllViews();

        for (int i = 0; i < count; i++) {
            final T item = items[i];
            // Inflated without a parent, so the XML layout params of the row's root are dropped
            // and addView applies the layout's defaults.
            final View root = inflater.inflate(R.layout.row_dated, null);
            DatedAdapter.bind(root, item);

            if(clickListener!=null){
                root.setOnClickListener(clickListener);
            }
            if(longClickListener!=null){
                root.setOnLongClickListener(longClickListener);
            }
            layout.addView(root);
        }
    }

    // Adapter data

    protected static void preview(
            final Adapter adapter,
            final LinearLayout linearLayout,
            final View.OnClickListener clickListener,
            final View.OnLongClickListener longClickListener) {

        preview(adapter, ITEMS_COUNT_FOR_PREVIEW, linearLayout, clickListener, longClickListener);
    }

    protected static void preview(
            final Adapter adapter,
            final int maxCount,
            final ViewGroup layout,
            final View.OnClickListener clickListener,
            final View.OnLongClickListener longClickListener) {

        // A maxCount of 0 means no cap: with 7 items, 0 shows 7 rows and 3 shows 3.
        final int count = (maxCount==0)?adapter.getCount():Math.min(maxCount, adapter.getCount());

        layout.removeAllViews();

        for (int i = 0; i < count; i++) {

            final Object object = adapter.getItem(i);
            // A null convertView and parent make the adapter build a fresh view for each row.
            final View view = adapter.getView(i, null, null);
            if (clickListener != null) {
                // The item is stored as the view's tag, so one shared listener can tell which row
                // was tapped.
                view.setTag(object);
                view.setOnClickListener(clickListener);
            }
            if (longClickListener != null) {
                view.setTag(object);
                view.setOnLongClickListener(longClickListener);
            }
            layout.addView(view);
        }
    }

    // Util

    public static boolean preview(
        final View view,
        final Object[] content) {

        boolean hasContent = false;
        // The view is shown only when there are more items than the preview shows, for example 4
        // items against a cap of 3. The return value only says whether there is at least one item.
        if (content.length > ITEMS_COUNT_FOR_PREVIEW) view.setVisibility(View.VISIBLE);
        else view.setVisibility(View.GONE);

        if (content.length > 0) hasContent = true;

        return hasContent;
    }

    // No internet access

    private void showInternetAccessConfirmationDialogSettings(){

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Shares the tag check with the other connection dialog, so a dialog already open is not
        // shown twice.
        if (null == fragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG)){

            ConfirmDialogFragment
                    .newInstance(
                            DIALOG_ID_INTERNET_ACCESS,
                            getString(R.string.message_dialog_no_internet_access),
                            getString(R.string.title_dialog_no_internet_access),
                            null)
                    .show(
                            getSupportFragmentManager(),
                            ConfirmDialogFragment.TAG);
        }
    }

    // Nested

    public static class Extra {

        /**
         * These are the intent extra keys the screens share. Sender and receiver must use the same
         * constant.
         */
        public static final String ADHERENCE = "adherence";
        public static final String ALARM = "alarm";
        public static final String ALLERGIES = "allergies";
        public static final String ALLERGY = "allergy";
        public static final String DIAGNOSE = "diagnose";
        public static final String DIGITS = "digits";
        public static final String DOCTOR = "doctor";
        public static final String DRUG = "drug";
        public static final String EMAIL = "email";
        public static final String ERROR = "error";
        public static final String FACILITY = "facility";
        public static final String FLAG_EMPTY_ACCEPTING = "empty_accepting";
        public static final String FLAG_MODIFIED = "patient_modified";
        public static final String FLAG_NEW = "flag.new";
        public static final String FORMULARIES = "formularies";
        public static final String FORMULARY = "formulary";
        public static final String ID = "id";
        public static final String ITEM = "item";
        public static final String LOCATION = "location";
        public static final String MEDICATION = "medication";
        public static final String MEDREVIEW = "med_review";
        public static final String MED_REQUEST = "request";
        public static final String NOTE = "patient.note";
        public static final String ORDER = "order";
        public static final String ORDER_ITEM = "order.item";
        public static final String PATIENT = "patient";
        public static final String PHARMACY = "pharmacy";
        public static final String PREFERRED_VIA = "preferred_via";
        public static final String SESSION = "session";
        public static final String SIGNATURE = "signature";
        public static final String SIGNATURE_TYPE = "signature.type";
        public static final String STATUS = "status";
        public static final String SUBTITLE = "subtitle";
        public static final String TITLE = "title";
        public static final String VIEW_MODE = "view_mode";
    }
}
