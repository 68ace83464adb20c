/*
 * Starts EdgeService once the device finishes booting, unless the start-on-boot preference in the
 * app's shared preferences file is false; any other broadcast action is ignored.
 */
package com.brasadex.android.edge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.brasadex.android.edge.free.R;

public class BootReceiver extends BroadcastReceiver {
    public static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.v(TAG, "Boot intent received");
            // MODE_MULTI_PROCESS reloads the file from disk, so a value written by another process
            // is seen here.
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()
                    + "_preferences", Context.MODE_MULTI_PROCESS);
            // A missing preference counts as true, so the service starts after boot until the user
            // turns the option off.
            boolean startOnBoot = prefs.getBoolean(context.getString(R.string.pref_start_on_boot),
                    true);
            Log.v(TAG, "startOnBoot: " + startOnBoot);

            if (startOnBoot) {
                Intent startIntent = new Intent();
                startIntent.setClass(context, EdgeService.class);
                context.startService(startIntent);
            }
        }
    }
}
