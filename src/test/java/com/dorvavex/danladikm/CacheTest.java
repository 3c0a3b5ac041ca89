/*
 * Tests the download cache end to end under Robolectric: each test launches the screen with one
 * track served by a local test server, picks entries from that track's menu and runs everything to
 * rest with Host.idle, then checks the cache service's state, the files on disk and the saved map.
 * The player's media info provider records every data source it is handed, so a test can see which
 * file played. Two tests write cache map files directly to check how the service loads and merges
 * them.
 */
package com.dorvavex.danladikm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * 50000 zero bytes served as the track; the download test compares the stored file's length
     * against it.
     */
    private static final byte[] AUDIO = new byte[50000];
    private final List<DataSource> played = new ArrayList<>();
    private Context context;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        Host.start();
        context = RuntimeEnvironment.getApplication();
        // Each source gets a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                played.add(dataSource);
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // slow.mp3 serves the same bytes as tune.mp3 but with 1500 rather than 0 as the last
        // argument, and page.mp3 answers with an HTML content type.
        server = new TestServer().serve("/tune.mp3", "audio/mpeg", AUDIO, 0)
                .serve("/slow.mp3", "audio/mpeg", AUDIO, 1500)
                .serve("/page.mp3", "text/html", "<html></html>".getBytes("UTF-8"), 0);
    }

    @After
    public void tearDown() {
        // Stopped after each test, as setUp makes a new one.
        server.stop();
    }

    private Audio457527 launchWith(String path) throws Exception {
        // The screen gets a single track titled Tune, so menu index 0 always means this track.
        return ScreenTest.launchWith(new AudioItem(server.url(path), "Tune", "", AudioItem.Type.AUDIO));
    }

    private AudioCacheService cache() {
        // Null until the service has been started and after it has stopped itself, since Host only
        // keeps live services.
        return Host.service(AudioCacheService.class);
    }

    @Test
    public void downloadStoresTheFileAndSavesTheMap() throws Exception {
        Audio457527 activity = launchWith("/tune.mp3");
        String uri = server.url("/tune.mp3");
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Download"));
        // Runs the download to completion before anything is checked.
        Host.idle();

        assertTrue(cache().isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(uri).status);
        assertEquals(AUDIO.length, new File(cache().getCachePath(uri)).length());
        // Reloading the map from its file shows the cached state was saved, not just held in
        // memory.
        assertTrue(AudioCacheMap.load(context, "audio_cache.dat").isCached(uri));
        // Downloaded tracks are no longer offered for download, but for deletion.
        assertFalse(ScreenTest.chooseFromTrackMenu(activity, 0, "Download"));

        // Offline, a downloaded file is still deleted, and a download is refused without leaving
        // the service in the foreground.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Delete downloaded file"));
        Host.idle();
        assertFalse(new File(cache().getCachePath(uri)).exists());
        assertFalse(cache().isCached(uri));
        assertEquals(CacheItem.Status.READY, cache().getItem(uri).status);
        // The menu offers Download again once the file is gone.
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Download"));
        Host.idle();
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void anotherCacheFileLoadsEachTimeItIsAskedFor() throws Exception {
        // Two rounds with different addresses: the second assert only passes if the service reads
        // the file again rather than keeping the first map.
        for (String uri : new String[] {"http://a/1.mp3", "http://a/2.mp3"}) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.setProgress(uri, 1000);
            FileOutputStream out = context.openFileOutput("other.dat", Context.MODE_PRIVATE);
            map.write(out);
            out.close();
            context.startService(new Intent("com.example.player.AudioCache.action.LOAD_CACHE", null, context,
                    AudioCacheService.class).putExtra("com.example.player.extra.FILENAME", "other.dat"));
            Host.idle();
            assertTrue(AudioCacheService.getMap("other.dat").hasItem(uri));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        Audio457527 activity = launchWith("/tune.mp3");
        String uri = server.url("/tune.mp3");
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Download and play"));
        Host.idle();

        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(cache().getCachePath(uri)), played.get(played.size() - 1));
        assertEquals("Tune", ScreenTest.text(activity, R.id.track_title));
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        Audio457527 activity = launchWith("/slow.mp3");
        String uri = server.url("/slow.mp3");
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Download"));
        // Only the main looper is idled here, not the worker loopers or AsyncTasks that Host.idle
        // also runs, so the download is not run to its end before Cancel download is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Cancel download"));
        Host.idle();

        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(uri).status);
        assertFalse(cache().isCached(uri));
        assertFalse(new File(cache().getCachePath(uri)).exists());
        // Neither the final file nor its .part file may be left behind.
        assertFalse(new File(cache().getCachePath(uri) + ".part").exists());
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception {
        Audio457527 activity = launchWith("/page.mp3");
        String uri = server.url("/page.mp3");
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Download"));
        Host.idle();

        // An HTML content type makes the download fail rather than store the page.
        assertEquals(CacheItem.Status.ERROR, cache().getItem(uri).status);
        assertFalse(cache().isCached(uri));
        assertFalse(new File(cache().getCachePath(uri)).exists());
    }

    @Test
    public void savedMapLoadsAndTheScreensMapMergesIn() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setCachePath("http://a/1.mp3", "/x/1.mp3");
        saved.setCached("http://a/1.mp3", true);
        AudioCacheMap screens = new AudioCacheMap(null);
        screens.setProgress("http://a/2.mp3", 4000);
        for (String name : new String[] {"audio_cache.dat", "Audio457527_cache.dat"}) {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            (name.startsWith("audio") ? saved : screens).write(out);
            out.close();
        }
        launchWith("/tune.mp3");

        assertTrue(cache().isCached("http://a/1.mp3"));
        // Only the file name has to survive the load.
        assertTrue(cache().getCachePath("http://a/1.mp3").endsWith("/1.mp3"));
        assertEquals(4000, cache().getItem("http://a/2.mp3").progress);
        // The screen's map file is deleted once merged and recorded as not found.
        assertFalse(context.getFileStreamPath("Audio457527_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(context, "Audio457527_cache.dat"));
    }
}
