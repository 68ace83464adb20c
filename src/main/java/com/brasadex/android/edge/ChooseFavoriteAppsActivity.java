/*
 * Lets the user pick favorite apps from a grid of launchable apps and stores the picks, in tap
 * order, as a string set in the shared preferences file. onResume rebuilds the saved picks into
 * selectedApps. LoadAppsTask then loads and sorts the app list off the main thread, marks and
 * counts the entries whose label matches a saved pick, and fills the grid; when no package list
 * was cached, it hands the list to SavePackageSetTask to store. Each grid cell starts an
 * IconLoadTask that swaps the generic icon for the app's real one. Taps toggle entries in
 * selectedApps and selectedCount, and the Done and rearrange buttons write the picks back through
 * saveFavorites.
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

public class ChooseFavoriteAppsActivity extends Activity {
    private static final String TAG = ChooseFavoriteAppsActivity.class.getSimpleName();

    /**
     * selectedCount is static, so it is shared by every instance. It is reset in onResume and
     * rebuilt from the saved favorites.
     */
    private Context context;
    /**
     * Counts the checked grid entries; saved picks are only counted once LoadAppsTask matches them
     * to listed apps, after which taps move it up and down.
     */
    private static int selectedCount;

    private SharedPreferences prefs;

    private GridView gridView;
    private ProgressBar progressBar;
    private TextView loadingText;
    private PackageManager packageManager;

    private int screenWidth;
    private int screenHeight;
    private int iconSize;

    private RelativeLayout.LayoutParams iconLayoutParams;
    private AbsListView.LayoutParams cellLayoutParams;

    /**
     * Picks in the order they were made; saveFavorites turns each position into the stored index,
     * so this order is the favorites order. It holds entries built from saved strings alongside
     * grid entries, which is why lookups compare labels rather than objects.
     */
    private List<AppEntry> selectedApps;
    /**
     * Matches activities that appear in the launcher; used only when no cached package list
     * exists.
     */
    private Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null)
            .addCategory(Intent.CATEGORY_LAUNCHER);
    /**
     * Cached package:label strings, read from preferences by LoadAppsTask and replaced by
     * SavePackageSetTask; displayApps checks it to decide whether the list still needs saving.
     */
    private Set<String> packageSet;

    /**
     * Toggles the tapped app. Deselecting removes the first listed pick with the same label;
     * selecting adds the entry only if no pick with that label is listed yet.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            FavoriteAppAdapter adapter = (FavoriteAppAdapter) adapterView.getAdapter();
            AppEntry appEntry = adapter.getItemAt(position);
            ImageView checkImage = (ImageView) view.findViewById(R.id.check);

            if (appEntry.selected) {
                appEntry.selected = false;
                // Keeps the count from going below zero.
                if (selectedCount > 0)
                    selectedCount--;

                for (int i = 0; i < selectedApps.size(); i++) {
                    if (selectedApps.get(i).label.equals(appEntry.label)) {
                        selectedApps.remove(i);
                        break;
                    }
                }

                checkImage.setVisibility(View.GONE);
            } else {
                // With edition 0 the count may reach five: at 4 the check fails and the tap
                // selects (count becomes 5); at 5 it passes, so the tap is refused and the pro
                // toast is shown instead. Other editions skip the limit.
                if ((selectedCount > 4) && (QuickSettingsActions.getEdition(context) == 0)) {
                    appEntry.selected = false;
                    checkImage.setVisibility(View.GONE);
                    ChooseFavoriteAppsActivity.this.showFavoritesProToast();
                } else {
                    appEntry.selected = true;
                    selectedCount++;

                    boolean alreadySelected = false;
                    for (int i = 0; i < selectedApps.size(); i++) {
                        if (selectedApps.get(i).label.equals(appEntry.label))
                            alreadySelected = true;
                    }
                    if (!alreadySelected)
                        selectedApps.add(appEntry);

                    checkImage.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    /**
     * Sets the given result code with an empty intent before finishing, so the activity that
     * started this one receives it.
     */
    private void finishWithResult(int result) {
        Intent intent = new Intent();
        setResult(result, intent);
        finish();
    }

    /**
     * Each favorite is written as package:label:index, e.g. "a.b:Mail:0". The set read back has no
     * defined order, so the index is what keeps the order. onResume reads the three fields back
     * with FavoriteItem.splitFavorite, so the label may hold a ':' of its own.
     */
    private void saveFavorites() {
        int i = 0;
        Set<String> savedFavorites = new LinkedHashSet<>();
        for (AppEntry app : selectedApps) {
            String favoriteName = app.packageName + ":" + app.label + ":" + i;
            savedFavorites.add(favoriteName);
            i++;
        }
        // apply updates the in-memory preferences at once and writes the file in the background.
        prefs.edit().putStringSet(getString(R.string.pref_favorites_set), savedFavorites).apply();
    }

    private void showFavoritesProToast() {
        // The message resource is parsed as HTML, so its markup shows as styled text in the toast.
        Spanned spanned = Html.fromHtml(getString(R.string.favorites_pro));
        Toast.makeText(context, spanned, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_favorite_apps);

        context = this;
        // Opens the same preferences file the rest of the app reads; MODE_MULTI_PROCESS makes it
        // pick up changes written by other processes.
        prefs = getSharedPreferences(getPackageName()
                + "_preferences", Context.MODE_MULTI_PROCESS);

        screenWidth = QuickSettingsActions.getScreenWidth(context);
        screenHeight = QuickSettingsActions.getScreenHeight(context);
        iconSize = QuickSettingsActions.getIconSizeForDensity(context);

        packageManager = getPackageManager();
        gridView = (GridView) findViewById(R.id.gridview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingText = (TextView) findViewById(R.id.loading);

        // Keep the loading indicators above the grid.
        progressBar.bringToFront();
        loadingText.bringToFront();

        iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Cells are square and a quarter of the screen width wide, e.g. 1080 px gives 270 px
        // cells; iconLayoutParams centers an iconSize square inside each one.
        cellLayoutParams = new AbsListView.LayoutParams(screenWidth / 4, screenWidth / 4);

        Button doneButton = (Button) findViewById(R.id.done);
        Button rearrangeButton = (Button) findViewById(R.id.rearrange);
        Button getProButton = (Button) findViewById(R.id.get_pro);

        // Edition 1 hides the get-pro button.
        if (QuickSettingsActions.getEdition(context) == 1)
            getProButton.setVisibility(View.GONE);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFavorites();
                finish();
            }
        });

        rearrangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFavorites();
                // Saves, then finishes with result code 16, whereas Done finishes without setting
                // a result and so leaves the default canceled result.
                finishWithResult(16);
            }
        });

        // The rearrange button stays hidden while the first-run flag is true, which is also its
        // value when unset.
        boolean firstRun = prefs.getBoolean(context.getString(R.string.pref_first_run_activity),
                true);
        if (firstRun)
            rearrangeButton.setVisibility(View.GONE);

        getProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(context.getString(R.string.pro_url)));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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

    /**
     * Reset on every resume because the picks are rebuilt from preferences and recounted by
     * LoadAppsTask, so returning to the screen does not add to an old count.
     */
    @Override
    protected void onResume() {
        super.onResume();

        selectedCount = 0;
        selectedApps = new ArrayList<>();
        Set<String> savedFavorites = prefs.getStringSet(
                getString(R.string.pref_favorites_set), null);
        if ((savedFavorites != null) && (savedFavorites.size() > 0)) {
            // Saved indexes run from 0 to size-1, so each pick lands in its own slot and the array
            // restores tap order: {"x.y:B:1", "a.b:A:0"} gives [A, B].
            AppEntry[] savedFavoriteApps = new AppEntry[savedFavorites.size()];
            for (String item : savedFavorites) {
                AppEntry app = new AppEntry();
                String[] data = FavoriteItem.splitFavorite(item);
                app.packageName = data[0];
                app.label = data[1];
                // Saved picks get the generic icon; real icons are loaded only for grid cells.
                app.icon = getResources().getDrawable(R.drawable.ic_app_generic);
                int favoriteOrder = Integer.valueOf(data[2]);
                app.selected = true;
                savedFavoriteApps[favoriteOrder] = app;
            }
            for (AppEntry app : savedFavoriteApps) {
                selectedApps.add(app);
            }
        }

        // Started after selectedApps is rebuilt, because loadApps reads it to mark and count the
        // picks.
        new LoadAppsTask().execute();

        gridView.setOnItemClickListener(itemClickListener);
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
     * Binds the list from LoadAppsTask; getItemId returns 0 for every row, so positions, not ids,
     * identify items.
     */
    private class FavoriteAppAdapter extends BaseAdapter {
        private List<AppEntry> items;

        public FavoriteAppAdapter(List<AppEntry> items) {
            this.items = items;
        }

        public AppEntry getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses recycled cells through the holder kept in the view's tag, inflating and sizing a
         * cell only when none is given.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            FavoriteViewHolder holder;
            AppEntry appEntry = getItemAt(position);

            if (view == null) {
                holder = new FavoriteViewHolder();

                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.app_icon, parent, false);

                holder.checkView = (ImageView) view.findViewById(R.id.check);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.iconView.setLayoutParams(iconLayoutParams);
                holder.labelView = (TextView) view.findViewById(R.id.label);
                view.setLayoutParams(cellLayoutParams);

                view.setTag(holder);
            } else {
                holder = (FavoriteViewHolder) view.getTag();
            }

            // Resets a recycled cell to the generic icon and tags its ImageView with the entry
            // before the load starts, so IconLoadTask can tell whether the cell still shows the
            // same app when the icon arrives. A new load starts on every bind, including rebinds
            // of the same entry.
            holder.iconView.setImageResource(R.drawable.ic_app_generic);
            holder.iconView.setTag(appEntry);
            new IconLoadTask().execute(holder.iconView);

            if (appEntry.selected)
                holder.checkView.setVisibility(View.VISIBLE);
            else
                holder.checkView.setVisibility(View.GONE);
            holder.labelView.setText(appEntry.label);

            return view;
        }
    }

    class FavoriteViewHolder {
        ImageView checkView;
        ImageView iconView;
        TextView labelView;
    }

    /**
     * Builds the app list on a worker thread and binds it to the grid on the main thread.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, List<AppEntry>> {
        protected List<AppEntry> loadApps(Void... params) {

            packageSet = prefs.getStringSet(getString(R.string.pref_package_set), null);
            List<AppEntry> launchableApps = new ArrayList<>();

            if ((packageSet != null) && (packageSet.size() > 0)) {
                for (String item : packageSet) {
                    // Cached entries are package:label; splitting at the first ':' keeps any ':'
                    // inside a label, e.g. "a.b:X: Y" gives package a.b and label "X: Y".
                    String[] data = item.split(":", 2);
                    AppEntry app = new AppEntry();
                    app.packageName = data[0];
                    app.label = data[1];

                    launchableApps.add(app);
                }
            } else {
                // Without a cache, every launcher activity is listed, so a package with several
                // launcher activities yields several entries.
                List<ResolveInfo> appList = packageManager.queryIntentActivities(launcherIntent, 0);
                for (int i = 0; i < appList.size(); i++) {
                    AppEntry app = new AppEntry();
                    app.label = appList.get(i).loadLabel(packageManager).toString();
                    app.packageName = appList.get(i).activityInfo.packageName;
                    launchableApps.add(app);
                }
            }

            // Sorted by AppEntry's own ordering before any marking.
            Collections.sort(launchableApps);

            // Matching is by label, so every listed app whose label equals a saved pick is checked
            // and counted; a saved pick with no listed match stays in selectedApps but is not
            // counted.
            for (AppEntry app : launchableApps) {
                for (int i = 0; i < selectedApps.size(); i++) {
                    if (selectedApps.get(i).label.equals(app.label)) {
                        app.selected = true;
                        selectedCount++;
                    }
                }
            }

            return launchableApps;

        }

        protected void displayApps(List<AppEntry> result) {
            FavoriteAppAdapter adapter = new FavoriteAppAdapter(result);

            gridView.setAdapter(adapter);

            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);

            // Stores the freshly queried list only when no cache existed, so later loads read it
            // from preferences instead of the package manager.
            if ((packageSet == null) || (packageSet.size() == 0))
                new SavePackageSetTask().execute(result);
        }

        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            return loadApps(params);
        }

        @Override
        protected void onPostExecute(List<AppEntry> result) {
            displayApps(result);
        }
    }

    /**
     * Turns the loaded list into package:label strings off the main thread and writes them to
     * preferences on the main thread; the TreeSet sorts them and drops exact duplicates, such as
     * two launcher activities of one package that share a label.
     */
    private class SavePackageSetTask extends AsyncTask<List<AppEntry>, Void, Set<String>> {
        protected Set<String> buildPackageSet(List<AppEntry>... params) {
            List<AppEntry> apps = params[0];
            packageSet = new TreeSet<>();
            for (int i = 0; i < apps.size(); i++) {
                String label = apps.get(i).label;
                String fullKey = apps.get(i).packageName + ":" + label;
                packageSet.add(fullKey);
            }

            return packageSet;
        }

        protected void savePackageSet(Set<String> set) {
            super.onPostExecute(set);

            prefs.edit().putStringSet(getString(R.string.pref_package_set), set).apply();

        }

        @Override
        protected Set<String> doInBackground(List<AppEntry>... params) {
            return buildPackageSet(params);
        }

        @Override
        protected void onPostExecute(Set<String> result) {
            savePackageSet(result);
        }
    }

    /**
     * Loads one app icon on a worker thread; the view and its entry are kept in fields so the
     * main-thread step can check the cell was not rebound in the meantime.
     */
    private class IconLoadTask extends AsyncTask<ImageView, Void, Drawable> {
        ImageView iconView;
        AppEntry favoriteApp;

        protected Drawable loadIcon(ImageView... views) {
            iconView = views[0];
            favoriteApp = (AppEntry) iconView.getTag();
            String packageName = favoriteApp.packageName;
            Drawable drawable = null;

            try {
                // If the package is not found, the trace is printed and null is returned, which
                // leaves the generic icon in place.
                drawable = packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return drawable;
        }

        protected void showIcon(Drawable drawable) {
            super.onPostExecute(drawable);

            if (drawable != null) {
                // a recycled cell that now shows another app keeps that app's icon
                if (iconView.getTag() == favoriteApp) iconView.setImageDrawable(drawable);
                // The icon is kept on the entry even when the cell has moved on to another app.
                favoriteApp.icon = drawable;
            }
        }

        @Override
        protected Drawable doInBackground(ImageView... views) {
            return loadIcon(views);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            showIcon(result);
        }
    }
}
