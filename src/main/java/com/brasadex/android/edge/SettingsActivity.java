package com.brasadex.android.edge;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.brasadex.android.edge.free.R;

/**
 * The settings screen, the app's start. It keeps EdgeService running and bound, and restarts it
 * when a setting changes, since the service reads its settings only when it is created.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Messenger service;
    // set on a restart, so that the edges flash where they now are
    private boolean flashEdges = false;
    private SharedPreferences prefs;

    private final Messenger replyMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 13: the first use of the edge is done, so the choosers offer Rearrange
            if (msg.what == 13) firstUseDone();
        }
    });

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            sendMessage(0);
            if (flashEdges) {
                flashEdges = false;
                sendMessage(5);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);
        // the service sends 13 only to a screen bound at that moment; it records the first use too
        if (!prefs.getBoolean(getString(R.string.pref_first_run_service), true)) firstUseDone();
        startService();
    }

    private void firstUseDone() {
        prefs.edit().putBoolean(getString(R.string.pref_first_run_activity), false).apply();
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        unbindService(connection);
        super.onDestroy();
    }

    private void startService() {
        Intent intent = new Intent(this, EdgeService.class);
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    private void restartService() {
        unbindService(connection);
        service = null;
        stopService(new Intent(this, EdgeService.class));
        flashEdges = true;
        startService();
    }

    private void sendMessage(int what) {
        Message message = Message.obtain(null, what);
        message.replyTo = replyMessenger;
        try {
            if (service != null) service.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        Intent intent = preference.getIntent();
        if (intent == null || intent.getComponent() == null) {
            return super.onPreferenceTreeClick(screen, preference);
        }
        // The request code is the message that opens the card to rearrange what was chosen:
        // 1 favourites, 2 quick settings.
        boolean favorites = intent.getComponent().getClassName().equals(ChooseFavoritesActivity.class.getName());
        startActivityForResult(intent, favorites ? 1 : 2);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 16: Rearrange was pressed in the chooser
        if (resultCode == 16) {
            sendMessage(requestCode);
        } else {
            restartService();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the settings of this screen; the service writes its own state to the same file.
        if (key != null && findPreference(key) != null) {
            restartService();
        }
    }
}
