package com.dorvavex.danladikm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Before
    public void setUp() {
        Host.start();
    }

    static String rowText(Audio457527 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(row)).getText().toString();
    }

    static String text(Audio457527 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(titles[0], rowText(activity, 0));
        assertEquals(titles[1], rowText(activity, 1));
        assertEquals("Night Tone", rowText(activity, 2));

        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
    }
}
