/*
 * Lets the user choose quick settings from a grid built from two string resource arrays, names and
 * icon names paired by index, and stores the choices as a string set in the shared preferences
 * file. onResume first rebuilds the saved choices into selectedItems in their stored order.
 * loadQuickSettings then builds the grid list, drops entries by Android version, and marks and
 * counts those whose name matches a choice, so the two steps must run in that order. Taps toggle
 * entries in selectedItems and selectedCount, and the Done and rearrange buttons write the choices
 * back with saveQuickSettings.
 */
package com.brasadex.android.edge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ChooseQuickSettingsActivity extends Activity {
    private static final String TAG = ChooseQuickSettingsActivity.class.getSimpleName();

    private Context context;
    /**
     * Static, so shared by all instances; reset in onResume, rebuilt by loadQuickSettings, then
     * moved up and down by taps.
     */
    private static int selectedCount;

    private SharedPreferences prefs;

    private GridView gridView;
    private ProgressBar progressBar;

    private PackageManager packageManager;

    private int screenWidth;
    private int screenHeight;
    private int iconSize;

    private RelativeLayout.LayoutParams iconLayoutParams;
    private AbsListView.LayoutParams cellLayoutParams;

    /**
     * Choices in the order they were made. Saved choices are separate objects from the grid
     * entries, so all lookups compare names.
     */
    private List<QuickSetting> selectedItems;

    /**
     * Toggles the tapped setting; deselecting removes the first choice with the same name, and
     * selecting adds it only if no choice with that name is listed yet.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            QuickSettingAdapter adapter = (QuickSettingAdapter) adapterView.getAdapter();
            QuickSetting quickSetting = adapter.getItemAt(position);
            ImageView checkImage = (ImageView) view.findViewById(R.id.check);

            if (quickSetting.selected) {
                quickSetting.selected = false;
                if (selectedCount > 0)
                    selectedCount--;

                for (int i = 0; i < selectedItems.size(); i++) {
                    if (selectedItems.get(i).name.equals(quickSetting.name)) {
                        selectedItems.remove(i);
                        break;
                    }
                }

                checkImage.setVisibility(View.GONE);
            } else {
                // With edition 0 at most four can be chosen: at count 3 the tap selects (count
                // becomes 4); at 4 it is refused and the pro toast is shown. Other editions skip
                // the limit.
                if ((selectedCount > 3) && (QuickSettingsActions.getEdition(context) == 0)) {
                    quickSetting.selected = false;
                    checkImage.setVisibility(View.GONE);
                    ChooseQuickSettingsActivity.this.showQuickSettingsProToast();
                } else {
                    quickSetting.selected = true;
                    selectedCount++;

                    boolean alreadySelected = false;
                    for (int i = 0; i < selectedItems.size(); i++) {
                        if (selectedItems.get(i).name.equals(quickSetting.name))
                            alreadySelected = true;
                    }
                    if (!alreadySelected)
                        selectedItems.add(quickSetting);

                    checkImage.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    private void finishWithResult(int result) {
        Intent intent = new Intent();
        setResult(result, intent);
        finish();
    }

    /**
     * Pairs names[i] with icons[i], so both arrays must share one order and icons needs at least
     * as many entries as names; each icon name is resolved to a drawable in this package.
     */
    private List<QuickSetting> loadQuickSettings() {
        String[] names = getResources().getStringArray(R.array.quick_setting_names);
        String[] icons = getResources().getStringArray(R.array.quick_setting_icons);

        List<QuickSetting> quickSettings = new ArrayList<>();
        QuickSetting quickSetting;
        for (int i = 0; i < names.length; i++) {
            quickSetting = new QuickSetting();
            quickSetting.name = names[i];
            quickSetting.icon = getResources().getDrawable(
                    getResources().getIdentifier(icons[i], "drawable", getPackageName()));
            quickSetting.iconName = icons[i];
            quickSettings.add(quickSetting);
        }

        /* Drop the first quick setting on Lollipop and later */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            quickSettings.remove(0);
        }

        /* The screenshot quick setting is only offered on Lollipop and later */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            for (int i = 0; i < quickSettings.size(); i++) {
                if (quickSettings.get(i).name.equals(getString(R.string.qs_screenshot)))
                    quickSettings.remove(i);
            }
        }

        // Needs selectedItems already rebuilt by onResume; a choice whose setting was dropped
        // above stays in selectedItems but is not counted.
        for (QuickSetting setting : quickSettings) {
            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.get(i).name.equals(setting.name)) {
                    setting.selected = true;
                    selectedCount++;
                }
            }
        }
        return quickSettings;
    }

    /**
     * Writes each choice as name:iconName:index, e.g. "A:b:2" for the third choice; the index
     * keeps the order because the stored set has none. onResume splits on every ':', so names and
     * icon names must not contain one.
     */
    private void saveQuickSettings() {
        int i = 0;
        Set<String> savedQuickSettings = new LinkedHashSet<>();

        for (QuickSetting setting : selectedItems) {
            String settingName = setting.name + ":" + setting.iconName + ":" + i;
            savedQuickSettings.add(settingName);
            i++;
        }

        prefs.edit().putStringSet(getString(R.string.pref_quick_settings_set),
                savedQuickSettings).apply();
    }

    private void showQuickSettingsProToast() {
        Spanned spanned = Html.fromHtml(getString(R.string.quick_settings_pro));
        Toast.makeText(context, spanned, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_quick_settings);

        context = this;
        prefs = getSharedPreferences(getPackageName()
                + "_preferences", Context.MODE_MULTI_PROCESS);

        screenWidth = QuickSettingsActions.getScreenWidth(context);
        screenHeight = QuickSettingsActions.getScreenHeight(context);
        iconSize = QuickSettingsActions.getIconSizeForDensity(context);

        packageManager = getPackageManager();
        gridView = (GridView) findViewById(R.id.gridview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        Button doneButton = (Button) findViewById(R.id.done);
        Button rearrangeButton = (Button) findViewById(R.id.rearrange);
        Button getProButton = (Button) findViewById(R.id.get_pro);

        if (QuickSettingsActions.getEdition(context) == 1)
            getProButton.setVisibility(View.GONE);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQuickSettings();
                finish();
            }
        });

        rearrangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQuickSettings();
                // Saves, then finishes with result code 16, whereas Done finishes with the default
                // canceled result.
                finishWithResult(16);
            }
        });

        // Rearrange stays hidden while the first-run flag is true, which is also its value when
        // unset.
        boolean firstRun = prefs.getBoolean(
                context.getString(R.string.pref_first_run_activity), true);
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

        // Square cells a quarter of the screen width wide (1080 px gives 270 px) with an iconSize
        // icon centered; they are set here so they exist before onResume binds the grid.
        iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        cellLayoutParams = new AbsListView.LayoutParams(screenWidth / 4, screenWidth / 4);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Resetting the count before loadQuickSettings recounts means each resume starts from the
     * saved choices only.
     */
    @Override
    protected void onResume() {
        super.onResume();

        selectedCount = 0;
        selectedItems = new ArrayList<>();
        Set<String> savedQuickSettings = prefs.getStringSet(
                getString(R.string.pref_quick_settings_set), null);
        if ((savedQuickSettings != null) && (savedQuickSettings.size() > 0)) {
            // Stored indexes 0 to size-1 put each choice in its own slot, restoring the saved
            // order: {"B:y:1", "A:x:0"} gives [A, B].
            QuickSetting[] savedQuickSettingsArray = new QuickSetting[savedQuickSettings.size()];
            for (String setting : savedQuickSettings) {
                QuickSetting quickSetting = new QuickSetting();
                String[] data = setting.split(":");
                quickSetting.name = data[0];
                quickSetting.iconName = data[1];
                // The icon is looked up again by its saved resource name.
                int id = getResources().getIdentifier(quickSetting.iconName, "drawable", getPackageName());
                quickSetting.icon = getResources().getDrawable(id);
                int quickSettingOrder = Integer.valueOf(data[2]);
                quickSetting.selected = true;
                savedQuickSettingsArray[quickSettingOrder] = quickSetting;
            }
            for (QuickSetting quickSetting : savedQuickSettingsArray) {
                selectedItems.add(quickSetting);
            }
        }

        // The list is built synchronously, so the progress bar can be hidden right after the
        // adapter is set.
        QuickSettingAdapter adapter = new QuickSettingAdapter(loadQuickSettings());
        gridView.setAdapter(adapter);

        progressBar.setVisibility(View.GONE);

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

    private class QuickSettingAdapter extends BaseAdapter {
        private List<QuickSetting> items;

        public QuickSettingAdapter(List<QuickSetting> items) {
            this.items = items;
        }

        public QuickSetting getItemAt(int position) {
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
         * Reuses recycled cells through the holder in the view tag; icons are already loaded, so
         * each is set directly.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            QuickSettingViewHolder holder;
            QuickSetting setting = getItemAt(position);

            if (convertView == null) {
                holder = new QuickSettingViewHolder();

                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.quick_setting_icon, parent, false);

                holder.checkView = (ImageView) convertView.findViewById(R.id.check);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.iconView.setLayoutParams(iconLayoutParams);
                holder.labelView = (TextView) convertView.findViewById(R.id.label);
                convertView.setLayoutParams(cellLayoutParams);

                convertView.setTag(holder);
            } else {
                holder = (QuickSettingViewHolder) convertView.getTag();
            }

            holder.iconView.setImageDrawable(setting.icon);
            holder.iconView.setTag(setting);
            if (setting.selected)
                holder.checkView.setVisibility(View.VISIBLE);
            else
                holder.checkView.setVisibility(View.GONE);

            // Power, back, menu, airplane mode and search get the root string appended in
            // parentheses, screenshot gets the experimental string, and other names are shown as
            // they are.
            if (setting.name.equals(getString(R.string.qs_power))
                    || setting.name.equals(getString(R.string.qs_back))
                    || setting.name.equals(getString(R.string.qs_menu))
                    || setting.name.equals(getString(R.string.qs_airplane_mode))
                    || setting.name.equals(getString(R.string.qs_search)))
            {
                holder.labelView.setText(
                        setting.name + " (" + getString(R.string.root) + ")");
            } else if (setting.name.equals(getString(R.string.qs_screenshot) )) {
                holder.labelView.setText(
                        setting.name + " (" + getString(R.string.experimental) + ")");
            } else {
                holder.labelView.setText(setting.name);
            }

            return convertView;
        }
    }

    class QuickSettingViewHolder {
        ImageView checkView;
        ImageView iconView;
        TextView labelView;
    }
}
