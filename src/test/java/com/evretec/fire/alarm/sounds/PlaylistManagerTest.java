/*
 * Drives Audio432814_PlaylistManager directly. Each test calls onHandleIntent on the test thread
 * and collects the local broadcasts it sends, through a receiver registered with the same filter
 * as the screen's. The current playlist is shared static state, set and read with
 * setCurrentPlaylist and getCurrentPlaylist. The request status lives in shared preferences and is
 * read back with readStatus. The tests cover save and load round trips, load failures by age and
 * content, expansion from resource arrays, cancellation, the status values, and Playlist's advance
 * and previous under each repeat mode.
 */
package com.evretec.fire.alarm.sounds;

import static com.evretec.fire.alarm.sounds.Audio432814_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist manager driven by the intents the screen sends, and the playlist's moves. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the file the manager saves in the app's files directory; every request carries it as
     * EXTRA_FILENAME.
     */
    private static final String FILE = "Audio432814_playlist.json";
    /**
     * Playlist id for the playlists built here; loads and expansions must broadcast it back.
     */
    private static final String ID = "Audio432814/playlist_0";

    private Application context;
    private Audio432814_PlaylistManager manager;
    /**
     * Filled by receiver. handle clears it before each request and returns a copy.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears the static current playlist, which would otherwise carry over from an earlier
        // test.
        setCurrentPlaylist(null);
        // The LocalBroadcastManager singleton outlives a test, with the receivers of screens that
        // earlier tests left open.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static instance set to null, the next getInstance call builds a fresh manager
        // with no receivers registered.
        instance.set(null, null);
        // The same filter as the screen's PlaylistManagerReceiver.
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_SAVED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(BROADCAST_ERROR);
        // Adding the default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // create() runs the service's onCreate but starts no request; the tests feed requests
        // through handle.
        manager = Robolectric.buildService(Audio432814_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        // Unregistering keeps this receiver from staying inside the singleton after the test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Runs one request on the manager as its worker would and returns the broadcasts it sent. */
    private List<Intent> handle(Intent request) {
        broadcasts.clear();
        // Called directly on the test thread instead of the manager's worker, so the request has
        // fully finished before the looper is idled.
        manager.onHandleIntent(request);
        // LocalBroadcastManager delivers sendBroadcast on the main looper, so idling it is what
        // runs receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so clearing broadcasts for a later request does not change this result.
        return new ArrayList<Intent>(broadcasts);
    }

    private Intent request(String action) {
        return new Intent(action, null, context, Audio432814_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
    }

    private Intent load(long maxAge) {
        return request(ACTION_LOAD).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private String[] array(int id) {
        return context.getResources().getStringArray(id);
    }

    /** The playlist the screen builds from the track arrays when it needs no expansion. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // These values match the screen's, so a save and a load compare the same fields the screen
        // would.
        expander.playlistId = ID;
        expander.origin = Playlist.Origin.MANUAL;
        expander.order = Playlist.Order.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.className = Audio432814.class.getName();
        expander.setTracks(array(R.array.Audio432814_track_files), array(R.array.Audio432814_track_titles),
                array(R.array.Audio432814_track_descriptions), array(R.array.Audio432814_track_types));
        return expander.build();
    }

    @Test
    public void savedPlaylistLoadsBackWithEveryComparedField() {
        Playlist saved = screenPlaylist();
        // These values differ from what the expander built, so the round trip proves each one is
        // saved rather than rebuilt.
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.folder = "sounds";
        saved.sourceKey = "key";
        saved.sourceVersion = 3;
        // A URL track with artist, album and year covers fields that the array-built tracks do not
        // set.
        AudioItem remote = new AudioItem("http://127.0.0.1/bell.mp3", "Bell", "A bell", TrackType.URL);
        remote.artist = "Band";
        remote.album = "Alarms";
        remote.year = "1999";
        saved.tracks.add(remote);
        setCurrentPlaylist(saved);

        List<Intent> out = handle(request(ACTION_SAVE));
        assertEquals(BROADCAST_PLAYLIST_SAVED, out.get(0).getAction());
        assertTrue(new File(context.getFilesDir(), FILE).isFile());
        assertEquals(PlaylistStatus.SAVED, readStatus(context));

        setCurrentPlaylist(null);
        // 86400000 ms is one day, far more than the few milliseconds since the save, so the file
        // counts as fresh.
        out = handle(load(86400000L));
        assertEquals(BROADCAST_PLAYLIST_LOADED, out.get(0).getAction());
        assertEquals(ID, out.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(context));
        Playlist loaded = getCurrentPlaylist();
        // The fields the screen's adoptPlaylist compares.
        assertEquals(saved.origin, loaded.origin);
        assertEquals(saved.id, loaded.id);
        // The expander's repeat mode comes back as initialRepeatMode, while the mode changed after
        // building comes back as repeatMode.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.initialRepeatMode);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.order, loaded.order);
        assertEquals(saved.sourceKey, loaded.sourceKey);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(3, loaded.sourceVersion);
        assertEquals(saved.tracks, loaded.tracks);
        assertEquals(saved.className, loaded.className);
        // A loaded playlist starts with no current track, so its index is -1.
        assertEquals(-1, loaded.currentIndex());

        // A track also travels in intents and saved state with every field.
        Parcel parcel = Parcel.obtain();
        // The last track is the remote one added above.
        parcel.writeParcelable(loaded.getTrack(loaded.size() - 1), 0);
        parcel.setDataPosition(0);
        assertEquals(remote, parcel.readParcelable(AudioItem.class.getClassLoader()));
        parcel.recycle();
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        // Nothing has been saved in this test yet, so the load reports NOT_FOUND.
        Intent out = handle(load(86400000L)).get(0);
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, out.getAction());
        assertEquals("NOT_FOUND", out.getStringExtra(EXTRA_STATUS));

        setCurrentPlaylist(screenPlaylist());
        handle(request(ACTION_SAVE));
        setCurrentPlaylist(null);
        // Sleeping 30 ms makes the file older than the 10 ms limit below. The load therefore
        // reports STALE and leaves no current playlist.
        Thread.sleep(30);
        out = handle(load(10L)).get(0);
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, out.getAction());
        assertEquals("STALE", out.getStringExtra(EXTRA_STATUS));
        assertEquals(null, getCurrentPlaylist());
        // createLoadIntent (the cache's autoplay path) sends 0: any age is accepted.
        assertEquals(BROADCAST_PLAYLIST_LOADED, handle(createLoadIntent(context, FILE)).get(0).getAction());

        // Overwrites the saved file with text that is not a playlist. With max age 0 only the
        // content can make the load fail.
        FileOutputStream file = context.openFileOutput(FILE, Context.MODE_PRIVATE);
        file.write("not a playlist".getBytes("UTF-8"));
        file.close();
        out = handle(load(0L)).get(0);
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, out.getAction());
        assertEquals("ERROR_LOADING", out.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandBuildsTheArraysAndSavesThem() {
        // The shipped sounds are assets, so the screen builds them itself; EXPAND serves a refresh.
        assertFalse(Playlist.isExpandable(context));
        // As the screen's expandPlaylist: an empty playlist to expand, then the arrays' ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = ID;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        setCurrentPlaylist(expander.build());
        // EXTRA_SAVE_AFTER_EXPANDING makes the manager save once expansion is done, which accounts
        // for the second broadcast.
        Intent expand = request(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio432814_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio432814_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio432814_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio432814_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        List<Intent> out = handle(expand);
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, out.get(0).getAction());
        assertEquals(ID, out.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        // The order is fixed: the expanded broadcast comes first, then saved.
        assertEquals(BROADCAST_PLAYLIST_SAVED, out.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(context));
        Playlist expanded = getCurrentPlaylist();
        String[] files = array(R.array.Audio432814_track_files);
        String[] titles = array(R.array.Audio432814_track_titles);
        String[] descriptions = array(R.array.Audio432814_track_descriptions);
        String[] types = array(R.array.Audio432814_track_types);
        assertTrue(files.length > 0);
        assertEquals(files.length, expanded.size());
        // Each row of the four arrays becomes one AudioItem at the same index, with its type
        // string parsed by TrackType.valueOf.
        for (int row = 0; row < files.length; row++) {
            assertEquals(new AudioItem(files[row], titles[row], descriptions[row], TrackType.valueOf(types[row])),
                    expanded.getTrack(row));
        }

        setCurrentPlaylist(null);
        // Loading the file just written, with no age limit, must give back the same tracks,
        // proving the save wrote the expanded list.
        handle(load(0L));
        assertEquals(expanded.tracks, getCurrentPlaylist().tracks);

        // With no playlist to expand the manager reports an error.
        setCurrentPlaylist(null);
        Intent error = handle(expand).get(0);
        assertEquals(BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelMakesLaterRequestsReportCancelled() {
        setCurrentPlaylist(screenPlaylist());
        handle(request(ACTION_SAVE));
        // Cancel is delivered through onStartCommand rather than handle. Every request handled
        // after it reports a cancelled status instead of running.
        manager.onStartCommand(request(ACTION_CANCEL), 0, 1);

        Intent out = handle(load(0L)).get(0);
        assertEquals(BROADCAST_ERROR, out.getAction());
        assertEquals("CANCELLED_LOADING", out.getStringExtra(EXTRA_STATUS));
        // This expand request carries no array ids, yet it reports CANCELLED_EXPANDING rather than
        // ERROR_EXPANDING.
        out = handle(request(ACTION_EXPAND)).get(0);
        assertEquals("CANCELLED_EXPANDING", out.getStringExtra(EXTRA_STATUS));

        // An expander cancelled from the main thread builds no tracks and says so.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Sounds");
        expander.cancel();
        String[] row = {"a.mp3"};
        // Because it was cancelled before expand, the expander ends in CANCELLED and builds an
        // empty playlist from a one-row input.
        expander.expand(row, row, row, new String[] {"ASSET"});
        assertEquals(Playlist.PlaylistExpander.ExpanderState.CANCELLED, expander.state);
        assertEquals(0, expander.build().size());
    }

    @Test
    public void statusInPreferencesTellsTheScreenWhatIsInProgress() {
        // Writes each status name under KEY_STATUS and checks that readStatus parses it back. Only
        // LOADING and EXPANDING count as in progress.
        for (PlaylistStatus status : PlaylistStatus.values()) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_STATUS, status.name()).commit();
            assertEquals(status, readStatus(context));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    isLoadingOrExpanding(context));
        }
        // A finished request replaces an in-progress status.
        handle(load(0L));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(context));
        assertFalse(isLoadingOrExpanding(context));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Sounds");
        String[] names = {"a.mp3", "b.mp3", "c.mp3"};
        expander.setTracks(names, names, names, new String[] {"ASSET", "ASSET", "ASSET"});
        Playlist p = expander.build();

        // Under OFF a new playlist starts at -1. The first completed advance moves to 0, and
        // previous at index 0 returns false.
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(p.advance(Playlist.Advance.COMPLETED));
        assertEquals(0, p.currentIndex());
        assertFalse(p.previous());
        assertTrue(p.advance(Playlist.Advance.COMPLETED));
        assertEquals(1, p.currentIndex());
        // At the last index, OFF refuses both a completed and a manual advance, and the index
        // stays at 2.
        p.setCurrentIndex(2);
        assertFalse(p.advance(Playlist.Advance.COMPLETED));
        assertFalse(p.advance(Playlist.Advance.MANUAL));
        assertEquals(2, p.currentIndex());

        // Under ONE_TRACK a completed sound keeps the same index, while a manual advance from the
        // last track still stops at the end.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.Advance.COMPLETED));
        assertEquals(2, p.currentIndex());
        assertFalse(p.advance(Playlist.Advance.MANUAL));
        // From index 0, a manual advance under ONE_TRACK moves on to 1 as usual.
        p.setCurrentIndex(0);
        assertTrue(p.advance(Playlist.Advance.MANUAL));
        assertEquals(1, p.currentIndex());

        // ALL_TRACKS wraps both ways: 2 to 0 on completion, 0 back to 2 with previous, and 2 to 0
        // again on a manual advance.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.Advance.COMPLETED));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());
        assertTrue(p.advance(Playlist.Advance.MANUAL));
        assertEquals(0, p.currentIndex());

        // An empty playlist cannot move even with wrap-around on, and its index stays -1.
        Playlist empty = new Playlist.PlaylistExpander(ID, "Sounds").build();
        empty.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertFalse(empty.advance(Playlist.Advance.MANUAL));
        assertFalse(empty.previous());
        assertEquals(-1, empty.currentIndex());
    }
}
