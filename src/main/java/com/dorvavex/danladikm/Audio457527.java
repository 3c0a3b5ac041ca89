/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls that drive a bound
 * playback service and per-track context menus for sounds, sharing, caching and playback. onStart
 * binds the playback service and the cache service and registers three local broadcast receivers;
 * onStop releases all of them, so every later callback can find the service fields null. The
 * playlist is either built directly from resource arrays or requested from a playlist manager
 * service through LOAD, EXPAND and SAVE intents, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Once the cache service connects, CacheSyncTask reconciles cache entries
 * with files on disk and with the player's state, then redraws the list. Shuffle and repeat modes
 * live in shared preferences and are reread whenever needed, while track info moves through dialog
 * 3 (fetching) and dialog 2 (display), with its fields saved across recreation.
 */
package com.dorvavex.danladikm;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio457527 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.TrackSelectListener,
        TrackListAdapter.TrackMenuListener
    {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; stays -1
     * when no entry matches. The share paths pass it to ActivityTitles to get the fallback title.
     */
    int activityIndex = -1;
    /**
     * Packed color for the play, pause, skip buttons and time texts; applyThemeColors replaces it
     * from the theme or from the toolbar swatch.
     */
    private int accentColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators in their inactive state; derived from
     * accentColor in applyThemeColors.
     */
    private int iconTint = -536870913;
    private int toolbarColor;
    /**
     * Sound request carried across permission prompts as a menu group code (1 ringtone, 2
     * notification, 3 alarm), not a RingtoneManager type; -1 means no request is pending. The same
     * code doubles as the storage permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index for the pending sound request; cleared to -1 together with pendingRingtoneType
     * on every finish, cancel or refusal.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text written to the track title view, kept even when the view is missing, saved in the
     * instance state and compared with the no_track string to tell the placeholder from real text.
     */
    private String statusText;
    /**
     * Read from the podcast preferences in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created on first use and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and a disconnect or onStop; refreshPlayerUi and
     * playTrack branch on it.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds; it keeps onStart from
     * binding twice and lets onStop unbind a connection that never completed.
     */
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Set in the cache connection callback and cleared on disconnect or unbind in onStop.
     */
    private boolean cacheBound;
    /**
     * Started each time the cache service connects and cancelled in onStop so it stops touching
     * the activity after the service is released.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The fetch started for dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed, and cleared when its result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Fields shown by dialog 2; they are filled by the fetch listeners or showTrackInfo and
     * written to the instance state so a recreated dialog shows the same text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched; non-null means dialog 3 is still waiting. It is saved as a
     * parcelable so a recreated activity restarts the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI of the last live stream whose page fetch returned nothing; isNewHtml uses it so that
     * stream is not fetched again. Volatile so a write from the fetch listener is seen on the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open; saved so onCreate knows to load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Root view of the info dialog, inflated once in onCreateDialog(2) and filled in
     * onPrepareDialog(2).
     */
    private View trackInfoView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than
     * straight from resources; decides the work done in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the playback service are ready; cleared
     * after it is used.
     */
    private boolean playFirstOnLoad;
    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * A spinner request that arrived before the refresh menu item existed; onCreateOptionsMenu
     * honours it, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    /**
     * The refresh action whose expanded view acts as the spinner; null when the menu has not been
     * built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Phase of the paused-time blink; each run of the blink task shows or hides the current time
     * and flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so every Runnable posted to it runs on the
     * main thread, including results from background fetches.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, either when the service connects or when the playlist view is refreshed,
     * whichever comes first with both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that brings each track's cache entry in line with the files on disk and,
     * when the player is bound, with what it is playing. The activity field must be set before
     * execute; the task returns whether any entry changed so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio457527 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks every track once, checking cancellation before each; starts at false and any
         * change sets the result to true. With the playback service bound it also maps the
         * player's state onto the current track, otherwise it only reconciles files.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean needUpdate = false;
            // Without a playlist or cache service there is nothing to reconcile, so false is
            // returned and the list is left alone.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount counts, because the pass only checks whether cached files
                // exist.
                boolean externalStorageAvailable  = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean onWifi = NetworkUtil.isWifiConnected();
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    // Player state only applies when the service holds this same playlist;
                    // otherwise an empty item stands in, so no track in this list counts as
                    // current.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.emptyItem();
                    }
                    int trackCount = activity.playlist.getTrackCount();
                    for (int n = 0; n < trackCount; ++n) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean foundTrack = false;
                            // Tracks match the player's item by their normalized URIs, ignoring
                            // case; a null URI on either side never matches.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                foundTrack = (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));
                            }
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A merged entry claims a local file; when storage is not mounted,
                                // the file name is empty or the file is gone, the entry is
                                // unmerged and the row changes.
                                if (cacheItem.merged) {
                                    boolean cacheAvailable = false;
                                    if (externalStorageAvailable) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File localFile = new File(activity.audioCacheService.getCachePath(fromUri));
                                            if (localFile.exists()) {
                                                cacheAvailable = true;
                                            }
                                        }
                                    }
                                    if (!cacheAvailable) {
                                        needUpdate = true;
                                        activity.audioCacheService.setItemMerged(fromUri, false);
                                    }
                                } else {
                                    // A finished download that is not merged yet is always a
                                    // change: it is merged when its file exists, otherwise its
                                    // status is reset to NONE so it can be downloaded again.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        needUpdate = true;
                                        boolean cacheAvailable = false;
                                        if (externalStorageAvailable) {
                                            if (activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File localFile = new File(activity.audioCacheService.getCachePath(fromUri));
                                                if (localFile.exists()) {
                                                    cacheAvailable = true;
                                                }
                                            }
                                        }
                                        if (cacheAvailable) {
                                            activity.audioCacheService.setItemMerged(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(
                                                    fromUri, CacheItem.Status.NONE);
                                        }
                                    }
                                }
                                // On Wi-Fi a queued remote track that is not a live stream is
                                // handed to the download. A track still marked PLAYING or
                                // STREAMING that is not the player's current track is set to
                                // STOPPED, so only one row shows as active.
                                CacheItem.Status status = cacheItem.status;
                                if (onWifi && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!isCurrent || !foundTrack)) {
                                    needUpdate = true;
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.Status.STOPPED);
                                }
                            }
                            // The current track mirrors the service: streaming or playing from
                            // file while playing, PAUSED while paused. A stopped player leaves the
                            // entry as it is.
                            if (isCurrent && foundTrack) {
                                if (activity.audioService.isPlaying()) {
                                    needUpdate = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.Status.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    needUpdate = true;
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.Status.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Same file reconciliation as above when the playback service is not bound; no
                    // playback status is touched here.
                    int trackCount = activity.playlist.getTrackCount();
                    for (int n = 0; n < trackCount; ++n) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.merged) {
                                    boolean cacheAvailable = false;
                                    if (externalStorageAvailable) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File localFile = new File(activity.audioCacheService.getCachePath(fromUri));
                                            if (localFile.exists()) {
                                                cacheAvailable = true;
                                            }
                                        }
                                    }
                                    if (!cacheAvailable) {
                                        needUpdate = true;
                                        activity.audioCacheService.setItemMerged(fromUri, false);
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        needUpdate = true;
                                        boolean cacheAvailable = false;
                                        if (externalStorageAvailable) {
                                            if (activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File localFile = new File(activity.audioCacheService.getCachePath(fromUri));
                                                if (localFile.exists()) {
                                                    cacheAvailable = true;
                                                }
                                            }
                                        }
                                        if (cacheAvailable) {
                                            activity.audioCacheService.setItemMerged(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(
                                                    fromUri, CacheItem.Status.NONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return needUpdate;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Yields "audio_event": the type name lowercased plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457527_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int topColor, int bottomColor) {
        if (topColor != -1) {
            toolbarColor = topColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bottomColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AnalyticsHelper.logAdLayout();
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // Only a known item gets its title as header and the info entry; otherwise a generic
        // header is used and the item-specific groups below are skipped.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone is only offered where hasTelephony reports a phone radio.
        if (ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        if (item != null) {
            // Groups 11 to 19: the download cache and the player, each where its handler in
            // onContextItemSelected acts.
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
            // Without the cache service a default entry is used, so only the entries that apply to
            // an uncached track appear.
            CacheItem cacheItem = (audioCacheService != null)
                    ? audioCacheService.getItem(item.uri) : CacheItem.getDefault();
            // Download entries appear for remote tracks that are not live streams and have no
            // merged local copy.
            if (item.isRemote() && !item.type.isLiveStream() && !cacheItem.merged) {
                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
            if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            }
            // Because current is false whenever audioService is null, the short-circuit keeps
            // these calls from reaching a null service. Resume is offered for the paused current
            // track, Play for any other track or a current one that is not playing.
            if (current && audioService.isPaused()) {
                contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
            } else if (!current || !audioService.isPlaying()) {
                contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            }
            if (current && audioService.isPlaying()) {
                contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            // Reset needs the service, and applies either to the current track or to any track
            // with saved progress.
            if (audioService != null && (current || cacheItem.progress > 0)) {
                contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
            }
            if (cacheItem.merged) {
                contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_cache);
            }
        }
    }

    private boolean hasTelephony() {
        // With no TelephonyManager the device is assumed to have a phone; otherwise any phone type
        // other than NONE counts.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            return true;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the settings permission is granted at install, so only newer releases
        // ask Settings.System.canWrite.
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener);
        // Cancel button reports to the same listener.
        builder.setNegativeButton(android.R.string.cancel, dialogListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Stores the request first so it survives the trip to the system settings screen;
        // declining or cancelling clears it.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user grants this package the right to
                        // change settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvavex.danladikm"));
                        // Result is handled in onActivityResult with request code 50.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings ()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setTrackAsSound(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play gives the service this playlist, clears its error count and starts at the
            // playlist's current index, or 0 with no playlist. Without a bound service the tap
            // does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorvavex.danladikm.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvavex.danladikm.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the local cursor moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same as previous, but advancing with a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, announcing the new mode in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item is stored and dialog 3 shown; onPrepareDialog then starts the fetch
        // for it.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm follow one pattern: set the sound now when settings
            // can be written, else ask for that permission first and resume later.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                // Shares the track's text, or the fallback using this activity's title when
                // buildNowPlayingText returns empty.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            String sharingText = text.length() == 0
                                    ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex))
                                    : text;
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharingText);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 11:
                // Download and play: a PLAY intent for the service is wrapped in a PendingIntent
                // that the cache service fires when the download is done. It also carries a
                // PendingIntent that reloads the playlist file. Each PendingIntent gets its own
                // request code from RequestCodes so the two stay distinct.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.dorvavex.danladikm.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dorvavex.danladikm.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorvavex.danladikm.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dorvavex.danladikm.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dorvavex.danladikm.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio457527_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvavex.danladikm.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio457527_PlaylistManager.createLoadIntent(this,
                                "Audio457527_playlist.json");
                        playIntent.putExtra("com.dorvavex.danladikm.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound it is called directly; otherwise the same
                        // download request is sent as an intent that starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.player.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                // Plain download of a remote, non-live track, directly through the bound service
                // or by intent when it is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.player.extra.FROM_URI", item.uri);
                        intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel only acts on entries still QUEUED or DOWNLOADING in the cache map; the
                // request to FileDownloader carries the URI, the current time and the cache map's
                // current file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        AudioCacheService service = audioCacheService;
                        String fromUri = item.uri;
                        if (service.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status status = service.cacheMap.getStatus(fromUri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                                intent.putExtra("com.example.player.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFile);
                                service.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            // Play and Resume share one path, since playTrack on the current paused index
            // continues it.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause applies only when the service holds this playlist and the track is its
                // current one; resume-position is switched off first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                // Stop uses the same guards as pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // For the player's current track, the service seeks to 0 and any cached progress
                // is cleared. For another track only the cached progress can be cleared, which
                // needs the cache service. The list is redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setResumePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached copy through the bound service, or by intent when it is not
                // bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.example.player.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.player.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio457527_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; NO_ID keeps the stub from giving its own
        // id to the inflated view, and a null result hides the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Get the activity index.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String key = this.getClass().getName();
            String appId = getPackageName() + ".";
            int n = -1;
            for (int j = 0; j < classes.length; ++j) {
                String className = appId + classes[j];
                if (key.equals(className)) {
                    n = j;
                    break;
                }
            }
            activityIndex = n;
        }
        // Restore previous playback state.
        boolean trackInfoPending = false;
        // Everything saved in onSaveInstanceState comes back here under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was cut off by recreation; dialog 3 restarts it
            // when prepared again.
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner that was running when the activity went away is shown again once the menu
            // exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstOnLoad = false;
        // When no load is running, the expandable flag is recomputed. With a load already running,
        // the state is only recomputed on a fresh start and the spinner is shown if an expansion
        // is under way.
        if (!Audio457527_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 0 while track info is showing or pending, else 86400000 ms,
                // that is 24 hours.
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist from four parallel resource arrays of files, titles,
                // descriptions and types, with the same id string that expandPlaylist uses.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio457527/playlist_884781_367906_457527";
                pe.trackSource = Playlist.PlaylistExpander.TrackSource.RESOURCES;
                Resources res = getResources();
                pe.setTracks(
                  res.getStringArray(R.array.Audio457527_track_files),
                  res.getStringArray(R.array.Audio457527_track_titles),
                  res.getStringArray(R.array.Audio457527_track_descriptions),
                  res.getStringArray(R.array.Audio457527_track_types));
                pe.type = Playlist.Type.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.activityClassName = getClass().getName();
                playlist = pe.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio457527_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys then adjust the music stream while this screen is open.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AnalyticsHelper.logAdLayout();
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
          displayRotation = display.getRotation();
      }
      // With -1 the colors come from the toolbar theme; a toolbar swatch may replace them later.
      applyThemeColors(-1);
    }

    private void applyThemeColors(int tint) {
        // A tint of -1 takes the accent from the toolbar theme's primary color when the theme
        // attribute is set, and otherwise keeps the current accent; any other value becomes the
        // accent directly.
        if (tint == -1) {
            int paletteTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (paletteTheme != 0) {
                accentColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getTheme(this, paletteTheme));
            }
        } else {
            accentColor = tint;
        }
        // The indicator tint falls back to the accent, and takes the theme's secondary color when
        // a toolbar theme is set.
        iconTint = accentColor;
        int paletteTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            iconTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.getTheme(this, paletteTheme), accentColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; their update methods switch to the accent
        // when a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2: {
            // Track info dialog.
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Closing the info dialog clears the flag, so a later recreation does not reopen
                // it.
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        }
        case 3: {
            // Progress dialog while track info is fetched.
            final ProgressDialog dialog = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);
            dialog.setMessage(message);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface di) {
                // Cancelling the progress stops the fetch, forgets the pending item and removes
                // the dialog, so the next request builds and prepares it fresh.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(3);
                }
              }
            });
            return dialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    private SharedPreferences getPrefs() {
        // Private file for the shuffle and repeat choices, separate from the getPreferences file
        // that holds scroll and playback state.
        return getSharedPreferences("com.dorvavex.danladikm.AudioActivity",
                Context.MODE_PRIVATE);
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL; valueOf throws if the file holds a name that
            // is not a ShuffleMode. The fallbacks below only run when no preferences object is
            // returned.
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The mode is applied to this playlist, the service's playlist, the indicator and the
        // preference; switching to shuffle also draws a new order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the service's playlist.
                boolean copied = false;
                // Example: a local order of 5 indices and a service list of 5 tracks share the
                // order, so both lists shuffle alike; with 6 tracks the service shuffles on its
                // own. An empty service list also takes the copy.
                if (playlist != null && playlist.shuffleOrder != null
                        && (serviceList.tracks == null || serviceList.tracks.size() == 0
                        || playlist.shuffleOrder.size() == serviceList.tracks.size())) {
                    serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // commit writes synchronously, so the choice is stored before the toast appears.
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the plain icon in the inactive tint and SHUFFLE keeps the icon in the
        // accent color; a missing button is skipped.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int tint;
        switch (shuffleMode) {
        case SEQUENTIAL:
            button.setImageDrawable(getResources().getDrawable
                    (R.drawable.ic_shuffle_black_24dp));
            tint = iconTint;
            break;
        case SHUFFLE:
            tint = accentColor;
            break;
        default:
            button.setImageDrawable(getResources().getDrawable
                    (R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            return;
        }
        button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        // Works like getShuffleMode, defaulting to OFF; an unknown stored name throws.
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service, this playlist, the indicator and the preference all receive the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain icon in the inactive tint, ALL_TRACKS the same icon in the accent,
        // ONE_TRACK the repeat-one icon in the accent.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int tint;
        switch (repeatMode) {
        case OFF:
            imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
            tint = iconTint;
            break;
        case ALL_TRACKS:
            imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
            tint = accentColor;
            break;
        case ONE_TRACK:
            imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
            tint = accentColor;
            break;
        default:
            imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            return;
        }
        imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
    private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private void setCurrentTimeText(String text) {
        // The view is found once and cached; onStop drops some of these cached views so they are
        // found again after restart.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.refresh: {
            // The scroll position is saved before the list is rebuilt by the expansion.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        case R.id.share: {
            // Share prefers the service's now-playing text when it is prepared, skipping the
            // no_track placeholder, and appends the current item's public URI. Otherwise the local
            // current track's text is used, and the activity title is the last fallback.
            String sharingText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        sharingText = getString(R.string.listening_to, title);
                    }
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.hasPublicUri()) {
                    if (sharingText.length() > 0) {
                        sharingText += " ";
                    }
                    sharingText += item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                sharingText = buildNowPlayingText(item);
            }
            if (sharingText.length() == 0) {
                String appName = ActivityTitles.getTitle(this, activityIndex);
                sharingText = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sharingText);
            startActivity(intent);
            handled = true;
            break;
        }
        default:
            break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }
    private boolean isNewHtml(String nextHtml) {
        // A null URI is never new, so no fetch starts for it; any other value is new unless it
        // equals the last failed one.
        boolean isNew = false;
        if (nextHtml != null) {
            isNew = !nextHtml.equals(lastBadHtml);
        }
        return isNew ;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved every time the screen leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 3: {
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // Live streams fetch their status page, unless that URI failed before, in which
                // case the basic info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        TrackHtmlTask.Listener listener =
                                new TrackHtmlTask.Listener() {
                            @Override
                            public void onTrackHtmlFetched(MediaItem mediaItem) {
                                if (mediaItem == null) {
                                    // Remember the address so it is not fetched again.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, mediaItem);
                            }
                        };
                        TrackHtmlTask htmlTask = new TrackHtmlTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, MediaItem.none());
                    }
                    break;
                }
                TrackInfoTask.Listener listener =
                        new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoFetched(final String title, final String album,
                                                   final String artist, final String year) {
                        // The task and pending item are cleared before posting, so a recreation
                        // after the result does not start the fetch again.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // An empty fetched title falls back to the item's own title;
                                    // the description always comes from the item and the scroll
                                    // starts at the top.
                                    infoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    infoAlbum = album;
                                    infoArtist = artist;
                                    infoYear = year;
                                    infoShoutcast = "";
                                    infoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read from an opened file descriptor by the asset task; other tracks
                // are fetched by URI.
                if (item.isAsset()) {
                    TrackAssetTask assetTask = new TrackAssetTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "audio" and URI "a.mp3" open "audio/a.mp3". A dialog restored after a
                        // rotation can be prepared before the playlist has loaded; the path then
                        // has no folder.
                        String folder = playlist != null ? playlist.folder : null;
                        String path;
                        if (folder == null || "".equals(folder)) {
                            path = assetName;
                        } else {
                            path = folder + "/" + assetName;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(path);
                        assetTask.execute(descriptor);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, MediaItem.none());
                                }
                            });
                        }
                        return;
                    }
                } else {
                    TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(item.uri);
                }
            } else {
                // Nothing is pending, as after a finished fetch was restored, so the progress
                // dialog is removed on the next message rather than during its own preparation.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
        case 2: {
            // Each section shows its heading, divider and text when its field has text, and hides
            // all three otherwise; an empty title shows the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String s = infoTitle;
                    if (s == null || s.length() <= 0) {
                        s = getString(R.string.track_has_no_title);
                    }
                    textView.setText(s);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                             });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem topItem = menu.findItem(R.id.shuffle_mode);
        if (topItem != null) {
            SubMenu shuffleMenu = topItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        topItem = menu.findItem(R.id.repeat_mode);
        if (topItem != null) {
            SubMenu repeatMenu = topItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 are the sound group codes that setTrackAsSound passed as request codes;
        // they are mapped here to RingtoneManager types, for example 2 to TYPE_NOTIFICATION.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
            {
                int type = 0;
                switch (requestCode) {
                    case 1:
                        type = RingtoneManager.TYPE_RINGTONE;
                        break;
                    case 2:
                        type = RingtoneManager.TYPE_NOTIFICATION;
                        break;
                    case 3:
                        type = RingtoneManager.TYPE_ALARM;
                        break;
                }
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a granted storage permission goes on to set the sound, using the stored
                    // track index.
                    setTrackAs(pendingTrackIndex, type);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, for any request code.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Stores the request, then needs storage permission: without it the user gets a rationale or
     * the system prompt, using the group code as request code, and the flow resumes in
     * onRequestPermissionsResult. With permission the code is mapped to a RingtoneManager type and
     * the request is cleared.
     */
    private void setTrackAsSound(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored type is used as the request code so the result
                                // handler knows which sound to set.
                                ActivityCompat.requestPermissions(Audio457527.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return;
        }
        switch (ringtoneType) {
            case 1:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // An expandable playlist is refreshed on return: expanded again when the manager reports
        // EXPANDED, reloaded with the 24-hour limit when it reports SAVED.
        super.onRestart();
        if (playlistExpandable) {
            AnalyticsHelper.logRestart();
            PlaylistManagerStatus status = Audio457527_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dorvavex.danladikm.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent also carries the START action and player type 0 for the service.
            intent.putExtra("com.dorvavex.danladikm.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter iFilter =
              new IntentFilter("com.dorvavex.danladikm.broadcast.STATE_CHANGED");
            iFilter.addAction("com.dorvavex.danladikm.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.dorvavex.danladikm.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.dorvavex.danladikm.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.dorvavex.danladikm.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter iFilter =
                    new IntentFilter("com.dorvavex.danladikm.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.dorvavex.danladikm.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter iFilter =
                    new IntentFilter("com.dorvavex.danladikm.Audio457527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.dorvavex.danladikm.Audio457527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.dorvavex.danladikm.Audio457527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.dorvavex.danladikm.Audio457527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.dorvavex.danladikm.Audio457527.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio457527_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting to connect, or one whose service disconnected, is unbound too.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next refresh finds them again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service playing or holding this same playlist; callers rely on it
        // as the null check for audioService.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void refreshPlayerUi() {
        // Redraws the seek bar, times, title and play/pause from the service. Without a service,
        // or with one on another playlist, everything is reset to idle and the list is redrawn.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                boolean playing = false;
                updatePlayPauseButtons(playing);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
            }
            // Only a prepared player has a duration and position to show.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is refreshed only when there is no cached view, no status text or just
                // the placeholder, so a message already shown is kept.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeString;
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means none is known, shown as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    timeString = TimeFormatter.format(duration);
                } else {
                    timeString = "0:00";
                }
                setTotalTimeText(timeString);
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop, which keeps going only while the
                    // service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Dragging seeks the player only when it plays this playlist; the time text
                    // follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean playing = (audioService != null &&
                    audioService.isPlaying());
            updatePlayPauseButtons(playing);
        }
    }
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while this playlist is playing, and exactly one of the two buttons is
        // visible at a time.
        boolean showPause = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void setTrackTitle(String title) {
        // The text is kept in statusText even without a view, so it can be restored and compared
        // later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Registered in onStart for the ringtone service's set and error broadcasts; it takes no
     * action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    private String getTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        int resId = R.string.ringtone;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: {
            resId = R.string.ringtone;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            resId = R.string.notification_sound;
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            resId = R.string.alarm_sound;
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        }
        return getString(resId);
    }
    private void setTrackAs(int trackIndex, int ringtoneType) {
        // Needs storage mounted for writing, since a read-only mount fails this check. Then the
        // track must exist, must not be a live stream, and a ringtone needs a phone. The item, its
        // folder and the type are then handed to SetRingtoneService.
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
                } else {
                    String folder = playlist.folder;
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvavex.danladikm.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorvavex.danladikm.SetRingtoneService.AUDIO_FOLDER", folder);
                    intent.putExtra("com.dorvavex.danladikm.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder boundService) {
          ServiceBinder binder = (ServiceBinder) boundService;
          audioService = (AudioService) binder.serviceRef.get();
          serviceBound = true;
          refreshPlayerUi();
          if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.State.Paused) {
              startBlinking();
          }
          if (playlist != null && audioService != null) {
              Playlist svcPlaylist = audioService.getPlaylist();
              if (svcPlaylist == null || svcPlaylist.getTrackCount() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
                  audioService.setResumePosition(false);
              } else if (playlist.isSameAs(svcPlaylist)) {
                  // Sharing the service's instance means index and shuffle changes made on either
                  // side are seen by both.
                  playlist = svcPlaylist;
                  audioService.errorCount = 0;
                  audioService.setResumePosition(false);
                  TrackListAdapter trackListAdapter = (TrackListAdapter) trackList.getAdapter();
                  if (trackListAdapter != null) {
                      trackListAdapter.setPlaylist(svcPlaylist);
                  }
              }
              // A pending launch request or play-first flag is honoured now that the service is
              // ready, and both are cleared.
              if (autoPlayTrack >= 0) {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  playFirstOnLoad = false;
              } else if (playFirstOnLoad) {
                  playTrack(0);
                  playFirstOnLoad = false;
              }
          }
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
          serviceBound = false;
      }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            ServiceBinder binder = (ServiceBinder) boundService;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            AudioCacheService svc = audioCacheService;
            String mapFileName = "audio_cache.dat";
            if (mapFileName.length() > 0) {
                if (svc.cacheMap != null) {
                    boolean isEqual = mapFileName.equals(svc.currentFile);
                    if (!isEqual) {
                        if (svc.currentFile == null || svc.currentFile.length() <= 0) {
                            svc.switchFile(mapFileName, true);
                        } else {
                            AudioCacheService.registerMap(svc.currentFile, svc.cacheMap);
                            svc.saveCache(svc.currentFile);
                            svc.switchFile(mapFileName, false);
                        }
                    }
                } else {
                    svc.switchFile(mapFileName, false);
                }
            }
            svc = audioCacheService;
            mapFileName = "Audio457527_cache.dat";
            // The loader runs only when that file is known to exist and is not already the active
            // map.
            if (mapFileName.length() > 0 && !AudioCacheService.isNotFound(svc, mapFileName)
                    && !mapFileName.equals(svc.currentFile)) {
                Intent loaderIntent = new Intent(svc, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.player.extra.FILENAME", mapFileName);
                loaderIntent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                svc.startService(loaderIntent);
            }
            // The list follows the cache's states.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio457527.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The stored session is dropped along with the bound flag.
            cacheBound = false;
            cacheHolder = null;
        }
    };
    private CacheSession cacheHolder;
    private void savePlaybackState() {
        // Saves the first fully visible row as "listIndex", read back by refreshPlaylistView, plus
        // the playlist's player state and current track when a playlist exists.
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // With no row fully visible, the top is saved instead.
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    ed.putInt("currentTrack", currentTrack);
                }
                ed.commit();
            }
        }
    }
    /**
     * Example: title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)". A public
     * URI is appended after a space. With no title the URI alone is used. A non-empty result is
     * wrapped in the listening_to text; an empty one stays empty, so callers can fall back.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasPublicUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text= title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }
    private void playTrack(int trackIndex) {
        // Moves this playlist's cursor to the track, then asks the service to play it if both the
        // item and the service exist. The item is read from the adapter's playlist, which is this
        // same list once the adapter is set.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (trackListAdapter != null) {
            if (trackListAdapter.playlist != null) {
                item = trackListAdapter.playlist.getItem(trackIndex);
            }
        }
        if (item != null && audioService != null) {
            // The service gets this playlist, a cleared error count and no resume position before
            // the PLAY intent carries the index.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePosition(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.dorvavex.danladikm.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi find it and write the new
            // track's title.
            trackTitleView = null;
            // An unbound service is bound with the play intent, and onServiceConnected redraws the
            // controls; otherwise they are redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Polls the player's position every 1000 ms while it plays; it stops by itself once the
     * service is gone, the seek bar is dropped or playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
          if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int value = audioService.getCurrentPosition();
            // A position of -1 is passed to the seek bar as it is and the time reads 0:00.
            if (value != -1) {
                seekBar.setProgress(value);
                setCurrentTimeText(TimeFormatter.format(value));
            } else {
                seekBar.setProgress(value);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Ignores every broadcast unless the service plays this playlist. State changes set the
     * controls and always redraw the list; position, text and error broadcasts update single
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvavex.danladikm.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra(
                        "com.dorvavex.danladikm.extra.STATE");
                // The STATE extra must hold a State name, since valueOf throws on any other value.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                // Stopped resets position and time, shows Play, ends the blink, and blanks the
                // title unless the placeholder is showing.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    boolean playing = false;
                    updatePlayPauseButtons(playing);
                    stopBlinking();
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                // Preparing already shows Pause and zero time, so the controls react before
                // playback begins.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    boolean playing = true;
                    updatePlayPauseButtons(playing);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                // Playing needs the full refresh to pick up duration and start the progress loop.
                case Playing: {
                    refreshPlayerUi();
                    boolean playing = true;
                    updatePlayPauseButtons(playing);
                    stopBlinking();
                    break;
                }
                // Paused shows Play and blinks the current time.
                case Paused: {
                    boolean playing = false;
                    updatePlayPauseButtons(playing);
                    startBlinking();
                    break;
                }
                default: {
                    break;
                }
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavex.danladikm.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.dorvavex.danladikm.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dorvavex.danladikm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.dorvavex.danladikm.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; on a stopped player any other text is blanked
                // unless the placeholder is showing.
                String s = text;
                if (text == null || text.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("com.dorvavex.danladikm.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change.
            } else if ("com.dorvavex.danladikm.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.dorvavex.danladikm.extra.ERROR_MESSAGE");
                // An error message replaces the title until the next text or state change.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Applies the playlist manager's results: a loaded or expanded playlist is adopted, a failed
     * load falls back to expanding, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavex.danladikm.Audio457527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field changes, so it tests whether the service has no
                // playlist or holds the previous one.
                boolean playerIsCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                // The adopted playlist takes the stored modes rather than those saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                    Audio457527_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlayer(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is written back through the manager right away.
                    savePlaylistFile();
                    if (playerIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dorvavex.danladikm.Audio457527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or one too old, so the playlist is expanded from resources
                // instead.
                expandPlaylist();
            } else if ("com.dorvavex.danladikm.Audio457527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, without saving, since the expand request asks the
                // manager to save; the spinner ends either way.
                boolean playerIsCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                    Audio457527_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlayer(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.dorvavex.danladikm.Audio457527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.dorvavex.danladikm.Audio457527.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dorvavex.danladikm.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status extra is not a PlaylistManagerStatus name.
                    PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private void expandPlaylist() {
        // Gives the manager a playlist shell with this id and the stored modes but no tracks, then
        // sends EXPAND with the four resource array ids and the file to save into; the spinner
        // runs until EXPANDED or an expansion error.
        Intent intent = new Intent(
                "com.dorvavex.danladikm.Audio457527.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio457527_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio457527/playlist_884781_367906_457527";
        playlistExpander.type = Playlist.Type.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio457527_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dorvavex.danladikm.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio457527_track_files);
        intent.putExtra("com.dorvavex.danladikm.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio457527_track_titles);
        intent.putExtra("com.dorvavex.danladikm.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio457527_track_descriptions);
        intent.putExtra("com.dorvavex.danladikm.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio457527_track_types);
        intent.putExtra("com.dorvavex.danladikm.PlaylistManager.extra.FILENAME",
                "Audio457527_playlist.json");
        intent.putExtra("com.dorvavex.danladikm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load the saved file if it is no older than the given age; the answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.dorvavex.danladikm.Audio457527.PlaylistManager.action.LOAD",
                null, this,
                Audio457527_PlaylistManager.class);
        intent.putExtra("com.dorvavex.danladikm.PlaylistManager.extra.FILENAME",
                "Audio457527_playlist.json");
        intent.putExtra("com.dorvavex.danladikm.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }
    private void savePlaylistFile() {
        // The manager's current playlist is set before the SAVE intent, since that is the list the
        // manager writes.
        Intent intent = new Intent(
                "com.dorvavex.danladikm.Audio457527.PlaylistManager.action.SAVE",
                null, this,
                Audio457527_PlaylistManager.class);
        intent.putExtra("com.dorvavex.danladikm.PlaylistManager.extra.FILENAME",
                "Audio457527_playlist.json");
        Audio457527_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void showRefreshSpinner() {
        // Without a menu item yet, the spinner is shown once the menu is created.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }
    private void hideRefreshSpinner() {
        // The pending flag is cleared even without a menu item, so a later menu does not start a
        // spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
    private void refreshPlaylistView() {
        // Creates the adapter on first use and swaps the playlist afterwards, then scrolls to the
        // saved row.
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null ) {
            TrackListAdapter adapter =
              new TrackListAdapter(this, this, this, playlist);
            trackList.setAdapter(adapter);
        } else {
            TrackListAdapter trackListAdapter =
              (TrackListAdapter) trackList.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int n = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(n);
            }
        }
        // A launch request starts its track only when the player is stopped, or paused on another
        // playlist; the request is consumed either way. The play-first flag follows the same rule
        // with track 0.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstOnLoad = false;
        }
    }
    private void synchronizePlayer(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so the field and newPlaylist are
        // normally one object compared here with the service's list. If they differ in any listed
        // field, the current index is recovered before the service receives the new list.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            boolean unchanged = true;
            if (playlist != serviceList) {
                if (playlist != null) {
                    if (!ObjectHelper.equal(serviceList.activityClassName, playlist.activityClassName)
                            || !ObjectHelper.equal(serviceList.id, playlist.id)
                            || !ObjectHelper.equal(serviceList.title, playlist.title)
                            || !ObjectHelper.equal(serviceList.folder, playlist.folder)
                            || !ObjectHelper.equal(serviceList.shuffleMode, playlist.shuffleMode)
                            || !ObjectHelper.equal(serviceList.type, playlist.type)
                            || !ObjectHelper.equal(serviceList.repeatMode, playlist.repeatMode)
                            || !ObjectHelper.equal(serviceList.source, playlist.source)
                            || !ObjectHelper.equal(serviceList.tracks, playlist.tracks)
                            || !ObjectHelper.equal(serviceList.shuffleOrder, playlist.shuffleOrder)) {
                        unchanged = false;
                    }
                } else {
                    unchanged = false;
                }
            }
            if (!unchanged) {
                // When the service holds a different playlist, nothing changes: this early return
                // also skips handing the new list to the service.
                if (!serviceList.isSameAs(newPlaylist)) {
                    return;
                }
                int index = serviceList.getCurrentIndex();
                // The service's index is kept while its entry still matches the playing item.
                // Otherwise the item is searched in the new tracks, first by equals and then by
                // URI ignoring case; for example an item whose URI matches entry 5 gives index 5.
                if (index == -1 ||
                        !AudioItem.isSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    index = -1;
                    if (item != null) {
                        // Find the index based on the item itself.
                        if (newPlaylist.tracks != null) {
                            int size = newPlaylist.tracks.size();
                            for (int n = 0; n < size; n++) {
                                if (item.equals(newPlaylist.tracks.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            // Find the index based on the address.
                            String uri = item.uri;
                            if (newPlaylist.tracks != null && uri != null) {
                                int size = newPlaylist.tracks.size();
                                for (int n = 0; n < size; n++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.tracks.get(n).uri)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index not found (-1) leaves the new playlist's cursor as it was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list records the player's state so its rows show it.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }
    /**
     * Shows info for a live stream on the main thread. With stream data the title gets the current
     * song after a blank line, and the text lists online status, listeners, peak, maximum and
     * bitrate. Without it only the item's title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final MediaItem mediaItem) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutCastText = "";
                    String title = "";
                    removeDialog(3);
                    // MediaItem.none() is a marker compared by identity; it means the stream gave
                    // no data.
                    if (mediaItem != null && mediaItem != MediaItem.none()) {
                        String lineSeparator =
                                System.getProperty("line.separator");
                        if (mediaItem.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator +
                                    mediaItem.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        shoutCastText =
                            getString((mediaItem.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                            mediaItem.currentListeners, mediaItem.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                            mediaItem.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                            mediaItem.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate,
                            mediaItem.bitrate);
                    } else {
                        title = item.title;
                    }
                    infoTitle = title;
                    infoShoutcast = shoutCastText;
                    // Artist, album and year are blanked so a previous track's values do not
                    // appear.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
    void clearTrackInfoProgress() {
        // Forgets the running fetch and its item without cancelling anything.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** New info is shown from the top. */
    void updateInfoFields() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog, so that the next showDialog(2) lays out the current info. */
    void refreshTrackInfoView() {
        removeDialog(2);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    private void startBlinking() {
        // Posts the blink task once after its interval; the running flag keeps repeated calls from
        // posting it twice.
        if (blinkController != null) {
            if (!blinkController.running) {
                blinkController.handler.postDelayed(blinkController.task, blinkController.intervalMillis);
                blinkController.running = true;
            }
        }
    }
    private void stopBlinking() {
        // Works only once the time view has been found; then the blink task is removed and the
        // time shown again.
        if (blinkController != null) {
            if (timeCurrentView != null) {
                blinkController.handler.removeCallbacks(blinkController.task);
                blinkController.running = false;
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Shows or hides the current time on each run and flips the phase; INVISIBLE keeps its space
     * so the bar does not shift.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
      @Override
      public void run() {
        if (timeCurrentView == null) {
            return;
        }
        if (blinkVisible) {
            timeCurrentView.setVisibility(View.VISIBLE);
        } else {
            timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    });
}
