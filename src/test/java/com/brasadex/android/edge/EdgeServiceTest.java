/*
 * Drives EdgeService under Robolectric. Tests seed shared preferences, fake installed apps, usage
 * events or contacts, create the service, and open its card by touching the left edge strip, then
 * inspect or tap the card's rows. Windows the service adds are read back through
 * TestApps.windows(). The strip is the window holding no R.id.info view, and the card comes from
 * TestApps.card(). Queued main-looper work such as broadcasts, reveal animations and posted
 * runnables runs only when idle() is called, so steps that trigger it are followed by idle().
 * Activities the service starts are read back, one per call, from the application shadow's queue
 * of started intents.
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
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasadex.android.edge.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EdgeServiceTest {
    /**
     * Strip gravities; window() compares them with ==, so a strip whose gravity carries any other
     * bits is not matched.
     */
    private static final int LEFT = Gravity.TOP | Gravity.LEFT;
    private static final int RIGHT = Gravity.TOP | Gravity.RIGHT;
    // the card centres on the touch; at mdpi its rows are 40, 56, 64 and 64 px high
    private static final int TOUCH_Y = 235;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = TestApps.prefs();
    }

    /**
     * Returns the first added window whose gravity equals the given value and which contains no
     * R.id.info view, or null when none fits; callers that touch the result then fail with a
     * NullPointerException rather than a clear assertion.
     */
    private View window(int gravity) {
        for (View v : windows()) {
            if (v.findViewById(R.id.info) == null && ((WindowManager.LayoutParams) v.getLayoutParams()).gravity == gravity) return v;
        }
        return null;
    }

    private LinearLayout row(int id) {
        return (LinearLayout) card().findViewById(id);
    }

    /**
     * Down time and event time are both "now" and meta state is 0; the event goes straight to the
     * view's dispatchTouchEvent, so no window or input pipeline is involved.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * commit() writes synchronously, so a service created on the next line already reads the new
     * set; the LinkedHashSet only orders the insert, and stored entries carry their own position
     * as the third colon field.
     */
    private void set(String key, String... values) {
        prefs.edit().putStringSet(key, new LinkedHashSet<>(Arrays.asList(values))).commit();
    }

    /**
     * Only onCreate runs (no onStartCommand or bind), and each call makes a new service instance
     * alongside any that were not destroyed.
     */
    private ServiceController<EdgeService> start() {
        return Robolectric.buildService(EdgeService.class).create();
    }

    /**
     * A touch down at x 5 alone opens the card in the default launch mode; the return is null if
     * the card did not open.
     */
    private View openCard() {
        touch(window(LEFT), MotionEvent.ACTION_DOWN, 5, TOUCH_Y);
        idle();
        return card();
    }

    /**
     * Reads the resource id the drawable was inflated from, so backgrounds and icons can be
     * compared with R.drawable constants.
     */
    private static int drawableRes(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void createAddsLeftStrip() {
        start();
        // With no side preference set, exactly one window exists: the left strip.
        assertEquals(1, windows().size());
        // Android 8 and later refuse any other overlay type from an app
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) window(LEFT).getLayoutParams()).type);
    }

    @Test
    public void twelveHourClock() {
        prefs.edit().putBoolean("pref_use_12hour_format", true).commit();
        start();
        // One or two hour digits, then minutes and AM or PM, e.g. "9:05 AM" or "12:30 PM".
        assertTrue(((TextView) openCard().findViewById(R.id.time_text)).getText().toString().matches("\\d{1,2}:\\d\\d [AP]M"));
    }

    @Test
    public void rightSideAndEdgeTabs() {
        // Side "1" places the single strip on the right instead of the left, and edge tabs make
        // the strip's first child a visible tab.
        prefs.edit().putString("pref_active_side", "1").putBoolean("pref_show_edge_tabs", true).commit();
        start();
        assertEquals(1, windows().size());
        View tab = ((ViewGroup) window(RIGHT)).getChildAt(0);
        assertEquals(R.drawable.round_corners_right, drawableRes(tab.getBackground()));
        // The tab uses the right-corner drawable and is drawn at alpha 0.3.
        assertEquals(0.3f, tab.getAlpha(), 0.01f);
    }

    @Test
    public void firstRunFlashesRedHint() {
        start();
        // On a first run the strip's first child carries the red left-corner drawable.
        View hint = ((ViewGroup) window(LEFT)).getChildAt(0);
        assertEquals(R.drawable.round_corners_left_red, drawableRes(hint.getBackground()));
    }

    @Test
    public void slideOpensCardShowsLabelAndLaunchesFavorite() {
        TestApps.install("com.example.mail", "Mail");
        set("pref_quick_settings_set", "Wi-Fi:ic_qs_wifi_on:0");
        set("pref_favorites_set", "com.example.mail:Mail:0:0");
        // Zero recent apps hides the recents row, which shifts where the favourites row sits
        // below.
        prefs.edit().putInt("pref_recent_apps", 0).commit();
        start();
        View card = openCard();
        assertNotNull(card);
        // One tile per stored quick-settings entry; navigation and media show three buttons each
        // with default preferences.
        assertEquals(1, row(R.id.quick_settings).getChildCount());
        // the favourites button, then the favourite
        assertEquals(2, row(R.id.favorites).getChildCount());
        assertEquals(3, row(R.id.navigation).getChildCount());
        assertEquals(3, row(R.id.media).getChildCount());
        // Without the 12-hour preference the clock is two digits, a colon and two digits, e.g.
        // "09:05".
        assertTrue(((TextView) card.findViewById(R.id.time_text)).getText().toString().matches("\\d\\d:\\d\\d"));

        View strip = window(LEFT);
        // the favourites row starts 40 + 56 + 64 px below the card's top when recents are shown;
        // here recents are hidden, so it follows the quick settings
        int[] position = new int[2];
        card.getLocationOnScreen(position);
        // The favourites row top is 40 + 56 = 96 px below the card's top, and adding half its 64
        // px height gives its centre at 128 px, using the mdpi row heights given with TOUCH_Y.
        int favoritesY = position[1] + 40 + 56 + 32;
        View favorite = row(R.id.favorites).getChildAt(1);
        // Horizontal centre of the favourite, from its x within the row plus half its width.
        int favoriteX = (int) favorite.getX() + favorite.getWidth() / 2;
        // Moving the held finger over an icon selects it without launching: the label shows the
        // app name and the icon dims to alpha 0.5.
        touch(strip, MotionEvent.ACTION_MOVE, favoriteX, favoritesY);
        assertEquals("Mail", ((TextView) card.findViewById(R.id.label_text)).getText().toString());
        assertEquals(0.5f, favorite.getAlpha(), 0.01f);

        // Lifting over the selected favourite closes the card and launches the app.
        touch(strip, MotionEvent.ACTION_UP, favoriteX, favoritesY);
        assertNull(card());
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mail", launched.getComponent().getPackageName());
        // pref_first_run_service reads false after this first launch.
        assertFalse(prefs.getBoolean("pref_first_run_service", true));
    }

    @Test
    public void gestureFlingOpensCardAndStartsWatcher() {
        // In launch mode "1" the card is opened by the swipe below: down at x 2, then x 40 after
        // 10 ms and x 80 after 20 ms, all at TOUCH_Y.
        prefs.edit().putString("pref_launch_mode", "1").commit();
        start();
        View strip = window(LEFT);
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, TOUCH_Y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, TOUCH_Y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, TOUCH_Y, 0));
        assertNotNull(card());
        // the reveal ends, then the watcher starts
        SystemClock.sleep(400);
        idle();
        Intent watcher = shadowOf(app).getNextStartedActivity();
        // The watcher activity is started with the EDGE_GESTURE action.
        assertEquals("com.brasadex.android.edge.action.EDGE_GESTURE", watcher.getAction());

        // A touch reported as outside the card window closes the card.
        touch(card(), MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertNull(card());
    }

    private void used(String packageName, long time) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Adds a move-to-foreground event at the given wall-clock time to the shadow usage stats.
        shadowOf(usage).addEvent(packageName, time, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /**
     * Collects labels only from recents-row children tagged with a labelled AppEntry, so the row's
     * leading button and other untagged views are skipped.
     */
    private List<String> recentLabels() {
        List<String> labels = new ArrayList<>();
        LinearLayout recents = row(R.id.recents);
        for (int i = 0; i < recents.getChildCount(); i++) {
            Object tag = recents.getChildAt(i).getTag();
            if (tag instanceof AppEntry && ((AppEntry) tag).label != null) labels.add(((AppEntry) tag).label);
        }
        return labels;
    }

    @Test
    public void recentsRowShowsNewestFirstUpToCount() {
        TestApps.install("com.example.a", "A");
        TestApps.install("com.example.b", "B");
        TestApps.install("com.example.c", "C");
        long now = System.currentTimeMillis();
        // A is used at -4 s and again at -1 s, C at -2 s and B at -3 s. Newest first, this gives
        // A, C, B with A counted once. With a count of 2 only A and C remain.
        used("com.example.a", now - 4000);
        used("com.example.b", now - 3000);
        used("com.example.c", now - 2000);
        used("com.example.a", now - 1000);
        prefs.edit().putInt("pref_recent_apps", 2).commit();
        start();
        openCard();
        assertEquals(Arrays.asList("A", "C"), recentLabels());

        // the first icon after the recents button
        row(R.id.recents).getChildAt(1).performClick();
        // Clicking that first icon launches A, the most recent app.
        assertEquals("com.example.a", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void recentsWithoutUsageAccessOfferSettings() {
        // No usage events exist here. Child 1 of the recents row is the usage-access text, and
        // child 2 opens the usage access settings screen.
        start();
        openCard();
        LinearLayout recents = row(R.id.recents);
        assertEquals(app.getString(R.string.usage_access), ((TextView) recents.getChildAt(1)).getText().toString());
        recents.getChildAt(2).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void hideDuplicatesDropsFavoritesOrRecents() {
        TestApps.install("com.example.a", "A");
        TestApps.install("com.example.b", "B");
        // Only A has a usage event, so A is both recent and a favourite while B is only a
        // favourite.
        used("com.example.a", System.currentTimeMillis() - 1000);
        set("pref_favorites_set", "com.example.a:A:0:0", "com.example.b:B:1:0");

        // Mode "1" keeps A in recents and drops it from favourites, leaving the favourites button
        // plus B.
        prefs.edit().putString("pref_hide_duplicates", "1").commit();
        ServiceController<EdgeService> service = start();
        openCard();
        assertEquals(Arrays.asList("A"), recentLabels());
        assertEquals(2, row(R.id.favorites).getChildCount());
        assertEquals("B", ((AppEntry) row(R.id.favorites).getChildAt(1).getTag()).label);
        // The first service is destroyed before a second one starts with the other mode.
        service.destroy();

        // Mode "2" does the opposite: recents loses A and is empty, and favourites keeps the
        // button, A and B (three children).
        prefs.edit().putString("pref_hide_duplicates", "2").commit();
        start();
        openCard();
        assertTrue(recentLabels().isEmpty());
        assertEquals(3, row(R.id.favorites).getChildCount());
    }

    @Test
    public void favoriteContactOpensQuickContact() {
        // register() clears the stored people, so add() must come after it.
        FakeContacts.register();
        // The trailing 1 in the favourite entry marks a contact; app entries here end in 0.
        FakeContacts.add("Ann", "5551234567", true);
        set("pref_favorites_set", "Ann:5551234567:0:1");
        prefs.edit().putInt("pref_recent_apps", 0).commit();
        start();
        openCard();
        View contact = row(R.id.favorites).getChildAt(1);
        // A contact favourite renders as a circular image view. The fake provider supplies no
        // photo column, so it shows the generic contact drawable.
        assertTrue(contact instanceof de.hdodenhof.circleimageview.CircleImageView);
        assertEquals(R.drawable.ic_contact_generic, drawableRes(((ImageView) contact).getDrawable()));
        contact.performClick();
        Intent quickContact = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.ContactsContract.QuickContact.ACTION_QUICK_CONTACT, quickContact.getAction());
        // The quick-contact URI carries the lookup key FakeContacts builds as name + "-key".
        assertTrue(quickContact.getData().toString().contains("Ann-key"));
    }

    @Test
    public void favoritesWithColonsInTheirNamesLoadAndAGoneContactOpensNothing() {
        TestApps.install("com.example.clock", "Clock: World");
        // No person is added, so every contact query returns no rows.
        FakeContacts.register();
        set("pref_favorites_set", "com.example.clock:Clock: World:0:0", "Dr: Ann:5551234567:1:1");
        prefs.edit().putInt("pref_recent_apps", 0).commit();
        start();
        openCard();
        // Both names contain ": " and still load whole. "Clock: World" lies between the package
        // and the two trailing numbers. "Dr: Ann" comes before the number and its two trailing
        // numbers.
        assertEquals("Clock: World", ((AppEntry) row(R.id.favorites).getChildAt(1).getTag()).label);
        assertEquals("Dr: Ann", ((ContactEntry) row(R.id.favorites).getChildAt(2).getTag()).displayName);
        // no contact has that name any more
        row(R.id.favorites).getChildAt(2).performClick();
        // The click still closes the card, though nothing is started.
        assertNull(card());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void navigationAndMediaButtons() throws Exception {
        // Enabling back and power adds two buttons, giving five on the left side in the order
        // listed below.
        prefs.edit().putInt("pref_recent_apps", 0).putBoolean("pref_back_button", true)
                .putBoolean("pref_power_button", true).commit();
        start();
        // left side: close, power, back, home, app drawer
        openCard();
        // Each button click closes the card, so the card is reopened before every click that
        // follows.
        assertEquals(5, row(R.id.navigation).getChildCount());
        row(R.id.navigation).getChildAt(0).performClick();
        assertNull(card());

        openCard();
        row(R.id.navigation).getChildAt(3).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        openCard();
        row(R.id.navigation).getChildAt(4).performClick();
        assertEquals(DrawerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // back and power go to the root shell
        TestApps.clearRootShellLog();
        openCard();
        row(R.id.navigation).getChildAt(2).performClick();
        openCard();
        row(R.id.navigation).getChildAt(1).performClick();
        assertNull(card());
        // Standard Android key codes: 4 is back and 26 is power. They are logged one per line in
        // click order.
        assertEquals("input keyevent 4\ninput keyevent 26\n", TestApps.rootShellLog("input keyevent 26\n"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Media children 0, 1 and 2 are previous, play/pause and next; the card is reopened for
        // each click.
        for (int i = 0; i < 3; i++) {
            openCard();
            row(R.id.media).getChildAt(i).performClick();
        }
        List<Integer> keys = new ArrayList<>();
        for (KeyEvent key : shadowOf(audio).getDispatchedMediaKeyEvents()) {
            // Only ACTION_DOWN events are kept, so any matching up events do not double the list.
            if (key.getAction() == KeyEvent.ACTION_DOWN) keys.add(key.getKeyCode());
        }
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_NEXT), keys);
    }

    @Test
    public void rateDialogOnHundredthCloseAndStopsWhenCancelled() {
        // Starting at 98, the first close raises the counter to 99 and starts nothing. The second
        // close raises it to 100 and starts the rate dialog.
        prefs.edit().putInt("pref_rate_dialog_counter", 98).commit();
        start();
        openCard();
        row(R.id.navigation).getChildAt(0).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        openCard();
        row(R.id.navigation).getChildAt(0).performClick();
        assertEquals("com.brasadex.android.edge.action.RATE_DIALOG", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(100, prefs.getInt("pref_rate_dialog_counter", 0));

        // The cancel message from the watcher sets the counter to -1.
        app.sendBroadcast(new Intent("com.brasadex.android.edge.message.MESSAGE_FROM_WATCHER")
                .putExtra("action", "com.brasadex.android.edge.action.CANCEL_RATE_DIALOG"));
        idle();
        assertEquals(-1, prefs.getInt("pref_rate_dialog_counter", 0));
    }

    @Test
    public void batteryLevelAndBands() {
        start();
        openCard();
        TextView text = (TextView) card().findViewById(R.id.battery_text);
        ImageView icon = (ImageView) card().findViewById(R.id.battery);
        // Pairs sit at band edges: 100 shows the full icon, 97 the 95 icon, 57 the 50 icon, 15
        // still the 15 icon, 14 drops to the 5 icon, and 4 shows the 0 icon.
        int[][] bands = {{100, R.drawable.ic_batt_100}, {97, R.drawable.ic_batt_95}, {57, R.drawable.ic_batt_50},
                {15, R.drawable.ic_batt_15}, {14, R.drawable.ic_batt_5}, {4, R.drawable.ic_batt_0}};
        for (int[] band : bands) {
            // Only the "level" extra is sent, and the text shows that level followed by a percent
            // sign.
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", band[0]));
            idle();
            assertEquals(band[0] + "%", text.getText().toString());
            assertEquals(band[1], drawableRes(icon.getDrawable()));
        }
    }

    @Test
    public void packageChangeRebuildsPackageSet() {
        // AsyncTask work runs inline, so the package set rebuild triggered by the broadcast
        // completes within idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        TestApps.install("com.example.new", "New");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        idle();
        // Package set entries are stored as "package:label".
        assertTrue(prefs.getStringSet("pref_package_set", null).contains("com.example.new:New"));
    }

    @Test
    public void rotationRescalesStripAndCard() {
        ServiceController<EdgeService> service = start();
        View strip = window(LEFT);
        int portraitHeight = strip.getLayoutParams().height;
        ShadowDisplay display = shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // Swapping the real width and height makes the display landscape.
        display.setRealWidth(height);
        display.setRealHeight(width);
        service.get().onConfigurationChanged(new android.content.res.Configuration());
        // The multiplication comes before the division. With a 200 px strip on a 480 x 800 screen,
        // 200 * 480 / 800 = 120, whereas 480 / 800 alone would truncate to 0.
        assertEquals(portraitHeight * width / height, strip.getLayoutParams().height);
        // a change that is no turn, such as the font scale, leaves the strip as it is
        service.get().onConfigurationChanged(new android.content.res.Configuration());
        // Unchanged, so a second configuration change with the display already turned does not
        // scale the strip again.
        assertEquals(portraitHeight * width / height, strip.getLayoutParams().height);
        openCard();
        // In landscape the card is the new screen width (the old height) less 8 px.
        assertEquals(height - 8, card().getLayoutParams().width);
    }

    private static void drag(View panel, int action, float x, float y) {
        // Only action and coordinates are set; no clip data or local state.
        panel.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
    }

    @Test
    public void editModeReordersRemovesAndSaves() throws Exception {
        TestApps.install("com.example.a", "A");
        TestApps.install("com.example.b", "B");
        TestApps.install("com.example.c", "C");
        set("pref_favorites_set", "com.example.a:A:0:0", "com.example.b:B:1:0", "com.example.c:C:2:0");
        set("pref_quick_settings_set", "Wi-Fi:ic_qs_wifi_on:0");
        ServiceController<EdgeService> service = start();
        // Records the "what" of each reply the service sends to the client messenger.
        final List<Integer> replies = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
        // Message what 1, sent through the service's binder, opens the card in edit mode with a
        // Done button and the rearranging hint.
        Message message = Message.obtain(null, 1);
        message.replyTo = client;
        new Messenger(service.get().onBind(new Intent())).send(message);
        idle();
        View panel = card();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.btn_done).getVisibility());
        assertEquals(app.getString(R.string.hold_and_drag_icons_to_rearrange),
                ((TextView) panel.findViewById(R.id.label_text)).getText().toString());

        // drag A past B
        LinearLayout favorites = row(R.id.favorites);
        // B's view is taken before the drag so its position reflects the original order.
        View b = favorites.getChildAt(2);
        // Long-pressing A (child 1, after the favourites button) starts the drag.
        favorites.getChildAt(1).performLongClick();
        drag(panel, DragEvent.ACTION_DRAG_STARTED, 0, 0);
        // Dropping at B's right edge places A after B.
        drag(panel, DragEvent.ACTION_DRAG_LOCATION, b.getX() + b.getWidth(), 0);
        drag(panel, DragEvent.ACTION_DROP, b.getX() + b.getWidth(), 0);
        idle();
        // drop C on Remove
        View remove = panel.findViewById(R.id.btn_remove);
        // After the swap C is still child 3.
        row(R.id.favorites).getChildAt(3).performLongClick();
        drag(panel, DragEvent.ACTION_DRAG_STARTED, 0, 0);
        idle();
        // Vertical centre of the Remove button, where C is dropped.
        float onRemove = remove.getY() + remove.getHeight() / 2f;
        drag(panel, DragEvent.ACTION_DRAG_LOCATION, 0, onRemove);
        drag(panel, DragEvent.ACTION_DROP, 0, onRemove);
        idle();

        panel.findViewById(R.id.btn_done).performClick();
        idle();
        assertNull(card());
        // Saved favourites: B at position 0 and A at 1, with C removed.
        assertEquals(new LinkedHashSet<>(Arrays.asList("com.example.b:B:0:0", "com.example.a:A:1:0")),
                prefs.getStringSet("pref_favorites_set", null));
        // Pressing Done sends a reply with what 4.
        assertTrue(replies.contains(4));
        // the tiles, hidden while the favourites were rearranged, are back on the next card
        openCard();
        assertEquals(View.VISIBLE, card().findViewById(R.id.quick_settings_scroll).getVisibility());
        assertEquals(1, row(R.id.quick_settings).getChildCount());
    }

    @Test
    public void wifiTileTogglesAndItsIconFollows() {
        set("pref_quick_settings_set", "Wi-Fi:ic_qs_wifi_on:0");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so the tile shows the off icon although the stored entry names the on
        // icon.
        wifi.setWifiEnabled(false);
        start();
        openCard();
        View tile = row(R.id.quick_settings).getChildAt(0);
        assertEquals(R.drawable.ic_qs_wifi_off, drawableRes(tile.getBackground()));
        // A tap closes the card and turns Wi-Fi on, and the next card shows the on icon.
        tile.performClick();
        assertNull(card());
        assertTrue(wifi.isWifiEnabled());
        openCard();
        assertEquals(R.drawable.ic_qs_wifi_on, drawableRes(row(R.id.quick_settings).getChildAt(0).getBackground()));
    }
}
