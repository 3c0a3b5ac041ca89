/*
 * Drives the audio screen through Robolectric and checks that the playback service and the
 * on-screen controls follow each other. The inputs are taps on rows, the transport buttons, the
 * seek bar and the options menu. Every test begins in setUp, which installs a media-info provider
 * so that each shadow MediaPlayer reports a 200000 ms length before the screen is opened. Each
 * private helper performs a click or advances the main looper and then calls Host.idle, so the
 * next assertion sees the state after the resulting work has run. Service state is read through
 * player(), and screen state through the view helpers.
 */
package com.dorvavex.danladikm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** What the host knows of the tracks here: each lasts 3:20. */
    private static final int DURATION = 200000;
    /**
     * Set again by setUp for each test; every helper reads its views from it.
     */
    private Audio457527 activity;

    @Before
    public void setUp() {
        Host.start();
        // Registered before the screen is launched, so any data source the player opens reports
        // DURATION as its length and 0 as its preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        activity = Host.launch();
    }

    /**
     * Clicks the row-th child view of the list, so the row must already be laid out.
     */
    private void tapRow(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performClick();
        Host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Moves the main looper's clock forward by millis and runs the delayed posts that fall due,
     * such as the blink of the current time or the end of a track.
     */
    private void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.idle();
    }

    private String text(int id) {
        return ScreenTest.text(activity, id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Looks the service up on each call instead of keeping a reference.
     */
    private AudioService player() {
        return Host.service(AudioService.class);
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        tapRow(0);
        assertEquals("Morning Tone", text(R.id.track_title));
        // 200000 ms is 200 s, which the screen shows as 3:20.
        assertEquals("3:20", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(DURATION, seekBar.getMax());

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
        // While paused, the current-time label blinks: it is invisible 500 ms after the pause and
        // visible again another 500 ms later.
        passTime(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        passTime(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));

        // Stop is only reachable from the options menu, so it is clicked through the shadow
        // activity and the looper is idled by hand.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.idle();
        assertEquals(AudioService.State.Stopped, player().getState());
        // Stopping rewinds the shown position to 0:00.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void tapOnAnotherTrackWhilePausedStartsThatTrack() {
        tapRow(0);
        click(R.id.pause);
        tapRow(1);
        assertEquals("Evening Tone", player().getCurrentItem().title);
        assertEquals(AudioService.State.Playing, player().getState());
    }

    @Test
    public void nextPreviousAndSeekBarMoveThePlayer() {
        tapRow(0);
        // Next from index 0 goes to 1; the two prev presses go from 1 to 0 and then wrap to 2, the
        // last of the three tracks; next from 2 wraps back to 0.
        click(R.id.next);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        assertEquals("Night Tone", text(R.id.track_title));
        click(R.id.next);
        assertEquals(0, player().getPlaylist().getCurrentIndex());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 65000 ms is 65 s, which
        // the screen shows as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        Host.idle();
        assertEquals(65000, player().getCurrentPosition());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsTheRepeatButton() {
        tapRow(2);
        // Running one full DURATION lets the last track, index 2, reach its end; before the repeat
        // button is touched, this stops playback instead of wrapping.
        passTime(DURATION);
        assertEquals(AudioService.State.Stopped, player().getState());

        // The first press stores ONE_TRACK in the screen's preferences; after that, a finished
        // track starts again at the same index.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", activity.getSharedPreferences("com.dorvavex.danladikm.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        tapRow(1);
        passTime(DURATION);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(1, player().getPlaylist().getCurrentIndex());

        // A second press moves to a mode in which the end of index 2 wraps to index 0 and keeps
        // playing.
        click(R.id.indicator_repeat);
        tapRow(2);
        passTime(DURATION);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertEquals("Morning Tone", text(R.id.track_title));
    }

    @Test
    public void shuffleButtonAndMenuSetTheModeForThePlayer() {
        tapRow(0);
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Turning shuffle on shows a toast, reaches the service, is stored under PLAYLIST_MODE and
        // tints the button with the primary colour.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.dorvavex.danladikm.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        int primary = activity.getResources().getColor(R.color.primary);
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());

        // No idle follows this menu click, so the service mode and the accent tint must change
        // within the click itself.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        int accent = activity.getResources().getColor(R.color.accent);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
    }

    @Test
    public void pickedTrackUnderShuffleIsFollowedByEveryOtherTrackOnce() {
        tapRow(0);
        click(R.id.indicator_shuffle);
        tapRow(1);
        Set<String> played = new HashSet<>();
        // Each pass records the shown title and lets the track run out; a false result from add
        // would mean a track played twice. The loop ends when playback stops, and three distinct
        // titles mean each track played once, starting from the picked one.
        while (player().isPlaying()) {
            assertTrue(played.add(text(R.id.track_title)));
            passTime(DURATION);
        }
        assertEquals(3, played.size());
    }

    @Test
    public void unplayableTrackShowsTheError() {
        // Every file descriptor the player opens is mapped to the data source "asset", so the
        // IOException registered next is thrown for any asset track.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("not audio"));
        tapRow(1);
        // The failed track leaves the service stopped, puts its title into the error text and
        // shows the play button.
        assertEquals(AudioService.State.Stopped, player().getState());
        assertEquals("Unable to play Evening Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}
