/*
 * Does its whole job in one onHandleIntent call on the service's worker thread. open() picks the
 * byte source and the copy lands under the item's file name. A fresh MediaStore row is then made
 * for that path, and the resulting content URI becomes the default for the requested type. Every
 * failure, I/O or runtime, is turned into a single ERROR broadcast in place of RINGTONE_SET.
 */
package com.dorvavex.danladikm;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, registers the copy in MediaStore with that type's
 * flag and makes it the default; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dorvavex.danladikm.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM leads to a NullPointerException at the name step, which is reported
        // as ERROR like any other failure.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String directory = Environment.DIRECTORY_RINGTONES;
            // Any type other than notification or alarm, including the ringtone default, goes to
            // the Ringtones folder.
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file takes the last path segment of the URI, so 'a/b/song.mp3' becomes
            // 'song.mp3', and an existing file of that name is overwritten.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            File file = new File(dir, name);
            InputStream in = open(item, folder);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            String path = file.getAbsolutePath();
            // Guessed from the file extension; audio/mpeg is used when the name gives no match.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            // Each flag is true only when it matches the requested type, and IS_MUSIC is always
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Any earlier row for the same path is removed first, so repeated runs do not leave
            // duplicate MediaStore entries.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // Receivers learn which default changed from the RINGTONE_TYPE extra.
            broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A new intent replaces the success one, so ERROR carries only ERROR_MESSAGE.
            broadcast = new Intent(PREFIX + "ERROR");
            broadcast.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The track's bytes: an asset under the folder, or a remote track, from the cache when it holds it. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are read from folder/uri, or from uri alone when the folder is null or empty.
        if (item.isAsset()) {
            return getAssets().open((folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
        }
        // A remote track is read from the cached file when AudioService reports one, and otherwise
        // streamed straight from its URL.
        String cached = AudioService.getCachedPath(item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        return new URL(item.uri).openStream();
    }
}
