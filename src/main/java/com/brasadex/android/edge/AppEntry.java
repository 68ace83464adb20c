package com.brasadex.android.edge;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.brasadex.android.edge.free.R;

/**
 * A class wrapper for an app.
 */
class AppEntry extends FavoriteItem implements Comparable {
    private static final String LOG_TAG = EdgeService.class.getSimpleName()+" "+ AppEntry.class.getSimpleName();
    /**
     * Used only below API 21. The default is 0, so an entry is treated as having task 0 unless
     * taskId is set to a negative value.
     */
    int taskId;
    // The application label.
    String label;
    // The application package name.
    String packageName;
    // The application's icon.
    Drawable icon;
    // whether this entry is selected from grid
    boolean selected = false;
    // Alternative intent to resolve launch action
    Intent intent;

    public AppEntry() {
    }

    /**
     * Compares labels ignoring case. A null label on either side throws.
     */
    public int compareByLabel(AppEntry appEntry) {
        return label.compareToIgnoreCase(appEntry.label);
    }

    /**
     * Launch app using package name..
     */
    public void launchApp(Context context) {
        ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out);
        // From API 21 the app is always started by intent, and taskId is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
            /* Fails by name, try intent filter */
                launchIntent = new Intent(packageName);
            }

        /* Start in a new task */
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            try {
                context.startActivity(launchIntent, options.toBundle());
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.v(LOG_TAG, "Exception: " + exception);
            }
        /* Pre-lollipop, find task for application and move to front */
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (taskId >= 0) {
                am.moveTaskToFront(taskId, 0, options.toBundle());
            } else {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                try {
                    // a package with no launcher activity has no intent, and fails here
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    context.startActivity(intent, options.toBundle());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v(LOG_TAG, "Exception: " + e);
                }
            }
        }
    }

    @Override
    public boolean isLaunchable() {
        return true;
    }

    @Override
    public boolean isContact() {
        return false;
    }

    public void launchWithIntent(Context context) {
        ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out);
        // A preset intent takes priority over the package manager's launch intent.
        Intent launchIntent = (intent != null) ? intent : context.getPackageManager().getLaunchIntentForPackage(packageName);
        try {
            // a package with no launch intent fails here, like a launch that is refused
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            context.startActivity(launchIntent, options.toBundle());
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.v(LOG_TAG, "Exception: " + exception);
        }
    }

    @Override
    public int compareTo(Object another) {
        // Comparing with anything that is not an AppEntry throws ClassCastException.
        return compareByLabel((AppEntry)another);
    }
}
