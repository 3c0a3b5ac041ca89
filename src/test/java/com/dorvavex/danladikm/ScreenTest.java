/*
 * Holds the static helpers the other screen tests share, plus one test of the screen's first
 * launch. The helpers read row and view text and choose an item from a row's long-press menu by
 * its title. They also write the playlist file the screen loads, so launchWith can open the screen
 * on chosen tracks instead of the resource playlist. Host.start must run first in each test, as
 * setUp does here.
 */
package com.dorvavex.danladikm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Before
    public void setUp() {
        Host.start();
    }

    static String rowText(Audio457527 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Each row view is cast to a TextView, so rows must be plain text views.
        return ((TextView) list.getChildAt(row)).getText().toString();
    }

    static String text(Audio457527 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and chooses the menu item with that title; false when the menu lacks it. */
    static boolean chooseFromTrackMenu(Audio457527 activity, int row, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The long press must show an AlertDialog of the row's actions; items are matched by their
        // toString text.
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int n = 0; n < items.getCount(); n++) {
            if (title.equals(items.getItem(n).toString())) {
                // performItemClick with a null view passes n as both the position and the id.
                menu.getListView().performItemClick(null, n, n);
                return true;
            }
        }
        // Dismissed so that no unused menu is left open.
        menu.dismiss();
        return false;
    }

    /** Saves the screen's playlist file with these tracks, as the playlist manager does. */
    static void savePlaylist(AudioItem... tracks) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // The id and the file name are the ones the screen uses, so both the screen and the
        // playback service find these tracks as its playlist.
        expander.id = "Audio457527/playlist_884781_367906_457527";
        Playlist playlist = expander.build();
        playlist.tracks.addAll(Arrays.asList(tracks));
        DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication()
                .openFileOutput("Audio457527_playlist.json", Context.MODE_PRIVATE));
        new Playlist.PlaylistFile(playlist).write(out);
        out.close();
    }

    /** Opens the screen on a saved playlist of these tracks. */
    static Audio457527 launchWith(AudioItem... tracks) throws Exception {
        savePlaylist(tracks);
        return Host.launch();
    }

    @Test
    public void launcherOpensTheResourcePlaylistWithIdleControls() {
        Audio457527 activity = Host.launch();
        Resources res = activity.getResources();
        String[] titles = res.getStringArray(R.array.Audio457527_track_titles);
        String[] types = res.getStringArray(R.array.Audio457527_track_types);

        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        // The first two entries are tracks; the third is an M3U list that names one more.
        assertEquals("AUDIO", types[0]);
        assertEquals("M3U", types[2]);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Three rows: the two tracks, and the one track the M3U entry expands to, which shows its
        // own title, Night Tone, in place of the entry's.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(titles[0], rowText(activity, 0));
        assertEquals(titles[1], rowText(activity, 1));
        assertEquals("Night Tone", rowText(activity, 2));

        // Before any tap, no track is named, both times read 0:00, only play is visible and the
        // seek bar is disabled.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
    }
}
