/*
 * Checks the track menu's "Set as" actions and Share. setUp installs MediaStoreRows as the
 * provider for the MediaStore authority and grants external-storage write permission. It also
 * resets the write-settings app-op to its default mode, so a test must call allowWriteSettings
 * before the system sound may change. The tests expect the screen to copy the track, insert a row
 * for it into MediaStoreRows and point the default sound at that row; defaultSound follows the
 * default URI back to that row and the copied file.
 */
package com.dorvavex.danladikm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * One provider per test instance, so each test starts with no rows.
     */
    private final MediaStoreRows mediaStore = new MediaStoreRows();

    /** The host's MediaStore: keeps the rows it is given and tells their type. */
    static final class MediaStoreRows extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Row URIs are the table URI plus a 1-based count: the first insert gets /1, the
            // second /2, whatever table was named.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size() + 1));
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Answers the MIME type stored with the row, or null for a URI that was never
            // inserted.
            ContentValues row = rows.get(uri);
            return (row != null) ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The remaining operations do nothing: delete and update report 0 rows, and query
            // returns no cursor.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Host.start();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_DEFAULT leaves the switch unset, which makes the screen ask for the settings screen
        // first, as the second test shows.
        setWriteSettingsMode(AppOpsManager.MODE_DEFAULT);
    }

    /** The user's "modify system settings" switch for this app. */
    private static void setWriteSettingsMode(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), mode);
    }

    private static void allowWriteSettings() {
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
    }

    /** The default sound of that type, as the MediaStore row of the copied file. */
    private ContentValues defaultSound(int type) {
        // Reads where the system default now points and maps it back to the inserted row; null
        // when nothing was inserted for it.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
        return mediaStore.rows.get(uri);
    }

    @Test
    public void ringtoneOfAnAssetTrackIsTheCopiedFile() {
        allowWriteSettings();
        Audio457527 activity = Host.launch();
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Set as ringtone"));
        Host.idle();

        ContentValues row = defaultSound(RingtoneManager.TYPE_RINGTONE);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The asset is copied into a Ringtones folder under its own file name, with all 12044
        // bytes.
        assertEquals("Ringtones/morning.wav", copy.getParentFile().getName() + "/" + copy.getName());
        assertEquals(12044, copy.length());
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("Morning Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedFirst() {
        Audio457527 activity = Host.launch();
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 1, "Set as notification sound"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming opens the system screen for this package's write-settings switch, with
        // request code 50.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:com.dorvavex.danladikm", request.intent.getDataString());
        assertEquals(50, request.requestCode);

        // The switch is turned on before the result arrives, so the pending notification-sound
        // request completes when the result comes back.
        allowWriteSettings();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.idle();
        ContentValues row = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
        assertTrue(row.getAsString(MediaStore.MediaColumns.DATA).endsWith("Notifications/evening.wav"));
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        allowWriteSettings();
        Audio457527 activity = ScreenTest.launchWith(new AudioItem("http://127.0.0.1:9/live", "Live",
                "", AudioItem.Type.LIVE_STREAM));
        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 0, "Set as alarm sound"));
        Host.idle();

        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // The refusal inserts no MediaStore row.
        assertTrue(mediaStore.rows.isEmpty());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        AppStart.registerMedia();
        AudioItem remote = new AudioItem("http://127.0.0.1:9/tune.mp3", "Tune", "", AudioItem.Type.AUDIO);
        remote.album = "Album";
        remote.year = "1999";
        Audio457527 activity = ScreenTest.launchWith(new AudioItem("morning.wav", "Morning Tone", "",
                AudioItem.Type.AUDIO), remote);

        assertTrue(ScreenTest.chooseFromTrackMenu(activity, 1, "Share"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text is built from the title, then album and year in parentheses, then the
        // track URI.
        assertEquals("Listening to Tune (Album, 1999) http://127.0.0.1:9/tune.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Host.idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tone",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
