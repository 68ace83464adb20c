/*
 * Lists every activity that answers the launcher intent, sorted in AppEntry's natural order, and
 * starts the tapped one before closing the drawer. The list is filled once in onCreate. The
 * adapter and the click listener both read it, so a grid position indexes straight into it.
 */
package com.brasadex.android.edge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasadex.android.edge.free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app drawer: a grid of the launchable apps; a tap launches one and closes the drawer.
 */
public class DrawerActivity extends Activity {
    /**
     * Filled once in onCreate before the adapter is attached. Its order must stay fixed
     * afterwards, since grid positions, item ids and click positions all index into it.
     */
    private final List<AppEntry> apps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        PackageManager packageManager = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            AppEntry app = new AppEntry();
            app.packageName = info.activityInfo.packageName;
            app.label = info.loadLabel(packageManager).toString();
            app.icon = info.loadIcon(packageManager);
            // Copies the launcher intent and names the exact activity. A package with several
            // launcher activities therefore gets one entry for each of them.
            app.intent = new Intent(launcherIntent).setClassName(app.packageName, info.activityInfo.name);
            apps.add(app);
        }
        // Sorting before the adapter is set keeps grid positions and list indices in step from the
        // first draw.
        Collections.sort(apps);

        GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return apps.size();
            }

            @Override
            public Object getItem(int position) {
                return apps.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, which holds because the list is not reordered
                // once the adapter is set.
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Only a fresh cell is inflated; a recycled one is reused as is. Both kinds get
                // their icon and label overwritten below, so a reused cell never shows an old app.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.app_icon, parent, false);
                }
                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(apps.get(position).icon);
                ((TextView) view.findViewById(R.id.label)).setText(apps.get(position).label);
                return view;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                apps.get(position).launchWithIntent(DrawerActivity.this);
                // Finishing right after the launch means the drawer is not left open behind the
                // started app.
                finish();
            }
        });
    }
}
