/*
 * Drives QuickSettingsActions.handleTileClick with views tagged by a QuickSetting whose name is a
 * tile's string, and checks each tile's effect through Robolectric shadows: the Bluetooth adapter,
 * the ringer mode, Settings.System values, toasts, started activities, the static flashlightOn
 * flag and the root shell log. click builds the tagged view, nextAction takes the next started
 * activity's action, writeSettings sets the app-op that governs writing system settings, and
 * system reads back an int system setting. Each test sets the state a tile depends on first, then
 * clicks and asserts.
 */
package com.brasadex.android.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.brasadex.android.edge.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsActionsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Only name is set on the tile, so the tiles tested here are told apart by that text alone;
     * the view is just a carrier for the QuickSetting in its tag.
     */
    private void click(int name) {
        QuickSetting tile = new QuickSetting();
        tile.name = app.getString(name);
        View view = new View(app);
        view.setTag(tile);
        QuickSettingsActions.handleTileClick(view, app);
    }

    /**
     * Each call takes the intent off the shadow's queue, and null once none is left, which the
     * tests use to assert that a tile started no activity.
     */
    private String nextAction() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getAction();
    }

    /**
     * MODE_ALLOWED lets the brightness and auto-rotate tiles write Settings.System; MODE_ERRORED
     * makes the auto-rotate tile refuse, as autoRotateNeedsWriteSettings shows.
     */
    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Throws SettingNotFoundException if the setting was never written, so a tile that wrote
     * nothing fails the test instead of yielding a default.
     */
    private int system(String name) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(app.getContentResolver(), name);
    }

    @Test
    public void bluetoothToggles() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Comparing with the state before the click makes the test hold whichever state the shadow
        // adapter starts in.
        boolean before = bluetooth.isEnabled();
        click(R.string.qs_bluetooth);
        assertEquals(!before, bluetooth.isEnabled());
    }

    @Test
    public void soundCycle() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // From normal one click gives vibrate and a second gives normal again; from silent one
        // click goes straight to normal, so silent is never reached by clicking from normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        click(R.string.qs_sound);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        click(R.string.qs_sound);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        click(R.string.qs_sound);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void brightnessCycle() throws Exception {
        // Writing is allowed first because this tile changes Settings.System. From automatic mode
        // the clicks step through manual at 75, then 165, then 255, then back to automatic.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        click(R.string.qs_brightness);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(75, system(Settings.System.SCREEN_BRIGHTNESS));
        click(R.string.qs_brightness);
        assertEquals(165, system(Settings.System.SCREEN_BRIGHTNESS));
        click(R.string.qs_brightness);
        assertEquals(255, system(Settings.System.SCREEN_BRIGHTNESS));
        // The fourth click's brightness value is not checked, only that the mode returned to
        // automatic.
        click(R.string.qs_brightness);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void autoRotateNeedsWriteSettings() throws Exception {
        // Rotation starts off. With the op errored the click leaves it at 0, shows a toast
        // mentioning permission and opens the system screen for granting write-settings access.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        writeSettings(AppOpsManager.MODE_ERRORED);
        click(R.string.qs_autorotate);
        assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("permission"));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextAction());

        // Once the op is allowed, the same click turns rotation on.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        click(R.string.qs_autorotate);
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void flashlightNeedsCameraThenToggles() {
        // No CAMERA permission is granted yet, so the click only toasts and starts the app's
        // CAMERA_PERMISSION action instead of touching the camera.
        click(R.string.qs_flashlight);
        assertEquals(app.getString(R.string.edge_needs_camera_permission), ShadowToast.getTextOfLatestToast());
        assertEquals("com.brasadex.android.edge.action.CAMERA_PERMISSION", nextAction());

        // With both the permission and the flash feature present, each click flips the static
        // flashlightOn flag.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        click(R.string.qs_flashlight);
        assertTrue(QuickSettingsActions.flashlightOn);
        click(R.string.qs_flashlight);
        assertFalse(QuickSettingsActions.flashlightOn);
    }

    // the camera while another app holds it: it does not open
    @Implements(Camera.class)
    public static class BusyCamera {
        /**
         * Any Camera.open the flashlight tile tries throws, so the test passes only if the tile
         * catches the failure inside the click.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void flashlightStaysOffWhileTheCameraIsBusy() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        click(R.string.qs_flashlight);
        assertFalse(QuickSettingsActions.flashlightOn);
    }

    @Test
    public void settingsScreensNotificationsAndScreenshot() {
        // Location and NFC open system settings screens, the screenshot tile starts the app's
        // SCREENSHOT action, and expanding notifications starts no activity.
        click(R.string.qs_location);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextAction());
        click(R.string.qs_nfc);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextAction());
        click(R.string.qs_screenshot);
        assertEquals("com.brasadex.android.edge.action.SCREENSHOT", nextAction());
        click(R.string.qs_expand_notifications);
        assertNull(nextAction());
    }

    @Test
    public void rootTilesWriteTheirCommandsToTheRootShell() throws Exception {
        // The log is emptied first so the final read holds only this test's commands.
        TestApps.clearRootShellLog();
        // Airplane mode starts off and data connected, which is why the expected log turns
        // airplane mode on and disables data.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_CONNECTED);
        int[] tiles = {R.string.qs_airplane_mode, R.string.qs_power, R.string.qs_back, R.string.qs_menu,
                R.string.qs_search, R.string.qs_mobile_data};
        // Clicks go in array order and the expected log lists each tile's command in that same
        // order, the airplane tile writing two lines; none of them starts an activity.
        for (int tile : tiles) click(tile);
        assertNull(nextAction());
        // rootShellLog polls until the log ends with the data command, the last one expected,
        // because the commands reach the file on their own time.
        assertEquals("settings put global airplane_mode_on 1\n"
                + "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true\n"
                + "input keyevent 26\ninput keyevent 4\ninput keyevent 82\ninput keyevent 84\n"
                + "svc data disable\n", TestApps.rootShellLog("svc data disable\n"));
    }

    @Test
    public void freeEditionIsFree() {
        // This build's R class lives in the free package, and getEdition reports 0 for it.
        assertEquals(0, QuickSettingsActions.getEdition(app));
    }
}
