/*
 * Robolectric tests of behaviour shared by all screens, run against a stub server: the side menu
 * for each role, the drawer header, the help mail, the busy dialog, sign-out, refused sessions, a
 * lost connection, device-token registration, pushes, and data kept in storage across a restart.
 * Each test signs in with one of the debug credentials and follows the intents the app starts to
 * the screen it opens. Some tests change or hold the server's data directly through its db object,
 * inside a synchronized block on that object. Others call the server over plain HTTP with a new
 * pharmacist session. Push tests take the newest push the stub server recorded and hand it to
 * Gcm.GcmListenerService as an incoming message.
 */
package com.welnonia.miqarerx;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.activities.BaseActivity;
import com.welnonia.miqarerx.activities.DeliveryOrderManageActivity;
import com.welnonia.miqarerx.activities.DrugManageActivity;
import com.welnonia.miqarerx.activities.FacilityManageActivity;
import com.welnonia.miqarerx.activities.PatientDetailActivity;
import com.welnonia.miqarerx.activities.PatientManageActivity;
import com.welnonia.miqarerx.activities.PatientMedReviewListActivity;
import com.welnonia.miqarerx.activities.SignInActivity;
import com.welnonia.miqarerx.fragments.dialog.ConfirmDialogFragment;
import com.welnonia.miqarerx.managers.Gcm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

import static com.welnonia.debugcredentials.LoginCredentials.DELIVERY;
import static com.welnonia.debugcredentials.LoginCredentials.DOCTOR;
import static com.welnonia.debugcredentials.LoginCredentials.PHARMACIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App-wide jobs: the side menu and its header, sign-out, a refused session, an unreachable server,
 * the device token, pushes and the data kept in storage across a restart.
 */
public class CoreTest extends AppTest {

    /**
     * Maps each side-menu entry's text to the activity it opens; menu() uses it to tell the role's
     * landing screen apart from the other screens, so the keys must match the menu text exactly.
     */
    private static final Map<String, Class<? extends Activity>> SCREENS = new HashMap<>();

    static {
        SCREENS.put("Delivery orders", DeliveryOrderManageActivity.class);
        SCREENS.put("Patients", PatientManageActivity.class);
        SCREENS.put("Med reviews", PatientMedReviewListActivity.class);
        SCREENS.put("Drugs", DrugManageActivity.class);
        SCREENS.put("Facilities", FacilityManageActivity.class);
    }

    @Test
    public void doctorsSideMenuOpensTheScreensTheRoleMayView() {
        // A doctor lands on the patient list and has no delivery orders entry.
        menu(DOCTOR, PatientManageActivity.class, "Patients", "Med reviews", "Drugs", "Facilities");
    }

    @Test
    public void pharmacistsSideMenuOpensTheScreensTheRoleMayView() {
        menu(PHARMACIST, PatientManageActivity.class, "Delivery orders", "Patients", "Med reviews", "Drugs", "Facilities");
    }

    @Test
    public void deliverysSideMenuOpensTheScreensTheRoleMayView() {
        // A delivery user lands on the delivery orders list and sees only that entry, plus help
        // and sign-out.
        menu(DELIVERY, DeliveryOrderManageActivity.class, "Delivery orders");
    }

    /** The menu lists the screens, then help and sign-out; each opens its screen, its own does nothing. */
    private static void menu(LoginCredentials user, Class<? extends Activity> landing, String... screens) {
        // The landing screen is reached through the sign-in screen, so the menu is checked as the
        // role first sees it.
        Activity screen = next(signIn(user), landing);
        List<String> entries = new ArrayList<>(Arrays.asList(screens));
        entries.addAll(Arrays.asList("Get help", "Sign out"));
        // List.equals compares order too: for DOCTOR the menu must read Patients, Med reviews,
        // Drugs, Facilities, Get help, Sign out in that order.
        assertEquals(entries, entries(screen));
        // Only the role's screens are tapped here; help and sign-out have their own tests.
        for (String entry : screens) {
            tap(screen, entry);
            // Tapping the entry of the screen already shown must start nothing (for DOCTOR,
            // Patients). Any other entry must start its mapped activity, and that activity must
            // not be finishing at once.
            if (SCREENS.get(entry) == landing) assertNull(shadowOf(screen).getNextStartedActivity());
            else assertFalse(next(screen, SCREENS.get(entry)).isFinishing());
        }
    }

    /** Login and avatar (GET /me/avatar), also when the memory is collected while it loads. */
    @Test
    public void drawerHeaderShowsLoginAndAvatar() {
        Activity screen = next(signIn(DOCTOR), PatientManageActivity.class);
        assertEquals(DOCTOR.login, ((TextView) screen.findViewById(R.id.text_base_main_me)).getText().toString());
        ImageView avatar = screen.findViewById(R.id.image_base_main_me);
        // Each pass calls System.gc() before letting the main looper run for 100 ms, so a
        // collection can happen at any point while the avatar loads. The wait ends once the image
        // view is visible.
        waitFor(() -> {
            System.gc();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return avatar.getVisibility() == View.VISIBLE;
        });
        // The drawable the view ends up holding must be a bitmap 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void getHelpOpensMailToSupport() {
        Activity screen = next(signIn(DOCTOR), PatientManageActivity.class);
        tap(screen, "Get help");
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mailto URI's scheme-specific part must be the support address alone, with no query
        // attached.
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Get Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A phone without an email app says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. This second tap therefore takes the app's no-email-app path,
        // and the toast text confirms it.
        tap(screen, "Get help");
        assertEquals("No email app to write to support@mail.example", ShadowToast.getTextOfLatestToast());
    }

    /** A job that ends while its screen is paused (a system dialog over it) takes the busy dialog away. */
    @Test
    public void busyDialogGoesWhenTheJobEndsWhilePaused() {
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class, new Intent()).setup();
        type(signIn.get(), R.id.edit_login, DOCTOR.login);
        type(signIn.get(), R.id.edit_password, DOCTOR.password);
        // While this thread holds the db lock, the stub server cannot answer the sign-in request.
        // The progress dialog is therefore still up when checked, and the screen is paused before
        // the job ends.
        synchronized (server().db) {
            click(signIn.get(), R.id.btn_login);
            assertNotNull(signIn.get().getSupportFragmentManager().findFragmentByTag("progress_dialog"));
            // The pause happens inside the lock, so the job cannot finish before the screen is
            // paused.
            signIn.pause();
        }
        // Leaving the lock lets the server answer. The session appears while the screen is still
        // paused.
        waitFor(App.content::isSignedIn);
        signIn.resume();
        // After the resume, idling the main looper runs whatever the app put off while paused; the
        // progress dialog fragment must be gone after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(signIn.get().getSupportFragmentManager().findFragmentByTag("progress_dialog"));
    }

    @Test
    public void signOutFromSideMenuClearsDataAndEndsTheSession() throws Exception {
        PatientManageActivity screen = next(signIn(DOCTOR), PatientManageActivity.class);
        // The token is kept so the last step can show the server no longer accepts it.
        String token = App.content.getSession().token;
        // The patients preferences must hold data before sign-out, or the later emptiness check
        // would prove nothing.
        waitFor(() -> !preferences("patients").getAll().isEmpty());
        tap(screen, "Sign out");
        View dialog = dialog(screen);
        assertEquals("Do you really want to sign out?", ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());
        tap(dialog.findViewById(R.id.btn_confirmation_right));
        // Sign-out finishes asynchronously. Once the screen has started an activity, both
        // preference files must already be empty.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(preferences("session").getAll().isEmpty());
        assertTrue(preferences("patients").getAll().isEmpty());
        next(screen, SignInActivity.class);
        assertFalse(App.content.isSignedIn());
        // A direct call with the old token must get 401, which shows the session ended on the
        // server too, not only in the app.
        assertEquals(401, call("GET", "/me/avatar", token));
    }

    @Test
    public void sessionTheServerRefusesSignsOut() {
        PatientManageActivity screen = next(signIn(DOCTOR), PatientManageActivity.class);
        // Dropping every session on the server, under the db lock, makes the app's next request
        // get refused.
        synchronized (server().db) {
            server().db.sessions.clear();
        }
        // Opening a patient sends a request with the now unknown token; the app must answer by
        // starting the sign-in screen.
        openFirstPatient(screen);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        next(screen, SignInActivity.class);
        assertFalse(App.content.isSignedIn());
    }

    /** On a screen without the side menu too, or going back to the list would find no session. */
    @Test
    public void sessionRefusedOnAPatientsScreenSignsOut() {
        ActivityController<PatientManageActivity> list = shown(signIn(DOCTOR), PatientManageActivity.class);
        openFirstPatient(list.get());
        waitFor(() -> shadowOf(list.get()).peekNextStartedActivity() != null);
        // The list is paused so the detail screen is the one in front, as after a real tap.
        list.pause();
        PatientDetailActivity patient = next(list.get(), PatientDetailActivity.class);
        synchronized (server().db) {
            server().db.sessions.clear();
        }
        // onRefresh is called directly so the detail screen asks the server again after its
        // sessions are gone.
        patient.onRefresh();
        waitFor(() -> !App.content.isSignedIn());
        next(patient, SignInActivity.class);
    }

    @Test
    public void unreachableServerShowsNetworkDialogThatClosesTheScreen() {
        PatientManageActivity screen = next(signIn(DOCTOR), PatientManageActivity.class);
        // With the server stopped, the next request cannot connect.
        stopServer();
        openFirstPatient(screen);
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG) != null);
        View dialog = dialog(screen);
        assertEquals("Connection problem", ((TextView) dialog.findViewById(R.id.text_confirmation_title)).getText().toString());
        // The left button of the connection dialog closes the screen. Its result code tells the
        // caller the request was not done.
        tap(dialog.findViewById(R.id.btn_confirmation_left));
        assertTrue(screen.isFinishing());
        assertEquals(BaseActivity.RESULT_REQUEST_NOT_DONE, shadowOf(screen).getResultCode());
    }

    @Test
    public void deviceTokenGoesToTheServerAfterSignInAndNotAgain() {
        Activity screen = next(signIn(DOCTOR), PatientManageActivity.class);
        // Runs every registration-service start the sign-in queued, then waits for the server to
        // hold the token.
        registerDevice();
        String token = App.content.getSession().getGcmToken();
        assertNotNull(token);
        // The token stored in the session must equal the one the server saved for the doctor.
        assertEquals(token, server().db.userByLogin(DOCTOR.login).deviceToken);
        tap(screen, "Drugs");
        next(screen, DrugManageActivity.class);
        // registerDevice drained all pending service starts. Opening another screen must queue
        // none, so the token is not sent again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void deliveryOrderPushInBackgroundNotifiesAndOpensTheList() throws Exception {
        ActivityController<DeliveryOrderManageActivity> list = shown(signIn(DELIVERY), DeliveryOrderManageActivity.class);
        waitFor(() -> rows(list.get()) > 0);
        int before = rows(list.get());
        // Pausing and stopping the list puts the app in the background, so the push must post a
        // notification instead of only reloading.
        list.pause().stop();
        scheduleForDelivery();
        receive(DELIVERY);
        Notification notification = notification();
        assertEquals("New delivery order created", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent; starting
        // it acts as the user's tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        DeliveryOrderManageActivity opened = start(DeliveryOrderManageActivity.class, tap);
        // The reopened list must have exactly one row more than before: the order the pharmacist
        // just scheduled.
        waitFor(() -> rows(opened) == before + 1);
    }

    @Test
    public void deliveryOrderPushReloadsTheListOnScreen() throws Exception {
        DeliveryOrderManageActivity list = next(signIn(DELIVERY), DeliveryOrderManageActivity.class);
        waitFor(() -> rows(list) > 0);
        int before = rows(list);
        scheduleForDelivery();
        receive(DELIVERY);
        waitFor(() -> rows(list) == before + 1);
        // With the list in front, the push only reloads it and posts no notification.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void medReviewPushOpensTheReviewListFromItsNotification() throws Exception {
        shown(signIn(DOCTOR), PatientManageActivity.class).pause().stop();
        // Moving med review 903 to sent_to_doctor makes the server push to the doctor; 903 must
        // exist in the stub server's data.
        asPharmacist("PATCH", "/patient/med_review?id=903&status=sent_to_doctor");
        receive(DOCTOR);
        Notification notification = notification();
        assertEquals("Med Review assigned for review", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        PatientMedReviewListActivity reviews = start(PatientMedReviewListActivity.class, tap);
        waitFor(() -> rows(reviews) > 0);
    }

    @Test
    public void patientListShowsFromStorageAfterRestart() throws Exception {
        PatientManageActivity first = next(signIn(DOCTOR), PatientManageActivity.class);
        waitFor(() -> rows(first, R.id.list_patients) > 0);
        int shown = rows(first, R.id.list_patients);
        // stopApp followed by onCreate on the same application instance acts as a process restart.
        stopApp();
        App.getInstance().onCreate();
        // Stopping the server leaves the stored data as the only source for the list.
        stopServer();
        // The sign-in screen must go straight on to the patient list, using the session kept in
        // storage.
        PatientManageActivity again = next(start(SignInActivity.class, new Intent()), PatientManageActivity.class);
        assertEquals(shown, rows(again, R.id.list_patients));
    }

    // Helpers

    /** The side menu's entries as the user reads them. */
    private static List<String> entries(Activity screen) {
        // Each row is built from the adapter with no view to reuse, so even rows off screen can be
        // read.
        ListView menu = screen.findViewById(R.id.list_base_main_side_menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++)
            entries.add(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.text_side_menu_title)).getText().toString());
        return entries;
    }

    private static void tap(Activity screen, String entry) {
        openSideMenu(screen);
        // The row is found by its text, so its position follows the order that entries() reads.
        tapRow(screen.findViewById(R.id.list_base_main_side_menu), entries(screen).indexOf(entry));
    }

    private static View dialog(AppCompatActivity screen) {
        // Idling first lets a pending fragment transaction show the dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(ConfirmDialogFragment.TAG)).getDialog()
                .getWindow().getDecorView();
    }

    private static void openFirstPatient(PatientManageActivity screen) {
        // The first row can only be tapped once the list has loaded.
        waitFor(() -> rows(screen, R.id.list_patients) > 0);
        tapRow(screen.findViewById(R.id.list_patients), 0);
    }

    private static int rows(Activity screen) {
        return rows(screen, R.id.list_content);
    }

    private static int rows(Activity screen, int list) {
        return ((ListView) screen.findViewById(list)).getAdapter().getCount();
    }

    private static android.content.SharedPreferences preferences(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the registration service for each start the app asked for, as the phone would. */
    private static void registerDevice() {
        Intent start;
        // Drains every pending service start. Each must be for the registration service, which
        // handleIntent runs on this thread.
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(Gcm.RegistrationIntentService.class.getName(), start.getComponent().getClassName());
            Robolectric.buildIntentService(Gcm.RegistrationIntentService.class, start).create().handleIntent();
        }
        // The server receives the token asynchronously, so the test polls until the doctor's
        // device token is set; only DOCTOR is checked.
        waitFor(() -> server().db.userByLogin(DOCTOR.login).deviceToken != null);
    }

    /** The push service hands the server's last message to the user over to the app. */
    private static void receive(LoginCredentials user) {
        List<StubServer.Push> pushes = server().pushes();
        // Only the newest push is used, and it must be addressed to the given user, so callers
        // trigger the push just before calling this.
        StubServer.Push push = pushes.get(pushes.size() - 1);
        assertEquals(user.login, push.login);
        // The extras follow an incoming push: a from value and the content the server sent.
        Intent message = new Intent().putExtra("from", "sender").putExtra("content", push.content);
        Robolectric.buildService(Gcm.GcmListenerService.class, message).create().startCommand(0, 1);
        // Idling the main looper lets the service's posted work (a reload or a notification) run
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification() {
        // Reads the notification the app posted under id 1; the test fails with a message when
        // there is none.
        Notification notification = shadowOf(notificationManager()).getNotification(1);
        assertNotNull("no notification", notification);
        return notification;
    }

    /** The pharmacist schedules order 802 for delivery; the server pushes to the delivery staff. */
    private static void scheduleForDelivery() throws Exception {
        long now = System.currentTimeMillis();
        // The delivery window runs from now to one hour later (3600000 ms).
        asPharmacist("PATCH", "/order/done_by_pharmacy?id=802&status=waiting_for_delivery&time_from=" + now + "&time_to=" + (now + 3600000));
    }

    /** What the pharmacist does on another phone, straight to the server. */
    private static void asPharmacist(String method, String path) throws Exception {
        String token;
        synchronized (server().db) {
            // A new pharmacist session is created directly in the db under its lock, so the call
            // does not use the app's own session.
            token = server().db.newSession(server().db.userByLogin(PHARMACIST.login)).token;
        }
        // Anything other than 200 fails the test.
        assertEquals(200, call(method, path, token));
    }

    private static int call(String method, String path, String token) throws Exception {
        // The token goes into the Authorization header as it is, with no scheme prefix, and no
        // body is sent whatever the method.
        HttpRequest request = HttpRequest.newBuilder(URI.create(server().endpoint() + path)).header("Authorization", token)
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        // The response body is discarded; only the status code is returned.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
