package com.galsavel.myflight;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.galsavel.myflight.Views.MainActivity;
import com.galsavel.myflight.Views.SplashActivity;
import com.galsavel.myflight.host.WebServer;
import com.galsavel.myflight.stubs.ReceiverStandIn;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part of starting the app, as a user opens it: the web-service stand-in on this machine
 * (myflight.server points at it), the receiver stand-in as a bonded device, storage and location granted, a
 * login account of the stand-in in the Login preference; then SplashActivity hands over to MainActivity.
 */
public class AppHarness {

    public static final String LOGIN = "demo.flight24";

    public static ReceiverStandIn receiver;

    /**
     * The activity start() made. recreate() and stop() act on it, and stop() clears it.
     */
    private static ActivityController<MainActivity> running;

    public static MainActivity start() throws Exception {
        WebServer.startForApp();
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers as the process starts; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // Each start is a new process, with new folders: the file provider reads its roots again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so it is opened by reflection and cleared for every test.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        MyFlight.preferences.putLogin(LOGIN);
        // As on a phone, the public Download folder lies inside the external storage (the FileProvider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        receiver = ReceiverStandIn.attach(app);

        // Everything above has to be in place before this line, because Splash starts from it.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Splash starts MainActivity with an intent; that intent is captured here. Fails after 10
        // s if Splash never moves on.
        Intent main = waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(splash).getNextStartedActivity();
            }
        }, 10000);
        // Main is built from Splash's own intent, so it gets the extras that Splash set.
        running = Robolectric.buildActivity(MainActivity.class, main).setup();
        return running.get();
    }

    /**
     * The system re-creates MainActivity, as after a rotation: the new one restores its screens and sheets
     * from the state the old one saved.
     */
    public static MainActivity recreate() {
        running.recreate();
        return running.get();
    }

    /**
     * The user leaves the app: MainActivity and its screens close, and with them their receiver links, which
     * would otherwise go on into the next test. Each test that starts the app calls it after.
     */
    public static void stop() {
        if (running != null) {
            try {
                // Same order as Android closing an activity.
                running.pause().stop().destroy();
            } catch (IllegalArgumentException e) {
                // Robolectric's media store refuses the file path that a screen recording registers as it ends.
            }
            // Cleared, so a second stop() does nothing; a recreate() after this fails on null.
            running = null;
        }
    }

    /** Lets the app run for a while: the main looper's clock moves on with real time, so background work and delays both go on. */
    public static void run(long millis) throws InterruptedException {
        // 50 ms steps. A millis of 0 runs no step, 30 runs one, and 120 runs three (150 ms).
        for (long t = 0; t < millis; t += 50) {
            // idleFor moves the looper's clock and runs due messages; the sleep lets background
            // threads run in real time alongside.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Runs the app until the condition gives a value (not null, not false), or fails after the time given. */
    public static <T> T waitFor(Callable<T> condition, long millis) throws Exception {
        // Checks before each step, so a condition already met returns without running the app.
        for (long t = 0; t < millis; t += 50) {
            T value = condition.call();
            // A Boolean condition passes only on true; any other non-null value ends the wait at
            // once.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            run(50);
        }
        throw new AssertionError("not reached in " + millis + " ms");
    }
}
