/*
 * Static helpers behind the launcher's quick-settings tiles, plus screen-size, density and
 * slide-animation utilities. handleTileClick reads the tapped view's QuickSetting tag, matches its
 * name against localized strings and routes to one action. Actions use platform APIs, reflection
 * on hidden framework members, or one long-lived su shell fed by runRootCommand. Flashlight state
 * (flashlightOn, camera, cameraParameters) and the su process sit in static fields, so they
 * persist across calls and are shared by every caller without synchronization.
 */
package com.brasadex.android.edge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.brasadex.android.edge.free.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

class QuickSettingsActions {

    /**
     * Torch state. It is true from a successful turn-on until the next turn-off in
     * toggleFlashlight, and it decides which direction the next tap goes.
     */
    static boolean flashlightOn = false;
    /**
     * Camera held open while the torch is lit. Turn-off releases it but leaves this reference in
     * place.
     */
    private static Camera camera;
    private static Camera.Parameters cameraParameters;
    /**
     * Off-screen preview target created at turn-on and held here while the preview runs.
     */
    private static SurfaceTexture previewTexture;

    /**
     * getEdition overwrites these three on every call with the last computed suffix and edition
     * strings.
     */
    private static String packageSuffix;
    private static String freeEditionId;
    private static String paidEditionId;

    private static final String TAG = QuickSettingsActions.class.getSimpleName();
    /**
     * A single su shell shared by all root commands. runRootCommand starts it lazily, and suOutput
     * writes to its standard input.
     */
    private static Process suProcess;
    private static DataOutputStream suOutput;

    // Setup some objects for toggling mobile data state
    private static Method setMobileDataMethod;
    /**
     * setMobileDataEnabled fills these reflection handles and looks them up again on every call
     * rather than reusing them.
     */
    private static Field serviceField;
    private static Object serviceObject;
    private static Class serviceClass;
    private static Class connectivityClass;

    /**
     * Returns the full physical display size in pixels from getRealSize, which includes system
     * decoration that getScreenSize leaves out.
     */
    static Point getRealScreenSize(Context context) {
        final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Returns null instead of throwing when Camera.open fails, for example when another app holds
     * the camera, so callers must check the result.
     */
    static Camera openCamera() {
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e) {
            Log.v(TAG, "Camera not available: " + e);
        }
        return c;
    }

    /**
     * Simulates a full press and release of a media key. The down event is stamped at uptime t and
     * the up event at t+2 ms. On KitKat and later both go through
     * AudioManager.dispatchMediaKeyEvent; earlier releases get two ordered ACTION_MEDIA_BUTTON
     * broadcasts carrying the same events.
     */
    static void sendMediaKey(Context context, int keyCode) {
        final long eventTime = SystemClock.uptimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            final KeyEvent keyEventDown = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
            am.dispatchMediaKeyEvent(keyEventDown);

            final KeyEvent keyEventUp = new KeyEvent(eventTime + 2, eventTime + 2, KeyEvent.ACTION_UP, keyCode, 0);
            am.dispatchMediaKeyEvent(keyEventUp);
        }
        else {
            final Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
            context.sendOrderedBroadcast(downIntent, null);

            final Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            KeyEvent upEvent = new KeyEvent(eventTime + 2, eventTime + 2, KeyEvent.ACTION_UP, keyCode, 0);
            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
            context.sendOrderedBroadcast(upIntent, null);
        }
    }

    /**
     * Flips mobile data based on the telephony data state. DATA_DISCONNECTED turns data on and
     * DATA_CONNECTED turns it off. Transitional states such as connecting or suspended match no
     * case and do nothing. Up to KitKat it uses the reflective setter; later releases go through
     * the su shell and the svc tool.
     */
    private static void toggleMobileData(Context context, View view) {
        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // get the mobile data state
        final int state = telephonyManager.getDataState();
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    setMobileDataEnabled(context, true);
                }
                else {
                    // The trailing newline is what makes the su shell execute the line.
                    runRootCommand("svc data enable\n");
                }
                break;
            case TelephonyManager.DATA_CONNECTED:
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    setMobileDataEnabled(context, false);
                }
                else {
                    runRootCommand("svc data disable\n");
                }
                break;
        }
    }

    /**
     * Fades the view in while sliding it up into place. It starts offset downward by the converted
     * distance and moves back by the same amount, ending at translation 0. distancePx goes through
     * dpToPx, so it is treated as dp: 20 at density 2.0 gives a 40 px start offset.
     */
    static void slideInVertical(Context context,
                                final View view,
                                final int distancePx,
                                long durationMs,
                                long startDelayMs)
    {
        view.setTranslationY(dpToPx(context, distancePx));
        view.setAlpha(0);
        view.animate()
                .translationYBy(dpToPx(context, -distancePx))
                .alpha(1)
                .setInterpolator(new DecelerateInterpolator(2f))
                .setDuration(durationMs)
                .setStartDelay(startDelayMs)
                .start();
    }

    /**
     * Reaches the connectivity service's setMobileDataEnabled through reflection. It reads
     * ConnectivityManager's private mService field, scans that object's declared methods by name
     * (the last match wins) and invokes the method. If the one-argument boolean call fails, it
     * retries with the package name as a leading argument to fit the other signature. Every caught
     * failure is only printed; nothing is reported to the caller.
     */
    static void setMobileDataEnabled(Context context, boolean enabled) {
        final ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            connectivityClass = Class.forName(connMgr.getClass().getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            serviceField = connectivityClass.getDeclaredField("mService");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // mService is not public, so without this call the get below throws
        // IllegalAccessException.
        serviceField.setAccessible(true);

        try {
            serviceObject = serviceField.get(connMgr);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        try {
            serviceClass = Class.forName(serviceObject.getClass().getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            for (Method method : serviceClass.getDeclaredMethods()) {
                if ("setMobileDataEnabled".equals(method.getName())) {
                    setMobileDataMethod = method;
                }
            }
            setMobileDataMethod.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            setMobileDataMethod.invoke(serviceObject, enabled);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                setMobileDataMethod.invoke(serviceObject, context.getPackageName(), enabled);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * The view's tag must be a QuickSetting. Its name is compared with strings loaded for the
     * current locale, so tile names must come from the same string resources. Names are checked in
     * order and the first match runs; a name that matches nothing does nothing.
     */
    static void handleTileClick(View view, Context context) {
        final Resources res = context.getResources();
        final String qsMobileData = res.getString(R.string.qs_mobile_data);
        final String qsWifi = res.getString(R.string.qs_wifi);
        final String qsBluetooth = res.getString(R.string.qs_bluetooth);
        final String qsSound = res.getString(R.string.qs_sound);
        final String qsAutoRotate = res.getString(R.string.qs_autorotate);
        final String qsFlashlight = res.getString(R.string.qs_flashlight);
        final String qsLocation = res.getString(R.string.qs_location);
        final String qsNfc = res.getString(R.string.qs_nfc);
        final String qsAutoBrightness = res.getString(R.string.qs_brightness);
        final String qsPower = res.getString(R.string.qs_power);
        final String qsBack = res.getString(R.string.qs_back);
        final String qsMenu = res.getString(R.string.qs_menu);
        final String qsSearch = res.getString(R.string.qs_search);
        final String qsNotifications = res.getString(R.string.qs_expand_notifications);
        final String qsAirplaneMode = res.getString(R.string.qs_airplane_mode);
        final String qsScreenshot = res.getString(R.string.qs_screenshot);

        final QuickSetting quickSetting = (QuickSetting) view.getTag();

        if (quickSetting.name.equals(qsMobileData)) {
            toggleMobileData(context, view);
        }
        else if (quickSetting.name.equals(qsWifi)) {
            toggleWifi(context, view);
        }
        else if (quickSetting.name.equals(qsBluetooth)) {
            toggleBluetooth(context, view);
        }
        else if (quickSetting.name.equals(qsAutoRotate)) {
            // Auto-rotate and auto-brightness write system settings, which from Android M on need
            // the user-granted write-settings permission. Without it, the user sees a message and
            // is sent to the grant screen instead.
            if(canWriteSettings(context)) {
                toggleAutoRotate(context, view);
            } else {
                Toast.makeText(context, "Edge Launcher needs permission to change settings", Toast.LENGTH_LONG).show();
                requestWriteSettingsPermission(context);
            }
        }
        else if (quickSetting.name.equals(qsFlashlight)) {
            toggleFlashlight(context, view);
        }
        else if (quickSetting.name.equals(qsLocation)) {

                openLocationSettings(context, view);
        }
        else if (quickSetting.name.equals(qsNfc)) {
                openNfcSettings(context, view);
        }
        else if (quickSetting.name.equals(qsSound)) {
            toggleRingerMode(context, view);
        }
        else if (quickSetting.name.equals(qsAutoBrightness)) {
            if(canWriteSettings(context)) {
                toggleAutoBrightness(context, view);
            } else {
                Toast.makeText(context, "Edge Launcher needs permission to change settings", Toast.LENGTH_LONG).show();
                requestWriteSettingsPermission(context);
            }
        }
        else if (quickSetting.name.equals(qsPower)) {
            // These four tiles inject a key code through the shell input tool, running in the root
            // shell.
            runRootCommand("input keyevent 26\n");
        }
        else if (quickSetting.name.equals(qsBack)) {
            runRootCommand("input keyevent 4\n");
        }
        else if (quickSetting.name.equals(qsMenu)) {
            runRootCommand("input keyevent 82\n");
        }
        else if (quickSetting.name.equals(qsSearch)) {
            runRootCommand("input keyevent 84\n");
        }
        else if (quickSetting.name.equals(qsNotifications)) {
            expandNotificationPanel(context);
        }
        else if (quickSetting.name.equals(qsScreenshot)) {
            takeScreenshot(context);
        }
        else if (quickSetting.name.equals(qsAirplaneMode)) {
            toggleAirplaneMode(context);
        }
    }

    /**
     * Starts su on first use and keeps that process for the rest of the class's life, so every
     * command goes to the same shell and shell state carries over between commands. Each command
     * must end with a newline to run. If exec fails, suProcess stays null and the next call tries
     * again; until then, commands are dropped without notice.
     */
    static void runRootCommand(String command) {
        if (suProcess == null) {
            try {
                suProcess = Runtime.getRuntime().exec("su");
                suOutput = new DataOutputStream(suProcess.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (suOutput != null) {
            try {
                suOutput.writeBytes(command);
                // Flushing pushes the bytes to the shell at once; otherwise the command could wait
                // in the stream buffer.
                suOutput.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the screen density to an icon edge length in pixels, with each upper bound inclusive.
     * For example, 320 dpi (DENSITY_XHIGH) returns 96, and 400 dpi falls in the next band and
     * returns 120. Densities below DENSITY_LOW match no band and get the default of 64.
     */
    static int getIconSizeForDensity(Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // LDPI = 48x48
        if (densityDpi >= DisplayMetrics.DENSITY_LOW && densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return 48;
        }
        // MDPI = 64x64
        else if (densityDpi > DisplayMetrics.DENSITY_MEDIUM && densityDpi <= DisplayMetrics.DENSITY_TV) {
            return 64;
        }
        // HDPI = 72x72
        else if (densityDpi > DisplayMetrics.DENSITY_TV && densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return 72;
        }
        // XHDPI = 96x96
        else if (densityDpi > DisplayMetrics.DENSITY_HIGH && densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            return 96;
        }
        // XXHDPI = 120x120
        else if (densityDpi > DisplayMetrics.DENSITY_XHIGH && densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return 120;
        }
        // XXXHDPI = 144x144
        else if (densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
            return 144;
        }
        return 64;
    }

    /**
     * Converts dp to pixels using the display density and truncates toward zero: 10 dp at density
     * 2.75 is 27.5, returned as 27.
     */
    static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    private static void toggleWifi(Context context, View view) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            wifi.setWifiEnabled(false);
        }
        else {
            wifi.setWifiEnabled(true);
        }
    }

    /**
     * Mirror of slideInVertical on the x axis. The view starts to the left of its place by the
     * converted distance and slides right to translation 0 while fading in.
     */
    static void slideInHorizontal(final Context context,
                                  final View view,
                                  final int distancePx,
                                  long durationMs,
                                  long startDelayMs)
    {
        view.setTranslationX(dpToPx(context, -distancePx));
        view.setAlpha(0);
        view.animate()
                .translationXBy(dpToPx(context, distancePx))
                .alpha(1)
                .setInterpolator(new DecelerateInterpolator(2f))
                .setDuration(durationMs)
                .setStartDelay(startDelayMs)
                .start();
    }

    /**
     * Returns the usable display size in pixels from getSize, which can be smaller than
     * getRealScreenSize because system decoration is excluded.
     */
    static Point getScreenSize(Context context) {
        final Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth. The resulting
     * NullPointerException is caught and printed, so the tap does nothing.
     */
    private static void toggleBluetooth(Context context, View view) {
        final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        try {
            if (bt.isEnabled()) {
                bt.disable();
            }
            else {
                bt.enable();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like slideInHorizontal, but the view enters from the right: it starts at plus the distance
     * and slides left to 0.
     */
    static void slideInHorizontalReverse(Context context,
                                         final View view,
                                         final int distancePx,
                                         long durationMs,
                                         long startDelayMs)
    {
        view.setTranslationX(dpToPx(context, distancePx));
        view.setAlpha(0);
        view.animate()
                .translationXBy(dpToPx(context, -distancePx))
                .alpha(1)
                .setInterpolator(new DecelerateInterpolator(2f))
                .setDuration(durationMs)
                .setStartDelay(startDelayMs)
                .start();
    }

    /**
     * Width comes from getScreenSize, so it excludes the decoration that getSize leaves out.
     */
    static int getScreenWidth(Context context) {
        return getScreenSize(context).x;
    }

    /**
     * Flips ACCELEROMETER_ROTATION between 0 and 1; any non-zero value counts as on and becomes 0.
     * If the setting is absent, the exception is printed and nothing changes.
     */
    private static void toggleAutoRotate(Context context, View view) {
        try {
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0) {
                Settings.System.putInt(
                        context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            }
            else {
                Settings.System.putInt(
                        context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the view down by the converted distance while fading it to alpha 0. When the
     * animation finishes, the view is moved to minus that distance, so it sits above its place,
     * invisible, ready for a slide-in from there.
     */
    static void slideOutVertical(Context context,
                                 final View view,
                                 final int distancePx,
                                 long durationMs,
                                 long startDelayMs)
    {
        view.animate()
                .translationYBy(dpToPx(context, distancePx))
                .alpha(0)
                .setInterpolator(new DecelerateInterpolator(2f))
                .setDuration(durationMs)
                .setStartDelay(startDelayMs)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setTranslationY(dpToPx(context, -distancePx));
                    }
                }).start();
    }

    static int getScreenHeight(Context context) {
        return getScreenSize(context).y;
    }

    /**
     * Normal goes to vibrate, and both vibrate and silent go back to normal, so silent is never
     * set here.
     */
    private static void toggleRingerMode(Context context, View view) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
        else if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        else {
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     * Starts the HOME category activity. FLAG_ACTIVITY_NEW_TASK is needed because the context may
     * not be an Activity.
     */
    static void goHome(Context context) {
        Intent startMain = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }

    /**
     * Steps brightness through a cycle: automatic, then manual at 75, then 165, then 255, then
     * automatic again. For example, manual at 100 falls in the band from 76 to 165 and becomes
     * 255. Manual at 200 switches back to automatic without changing the stored level.
     */
    private static void toggleAutoBrightness(Context context, View view) {
        // These defaults apply when a read fails, so a failed mode read is treated as automatic.
        int brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        // Used if the level read below fails. 165 falls in the band from 76 to 165, so a failed
        // read steps brightness to 255.
        int brightness = 165;

        try {
            brightnessMode = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // if brightness is in automatic mode, set the brightness to low
        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 75);
        }
        // if brightness is in manual mode, check its value
        else if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            try {
                brightness = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // Upper bounds are inclusive. A level of 0 or one above 255 matches no band and is
            // left as is.
            if (brightness > 0 && brightness <= 75) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 165);
            }
            else if (brightness > 75 && brightness <= 165) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 255);
            }
            else if (brightness > 165 && brightness <= 255) {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
        }
    }

    /**
     * Before Android M, the write-settings permission is granted at install, so only M and later
     * ask Settings.System.canWrite.
     */
    private static boolean canWriteSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }

    /**
     * Opens the system page for granting this package permission to modify system settings. The
     * package URI preselects this app.
     */
    private static void requestWriteSettingsPermission(Context context) {
        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        permissionIntent.setData(Uri.parse("package:" + context.getPackageName()));
        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(permissionIntent);
    }

    /**
     * Reads the current airplane setting directly, then writes the opposite through the root
     * shell. It then broadcasts AIRPLANE_MODE with the matching state extra so listeners learn of
     * the change. The setting is written first so it already holds the new value when listeners
     * are told.
     */
    static void toggleAirplaneMode(Context context) {
        try {
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) == 0) {
                runRootCommand("settings put global airplane_mode_on 1\n");
                runRootCommand("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true\n");
            }
            else  {
                runRootCommand("settings put global airplane_mode_on 0\n");
                runRootCommand("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false\n");
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
     */
    private static void openLocationSettings(Context context, View view) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Calls the hidden StatusBarManager through reflection on the statusbar system service. Jelly
     * Bean MR1 and later name the method expandNotificationsPanel, and older releases name it
     * expand. Any failure, such as a missing method or a failing call, is caught and printed.
     */
    static void expandNotificationPanel(Context context) {
        try {
            @SuppressWarnings("JavaReflectionMemberAccess")
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method method;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                method = statusBarManager.getMethod("expandNotificationsPanel");
            } else {
                method = statusBarManager.getMethod("expand");
            }
            method.invoke(statusBarService);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the general wireless settings action rather than an NFC-specific page.
     */
    private static void openNfcSettings(Context context, View view) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Hands off to EdgeWatcherActivity with the SCREENSHOT action; the capture itself is left to
     * that activity.
     */
    static void takeScreenshot(Context context) {
        final Intent i = new Intent(context, EdgeWatcherActivity.class);
        i.setAction("com.brasadex.android.edge.action.SCREENSHOT");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * The torch path runs only on Android M and later with CAMERA granted. Every other case,
     * including every release before M, shows a message and opens EdgeWatcherActivity with the
     * CAMERA_PERMISSION action. Without a flash unit, the tap does nothing. flashlightOn picks the
     * direction, so it must stay in step with whether camera is open.
     */
    private static void toggleFlashlight(Context context, View view) {
        final PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                if (flashlightOn == false) {
                    camera = QuickSettingsActions.openCamera();
                    // another app holds the camera: the torch stays off
                    if (camera == null) return;
                    cameraParameters = camera.getParameters();
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParameters);
                    // A throwaway texture gives the preview a target without any visible view,
                    // since startPreview needs one attached first. The IOException from attaching
                    // it is ignored.
                    previewTexture = new SurfaceTexture(0);
                    try {
                        camera.setPreviewTexture(previewTexture);
                    } catch (IOException ignored) { }
                    camera.startPreview();
                    flashlightOn = true;
                } else {
                    // Turn-off reuses the camera and parameters saved at turn-on. release frees
                    // the camera for other apps, while the static field still points at the
                    // released object.
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParameters);
                    camera.stopPreview();
                    camera.release();
                    flashlightOn = false;
                }
            }
        }
        else {
            Toast.makeText(
                    context,
                    context.getString(R.string.edge_needs_camera_permission),
                    Toast.LENGTH_LONG).show();
            final Intent i = new Intent(context, EdgeWatcherActivity.class);
            i.setAction("com.brasadex.android.edge.action.CAMERA_PERMISSION");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Check the package name to see if it's the free or paid edition.
     * Free edition is 0, paid edition is 1.
     * @return edition represented as 0 or 1
     */
    static int getEdition(Context context) {
        // The suffix is the last part of the package name: "free" in com.brasadex.android.edge.free.
        packageSuffix = context.getPackageName().substring(context.getPackageName().lastIndexOf('.') + 1);
        freeEditionId = context.getString(R.string.f);
        paidEditionId = context.getString(R.string.p);
        // The result is 1 only when the suffix equals the second resource string and not the
        // first; any other suffix, including an unknown one, returns 0.
        if (!packageSuffix.equals(freeEditionId) && packageSuffix.equals(paidEditionId)) {
            // paid edition!
            return 1;
        }
        return 0;
    }
}
