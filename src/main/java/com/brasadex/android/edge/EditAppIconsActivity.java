/*
 * Lets the user pick favorite apps from a grid of installed apps and stores the picks in shared
 * preferences. onResume rebuilds selectedApps from the saved favorites in their stored order.
 * AppListLoader then builds the app list on a background thread, either from a cached package set
 * or from the launcher activities, sorts it, marks favorites by label and hands it to the grid.
 * Taps toggle an app in selectedApps and selectedCount, the Done button writes selectedApps back
 * in list order, and each grid cell fetches its icon with its own background task.
 */
package com.brasadex.android.edge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class EditAppIconsActivity extends Activity {
        private static final String TAG = EditAppIconsActivity.class.getSimpleName();
        private Context appContext;
        private PackageManager packageManager;
        private List<AppEntry> selectedApps;
        private GridView appGrid;
        /**
         * Static, so every instance of the activity shares it; onResume resets it to 0 and
         * loadApps adds one per installed app matching a favorite, before taps adjust it.
         */
        private static int selectedCount;
        private int screenWidth, screenHeight;
        private int iconSize;
        private SharedPreferences prefs;
        /**
         * Cached "package:label" keys read in loadApps; while null or empty, showApps starts
         * PackageSetSaver to fill it.
         */
        private Set<String> savedPackageSet;
        private ProgressBar progressBar;
        private TextView loadingText;
        /**
         * One instance of each of these two is shared by every grid cell built in getView.
         */
        private RelativeLayout.LayoutParams iconLayoutParams;
        private AbsListView.LayoutParams cellLayoutParams;
        /**
         * Matches activities shown in the launcher; queried only when no package set is cached.
         */
        private Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null)
                .addCategory(Intent.CATEGORY_LAUNCHER);

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The adapter returns the same AppEntry objects it displays, so flipping selected here
            // also changes what getView draws when the cell is rebound.
            AppEntry appEntry = ((AppGridAdapter) adapterView.getAdapter()).getEntry(position);
            ImageView check = (ImageView) view.findViewById(R.id.check);
            if (appEntry.selected) {
                appEntry.selected = false;
                if (selectedCount > 0) {
                    --selectedCount;
                }
                // Favorites are matched by label, not by object, because entries restored in
                // onResume are different objects from the grid's; only the first match is removed.
                for (int j = 0; j < selectedApps.size(); j++) {
                    if (selectedApps.get(j).label.equals(appEntry.label)) {
                        selectedApps.remove(j);
                        break;
                    }
                }
                check.setVisibility(View.GONE);
            } else {
            /* Free edition allows at most 5 items */
                if (selectedCount > 4 && QuickSettingsActions.getEdition(appContext) == 0) {
                    // Reached in edition 0 when selectedCount is already 5 or more, so the sixth
                    // pick is refused and the cell stays unchecked; other editions have no cap.
                    appEntry.selected = false;
                    check.setVisibility(View.GONE);
                    showProNotice();
                } else {
                    appEntry.selected = true;
                    ++selectedCount;
                    // An app whose label matches a favorite restored in onResume is already in the
                    // list, so it is marked but not added twice, while selectedCount still rises.
                    boolean alreadySelected = false;
                    for (int j = 0; j < selectedApps.size(); j++) {
                        if (selectedApps.get(j).label.equals(appEntry.label)) {
                            alreadySelected = true;
                        }
                    }
                    if (!alreadySelected) {
                        selectedApps.add(appEntry);
                    }
                    check.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Each favorite is stored as "package:label:index". The index is needed because a string set
     * read back has no order. onResume reads the fields back with FavoriteItem.splitFavorite, so
     * the label may contain a ':'.
     */
    private void saveFavorites() {
        // The stored set keeps no order, so the index suffix carries it. Example: selectedApps
        // holding Mail then Maps gives entries ending in ":Mail:0" and ":Maps:1".
        Set<String> set = new LinkedHashSet<String>();
        /* Keep index of selected items so can be retrieved in order later */
        int position = 0;
        /* save package name and label */
        for (AppEntry appEntry:selectedApps) {
            set.add(appEntry.packageName+":"+appEntry.label+":"+position);
            ++position;
        }
        // apply writes to disk asynchronously, but the in-memory values change before it returns,
        // so a later read in this process sees them even though finish follows at once.
        prefs.edit().putStringSet(getString(R.string.pref_favorites_set), set).apply();
    }

    private void showProNotice() {
            // fromHtml turns the markup in the string resource into styled text for the toast.
            Spanned span = Html.fromHtml(getString(R.string.favorites_pro));
            Toast.makeText(appContext, span, Toast.LENGTH_LONG).show();
    }

        /** Called the first time activity is created */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_edit_app_icons);
            // This field holds this activity instance.
            appContext = EditAppIconsActivity.this;
            // The file name matches the one the platform uses for an app's default shared
            // preferences; MODE_MULTI_PROCESS asks for the file to be reloaded if another process
            // changed it.
            prefs = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
            screenWidth = QuickSettingsActions.getScreenWidth(appContext);
            screenHeight = QuickSettingsActions.getScreenHeight(appContext);
            iconSize = QuickSettingsActions.getIconSizeForDensity(appContext);
            packageManager = getPackageManager();
            appGrid = (GridView) findViewById(R.id.gridview);
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            loadingText = (TextView) findViewById(R.id.loading);
            // The progress bar and loading text stay above the grid until showApps hides them.
            progressBar.bringToFront();
            loadingText.bringToFront();
            iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Square cells a quarter of the screen width; a 1080 px wide screen gives 270 px
            // cells.
            cellLayoutParams = new AbsListView.LayoutParams(screenWidth/4, screenWidth/4);
            Button doneButton = (Button) findViewById(R.id.done);
            Button proButton = (Button) findViewById(R.id.get_pro);
            // Edition 1 hides the upgrade button; edition 0 keeps it along with the five-app cap
            // in the click listener.
            if (QuickSettingsActions.getEdition(appContext) == 1)
                proButton.setVisibility(View.GONE);

            doneButton.setOnClickListener(new View.OnClickListener() {
            /* Save selected apps and finish */
                @Override
                public void onClick(View view) {
                    // Only Done saves; leaving the screen any other way keeps the favorites last
                    // saved.
                    saveFavorites();
                    finish();
                }
            });

            proButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 // Opens the upgrade URL from resources in whatever
                                                 // app handles ACTION_VIEW for it.
                                                 Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(appContext.getString(R.string.pro_url)));
                                                 appContext.startActivity(intent);
                                             }
                                         }
            );
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Returns true without inflating anything, so the options menu has no items.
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
            super.onResume();
            // Reset on every resume because the count is static and loadApps recounts it from the
            // favorites read next.
            selectedCount = 0;
            /* Get current favorites */
            selectedApps = new ArrayList<AppEntry>();
            // With a null default, a first run with no favorites leaves selectedApps empty.
            Set<String> set = prefs.getStringSet(getString(R.string.pref_favorites_set), null);
            /* Retrieve stored favorites, ordered by their saved index */
            if (set != null && set.size() > 0) {
                // saveFavorites writes indexes 0 to size-1, so each entry lands in its own slot;
                // an index at or past the set size would throw.
                AppEntry[] favoriteEntries = new AppEntry[set.size()];
                for (String str: set) {
                    AppEntry fave = new AppEntry();
                    // Items 0, 1 and 2 hold the package name, label and index.
                    String[] items = FavoriteItem.splitFavorite(str);
                    fave.packageName = items[0];
                    fave.label = items[1];
                    // Placeholder only; real icons are fetched just for grid cells.
                    fave.icon = getResources().getDrawable(R.drawable.ic_app_generic);
                    int idx = Integer.valueOf(items[2]);
                    fave.selected = true;
                    favoriteEntries[idx] = fave;
                }
            /* Save favorites in ordered list */
                for (AppEntry entry: favoriteEntries) {
                    selectedApps.add(entry);
                }
            }
            // selectedApps must be filled before this runs, since loadApps marks apps by comparing
            // against it; the grid is rebuilt on every resume.
            new AppListLoader().execute();
            appGrid.setOnItemClickListener(itemClickListener);
        }

        @Override
        protected void onStart() {
            super.onStart();
        }

        @Override
        protected void onStop() {
            super.onStop();
        }


        /**
         * Holds a cell's child views so a recycled cell needs no findViewById calls.
         */
        class ViewHolder {
            ImageView checkView, iconView;
            TextView labelView;
        }

        private class AppGridAdapter extends BaseAdapter {
            private List<AppEntry> entries;


            public AppGridAdapter(List<AppEntry> appEntries) {
                this.entries = appEntries;
            }

            public AppEntry getEntry(int position) {
                return entries.get(position);
            }

            @Override
            public int getCount() {
                // A null list shows an empty grid.
                return entries != null ? entries.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return getEntry(position);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A new cell is inflated once and given the shared layout params; a recycled one
                // reuses its ViewHolder from the tag.
                AppEntry appEntry = this.getEntry(i);
                ViewHolder viewHolder;
                if (view == null) {
                    viewHolder = new ViewHolder();
                    LayoutInflater inflater = (LayoutInflater) EditAppIconsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.app_icon, viewGroup, false);
                    viewHolder.checkView = (ImageView) view.findViewById(R.id.check);
                    viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
                    viewHolder.iconView.setLayoutParams(iconLayoutParams);
                    viewHolder.labelView = (TextView) view.findViewById(R.id.label);
                    view.setLayoutParams(cellLayoutParams);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }
                // Reset to the placeholder before the async load so a recycled cell does not show
                // the previous app's icon meanwhile; the tag records which entry the cell now
                // shows.
                viewHolder.iconView.setImageResource(R.drawable.ic_app_generic);
                viewHolder.iconView.setTag(appEntry);
                // A new icon task starts on every bind, even when the entry already holds an icon.
                new AppIconLoader(viewHolder.iconView).execute();
                if (appEntry.selected) {
                    viewHolder.checkView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.checkView.setVisibility(View.GONE);
                }
                viewHolder.labelView.setText(appEntry.label);
                return view;
            }
        }

        private class AppIconLoader extends AsyncTask<Void, Void, Drawable> {
            AppEntry appEntry;
            ImageView imageView;

            public AppIconLoader(ImageView appIconView) {
                this.imageView = appIconView;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Read on the UI thread before doInBackground, so the task keeps the entry the
                // cell showed at start even if the cell is rebound later.
                appEntry = (AppEntry) imageView.getTag();
            }

            @Override
            protected Drawable doInBackground(Void... voids) {
                return loadIcon(voids);
            }

            protected Drawable loadIcon(Void[] params) {
                Drawable icon = null;
                String packageName = appEntry.packageName;
                try {
                    // A package that is not installed throws NameNotFoundException; the result
                    // stays null and the placeholder remains.
                    icon = packageManager.getApplicationIcon(packageName);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return icon;
            }

            @Override
            protected void onPostExecute(Drawable result) {
                applyIcon(result);
            }

            protected void applyIcon(Drawable result) {
                super.onPostExecute(result);
                if (result != null) {
                    // a recycled cell that now shows another app keeps that app's icon
                    if (imageView.getTag() == appEntry) imageView.setImageDrawable(result);
                    // Stored on the entry even when the cell has moved on to another app.
                    appEntry.icon = result;
                }
            }

        }

        private class AppListLoader extends AsyncTask<Void, Void, List<AppEntry>> {

            /**
             * Runs on the background thread. Cached keys are split only at the first ':', so a
             * label containing ':' stays whole.
             */
            protected List<AppEntry> loadApps(Void[] params) {
                savedPackageSet = prefs.getStringSet(getString(R.string.pref_package_set), null);
                List<AppEntry> installedApps = new ArrayList<AppEntry>();
                if (savedPackageSet != null && savedPackageSet.size() > 0) {
                    for (String str : savedPackageSet) {
                        String[] parts = str.split(":", 2);
                        AppEntry appInfo = new AppEntry();
                        appInfo.packageName = parts[0];
                        appInfo.label = parts[1];
                        installedApps.add(appInfo);
                    }
                } else {
                    // One ResolveInfo per launcher activity, so a package with two launcher
                    // activities yields two entries.
                    List<ResolveInfo> installed = packageManager.queryIntentActivities(launcherIntent, 0);
                    for (int i = 0; i < installed.size(); i++) {
                        AppEntry appInfo = new AppEntry();
                        appInfo.label = installed.get(i).loadLabel(packageManager).toString();
                        appInfo.packageName = installed.get(i).activityInfo.packageName;
                        installedApps.add(appInfo);
                    }
                }
                // Sorted through AppEntry.compareTo, which compares labels ignoring case.
                Collections.sort(installedApps);
            /* Mark as selected if already a favorite */
                for (AppEntry app : installedApps) {
                    for (int j = 0; j < selectedApps.size(); j++) {
                        // This label match is exact and case-sensitive, and selectedCount gains
                        // one per matching pair.
                        if (selectedApps.get(j).label.equals(app.label)) {
                            app.selected = true;
                            ++selectedCount;
                        }
                    }
                }
                return installedApps;
            }

            @Override
            protected void onPostExecute(List<AppEntry> result) {
                showApps(result);
            }

            /**
             * Runs on the UI thread after loading finishes.
             */
            protected void showApps(List<AppEntry> result) {
                appGrid.setAdapter(new AppGridAdapter(result));
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
            /* store package set if empty */
                if (savedPackageSet == null || savedPackageSet.size() == 0) {
                    // Once stored, the cached set is used on later runs in place of querying the
                    // package manager.
                    new PackageSetSaver().execute(result);
                }
            }

            @Override
            protected List<AppEntry> doInBackground(Void... params) {
                return loadApps(params);
            }

        }

        private class PackageSetSaver extends AsyncTask<List<AppEntry>, Void, Set<String>> {

            @Override
            protected Set<String> doInBackground(List<AppEntry>... params) {
                return buildPackageSet(params);
            }

            protected Set<String> buildPackageSet(List<AppEntry>[] params) {
                List<AppEntry> result = params[0];
                // TreeSet sorts the keys and drops duplicates, so entries with the same package
                // and label store one key; the shared field is reassigned from the background
                // thread.
                savedPackageSet = new TreeSet<String>();
                int i = 0;
                while (i < result.size()) {
                    String label = result.get(i).label;
                    // Keys take the "package:label" form that loadApps splits at the first ':'.
                    String fullKey = result.get(i).packageName + ":" + label;
                    savedPackageSet.add(fullKey);
                    i++;
                }
                return savedPackageSet;
            }

            @Override
            protected void onPostExecute(Set<String> result) {
                savePackageSet(result);
            }

            /**
             * Runs on the UI thread with the set built in the background; apply queues the disk
             * write.
             */
            protected void savePackageSet(Set<String> result) {
                super.onPostExecute(result);
                /* Save package names so dont have to query package manager
                * each time
                */
                prefs.edit().putStringSet(getString(R.string.pref_package_set), result).apply();
            }
        }
    }
