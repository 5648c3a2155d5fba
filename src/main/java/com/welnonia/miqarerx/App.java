/*
 * Application subclass that owns one static instance of each service manager and a shared event
 * bus, and runs the managers through a start-up and a shut-down hook. On creation it records
 * itself, starts crash reporting, subscribes to the bus and starts the managers in array order. A
 * sign-out completion event shuts every manager down and then starts them all again, so the
 * managers are reset without restarting the process.
 */
package com.welnonia.miqarerx;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.welnonia.miqarerx.events.SignOutCompleteEvent;
import com.welnonia.miqarerx.managers.Api;
import com.welnonia.miqarerx.managers.Content;
import com.welnonia.miqarerx.managers.Media;
import com.welnonia.miqarerx.managers.Push;
import com.welnonia.miqarerx.managers.Storage;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

public class App extends Application {

    // Static

    public static final String GOOGLE_PROJECT_ID = "GOOGLE_PROJECT_ID_PLACEHOLDER";

    public static final Api api = new Api();
    public static final Storage storage = new Storage();
    public static final Content content = new Content();
    public static final Media media = new Media();
    public static final EventBus event = new EventBus();
    public static final Push push = new Push();

    private static App instance;

    // Application

    private static final Manager[] managers = new Manager[]{
        api,
        storage,
        content,
        media,
        push
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the managers start, so getInstance already returns this object while they
        // run.
        instance = this;

        Fabric.with(this, new Crashlytics());

        event.register(this);

        startup();
    }

    /**
     * Shutdown runs before startup, so each manager drops its old state before it is built again.
     */
    public void onEvent(final SignOutCompleteEvent event) {
        shutdown();
        startup();
    }

    /**
     * The array order decides the order in which the managers start and stop.
     */
    private void startup() {
        for (int i = 0; i < managers.length; i++)
            managers[i].onStartup(this);
    }

    private void shutdown() {
        for (int i = 0; i < managers.length; i++)
            managers[i].onShutdown(this);
    }

    public static App getInstance() {
        return instance;
    }

    // Nested

    public static abstract class Manager {

        protected abstract void onStartup(
            Context context);
        protected abstract void onShutdown(
            Context context);
    }
}
