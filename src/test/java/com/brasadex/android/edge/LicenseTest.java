/*
 * Covers the licence check. Binds for the licensing intent are routed to a local stub, or that
 * action is marked unbindable, and a check is then triggered by a watcher message or a service
 * start. Outcomes appear as a started watcher intent with action CHECK_LICENSE and a RETRY extra,
 * which dialog() opens as the watcher's alert, and as the service stopping itself. The last case
 * drives LicenseChecker directly against a server that echoes a chosen response code.
 */
package com.brasadex.android.edge;

import static com.brasadex.android.edge.TestApps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.android.vending.licensing.RefusingLicensingService;
import com.brasadex.android.edge.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * The bind intent for the licensing server; route() and declareActionUnbindable key on it.
     */
    private static final Intent LICENSING = new Intent("com.android.vending.licensing.ILicensingService")
            .setPackage("com.android.vending");
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void route(LicensingService.Stub server) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(LICENSING,
                new ComponentName("com.android.vending", "LicensingService"), server);
    }

    /**
     * Sends the retry action, the same broadcast the watcher's Retry button sends.
     */
    private void retry() {
        app.sendBroadcast(new Intent("com.brasadex.android.edge.message.MESSAGE_FROM_WATCHER")
                .putExtra("action", "com.brasadex.android.edge.action.RETRY_CHECK_LICENSE"));
        idle();
    }

    private Intent nextWatcher() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.brasadex.android.edge.action.CHECK_LICENSE", intent.getAction());
        return intent;
    }

    /**
     * Set by dialog(), so a test can read what the last watcher started.
     */
    private EdgeWatcherActivity watcher;

    private AlertDialog dialog(Intent intent) {
        watcher = Robolectric.buildActivity(EdgeWatcherActivity.class, intent).setup().get();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void retryAsksTheServerWhichRefuses() {
        route(new RefusingLicensingService());
        ServiceController<EdgeService> service = Robolectric.buildService(EdgeService.class).create();
        retry();
        // A refusing server yields RETRY 0, and the service stops itself.
        assertEquals(0, nextWatcher().getIntExtra("RETRY", -1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void unbindableServerAdvisesRetry() {
        shadowOf(app).declareActionUnbindable(LICENSING.getAction());
        Robolectric.buildService(EdgeService.class).create();
        retry();
        Intent request = nextWatcher();
        // An unbindable server yields RETRY 1, and the dialog then offers Retry as its positive
        // button.
        assertEquals(1, request.getIntExtra("RETRY", -1));

        AlertDialog dialog = dialog(request);
        assertEquals(app.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        final List<String> actions = new ArrayList<>();
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra("action"));
            }
        }, new android.content.IntentFilter("com.brasadex.android.edge.message.MESSAGE_FROM_WATCHER"), Context.RECEIVER_NOT_EXPORTED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Clicking Retry broadcasts exactly one RETRY_CHECK_LICENSE message.
        assertEquals(Arrays.asList("com.brasadex.android.edge.action.RETRY_CHECK_LICENSE"), actions);
    }

    @Test
    public void freeEditionGatesOpenGetProDialog() {
        // Six recent apps triggers the get-pro dialog (RETRY 0) on start, with no licensing server
        // routed.
        TestApps.prefs().edit()
                .putInt("pref_recent_apps", 6).commit();
        ServiceController<EdgeService> service = Robolectric.buildService(EdgeService.class).create();
        idle();
        Intent request = nextWatcher();
        assertEquals(0, request.getIntExtra("RETRY", -1));

        AlertDialog dialog = dialog(request);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Positive opens the pro_url address from the watcher.
        assertEquals(Uri.parse(app.getString(R.string.pro_url)), shadowOf(watcher).getNextStartedActivity().getData());

        service = Robolectric.buildService(EdgeService.class).create();
        idle();
        dialog = dialog(nextWatcher());
        // Negative on the second service's dialog makes that service stop itself.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bothSidesIsAProFeature() {
        TestApps.prefs().edit()
                .putString("pref_active_side", "2").commit();
        Robolectric.buildService(EdgeService.class).create();
        // Both strips are added before the check runs, and the check then reports RETRY 0.
        assertEquals(2, TestApps.windows().size());
        idle();
        assertEquals(0, nextWatcher().getIntExtra("RETRY", -1));
    }

    @Test
    public void responseCodesMapToResults() {
        final int[] code = new int[1];
        route(new LicensingService.Stub() {
            @Override
            public void checkLicense(long nonce, String packageName, LicenseResultListener listener) throws android.os.RemoteException {
                // Echoes the current code with signed data "nonce|package" and a fixed signature
                // string.
                listener.onLicenseResult(code[0], nonce + "|" + packageName, "c2lnbmF0dXJl");
            }
        });
        final List<String> results = new ArrayList<>();
        LicenseListener listener = new LicenseListener() {
            @Override
            public void onStart(int requestId) {
            }

            @Override
            public void onLicenseResult(int responseCode) {
                results.add("result " + responseCode);
            }

            @Override
            public void onFailure(int responseCode) {
                results.add("failure " + responseCode);
            }
        };
        LicenseChecker checker = new LicenseChecker(app, new LicenseClient(app,
                new LicenseConfig(new byte[20], app.getPackageName(), "device")), "BASE64_PUBLIC_KEY_PLACEHOLDER");
        // Codes are checked one at a time. In the expected list, 0x0, 0x2 and 0x1 each give result
        // 561, and 0x4, 0x5 and 0x101 give result 291. 0x3, 0x102 and 0x103 reach onFailure
        // unchanged as 3, 258 and 259.
        int[] codes = {0x0, 0x2, 0x1, 0x4, 0x5, 0x101, 0x3, 0x102, 0x103};
        for (int c : codes) {
            code[0] = c;
            checker.checkAccess(listener);
            // idle() lets the bind, the call and its answer finish before the next code is set.
            idle();
        }
        // an answer that does not verify against the key is no licence
        assertEquals(Arrays.asList("result 561", "result 561", "result 561", "result 291", "result 291", "result 291",
                "failure 3", "failure 258", "failure 259"), results);
    }
}
