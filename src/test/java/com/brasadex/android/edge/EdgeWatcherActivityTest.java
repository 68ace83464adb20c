package com.brasadex.android.edge;

import static com.brasadex.android.edge.TestApps.card;
import static com.brasadex.android.edge.TestApps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.brasadex.android.edge.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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
        Robolectric.buildService(EdgeService.class).create();
        EdgeWatcherActivity activity = watcher("android.intent.action.ASSIST");
        idle();
        assertNotNull(card());
        activity.onBackPressed();
        idle();
        assertNull(card());
        assertTrue(activity.isFinishing());
    }

    private void rate(int button) {
        watcher("com.brasadex.android.edge.action.RATE_DIALOG");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void rateDialogButtons() {
        Robolectric.buildService(EdgeService.class).create();
        rate(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, prefs.getInt("pref_rate_dialog_counter", 0));
        rate(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(-1, prefs.getInt("pref_rate_dialog_counter", 0));

        prefs.edit().putInt("pref_rate_dialog_counter", 0).commit();
        EdgeWatcherActivity activity = watcher("com.brasadex.android.edge.action.RATE_DIALOG");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse(app.getString(R.string.play_url) + app.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(-1, prefs.getInt("pref_rate_dialog_counter", 0));
    }

    @Test
    public void cameraPermissionStopsAndRestartsService() {
        EdgeWatcherActivity activity = watcher("com.brasadex.android.edge.action.CAMERA_PERMISSION");
        assertEquals(EdgeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(EdgeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotAsksForScreenCapture() {
        // Robolectric has no media projection to answer with, so the capture itself is not run here
        EdgeWatcherActivity activity = watcher("com.brasadex.android.edge.action.SCREENSHOT");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(28, request.requestCode);
        assertEquals(((android.media.projection.MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent().getComponent(), request.intent.getComponent());
    }
}
