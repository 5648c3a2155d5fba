package com.welnonia.miqarerx;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.activities.SignInActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: Robolectric builds App from the manifest as a phone would, and the
 * replacement server runs in this JVM at the endpoint Maven gives the app (miqarerx.endpoint),
 * re-seeded before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static StubServer server;

    protected static StubServer server() {
        return server;
    }

    @Before
    public void startServer() {
        if (server == null)
            server = StubServer.start(URI.create(System.getProperty("miqarerx.endpoint")).getPort());
        server.reset();
    }

    /**
     * Each Robolectric sandbox has its own copy of this class, so the server leaves the port when
     * the class's tests are done, for the next sandbox's.
     */
    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    /**
     * App's managers and bus are static and outlive the test's Application, so what a phone's
     * process end would drop is dropped here: every subscriber leaves the bus and each manager
     * shuts down, and the next test's App.onCreate starts them again.
     */
    @After
    public void stopApp() throws Exception {
        Field field = App.event.getClass().getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(App.event)).keySet()))
            App.event.unregister(subscriber);
        App.Manager[] managers = {App.api, App.storage, App.content, App.media, App.push};
        for (App.Manager manager : managers)
            manager.onShutdown(App.getInstance());
    }

    /**
     * Runs the main looper until the condition holds, while the app's calls go to the server on
     * their own threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * The activity the app has started last from the given one, built and shown as the system
     * would.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return shown(from, type).get();
    }

    /** As next, its controller, to turn the phone or take the screen down. */
    protected static <T extends Activity> ActivityController<T> shown(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        assertTrue(tap(activity.findViewById(id)));
    }

    /** Taps the view as a user can: only once it is shown and enabled. Returns whether it was handled. */
    protected static boolean tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("not shown: " + view, view.isShown());
        assertTrue("not enabled: " + view, view.isEnabled());
        boolean handled = view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Taps the row at that position of a shown list, scrolled into sight first as a user would. */
    protected static void tapRow(AdapterView<?> list, int position) {
        View row = shownRow(list, position);
        assertTrue("row " + position + " disabled", ((ListAdapter) list.getAdapter()).isEnabled(position));
        assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at that position of a shown list as the screen shows it, scrolled into sight first. */
    protected static View shownRow(AdapterView<?> list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("not shown: " + list, list.isShown() && list.isEnabled());
        assertTrue("no row " + position, position >= 0 && position < list.getCount());
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + position + " not shown", row != null && row.isShown());
        return row;
    }

    /**
     * Taps the item of the screen's options menu as the action bar shows it (visible and enabled):
     * the menu runs it, and expands its action view if it has one. Returns whether it was handled.
     */
    protected static boolean tapMenu(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(id);
        assertTrue("no menu item " + id, item != null && item.isVisible() && item.isEnabled());
        boolean handled = menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Taps the tab at that position of a tab bar: its view, shown and enabled. */
    protected static void tapTab(TabLayout tabs, int position) {
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(position));
    }

    /** Opens the action bar's search field (a tap on its icon) and types the query; the 1.5 s pause passes. */
    protected static void search(Activity activity, int item, String query) {
        MenuItem menuItem = shadowOf(activity).getOptionsMenu().findItem(item);
        if (!menuItem.isActionViewExpanded()) tapMenu(activity, item);
        SearchView view = (SearchView) menuItem.getActionView();
        assertTrue("search not shown", view.isShown());
        view.setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** Picks the entry at that position of a shown spinner. */
    protected static void select(Activity activity, int spinner, int position) {
        Spinner view = activity.findViewById(spinner);
        assertTrue("not shown: " + view, view.isShown() && view.isEnabled());
        view.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the side menu as a user does: the action bar's drawer button, then the slide. */
    protected static void openSideMenu(Activity activity) {
        frames(activity);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.open_drawer),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue("no drawer button", found.size() == 1);
        tap(found.get(0));
        frames(activity);
    }

    /** Draws the screen frame by frame for a second, as the phone would, so that its slides run to their end. */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Canvas(frame));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permission request the screen started, as the system's dialog does: all it asked for granted, or all refused. */
    protected static void answerPermissions(Activity activity, boolean grant) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue("nothing asked", started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())
                && started.intent == shadowOf(activity).getNextStartedActivity());
        Intent asked = started.intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One stroke across a signature pad. */
    protected static void stroke(View pad) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80, 40, 0));
    }

    protected static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /**
     * Signs in on SignInActivity as a user would and returns the sign-in screen once the server
     * answered.
     */
    protected static SignInActivity signIn(LoginCredentials user) {
        SignInActivity activity = start(SignInActivity.class, new Intent());
        type(activity, R.id.edit_login, user.login);
        type(activity, R.id.edit_password, user.password);
        click(activity, R.id.btn_login);
        waitFor(() -> App.content.isSignedIn() || activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }
}
