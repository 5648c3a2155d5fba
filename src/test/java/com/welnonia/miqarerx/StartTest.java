/*
 * Starts the app from its launcher intent and follows the splash to sign-in, signing in as well
 * when the start.as system property is set. `save` then draws the final screen's window into a
 * bitmap and writes it as a PNG. The closing assertion ties the screen reached to that property.
 */
package com.welnonia.miqarerx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welnonia.debugcredentials.LoginCredentials;
import com.welnonia.miqarerx.activities.SignInActivity;
import com.welnonia.miqarerx.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher's intent opens the splash, which after its second shows sign-in. With
 * -Dstart.as=DOCTOR (a LoginCredentials name) it then signs in as that user. It prints the screen
 * reached and saves a picture of it in target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void start() throws Exception {
        // The intent is resolved from the package's own launcher entry rather than built by hand,
        // so the test checks that the manifest still declares a launchable activity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = start(SplashActivity.class, launcher);
        // One second of main-looper time is enough to pass the splash's delay, so the sign-in
        // start is already queued when `next` looks for it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Activity screen = next(splash, SignInActivity.class);

        String as = System.getProperty("start.as", "");
        if (!as.isEmpty()) {
            // `valueOf` throws IllegalArgumentException for a name that is not a constant, so a
            // mistyped property fails the test here, before any typing.
            LoginCredentials user = LoginCredentials.valueOf(as);
            type(screen, R.id.edit_login, user.login);
            type(screen, R.id.edit_password, user.password);
            click(screen, R.id.btn_login);
            Activity signIn = screen;
            // Signing in finishes asynchronously, so the test polls until the sign-in activity has
            // started its successor.
            waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
            Intent intent = shadowOf(signIn).peekNextStartedActivity();
            // The target class comes from the started intent, so any role's home screen can be
            // reached; `asSubclass` throws ClassCastException if that class is not an Activity.
            screen = next(signIn, Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
        }
        save(screen);
        // With no property the screen must still be sign-in; with one, it must be any other
        // screen.
        assertEquals(as.isEmpty(), screen instanceof SignInActivity);
    }

    private static void save(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; `createBitmap` throws if either
        // dimension is zero, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist there.
        File file = new File("target/start-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + ", picture: " + file.getAbsolutePath());
    }
}
