/*
 * Starts EdgeWatcherActivity with different intent actions and checks the outcome. The cases are
 * opening and closing a running EdgeService's card, the rate dialog's three buttons, the camera
 * permission round trip, and screen capture. watcher() takes the activity through create, start
 * and resume, so any dialog or request made in those steps is visible when it returns. System
 * answers are fed in through the activity shadow's receiveResult or by calling
 * onRequestPermissionsResult directly.
 */
package com.brasadex.android.edge;

import static com.brasadex.android.edge.TestApps.card;
import static com.brasadex.android.edge.TestApps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.Surface;

import com.brasadex.android.edge.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EdgeWatcherActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = TestApps.prefs();
    }

    private EdgeWatcherActivity watcher(String action) {
        return Robolectric.buildActivity(EdgeWatcherActivity.class, new Intent(action)).setup().get();
    }

    @Test
    public void assistOpensCardAndBackClosesIt() {
        // A service is created first, so the assist action has a card to open.
        Robolectric.buildService(EdgeService.class).create();
        EdgeWatcherActivity activity = watcher("android.intent.action.ASSIST");
        idle();
        assertNotNull(card());
        // a second assist while the card is open keeps that card
        watcher("android.intent.action.ASSIST");
        idle();
        // Exactly one window is the card, so the second assist added no other.
        assertEquals(1, TestApps.windows().stream().filter(window -> window == card()).count());
        // Back closes the card and finishes the watcher.
        activity.onBackPressed();
        idle();
        assertNull(card());
        assertTrue(activity.isFinishing());
    }

    /**
     * Each call starts a fresh watcher with the rate action and clicks one button of the dialog it
     * shows.
     */
    private void rate(int button) {
        watcher("com.brasadex.android.edge.action.RATE_DIALOG");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void rateDialogButtons() {
        Robolectric.buildService(EdgeService.class).create();
        rate(DialogInterface.BUTTON_NEGATIVE);
        // Negative leaves the counter at 0, while neutral sets it to -1.
        assertEquals(0, prefs.getInt("pref_rate_dialog_counter", 0));
        rate(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(-1, prefs.getInt("pref_rate_dialog_counter", 0));

        prefs.edit().putInt("pref_rate_dialog_counter", 0).commit();
        EdgeWatcherActivity activity = watcher("com.brasadex.android.edge.action.RATE_DIALOG");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Positive opens the play_url string with the package name appended, and also sets the
        // counter to -1.
        assertEquals(Uri.parse(app.getString(R.string.play_url) + app.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(-1, prefs.getInt("pref_rate_dialog_counter", 0));
    }

    @Test
    public void cameraPermissionStopsAndRestartsService() {
        EdgeWatcherActivity activity = watcher("com.brasadex.android.edge.action.CAMERA_PERMISSION");
        // The service is stopped as soon as the watcher is set up, before any answer arrives.
        assertEquals(EdgeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // Request code 100 ties the answer to the camera request; a grant restarts the service and
        // finishes the watcher.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(EdgeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declinedScreenshotEndsTheWatcher() {
        EdgeWatcherActivity activity = watcher("com.brasadex.android.edge.action.SCREENSHOT");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled capture result finishes the activity without saving anything.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotCapturesAndSavesThePngAndOpensIt() throws Exception {
        EdgeWatcherActivity activity = watcher("com.brasadex.android.edge.action.SCREENSHOT");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The capture intent is started for a result with request code 28, and its component
        // matches the projection manager's own capture intent.
        assertEquals(28, request.requestCode);
        assertEquals(((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent().getComponent(), request.intent.getComponent());

        // the host's part: the projection service hands back its token, and the display draws a frame
        Binder token = new Binder();
        // The extra key is the one the projection manager reads the projection binder from.
        token.attachInterface(new IMediaProjection.Default(), IMediaProjection.class.getName());
        Bundle answer = new Bundle();
        answer.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(answer));
        // The activity's private virtualDisplay field is read reflectively so a frame can be drawn
        // into its surface.
        Surface surface = ((VirtualDisplay) ReflectionHelpers.getField(activity, "virtualDisplay")).getSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        // green, which reads the same whichever order the host keeps red and blue in
        canvas.drawColor(Color.GREEN);
        surface.unlockCanvasAndPost(canvas);
        idle();

        // Saved files are named "screenshot", eight digits, an underscore, six digits and ".png".
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("screenshot\\d{8}_\\d{6}\\.png"));
        assertEquals(1, saved.length);
        byte[] bytes = Files.readAllBytes(saved[0].toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The PNG has the full screen size, and its corner pixel is the drawn green.
        assertEquals(QuickSettingsActions.getScreenWidth(app), png.getWidth());
        assertEquals(QuickSettingsActions.getScreenHeight(app), png.getHeight());
        assertEquals(Color.GREEN, png.getPixel(0, 0));
        Intent view = shadowOf(activity).getNextStartedActivity();
        // After saving, the watcher opens the file itself with ACTION_VIEW and then finishes.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved[0]), view.getData());
        assertTrue(activity.isFinishing());
    }
}
