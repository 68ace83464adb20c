/*
 * Checks SettingsActivity together with EdgeService, BootReceiver and DrawerActivity under
 * Robolectric. host creates the service and registers its binder so that the activity's
 * bindService reaches it; settings then creates the activity, checks it started EdgeService and
 * drains the main looper. Tests act on the overlay windows the service adds and on the shared
 * preferences file, both found through TestApps, covering restart after a preference change, the
 * edit mode a chooser's result opens, the report of the edge's first use, start on boot and the
 * app drawer.
 */
package com.brasadex.android.edge;

import static com.brasadex.android.edge.TestApps.card;
import static com.brasadex.android.edge.TestApps.idle;
import static com.brasadex.android.edge.TestApps.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brasadex.android.edge.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = TestApps.prefs();
    }

    // The host's part: create the service that the activity starts, and hand its binder to the bind.
    private ServiceController<EdgeService> service;

    /**
     * Must run before the activity is built, since the shadow answers bindService only for a
     * component whose binder is already registered; the controller is kept so a test can destroy
     * this instance later.
     */
    private void host() {
        Intent intent = new Intent(app, EdgeService.class);
        service = Robolectric.buildService(EdgeService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
    }

    private SettingsActivity settings() {
        host();
        // The service is started during create alone, as the check right after it shows.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).create().get();
        assertEquals(EdgeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Delivers the bind queued on the main looper, after which EdgeService.clientMessenger is
        // set.
        idle();
        return activity;
    }

    @Test
    public void startsAndBindsTheServiceAsItsClient() {
        settings();
        // Exactly one connection is bound, and the service holds the activity's messenger.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNotNull(EdgeService.clientMessenger);
    }

    @Test
    public void changedPreferenceRestartsTheServiceWithIt() {
        SettingsActivity activity = settings();
        // a choice among fixed sizes, so that it is never saved empty
        ((ListPreference) activity.findPreference(app.getString(R.string.pref_text_size))).setValue("20");
        // Changing a preference stops the running service; the test destroys that instance itself
        // and creates a new one from the intent the activity started next.
        assertEquals(EdgeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Robolectric.buildService(EdgeService.class, shadowOf(app).getNextStartedService()).create();
        idle();
        // A single window means the destroyed instance's strip is gone and the new one added its
        // own.
        assertEquals(1, windows().size());
        View strip = windows().get(0);
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 235, 0));
        idle();
        // The card's time text must be 20 sp in pixels for these display metrics, which shows the
        // new service read the changed size; 0.01 allows for float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, app.getResources().getDisplayMetrics()),
                ((TextView) card().findViewById(R.id.time_text)).getTextSize(), 0.01f);
    }

    @Test
    public void rearrangeResultOpensCardInEditModeAndFirstUseShowsRearrange() {
        // One installed app, saved as the only favorite in the colon-separated form the set uses.
        TestApps.install("com.example.a", "A");
        prefs.edit().putStringSet("pref_favorites_set", new java.util.HashSet<>(java.util.Arrays.asList("com.example.a:A:0:0"))).commit();
        SettingsActivity activity = settings();
        // Preference 0 is the favorites entry, and clicking it starts ChooseFavoritesActivity for
        // a result.
        Preference favorites = activity.getPreferenceScreen().getPreference(0);
        activity.onPreferenceTreeClick(activity.getPreferenceScreen(), favorites);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseFavoritesActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // Delivering the result with code 16 and no data opens the card with its done button
        // visible; pressing done closes the card window.
        shadowOf(activity).receiveResult(chooser.intent, 16, null);
        idle();
        assertEquals(View.VISIBLE, card().findViewById(R.id.btn_done).getVisibility());
        card().findViewById(R.id.btn_done).performClick();
        idle();
        assertNull(card());

        // the first use of the edge is done: the service tells the settings screen
        View strip = windows().get(0);
        // A down then an up on the strip counts as using the edge, which clears the first-run flag
        // and makes the favorites chooser show its rearrange control.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 235, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 235, 0));
        idle();
        // The default of true means the assert fails if the key was never written at all.
        assertFalse(prefs.getBoolean("pref_first_run_activity", true));
        assertEquals(View.VISIBLE, Robolectric.buildActivity(ChooseFavoritesActivity.class).setup().get()
                .findViewById(R.id.rearrange).getVisibility());
    }

    @Test
    public void firstUseWithNoScreenBoundThenRearrangeTilesChosenSince() {
        // a new process: the edge is first used, with no tiles chosen, before any settings screen binds
        EdgeService.clientMessenger = null;
        // Only host runs here, so the service is up with no bound client when the strip is used.
        host();
        View strip = windows().get(0);
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 235, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 235, 0));
        idle();
        // The tile is saved after the first use, so the check below shows that a settings screen
        // created later still gets rearrange shown in the quick settings chooser.
        prefs.edit().putStringSet("pref_quick_settings_set", new java.util.HashSet<>(java.util.Arrays.asList("Wi-Fi:ic_qs_wifi_on:0"))).commit();

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).create().get();
        idle();
        assertEquals(View.VISIBLE, Robolectric.buildActivity(ChooseQuickSettingsActivity.class).setup().get()
                .findViewById(R.id.rearrange).getVisibility());
        // Preference 1 is the quick settings entry; after its chooser result the card opens with
        // the tile scroll shown and one tile, the one saved above.
        activity.onPreferenceTreeClick(activity.getPreferenceScreen(), activity.getPreferenceScreen().getPreference(1));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseQuickSettingsActivity.class.getName(), chooser.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(chooser.intent, 16, null);
        idle();
        assertEquals(View.VISIBLE, card().findViewById(R.id.quick_settings_scroll).getVisibility());
        assertEquals(1, ((android.view.ViewGroup) card().findViewById(R.id.quick_settings)).getChildCount());
    }

    @Test
    public void bootStartsServiceUnlessTurnedOff() {
        // With no saved value the receiver starts EdgeService; once pref_start_on_boot is false it
        // starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(EdgeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        prefs.edit().putBoolean("pref_start_on_boot", false).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void drawerListsAppsAndLaunchesOne() {
        TestApps.install("com.example.b", "B");
        TestApps.install("com.example.a", "A");
        // A comes first although B was installed first, and the adapter holds 3 entries for the 2
        // installed here.
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        android.widget.GridView grid = (android.widget.GridView) drawer.findViewById(R.id.gridview);
        assertEquals("A", ((AppEntry) grid.getAdapter().getItem(0)).label);
        assertEquals(3, grid.getAdapter().getCount());
        // Clicking position 1 launches B's launcher activity and finishes the drawer.
        grid.performItemClick(null, 1, 1);
        assertEquals(new ComponentName("com.example.b", "com.example.b.Main"),
                shadowOf(drawer).getNextStartedActivity().getComponent());
        assertTrue(drawer.isFinishing());
    }
}
