/*
 * Drives the chooser activities under Robolectric with fake installed apps and contacts. The tests
 * tap grid cells, then check which cells show as checked and what is saved to preferences. Async
 * tasks run inline and every chooser is idled after setup, so its lists are loaded before the
 * first tap. The helpers lay grids out at a fixed size so each cell exists as a child and can be
 * tapped or read by position. Tests cover tap-order saving, the free-edition caps and their
 * toasts, names holding colons, the Rearrange result, the pro link and the quick-settings list.
 */
package com.brasadex.android.edge;

import static com.brasadex.android.edge.TestApps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brasadex.android.edge.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChoosersTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = TestApps.prefs();
        // Runs AsyncTask work on the calling thread, so the choosers finish loading synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FakeContacts.register();
    }

    private static <T extends Activity> T open(Class<T> chooser) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // idling.
        T activity = Robolectric.buildActivity(chooser).setup().get();
        idle();
        return activity;
    }

    private static View cell(GridView grid, int position) {
        // An exact 320 by 4000 measure and layout makes the grid create its child cells. Since the
        // grid is never scrolled, getChildAt indexes from position 0. Measuring again on each call
        // picks up changes made by earlier taps.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 4000);
        return grid.getChildAt(position);
    }

    private static void tap(GridView grid, int position) {
        // Goes through the grid's item click listener with the laid-out cell, as a real tap would.
        grid.performItemClick(cell(grid, position), position, 0);
    }

    private static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            labels.add(((TextView) cell(grid, i).findViewById(R.id.label)).getText().toString());
        }
        return labels;
    }

    private static boolean checked(GridView grid, int position) {
        // A cell counts as checked when its check mark view is visible.
        return cell(grid, position).findViewById(R.id.check).getVisibility() == View.VISIBLE;
    }

    private static GridView page(Activity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            // Pages are told apart by their first item, which must exist: the contacts page holds
            // ContactEntry items. Page 1 asks for contacts and any other number asks for apps.
            boolean contacts = grid.getAdapter().getItem(0) instanceof ContactEntry;
            if (contacts == (page == 1)) return grid;
        }
        return null;
    }

    private void installApps(int count) {
        // Installs from the highest number down. The tests still expect App 1 before App 2, so the
        // order shown does not follow install order.
        for (int i = count; i > 0; i--) TestApps.install("com.example.app" + i, "App " + i);
    }

    @Test
    public void favoritesChooserSavesTappedOrderAndShowsItChecked() {
        installApps(2);
        // the contacts provider sorts them by name
        FakeContacts.add("Ann", "555 222 3333", true);
        FakeContacts.add("Zoe", "(555) 000-1111", true);
        ChooseFavoritesActivity activity = open(ChooseFavoritesActivity.class);
        GridView apps = page(activity, 0);
        GridView contacts = page(activity, 1);
        // The app list also holds this app itself, labelled Edge, after the installed ones.
        assertEquals(Arrays.asList("App 1", "App 2", "Edge"), labels(apps));
        // Tap trace: App 2 is picked first (index 0), then App 1 is picked and unpicked. Ann is
        // picked next (index 1) and App 1 again last (index 2). Unpicking frees the slot, so
        // indices follow the final pick order across both pages.
        tap(apps, 1);
        tap(apps, 0);
        tap(apps, 0);
        assertFalse(checked(apps, 0));
        tap(contacts, 0);
        tap(apps, 0);
        activity.findViewById(R.id.done).performClick();
        // Ann's number is saved as digits only, with "555 222 3333" becoming 5552223333. Contacts
        // end in type 1 and apps in type 0.
        assertEquals(new HashSet<>(Arrays.asList("com.example.app2:App 2:0:0", "Ann:5552223333:1:1",
                "com.example.app1:App 1:2:0")), prefs.getStringSet("pref_favorites_set", null));

        activity = open(ChooseFavoritesActivity.class);
        assertTrue(checked(page(activity, 0), 0) && checked(page(activity, 0), 1) && checked(page(activity, 1), 0));
        // Zoe, sorted after Ann, was never tapped, so her cell stays unchecked after reopening.
        assertFalse(checked(page(activity, 1), 1));
    }

    @Test
    public void freeEditionCaps() {
        installApps(6);
        for (String name : new String[] {"A", "B", "C", "D", "E", "F"}) FakeContacts.add(name, "1", true);
        ChooseFavoritesActivity favorites = open(ChooseFavoritesActivity.class);
        for (int page = 0; page < 2; page++) {
            // Six taps per page, one more than a page takes: cell 4 ends checked and cell 5 does
            // not, so each page accepts five.
            for (int i = 0; i < 6; i++) tap(page(favorites, page), i);
            assertTrue(checked(page(favorites, page), 4));
            assertFalse(checked(page(favorites, page), 5));
        }
        // Only the latest toast is checked, after both pages have hit their cap.
        assertEquals(Html.fromHtml(app.getString(R.string.favorites_pro)).toString(), ShadowToast.getTextOfLatestToast());

        for (Class<? extends Activity> chooser : Arrays.asList(ChooseFavoriteAppsActivity.class, EditAppIconsActivity.class)) {
            GridView grid = (GridView) open(chooser).findViewById(R.id.gridview);
            // Reset for each chooser, so a count of 1 shows that the refused sixth tap raised
            // exactly one toast.
            ShadowToast.reset();
            for (int i = 0; i < 6; i++) tap(grid, i);
            assertFalse(checked(grid, 5));
            assertEquals(1, ShadowToast.shownToastCount());
        }

        GridView tiles = (GridView) open(ChooseQuickSettingsActivity.class).findViewById(R.id.gridview);
        // Quick settings cap at four: the fifth tap leaves cell 4 unchecked and shows a message of
        // its own.
        for (int i = 0; i < 5; i++) tap(tiles, i);
        assertTrue(checked(tiles, 3));
        assertFalse(checked(tiles, 4));
        assertEquals(Html.fromHtml(app.getString(R.string.quick_settings_pro)).toString(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appsOnlyChoosersSaveTheirFormat() {
        installApps(2);
        for (Class<? extends Activity> chooser : Arrays.asList(ChooseFavoriteAppsActivity.class, EditAppIconsActivity.class)) {
            // Clearing first stops one chooser's saved list from checking cells in the next.
            prefs.edit().clear().commit();
            Activity activity = open(chooser);
            GridView grid = (GridView) activity.findViewById(R.id.gridview);
            tap(grid, 1);
            tap(grid, 0);
            activity.findViewById(R.id.done).performClick();
            // The apps-only screens save three fields with no trailing type. Tapping App 2 before
            // App 1 gives them indices 0 and 1.
            assertEquals(new HashSet<>(Arrays.asList("com.example.app2:App 2:0", "com.example.app1:App 1:1")),
                    prefs.getStringSet("pref_favorites_set", null));
            assertTrue(checked((GridView) open(chooser).findViewById(R.id.gridview), 1));
        }
    }

    @Test
    public void choosersReadNamesWithColons() {
        TestApps.install("com.example.clock", "Clock: World");
        FakeContacts.add("Dr: Ann", "1", true);
        // The label holds a colon, so the saved string splits into four pieces and must be joined
        // back to match the installed app.
        prefs.edit().putStringSet("pref_favorites_set", new HashSet<>(Arrays.asList("com.example.clock:Clock: World:0"))).commit();
        // the second reads the app list that the first one saved
        for (Class<? extends Activity> chooser : Arrays.asList(ChooseFavoriteAppsActivity.class, EditAppIconsActivity.class)) {
            assertTrue(checked((GridView) open(chooser).findViewById(R.id.gridview), 0));
        }
        prefs.edit().putStringSet("pref_favorites_set", new HashSet<>(Arrays.asList(
                "com.example.clock:Clock: World:0:0", "Dr: Ann:1:1:1"))).commit();
        ChooseFavoritesActivity activity = open(ChooseFavoritesActivity.class);
        assertTrue(checked(page(activity, 0), 0) && checked(page(activity, 1), 0));
    }

    @Test
    public void rearrangeAfterFirstRunReturns16() {
        for (Class<? extends Activity> chooser : Arrays.asList(ChooseFavoritesActivity.class,
                ChooseFavoriteAppsActivity.class, ChooseQuickSettingsActivity.class)) {
            // Removing the key restores the default, under which Rearrange stays hidden. Once the
            // key is false, pressing Rearrange finishes the chooser with 16.
            prefs.edit().remove("pref_first_run_activity").commit();
            assertEquals(View.GONE, open(chooser).findViewById(R.id.rearrange).getVisibility());
            prefs.edit().putBoolean("pref_first_run_activity", false).commit();
            Activity activity = open(chooser);
            activity.findViewById(R.id.rearrange).performClick();
            assertEquals(16, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void getProOpensProPage() {
        Activity activity = open(ChooseQuickSettingsActivity.class);
        activity.findViewById(R.id.get_pro).performClick();
        // The Get Pro button starts an activity whose data is the pro_url resource.
        assertEquals(Uri.parse(app.getString(R.string.pro_url)), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void quickSettingsChooserListsTilesAndSavesOrder() {
        ChooseQuickSettingsActivity activity = open(ChooseQuickSettingsActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        List<String> labels = labels(grid);
        // Fifteen tiles are listed and mobile data is not among them, while the root and
        // experimental tiles appear with suffixed labels.
        assertEquals(15, labels.size());
        assertFalse(labels.contains(app.getString(R.string.qs_mobile_data)));
        assertTrue(labels.contains("Power (root)"));
        assertTrue(labels.contains("Screenshot (experimental)"));
        assertTrue(labels.contains(app.getString(R.string.qs_wifi)));
        tap(grid, 1);
        tap(grid, 0);
        activity.findViewById(R.id.done).performClick();
        // Tiles save as name:iconName:index. Tapping cell 1, Bluetooth, before cell 0, Wi-Fi,
        // gives Bluetooth index 0.
        assertEquals(new HashSet<>(Arrays.asList("Bluetooth:ic_qs_bluetooth_on:0", "Wi-Fi:ic_qs_wifi_on:1")),
                prefs.getStringSet("pref_quick_settings_set", null));
    }
}
