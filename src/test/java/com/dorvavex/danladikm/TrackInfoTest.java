/*
 * Checks the Track info dialog opened from a row's long-press menu. The cases are tags read from
 * an asset, the description, a live stream's server status fetched over HTTP, a status page that
 * cannot be reached, a screen turn while the info is loading, and cancelling the progress dialog.
 * field returns a view's text only while the view is visible, so null stands for a hidden row.
 * Tests read activity.trackInfoTask, showingTrackInfo and lastBadHtml directly to check the
 * screen's state between requests.
 */
package com.dorvavex.danladikm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String STREAM_TITLE = "Radio 7";

    @Before
    public void setUp() {
        Host.start();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so empty rows can be checked with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Dialog showInfo(Audio457527 activity, int row) {
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, row, "Track info"));
        // Idles after choosing, so the lookup has finished and its dialog is the latest one.
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndHidesEmptyRows() {
        // What the host's media framework reads from the asset: its tags.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio457527 activity = Host.launch();

        Dialog info = showInfo(activity, 0);
        assertEquals("Dawn", field(info, R.id.title_text));
        assertEquals("The Band", field(info, R.id.artist_text));
        assertEquals("Tones", field(info, R.id.album_text));
        assertEquals("2001", field(info, R.id.year_text));
        // The description comes from the playlist resources rather than the tags; with no status,
        // the status heading is hidden too.
        assertEquals("A short tone at 440 Hz.", field(info, R.id.description_text));
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void infoForTwoTracksInARowShowsEachTracksOwnTitle() {
        Audio457527 activity = Host.launch();
        Dialog first = showInfo(activity, 0);
        assertEquals("Morning Tone", field(first, R.id.title_text));
        first.dismiss();
        assertEquals("Evening Tone", field(showInfo(activity, 1), R.id.title_text));
        // After the second lookup, no progress dialog is left showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void infoAskedAsTheScreenTurnsShowsOnTheTurnedScreen() {
        Audio457527 activity = Host.launch();
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Track info"));
        // The screen is recreated before idling, so the lookup finishes after the turn and its
        // result must appear on the new screen.
        activity.recreate();
        Host.idle();
        assertEquals("Morning Tone", field(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamInfoShowsTheServerStatus() throws Exception {
        TestServer server = new TestServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes("UTF-8"), 0);
        try {
            Audio457527 activity = ScreenTest.launchWith(new AudioItem(server.url("/stream"), STREAM_TITLE,
                    "", AudioItem.Type.LIVE_STREAM));
            Dialog info = showInfo(activity, 0);
            String n = System.getProperty("line.separator");
            // The song follows the title after a blank line, built with the platform line
            // separator.
            assertEquals(STREAM_TITLE + n + n + "Artist - Song", field(info, R.id.title_text));
            assertEquals("Server online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n
                    + "Max listeners: 100" + n + "Bitrate: 128 kbps", field(info, R.id.shoutcast_text));
            assertNull(field(info, R.id.artist_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableStatusPageShowsThePlainTitleAndIsNotFetchedAgain() throws Exception {
        // No path is served, so the status request finds no page.
        TestServer server = new TestServer();
        try {
            Audio457527 activity = ScreenTest.launchWith(new AudioItem(server.url("/stream"), STREAM_TITLE,
                    "", AudioItem.Type.LIVE_STREAM));
            Dialog info = showInfo(activity, 0);
            assertEquals(STREAM_TITLE, field(info, R.id.title_text));
            assertNull(field(info, R.id.shoutcast_text));
            // The stream URL whose status failed is remembered in lastBadHtml.
            assertEquals(server.url("/stream"), activity.lastBadHtml);
            info.dismiss();

            assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Track info"));
            // For that same stream, a second request starts no task, and after idling the plain
            // title shows again.
            assertNull(activity.trackInfoTask);
            Host.idle();
            assertEquals(STREAM_TITLE, field(ShadowDialog.getLatestDialog(), R.id.title_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        // A remote track, so the info lookup runs as a task that the progress dialog can cancel.
        Audio457527 activity = ScreenTest.launchWith(new AudioItem("http://127.0.0.1:9/a.mp3", "Remote",
                "", AudioItem.Type.AUDIO));
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Track info"));
        TrackInfoTask task = activity.trackInfoTask;
        // Cancelling the progress dialog cancels the task, clears the screen's reference and its
        // showing flag, and leaves no dialog open.
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();

        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
