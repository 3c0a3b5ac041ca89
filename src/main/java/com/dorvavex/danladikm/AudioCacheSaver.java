/*
 * Saves a registered cache map to the app's private files on an IntentService worker thread and
 * reports the result by local broadcast. onCreate first puts the service in the foreground on
 * Android 8.0 and later, through the static startForeground that AudioCacheUpdater also calls;
 * save is shared with AudioCacheUpdater as well.
 */
package com.dorvavex.danladikm;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the
 * app's files folder; answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.example.player.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService must enter the foreground. */
    static void startForeground(Service service) {
        // Older versions don't require it, so no notification is shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_download_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle(service.getString(R.string.app_name))
                            .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    static void save(Service service, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file; the stream is closed in finally
        // even when write fails.
        FileOutputStream out = service.openFileOutput(filename, MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        // No map registered under that name means nothing is written and ERROR is sent.
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result word is appended to the action, so a receiver listens for the SAVED or the
        // ERROR action.
        Intent broadcast = new Intent("com.example.player.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
