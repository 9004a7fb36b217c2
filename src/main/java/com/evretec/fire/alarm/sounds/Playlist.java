/*
 * Holds tracks and moves a current index over them. A caller gets a Playlist either from
 * PlaylistExpander.build, after setTracks or expand over the resource arrays, or from new
 * Playlist(loader, context) after PlaylistLoader.load. It then steps through the playlist with
 * advance and previous, whose results depend on repeatMode. PlaylistLoader.save and load carry the
 * stored fields through a JSON object in a private app file. The expander and the loader keep
 * volatile state so that a cancel written on the main thread is seen by the worker; Playlist
 * itself has no synchronization.
 */
package com.evretec.fire.alarm.sounds;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current position and the modes that decide what plays next.
 * A playlist is built from the track arrays by a {@link PlaylistExpander}, and saved to and loaded
 * from the app's files by a {@link PlaylistLoader}.
 */
public class Playlist {
    /** How the playlist came to be. */
    public enum Origin { MANUAL }

    /** The order in which tracks play. */
    public enum Order { SEQUENTIAL, SHUFFLE }

    /** What happens at the end of a track (ONE_TRACK) or of the list (ALL_TRACKS). */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: MANUAL is the next button, COMPLETED is a track that ended. */
    public enum Advance { MANUAL, COMPLETED }

    /**
     * isSamePlaylist compares only this id, so two playlists with equal ids count as the same even
     * if their tracks differ.
     */
    public String id;
    public String name;
    public Origin origin;
    public Order order;
    public RepeatMode repeatMode;
    /** The repeat mode the playlist was built with. */
    public RepeatMode initialRepeatMode;
    /** The asset folder of the tracks; null or "" is the assets root. */
    public String folder;
    /**
     * currentIndex indexes this list. Each constructor and build give a playlist its own list, but
     * the AudioItem objects in it are shared with the source.
     */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();
    /** The name of the activity class that shows the playlist. */
    public String className;
    public String sourceKey;
    public int sourceVersion;
    /** The index the playing service had when the screen adopted this playlist. */
    public int serviceIndex = -1;
    /**
     * After a load this is the time the file was saved, since toJson writes the save time rather
     * than this field; build copies the expander's value instead.
     */
    public long timestamp;
    /**
     * Saved and loaded with the playlist; nothing in this class reads it.
     */
    public long maxAge;
    public String filename;
    public boolean interruptible;

    /**
     * -1 means no current track. setCurrentIndex stores any value, and a value outside 0..size()-1
     * makes currentTrack return null and canControl return false.
     */
    private int currentIndex = -1;

    /**
     * Used only by build and fromJson, which fill in the fields themselves.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that loader has loaded. The current index starts at -1 (no track).
     * The context is not needed to build it; it is part of the signature the callers use.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Copies the loader's fields into this object rather than sharing the object, so later
        // changes here do not reach the loader's playlist; serviceIndex and currentIndex keep
        // their defaults.
        Playlist source = loader.playlist;
        id = source.id;
        name = source.name;
        origin = source.origin;
        order = source.order;
        repeatMode = source.repeatMode;
        initialRepeatMode = source.initialRepeatMode;
        folder = source.folder;
        // A new list over the same AudioItem objects: adding or removing tracks here leaves the
        // source's list alone, but edits to an item show in both.
        tracks = new ArrayList<AudioItem>(source.tracks);
        className = source.className;
        sourceKey = source.sourceKey;
        sourceVersion = source.sourceVersion;
        // After a load this is the time the file was written, which the age check relies on.
        timestamp = source.timestamp;
        maxAge = source.maxAge;
        filename = source.filename;
        interruptible = source.interruptible;
    }

    /**
     * Called before two playlists are compared field by field. The fields are plain values and
     * the tracks compare with AudioItem.equals, so nothing needs preparing: this does nothing.
     */
    public static void prepare() {
    }

    /**
     * Returns true when the track-types array names a remote track (URL or STREAM). Such a
     * playlist is expanded by the playlist manager; one of assets or files is built directly.
     */
    public static boolean isExpandable(Context context) {
        // Every entry must be the exact name of a TrackType constant, since Enum.valueOf throws
        // IllegalArgumentException on any other string. The first URL or STREAM entry ends the
        // scan; for example, if the second of three entries is URL, the third is never parsed.
        String[] types = context.getResources().getStringArray(R.array.Audio432814_track_types);
        for (String type : types) {
            TrackType trackType = TrackType.valueOf(type);
            if (trackType == TrackType.URL || trackType == TrackType.STREAM) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        // For an empty list no index is valid, so getTrack and uriAt return null for every index.
        return index >= 0 && index < tracks.size();
    }

    /** Returns the track at index, or null when the index is not valid. */
    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** Returns the current track, or null when there is none. */
    public AudioItem currentTrack() {
        return getTrack(currentIndex);
    }

    /** Returns the index of the current track, or -1 when there is none. */
    public int currentIndex() {
        return currentIndex;
    }

    /**
     * Stores the index as given, including -1 or an index out of range.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** Returns the URI of the track at index, or null when the index is not valid. */
    public String uriAt(int index) {
        AudioItem item = getTrack(index);
        return item == null ? null : item.uri;
    }

    /** Returns true when index is the current track. */
    public boolean canControl(int index) {
        // Both checks are needed: with currentIndex at -1, passing -1 would pass the equality test
        // alone.
        return isValidIndex(index) && index == currentIndex;
    }

    /** Returns true when other is the same playlist (same id), whatever its contents. */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two playlists without an id count as
        // the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Moves back one track. At the first track (or with none current) it wraps to the last one
     * with ALL_TRACKS; otherwise the index stays and this returns false.
     */
    public boolean previous() {
        // With 3 tracks and currentIndex 2 this gives 1; at 0 it falls through to the wrap below.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // This is also reached with currentIndex -1, so with ALL_TRACKS, previous from no current
        // track starts at the last one. The isEmpty check keeps an empty list from getting index
        // -1 with a true result.
        if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty()) {
            currentIndex = tracks.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Moves to the track to play next. With no current track it goes to the first. When a track
     * ended (COMPLETED), ONE_TRACK stays on it. Otherwise it goes to the next track; after the
     * last it wraps to the first only with ALL_TRACKS.
     *
     * @return false when there is nothing to play next; the index is then unchanged
     */
    public boolean advance(Advance how) {
        // From no current track, any repeat mode and either Advance go to index 0.
        if (currentIndex == -1) {
            if (tracks.isEmpty()) {
                return false;
            }
            currentIndex = 0;
            return true;
        }
        // ONE_TRACK does not hold a MANUAL advance, so the next button still moves on.
        if (how == Advance.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // The step is always +1 and order is not consulted. Example with 3 tracks at index 2:
        // ALL_TRACKS gives 0, while OFF, or ONE_TRACK with MANUAL, returns false and the index
        // stays 2.
        int next = currentIndex + 1;
        if (next >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions and track-type
     * names, one track a row). The screen sets the fields and builds; the playlist manager expands it
     * on its worker thread, where cancel() may be called from the main thread.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand starts and DONE after it finishes; cancel may set CANCELLED at any
         * point, and expand keeps it.
         */
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public String playlistId;
        public Origin origin;
        public Order order;
        public RepeatMode repeatMode;
        public String className;
        /** Written by the worker thread and read by the main thread, and the other way round. */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public long timestamp;
        public long maxAge;
        public String filename;
        public boolean interruptible;

        /**
         * Final, and set only by the two-argument constructor; the Context constructor leaves it
         * null, so build gives that playlist a null name.
         */
        private final String name;
        /**
         * This is the flag expand polls. It is kept apart from state because expand itself writes
         * state, and a cancel has to outlast that write.
         */
        private volatile boolean cancelled;
        /**
         * setTracks and expand replace this list rather than clear it, and build copies it.
         */
        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        /** An expander for the screen; the caller sets the fields. The context is not needed. */
        public PlaylistExpander(Context context) {
            // Leaves playlistId and name null; playlistId can be set afterwards, but name cannot.
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /** Makes the tracks one AudioItem a row of the arrays, in order. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the row count, so titles, descriptions and types need at least as many
            // entries, or makeTrack throws ArrayIndexOutOfBoundsException. setTracks ignores both
            // cancelled and state.
            tracks = new ArrayList<AudioItem>(files.length);
            for (int row = 0; row < files.length; row++) {
                tracks.add(makeTrack(row, files, titles, descriptions, types));
            }
        }

        /**
         * Builds the tracks from the arrays like setTracks, with the state RUNNING while it works
         * and DONE after. A cancel() stops it between rows and leaves the state CANCELLED.
         *
         * @return this expander, so the caller can build()
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the start returns at once, with state CANCELLED and the tracks
            // untouched.
            if (cancelled) {
                return this;
            }
            // If cancel lands between the check above and this write, RUNNING replaces CANCELLED;
            // the cancelled flag still stops the loop, and the check below puts CANCELLED back.
            state = ExpanderState.RUNNING;
            // A cancel during the loop leaves only the rows built before the flag was seen; for
            // example, a cancel seen after two of five rows leaves two tracks.
            tracks = new ArrayList<AudioItem>(files.length);
            for (int row = 0; row < files.length && !cancelled; row++) {
                tracks.add(makeTrack(row, files, titles, descriptions, types));
            }
            state = ExpanderState.DONE;
            // A cancel that came while running must not be overwritten by DONE.
            if (cancelled) {
                state = ExpanderState.CANCELLED;
            }
            return this;
        }

        private static AudioItem makeTrack(int row, String[] files, String[] titles, String[] descriptions,
                                           String[] types) {
            // Each types entry must be a TrackType constant name, or valueOf throws
            // IllegalArgumentException.
            return new AudioItem(files[row], titles[row], descriptions[row], TrackType.valueOf(types[row]));
        }

        /** Returns a playlist with this expander's fields and tracks and no current track. */
        public Playlist build() {
            // build does not set folder, sourceKey or sourceVersion, so they stay null, null and
            // 0.
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.origin = origin;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            // Both repeat fields start equal, so initialRepeatMode keeps the built mode if
            // repeatMode changes later.
            playlist.initialRepeatMode = repeatMode;
            // A copy, so a later setTracks or expand on this expander does not touch a playlist
            // already built.
            playlist.tracks = new ArrayList<AudioItem>(tracks);
            playlist.className = className;
            playlist.timestamp = timestamp;
            playlist.maxAge = maxAge;
            playlist.filename = filename;
            playlist.interruptible = interruptible;
            return playlist;
        }

        public void cancel() {
            // Both fields are volatile, so the worker running expand sees the flag at its next
            // row.
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and loads it back. The file carries the time it
     * was saved, which load puts in timestamp so the manager can judge its age.
     */
    public static class PlaylistLoader {
        /**
         * load and save set FAILED after an IOException or a JSONException and DONE after success;
         * load leaves a CANCELLED state in place.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Volatile: the playlist manager sets CANCELLED from the main thread while its worker loads. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (after load or save), in milliseconds since the epoch. */
        public long timestamp;

        /**
         * The playlist given to save, or the one load built, which the Playlist(PlaylistLoader,
         * Context) constructor copies. For a loader made with no arguments it stays null until a
         * load parses.
         */
        private Playlist playlist;

        /** A loader for load(). */
        public PlaylistLoader() {
        }

        /** A loader for save() of playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            // Cancelling means writing CANCELLED to state from outside; this class has no cancel
            // method.
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the playlist from the app's file name. A cancel before or during the read returns
         * without a playlist and leaves the state CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a saved playlist
         */
        public void load(Context context, String name) throws IOException {
            // Returning here leaves playlist as it was, which is null for a new loader.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                // openFileInput throws FileNotFoundException, an IOException, for a missing file,
                // so a missing file also ends in FAILED before the rethrow.
                String text = read(context, name);
                // Checked again after the read, the slow step, so a cancel during the read skips
                // parsing.
                if (isCancelled()) {
                    return;
                }
                // Malformed text, or a missing numeric, boolean or tracks key read by getInt,
                // getLong, getBoolean or getJSONArray, throws JSONException, which becomes an
                // IOException below. An unknown enum name throws IllegalArgumentException from
                // valueOf, which neither catch takes, so it reaches the caller with the state
                // still RUNNING.
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                // The same saved time also reaches playlist.timestamp through fromJson.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + name, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancel during parsing keeps CANCELLED even though playlist is already set.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /** Writes the playlist to the app's file name, stamped with the current time. */
        public void save(Context context, String name) throws IOException {
            // save does not check isCancelled and always writes.
            state = LoaderState.RUNNING;
            // One time value serves both the file and this loader's timestamp, so they agree; the
            // playlist's own timestamp field is left unchanged.
            long now = System.currentTimeMillis();
            FileOutputStream out = null;
            try {
                // The whole JSON text is built before the file is opened, so a JSONException
                // leaves any earlier file intact.
                byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of the same name.
                out = context.openFileOutput(name, Context.MODE_PRIVATE);
                out.write(bytes);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist: " + name, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            // Set only after the write and the close have succeeded.
            timestamp = now;
            state = LoaderState.DONE;
        }

        /**
         * Collects all the bytes and decodes them once at the end, so a multi-byte UTF-8 character
         * split across two 8 KB reads still decodes correctly.
         */
        private static String read(Context context, String name) throws IOException {
            FileInputStream in = context.openFileInput(name);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONObject json = new JSONObject();
            // put() with a null value leaves the key out; a missing key reads back as null.
            json.put("timestamp", savedAt);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("origin", nameOf(playlist.origin));
            json.put("order", nameOf(playlist.order));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("initialRepeatMode", nameOf(playlist.initialRepeatMode));
            json.put("folder", playlist.folder);
            json.put("className", playlist.className);
            json.put("sourceKey", playlist.sourceKey);
            // sourceVersion, maxAge and interruptible are primitives and always written. fromJson
            // depends on that, because getInt, getLong and getBoolean throw JSONException on a
            // missing key.
            json.put("sourceVersion", playlist.sourceVersion);
            json.put("maxAge", playlist.maxAge);
            json.put("filename", playlist.filename);
            json.put("interruptible", playlist.interruptible);
            // Each track stores seven keys. currentIndex and serviceIndex are not written, so a
            // loaded playlist starts with no current track.
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("description", item.description);
                // Stored by constant name, so fromJson can read the file only while that TrackType
                // constant keeps its name.
                track.put("trackType", nameOf(item.trackType));
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // The reverse of toJson: keys left out for null values come back as null through
            // string().
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            String origin = string(json, "origin");
            // Each enum goes through valueOf, which needs the exact constant name that nameOf
            // wrote.
            playlist.origin = origin == null ? null : Origin.valueOf(origin);
            String order = string(json, "order");
            playlist.order = order == null ? null : Order.valueOf(order);
            String repeatMode = string(json, "repeatMode");
            playlist.repeatMode = repeatMode == null ? null : RepeatMode.valueOf(repeatMode);
            String initialRepeatMode = string(json, "initialRepeatMode");
            playlist.initialRepeatMode = initialRepeatMode == null ? null : RepeatMode.valueOf(initialRepeatMode);
            playlist.folder = string(json, "folder");
            playlist.className = string(json, "className");
            playlist.sourceKey = string(json, "sourceKey");
            playlist.sourceVersion = json.getInt("sourceVersion");
            playlist.timestamp = json.getLong("timestamp");
            playlist.maxAge = json.getLong("maxAge");
            playlist.filename = string(json, "filename");
            playlist.interruptible = json.getBoolean("interruptible");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String type = string(track, "trackType");
                // uri, title, description and type go through the constructor, and artist, album
                // and year are set after it, together matching the seven keys toJson writes.
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), type == null ? null : TrackType.valueOf(type));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                // Tracks come back in array order, which is the order they had when saved.
                playlist.tracks.add(item);
            }
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            // null stays null, so toJson drops the key and fromJson reads it back as null.
            return value == null ? null : value.name();
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key as well as for an explicit JSON null, so both give
            // null instead of getString throwing JSONException on a missing key.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
