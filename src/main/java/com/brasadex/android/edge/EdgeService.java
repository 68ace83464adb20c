/*
 * Keeps thin touch strips on the left edge, the right edge or both as window-manager overlays, and
 * opens a floating card from them. The card holds a time, date and battery line, a row of
 * quick-setting tiles, recent apps, favourite apps and contacts, and navigation and media buttons.
 * onCreate reads the shared preferences, measures the screen, builds every view once and registers
 * broadcast receivers. showPanel then refills the rows and animates the card in each time it
 * opens, and closePanel detaches it again. Without launch mode, one continuous touch that starts
 * on a strip opens the card, highlights the item under the finger by coordinate hit tests and runs
 * it on release. An edit mode lets the favourites and quick settings be reordered or removed by
 * drag and drop, and other components drive the service through a Messenger and broadcasts.
 */
package com.brasadex.android.edge;

import android.animation.Animator;
import android.app.ActivityOptions;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasadex.android.edge.free.R;

import de.hdodenhof.circleimageview.CircleImageView;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class EdgeService extends Service
{
  private static final String TAG = EdgeService.class.getSimpleName();

  /**
   * Settings copied from shared preferences by loadPreferences. They are static, so every instance
   * of the service in the process reads and writes the same values.
   */
  private static boolean mediaButtons;
  private static boolean backButton;
  private static boolean powerButton;
  private static boolean launchMode;
  private static boolean vibrateEnabled;
  private static boolean showTimeDate;
  private static boolean hasFavorites;
  private static boolean hasQuickSettings;
  /**
   * Chooses which strips createViews attaches: 0 the left only, 1 the right only, 2 both. Edition
   * 0 with the value 2 opens the license check in setupTouchListeners.
   */
  private static int  activeSide;
  /**
   * Set by updateScreenSize whenever the real display width exceeds its height.
   */
  private static boolean landscape = false;
  /**
   * Card width in pixels as computed by loadCardWidth. Layout code reads it through getCardWidth,
   * which may use the screen width instead.
   */
  private static int cardWidth;
  private static boolean cardWidthLandscapeOnly;
  private static int iconSize;
  private static int iconMargin;
  /**
   * Strip height and top offset in pixels. The stored preferences hold portrait values, and
   * updateLayoutForOrientation rescales both when the orientation differs from edgesLandscape.
   */
  private static int edgeHeight;
  private static int edgePosition;
  // whether edgeHeight and edgePosition are scaled for landscape; the preferences hold them for portrait
  private boolean edgesLandscape = false;
  /**
   * Multiplied by unitSmall (2dp) to give the strip width; the default 6 makes the strips 12dp
   * wide.
   */
  private static int edgeSensitivity;
  /**
   * Number of recent apps asked of RecentAppsLoader. Outside edit mode, 0 hides the recents row;
   * above 5 in edition 0, setupTouchListeners opens the license check.
   */
  public static int recentAppsCount = 0;
  private static int cardColor;
  private static int settingsColor;
  private static int textColor;
  public static int textSize;
  private static boolean use12HourFormat;
  /**
   * Counts closes of an open card and is persisted after each one. The value -1 turns the rate
   * dialog off for good, and maybeShowRateDialog fires at 100, 200, 300 and 400.
   */
  private static int rateDialogCounter;
  /**
   * 0 keeps duplicates; 1 drops favourite apps whose label also appears in the recents; 2 drops
   * recents whose label is also a favourite. See removeDuplicateFavorites.
   */
  private static int hideDuplicates;
  /**
   * True until the first completed edge gesture outside edit mode. While it holds and the tabs are
   * hidden, createViews flashes the red hint.
   */
  private static boolean firstRun;
  public static boolean showEdgeTabs;

  /**
   * Real display size in pixels, including system bars, refreshed by updateScreenSize.
   */
  private int screenWidth;
  private int screenHeight;
  /**
   * Pixel values of 2dp, 16dp and 32dp, plus a 48dp row height, filled in by loadDimensions.
   */
  private int unitSmall;
  private int unitMedium;
  private int unitLarge;
  private int rowHeight;

  /**
   * Pixel heights of the card sections. hide*Row sets a height to 0 and show*Row restores it, so
   * showPanel's vertical offset and the touch bands in edgeTouchListener skip hidden rows.
   */
  private int infoHeight;
  private int quickSettingsHeight;
  private int recentsHeight;
  private int favoritesHeight;
  private int navigationHeight;
  /**
   * Stays 0 when the platform has no status_bar_height dimension.
   */
  private int statusBarHeight = 0;

  /**
   * Window parameters for the card and for the two strips, created in createViews and resized by
   * updateLayoutForOrientation.
   */
  private WindowManager.LayoutParams mainLayoutParams;
  private WindowManager.LayoutParams leftEdgeParams;
  private WindowManager.LayoutParams rightEdgeParams;

  /**
   * Root of the card, inflated once. It is attached to the window only while the card is open, so
   * mainPanel.getParent() != null serves throughout as the "card is open" test.
   */
  private RelativeLayout mainPanel;
  private RelativeLayout leftEdge;
  private RelativeLayout rightEdge;

  /**
   * Child views inside the strips. They show only as translucent tabs or during the red first-run
   * hint.
   */
  private View leftEdgeView;
  private View rightEdgeView;
  /**
   * Bar that grows across 1200 ms in showProgressRunnable; cancelProgress resets it.
   */
  private View progressBar;

  private RelativeLayout infoLayout;
  private LinearLayout navigationLayout;
  private LinearLayout quickSettingsLayout;
  private CardView appsCard;
  private LinearLayout recentsLayout;
  private HorizontalScrollView recentsScroll;
  private LinearLayout favoritesLayout;
  private HorizontalScrollView favoritesScroll;
  private LinearLayout mediaLayout;
  private Button doneButton;
  private Button removeButton;
  private RevealFrameLayout appsReveal;

  /**
   * Favourites in display order for the left side. loadFavorites rebuilds the list from
   * preferences, and saveFavorites writes each item with its current position.
   */
  private ArrayList<FavoriteItem> favorites;
  /**
   * Quick-setting tiles in display order, persisted with their positions by saveQuickSettings.
   */
  private ArrayList<QuickSetting> quickSettings;

  /**
   * Fade-in and fade-out transition passed to every startActivity call in this service.
   */
  private ActivityOptions animationOptions;
  /**
   * Opened in MODE_MULTI_PROCESS by initServices, so values written by another process are read
   * again.
   */
  private static SharedPreferences prefs;
  private PackageManager packageManager;
  private WindowManager windowManager;
  private Vibrator vibrator;
  private LayoutInflater layoutInflater;
  private Handler handler;

  /**
   * Created in onCreate before initServices, because initServices may call checkLicense at once.
   */
  private LicenseChecker licenseChecker;
  private LicenseListener listener;
  // placeholder salt, replace with the app's own random bytes
  private static final byte[] keyBytes = {
          0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
          0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  private TextView labelText;
  private TextView timeText;
  private TextView dateText;
  private TextView batteryText;
  private ImageView batteryIcon;

  /**
   * Navigation and media buttons, each tagged with a QuickSetting holding its name so the touch
   * handler can show that name as a label. powerButtonView, backButtonView and the media buttons
   * stay null when their preferences are off.
   */
  private ImageView closeButton;
  private ImageView appDrawerButton;
  private ImageView homeButton;
  private ImageView powerButtonView;
  private ImageView backButtonView;
  private ImageView recentsButton;
  private ImageView favoritesButton;
  private ImageView mediaPrevButton;
  private ImageView mediaPlayButton;
  private ImageView mediaNextButton;

  /**
   * Set to the service itself in onCreate and used as the context for views and intents.
   */
  private static Context appContext;

  /**
   * True while favourites or quick settings are being rearranged. It changes which rows are shown
   * and whether the reveal animation starts the watcher activity.
   */
  private boolean editMode = false;

  /**
   * Matches launcher activities; PackageSetTask uses it to list the installed apps.
   */
  private Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);

  /**
   * Which edge the current card belongs to. The touch listeners set it, and it decides the card's
   * gravity, the order of the rows and the direction of the slide animations.
   */
  private boolean onLeftSide;

  private HorizontalScrollView quickSettingsScroll;


  /**
   * System services for the quick-setting icons. bluetoothAdapter and nfcAdapter may be null on
   * hardware without them, and refreshQuickSettingIcons checks for that.
   */
  private WifiManager wifiManager;
  private BluetoothAdapter bluetoothAdapter;
  private NfcAdapter nfcAdapter;
  private LocationManager locationManager;
  private AudioManager audioManager;
  private TelephonyManager telephonyManager;


  /**
   * Gesture callback used only in launch mode, through gestureTouchListener.
   */
  private class FlingListener extends GestureDetector.SimpleOnGestureListener
  {
    /**
     * Opens the card once the horizontal distance between the down and current events exceeds
     * 16dp; velocity is ignored. Example: a swipe from x=5 to x=70 covers 65 px, which opens the
     * card where 16dp is 48 px. It returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
      if(Math.abs(e1.getX() - e2.getX()) > unitMedium)
      {
        // Uses the raw screen position of the down event, so the card is anchored where the swipe
        // began, not where it ended.
        int x = (int) e1.getRawX();
        int y = (int) e1.getRawY();
        vibrate();
        showPanel(x, y);
      }
      return false;
    }
  }

  /**
   * Built in setupTouchListeners around a FlingListener.
   */
  private GestureDetector gestureDetector;


  /**
   * Restores the row height that hideQuickSettingsRow set to 0.
   */
  private void loadQuickSettingsHeight()
  {
    quickSettingsHeight = (int) getResources()
            .getDimension(R.dimen.quick_settings_height);
  }

  /**
   * Rebuilds the navigation row each time the card opens; each button is one eighth of the card
   * wide. Close goes in first. Then, on the left side, every later button is appended, and on the
   * right side it is inserted at index 0. The result is close, power, back, home, drawer on the
   * left and the mirror image on the right.
   */
  private void addNavigationButtons()
  {
    navigationLayout.removeAllViews();
    LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(getCardWidth() / 8, rowHeight);
    navigationLayout.setGravity(onLeftSide ? Gravity.LEFT : Gravity.RIGHT);

    // Buttons start invisible so the staggered animation below can fade them in.
    closeButton.setAlpha(0.0f);
    homeButton.setAlpha(0.0f);
    appDrawerButton.setAlpha(0.0f);
    if(powerButton)powerButtonView.setAlpha(0.0f);
    if(backButton)backButtonView.setAlpha(0.0f);

    // MULTIPLY tints each white icon with the configured settings colour.
    closeButton.getBackground().setColorFilter(
            new PorterDuffColorFilter(settingsColor, PorterDuff.Mode.MULTIPLY));
    homeButton.getBackground().setColorFilter(
            new PorterDuffColorFilter(settingsColor, PorterDuff.Mode.MULTIPLY));
    appDrawerButton.getBackground().setColorFilter(
            new PorterDuffColorFilter(settingsColor, PorterDuff.Mode.MULTIPLY));
    if(powerButton)powerButtonView.getBackground().setColorFilter(
            new PorterDuffColorFilter(settingsColor, PorterDuff.Mode.MULTIPLY));
    if(backButton)backButtonView.getBackground().setColorFilter(
            new PorterDuffColorFilter(settingsColor, PorterDuff.Mode.MULTIPLY));

    navigationLayout.addView(closeButton, 0, navParams);
    if(powerButton)navigationLayout.addView(powerButtonView, onLeftSide ? navigationLayout.getChildCount() : 0, navParams);
    if(backButton)navigationLayout.addView(backButtonView, onLeftSide ? navigationLayout.getChildCount() : 0, navParams);
    navigationLayout.addView(homeButton, onLeftSide ? navigationLayout.getChildCount() : 0, navParams);
    navigationLayout.addView(appDrawerButton, onLeftSide ? navigationLayout.getChildCount() : 0, navParams);

    // Each button starts 25 px toward the edge and slides back over 70 ms, delayed 40 ms per step
    // counting from the edge side. Example with five buttons: the left side uses delays 0, 40, 80,
    // 120, 160 ms; the right side uses 200 down to 40 ms, so the rightmost button moves first.
    for(int i = 0; i < navigationLayout.getChildCount(); i++)
    {
      navigationLayout.getChildAt(i).setTranslationX(onLeftSide ? -25 : 25);
      navigationLayout.getChildAt(i).animate()
              .alpha(1)
              .translationXBy(onLeftSide ? 25 : -25)
              .setDuration(70)
              .setStartDelay((onLeftSide ? i : navigationLayout.getChildCount() - i) * 40)
              .start();
    }

  }

  /**
   * Does nothing when media buttons are off, because createMediaButtons never created them. Its
   * gravity is the opposite of the navigation row's, placing prev, play and next at the far side
   * of the card; the order stays prev, play, next on both sides.
   */
  private void addMediaButtons()
  {
    if(mediaButtons)
    {
      mediaLayout.removeAllViews();
      LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(getCardWidth() / 8, rowHeight);
      mediaLayout.setGravity(onLeftSide ? Gravity.RIGHT : Gravity.LEFT);

      mediaPrevButton.setAlpha(0.0f);
      mediaPlayButton.setAlpha(0.0f);
      mediaNextButton.setAlpha(0.0f);

      mediaPrevButton.getBackground().setColorFilter(
              new PorterDuffColorFilter(settingsColor, PorterDuff.Mode.MULTIPLY));
      mediaPlayButton.getBackground().setColorFilter(
              new PorterDuffColorFilter(settingsColor, PorterDuff.Mode.MULTIPLY));
      mediaNextButton.getBackground().setColorFilter(
              new PorterDuffColorFilter(settingsColor, PorterDuff.Mode.MULTIPLY));

      mediaLayout.addView(mediaPrevButton, mediaParams);
      mediaLayout.addView(mediaPlayButton, mediaParams);
      mediaLayout.addView(mediaNextButton, mediaParams);

      for(int i = 0; i < mediaLayout.getChildCount(); i++)
      {
        mediaLayout.getChildAt(i).setTranslationX(onLeftSide ? -25 : 25);
        mediaLayout.getChildAt(i).animate()
                .alpha(1)
                .translationXBy(onLeftSide ? 25 : -25)
                .setDuration(70)
                .setStartDelay((onLeftSide ? i : mediaLayout.getChildCount() - i) * 40)
                .start();
      }
    }
  }




  /**
   * Detaches the card only when it is attached, so repeated calls, such as closePanel running from
   * several click paths, leave the window manager untouched.
   */
  private void removePanel()
  {
    if(mainPanel.getParent() != null)
    {
      windowManager.removeView(mainPanel);
    }
    System.gc();
  }

  /**
   * Starts EdgeWatcherActivity with the EDGE_GESTURE action 100 ms after the call. It runs when
   * the opening reveal ends in launch or edit mode.
   */
  private void startWatcherActivity()
  {
    // start the watcher activity after a short delay
    final Intent showWatcherActivity = new Intent(appContext, EdgeWatcherActivity.class);
    showWatcherActivity.setAction("com.brasadex.android.edge.action.EDGE_GESTURE");
    showWatcherActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    handler.postDelayed(
            new Runnable()
            {
              @Override
              public void run()
              {
                startActivity(showWatcherActivity, animationOptions.toBundle());
              }
            },
            100
    );
  }

  /**
   * Undoes startEditMode. It restores the rows it hid, reinstalls the edge touch listeners it
   * removed and closes the card. Then it writes both lists to preferences and sends message 4 to
   * the bound client.
   */
  private void exitEditMode()
  {
    editMode = false;
    doneButton.setVisibility(View.GONE);
    mediaLayout.setVisibility(View.VISIBLE);
    navigationLayout.setVisibility(View.VISIBLE);
    if(hasFavorites) showFavoritesRow();
    // Only the height comes back here; the row itself is made visible again by
    // populateQuickSettings the next time the card opens.
    if(hasQuickSettings) loadQuickSettingsHeight();
    if(recentAppsCount != 0) showRecentsRow();

    appsCard.setVisibility(View.VISIBLE);

    hideLabel();

    // The same listener choice as setupTouchListeners, since startEditMode cleared both strips'
    // listeners.
    leftEdge.setOnTouchListener(launchMode ? gestureTouchListener : edgeTouchListener);
    rightEdge.setOnTouchListener(launchMode ? gestureTouchListener : edgeTouchListener);

    closePanel();

    saveFavorites();
    saveQuickSettings();

    sendMessage(4);
  }







  /**
   * The label takes the place of the info line. In edit mode it turns red and shows the rearrange
   * instruction, which showLabelText then replaces if a caller passes its own text.
   */
  private void showLabel()
  {
    labelText.setVisibility(View.VISIBLE);

    hideInfo();

    if(editMode)
    {
      labelText.setTextColor(Color.RED);
      labelText.setText(R.string.hold_and_drag_icons_to_rearrange);
    }
  }

  /**
   * Resets the text colour that showLabel may have turned red before hiding the label.
   */
  private void hideLabel()
  {
    labelText.setTextColor(textColor);
    labelText.setVisibility(View.GONE);

    showInfo();
  }



  /**
   * INVISIBLE rather than GONE keeps the info line's height, so the card does not change size when
   * the label swaps in.
   */
  private void hideInfo()
  {
    timeText.setVisibility(View.INVISIBLE);
    dateText.setVisibility(View.INVISIBLE);
    batteryText.setVisibility(View.INVISIBLE);
    batteryIcon.setVisibility(View.INVISIBLE);
  }

  private void showInfo()
  {
    // With the preference off the views stay invisible, so the info height still counts in
    // showPanel and in the touch bands.
    if(showTimeDate)
    {
      timeText.setVisibility(View.VISIBLE);
      dateText.setVisibility(View.VISIBLE);
      batteryText.setVisibility(View.VISIBLE);
      batteryIcon.setVisibility(View.VISIBLE);
    }
    else
    {
      hideInfo();
    }
  }



  /**
   * Formats the current moment. Example at 14:05: "2:05 PM" with the 12-hour format, "14:05"
   * without it. The date pattern is padded with two spaces on each side.
   */
  private void updateTimeDate()
  {
    showInfo();
    Calendar calendar = Calendar.getInstance();

    SimpleDateFormat timeFormat = new SimpleDateFormat(use12HourFormat ? "h:mm a" : "HH:mm");
    SimpleDateFormat dateFormat = new SimpleDateFormat("  EEE, dd MMM  ");
    String time = timeFormat.format(calendar.getTime());
    String date = dateFormat.format(calendar.getTime());

    timeText.setText(time);
    dateText.setText(date);
  }



  /**
   * Stops a pending long-press timer in both runnables, cancels a running bar animation and hides
   * the bar. Cancelling matters: a ViewPropertyAnimator end action runs only when the animation
   * ends normally, so cancelling keeps startEditMode from firing.
   */
  private void cancelProgress()
  {
    handler.removeCallbacks(showProgressRunnable);
    handler.removeCallbacks(hideProgressRunnable);
    progressBar.animate().cancel();
    progressBar.setScaleX(0.0f);
    progressBar.setVisibility(View.GONE);
  }


  /**
   * Enters edit mode with target 0, leaving the card's rows as they are.
   */
  private Runnable hideProgressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      startEditMode(0);
    }
  };


  /**
   * Grows the bar from zero to full width over 1200 ms and enters edit mode (target 0) when it
   * finishes uncancelled.
   */
  private Runnable showProgressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      progressBar.setScaleX(0.0f);
      progressBar.setVisibility(View.VISIBLE);
      progressBar.animate()
              .scaleX(1.0f)
              .setDuration(1200)
              .setInterpolator(new DecelerateInterpolator())
              .withEndAction(new Runnable()
              {
                @Override
                public void run()
                {
                  startEditMode(0);
                }
              })
              .start();
    }
  };








  /**
   * Each stored entry is split into name, label or phone number, position and an optional type.
   * Type "1" makes a contact; type "0", or an entry with fewer than four fields, makes an app. The
   * string set has no order, so the position field puts each item back in its slot. The positions
   * must lie between 0 and the set size minus 1.
   */
  private void loadFavorites()
  {
    favorites = new ArrayList<>();
    Set<String> favoriteSet = prefs.getStringSet(getString(R.string.pref_favorites_set), null);
    // hasFavorites becomes true whenever entries are stored, even if every app among them has
    // since been uninstalled.
    if(favoriteSet != null && favoriteSet.size() > 0)
    {
      hasFavorites = true;
      FavoriteItem[] orderedFavorites = new FavoriteItem[favoriteSet.size()];

      // Example: the entry "pkg.a:Mail:2:0" becomes an AppEntry with label Mail in slot 2, and
      // taskId -1.
      for(String favorite : favoriteSet)
      {
        AppEntry appEntry = new AppEntry();
        // Both entries are allocated on each pass; only the one matching the type field is stored.
        ContactEntry contactEntry = new ContactEntry();

        String[] fields = FavoriteItem.splitFavorite(favorite);
        if(fields.length < 4 || fields[3].equals("0"))
        {
          appEntry.packageName = fields[0];
          appEntry.label = fields[1];
          appEntry.taskId = -1;
          try
          {
            appEntry.icon = packageManager.getApplicationIcon(appEntry.packageName);
          } catch (PackageManager.NameNotFoundException e)
          {
            // an app that is gone has no icon and nothing to launch: its slot stays empty
            e.printStackTrace();
            continue;
          }
          // A duplicate position overwrites the earlier item in that slot.
          orderedFavorites[Integer.valueOf(fields[2])] = appEntry;
        }
        else if (fields[3].equals("1"))
        {
          // Contacts start with the generic picture; loadPhoto replaces it when it returns a
          // drawable.
          contactEntry.displayName = fields[0];
          contactEntry.phoneNumber = fields[1];
          contactEntry.photo = getResources().getDrawable(R.drawable.ic_contact_generic);
          // keep the generic photo when the contact has none
          Drawable photo = contactEntry.loadPhoto(appContext);
          if(photo != null) contactEntry.photo = photo;
          orderedFavorites[Integer.valueOf(fields[2])] = contactEntry;
        }
      }
      // Slots left empty by skipped apps are null, and removing every null closes those gaps.
      Collections.addAll(favorites, orderedFavorites);
      favorites.removeAll(Collections.singleton(null));
    }
    else hasFavorites = false;
  }


  /**
   * Writes the list in display order with each item's current position, so loadFavorites restores
   * the same order. The type suffix ":0" marks an app and ":1" a contact. Because the position
   * differs per item, two favourites never collapse into one set entry.
   */
  private void saveFavorites()
  {
    Set<String> itemSet = new LinkedHashSet<>();
    int i = 0;
    for(FavoriteItem item : favorites)
    {
      String entry = null;
      if(item.isLaunchable()) entry = ((AppEntry) item).packageName + ":" + ((AppEntry) item).label + ":" + i + ":0";
      else if(item.isContact()) entry = ((ContactEntry) item).displayName + ":" + ((ContactEntry) item).phoneNumber + ":" + i + ":1";
      itemSet.add(entry);
      i++;
    }
    prefs.edit().putStringSet(getString(R.string.pref_favorites_set), itemSet).apply();
  }


  /**
   * Same format idea without a type: "name:iconName:position". The icon name lets
   * loadQuickSettings find the drawable again by resource name.
   */
  private void saveQuickSettings()
  {
    Set<String> itemSet = new LinkedHashSet<>();
    int i = 0;
    for(QuickSetting item : quickSettings)
    {
      String entry = item.name + ":" + item.iconName + ":" + i;
      itemSet.add(entry);
      i++;
    }
    prefs.edit().putStringSet(getString(R.string.pref_quick_settings_set), itemSet).apply();
  }

  /**
   * Splits each entry on ":" and resolves its icon through getIdentifier on the saved drawable
   * name. Positions must cover 0 to size minus 1 exactly, since, unlike loadFavorites, empty slots
   * are not removed. refreshQuickSettingIcons later swaps in icons for the current system state.
   */
  private void loadQuickSettings()
  {
    quickSettings = new ArrayList<>();
    Set<String> quickSettingSet = prefs.getStringSet(getString(R.string.pref_quick_settings_set), null);
    if(quickSettingSet != null && quickSettingSet.size() > 0)
    {
      hasQuickSettings = true;
      QuickSetting[] orderedQuickSettings = new QuickSetting[quickSettingSet.size()];

      for(String quickSetting : quickSettingSet)
      {
        QuickSetting qs = new QuickSetting();
        // Example: "Wi-Fi:ic_qs_wifi_on:0" yields a tile named Wi-Fi at position 0 with the
        // ic_qs_wifi_on drawable.
        String[] fields = quickSetting.split(":");
        qs.name = fields[0];
        qs.iconName = fields[1];
        qs.icon = getResources().getDrawable(
                getResources().getIdentifier(fields[1], "drawable", getPackageName())
        );
        orderedQuickSettings[Integer.valueOf(fields[2])] = qs;
      }
      Collections.addAll(quickSettings, orderedQuickSettings);
    }
    else hasQuickSettings = false;
  }





  /**
   * Close, home and app drawer are always built; power and back only when their preferences are
   * on. Each button is tagged with a QuickSetting so the touch handler can show its name. Clicks
   * go to navClickListener, which tells the buttons apart by object identity. loadPreferences must
   * run first, because the power and back flags decide what gets built.
   */
  private void createNavButtons()
  {
    closeButton = new ImageView(appContext);
    homeButton = new ImageView(appContext);
    appDrawerButton = new ImageView(appContext);
    QuickSetting qsClose = new QuickSetting();
    qsClose.name = getResources().getString(R.string.nav_close);
    qsClose.icon = getResources().getDrawable(R.drawable.ic_qs_close);
    closeButton.setTag(qsClose);
    QuickSetting qsHome = new QuickSetting();
    qsHome.name = getResources().getString(R.string.nav_home);
    qsHome.icon = getResources().getDrawable(R.drawable.ic_qs_home);
    homeButton.setTag(qsHome);
    QuickSetting qsDrawer = new QuickSetting();
    qsDrawer.name = getResources().getString(R.string.nav_app_drawer);
    qsDrawer.icon = getResources().getDrawable(R.drawable.ic_qs_app_drawer);
    appDrawerButton.setTag(qsDrawer);

    closeButton.setBackgroundDrawable(qsClose.icon);
    homeButton.setBackgroundDrawable(qsHome.icon);
    appDrawerButton.setBackgroundDrawable(qsDrawer.icon);

    closeButton.setOnClickListener(navClickListener);
    homeButton.setOnClickListener(navClickListener);
    appDrawerButton.setOnClickListener(navClickListener);
    if(powerButton)
    {
      powerButtonView = new ImageView(appContext);
      QuickSetting qsPower = new QuickSetting();
      qsPower.name = getResources().getString(R.string.nav_power);
      qsPower.icon = getResources().getDrawable(R.drawable.ic_qs_power);
      powerButtonView.setTag(qsPower);
      powerButtonView.setBackgroundDrawable(qsPower.icon);
      powerButtonView.setOnClickListener(navClickListener);
    }

    if(backButton)
    {
      backButtonView = new ImageView(appContext);
      QuickSetting qsBack = new QuickSetting();
      qsBack.name = getResources().getString(R.string.nav_back);
      qsBack.icon = getResources().getDrawable(R.drawable.ic_qs_back);
      backButtonView.setTag(qsBack);
      backButtonView.setBackgroundDrawable(qsBack.icon);
      backButtonView.setOnClickListener(navClickListener);
    }
  }


  /**
   * Builds prev, play and next only when media buttons are enabled; each is tagged with its name
   * the same way as the navigation buttons.
   */
  private void createMediaButtons()
  {
    if(mediaButtons)
    {
      mediaPrevButton = new ImageView(appContext);
      mediaPlayButton = new ImageView(appContext);
      mediaNextButton = new ImageView(appContext);
      QuickSetting qsPrev = new QuickSetting();
      qsPrev.name = getResources().getString(R.string.media_prev);
      qsPrev.icon = getResources().getDrawable(R.drawable.ic_qs_media_prev);
      mediaPrevButton.setTag(qsPrev);
      QuickSetting qsPlay = new QuickSetting();
      qsPlay.name = getResources().getString(R.string.media_play);
      qsPlay.icon = getResources().getDrawable(R.drawable.ic_qs_media_play);
      mediaPlayButton.setTag(qsPlay);
      QuickSetting qsNext = new QuickSetting();
      qsNext.name = getResources().getString(R.string.media_next);
      qsNext.icon = getResources().getDrawable(R.drawable.ic_qs_media_next);
      mediaNextButton.setTag(qsNext);

      mediaPrevButton.setBackgroundDrawable(qsPrev.icon);
      mediaPlayButton.setBackgroundDrawable(qsPlay.icon);
      mediaNextButton.setBackgroundDrawable(qsNext.icon);

      mediaPrevButton.setOnClickListener(navClickListener);
      mediaPlayButton.setOnClickListener(navClickListener);
      mediaNextButton.setOnClickListener(navClickListener);
    }
  }



  /**
   * Matches each tile by its localised name string and picks the icon for the current system
   * state; tiles with any other name keep their icon. It runs in showPanel before
   * populateQuickSettings, so the rebuilt buttons show the new icons.
   */
  private void refreshQuickSettingIcons()
  {
    for(QuickSetting item :quickSettings)
    {
      // updates quick settings icons
      if (item.name.equals(getResources().getString(R.string.qs_mobile_data)))
      {
        // Connection states other than connected or disconnected, such as connecting, keep the
        // previous icon.
        if (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED)
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_data_on);
        } else if (telephonyManager.getDataState() == TelephonyManager.DATA_DISCONNECTED)
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_data_off);
        }
      }
      else if (item.name.equals(getResources().getString(R.string.qs_wifi)))
      {
        if (wifiManager.isWifiEnabled())
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_wifi_on);
        } else
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_wifi_off);
        }
      }
      else if (item.name.equals(getResources().getString(R.string.qs_bluetooth)))
      {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_bluetooth_on);
        } else
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_bluetooth_off);
        }
      }
      else if (item.name.equals(getResources().getString(R.string.qs_location)))
      {
        boolean isGpsProviderEnabled = false;
        try
        {
          isGpsProviderEnabled = locationManager
                  .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e)
        {
          e.printStackTrace();
        }
        boolean isNetworkProviderEnabled = false;
        try
        {
          isNetworkProviderEnabled = locationManager
                  .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e)
        {
          e.printStackTrace();
        }
        // The branches amount to "on" whenever at least one of the GPS and network providers is
        // enabled.
        if (isGpsProviderEnabled && isNetworkProviderEnabled)
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_location_on);
        } else if (!isGpsProviderEnabled && !isNetworkProviderEnabled)
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_location_off);
        } else
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_location_on);
        }
      }
      else if (item.name.equals(getResources().getString(R.string.qs_brightness)))
      {
        // If the mode setting is missing, the automatic icon is used.
        int mode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        try
        {
          mode = Settings.System.getInt(appContext.getContentResolver(),
                  Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e)
        {
          e.printStackTrace();
        }
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_brightness_auto);
        } else if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        {
          // Manual brightness maps to three bands: 1 to 75 low, 76 to 165 medium, 166 to 255 high.
          // Example: 120 shows medium. A missing setting counts as 165, and a value of 0 keeps the
          // previous icon.
          int brightness = 165;
          try
          {
            brightness = Settings.System.getInt(appContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
          } catch (Settings.SettingNotFoundException e)
          {
            e.printStackTrace();
          }
          if (brightness > 0 && brightness <= 75)
          {
            item.icon = getResources().getDrawable(R.drawable.ic_qs_brightness_low);
          } else if (brightness > 75 && brightness <= 165)
          {
            item.icon = getResources().getDrawable(R.drawable.ic_qs_brightness_medium);
          } else if (brightness > 165 && brightness <= 255)
          {
            item.icon = getResources().getDrawable(R.drawable.ic_qs_brightness_high);
          }
        }
      }
      else if (item.name.equals(getResources().getString(R.string.qs_flashlight)))
      {
        if (QuickSettingsActions.flashlightOn)
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_flash_on);
        } else
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_flash_off);
        }
      }
      else if (item.name.equals(getResources().getString(R.string.qs_sound)))
      {
        // Normal ringer mode shows the ring-and-vibrate icon; silent and vibrate each have their
        // own.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_ring_vibrate);
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_silent);
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_vibrate);
        }
      }
      else if (item.name.equals(getResources().getString(R.string.qs_autorotate)))
      {
        try
        {
          // A rotation value of 0 means auto-rotate is off; any other value counts as on.
          if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0)
          {
            item.icon = getResources().getDrawable(R.drawable.ic_qs_rotate_off);
          } else
          {
            item.icon = getResources().getDrawable(R.drawable.ic_qs_rotate_on);
          }
        } catch (Settings.SettingNotFoundException e)
        {
          e.printStackTrace();
        }
      }
      else if (item.name.equals(getResources().getString(R.string.qs_nfc)))
      {
        if (nfcAdapter != null && nfcAdapter.isEnabled())
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_nfc_on);
        } else
        {
          item.icon = getResources().getDrawable(R.drawable.ic_qs_nfc_off);
        }
      }
      else if (item.name.equals(getResources().getString(R.string.qs_airplane_mode)))
      {
        try
        {
          if (Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) == 0)
          {
            item.icon = getResources().getDrawable(R.drawable.ic_qs_airplane_mode_off);
          } else
          {
            item.icon = getResources().getDrawable(R.drawable.ic_qs_airplane_mode_on);
          }
        } catch (Settings.SettingNotFoundException e)
        {
          e.printStackTrace();
        }
      }
    }

    if(mediaButtons)
    {
      // The play button shows pause while any music is playing, so the one key toggles.
      if(audioManager.isMusicActive())
      {
        mediaPlayButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_qs_media_pause));
      }
      else
      {
        mediaPlayButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_qs_media_play));
      }
    }
  }





  /**
   * The result arrives asynchronously through LicenseCallback.
   */
  private void checkLicense()
  {
    licenseChecker.checkAccess(listener);
  }

  /**
   * onStart and onFailure do nothing. onLicenseResult opens the license check activity, which also
   * closes the card and stops this service.
   */
  private class LicenseCallback implements LicenseListener
  {
    @Override
    public void onStart(final int requestId)
    {
    }

    @Override
    public void onLicenseResult(final int responseCode)
    {
      // open the license check, advising a retry when the response code is 291
      openLicenseCheck(responseCode == 291);
    }

    @Override
    public void onFailure(final int responseCode)
    {
      // ignore
    }
  }

  /**
   * Re-measures the screen, moves the attached strips, and recomputes the card width for the new
   * orientation. The strips' new height and offset are applied to any strip currently attached.
   */
  private void updateLayoutForOrientation()
  {
    updateScreenSize();

    // scale edge height and position to the new screen size, once for each turn
    if(landscape != edgesLandscape)
    {
      // Scaling by the height-to-width ratio keeps the same share of the long side. Example: on a
      // 1080x1920 portrait screen a 384 px strip becomes 384*1080/1920 = 216 px in landscape, and
      // 216*1920/1080 = 384 px on turning back. Integer division can drop a pixel on ratios that
      // do not divide evenly.
      edgeHeight = edgeHeight * screenHeight / screenWidth;
      edgePosition = edgePosition * screenHeight / screenWidth;
      edgesLandscape = landscape;
    }
    leftEdgeParams.height = edgeHeight;
    leftEdgeParams.y = edgePosition;
    rightEdgeParams.height = edgeHeight;
    rightEdgeParams.y = edgePosition;

    if(leftEdge.getParent() != null)
    {
      windowManager.updateViewLayout(leftEdge, leftEdgeParams);
    }
    if(rightEdge.getParent() != null)
    {
      windowManager.updateViewLayout(rightEdge, rightEdgeParams);
    }


    // mainLayoutParams takes the new width the next time showPanel adds or updates the card
    // window.
    loadCardWidth();
    mainLayoutParams.width = getCardWidth();
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) appsCard.getLayoutParams();
    params.width = getCardWidth();
    appsCard.setLayoutParams(params);

    Log.v(TAG, "is landscape: " + landscape);
  }

  /**
   * Places the card against the active edge so that the middle of the recents and favourites rows
   * sits at the touch height. Example: touch y=1000, status bar 72, info 100, quick settings 150,
   * recents and favourites 200 each gives y = 1000-72-100-150-200 = 478. x is a quarter of 16dp in
   * from the edge.
   */
  private void showPanel(final int x, final int y)
  {
    mainLayoutParams.gravity = (onLeftSide ? Gravity.TOP | Gravity.LEFT : Gravity.TOP | Gravity.RIGHT);
    mainLayoutParams.y = y - statusBarHeight - infoHeight - quickSettingsHeight - (recentsHeight + favoritesHeight) / 2;
    mainLayoutParams.x = unitMedium / 4;

    // a card that is already open moves to the new place
    if(mainPanel.getParent() == null) windowManager.addView(mainPanel, mainLayoutParams);
    else windowManager.updateViewLayout(mainPanel, mainLayoutParams);

    // A one-shot layout listener, so the slide and reveal use the card's measured size. It fires
    // after this method returns, by which time the rows below have been filled.
    appsCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        appsCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The card slides 100 px in from the edge over 200 ms while a circular reveal grows from a
        // point 32dp inside the edge at mid-height, with the card width as its radius.
        appsCard.setTranslationX(onLeftSide ? -100 : 100);
        appsCard.animate()
                .translationXBy(onLeftSide ? 100 : -100)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        animateReveal(appsCard, onLeftSide ? appsCard.getLeft() + unitLarge : appsCard.getRight() - unitLarge,
                appsCard.getHeight() / 2, getCardWidth(), true);
      }
    });


    // The order matters. Icons are refreshed before the tiles are rebuilt, and populateRecents
    // reloads favourites and removes duplicates before populateFavorites draws them.
    refreshQuickSettingIcons();
    populateRecents();
    populateFavorites();
    populateQuickSettings(true);
    addNavigationButtons();
    addMediaButtons();
    updateTimeDate();

    // below KitKat, dim the background programmatically
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      mainLayoutParams.dimAmount = 0.85f;
      // The new dim amount reaches the window only through updateViewLayout, which is posted 100
      // ms after the card was added.
      handler.postDelayed(
              new Runnable()
              {
                @Override
                public void run()
                {
                  windowManager.updateViewLayout(mainPanel, mainLayoutParams);
                }
              },
              100
      );
    }

    if(launchMode)
    {

    }
  }

  /**
   * Runs a 180 ms circular reveal: opening grows the radius from 0, closing shrinks it to 0. The
   * library returns either a platform or a nineoldandroids animator, so the matching listener type
   * is attached. At the end, a close detaches the card; an open in launch or edit mode starts the
   * watcher activity.
   */
  private void animateReveal(CardView viewToReveal, int x, int y, int radius, final boolean open)
  {
    AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    int startRadius = 0;
    int endRadius = radius;
    if(!open)
    {
      startRadius = endRadius;
      endRadius = 0;
    }
    SupportAnimator reveal = ViewAnimationUtils.createCircularReveal(viewToReveal, x, y, startRadius, endRadius);
    reveal.setInterpolator(interpolator);
    reveal.setDuration(180);
    reveal.start();
    if(reveal.isNativeAnimator())
    {
      ((Animator)reveal.get()).addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animation)
        {

        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
          if(!open) removePanel();
          else if(launchMode || editMode) startWatcherActivity();
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {

        }
      });
    }
    else
    {
      ((com.nineoldandroids.animation.Animator)reveal.get()).addListener(new com.nineoldandroids.animation.Animator.AnimatorListener()
      {
        @Override
        public void onAnimationStart(com.nineoldandroids.animation.Animator animation)
        {

        }

        @Override
        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation)
        {
          if(!open) removePanel();
          else if(launchMode || editMode) startWatcherActivity();
        }

        @Override
        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation)
        {

        }

        @Override
        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation)
        {

        }
      });
    }
  }


  // shows a label in place of the info
  private void showLabelText(String text)
  {
    // The text is set after showLabel, so in edit mode the caller's text replaces the red
    // instruction while keeping the red colour.
    showLabel();
    labelText.setText(text);
  }


  // remove duplicates from recents or favorites depending on user settings
  private void removeDuplicateFavorites(List<AppEntry> recentApps)
  {
    // Labels are compared with equals, and contacts never match. Example: recents [Mail, Maps] and
    // favourites [Mail, Phone]: mode 1 leaves favourites [Phone]; mode 2 leaves recents [Maps].
    // Items to drop are collected first and removed after the loops, because removing inside a
    // for-each over the same list would throw.
    List<AppEntry> recentsToRemove = new ArrayList<>();
    List<FavoriteItem> favoritesToRemove = new ArrayList<>();
    switch(hideDuplicates)
    {
      case 0:
        break;

      case 1:
        for(FavoriteItem favoritesApp : favorites)
        {
          for(AppEntry recentApp : recentApps)
          {
            if(favoritesApp.isLaunchable() && ((AppEntry)favoritesApp).label.equals(recentApp.label))
            {
              favoritesToRemove.add(favoritesApp);
            }
          }
        }
        // This trims only the in-memory list. populateRecents reloads favourites from preferences
        // each time, and saveFavorites runs only when edit mode ends, when this method is skipped.
        favorites.removeAll(favoritesToRemove);
        break;

      case 2:
        for(AppEntry recent : recentApps)
        {
          for (FavoriteItem favoritesApp : favorites)
          {
            if(favoritesApp.isLaunchable() && recent.label.equals(((AppEntry)favoritesApp).label))
            {
              recentsToRemove.add(recent);
            }
          }
        }
        recentApps.removeAll(recentsToRemove);
        break;

      default:
        break;
    }
  }


  private void sendMessage(final int msgType)
  {
    // The message carries only its type and our reply messenger. It is dropped when no client has
    // sent a message yet, or after onUnbind cleared the client.
    Message message = Message.obtain(null, msgType);
    message.replyTo = replyMessenger;
    if (clientMessenger != null)
    {
      try
      {
        clientMessenger.send(message);
      } catch (RemoteException e)
      {
        e.printStackTrace();
      }
    }
  }


  /**
   * Outside edit mode with no stored tiles, the row is hidden. Otherwise each tile is cardWidth
   * divided by the tile count, capped at 8, with 0 treated as 8. Example: 5 tiles get a fifth of
   * the card each; 12 tiles get an eighth each and the row scrolls.
   */
  private void populateQuickSettings(boolean animated)
  {
    // hide quick settings row if there are none
    if (!hasQuickSettings && !editMode)
    {
      hideQuickSettingsRow();
    }
    else
    {
      loadQuickSettingsHeight();
      quickSettingsScroll.setVisibility(View.VISIBLE);
      quickSettingsLayout.removeAllViews();
      int settingCount = quickSettings.size() < 8 && quickSettings.size() > 0 ? quickSettings.size() : 8;

      LinearLayout.LayoutParams qsParams = new LinearLayout.LayoutParams(getCardWidth() / settingCount, rowHeight);

      // Returns to the first tile on each open; in edit mode startEditMode scrolls to the end
      // instead.
      if(!editMode) quickSettingsScroll.smoothScrollTo(0, 0);

      for (int i = 0; i < quickSettings.size(); i++)
      {
        ImageView qsButton = new ImageView(appContext);

        qsButton.setBackgroundDrawable(quickSettings.get(i).icon);
        qsButton.getBackground().setColorFilter(
                new PorterDuffColorFilter(settingsColor, PorterDuff.Mode.MULTIPLY));

        QuickSetting qs = quickSettings.get(i);
        // Clears the drag state left by an earlier drag so dragListener starts from a clean row.
        qs.dragging = false;
        qs.shifted = false;
        qsButton.setTag(qs);
        // A tap closes the card first and then hands the tapped view to QuickSettingsActions,
        // which reads the tile from the view's tag.
        qsButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(final View view)
          {
            closePanel();
            QuickSettingsActions.handleTileClick(view, appContext);

          }
        });
        qsButton.setOnLongClickListener(longClickListener);

        // Only the first eight tiles animate. On the right side their delays count down from 7, so
        // they take 280 down to 0 ms whatever the tile count.
        if(i < quickSettings.size() && i < 8 && animated) qsButton.setAlpha(0.0f);

        if(i < quickSettings.size() && i < 8 && animated) qsButton.setTranslationX(onLeftSide ? -25 : 25);

        quickSettingsLayout.addView(qsButton, qsParams);

        if(i < quickSettings.size() && i < 8 && animated)
        {
          qsButton.animate()
                  .alpha(1)
                  .translationXBy(onLeftSide ? 25 : -25)
                  .setDuration(70)
                  .setStartDelay((onLeftSide ? i : 7 - i) * 40)
                  .start();
        }
      }
    }
  }


  // editTarget 1 rearranges the favourites, 2 the quick settings, 0 the card as it is
  private void startEditMode(int editTarget)
  {
    // Clearing the strip listeners keeps edge touches from reopening or closing the card while
    // items are dragged; exitEditMode puts them back.
    editMode = true;

    leftEdge.setOnTouchListener(null);
    rightEdge.setOnTouchListener(null);

    progressBar.setVisibility(View.GONE);

    // we always do favorites on the left side
    onLeftSide = true;

    // Target 2 hides the whole apps card and leaves only the tile row. Target 1 keeps favourites
    // and hides recents and tiles. Target 0 changes no rows.
    if(editTarget == 2)
    {
      hideFavoritesRow();
      hideRecentsRow();
      appsCard.setVisibility(View.GONE);
      populateQuickSettings(false);
    }
    else if (editTarget == 1)
    {
      hideRecentsRow();
      hideQuickSettingsRow();
      populateFavorites();
    }

    // Navigation and media rows are hidden in every target, so the done and remove buttons have
    // room below.
    mediaLayout.setVisibility(View.GONE);
    navigationLayout.setVisibility(View.GONE);


    // scroll both rows to the end after a short delay
    favoritesScroll.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        favoritesScroll.fullScroll(View.FOCUS_RIGHT);
        quickSettingsScroll.fullScroll(View.FOCUS_RIGHT);
      }
    }, 100);

    showLabel();

    // The done button fades in while sliding up by 16dp over 200 ms; a tap on it ends edit mode.
    doneButton.setAlpha(0.0f);
    doneButton.setTranslationY(unitMedium);
    doneButton.setVisibility(View.VISIBLE);
    doneButton.animate().translationYBy(-unitMedium).alpha(1f).setDuration(200).start();
    doneButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View view)
      {
        exitEditMode();
      }
    });
  }


  private void openLicenseCheck(final boolean retryAdvised)
  {
    // Posted to the handler so the activity start and stopSelf run on the main thread. The RETRY
    // extra is 1 when a retry is advised and 0 otherwise.
    handler.post(
            new Runnable()
            {
              @Override
              public void run()
              {
                final Intent intent = new Intent(appContext, EdgeWatcherActivity.class);
                intent.setAction("com.brasadex.android.edge.action.CHECK_LICENSE");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(getString(R.string.RETRY), retryAdvised ? 1 : 0);
                EdgeService.this.startActivity(intent, animationOptions.toBundle());
                // kill the panel and stop the service
                closePanel();
                EdgeService.this.stopSelf();
              }
            }
    );
  }




  // used to update edges onScreenRotate and onCreate
  private void updateScreenSize()
  {
    // getRealSize includes the system bars, so the orientation test compares the full panel
    // dimensions.
    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();
    display.getRealSize(size);
    screenWidth = size.x;
    screenHeight = size.y;
    if(screenWidth > screenHeight) landscape = true;
    else landscape = false;
  }



  private void initServices()
  {
    // Must run first in onCreate, since loadPreferences needs prefs and createViews needs
    // windowManager and layoutInflater.
    prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
    packageManager = getPackageManager();
    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    NfcManager nfcManager = (NfcManager) appContext.getSystemService(Context.NFC_SERVICE);
    if(nfcManager != null) nfcAdapter = nfcManager.getDefaultAdapter();
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    handler = new Handler();
    animationOptions = ActivityOptions.makeCustomAnimation(appContext, R.anim.fade_in, R.anim.fade_out);

    // Edition 1 checks the license on every start; edition 0 checks only under the conditions in
    // setupTouchListeners.
    if(QuickSettingsActions.getEdition(appContext) == 1) checkLicense();
  }


  private int getCardWidth()
  {
    // Example with the landscape-only option in portrait, a 1080 px wide screen and 16dp = 48 px:
    // the card is 1080 - 24 = 1056 px whatever the stored percentage.
    int cw = cardWidth;

    if(cardWidthLandscapeOnly)
    {
      // if landscape, use the card width, otherwise the screen width less the margin
      cw = landscape ? cardWidth : screenWidth - unitMedium / 2;
    }
    return cw;
  }

  private void loadPreferences()
  {
    // List preferences are stored as strings and parsed with Integer.valueOf, so a non-numeric
    // value throws here.
    launchMode = Integer.valueOf(prefs.getString(getString(R.string.pref_launch_mode), "0")) == 1;
    vibrateEnabled = prefs.getBoolean(getString(R.string.pref_vibrate),true);
    recentAppsCount =  prefs.getInt(getString(R.string.pref_recent_apps), 5);
    showTimeDate = prefs.getBoolean(getString(R.string.pref_time_date_battery),true);
    mediaButtons = prefs.getBoolean(getString(R.string.pref_media_buttons), true);
    backButton = prefs.getBoolean(getString(R.string.pref_back_button), false);
    powerButton = prefs.getBoolean(getString(R.string.pref_power_button), false);

    loadCardWidth();
    // Scales a density-based icon size by (pref/2 + 5)/10 in integer steps. Example: pref 10 gives
    // ×1.0, pref 0 gives ×0.5, pref 20 gives ×1.5; pref 3 gives 3/2 = 1, so ×0.6.
    iconSize = (QuickSettingsActions.getIconSizeForDensity(appContext) * ( prefs.getInt(getString(R.string.pref_icon_size), 10) / 2 + 5)) / 10;
    iconMargin = Integer.valueOf(prefs.getString(getString(R.string.pref_icon_margin),"8"));
    // The defaults use the long side of the screen in either orientation, which matches the
    // portrait values that updateLayoutForOrientation expects. Example: 1920 px long side gives a
    // 384 px strip at offset 960 - 192 = 768.
    edgeHeight = prefs.getInt(getString(R.string.pref_edge_height), (landscape ? screenWidth : screenHeight) / 5);
    edgePosition = prefs.getInt(getString(R.string.pref_edge_position), (landscape ? screenWidth : screenHeight) / 2 - edgeHeight / 2);
    edgeSensitivity = prefs.getInt(getString(R.string.pref_edge_sensitivity), 6);
    showEdgeTabs = prefs.getBoolean(getString(R.string.pref_show_edge_tabs), false);
    activeSide = Integer.valueOf(prefs.getString(getString(R.string.pref_active_side), "0"));

    // toHexString drops leading zeros, so each string is padded to eight digits for parseColor to
    // read as #AARRGGBB. Example: 0x00FF0000 becomes "ff0000", then "00ff0000", a transparent red;
    // unpadded, "#ff0000" would parse as opaque red.
    String cardColorString = Integer.toHexString(prefs.getInt(getString(R.string.pref_card_color), 0xFFFAFAFA));
    String settingsColorString = Integer.toHexString(prefs.getInt(getString(R.string.pref_settings_color), 0xFFFAFAFA));
    String textColorString = Integer.toHexString(prefs.getInt(getString(R.string.pref_text_color), 0xFFFAFAFA));
    while(cardColorString.length() != 8)cardColorString = "0" + cardColorString;
    while(settingsColorString.length() != 8)settingsColorString = "0" + settingsColorString;
    while(textColorString.length() != 8)textColorString = "0" + textColorString;

    cardColor = Color.parseColor("#" + cardColorString);
    settingsColor = Color.parseColor("#" + settingsColorString);
    textColor = Color.parseColor("#" + textColorString);



    textSize = Integer.valueOf(prefs.getString(getString(R.string.pref_text_size), "16"));
    use12HourFormat = prefs.getBoolean(getString(R.string.pref_use_12hour_format), false);
    hideDuplicates = Integer.valueOf(prefs.getString(getString(R.string.pref_hide_duplicates), "0"));
    firstRun = prefs.getBoolean(getString(R.string.pref_first_run_service), true);
    rateDialogCounter = prefs.getInt(getString(R.string.pref_rate_dialog_counter), 0);
  }

  /**
   * The percentage uses a scale of 20, where 21 or more means full width. Otherwise the card is
   * that share of the short side minus half of 16dp. Example: 1080 px short side, value 10, 16dp =
   * 48 px gives 1080*10/20 - 24 = 516 px. Multiplying before dividing keeps small values from
   * truncating to 0.
   */
  private void loadCardWidth()
  {
    // load card width settings from prefs
    int barPercent = prefs.getInt(getString(R.string.pref_card_width), 21);
    cardWidthLandscapeOnly = prefs.getBoolean(getString(R.string.pref_card_width_landscape_only), false);

    // >= max = match parent
    if(barPercent >= 21)
    {
      cardWidth = screenWidth - unitMedium / 2;
    }
    else
    {
      // set width based on percentage of whole screen minus margin
      cardWidth = (landscape ? screenHeight : screenWidth) * barPercent / 20 - unitMedium / 2;
    }
  }

  private void maybeShowRateDialog()
  {
    // closePanel increments before calling this, so the dialog appears at 100, 200, 300 and 400
    // closes and never again after that. A counter of -1 stops it entirely.
    if(rateDialogCounter != -1 && rateDialogCounter % 100 == 0 && rateDialogCounter < 401)
    {
      final Intent intent = new Intent(appContext, EdgeWatcherActivity.class);
      intent.setAction("com.brasadex.android.edge.action.RATE_DIALOG");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent, animationOptions.toBundle());
    }
  }






  private void loadDimensions()
  {
    infoHeight = (int) getResources()
            .getDimension(R.dimen.info_height);
    quickSettingsHeight = (int) getResources()
            .getDimension(R.dimen.quick_settings_height);
    recentsHeight = (int) getResources()
            .getDimension(R.dimen.recents_height);
    favoritesHeight = (int) getResources()
            .getDimension(R.dimen.favorites_height);
    navigationHeight = (int) getResources()
            .getDimension(R.dimen.navigation_height);

    // Looked up by name in the platform's resources; a result of 0 means the dimension does not
    // exist and the bar height stays 0.
    int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (statusBarHeightId > 0)
    {
      statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
    }

    unitSmall = QuickSettingsActions.dpToPx(appContext, 2);
    unitMedium = QuickSettingsActions.dpToPx(appContext, 16);
    unitLarge = QuickSettingsActions.dpToPx(appContext, 32);
    rowHeight = QuickSettingsActions.dpToPx(appContext, 48);
  }


  private void createViews()
  {
    // The card window starts at the current card width with wrap-content height, and showPanel
    // later sets its gravity and position.
    mainLayoutParams = new DimOverlayParams(getCardWidth(), 100);
    mainLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    // Inflated with a null parent because it lives in its own window. The drag listener on the
    // root receives every drag event of the edit mode.
    mainPanel = (RelativeLayout) layoutInflater.inflate(R.layout.main, null);
    mainPanel.setOnDragListener(dragListener);
    mainPanel.setFocusable(true);
    mainPanel.setOnKeyListener(keyListener);
    infoLayout = (RelativeLayout) mainPanel.findViewById(R.id.info);
    labelText = (TextView) mainPanel.findViewById(R.id.label_text);
    timeText = (TextView) mainPanel.findViewById(R.id.time_text);
    dateText = (TextView) mainPanel.findViewById(R.id.date_text);
    batteryText = (TextView) mainPanel.findViewById(R.id.battery_text);
    batteryIcon = (ImageView) mainPanel.findViewById(R.id.battery);
    labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    batteryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

    labelText.setTextColor(textColor);
    timeText.setTextColor(textColor);
    dateText.setTextColor(textColor);
    batteryText.setTextColor(textColor);
    batteryIcon.setColorFilter(
            new PorterDuffColorFilter(textColor, PorterDuff.Mode.MULTIPLY));

    quickSettingsLayout = (LinearLayout) mainPanel.findViewById(R.id.quick_settings);
    quickSettingsScroll = (HorizontalScrollView) mainPanel.findViewById(R.id.quick_settings_scroll);

    appsCard = (CardView) mainPanel.findViewById(R.id.apps_card);
    appsCard.setCardBackgroundColor(cardColor);

    // The initial card height fits two recents rows; the show and hide row methods replace it with
    // recents plus favourites heights.
    FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(getCardWidth(), recentsHeight * 2);
    appsCard.setLayoutParams(cardParams);


    recentsLayout = (LinearLayout) mainPanel.findViewById(R.id.recents);
    recentsScroll = (HorizontalScrollView) mainPanel.findViewById(R.id.recents_scroll);

    favoritesLayout = (LinearLayout) mainPanel.findViewById(R.id.favorites);
    favoritesScroll = (HorizontalScrollView) mainPanel.findViewById(R.id.favorites_scroll);
    navigationLayout = (LinearLayout) mainPanel.findViewById(R.id.navigation);
    mediaLayout = (LinearLayout) mainPanel.findViewById(R.id.media);
    appsReveal = (RevealFrameLayout) mainPanel.findViewById(R.id.apps_reveal);

    recentsButton = new ImageView(appContext);
    recentsButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_recents));
    recentsButton.setBackgroundResource(R.drawable.btn_transparent);
    favoritesButton = new ImageView(appContext);
    favoritesButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_favorites));
    favoritesButton.setBackgroundResource(R.drawable.btn_transparent);

    // The favourites button carries an empty AppEntry, so code that casts every favourites-row tag
    // to FavoriteItem also works for this child.
    AppEntry buttonTag = new AppEntry();
    favoritesButton.setTag(buttonTag);

    progressBar = mainPanel.findViewById(R.id.progress_bar);
    progressBar.setVisibility(View.GONE);

    doneButton = (Button) mainPanel.findViewById(R.id.btn_done);
    removeButton = (Button) mainPanel.findViewById(R.id.btn_remove);

    // Each strip is edgeSensitivity × 2dp wide, edgeHeight tall and edgePosition from the top,
    // against its own side.
    leftEdgeParams = new StatusOverlayParams(
            edgeSensitivity * unitSmall,
            edgeHeight,
            edgePosition, Gravity.LEFT
    );
    rightEdgeParams = new StatusOverlayParams(
            edgeSensitivity * unitSmall,
            edgeHeight,
            edgePosition,
            Gravity.RIGHT
    );

    leftEdge = new RelativeLayout(appContext);
    rightEdge = new RelativeLayout(appContext);
    leftEdgeView = new View(appContext);
    rightEdgeView = new View(appContext);

    // Both strips are built even when only one is attached, so later code can test getParent() on
    // either.
    if(activeSide == 0 || activeSide == 2) windowManager.addView(leftEdge, leftEdgeParams);
    if(activeSide == 1 || activeSide == 2) windowManager.addView(rightEdge, rightEdgeParams);

    leftEdge.addView(leftEdgeView);
    rightEdge.addView(rightEdgeView);

    // Visible tabs are 6dp wide, aligned to the outer edge and at 30% opacity. Otherwise, on the
    // first run, the strips flash red once.
    if(showEdgeTabs)
    {
      leftEdgeView.setBackgroundResource(R.drawable.round_corners_left);
      rightEdgeView.setBackgroundResource(R.drawable.round_corners_right);
      leftEdgeView.setAlpha(0.3f);
      rightEdgeView.setAlpha(0.3f);
      leftEdgeView.getLayoutParams().width = unitSmall * 3;
      ((RelativeLayout.LayoutParams) leftEdgeView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      rightEdgeView.getLayoutParams().width = unitSmall * 3;
      ((RelativeLayout.LayoutParams) rightEdgeView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }
    else if(firstRun)
    {
      showFirstRunHint();
    }
  }

  /**
   * Shows the strips in red at full opacity and fades them out over 1.5 s. Message 5 from a client
   * can replay it.
   */
  private void showFirstRunHint()
  {
    leftEdgeView.setBackgroundResource(R.drawable.round_corners_left_red);
    rightEdgeView.setBackgroundResource(R.drawable.round_corners_right_red);
    leftEdgeView.setAlpha(1);
    rightEdgeView.setAlpha(1);
    leftEdgeView.animate().alpha(0).setDuration(1500).start();
    rightEdgeView.animate().alpha(0).setDuration(1500).start();
  }

  private void setupTouchListeners()
  {
    // Launch mode opens the card on a fling. The other mode feeds the raw touch stream to
    // edgeTouchListener, which opens, tracks and activates in one gesture. Only launch mode
    // watches the card for outside touches.
    gestureDetector = new GestureDetector(appContext, new FlingListener());
    leftEdge.setOnTouchListener(launchMode ? gestureTouchListener : edgeTouchListener);
    rightEdge.setOnTouchListener(launchMode ? gestureTouchListener : edgeTouchListener);
    if(launchMode) mainPanel.setOnTouchListener(outsideTouchListener);
    // Either condition in edition 0 opens the license check, which also stops the service.
    if (recentAppsCount > 5 && QuickSettingsActions.getEdition(appContext) == 0) openLicenseCheck(false);
    if(activeSide == 2 && QuickSettingsActions.getEdition(appContext) == 0) openLicenseCheck(false);
  }

  /**
   * Keeps its state across the events of one drag. The item's position is counted as items slide
   * out of its way, and on drop the item is removed or reinserted at that position. Dragging
   * within one row height of either card edge scrolls the active row by the depth into that band.
   * Example: x=20 with a 144 px row height scrolls by -124 px.
   */
  private View.OnDragListener dragListener = new View.OnDragListener()
  {
    int favoriteIndex;
    int quickSettingIndex;
    int dragSource;
    FavoriteItem draggedFavorite;
    QuickSetting draggedQuickSetting;

    @Override
    public boolean onDrag(View v, DragEvent event)
    {
      // Finds the dragged item by the dragging flag that longClickListener set. Every item before
      // it is marked shifted, which here means "currently left of the dragged item". The counted
      // position starts at the child index of the dragged item.
      if (event.getAction() == DragEvent.ACTION_DRAG_STARTED)
      {
        // The visible tile row tells which list is being edited, since startEditMode with target 1
        // hides it.
        if(quickSettingsScroll.getVisibility() == View.VISIBLE)
        {
          dragSource = 2;
          for(int i = 0; i < quickSettingsLayout.getChildCount(); i++)
          {
            QuickSetting qs = (QuickSetting) quickSettingsLayout.getChildAt(i).getTag();
            if(qs.dragging)
            {
              draggedQuickSetting = qs;
              quickSettingIndex = i;
              break;
            }
            qs.shifted = true;
          }
        }
        else
        {
          // In edit mode onLeftSide is forced true, so the favourites button is child 0 and
          // receives shifted = true like any item before the dragged one.
          dragSource = 1;
          for(int i = 0; i < favoritesLayout.getChildCount(); i++)
          {
            FavoriteItem fav = (FavoriteItem) favoritesLayout.getChildAt(i).getTag();
            if(fav.dragging)
            {
              draggedFavorite = fav;
              // Items are matched by label or contact name rather than identity, because
              // populateFavorites rebuilds the views after each drop.
              draggedFavorite.dragKey = fav.isLaunchable() ? ((AppEntry) fav).label : ((ContactEntry) fav).displayName;
              favoriteIndex = i;
              break;
            }
            fav.shifted = true;
          }
        }

        // INVISIBLE keeps the done button's space while the remove button takes its place.
        doneButton.setVisibility(View.INVISIBLE);
        removeButton.setVisibility(View.VISIBLE);
      }


      // move the views broom style when drag is over them
      if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION)
      {
        // When the finger passes an item's centre, that item slides one slot (icon size plus 16dp)
        // the other way and the counted position moves by one. Example: dragging right past two
        // items leaves them shifted left and raises the position by 2. Moving back undoes each
        // step.
        if(dragSource == 2)
        {
          for (int i = 0; i < quickSettingsLayout.getChildCount(); i++)
          {
            ImageView qsIcon = (ImageView) quickSettingsLayout.getChildAt(i);
            QuickSetting qs = (QuickSetting) qsIcon.getTag();

            if (event.getX() > qsIcon.getX() + qsIcon.getWidth() / 2 - quickSettingsScroll.getScrollX()
                    && !qs.shifted && !qs.name.equals(draggedQuickSetting.name))
            {
              qs.shifted = true;
              quickSettingIndex++;
              qsIcon.animate().xBy(-iconSize - QuickSettingsActions.dpToPx(appContext, 16))
                      .setInterpolator(new DecelerateInterpolator()).setDuration(250).start();
            }
            else if (event.getX() < qsIcon.getX() + qsIcon.getWidth() / 2 - quickSettingsScroll.getScrollX()
                    && qs.shifted && !qs.name.equals(draggedQuickSetting.name))
            {
              qs.shifted = false;
              quickSettingIndex--;
              qsIcon.animate().xBy(iconSize + QuickSettingsActions.dpToPx(appContext, 16))
                      .setInterpolator(new DecelerateInterpolator()).setDuration(250).start();
            }
          }
        }
        else if(dragSource == 1)
        {
          for (int i = 0; i < favoritesLayout.getChildCount(); i++)
          {
            ImageView appIcon = (ImageView) favoritesLayout.getChildAt(i);
            FavoriteItem app = (FavoriteItem) appIcon.getTag();

            if (appIcon != favoritesButton
                    && event.getX() > appIcon.getX() + appIcon.getWidth() / 2 - favoritesScroll.getScrollX()
                    && !app.shifted
                    && (app.isLaunchable() && !((AppEntry) app).label.equals(draggedFavorite.dragKey)
                    || (app.isContact() && !((ContactEntry) app).displayName.equals(draggedFavorite.dragKey))))
            {
              app.shifted = true;
              favoriteIndex++;
              appIcon.animate().xBy(-iconSize  - QuickSettingsActions.dpToPx(appContext, 16))
                      .setInterpolator(new DecelerateInterpolator()).setDuration(250).start();
            }
            else if (appIcon != favoritesButton
                    && event.getX() < appIcon.getX() + appIcon.getWidth() / 2 - favoritesScroll.getScrollX()
                    && app.shifted
                    && (app.isLaunchable() && !((AppEntry) app).label.equals(draggedFavorite.dragKey)
                    || (app.isContact() && !((ContactEntry) app).displayName.equals(draggedFavorite.dragKey))))
            {
              app.shifted = false;
              favoriteIndex--;
              appIcon.animate().xBy(iconSize  + QuickSettingsActions.dpToPx(appContext, 16))
                      .setInterpolator(new DecelerateInterpolator()).setDuration(250).start();
            }
          }
        }

        // if we reach the area of the remove button it changes to the "hover" state
        if (event.getY() > removeButton.getY()
                && event.getY() < removeButton.getY() + removeButton.getHeight())
        {
          // Only the vertical band of the remove button is tested, so a drop at any x within that
          // band removes.
          removeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_remove_red));
          removeButton.setTextColor(Color.RED);
        }
        else
        {
          removeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_remove));
          removeButton.setTextColor(Color.WHITE);
        }

        // dragging to the edge of the card scrolls the row in that direction
        if (event.getX() < rowHeight)
        {
          (dragSource == 1 ? favoritesScroll : quickSettingsScroll).smoothScrollBy((int) (event.getX() - rowHeight), 0);
        }
        else if (event.getX() > getCardWidth() - rowHeight)
        {
          (dragSource == 1 ? favoritesScroll : quickSettingsScroll).smoothScrollBy((int) (rowHeight - (getCardWidth() - event.getX())), 0);
        }
      }

      // On drop the row is rebuilt from the list, which resets every item's alpha, offset and drag
      // flags.
      if (event.getAction() == DragEvent.ACTION_DROP)
      {
        // delete the setting if it is dropped on remove
        if(dragSource == 2)
        {
          if (event.getY() > removeButton.getY()
                  && event.getY() < removeButton.getY() + removeButton.getHeight())
          {
            for (int i = 0; i < quickSettings.size(); i++)
            {
              if (quickSettings.get(i).name.equals(draggedQuickSetting.name))
              {
                quickSettings.remove(i);
                break;
              }
            }
          }
          else
          {
            for(int i = 0; i < quickSettings.size(); i++)
            {
              if(quickSettings.get(i).name.equals(draggedQuickSetting.name))
              {
                // The list's current icon is kept for the moved item, so a state icon set by
                // refreshQuickSettingIcons survives the move.
                draggedQuickSetting.icon = quickSettings.get(i).icon;
                quickSettings.remove(i);
                break;
              }
            }
            // There is no extra button in the tile row, so the counted child position is also the
            // list index.
            quickSettings.add(quickSettingIndex, draggedQuickSetting);
          }
          populateQuickSettings(false);
        }
        // delete the app if it is dropped on remove
        else if(dragSource == 1)
        {
          if (event.getY() > removeButton.getY()
                  && event.getY() < removeButton.getY() + removeButton.getHeight())
          {
            for (int i = 0; i < favorites.size(); i++)
            {
              if ((favorites.get(i).isLaunchable() && ((AppEntry) favorites.get(i)).label.equals(draggedFavorite.dragKey))
                      || (favorites.get(i).isContact() && ((ContactEntry) favorites.get(i)).displayName.equals(draggedFavorite.dragKey)))
              {
                favorites.remove(i);
                break;
              }
            }
          }
          else
          {
            for(int i = 0; i < favorites.size(); i++)
            {
              if((favorites.get(i).isLaunchable() && ((AppEntry) favorites.get(i)).label.equals(draggedFavorite.dragKey))
                || favorites.get(i).isContact() && ((ContactEntry) favorites.get(i)).displayName.equals(draggedFavorite.dragKey))
              {
                if(draggedFavorite.isLaunchable()) ((AppEntry) draggedFavorite).icon = ((AppEntry) favorites.get(i)).icon;
                else if(draggedFavorite.isContact()) ((ContactEntry) draggedFavorite).photo = ((ContactEntry) favorites.get(i)).photo;
                favorites.remove(i);
                break;
              }
            }
            // The favourites row starts with the favourites button (see above), so child position
            // minus 1 is the list index.
            favorites.add(favoriteIndex - 1, draggedFavorite);
          }
          populateFavorites();
        }

        removeButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
      }

      // Returning true keeps drag events coming to the card for the rest of the drag.
      return true;
    }
  };


  private View.OnKeyListener keyListener = new View.OnKeyListener()
  {
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
      return false;
    }
  };


  /**
   * Starts a drag only in edit mode. The clip carries the item's package name or contact name, and
   * then label or phone number. The view itself is the local state, and the view fades to 10%
   * until the drop rebuilds the row.
   */
  private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
  {
    @Override
    public boolean onLongClick(final View view)
    {
      if (editMode)
      {
        ClipData clipData = null;

        // Compares the exact tag class, not instanceof, so only app, contact and tile views start
        // a drag.
        if(view.getTag().getClass() == AppEntry.class || view.getTag().getClass() == ContactEntry.class)
        {
          FavoriteItem favoriteItem = (FavoriteItem) view.getTag();
          favoriteItem.dragging = true;
          clipData = ClipData.newPlainText("name", favoriteItem.isLaunchable() ? ((AppEntry) favoriteItem).packageName : ((ContactEntry) favoriteItem).displayName);
          clipData.addItem(new ClipData.Item(favoriteItem.isLaunchable() ? ((AppEntry) favoriteItem).packageName : ((ContactEntry) favoriteItem).displayName));
          clipData.addItem(new ClipData.Item(favoriteItem.isLaunchable() ? ((AppEntry) favoriteItem).label : ((ContactEntry) favoriteItem).phoneNumber));

        }
        else if(view.getTag().getClass() == QuickSetting.class)
        {
          QuickSetting quickSetting = (QuickSetting) view.getTag();
          quickSetting.dragging = true;
          clipData = ClipData.newPlainText("setting", quickSetting.name);
          clipData.addItem(new ClipData.Item(quickSetting.name));
        }

        view.startDrag(clipData, new DragShadowBuilder(view), view, 0);
        view.setAlpha(0.1f);
      }
      // Returning false leaves the long press unconsumed.
      return false;
    }
  };


  private View.OnTouchListener gestureTouchListener = new View.OnTouchListener()
  {
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent)
    {
      boolean result = false;
      if (view == leftEdge || view == rightEdge)
      {
        // The side is recorded before detection, so a fling from either strip opens the card on
        // its own edge.
        onLeftSide = view == leftEdge;
        result = gestureDetector.onTouchEvent(motionEvent);
      }
      return result;
    }
  };


  /**
   * One gesture does it all. Down opens the card at the finger; move highlights the item under the
   * finger and shows its name; up runs that item and closes the card. The row is chosen from the
   * finger's height, in bands measured from the card's top on screen: info, quick settings,
   * recents, favourites, then navigation.
   */
  private View.OnTouchListener edgeTouchListener = new View.OnTouchListener()
  {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
      onLeftSide = view == leftEdge;
      int curX = (int)motionEvent.getRawX();
      int curY = (int)motionEvent.getRawY();
      int xInChild = (int)motionEvent.getX();
      int yInChild = (int)motionEvent.getY();

      // Each row's scroll follows the finger in proportion across the card width. Example: a row
      // 2000 px wide in a 1000 px view overflows by 1000; a finger at x=500 on a 1000 px card
      // scrolls it to 500. Hit tests then subtract this scroll from each child's x.
      int recentsScrollX = (
              recentsLayout.getWidth() - recentsScroll.getWidth()) *
              curX / getCardWidth();

      int favoritesScrollX = (
              favoritesLayout.getWidth() - favoritesScroll.getWidth()) *
              curX / getCardWidth();

      int quickSettingsScrollX = (
              quickSettingsLayout.getWidth() - quickSettingsScroll.getWidth()) *
              curX / getCardWidth();

      int[] position = new int[2];
      mainPanel.getLocationOnScreen(position);
      int top = position[1];

      if( motionEvent.getAction() == MotionEvent.ACTION_DOWN)
      {
        vibrate();
        showPanel(curX, curY);
      }


      if( motionEvent.getAction() == MotionEvent.ACTION_MOVE)
      {
        // The recents band starts below the info and quick-settings heights, so hidden rows of
        // height 0 simply drop out of the sums.
        if(curY > top + infoHeight + quickSettingsHeight && curY < top + infoHeight + quickSettingsHeight + recentsHeight)
        {
          recentsScroll.smoothScrollTo(recentsScrollX, 0);
          for ( int i = 0; i < recentsLayout.getChildCount(); i++)
          {
            // The usage-access hint TextView is not an icon and is skipped.
            if(recentsLayout.getChildAt(i) instanceof TextView) continue;
            ImageView recentAppIcon = (ImageView) recentsLayout.getChildAt(i);
            if (curX > recentAppIcon.getX() - recentsScrollX &&
                    curX < recentAppIcon.getX() + recentAppIcon.getWidth() - recentsScrollX
                    && recentAppIcon != recentsButton )
            {
              recentAppIcon.setAlpha(0.5f);
              String appName = ((FavoriteItem)recentAppIcon.getTag()).isLaunchable() ?
                        ((AppEntry)recentAppIcon.getTag()).label :
                        ((ContactEntry)recentAppIcon.getTag()).displayName;
              showLabelText(appName);
            }
            else
            {
              recentAppIcon.setAlpha(1.0f);
            }
          }
        }
        else if(curY > top + infoHeight + quickSettingsHeight + recentsHeight &&
                curY < top + infoHeight + quickSettingsHeight + recentsHeight + favoritesHeight)
        {
          favoritesScroll.scrollTo(favoritesScrollX, 0);
          for ( int i = 0; i < favoritesLayout.getChildCount(); i++)
          {
            ImageView appIcon = (ImageView) favoritesLayout.getChildAt(i);
            if (curX > appIcon.getX() - favoritesScrollX &&
                    curX < appIcon.getX() + appIcon.getWidth() - favoritesScrollX
                    && appIcon != favoritesButton)
            {
              appIcon.setAlpha(0.5f);
              String appName = ((FavoriteItem)appIcon.getTag()).isLaunchable() ?
                      ((AppEntry)appIcon.getTag()).label :
                      ((ContactEntry)appIcon.getTag()).displayName;
              showLabelText(appName);
            }
            else
            {
              appIcon.setAlpha(1.0f);
            }
          }
        }
        else if(curY > top + infoHeight && curY < top + infoHeight + quickSettingsHeight)
        {
          quickSettingsScroll.scrollTo(quickSettingsScrollX, 0);
          for ( int i = 0; i < quickSettingsLayout.getChildCount(); i++)
          {
            ImageView quickSettingIcon = (ImageView) quickSettingsLayout.getChildAt(i);

            if (curX > quickSettingIcon.getX() - quickSettingsScrollX &&
                    curX < quickSettingIcon.getX() + quickSettingIcon.getWidth() - quickSettingsScrollX)
            {
              quickSettingIcon.setAlpha(0.5f);
              showLabelText(((QuickSetting)quickSettingIcon.getTag()).name);
            }
            else
            {
              quickSettingIcon.setAlpha(1.0f);
            }
          }
        }
        else if(curY > top + infoHeight + quickSettingsHeight +
                recentsHeight + favoritesHeight &&
                curY < top + infoHeight + quickSettingsHeight +
                recentsHeight + favoritesHeight + navigationHeight)
        {
          // On the left side, the first 5/8 of the card selects the navigation row and the rest
          // the media row; the right side mirrors this at 3/8. Example with an 800 px card on the
          // left: x=400 is below 500 and hits navigation; x=600 hits media.
          LinearLayout buttonRow = (((onLeftSide && curX < getCardWidth() / 8 * 5) ||
                  !onLeftSide && curX > getCardWidth() / 8 * 3)) ?
                  navigationLayout :
                  mediaLayout;
          for ( int i = 0; i < buttonRow.getChildCount(); i++)
          {
            ImageView navView = (ImageView) buttonRow.getChildAt(i);

            // These rows do not scroll, so the raw x is compared directly.
            if (curX > navView.getX() &&
                    curX < navView.getX() + navView.getWidth())
            {
              navView.setAlpha(0.5f);
              showLabelText(((QuickSetting)navView.getTag()).name);
            }
            else
            {
              navView.setAlpha(1.0f);
            }
          }

        }
        else
        {
          // Between bands or outside the card the label gives way to the info line again.
          hideLabel();
        }
      }


      // The item is found exactly as during move and clicked.
      if( motionEvent.getAction() == MotionEvent.ACTION_UP)
      {
        if(curY > top + infoHeight + quickSettingsHeight &&
                curY < top + infoHeight + quickSettingsHeight + recentsHeight)
        {
          for ( int i = 0; i < recentsLayout.getChildCount(); i++)
          {
            if(recentsLayout.getChildAt(i) instanceof TextView) continue;
            ImageView recentAppIcon = (ImageView) recentsLayout.getChildAt(i);
            if (curX > recentAppIcon.getX() - recentsScrollX &&
                    curX < recentAppIcon.getX() + recentAppIcon.getWidth() - recentsScrollX
                      && recentAppIcon != recentsButton)
            {
              // The click listener closes the card again, but closePanel counts a close only while
              // the card is attached, so the rate counter rises once per gesture.
              closePanel();
              recentAppIcon.performClick();
            }
          }
        }
        else if(curY > top + infoHeight + quickSettingsHeight + recentsHeight &&
                curY < top + infoHeight + quickSettingsHeight + recentsHeight + favoritesHeight)
        {
          for ( int i = 0; i < favoritesLayout.getChildCount(); i++)
          {
            ImageView appIcon = (ImageView) favoritesLayout.getChildAt(i);
            if (curX > appIcon.getX() - favoritesScrollX &&
                    curX < appIcon.getX() + appIcon.getWidth() - favoritesScrollX
                      && appIcon != favoritesButton)
            {
              closePanel();
              appIcon.performClick();
            }
          }
        }
        else if(curY > top + infoHeight && curY < top + infoHeight + quickSettingsHeight)
        {
          quickSettingsScroll.scrollTo(quickSettingsScrollX, 0);
          for ( int i = 0; i < quickSettingsLayout.getChildCount(); i++)
          {
            ImageView quickSettingIcon = (ImageView) quickSettingsLayout.getChildAt(i);

            if (curX > quickSettingIcon.getX() - quickSettingsScrollX &&
                    curX < quickSettingIcon.getX() + quickSettingIcon.getWidth() - quickSettingsScrollX)
            {
              quickSettingIcon.performClick();
            }
          }
        }
        else if(curY > top + infoHeight + quickSettingsHeight +
                recentsHeight + favoritesHeight &&
                curY < top + infoHeight + quickSettingsHeight +
                recentsHeight + favoritesHeight + navigationHeight)
        {
          LinearLayout buttonRow = (((onLeftSide && curX < getCardWidth() / 8 * 5) ||
                  !onLeftSide && curX > getCardWidth() / 8 * 3)) ?
                  navigationLayout :
                  mediaLayout;
          for ( int i = 0; i < buttonRow.getChildCount(); i++)
          {
            ImageView navView = (ImageView) buttonRow.getChildAt(i);
            if (curX > navView.getX() &&
                    curX < navView.getX() + navView.getWidth())
            {
              navView.performClick();
            }
          }

        }

        hideLabel();
        closePanel();

        // The first completed gesture outside edit mode stores the flag as false and sends message
        // 4's sibling, message 13, to the bound client.
        if(firstRun && !editMode)
        {
          SharedPreferences.Editor editor = prefs.edit();
          String firstRunServiceKey = getString(R.string.pref_first_run_service);
          editor.putBoolean(firstRunServiceKey, false).apply();
          firstRun = false;
          sendMessage(13);
        }
      }
      return false;
    }
  };

  /**
   * A 25 ms pulse, skipped when the preference is off.
   */
  private void vibrate()
  {
    if(vibrateEnabled) vibrator.vibrate(25);
  }

  /**
   * Closes the card on ACTION_OUTSIDE, which reaches the card when its window asks for outside
   * touches; every other action is ignored.
   */
  private View.OnTouchListener outsideTouchListener = new View.OnTouchListener()
  {
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
      switch(event.getAction())
      {
        case MotionEvent.ACTION_OUTSIDE:
          closePanel();
          break;
      }
      return false;
    }
  };



  private View.OnClickListener navClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Every branch closes the card before acting, so a newly started activity or key press is
      // not covered by the card. Buttons that were never created are null and match nothing.
      if(v == closeButton)
      {
        closePanel();
      }
      else if(v == homeButton)
      {
        closePanel();
        QuickSettingsActions.goHome(appContext);
      }
      else if(v == backButtonView)
      {
        closePanel();
        // Sends the platform back key (keycode 4) through a root shell.
        QuickSettingsActions.runRootCommand("input keyevent 4\n");
      }
      else if(v == powerButtonView)
      {
        closePanel();
        // Sends the power key (keycode 26) through a root shell.
        QuickSettingsActions.runRootCommand("input keyevent 26\n");
      }
      else if(v == appDrawerButton)
      {
        closePanel();
        Intent intent = new Intent(appContext, DrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent, animationOptions.toBundle());

      }
      else if(v == mediaPrevButton)
      {
        closePanel();
        QuickSettingsActions.sendMediaKey(appContext, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
      }

      else if(v == mediaPlayButton)
      {
        closePanel();
        QuickSettingsActions.sendMediaKey(appContext, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
      }
      else if(v == mediaNextButton)
      {
        closePanel();
        QuickSettingsActions.sendMediaKey(appContext, KeyEvent.KEYCODE_MEDIA_NEXT);
      }
    }
  };

  private void closePanel()
  {
    // Cancels a pending long-press progress first, so edit mode cannot start after the card has
    // closed.
    cancelProgress();
    // count only the closes of an open card, and keep the count across restarts
    boolean cardOpen = mainPanel.getParent() != null;
    removePanel();

    // Tells any receiver of this action, such as the watcher activity, that the card is gone.
    sendBroadcast(new Intent("com.brasadex.android.edge.action.CLOSE_WATCHER"));
    if(rateDialogCounter != -1 && cardOpen)
    {
      rateDialogCounter++;
      prefs.edit().putInt(getString(R.string.pref_rate_dialog_counter), rateDialogCounter).apply();
      maybeShowRateDialog();
    }
  }

  /**
   * Outside edit mode, a count of 0 hides the row. Otherwise favourites are reloaded first, so
   * duplicate removal works on the stored list, and the recent apps are loaded. On the right side
   * the order is reversed, and the recents button is put on the edge side.
   */
  private void populateRecents()
  {
    if(recentAppsCount == 0 && !editMode)
    {
      hideRecentsRow();
    }
    else
    {
      showRecentsRow();
      recentsLayout.removeAllViews();
      LinearLayout.LayoutParams appIconParams = new LinearLayout.LayoutParams(iconSize, iconSize);

      appIconParams.leftMargin = QuickSettingsActions.dpToPx(appContext, iconMargin);
      appIconParams.rightMargin = QuickSettingsActions.dpToPx(appContext, iconMargin);

      loadFavorites();

      List<AppEntry> recentApps = new RecentAppsLoader(appContext).loadRecentApps(recentAppsCount);

      // An empty result on Lollipop or later, with recents requested, shows a hint and an arrow
      // that opens the usage access settings.
      if(recentAppsCount > 0 && recentApps.size() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        TextView accessText = (TextView) layoutInflater.inflate(R.layout.usage_access, null);
        accessText.setLayoutParams(new LinearLayout.LayoutParams(getCardWidth() / 5 * 3, RelativeLayout.LayoutParams.WRAP_CONTENT));

        recentsLayout.addView(accessText);

        final ImageView arrowView = new ImageView(appContext);

        // The arrow is tagged with an AppEntry so the touch handler can cast it and show its
        // label.
        AppEntry arrowAppEntry = new AppEntry();
        arrowAppEntry.packageName = getPackageName();
        arrowAppEntry.label = getString(R.string.usage_access_settings);
        arrowAppEntry.icon = getResources().getDrawable(R.drawable.ic_arrow_usage_access);
        arrowView.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_arrow_usage_access));
        arrowView.setTag(arrowAppEntry);

        arrowView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent, animationOptions.toBundle());
          }
        });

        recentsLayout.addView(arrowView);
      }

      // don't remove favorites if we are in edit mode
      if(!editMode)
      {
        // Edit mode shows the full favourites list, so nothing is removed there.
        removeDuplicateFavorites(recentApps);
      }

      for (int i = 0; i < recentApps.size(); i++)
      {
        // Example with three recents on the right side: positions 2, 1, 0 are drawn left to right,
        // so the first recent sits nearest the right edge.
        int pos = onLeftSide ? i : recentApps.size() - i - 1;
        final ImageView appIcon = new ImageView(appContext);

        appIcon.setBackgroundDrawable(recentApps.get(pos).icon);
        appIcon.setTag(recentApps.get(pos));

        appIcon.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(final View view)
          {
            closePanel();
            ((AppEntry) appIcon.getTag()).launchApp(appContext);

          }
        });
        recentsLayout.addView(appIcon, appIconParams);
      }

      // The button goes at index 0 on the left and last on the right, always on the edge side of
      // the row.
      recentsLayout.addView(recentsButton, onLeftSide ? 0 : recentsLayout.getChildCount(), appIconParams);

      RelativeLayout.LayoutParams recentsScrollParams = (RelativeLayout.LayoutParams) recentsScroll.getLayoutParams();
      recentsScrollParams.addRule(onLeftSide ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
      recentsScroll.setLayoutParams(recentsScrollParams);
      recentsLayout.setHorizontalGravity(onLeftSide ? Gravity.LEFT : Gravity.RIGHT);

      // Scrolls to the edge side after 100 ms, once the row has been laid out.
      recentsScroll.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          recentsScroll.fullScroll(onLeftSide ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
        }
      }, 100);

    }
  }

  /**
   * Outside edit mode with no stored favourites, the row is hidden. Otherwise one view per
   * favourite is built in edge-first order, with contacts drawn in a round image view. A tap
   * closes the card and launches the app or opens the contact's quick view.
   */
  private void populateFavorites()
  {
    if(!hasFavorites && !editMode) {hideFavoritesRow();}
    else
    {
      showFavoritesRow();
      favoritesLayout.removeAllViews();

      LinearLayout.LayoutParams appIconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
      appIconParams.leftMargin = QuickSettingsActions.dpToPx(appContext, iconMargin);
      appIconParams.rightMargin = QuickSettingsActions.dpToPx(appContext, iconMargin);

      for (int i = 0; i < favorites.size(); i++)
      {
        int pos = onLeftSide ? i : favorites.size() - i - 1;

        final FavoriteItem favorite = favorites.get(pos);
        // Clears drag flags left over from an earlier drag, since dragListener relies on them.
        favorite.dragging = false;
        favorite.shifted = false;
        final ImageView app = favorite.isLaunchable() ? new ImageView(appContext) : new CircleImageView(appContext);

        if(favorite.isLaunchable()) app.setImageDrawable(((AppEntry)favorite).icon);
        else if(favorite.isContact()) app.setImageDrawable(((ContactEntry)favorite).photo);
        app.setTag(favorite);


        app.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(final View view)
          {
            closePanel();
            if(((FavoriteItem)app.getTag()).isLaunchable()) ((AppEntry)app.getTag()).launchApp(appContext);
            else if(((FavoriteItem)app.getTag()).isContact())
            {
              ContactEntry contact = ((ContactEntry)app.getTag());

              contact.openQuickContact(appContext, contact.displayName, app);
            }
          }
        });
        app.setOnLongClickListener(longClickListener);
        favoritesLayout.addView(app, appIconParams);
      }

      // In edit mode onLeftSide is true, so the button is always child 0, which dragListener's
      // position arithmetic depends on.
      favoritesLayout.addView(favoritesButton, onLeftSide ? 0 : favoritesLayout.getChildCount(), appIconParams);

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) favoritesScroll.getLayoutParams();
      params.addRule(onLeftSide ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
      favoritesScroll.setLayoutParams(params);
      favoritesLayout.setHorizontalGravity(onLeftSide ? Gravity.LEFT : Gravity.RIGHT);

      // Edit mode skips this scroll because startEditMode scrolls both rows to the end.
      if(!editMode)
      {
        favoritesScroll.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            favoritesScroll.fullScroll(onLeftSide ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
          }
        }, 100);
      }

    }
  }


  /**
   * The card's height is recents plus favourites, so hiding a row shrinks the card. The zero
   * height also moves the touch bands below it.
   */
  private void hideFavoritesRow()
  {
    favoritesScroll.setVisibility(View.GONE);
    favoritesHeight = 0;
    appsCard.setLayoutParams(new FrameLayout.LayoutParams(getCardWidth(), recentsHeight + favoritesHeight));
  }
  private void showFavoritesRow()
  {
    favoritesHeight = (int) getResources().getDimension(R.dimen.favorites_height);
    appsCard.setLayoutParams(new FrameLayout.LayoutParams(getCardWidth(), recentsHeight + favoritesHeight));
    favoritesScroll.setVisibility(View.VISIBLE);
  }
  /**
   * Also hides the two separators that frame the recents row.
   */
  private void hideRecentsRow()
  {
    recentsScroll.setVisibility(View.GONE);
    recentsHeight = 0;
    appsCard.setLayoutParams(new FrameLayout.LayoutParams(getCardWidth(), recentsHeight + favoritesHeight));
    View sep1 = mainPanel.findViewById(R.id.sep1);
    View sep2 = mainPanel.findViewById(R.id.sep2);
    sep1.setVisibility(View.GONE);
    sep2.setVisibility(View.GONE);
  }
  private void showRecentsRow()
  {
    recentsHeight = (int) getResources().getDimension(R.dimen.recents_height);
    appsCard.setLayoutParams(new FrameLayout.LayoutParams(getCardWidth(), recentsHeight + favoritesHeight));
    recentsScroll.setVisibility(View.VISIBLE);
    View sep1 = mainPanel.findViewById(R.id.sep1);
    View sep2 = mainPanel.findViewById(R.id.sep2);
    sep1.setVisibility(View.VISIBLE);
    sep2.setVisibility(View.VISIBLE);
  }

  /**
   * Tiles sit outside the apps card, so only the height used for the panel offset and the touch
   * bands changes.
   */
  private void hideQuickSettingsRow()
  {
    quickSettingsScroll.setVisibility(View.GONE);
    quickSettingsHeight = 0;
  }



  /**
   * Registering for this sticky broadcast delivers the current level at once, so the text is
   * filled before the first open.
   */
  private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
      {
        // The raw level extra is used without dividing by the scale extra, and 0 is assumed if it
        // is absent.
        int level = intent.getIntExtra("level", 0);
        batteryText.setText(String.valueOf(level) + "%");
        // Bands read downward. Example: 96 shows the 95 icon, 14 the 5 icon, 3 the empty icon.
        if(level >= 98)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_100));
        }
        else if(level < 98 && level >= 95)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_95));
        }
        else if(level < 95 && level >= 90)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_90));
        }
        else if(level < 90 && level >= 80)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_80));
        }
        else if(level < 80 && level >= 70)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_70));
        }
        else if(level < 70 && level >= 60)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_60));
        }
        else if(level < 60 && level >= 50)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_50));
        }
        else if(level < 50 && level >= 40)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_40));
        }
        else if(level < 40 && level >= 30)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_30));
        }
        else if(level < 30 && level >= 20)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_20));
        }
        else if(level < 20 && level >= 15)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_15));
        }
        else if(level < 15 && level >= 5)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_5));
        }
        else if(level < 5)
        {
          batteryIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_batt_0));
        }
      }
    }
  };


  /**
   * Runs on a background thread: it lists launcher activities, sorts them and stores
   * "package:label" strings under the package-set preference. The TreeSet drops identical strings,
   * so two activities of one package with the same label are stored once.
   */
  private class PackageSetTask extends AsyncTask<Void, Void, Void>
  {
    // loads an alphabetically sorted set of all packages
    @Override
    protected Void doInBackground(Void... params)
    {
      Log.v(TAG, "UpdatePackageSetTask: updating package_set");

      Set<String> packageSet = new TreeSet<>();
      List<AppEntry> apps = new ArrayList<>();

      List<ResolveInfo> packs = packageManager.queryIntentActivities(launcherIntent, 0);

      //loop through the packages and populate the list
      for(int i = 0; i < packs.size(); i++)
      {
        AppEntry app = new AppEntry();
        app.label = (packs.get(i)).loadLabel(packageManager).toString();
        app.packageName = packs.get(i).activityInfo.packageName;

        apps.add(app);
      }
      Collections.sort(apps);

      for(int i = 0; i < apps.size(); i++)
      {
        String label = apps.get(i).label;

        String entryPair = apps.get(i).packageName + ":" + label;
        packageSet.add(entryPair);
      }

      prefs.edit().putStringSet(getString(R.string.pref_package_set), packageSet).apply();

      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);

      Log.v(TAG, "UpdatePackageSetTask: package_set updated");
    }
  }

  private BroadcastReceiver packageReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Any of these four changes rebuilds the whole set in a new task.
      if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
              || intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
              || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
              || intent.getAction().equals(Intent.ACTION_PACKAGE_FULLY_REMOVED))
      {
        Log.v(TAG, "onReceive: packages changed, running update task");

        new PackageSetTask().execute();
      }
    }
  };

  /**
   * Dispatches on the "action" string extra. OPEN_CARD opens the card on the left at mid-height.
   * CANCEL_RATE_DIALOG stores -1, which stops the rate dialog for good.
   */
  private BroadcastReceiver messageReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if(intent.getAction().equals("com.brasadex.android.edge.message.MESSAGE_FROM_WATCHER") && intent.getExtras() != null)
      {
        if(intent.getStringExtra("action").equals("com.brasadex.android.edge.action.CLOSE_CARD"))
        {
          closePanel();
        }
        else if(intent.getStringExtra("action").equals("com.brasadex.android.edge.action.OPEN_CARD"))
        {
          onLeftSide = true;
          showPanel(getCardWidth() / 2, screenHeight / 2);
        }
        else if(intent.getStringExtra("action").equals("com.brasadex.android.edge.action.CLOSE_SERVICE"))
        {
          stopSelf();
        }
        else if(intent.getStringExtra("action").equals("com.brasadex.android.edge.action.RETRY_CHECK_LICENSE"))
        {
          checkLicense();
        }
        else if(intent.getStringExtra("action").equals("com.brasadex.android.edge.action.CANCEL_RATE_DIALOG"))
        {
          rateDialogCounter = -1;
          prefs.edit().putInt(getString(R.string.pref_rate_dialog_counter), rateDialogCounter).apply();
        }
      }
    }
  };


  /**
   * A binding intent can carry a MSG extra of 1 (edit favourites) or 2 (edit quick settings) to
   * open the editor straight away. The returned binder belongs to replyMessenger, so the client
   * can send messages to MessageHandler.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    if(intent.getExtras() != null)
    {
      int message = intent.getExtras().getInt(getString(R.string.MSG));

      if(message == 2)
      {
        // editMode is set before showPanel, so the rows fill even when empty and the opening
        // reveal starts the watcher activity.
        editMode = true;
        loadQuickSettings();
        showPanel(screenWidth / 2, screenHeight / 2);
        startEditMode(2);
      }
      else if (message == 1)
      {
        editMode = true;
        loadFavorites();
        showPanel(screenWidth / 2, screenHeight / 2);
        startEditMode(1);
      }
    }

    return replyMessenger.getBinder();
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Clearing the client makes later sendMessage calls drop their messages.
    clientMessenger = null;
    return super.onUnbind(intent);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // update edges and card for the new orientation
    updateLayoutForOrientation();
    Log.v(TAG, "is landscape: " + landscape);
    // The layout update runs before the superclass call, and the configuration passed in is not
    // read.
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // The messenger exists before any bind can arrive, because onBind returns its binder.
    incomingHandler = new MessageHandler();
    replyMessenger = new Messenger(incomingHandler);
    appContext = this;

    // get a new LicenseChecker
    final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    // The checker and its callback exist before initServices, which may call checkLicense. The
    // config gets the salt bytes, the package name and the device's ANDROID_ID.
    listener = new LicenseCallback();
    licenseChecker = new LicenseChecker(
            this,
            new LicenseClient(
                    this,
                    new LicenseConfig(keyBytes, getPackageName(), deviceId)
            ),
            "BASE64_PUBLIC_KEY_PLACEHOLDER"
    );

    initServices();
    // Dimensions and screen size come before loadPreferences, since loadCardWidth and the strip
    // defaults need the screen size and unit values.
    loadDimensions();
    updateScreenSize();
    loadPreferences();
    createViews();
    // Preferences hold portrait strip values, so a service started in landscape scales them once
    // here.
    if(landscape)
    {
      Log.v(TAG, "is landscape: " + landscape);
      updateLayoutForOrientation();
    }
    loadFavorites();
    loadQuickSettings();
    // The button builders run after loadPreferences, because the power, back and media flags
    // decide what is created.
    createNavButtons();
    createMediaButtons();
    setupTouchListeners();
    registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    IntentFilter messageFilter = new IntentFilter("com.brasadex.android.edge.message.MESSAGE_FROM_WATCHER");
    // From Android 13, RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from this
    // app.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      registerReceiver(messageReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    else
    {
      registerReceiver(messageReceiver, messageFilter);
    }

    IntentFilter packageFilter = new IntentFilter();

    packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    packageFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
    packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    packageFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
    // Package broadcasts carry a package: URI, so the filter matches them only with this data
    // scheme.
    packageFilter.addDataScheme("package");
    registerReceiver(packageReceiver, packageFilter);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Each window is removed only if attached, so a strip that activeSide never added is skipped.
    if(mainPanel.getParent() != null) windowManager.removeView(mainPanel);
    if(leftEdge.getParent() != null) windowManager.removeView(leftEdge);
    if(rightEdge.getParent() != null) windowManager.removeView(rightEdge);

    unregisterReceiver(batteryReceiver);
    unregisterReceiver(messageReceiver);
    unregisterReceiver(packageReceiver);



    incomingHandler = null;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // START_STICKY asks the system to recreate the service after killing it.
    return START_STICKY;
  }

  /**
   * Static, so the messengers are shared process-wide. clientMessenger is replaced by the replyTo
   * of each incoming message and cleared on unbind.
   */
  static Messenger replyMessenger;
  static Messenger clientMessenger = null;
  static MessageHandler incomingHandler;
  /**
   * Records the sender of each message as the client. Codes 1 and 2 open favourites or
   * quick-settings editing the same way onBind does; 5 replays the first-run hint.
   */
  private class MessageHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      clientMessenger = msg.replyTo;
      switch (msg.what)
      {
        // These codes only record the sender as the client.
        case 0:
        case 3:
          break;

        case 1:
          editMode = true;
          loadFavorites();
          showPanel(screenWidth / 2, screenHeight / 2);
          startEditMode(1);
          break;

        case 2:
          editMode = true;
          loadQuickSettings();
          showPanel(screenWidth / 2, screenHeight / 2);
          startEditMode(2);
          break;

        case 5:
          // With tabs visible outside edit mode the hint is skipped; otherwise the strips flash
          // red.
          if(EdgeService.showEdgeTabs && !editMode) break;
          showFirstRunHint();
          break;

        default:
          super.handleMessage(msg);

      }
    }
  }
}
