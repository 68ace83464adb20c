/*
 * Lets the user pick favorite apps and contacts from two swipeable grids and stores the picks as
 * an ordered string set in shared preferences. On each resume, loadFavorites rebuilds the
 * favorites list from preferences, then background tasks load the app list, the contact list and
 * contact photos, marking each entry whose label or display name matches a favorite. Tapping a
 * grid cell toggles its entry, keeps the selected-count fields in step and appends to or removes
 * from favorites, so the list's order is the order of selection. The done and rearrange buttons
 * write favorites back with saveFavorites before finishing, and the app and contact lists are
 * cached as string sets on their first load.
 */
package com.brasadex.android.edge;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasadex.android.edge.free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ChooseFavoritesActivity extends Activity {
    final static private String TAG = ChooseFavoritesActivity.class.getSimpleName();
    /**
     * Static, so the value outlives the activity instance; loadFavorites zeroes it, LoadAppsTask
     * adds one per matching favorite, and the click listener moves it up and down. In edition 0 a
     * new pick is refused once it is 5 or more.
     */
    private static int selectedAppCount = 0;
    /**
     * Contact counterpart of selectedAppCount: zeroed in loadFavorites, recounted by
     * LoadContactsTask, and in edition 0 a new pick is refused once it reaches 5.
     */
    private static int selectedContactCount = 0;
    private Context appContext;
    /**
     * Matches launcher entry points; LoadAppsTask queries activities for it only when no package
     * set is cached.
     */
    private Intent mainIntent = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
    private int screenWidth;
    private int screenHeight;
    private int iconSize;
    private PackageManager packageManager;
    private ProgressBar progressBar;
    private TextView loadingText;
    /**
     * One instance is shared by every icon view in both grids, built once in onCreate from
     * iconSize and centered in its cell.
     */
    private RelativeLayout.LayoutParams iconLayoutParams;
    /**
     * One square cell size is shared by every cell in both grids.
     */
    private AbsListView.LayoutParams itemLayoutParams;
    private GridView appGrid, contactGrid;
    private List<GridView> pages;
    private String[] pageTitles;
    private SharedPreferences preferences;

    private AppAdapter appAdapter;
    private ContactAdapter contactAdapter;
    /**
     * Written from LoadContactPhotosTask's background thread and read by ContactAdapter.getView on
     * the main thread, hence the synchronized wrapper; keys are display names.
     */
    private Map<String, Bitmap> contactPhotos = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * Cached "package:label" strings read from preferences; null or empty means LoadAppsTask
     * queries the PackageManager and SavePackageSetTask then fills and stores it.
     */
    private Set<String> packageSet;
    /**
     * Cached "name:contactId" strings; when none were stored, SaveContactSetTask builds and stores
     * them after the contacts load.
     */
    private Set<String> contactSet;

    /**
     * Selected items in selection order; an item's index here becomes the position field
     * saveFavorites writes. Entries made by loadFavorites are separate objects from the grid
     * entries, which is why matching everywhere compares labels or display names rather than
     * identity.
     */
    private List<FavoriteItem> favorites;

    /**
     * Sends an empty intent, so the caller receives only the code; rearrange uses it with 16.
     */
    private void finishWithResult(int result) {
        setResult(result, new Intent());
        finish();
    }

    // Stored entries have the form "first:second:position:type", type 0 = app, 1 = contact
    private void loadFavorites() {
        // Counts restart at zero because the load tasks add to them for every match; without this
        // reset each resume would add to the previous totals.
        selectedAppCount = 0;
        selectedContactCount = 0;
        favorites = new ArrayList<FavoriteItem>();
        // A missing key gives null, which leaves favorites empty.
        Set<String> favoritesSet = preferences.getStringSet(this.getString(R.string.pref_favorites_set), null);
        if(favoritesSet != null && favoritesSet.size() > 0) {
            // Sized to the entry count, so stored positions are expected to run from 0 to size-1,
            // as saveFavorites writes them; each entry lands in its own slot, restoring the saved
            // order. For example, "Office:5551234567:1:1" goes to slot 1.
            FavoriteItem[] favoritesArray = new FavoriteItem[favoritesSet.size()];
            for(String line : favoritesSet) {
                AppEntry appEntry = new AppEntry();
                ContactEntry contactEntry = new ContactEntry();
                String[] lineParts = FavoriteItem.splitFavorite(line);
                // Type "1" builds a contact, type "0" falls to the app branch below, and any other
                // type value leaves its slot unset.
                if(lineParts.length >= 4 && !lineParts[3].equals("0")) {
                    if(lineParts[3].equals("1")) {
                        contactEntry.displayName = lineParts[0];
                        contactEntry.phoneNumber = lineParts[1];
                        // Placeholder drawable; only the name and number are restored from
                        // storage.
                        contactEntry.photo = getResources().getDrawable(R.drawable.ic_contact_generic);
                        int itemIndex = Integer.valueOf(lineParts[2]);
                        contactEntry.selected = true;
                        favoritesArray[itemIndex] = contactEntry;
                    }
                } else {
                    appEntry.packageName = lineParts[0];
                    appEntry.label = lineParts[1];
                    // Generic placeholder; only the package and label are restored, while the app
                    // grid's own entries load real icons.
                    appEntry.icon = getResources().getDrawable(R.drawable.ic_app_generic);
                    int itemIndex = Integer.valueOf(lineParts[2]);
                    appEntry.selected = true;
                    favoritesArray[itemIndex] = appEntry;
                }

            }
            // Copies in array order, so favorites ends up ordered by stored position.
            for(FavoriteItem item : favoritesArray) {
                favorites.add(item);
            }
        }
    }

    private void saveFavorites() {
        // A position goes into every entry because a string set read back from preferences keeps
        // no order; loadFavorites uses the index to rebuild it. Example: [app com.example.mail
        // "Mail", contact "Office" 5551234567] gives "com.example.mail:Mail:0:0" and
        // "Office:5551234567:1:1".
        Set<String> favoritesSet = new LinkedHashSet<String>();
        int i = 0;
        for(FavoriteItem item : favorites) {
            String setEntry = null;
            if(item instanceof AppEntry) {
                setEntry = ((AppEntry)item).packageName + ":" + ((AppEntry)item).label + ":" + i + ":0";
            } else if(item instanceof ContactEntry) {
                setEntry = ((ContactEntry)item).displayName + ":" + ((ContactEntry)item).phoneNumber + ":" + i + ":1";
            }
            favoritesSet.add(setEntry);
            i++;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the finish that follows does not wait on disk.
        preferences.edit().putStringSet(this.getString(R.string.pref_favorites_set), favoritesSet).apply();
    }

    private void showProMessage() {
        // The resource text is parsed as HTML into styled spans for the toast.
        Spanned message = Html.fromHtml(this.getString(R.string.favorites_pro));
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_favorites);
        // The activity itself serves as the context for inflation, toasts and starting the view
        // intent.
        appContext = this;

        LayoutInflater li = LayoutInflater.from(appContext);
        // Inflated with no parent; FavoritesPagerAdapter attaches each grid when the pager
        // instantiates its page.
        appGrid = (GridView) li.inflate(R.layout.choose_favorite_apps, null);
        contactGrid = (GridView) li.inflate(R.layout.choose_favorite_contacts, null);
        pages = new ArrayList<GridView>();
        pages.add(appGrid);
        pages.add(contactGrid);
        // Indexed by page position in getPageTitle, so the order must match pages.
        pageTitles = new String[] { "Apps", "Contacts"};

        ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
        vp.setAdapter(new FavoritesPagerAdapter(this, pages));

        // packageName + "_preferences" is the file the framework uses for default preferences, so
        // these values are shared with ones written through the default preference APIs;
        // MODE_MULTI_PROCESS makes reads pick up changes another process wrote.
        preferences = this.getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

        screenWidth = QuickSettingsActions.getScreenWidth(appContext);
        screenHeight = QuickSettingsActions.getScreenHeight(appContext);
        iconSize = QuickSettingsActions.getIconSizeForDensity(appContext);

        packageManager = this.getPackageManager();

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingText = (TextView) findViewById(R.id.loading);
        // Brought forward so the loading indicator draws over the pager until a load task hides
        // it.
        progressBar.bringToFront();
        loadingText.bringToFront();

        iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // For a 1080-pixel-wide screen each cell is 270 by 270 pixels.
        itemLayoutParams = new AbsListView.LayoutParams(screenWidth / 4, screenWidth / 4);

        final Button done = (Button) findViewById(R.id.done);
        final Button rearrange = (Button) findViewById(R.id.rearrange);
        final Button getPro = (Button) findViewById(R.id.get_pro);

        // Edition 1 hides this button; edition 0 also turns on the selection limits in the click
        // listeners.
        if(QuickSettingsActions.getEdition(appContext) == 1) {
            getPro.setVisibility(View.GONE);
        }

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves, then finishes without setting a result.
                saveFavorites();
                finish();
            }
        });

        rearrange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves first, then returns result code 16 to the calling activity.
                saveFavorites();
                finishWithResult(16);
            }
        });

        // The flag defaults to true when absent, so rearrange stays hidden until it is stored as
        // false.
        if(preferences.getBoolean(appContext.getString(R.string.pref_first_run_activity), true)) {
            rearrange.setVisibility(View.GONE);
        }

        getPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the pro_url resource with whatever app handles ACTION_VIEW for that URI.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appContext.getString(R.string.pro_url)));
                appContext.startActivity(i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {

        // Must come before the tasks: their background steps read favorites to mark entries and
        // add to the counters that loadFavorites has just reset. This runs on every resume, so
        // both grids are rebuilt each time the activity returns to the foreground.
        loadFavorites();
        new LoadAppsTask().execute();
        new LoadContactsTask().execute();
        // Its onPostExecute calls notifyDataSetChanged on contactAdapter, which expects
        // LoadContactsTask to have set that adapter already.
        new LoadContactPhotosTask().execute();

        appGrid.setOnItemClickListener(appClickListener);
        contactGrid.setOnItemClickListener(contactClickListener);

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private AdapterView.OnItemClickListener contactClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The entry is looked up by position, and only the tapped cell's check view is updated
            // rather than redrawing the grid.
            ContactEntry contactEntry = ((ContactAdapter)parent.getAdapter()).getContact(position);
            ImageView check = (ImageView) view.findViewById(R.id.check);
            // Deselect clears the flag, lowers the counter without going below zero, and removes
            // the first contact favorite with the same display name.
            if(contactEntry.selected) {
                contactEntry.selected = false;
                if(selectedContactCount > 0) {
                    selectedContactCount--;
                }
                for(int i = 0; i < favorites.size(); i++) {
                    if(favorites.get(i) instanceof ContactEntry && ((ContactEntry)favorites.get(i)).displayName.equals(contactEntry.displayName)) {
                        favorites.remove(i);
                        break;
                    }
                }
                check.setVisibility(View.GONE);
            } else {
                // In edition 0 with five or more already chosen, the tap is refused and the
                // message shown instead; at a count of 5 the sixth pick never gets a check mark.
                if(selectedContactCount > 4 && QuickSettingsActions.getEdition(appContext) == 0) {
                    contactEntry.selected = false;
                    check.setVisibility(View.GONE);
                    showProMessage();
                } else {
                    contactEntry.selected = true;
                    selectedContactCount++;
                    // Appended only if no contact favorite with this display name exists, so
                    // favorites holds one entry per name and a new pick takes the last position
                    // when saved.
                    boolean containsItem = false;
                    for(int i = 0; i < favorites.size(); i++) {
                        if(favorites.get(i) instanceof ContactEntry) {
                            if(((ContactEntry)favorites.get(i)).displayName.equals(contactEntry.displayName)) {
                                containsItem = true;
                            }
                        }
                    }
                    if(containsItem != true) {
                        favorites.add(contactEntry);
                    }
                    check.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener appClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Same toggle flow as contactClickListener, but matched by label, so two apps with the
            // same label count as one favorite.
            AppEntry appEntry = ((AppAdapter)parent.getAdapter()).getApp(position);
            ImageView check = (ImageView) view.findViewById(R.id.check);
            if(appEntry.selected) {
                appEntry.selected = false;
                if(selectedAppCount > 0) {
                    selectedAppCount--;
                }
                for(int i = 0; i < favorites.size(); i++) {
                    if(favorites.get(i) instanceof AppEntry && ((AppEntry)favorites.get(i)).label.equals(appEntry.label)) {
                        favorites.remove(i);
                        break;
                    }
                }
                check.setVisibility(View.GONE);
            } else {
                if(selectedAppCount > 4 && QuickSettingsActions.getEdition(appContext) == 0) {
                    appEntry.selected = false;
                    check.setVisibility(View.GONE);
                    showProMessage();
                } else {
                    appEntry.selected = true;
                    selectedAppCount++;
                    boolean containsItem = false;
                    for(int i = 0; i < favorites.size(); i++) {
                        if(favorites.get(i) instanceof AppEntry) {
                            if(((AppEntry)favorites.get(i)).label.equals(appEntry.label)) {
                                containsItem = true;
                            }
                        }
                    }
                    if(containsItem != true) {
                        favorites.add(appEntry);
                    }
                    check.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Child views of a cell, kept in the cell's tag so recycled cells skip findViewById.
     */
    class ViewHolder {
        TextView label;
        ImageView icon, check;
    }

    /**
     * Backs the app grid; a null list counts as empty.
     */
    private class AppAdapter extends BaseAdapter {
        private List<AppEntry> apps;

        public AppAdapter(List<AppEntry> a) {
            apps = a;
        }

        public AppEntry getApp(int position) {
            return apps.get(position);
        }

        @Override
        public int getCount() {
            if(apps == null) {
                return 0;
            }
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return getApp(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listeners resolve entries by position through
            // getApp or getContact.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            AppEntry entry = getApp(position);
            // Only new cells are inflated and given the shared layout params; recycled cells reuse
            // the holder from their tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) ChooseFavoritesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.app_icon, parent, false);
                viewHolder.check = (ImageView) convertView.findViewById(R.id.check);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.icon.setLayoutParams(iconLayoutParams);
                viewHolder.label = (TextView) convertView.findViewById(R.id.label);
                convertView.setLayoutParams(itemLayoutParams);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Reset to the placeholder on every bind because the cell may be recycled from another
            // app; the tag ties the view to this entry so LoadAppIconTask can check it is still
            // current when the icon arrives.
            viewHolder.icon.setImageResource(R.drawable.ic_app_generic);
            viewHolder.icon.setTag(entry);
            // A new icon task starts on every bind, so scrolling starts a load for each cell that
            // comes into view.
            new LoadAppIconTask(viewHolder.icon).execute();
            if(entry.selected) {
                viewHolder.check.setVisibility(View.VISIBLE);
            } else {
                viewHolder.check.setVisibility(View.GONE);
            }
            viewHolder.label.setText(entry.label);
            return convertView;
        }
    }

    /**
     * Backs the contact grid; a null list counts as empty.
     */
    private class ContactAdapter extends BaseAdapter {
        private List<ContactEntry> contacts;

        public ContactAdapter(List<ContactEntry> c) {
            contacts = c;
        }

        public ContactEntry getContact(int position) {
            return contacts.get(position);
        }

        @Override
        public int getCount() {
            if(contacts != null) {
                return contacts.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return getContact(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            ContactEntry entry = getContact(position);
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) ChooseFavoritesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.contact_icon, parent, false);
                viewHolder.check = (ImageView) convertView.findViewById(R.id.check);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.icon.setLayoutParams(iconLayoutParams);
                viewHolder.label = (TextView) convertView.findViewById(R.id.label);
                convertView.setLayoutParams(itemLayoutParams);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.icon.setImageResource(R.drawable.ic_contact_generic);
            // The photo replaces the placeholder only once LoadContactPhotosTask has stored one
            // under this display name; until then the placeholder shows, and notifyDataSetChanged
            // later rebinds the cells.
            if(contactPhotos != null && contactPhotos.size() > 0 && contactPhotos.get(entry.displayName) != null) {
                viewHolder.icon.setImageBitmap(contactPhotos.get(entry.displayName));
            }
            viewHolder.icon.setTag(entry);
            if(entry.selected) {
                viewHolder.check.setVisibility(View.VISIBLE);
            } else {
                viewHolder.check.setVisibility(View.GONE);
            }
            viewHolder.label.setText(entry.displayName);
            return convertView;
        }
    }

    /**
     * Builds the app list in the background, marks favorites, and installs the adapter on the main
     * thread.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, List<AppEntry>> {

        protected List<AppEntry> loadApps(Void... param) {
            packageSet = preferences.getStringSet(ChooseFavoritesActivity.this.getString(R.string.pref_package_set), null);
            List<AppEntry> availableActivities = new ArrayList<AppEntry>();
            // Once a non-empty package set is stored, this branch no longer queries the
            // PackageManager, so the list shows the stored set.
            if(packageSet == null || packageSet.size() <= 0) {
                List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
                for(int i = 0; i < apps.size(); i++) {
                    AppEntry app = new AppEntry();
                    app.label = apps.get(i).loadLabel(packageManager).toString();
                    app.packageName = apps.get(i).activityInfo.packageName;
                    availableActivities.add(app);
                }
            } else {
                for(String item : packageSet) {
                    // A limit of 2 splits at the first colon only, so a label with colons
                    // survives: "com.example.notes:To:Do" yields package "com.example.notes" and
                    // label "To:Do".
                    String[] itemParts = item.split(":", 2);
                    AppEntry app = new AppEntry();
                    app.packageName = itemParts[0];
                    app.label = itemParts[1];
                    availableActivities.add(app);
                }
            }
            Collections.sort(availableActivities);
            // Runs on the background thread; an app is marked and counted once for each favorite
            // that reports isLaunchable and has the same label.
            for(AppEntry app : availableActivities) {
                for(int i = 0; i < favorites.size(); i++) {
                    if(favorites.get(i).isLaunchable()) {
                        if(((AppEntry)favorites.get(i)).label.equals(app.label)) {
                            app.selected = true;
                            selectedAppCount++;
                        }
                    }
                }
            }
            return availableActivities;
        }

        protected void showApps(List<AppEntry> apps) {
            appAdapter = new AppAdapter(apps);
            appGrid.setAdapter(appAdapter);
            // Whichever load task finishes first hides the loading indicator.
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            // Saves only when no set was read, so the cache is written on the first load that
            // queried the PackageManager.
            if (packageSet == null || packageSet.size() == 0) {
                new SavePackageSetTask().execute(apps);
            }
        }

        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            return loadApps(params);
        }

        @Override
        protected void onPostExecute(List<AppEntry> list) {
            showApps(list);
        }
    }

    private class SavePackageSetTask extends AsyncTask<List<AppEntry>, Void, Set<String>> {

        protected Set<String> collectPackageKeys(List<AppEntry>... packages) {
            List<AppEntry> appEntries = packages[0];
            // The TreeSet sorts the keys and merges duplicates, so two activities from one package
            // with the same label store a single key; it also replaces the packageSet field.
            packageSet = new TreeSet<String>();
            for(int i = 0; i < appEntries.size(); i++) {
                String label = appEntries.get(i).label;
                String fullKey = appEntries.get(i).packageName + ":" + label;
                packageSet.add(fullKey);
            }
            return packageSet;
        }

        protected void savePackageSet(Set<String> packageKeys) {
            // Calls through to AsyncTask's own onPostExecute, then stores the set on the main
            // thread.
            super.onPostExecute(packageKeys);
            preferences.edit().putStringSet(ChooseFavoritesActivity.this.getString(R.string.pref_package_set), packageKeys).apply();
        }

        @Override
        protected Set<String> doInBackground(List<AppEntry>... params) {
            return collectPackageKeys(params);
        }

        @Override
        protected void onPostExecute(Set<String> packageKeys) {
            savePackageSet(packageKeys);
        }
    }

    private class LoadAppIconTask extends AsyncTask<Void, Void, Drawable> {
        /**
         * Set in onPreExecute from the view's tag, which getView assigned just before starting the
         * task.
         */
        AppEntry app;
        ImageView iconView;

        public LoadAppIconTask(ImageView imageView) {
            iconView = imageView;
        }

        protected Drawable loadIcon(Void... params) {
            Drawable appIcon = null;
            String packageName = app.packageName;
            try {
                // A package that is not installed throws NameNotFoundException; the task then
                // returns null and the placeholder stays.
                appIcon = packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return appIcon;
        }

        protected void applyIcon(Drawable icon) {
            super.onPostExecute(icon);
            if(icon != null) {
                // a recycled cell that now shows another app keeps that app's icon
                if(iconView.getTag() == app) iconView.setImageDrawable(icon);
                // The icon is also stored on the entry, even when the view has moved on to another
                // app.
                app.icon = icon;
            }
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            return loadIcon(params);
        }

        @Override
        protected void onPostExecute(Drawable ic) {
            applyIcon(ic);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Captured before the background step, so the task keeps the entry bound when it
            // started even if the cell is recycled later.
            app = (AppEntry) iconView.getTag();
        }
    }

    /**
     * Reads phone rows from the contacts provider in the background, merges them to one entry per
     * display name and marks favorites.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, List<ContactEntry>> {

        protected List<ContactEntry> loadContacts(Void... param) {
            contactSet = preferences.getStringSet(ChooseFavoritesActivity.this.getString(R.string.pref_contact_set), null);
            List<ContactEntry> availableContacts = new ArrayList<ContactEntry>();

            Uri contactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] contactsProjection = new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone._ID
            };
            ContentResolver contentResolver = ChooseFavoritesActivity.this.getContentResolver();

            String selection = "";

            // Sorting by display name puts all phone rows of one name next to each other, which
            // the merge in the loop below depends on.
            Cursor contacts = contentResolver.query(contactsUri, contactsProjection, selection, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

            if(contacts != null) {
                // On an empty cursor isAfterLast is already true, so the loop body never runs.
                contacts.moveToFirst();
                String prevKey = null;
                while(contacts.isAfterLast() == false) {
                    // Written into the contact set.
                    String contactId = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String displayName = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // The phone number with '-', ' ', '(' and ')' removed. For example,
                    // "(555) 123-4567" becomes "5551234567".
                    String phoneNumber = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("-","").replaceAll(" ","").replaceAll("\\(","").replaceAll("\\)","");
                    // IS_PRIMARY is nonzero for the number marked primary; it decides which number
                    // survives when names repeat.
                    int primaryFlag = Integer.parseInt(contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)));
                    int timesContacted = Integer.parseInt(contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED)));
                    ContactEntry contact = new ContactEntry();

                    // Keep one entry per display name; a later primary number replaces the stored one
                    if(prevKey != null && displayName.equals(prevKey)) {
                        if(displayName.equals(prevKey)) {
                            if (primaryFlag > 0) {
                                // Example: rows "Office" 111 (not primary) then "Office" 222
                                // (primary) leave one Office entry with 222, while the contact id
                                // and times-contacted value stay from the first row.
                                availableContacts.get(availableContacts.size() - 1).phoneNumber = phoneNumber;
                            } else {
                                // Skipped rows leave prevKey as is, since it already holds this
                                // name.
                                contacts.moveToNext();
                                continue;
                            }
                        } else {
                            contacts.moveToNext();
                            continue;
                        }
                    } else {
                        contact.contactId = contactId;
                        contact.displayName = displayName;
                        contact.phoneNumber = phoneNumber;
                        contact.timesContacted = timesContacted;
                        availableContacts.add(contact);
                    }
                    // Advances, then records this name for the next row's comparison.
                    contacts.moveToNext();
                    prevKey = displayName;
                }
                contacts.close();
            }

            // Marks a contact and adds to the counter once for each favorite with the same display
            // name, as LoadAppsTask does for labels.
            for(ContactEntry contact : availableContacts) {
                for(int i = 0; i < favorites.size(); i++) {
                    if(favorites.get(i).isContact()) {
                        if(((ContactEntry)favorites.get(i)).displayName.equals(contact.displayName)) {
                            contact.selected = true;
                            selectedContactCount++;
                        }
                    }
                }
            }
            return availableContacts;
        }

        protected void showContacts(List<ContactEntry> contacts) {
            super.onPostExecute(contacts);
            contactAdapter = new ContactAdapter(contacts);
            contactGrid.setAdapter(contactAdapter);
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            // The cache is written only when no contact set was stored; later loads still query
            // the provider each time.
            if (contactSet == null || contactSet.size() == 0) {
                new SaveContactSetTask().execute(contacts);
            }
        }

        @Override
        protected List<ContactEntry> doInBackground(Void... params) {
            return loadContacts(params);
        }

        @Override
        protected void onPostExecute(List<ContactEntry> contacts) {
            showContacts(contacts);
        }
    }

    private class SaveContactSetTask extends AsyncTask<List<ContactEntry>, Void, Set<String>> {

        protected Set<String> collectContactKeys(List<ContactEntry>... contacts) {
            List<ContactEntry> contactEntries = contacts[0];
            // The TreeSet sorts "name:contactId" keys and merges exact duplicates.
            contactSet = new TreeSet<String>();
            for(int i = 0; i < contactEntries.size(); i++) {
                String fullKey = contactEntries.get(i).displayName + ":" + contactEntries.get(i).contactId;
                contactSet.add(fullKey);
            }
            return contactSet;
        }

        protected void saveContactSet(Set<String> contactKeys) {
            super.onPostExecute(contactKeys);
            preferences.edit().putStringSet(ChooseFavoritesActivity.this.getString(R.string.pref_contact_set), contactKeys).apply();
        }

        @Override
        protected Set<String> doInBackground(List<ContactEntry>... params) {
            return collectContactKeys(params);
        }

        @Override
        protected void onPostExecute(Set<String> contactKeys) {
            saveContactSet(contactKeys);
        }
    }

    private class LoadContactPhotosTask extends AsyncTask<Void, Void, Void> {
        protected Void loadContactPhotos(Void... params) {
            String[] dataProjection = new String[] {
                    ContactsContract.CommonDataKinds.Photo.PHOTO,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            };
            String photoSelection = ContactsContract.CommonDataKinds.Photo.PHOTO + ">0";
            ContentResolver cr = getContentResolver();
            Uri dataUri = ContactsContract.Data.CONTENT_URI;
            Cursor photos = cr.query(dataUri, dataProjection, photoSelection, null, null);

            if (photos != null) {
                photos.moveToFirst();
                while(photos.isAfterLast() == false) {
                    // The display name is the key ContactAdapter uses. Two contacts with the same
                    // name share one photo slot.
                    String displayName = photos.getString(photos.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // Rows with a null blob are skipped; decodeByteArray returns null for bytes it
                    // cannot decode, and getView treats such a stored null as no photo.
                    byte[] photo = photos.getBlob(photos.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                    if(photo != null) {
                        Bitmap photoBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                        contactPhotos.put(displayName, photoBitmap);
                    }
                    photos.moveToNext();
                }
                photos.close();
            }
            return null;
        }

        protected void onPhotosLoaded(Void v) {
            super.onPostExecute(v);
            // Rebinds the visible cells so stored photos replace placeholders; contactAdapter must
            // already be set by LoadContactsTask.
            contactAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadContactPhotos(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onPhotosLoaded(aVoid);
        }
    }

    /**
     * Serves the two prebuilt grids as pages; the object for each page is the grid view itself.
     */
    public class FavoritesPagerAdapter extends PagerAdapter {
        private List<GridView> pages;
        private Context context;

        public FavoritesPagerAdapter(Context context, List<GridView> pages) {
            this.context = context;
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // An identity check is enough because instantiateItem returns the very view it added.
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup pager, int position) {
            // Adds the existing grid to the pager instead of inflating a new view for the page.
            pager.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the activity's pageTitles, indexed like pages.
            return pageTitles[position];
        }
    }
}
