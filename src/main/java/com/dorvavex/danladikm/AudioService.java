/*
 * Plays one playlist through a single MediaPlayer, driven by start commands (play, pause, stop,
 * previous, next) and by bound clients through its public methods. A play request for another
 * playlist waits in pendingPlaylistId until handOver receives that playlist and starts it on the
 * main thread. startTrack releases the old player, picks the source (asset, cached download file
 * or the address itself) and prepares asynchronously; onPrepared starts playback, and onCompletion
 * moves on or stops. State, title, seek and error changes go out as local broadcasts, and pause
 * saves the position into the cache map for a later resume.
 */
package com.dorvavex.danladikm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The player: a started and bound service around MediaPlayer that plays the tracks of the
 * playlist it is handed, asset tracks from the app's assets and remote tracks from the download
 * cache when it holds them, else streamed. It tells its state with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.dorvavex.danladikm.audio.action.";
    private static final String EXTRA = "com.dorvavex.danladikm.extra.";
    private static final String BROADCAST = "com.dorvavex.danladikm.broadcast.";
    /** The cache map file whose downloads the player plays from. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Static weak reference to the live service so the static playlist callbacks can reach it
     * without keeping it alive; cleared in onDestroy.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * Grows by one on each onError call, including data-source failures in startTrack.
     */
    public int errorCount;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration, seek and resume
     * all depend on it.
     */
    private boolean prepared;
    /**
     * Set only when a remote address is played directly, not from the cache.
     */
    private boolean streaming;
    private boolean resumePosition;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcaster;
    /** A play request that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * Index to play once the pending playlist arrives; -1 lets play fall back to the current or
     * first track.
     */
    private int pendingTrackIndex = -1;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        running.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields no action and matches none of the branches.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Without a playlist id, or with the id of the playlist already held, the current
            // playlist plays directly.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this playlist: it is loaded first, and handed over in onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    setNowPlayingText(title);
                }
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // Sending the load intent starts the load; when it was cancelled the wait
                        // is dropped, and without one the request waits until a playlist with that
                        // id reaches handOver.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // startTrack runs only when previous or next returns true; otherwise the player is
            // left as it was.
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated until another
        // start command comes.
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Plays the waiting request once the playlist manager has its playlist; any thread. */
    private static void handOver(final Playlist loaded) {
        final AudioService service = running.get();
        if (service == null || loaded == null) {
            return;
        }
        // The callbacks can come from any thread, so the check and the play run on the main
        // looper, where the other fields are changed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // When a newer request has replaced the waiting id, a load that finishes later for
                // the older id is ignored.
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** Plays the track at index; the paused current track resumes. Under shuffle, the others follow it once. */
    private void play(int index) {
        if (playlist == null || playlist.getTrackCount() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // E.g. index -1 with current index 3 plays track 3; with no valid current index it
            // plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming the same paused item restarts the prepared player in place, keeping its
        // position, without preparing again.
        if (prepared && state == State.Paused && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        startTrack();
    }

    private void startTrack() {
        // Releasing first keeps a single MediaPlayer and clears prepared until the new one is
        // ready.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset tracks are read relative to the playlist folder, e.g. folder "music" and
                // uri "a.mp3" open "music/a.mp3".
                String path = (folder == null || folder.isEmpty()) ? currentItem.uri : folder + "/" + currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // MediaPlayer's contract lets the caller close the descriptor once setDataSource
                // returns.
                descriptor.close();
            } else {
                // A remote track held in the cache plays from its file; otherwise the address is
                // handed to MediaPlayer.
                String cached = getCachedPath(currentItem.uri);
                if (cached != null) {
                    player.setDataSource(cached);
                } else {
                    player.setDataSource(this, Uri.parse(currentItem.uri));
                    streaming = currentItem.isRemote();
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Any failure to open the source goes through onError, which releases the player, sets
            // Stopped and broadcasts ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        String title = currentItem.title;
        // An untitled track shows its address instead.
        setNowPlayingText((title != null && title.length() > 0) ? title : currentItem.uri);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(State.Preparing);
        player.prepareAsync();
    }

    private static AudioCacheMap getCacheMap(String uri) {
        // Only the map registered under CACHE_FILE counts, and only for a uri it holds; otherwise
        // null, so cache lookups, resume and progress saving do nothing.
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
        return (map != null && map.hasItem(uri)) ? map : null;
    }

    /** The download cache's file of a remote track, or null when the cache doesn't hold it. */
    static String getCachedPath(String uri) {
        AudioCacheMap map = getCacheMap(uri);
        if (map != null && map.isCached(uri)) {
            String path = map.getCachePath(uri);
            // A cached flag alone is not enough: the file must still exist, or the track streams
            // instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        AudioCacheMap map = getCacheMap(currentItem.uri);
        // Resume seeks to the progress that pause stored for this uri.
        if (resumePosition && map != null) {
            mp.seekTo(map.getItem(currentItem.uri).progress);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track the playlist decides what comes next; when next returns false the
        // player stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCount++;
        String title = (currentItem != null) ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
        broadcast(intent);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void pause() {
        // Ignored while preparing or stopped, since there is no started player to pause.
        if (state == State.Playing && prepared) {
            player.pause();
            AudioCacheMap map = getCacheMap(currentItem.uri);
            if (map != null) {
                // The position is stored only for tracks the cache map already holds, for
                // onPrepared to seek to later.
                map.setProgress(currentItem.uri, player.getCurrentPosition());
            }
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    public void seekTo(int position) {
        // Seeks before preparation are dropped, with no broadcast.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Whether the next track starts where it was last paused, as the download cache keeps it. */
    public void setResumePosition(boolean resume) {
        resumePosition = resume;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // Turns false once stopped, even though the flag keeps the last track's value.
        return streaming && state != State.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        // -1 while no prepared player exists, e.g. during Preparing or after stop.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }
}
