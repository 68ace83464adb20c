/*
 * Finds the current home package, then walks candidate packages newest first. They come from a day
 * of foreground usage events or, before Lollipop, from the recent task list, and each goes to
 * addApp until count entries are kept. addApp drops duplicates and packages whose label or icon
 * cannot be loaded, besides the exclusions listed on loadRecentApps. Only the task path records a
 * real task id; usage entries carry -1.
 */
package com.brasadex.android.edge;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the most recently used apps, newest first.
 */
class RecentAppsLoader {
    // How far back usage is looked at, in milliseconds: one day
    private static final long USAGE_WINDOW = 24 * 60 * 60 * 1000L;

    private final Context context;
    private final PackageManager packageManager;

    RecentAppsLoader(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
    }

    /**
     * At most count apps, one entry a package, leaving out this app, the home screen and packages
     * that cannot be launched. Without usage access the list is empty.
     */
    List<AppEntry> loadRecentApps(int count) {
        // Asks which activity handles the home intent. When none resolves, homePackage stays null
        // and no package is excluded as home.
        ResolveInfo home = packageManager.resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        String homePackage = home != null && home.activityInfo != null ? home.activityInfo.packageName : null;
        List<AppEntry> recentApps = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager =
                    (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // Covers the last USAGE_WINDOW milliseconds up to now. A null result is treated like
            // an empty one by the loop below.
            UsageEvents events = usageStatsManager.queryEvents(now - USAGE_WINDOW, now);
            // Events come oldest first; moving a package to the end keeps the newest use last.
            Set<String> used = new LinkedHashSet<>();
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.getNextEvent(event)) {
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    // Removing before adding moves a repeat to the end. For example, foreground
                    // events A, B, A leave the order B, A, so A is read first below.
                    used.remove(event.getPackageName());
                    used.add(event.getPackageName());
                }
            }
            List<String> packages = new ArrayList<>(used);
            // Walks the set backwards to go newest first and stops once count apps are kept.
            // Skipped packages do not use up a slot, and a count of zero or less returns an empty
            // list.
            for (int i = packages.size() - 1; i >= 0 && recentApps.size() < count; i--) {
                addApp(recentApps, packages.get(i), homePackage, -1);
            }
        } else {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for every recent task; the loop stops at count. This call returns tasks most
            // recent first, so no reversal is needed.
            List<ActivityManager.RecentTaskInfo> tasks = activityManager.getRecentTasks(
                    Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
            for (int i = 0; i < tasks.size() && recentApps.size() < count; i++) {
                ActivityManager.RecentTaskInfo task = tasks.get(i);
                // Only this path keeps the task id; the usage path passes -1.
                addApp(recentApps, task.baseIntent.getComponent().getPackageName(), homePackage, task.id);
            }
        }
        return recentApps;
    }

    private void addApp(List<AppEntry> recentApps, String packageName, String homePackage, int taskId) {
        // The cheap checks run first. A package without a launch intent could not be started from
        // the list anyway.
        if (packageName.equals(context.getPackageName()) || packageName.equals(homePackage)
                || packageManager.getLaunchIntentForPackage(packageName) == null) {
            return;
        }
        // A linear scan keeps one entry per package. It matters on the task path, where several
        // tasks can share a package, while the usage set is already unique.
        for (AppEntry app : recentApps) {
            if (app.packageName.equals(packageName)) {
                return;
            }
        }
        AppEntry app = new AppEntry();
        app.packageName = packageName;
        app.taskId = taskId;
        try {
            app.label = packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(packageName, 0)).toString();
            app.icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that disappears between listing and loading is skipped instead of being
            // added without a label or icon.
            return;
        }
        recentApps.add(app);
    }
}
