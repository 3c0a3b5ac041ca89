/*
 * Checks the playlist manager service and how the playback service handles playlists: saving,
 * loading, staleness, expanding an M3U list fetched over HTTP, and a play request naming a
 * playlist the player does not hold yet. setUp registers a local receiver for the manager's five
 * broadcast actions and appends each received intent to broadcasts in arrival order, so tests read
 * the first or the last result from that list. startManager builds the manager's command intent
 * from the MANAGER and EXTRA prefixes, starts the service and idles, so the broadcasts that follow
 * have arrived by the time it returns.
 */
package com.dorvavex.danladikm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix for both the manager's actions, followed by "action.", and its broadcasts, followed
     * by "broadcast.".
     */
    private static final String MANAGER = "com.dorvavex.danladikm.Audio457527.PlaylistManager.";
    private static final String EXTRA = "com.dorvavex.danladikm.PlaylistManager.extra.";
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        Host.start();
        AppStart.registerMedia();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        // Collects every matching broadcast; broadcasts is a fresh list for each test instance.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The resource arrays describe the tracks. maxAge, in milliseconds, is the limit a LOAD checks
     * against the file's modification time; tests pass 0 where no limit matters.
     */
    private void startManager(String action, long maxAge) {
        Intent intent = new Intent(MANAGER + "action." + action, null, context, Audio457527_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "test_playlist.json");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio457527_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio457527_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio457527_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio457527_track_types);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        context.startService(intent);
        Host.idle();
    }

    private String lastBroadcast() {
        // Takes the text after the last dot of the newest action, for example PLAYLIST_SAVED from
        // MANAGER + "broadcast.PLAYLIST_SAVED"; it throws if nothing has been received.
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    /**
     * An expander with only its id set builds an empty playlist under that id, which tests hand to
     * the manager.
     */
    private static Playlist template(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "test/list";
        return expander.build();
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() {
        Audio457527_PlaylistManager.setCurrentPlaylist(template(context));
        startManager("SAVE", 0);
        // Back-dates the saved file by two days (2 * 86400000 ms) while the load allows one day,
        // so the load answers PLAYLIST_NOT_LOADED with status STALE.
        context.getFileStreamPath("test_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        startManager("LOAD", 86400000L);

        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void screenSavesItsPlaylistOnStopAndLoadsItAgain() {
        // The screen's lifecycle is driven by hand so that stop and restart can be reached.
        org.robolectric.android.controller.ActivityController<Audio457527> controller =
                org.robolectric.Robolectric.buildActivity(Audio457527.class).setup();
        Host.idle();
        // Stopping the screen writes Audio457527_playlist.json and records SAVED as its status.
        controller.pause().stop();
        Host.idle();
        assertTrue(context.getFileStreamPath("Audio457527_playlist.json").exists());
        assertEquals("SAVED", Audio457527_PlaylistManager.readStatus(controller.get()).name());

        // Cleared so that broadcasts.get(0) is the first broadcast after the restart.
        broadcasts.clear();
        controller.restart().start().resume();
        Host.idle();
        // The loaded playlist is written back with the screen's modes.
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
    }

    @Test
    public void playRequestForAPlaylistThePlayerLacksLoadsItFirst() throws Exception {
        // The file holds two tracks; once the PendingIntent has loaded it, TRACK_INDEX 1 picks
        // Evening Tone.
        ScreenTest.savePlaylist(new AudioItem("morning.wav", "Morning Tone", "", AudioItem.Type.AUDIO),
                new AudioItem("evening.wav", "Evening Tone", "", AudioItem.Type.AUDIO));
        Intent play = new Intent("com.dorvavex.danladikm.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.dorvavex.danladikm.extra.TRACK_INDEX", 1);
        // This is the id savePlaylist writes; the fresh service does not hold it, so the load
        // intent fires before playback.
        play.putExtra("com.dorvavex.danladikm.extra.PLAYLIST_ID", "Audio457527/playlist_884781_367906_457527");
        play.putExtra("com.dorvavex.danladikm.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio457527_PlaylistManager.createLoadIntent(context, "Audio457527_playlist.json"), 0));
        context.startService(play);
        Host.idle();

        AudioService service = Host.service(AudioService.class);
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getNowPlayingText());
    }

    @Test
    public void playRequestWaitingForAnExpandPlaysFromTheExpandedPlaylist() {
        // With only the empty template present, the play request for test/list waits until EXPAND
        // completes, and then index 1 of the expanded list plays.
        Audio457527_PlaylistManager.setCurrentPlaylist(template(context));
        Intent play = new Intent("com.dorvavex.danladikm.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.dorvavex.danladikm.extra.TRACK_INDEX", 1);
        play.putExtra("com.dorvavex.danladikm.extra.PLAYLIST_ID", "test/list");
        context.startService(play);
        startManager("EXPAND", 0);

        assertTrue(Host.service(AudioService.class).isPlaying());
        assertEquals("Evening Tone", Host.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void refreshExpandsThePlaylistAgainBehindTheSpinner() {
        Audio457527 activity = Host.launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        broadcasts.clear();
        // The refresh item's action view expands at once as a spinner, and collapses again after
        // idling, once the expansion has run and been saved.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.idle();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
    }

    @Test
    public void m3uServedOverHttpExpandsIntoItsTracks() throws Exception {
        // The body holds an EXTINF title, a relative path, a blank line, a comment and an absolute
        // URL; the final 0 means the answer is not delayed.
        TestServer server = new TestServer().serve("/lists/more.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:5,First\nfirst.mp3\n\n#a comment\nhttp://127.0.0.1:9/second.mp3\n".getBytes("UTF-8"), 0);
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context, "id", "title");
            Playlist playlist = expander.expand(new String[] {"intro.wav", server.url("/lists/more.m3u")},
                    new String[] {"Intro", "More"}, new String[] {"", "d"},
                    new String[] {"AUDIO", "M3U"}).build();

            // The M3U entry More is replaced by its two tracks: First takes its EXTINF title, the
            // URL without one is titled by its file name, and the blank and comment lines add
            // nothing.
            assertEquals("[Intro, First, second.mp3]", titles(playlist).toString());
            // The relative first.mp3 resolves against the list's own URL, /lists/more.m3u, giving
            // /lists/first.mp3 on the same server.
            assertEquals(server.url("/lists/first.mp3"), playlist.getTrackUri(1));
            assertEquals("http://127.0.0.1:9/second.mp3", playlist.getTrackUri(2));
        } finally {
            // Stopped in finally, so the server is shut down even when an assertion fails.
            server.stop();
        }
    }
}
