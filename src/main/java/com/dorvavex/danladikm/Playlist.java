/*
 * Holds a screen's tracks and a current index, and moves that index through either the natural
 * order or a stored shuffle order under the repeat rules. PlaylistExpander builds a Playlist from
 * parallel resource arrays and swaps each M3U entry for the tracks it lists. toJson and
 * PlaylistFile save a playlist as UTF-8 JSON, and the JSON constructor reads it back. Both helpers
 * keep a volatile state so that another thread can cancel them, and they check it between steps.
 */
package com.dorvavex.danladikm;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The tracks of a screen, the current one, and the order they play in. */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum Type { AUTOMATIC }

    /**
     * Shared by every playlist and created once by prepare(), which shuffle() calls first.
     */
    private static Random random;

    public String id;
    public String title;
    public String folder;
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Type type = Type.AUTOMATIC;
    public PlaylistExpander.TrackSource source;
    public List<AudioItem> tracks = new ArrayList<>();
    /**
     * Track indexes in play order for SHUFFLE mode; rebuilt when missing or when its size no
     * longer matches tracks.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    public int position;
    public String metadata;
    public int flags;
    public Bundle extras;
    /**
     * A value of -1 means no current track; getItem turns any out-of-range index into null.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that a playlist file holds. */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            title = json.optString("title", null);
            folder = json.optString("folder", null);
            activityClassName = json.optString("activityClassName", null);
            // These keys are required: a missing key throws JSONException and an unknown enum name
            // throws IllegalArgumentException, and both become an IOException below.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            type = Type.valueOf(json.getString("type"));
            if (json.has("source")) {
                source = PlaylistExpander.TrackSource.valueOf(json.getString("source"));
            }
            playerState = AudioService.State.valueOf(json.getString("playerState"));
            JSONArray items = json.getJSONArray("tracks");
            for (int n = 0; n < items.length(); n++) {
                JSONObject t = items.getJSONObject(n);
                // Fields that toJson left out because they were null read back as null through
                // optString.
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                        t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                tracks.add(item);
            }
            // position, metadata, flags, extras and the shuffle order are not in the file, so they
            // keep their defaults here.
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /** Makes ready what every playlist shares: the random source of shuffle orders. */
    static synchronized void prepare() {
        // synchronized so that two threads cannot both create the shared Random.
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether the app's resource playlist holds an entry that expands into a list of tracks. */
    static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio457527_track_types);
        // True when the track-type array names M3U at least once.
        return Arrays.asList(types).contains(AudioItem.Type.M3U.name());
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Also false when the current index is -1 or past the end, even if index equals it.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Another playlist object is the same playlist when it has the same id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists without ids count as the same, because ObjectHelper treats two nulls as
        // equal.
        return other != null && ObjectHelper.equal(id, other.id);
    }

    /** A new random order of all tracks, the current one first. */
    public void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int n = 0; n < tracks.size(); n++) {
            order.add(n);
        }
        Collections.shuffle(order, random);
        // Example: four tracks with current 2; a shuffle of [3, 0, 2, 1] loses the value 2 and
        // gets it back in front as [2, 3, 0, 1], so the current track stays first.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value rather than the element at that
            // position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> getOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size mismatch means tracks changed since the last shuffle, so a fresh order is
            // made.
            if (shuffleOrder == null || shuffleOrder.size() != tracks.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt as 0..count-1 on each call and never stored.
        List<Integer> order = new ArrayList<>();
        for (int n = 0; n < tracks.size(); n++) {
            order.add(n);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At a track's end one track repeats, and after the
     * last track the list wraps only with all tracks repeating; false means playback ends there.
     * The user's next always wraps.
     */
    public boolean next(AdvanceReason reason) {
        int count = tracks.size();
        if (count == 0) {
            return false;
        }
        // One-track repeat holds only at a track's end and keeps the same index; a manual next
        // still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = getOrder();
        // A current index not found in the order gives -1 + 1 = 0, so play starts from the first
        // track in order. Example: order [2, 0, 1] with current 1 gives pos 3, which wraps to 0
        // and track 2 unless the track ended with repeat off.
        int pos = order.indexOf(currentIndex) + 1;
        if (pos >= count) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            pos = 0;
        }
        currentIndex = order.get(pos);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public boolean previous() {
        int count = tracks.size();
        if (count == 0) {
            return false;
        }
        List<Integer> order = getOrder();
        // A current index not found gives -2 and the first track gives -1; both wrap to the last
        // track in order. Repeat mode is not consulted here.
        int pos = order.indexOf(currentIndex) - 1;
        if (pos < 0) {
            pos = count - 1;
        }
        currentIndex = order.get(pos);
        return true;
    }

    /**
     * Android's JSONObject drops a key whose value is null, so unset strings are simply absent
     * from the file.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("activityClassName", activityClassName);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("type", type.name());
        if (source != null) {
            json.put("source", source.name());
        }
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            JSONObject t = new JSONObject();
            t.put("uri", item.uri);
            t.put("title", item.title);
            t.put("description", item.description);
            t.put("album", item.album);
            t.put("artist", item.artist);
            t.put("year", item.year);
            t.put("type", item.type.name());
            items.put(t);
        }
        json.put("tracks", items);
        return json;
    }

    /** A playlist saved as JSON in the app's files folder; its timestamp is the file's. */
    public static class PlaylistFile {
        public enum State { NOT_STARTED, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED state set from another thread is seen by read().
         */
        public volatile State state = State.NOT_STARTED;
        public long timestampMillis;
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream dos) throws IOException {
            // Writes the JSON as UTF-8 bytes, matching the UTF-8 decoding in readAll.
            dos.write(json.toString().getBytes("UTF-8"));
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void read(Context context, String name) throws IOException {
            state = State.READING;
            File file = context.getFileStreamPath(name);
            String text;
            // openFileInput throws FileNotFoundException here, which leaves state at READING.
            InputStream in = context.openFileInput(name);
            try {
                text = readAll(in);
            } finally {
                in.close();
            }
            // A cancel during the read leaves state CANCELLED and json unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + name, e);
            }
            // The timestamp is the file's modification time, taken only on success.
            timestampMillis = file.lastModified();
            state = State.READ;
        }
    }

    /**
     * Builds a playlist from the resource arrays. expand() also replaces each M3U entry, an asset
     * or an address, with the tracks it lists.
     */
    public static class PlaylistExpander {
        public enum TrackSource { RESOURCES }

        public enum State { NOT_STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        public String id;
        public String title;
        public String activityClassName;
        public TrackSource trackSource;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int position;
        public String metadata;
        public int flags;
        public Bundle extras;
        /**
         * volatile so that cancel() from another thread is seen between items in expand().
         */
        public volatile State state = State.NOT_STARTED;
        private final Context context;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        public PlaylistExpander(Context context, String id, String title) {
            this(context);
            this.id = id;
            this.title = title;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            // All four arrays must be at least as long as files; an unknown type name throws
            // IllegalArgumentException out of expand, which catches only IOException.
            for (int n = 0; n < files.length; n++) {
                tracks.add(new AudioItem(files[n], titles[n], descriptions[n], AudioItem.Type.valueOf(types[n])));
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cancelled before starting: tracks stay as they were and nothing is read.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            setTracks(files, titles, descriptions, types);
            List<AudioItem> expanded = new ArrayList<>();
            try {
                for (AudioItem item : tracks) {
                    if (item.type == AudioItem.Type.M3U) {
                        // One M3U entry can become many tracks; an IOException from any list fails
                        // the whole expansion.
                        expanded.addAll(readM3u(item));
                    } else {
                        expanded.add(item);
                    }
                    // Checked after each entry; on cancel, tracks keep the unexpanded entries that
                    // setTracks stored.
                    if (isCancelled()) {
                        return this;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = State.FAILED;
                return this;
            }
            // tracks is replaced only once every entry has succeeded.
            tracks.clear();
            tracks.addAll(expanded);
            state = State.FINISHED;
            return this;
        }

        /** The tracks an M3U list names, titled by its #EXTINF lines, relative to the list. */
        private List<AudioItem> readM3u(AudioItem list) throws IOException {
            String text;
            InputStream in;
            if (list.isRemote()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(list.uri).openConnection();
                in = connection.getInputStream();
            } else {
                in = context.getAssets().open(list.uri);
            }
            try {
                text = readAll(in);
            } finally {
                in.close();
            }
            List<AudioItem> items = new ArrayList<>();
            String itemTitle = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                // Example: '#EXTINF:123,Artist - Song' sets the title 'Artist - Song' for the next
                // address line only; other lines starting with # are ignored.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    itemTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Remote lists resolve each line against the list's own URL, so a bare file
                    // name lands in the list's folder; asset lists keep the line as written.
                    String uri = list.isRemote() ? new URL(new URL(list.uri), line).toString() : line;
                    // Without a title, the name is the text after the last '/', such as 'b.mp3'.
                    String name = (itemTitle != null) ? itemTitle : uri.substring(uri.lastIndexOf('/') + 1);
                    items.add(new AudioItem(uri, name, list.description, AudioItem.Type.AUDIO));
                    itemTitle = null;
                }
            }
            return items;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The playlist, or null when expanding failed. */
        public Playlist build() {
            // A cancelled or unfinished expander still builds, from whatever tracks it holds.
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.activityClassName = activityClassName;
            playlist.source = trackSource;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.position = position;
            playlist.metadata = metadata;
            playlist.flags = flags;
            // The same Bundle object is handed over, not a copy; currentIndex stays -1 and the
            // player state stays Stopped.
            playlist.extras = extras;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Reads the stream to its end into memory and decodes it as UTF-8.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
