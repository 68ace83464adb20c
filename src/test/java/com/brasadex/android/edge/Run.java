/*
 * Saves a choice of four quick settings, creates EdgeService and registers its binder for
 * bindService, then launches SettingsActivity so that it starts and binds that service. After
 * draining the main looper it prints the started service and whether EdgeService.clientMessenger
 * is set, draws the settings window to a PNG, touches the first window the window manager holds
 * and, if the card opened, draws it too. picture renders a view at its laid-out size over a dark
 * gray fill and writes it under target/run.
 */
package com.brasadex.android.edge;

import static com.brasadex.android.edge.TestApps.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Starts the app under Robolectric as Android would, and writes pictures of what it shows to
 * target/run/. Not a test: the test run leaves it out; the README's Run section starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Run {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what a user chose before: four quick settings
        TestApps.prefs().edit()
                .putStringSet("pref_quick_settings_set", new LinkedHashSet<>(Arrays.asList("Wi-Fi:ic_qs_wifi_on:0",
                        "Bluetooth:ic_qs_bluetooth_on:1", "Sound:ic_qs_ring_vibrate:2", "Flashlight:ic_qs_flash_off:3")))
                .commit();

        // The host's part: the service that the settings screen starts, bound to it.
        Intent serviceIntent = new Intent(app, EdgeService.class);
        // The service must exist and its binder be registered before the activity is built,
        // because the shadow answers the activity's bindService with the binder registered for
        // that component.
        EdgeService service = Robolectric.buildService(EdgeService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(serviceIntent.getComponent(), service.onBind(serviceIntent));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the queued main-looper work, such as delivering the bind, before the started
        // service and the messenger are read.
        idle();
        System.out.println("Launched SettingsActivity; it started " + shadowOf(app).getNextStartedService().getComponent().getShortClassName()
                + " and is bound to it: " + (EdgeService.clientMessenger != null));
        picture(settings.getWindow().getDecorView(), "settings.png");

        // The first window is taken as the strip; the down event lands at x 5, y 235 in its
        // coordinates.
        View strip = TestApps.windows().get(0);
        strip.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 235, 0));
        // Lets 500 ms pass so that work the touch posted with a delay is due when idle runs.
        SystemClock.sleep(500);
        idle();
        // card() is null while no window holds the card, so the second picture is written only if
        // the touch opened it.
        if (TestApps.card() != null) {
            System.out.println("Touched the left strip: the card is open");
            picture(TestApps.card(), "card.png");
        }
    }

    private static void picture(View view, String name) throws Exception {
        // A view not yet laid out has a width or height of 0, which createBitmap rejects, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // the dimmed screen behind the window
        canvas.drawColor(Color.DKGRAY);
        // The gray fill shows wherever the view is transparent.
        view.draw(canvas);
        File file = new File("target/run", name);
        // Creates target/run on first use; opening the stream would fail without it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
