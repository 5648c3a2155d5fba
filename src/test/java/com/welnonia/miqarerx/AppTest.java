package com.welnonia.miqarerx;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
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
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        return start(type, intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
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
