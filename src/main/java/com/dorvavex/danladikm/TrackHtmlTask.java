package com.dorvavex.danladikm;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The status of a live stream from its server's status page, "/7.html" on the stream's host:
 * current listeners, status, peak, max, unique listeners, bitrate and song title, comma
 * separated. Hands on null when the page can't be had or read.
 */
class TrackHtmlTask extends TrackInfoTask<String, MediaItem> {

    interface Listener {
        void onTrackHtmlFetched(MediaItem mediaItem);
    }

    private final Listener listener;

    TrackHtmlTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaItem doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // Stream servers send the status page to browsers and the stream to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String html;
            InputStream in = connection.getInputStream();
            try {
                html = Playlist.readAll(in);
            } finally {
                in.close();
            }
            return parse(html);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    static MediaItem parse(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        MediaItem item = new MediaItem();
        item.currentListeners = Integer.parseInt(fields[0].trim());
        item.status = Integer.parseInt(fields[1].trim());
        item.peakListeners = Integer.parseInt(fields[2].trim());
        item.maxListeners = Integer.parseInt(fields[3].trim());
        item.uniqueListeners = Integer.parseInt(fields[4].trim());
        item.bitrate = Integer.parseInt(fields[5].trim());
        item.songTitle = (fields.length > 6) ? fields[6].trim() : "";
        return item;
    }

    @Override
    protected void onPostExecute(MediaItem mediaItem) {
        listener.onTrackHtmlFetched(mediaItem);
    }
}
