package com.brasadex.android.edge;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.brasadex.android.edge.free.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Installs launchable apps in the shadow PackageManager, runs the main looper, and finds the
 * preferences and the windows that the app shows, and reads what the root shell was given.
 */
class TestApps {
    static void install(String packageName, String label) {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(
                activity, filter);
    }

    // the preferences file that the app's screens and service share
    static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    // the edge card's window, or null while it is closed
    static View card() {
        for (View view : windows()) {
            if (view.findViewById(R.id.info) != null) return view;
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // what the root shell's stand-in (stubs/bin/su) writes down
    private static final File ROOT_SHELL_LOG = new File("target/su.log");

    static void clearRootShellLog() throws IOException {
        new FileOutputStream(ROOT_SHELL_LOG).close();
    }

    // the log since it was cleared, once it ends with the given command: the stand-in writes on its own time
    static String rootShellLog(String last) throws Exception {
        String log = "";
        for (int i = 0; i < 100 && !log.endsWith(last); i++) {
            Thread.sleep(20);
            log = new String(Files.readAllBytes(ROOT_SHELL_LOG.toPath()));
        }
        return log;
    }
}
