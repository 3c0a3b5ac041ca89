/*
 * Runs an Android service that keeps a map of cached audio items for the active cache file, starts
 * their downloads and tracks them until they finish. Callers reach it through onStartCommand
 * actions or a binder, and it hands the work to other services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) by intent. Four inner receivers take those services' local
 * broadcasts, update item status, downloadingSet and activeDownloads, and re-announce the results
 * as AudioCache broadcasts. The static cacheMaps registry links cache file names to their maps,
 * and currentFile names the one held in cacheMap. onCreate must run first, because it creates
 * broadcastManager, the notification channel and the receivers.
 */
package com.dorvavex.danladikm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are registered with LocalBroadcastManager, which delivers on the main thread, so
 * they share the instance fields below with onStartCommand without locks; only the static registry
 * is a concurrent map.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Every decrement in this class is followed by a clamp to zero, so the value never stays
     * negative.
     */
    private int activeDownloads;
    /**
     * Each holds the name of the cache file a saver or loader run was started for, or "" when none
     * is running. startSaver and loadCache refuse a second request for the same name, and the
     * receivers act only on results whose FILENAME matches.
     */
    private String savingFile, loadingFile;
    /**
     * A cache file to load once the running save ends. The saver receiver loads it on SAVED,
     * CANCELLED or ERROR and then clears it; loadCache and the LOADED branch also clear it when
     * that same file is loaded.
     */
    private String pendingFile = "";
    /**
     * Name of the cache file whose map is in cacheMap. startDownload stamps it on each download as
     * AUDIO_CACHE_FILENAME, so later results can be matched to the map they belong to.
     */
    String currentFile = "";
    /**
     * hasUnsavedChanges compares these two values. Status changes and loads set lastUpdateTime and
     * only a successful save sets lastSaveTime; for example, an update at 1000 ms after a save at
     * 900 ms leaves the map in need of saving.
     */
    private long lastUpdateTime, lastSaveTime;
    /**
     * Static, so it outlives any one service instance; registerMap creates it on first use.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * nothing may send before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * A downloader event is handled when its AUDIO_CACHE_FILENAME equals currentFile or its URL is
     * already an item in cacheMap; any other event is ignored, except that a finished download for
     * another file goes on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String audioFileName = intent.getStringExtra ("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFile was "a" reports "a"; if the service
            // has since switched to "b", isCurrent is false and the event counts only if the "b"
            // map also holds the URL.
            boolean isCurrent = (audioFileName != null) && audioFileName.equals (currentFile);

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals (action))
            {
                String url = intent.getStringExtra ("com.example.player.extra.FROM_URI");
                // The URL enters downloadingSet here as well as in startDownload, so isPending
                // also recognises downloads this service learns of only through the broadcast.
                if ((url != null) && (url.length() > 0) && (isCurrent || cacheMap.hasItem (url)))
                {
                    String filename = intent.getStringExtra ("com.example.player.extra.TO_PATH");
                    cacheMap.setStatus (url, CacheItem.Status.DOWNLOADING);
                    trackDownload (url);
                    broadcastDownloading (url, filename);
                }
            }

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals (action))
            {
                String url = intent.getStringExtra ("com.example.player.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (isCurrent || cacheMap.hasItem (url))
                    {
                        String filename = intent.getStringExtra ("com.example.player.extra.TO_PATH");
                        cacheMap.setCached (url, true);
                        cacheMap.setStatus (url, CacheItem.Status.DOWNLOADED);
                        // The autoplay task travels with the download, so it is fired here when
                        // the file arrives; a PendingIntent that was cancelled in the meantime is
                        // skipped silently.
                        if (intent.getBooleanExtra ("com.example.player.extra.AUTOPLAY", false))
                        {
                            PendingIntent task = intent.getParcelableExtra ("com.example.player.extra.AUTOPLAY_INTENT");
                            if (task != null)
                                try { task.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                        // perform is read before the URL leaves downloadingSet, because isPending
                        // checks that set; after the removal a download of another file would no
                        // longer count as pending and the counter would not be lowered.
                        boolean perform = isCurrent || isPending (url);
                        // The set is dropped to null once it is empty; trackDownload recreates it
                        // and isPending treats null as empty.
                        if (null != downloadingSet)
                        {
                            downloadingSet.remove (url);
                            if (downloadingSet.isEmpty())
                                downloadingSet = null;
                        }
                        broadcastDownloaded (url, filename);
                        if (perform)
                        {
                            // activeDownloads is raised once per startDownload call and lowered
                            // only here, in the matching CANCELLED, ERROR and updater branches,
                            // and in startDownload when it starts no download.
                            // When it reaches zero, the map is saved and the foreground
                            // notification is removed. The clamp keeps an extra terminal event
                            // from driving the count below zero.
                            activeDownloads --;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground (true);
                            }
                        }
                    }

                    if (!isCurrent) // 如果当前没有激活缓存的文件
                    {
                        // This also runs when the block above has already handled the URL because
                        // the current map holds it. The updater gets the original extras plus KEY
                        // and PATH, and its SAVED, CANCELLED and ERROR answers reach
                        // AudioCacheUpdaterReceiver.
                        String filename = intent.getStringExtra ("com.example.player.extra.TO_PATH");
                        if (audioFileName != null &&
                            !audioFileName.isEmpty() &&
                            !url.isEmpty() &&
                            filename != null &&
                            !filename.isEmpty())
                        {
                            Intent intentDownloaded = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent)
                                intentDownloaded.putExtras (intent.getExtras());
                            intentDownloaded.putExtra ("com.example.player.extra.AUDIO_CACHE_FILENAME", audioFileName);
                            intentDownloaded.putExtra ("com.example.player.extra.KEY", url);
                            intentDownloaded.putExtra ("com.example.player.extra.PATH", filename);

                            // ContextCompat uses startForegroundService on API 26 and above and
                            // startService below that.
                            ContextCompat.startForegroundService (AudioCacheService.this, intentDownloaded);
                        }
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals (action))
            {
                String url = intent.getStringExtra ("com.example.player.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (isCurrent || cacheMap.hasItem (url)))
                {
                    // Both counts default to 0 when the downloader leaves them out.
                    long loaded = intent.getLongExtra ("com.example.player.extra.PROGRESS_BYTES", 0l);
                    long total = intent.getLongExtra ("com.example.player.extra.TOTAL_BYTES", 0l);
                    String filename = intent.getStringExtra ("com.example.player.extra.TO_PATH");
                    String title = "";
                    if (filename != null)
                    {
                        // Only the last path segment is shown: "/cache/song.mp3" becomes
                        // "song.mp3". A backslash is looked for only when the path has no '/'.
                        int sep = filename.lastIndexOf ('/');
                        if (sep < 0)
                            sep = filename.lastIndexOf ('\\');
                        if (sep >= 0)
                            filename = filename.substring (sep + 1);
                        title = filename;
                    }
                    // This changes the shared builder, so the text and progress set here remain on
                    // it; startDownload clears the text before it goes to the foreground.
                    Notification notification = getNotificationBuilder()
                            .setContentText (title)
                            .setProgress ((int) total, (int) loaded, false)
                            .build();
                    // The same id as the startForeground notification, so the progress replaces
                    // the foreground notification instead of adding a second one.
                    notificationManager.notify (R.id.audio_download_notification, notification);
                }
            }

            // A cancelled download gets the same set and counter bookkeeping as a finished one,
            // but the item is not marked cached and no DOWNLOADED broadcast is sent.
            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals (action))
            {
                String url = intent.getStringExtra ("com.example.player.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (isCurrent || cacheMap.hasItem (url)))
                {
                    cacheMap.setStatus (url, CacheItem.Status.CANCELLED);
                    boolean perform = isCurrent || isPending (url);
                    if (null != downloadingSet)
                    {
                        downloadingSet.remove (url);
                        if (downloadingSet.isEmpty())
                            downloadingSet = null;
                    }
                    if (perform)
                    {
                        activeDownloads --;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.ERROR".equals (action))
            {
                String url = intent.getStringExtra ("com.example.player.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (isCurrent || cacheMap.hasItem (url)))
                {
                    cacheMap.setStatus (url, CacheItem.Status.ERROR);
                    // The downloader's message is forwarded in the FILE extra; without a message,
                    // broadcastError sends FILE as "". broadcastFileError, by contrast, puts the
                    // key in FILE and the message in ERROR_MESSAGE.
                    String error = intent.getStringExtra ("com.example.player.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0))
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction ("com.example.player.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra ("com.example.player.extra.FILE", error);
                        broadcastManager.sendBroadcast (errorIntent);
                    }
                    else
                        broadcastError();
                    boolean perform = isCurrent || isPending (url);
                    if (null != downloadingSet)
                    {
                        downloadingSet.remove (url);
                        if (downloadingSet.isEmpty())
                            downloadingSet = null;
                    }
                    if (perform)
                    {
                        activeDownloads --;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for savingFile are used. All three outcomes clear savingFile first, so the next
     * save of that name is accepted, and then start the load that was waiting for this save, if
     * any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals (action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals (savingFile))
                {
                    // Only a successful save moves lastSaveTime, so after CANCELLED or ERROR
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved (filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache (pendingFile);
                        // loadCache clears pendingFile itself, but it returns early when that file
                        // is already loading; this line clears it in that case too.
                        pendingFile = "";
                    }
                }
            }

            if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals (action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals (savingFile))
                {
                    broadcastCancelled (filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache (pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals (action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals (savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache (pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE, a loaded file is folded into the active map and
     * its file is removed; without it, a load of currentFile makes the loaded map the active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals (action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean deleted = false;
                    if (intent.getBooleanExtra ("com.example.player.extra.MERGE_AND_DELETE", false))
                    {
                        if (!filename.equals (currentFile))
                        {
                            // The loaded map is found in the static registry by file name; with no
                            // entry nothing is merged and no broadcast is sent.
                            AudioCacheMap map = getMap(filename);
                            if (map != null)
                            {
                                // The loaded map takes over this service's listeners, absorbs the
                                // entries of the current map and then becomes the active map,
                                // registered under currentFile. registerMap skips the registration
                                // when currentFile is empty.
                                map.deleteListener = mapListener;
                                map.statusListener = itemListener;
                                if (map != cacheMap && cacheMap != null)
                                    map.merge (cacheMap);
                                cacheMap = map;
                                registerMap (currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath (filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onComplete (boolean status)
                                        {
                                            // the result of removing the merged file is not needed
                                        }
                                    }).execute(path);
                                }

                                // After the merge the source file is flagged as gone, so
                                // isNotFound reports it, and its registry entry is dropped, so
                                // getMap no longer returns the merged map under that name.
                                markNotFound (AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove (filename);
                                deleted = true;
                            }
                        }
                        // LOADED is broadcast in merge mode only when a merge happened, so a
                        // request naming currentFile or an unregistered file passes without any
                        // broadcast.
                        if (deleted)
                        {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded (filename);
                        }
                    }
                    else if (filename.equals (currentFile))
                    {
                        // loadingFile is cleared only after switchFile. If the registry has no map
                        // for this name, switchFile creates an empty one and calls loadCache,
                        // which then sees the name still loading and does not start a second
                        // loader.
                        switchFile (filename, true);
                        if (filename.equals (pendingFile))
                            pendingFile = "";
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded (filename);
                        loadingFile = "";
                    }
                    else if (filename.equals (loadingFile))
                        loadingFile = "";
                }
            }

            if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals (action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals (loadingFile))
                {
                    broadcastCancelled (filename);
                    loadingFile = "";
                }
            }

            if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action))
            {
                String filename = intent.getStringExtra ("com.example.player.extra.FILENAME");
                // In merge mode a missing file is only flagged as not found; markNotFound ignores
                // a null or empty name and loadingFile is left alone.
                if (intent.getBooleanExtra ("com.example.player.extra.MERGE_AND_DELETE", false))
                    markNotFound (AudioCacheService.this, filename);
                else
                if (filename != null && filename.equals (loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals (action))
            {
                String filename = intent.getStringExtra ("com.example.player.extra.FILENAME");
                // The brace-less nested ifs mean that an error in merge mode is dropped without
                // any broadcast.
                if (!intent.getBooleanExtra ("com.example.player.extra.MERGE_AND_DELETE", false))
                if (filename != null && filename.equals (loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the answers for downloads that were passed to AudioCacheUpdater. They are matched by
     * KEY and downloadingSet alone, with no check of currentFile.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals (action))
            {
                String url = intent.getStringExtra ("com.example.player.extra.KEY");
                if ((null != url) && (url.length() > 0))
                {
                    String filename = intent.getStringExtra ("com.example.player.extra.PATH");
                    if (intent.getBooleanExtra ("com.example.player.extra.AUTOPLAY", false))
                    {
                        PendingIntent task = intent.getParcelableExtra ("com.example.player.extra.AUTOPLAY_INTENT");
                        if (task != null)
                            try { task.send(); } catch (PendingIntent.CanceledException e) {}
                    }
                    // A URL that the downloader receiver already took out of downloadingSet is no
                    // longer pending here, so the counter is not lowered twice for one download;
                    // either way listeners get a DOWNLOADED broadcast.
                    if (isPending (url))
                    {
                        if (null != downloadingSet)
                        {
                            downloadingSet.remove (url);
                            if (downloadingSet.isEmpty())
                                downloadingSet = null;
                        }
                        broadcastDownloaded (url, filename);
                        activeDownloads --;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded (url, filename);
                    }
                }
            }

            if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals (action))
            {
                String url = intent.getStringExtra ("com.example.player.extra.KEY");
                // Cancellations and errors from the updater only settle the bookkeeping for
                // pending keys; no broadcast is sent to listeners.
                if ((null != url) && (url.length() > 0) && isPending (url))
                {
                    if (null != downloadingSet)
                    {
                        downloadingSet.remove (url);
                        if (downloadingSet.isEmpty())
                            downloadingSet = null;
                    }
                    activeDownloads --;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
            }

            if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals (action))
            {
                String url = intent.getStringExtra ("com.example.player.extra.KEY");
                if ((null != url) && (url.length() > 0) && isPending (url))
                {
                    if (null != downloadingSet)
                    {
                        downloadingSet.remove (url);
                        if (downloadingSet.isEmpty())
                            downloadingSet = null;
                    }
                    activeDownloads --;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
            }
        }
    }

    /**
     * URLs of downloads in progress, or null when none is tracked.
     */
    private Set<String> downloadingSet;

    /**
     * Creates one builder on first use and returns it on every later call: ongoing, alerting only
     * once and without a timestamp, on the channel that onCreate sets up on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder (getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle (getString (R.string.status_downloading))
                    .setCategory (NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker ("")
                    .setOnlyAlertOnce (true)
                    .setOngoing (true)
                    .setShowWhen (false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URL that is already in the set changes nothing.
     */
    private void trackDownload (String url)
    {
        if (null == downloadingSet)
            downloadingSet = new ArraySet<>();
        downloadingSet.add (url);
    }

    /**
     * Maps report each file deletion through this listener; a failure is broadcast with a
     * localized message that contains the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted (String key, String path, boolean successful)
        {
            if (successful)
                broadcastDeleted (key, path);
            else
                broadcastFileError (key, getString (R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created with the instance; onCreate attaches itemListener, switchFile and the loader
     * receiver replace it, and onDestroy sets it to null, which is why the accessors check for
     * null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap (mapListener);

    /**
     * itemListener forwards each status change to it when it is not null.
     */
    private CacheStatusListener.Listener listener;
    /**
     * Set as statusListener on each map that becomes active. Each change it receives moves
     * lastUpdateTime, which makes saveIfChanged save the map, and is announced as STATUS_CHANGE.
     */
    private CacheStatusListener.Listener itemListener = new CacheStatusListener.Listener()
    {
        @Override
        public final void onStatusChanged (String key, CacheItem.Status status)
        {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange (key, status);
            if (null != listener)
                listener.onStatusChanged (key, status);
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////

    private void broadcastStatusChange (String key, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction ("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, which a receiver can turn back with
        // CacheItem.Status.valueOf.
        intent.putExtra ("com.example.player.extra.STATUS", status.name());
        intent.putExtra ("com.example.player.extra.FILE", key);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * DOWNLOADING and DOWNLOADED use the same FROM_URI and TO_PATH extras as the downloader's own
     * broadcasts, so listeners can read both kinds the same way.
     */
    void broadcastDownloading (String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction ("com.example.player.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.player.extra.FROM_URI", key);
        intent.putExtra ("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (intent);
    }

    final void broadcastDownloaded (String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction ("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.player.extra.FROM_URI", key);
        intent.putExtra ("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Sent both by mapListener and by the deleteCache callback after a file has been removed.
     */
    final void broadcastDeleted (String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction ("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.player.extra.FROM_URI", key);
        intent.putExtra ("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (intent);
    }

    final void broadcastSaved (String filename)
    {
        Intent intent = new Intent();
        intent.setAction ("com.example.player.AudioCache.broadcast.SAVED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (intent);
    }

    final void broadcastLoaded (String filename)
    {
        Intent intent = new Intent();
        intent.setAction ("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (intent);
    }

    final void broadcastCancelled (String filename)
    {
        Intent intent = new Intent();
        intent.setAction ("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (intent);
    }

    /**
     * FILE is "" here, so this error names no item.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction ("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast (intent);
    }

    final void broadcastFileError (String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction ("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.example.player.extra.ERROR_MESSAGE", message);
        intent.putExtra ("com.example.player.extra.FILE", key);
        broadcastManager.sendBroadcast (intent);
    }

    public static void registerMap (String file, AudioCacheMap map)
    {
        // A null or empty name is ignored, and a null map removes the entry; for example
        // registerMap("a", null) drops whatever was registered as "a".
        if ((file != null) && (file.length() > 0))
        {
            if (null == cacheMaps)
                cacheMaps = new ConcurrentHashMap<>();
            if (null != cacheMaps)
            {
                if (null != map)
                    cacheMaps.put (file, map);
                else
                    cacheMaps.remove (file);
            }
        }
    }

    public static AudioCacheMap getMap (String filename)
    {
        // Returns null for an empty name, for a name never registered, and before the registry
        // exists.
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
            return cacheMaps.get (filename);
        return null;
    }

    final void saveCache (String filename)
    {
        // Saves the active map under whatever name is given. The saver intent carries only the
        // name, and startSaver puts the map in the static registry under that name first.
        startSaver (filename, cacheMap);
    }

    final void loadCache (String filename)
    {
        // A request for the file already loading is dropped. loadingFile is set before
        // startService, so repeats are refused until a loader result clears it.
        if ((filename != null) &&
            (filename.length() > 0) &&
            !filename.equals (loadingFile))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra ("com.example.player.extra.FILENAME", filename);
            loadingFile = filename;
            startService (intent);

            if (filename.equals (pendingFile))
                pendingFile = "";
        }
    }

    private static final String NOT_FOUND_PREF_NAME = "notfound_";
    static boolean isNotFound (Context ctx, String filename)
    {
        // filename must not be null, because its length is read first. The flag is stored under
        // "notfound_" plus the name in the private "AudioCacheService" preferences and defaults to
        // false.
        if (filename.length() > 0)
        {
            SharedPreferences pref = ctx.getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null)
                return pref.getBoolean (NOT_FOUND_PREF_NAME + filename, false);
        }
        return false;
    }

    private static void markNotFound (Context ctx, final String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences pref = ctx.getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putBoolean (NOT_FOUND_PREF_NAME + filename, true);
                    // apply writes to disk in the background, but the value is visible at once to
                    // later reads of the same preferences.
                    editor.apply();
                }
            }
        }
    }

    /**
     * A registered map is reused: it takes over the listeners and, with merge, absorbs the entries
     * of the old active map. Without a registered map a new empty one is registered and its file
     * is loaded. Either way currentFile is set last.
     */
    final void switchFile (String filename, boolean merge)
    {
        AudioCacheMap map = getMap (filename);
        if (map == null)
        {
            this.cacheMap = new AudioCacheMap (this.mapListener);
            this.cacheMap.statusListener = this.itemListener;
            registerMap (filename, this.cacheMap);
            loadCache (filename);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            if (merge && cacheMap != null && map != cacheMap)
                map.merge (cacheMap);
            this.cacheMap = map;
        }
        this.currentFile = filename;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Strictly greater, so an update in the same millisecond as the last save does not count as a
     * change.
     */
    private boolean hasUnsavedChanges() { return (lastUpdateTime > lastSaveTime); }

    private void saveIfChanged()
    {
        if (!hasUnsavedChanges())
            return;

        // With currentFile empty, startSaver does nothing.
        startSaver (currentFile, cacheMap);
    }

    private void startSaver (String filename, AudioCacheMap map)
    {
        // Refuses an empty name, a null map and a name already being saved, so at most one save
        // per file name runs at a time.
        if ((filename != null) && (filename.length() > 0) &&
            (map != null) &&
            !filename.equals (savingFile))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerMap (filename, map);
            intent.putExtra ("com.example.player.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService (AudioCacheService.this, intent);
        }
    }

    final boolean isPending (String key)
    {
        return (downloadingSet != null) && (key != null) && downloadingSet.contains (key);
    }

    /**
     * A key already being downloaded returns true without touching the counter or the
     * notification. Otherwise the counter is raised and the service enters the foreground before
     * any other check; when no download is started, both are undone before returning.
     */
    public final boolean startDownload (String key, boolean overwrite, boolean autoplay, PendingIntent task)
    {
        if (isPending (key))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText ("")
                .build();
        ++ activeDownloads;
        startForeground (R.id.audio_download_notification, notification);

        // Without a map or with an empty key, the method skips to the undo at the end and returns
        // false.
        if (null != cacheMap && key != null && key.length() > 0)
        {
            // A cached item whose file still exists is reported as ALREADY_IN_CACHE and marked
            // READY, and true is returned without a download; if the file is gone, it is
            // downloaded again.
            if (!overwrite && cacheMap.isCached (key))
            {
                String path = cacheMap.getCachePath (key);
                File file = new File (path);
                if (file.exists())
                {
                    cacheMap.setStatus (key, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction ("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory (Intent.CATEGORY_DEFAULT);
                    intent.putExtra ("com.example.player.extra.FROM_URI", key);
                    intent.putExtra ("com.example.player.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast (intent);

                    activeDownloads --;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                    return true;
                }
            }

            // With no network, nothing is queued and the undo at the end returns false.
            if (NetworkUtil.isConnected())
            {
                cacheMap.setStatus (key, CacheItem.Status.QUEUED);
                // Creates the cache directory if it is missing; the result of mkdirs is not
                // checked.
                new File (cacheMap.getDirectory()).mkdirs();
                String tempPath = cacheMap.createCachePath (key);
                // The path is stored on the item before the download starts, and TO_PATH is read
                // back from the map, so the downloader writes to the same path that getCachePath
                // returns.
                cacheMap.setCachePath (key, tempPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra ("com.example.player.extra.FROM_URI", key);
                intent.putExtra ("com.example.player.extra.TO_PATH", cacheMap.getCachePath (key));
                intent.putExtra ("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra ("com.example.player.extra.AUTOPLAY", autoplay);
                intent.putExtra ("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra ("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                if (task != null)
                    intent.putExtra ("com.example.player.extra.AUTOPLAY_INTENT", task);
                // The overwrite argument only affects the cache check above; the downloader is
                // always asked with OVERWRITE false.
                intent.putExtra ("com.example.player.extra.OVERWRITE", false);
                ArrayList<String> types = new ArrayList<>();
                types.add ("text/html");
                intent.putStringArrayListExtra ("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", types);
                startService (intent);

                // Once the key is tracked, repeated calls return early through isPending. The
                // counter stays raised until a terminal broadcast for the key lowers it.
                trackDownload (key);
                return true;
            }
        }

        activeDownloads --;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground (true);
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // The action is read without a null check, so each start intent must carry one. START and
        // SET_ITEM do nothing beyond starting the service, which runs onCreate the first time.
        String action = intent.getAction();
        if (action.equals ("com.example.player.AudioCache.action.START"))
        {
        }
        else
        if (action.equals ("com.example.player.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra ("com.example.player.extra.FILENAME");
            // An empty FILENAME falls back to currentFile; if both are empty, startSaver ignores
            // the request.
            if ((filename == null || filename.length() == 0) &&
                (currentFile != null && currentFile.length() > 0))
                filename = currentFile;
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it, the save always runs.
            if (!intent.getBooleanExtra ("com.example.player.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache (filename);
        }
        else
        if (action.equals ("com.example.player.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra ("com.example.player.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                (currentFile != null && currentFile.length() > 0))
                filename = currentFile;
            loadCache (filename);
        }
        else
        if (action.equals("com.example.player.AudioCache.action.SET_ITEM"))
        {
        }
        else
        if (action.equals("com.example.player.AudioCache.action.DOWNLOAD"))
        {
            // The result of startDownload is not used here; callers learn the outcome from the
            // broadcasts.
            startDownload (intent.getStringExtra ("com.example.player.extra.FROM_URI"),
                    intent.getBooleanExtra ("com.example.player.extra.OVERWRITE", false),
                    intent.getBooleanExtra ("com.example.player.extra.AUTOPLAY", false),
                    intent.getParcelableExtra ("com.example.player.extra.AUTOPLAY_INTENT"));
        }
        else
        if (action.equals("com.example.player.AudioCache.action.DELETE"))
        {
            deleteCache (intent.getStringExtra ("com.example.player.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    public final boolean download (String key) { return startDownload (key, false, false, null); }

    /**
     * Only cached keys are handled. An existing file is deleted in the background and the item is
     * updated in the callback. A missing file only resets the item, with no DELETED broadcast. A
     * cached key with an empty path returns true and changes nothing.
     */
    public final boolean deleteCache (final String key)
    {
        if ((null != cacheMap) &&
            (key != null) &&
            (key.length() > 0) &&
            cacheMap.isCached (key))
        {
            final String path = cacheMap.getCachePath (key);
            if ((null != path) && (path.length() > 0))
            {
                if (new File(path).exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onComplete (boolean status)
                        {
                            if (status)
                            {
                                // The item goes back to READY and uncached only after a successful
                                // delete; on failure it is left cached and an error with the path
                                // is broadcast.
                                cacheMap.setCached (key, false);
                                cacheMap.setStatus (key, CacheItem.Status.READY);
                                broadcastDeleted (key, path);
                            }
                            else
                                broadcastFileError (key, getString (R.string.unable_to_delete_file, path));
                        }
                    }).execute (path);
                }
                else
                {
                    cacheMap.setCached (key, false);
                    cacheMap.setStatus (key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void setItemStatus (String key, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus (key, status);
    }

    public final void setItemProgress (String key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress (key, progress);
    }

    public final void setItemMerged (String key, boolean merged)
    {
        if (cacheMap != null)
            cacheMap.setCached (key, merged);
    }

    /**
     * Without an active map a default item is returned in place of null, and getCachePath below
     * returns "".
     */
    public final CacheItem getItem (String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem (key);
        return CacheItem.getDefault();
    }

    public final boolean hasItem (String key)
    {
        if (cacheMap != null)
            return cacheMap.hasItem (key);
        return false;
    }

    public final boolean isCached (String key) { return (cacheMap != null) ? cacheMap.isCached (key) : false; }

    public final String getCachePath (String key) { return (cacheMap != null) ? cacheMap.getCachePath (key) : ""; }

    ////////////////////////////////////////////////////////////////////////////////
    // 服务事件
    @Override
    public void onCreate()
    {
        super.onCreate();

        // These are assigned before any receiver is registered, since the receivers send through
        // broadcastManager and post notifications through notificationManager.
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, hidden on the lock screen, with no badge, light or vibration, for
            // the download progress notification.
            NotificationChannel channelAudio = new NotificationChannel (NOTIFICATION_CHANNEL,
                    getString (R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channelAudio.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channelAudio.setShowBadge (false);
            channelAudio.enableLights (false);
            channelAudio.enableVibration (false);
            notificationManager.createNotificationChannel (channelAudio);
        }

        // A map that is null or the shared EMPTY instance is replaced by a new one, so the
        // listener below is never set on the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap (mapListener);
        cacheMap.statusListener = itemListener;

        // Each receiver is created and registered only when the field is null, and onDestroy sets
        // the fields back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter ("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction ("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction ("com.example.player.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction ("com.example.player.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction ("com.example.player.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver (downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter ("com.example.player.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction ("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction ("com.example.player.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver (saverReceiver, intentFilter);
                // The saver and loader names are reset when their receivers are registered, so no
                // result from an earlier instance is expected.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter ("com.example.player.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction ("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction ("com.example.player.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver (loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter ("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction ("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver (updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are removed before the final save, so no later broadcast can change the
        // state that is being saved.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveIfChanged, so the same-name check in startSaver
            // cannot stop the final save; its result is no longer received by this instance.
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The listeners are detached so the maps, which may stay in the static registry, no longer
        // call into this service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (cacheMaps != null)
            for (AudioCacheMap map : cacheMaps.values())
            {
                map.statusListener = null;
                map.deleteListener = null;
            }
        // With cacheMap null, the public accessors fall back to their default results.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        super.onTaskRemoved (rootIntent);
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }
}
