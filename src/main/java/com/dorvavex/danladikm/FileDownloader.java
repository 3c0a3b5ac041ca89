/*
 * Fetches one address into one file per request on the IntentService worker thread, and reports
 * each stage as a local broadcast named DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR that
 * carries the request's extras. Requests run one after another, so a cancel intent would wait
 * behind the running download; it is therefore recorded in the shared cancelTimes map from
 * onStartCommand, and the copy loop polls that map between reads.
 */
package com.dorvavex.danladikm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells how it goes with
 * local broadcasts that carry the request's extras. CANCEL stops the download of FROM_URI that
 * started before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.player.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /** Cancel times by address; a download that started earlier is stopped. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** A cancel is marked here on the main thread; the running download sees it at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // The cancel's own TIMESTAMP is used, or now when it has none; entries are never
                // removed and a later cancel replaces the earlier one, so any later request for
                // the same address whose TIMESTAMP is not above this time is also stopped.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a download stamped 1000 is stopped by a cancel stamped 1000 or 1500 but not by
        // one stamped 900; a request without TIMESTAMP counts as 0, so any cancel recorded for its
        // address with a time of 0 or more stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (uri == null || path == null) {
            broadcast(intent, "ERROR", "No address or file");
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File file = new File(path);
        // An existing file counts as done unless OVERWRITE is set; DOWNLOADING has already gone
        // out, so receivers see both broadcasts.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        // Bytes go to a sibling .part file, so an interrupted download never leaves a partial file
        // at path.
        File partFile = new File(path + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", "HTTP " + code + " for " + uri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The MIME type is cut at ';', trimmed and lowercased before lookup, so 'Audio/MPEG;
            // charset=x' matches an entry 'audio/mpeg' but not one written 'Audio/MPEG'.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                connection.disconnect();
                broadcast(intent, "ERROR", "Unacceptable content type " + type + " for " + uri);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long loaded = 0;
            long lastProgressTime = 0;
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so the chunk just read is
                    // dropped once a cancel arrives.
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    loaded += n;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 500 ms; lastProgressTime starts at 0, so the
                    // first chunk is always reported.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = new Intent(intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", loaded);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(progress, "PROGRESS", null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop also ends at end of stream; a cancel recorded after
            // the last read still discards the finished .part file.
            if (isCancelled(uri, timestamp)) {
                partFile.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            // renameTo returns false rather than throwing, so its failure is turned into an
            // IOException for the shared cleanup below.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + path);
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // Any network or file failure removes the .part file and sends the exception text as
            // ERROR_MESSAGE.
            partFile.delete();
            broadcast(intent, "ERROR", e.toString());
        }
    }
}
