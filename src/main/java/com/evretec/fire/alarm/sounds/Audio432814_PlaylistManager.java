package com.evretec.fire.alarm.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists on one worker thread. It publishes its
 * progress both as a status in shared preferences and as local broadcasts.
 */
public class Audio432814_PlaylistManager extends IntentService {
    static final String PACKAGE_PREFIX = "com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.";
    /**
     * readStatus and saveStatus both use this preferences file, so the name must stay the same for
     * both.
     */
    static final String PREFS_NAME = "com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager";
    /**
     * Extras use this prefix, which differs from PACKAGE_PREFIX. Senders and receivers must use
     * these constants, not rebuilt strings.
     */
    static final String EXTRA_PREFIX = "com.evretec.fire.alarm.sounds.PlaylistManager.";

    static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String KEY_STATUS = "STATUS";
    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * This is static, so it is shared by every instance of the service and outlives onDestroy for
     * as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * The status is mirrored in shared preferences by setStatus, so the static is* helpers can
     * read it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * An IntentService must always have a constructor that calls the super
     * constructor. The string supplied to the super constructor is used to give
     * a name to the IntentService's background thread.
     */
    public Audio432814_PlaylistManager() {
        super("Audio432814_PlaylistManager");
    }

    /** Creates and returns an intent to load the file whose name is filename.
     * @param context the current context
     * @param filename the file to load
     * @return the intent to start for loading the file */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio432814_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                // Create loader and use it.
                loader.load(this, filename);
                // A cancelled load returns null without setting a status here. The caller picks
                // the broadcast.
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // Loader not cancelled and load was not unsuccessful.
                    long age = now - loader.timestamp;
                    // Note:  In theory, age should not be less than 0, but case that anyway.
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        // Reached when maxAge <= 0 (any age is accepted) or 0 <= age <= maxAge.
                        // For example, with maxAge 86400000 a file stamped 1000 ms before now has
                        // age 1000 and is accepted. A timestamp later than now gives a negative
                        // age and counts as stale.
                        result = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Older than max age:  return null
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } // else loading not done
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay first or the
                // code does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /** Returns the current status of loading, expanding, etc. the playlist.
     *
     * @param context the current context
     * @return the current status of loading, expanding, etc. the playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Read shared preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String status = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. Renaming a constant breaks reading a status saved under the old name.
                result = PlaylistStatus.valueOf(status);
            }
        }
        // ASSERT: result defaults to UNKNOWN, if prefs was null or did not have a status.
        return result;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Sets the current playlist to playlist.
     * @param playlist the new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist in the file whose name is filename.
     * @param playlist the playlist to save
     * @param filename the file to contain the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty arguments skip the save and report ERROR_SAVING.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel request or onDestroy now acts on this
            // save loader instead of any earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // ASSERT: playlist was null, or filename was null or empty, or an IOException occurred.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the stored preference must change together. Broadcasts read the field,
        // while readStatus reads the preference.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // ASSERT: filename is not null, and is not the empty string.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Write shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus last stored, so callers must set the error status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /** Returns the current playlist, or null if there is no current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true iff the playlist is currently being expanded.
     * @param context the current context
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Returns true iff the playlist is loading or being expanded, false otherwise.
     * @param context the current context
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /** Returns true iff the playlist is being saved or is being expanded.
     * @param context the current context
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Prepare to broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write to the file is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && ((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING)
                    || (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
                // If the loader is in the process of loading, then try to cancel it.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            // Cancel the expander if it is running.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads, saves, or expands a playlist.
     * The intent contains the operation to perform (LOAD, EXPAND, or SAVE) and,
     * for load and save, a file name and, for expansion, the resource ids of the track arrays.
     *
     * @param intent  The Intent describing the task to perform.
     * Look at the ACTION_ strings at the beginning of this class
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {   // intent should not be null, but cover all cases.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load the playlist in a background thread.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit (24 * 60 * 60 * 1000 = 86400000 ms).
                // createLoadIntent always sends 0, which means no age limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // See if filename is not null and not empty
                if ((filename != null) && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // This also counts cancellations of an expander left from an earlier request
                    // on this instance.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        // Loading or expansion has been cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The file was not found, was too old or could not be loaded.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    // Filename was null or empty.  Cannot load the playlist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so a load finishing on another path cannot change the
                // source in the middle of expansion.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                // Expand the current playlist in a background thread.
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test. savePlaylist then rejects it
                // with ERROR_SAVING.
                boolean saveAfter = ((! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();     // Needed to get the string arrays defined by resource id.
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            // Each id must name a string array resource. With a missing extra the
                            // id is 0, and getStringArray throws Resources.NotFoundException.
                            String[] filesRes = res.getStringArray(filesResId);
                            String[] titlesRes = res.getStringArray(titlesResId);
                            String[] descriptionsRes = res.getStringArray(descriptionsResId);
                            String[] trackTypesRes = res.getStringArray(trackTypesResId);
                            // Copy the settings of the playlist being expanded to the expander.
                            expander.timestamp = sourcePlaylist.timestamp;
                            expander.maxAge = sourcePlaylist.maxAge;
                            expander.filename = sourcePlaylist.filename;
                            expander.interruptible = sourcePlaylist.interruptible;
                            // The expanded playlist keeps the source playlist's timestamp, maxAge,
                            // filename and interruptible values copied above.
                            playlist = expander.expand(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
                        }
                    }
                }
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // The playlist could not be expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        } // else intent was null:  Do nothing.
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // ASSERT: playlist is not null
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist see
        // the expanded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // ASSERT: playlist is not null
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist see
        // the loaded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * All requests are handled on a single worker thread -- they may take as
     * long as necessary (and will not block the application's main loop), but
     * only one request will be processed at a time.
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     * @param flags Additional data about this start request. Currently either
     *              0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId A unique integer representing this specific request to
     *                start. Use with {@link #stopSelfResult(int)}.
     *
     * @return The return value indicates what semantics the system should
     * use for the service's current started state.  It may be one of the
     * constants associated with the {@link #START_CONTINUATION_MASK} bits.
     *
     * @see #START_STICKY_COMPATIBILITY
     * @see #START_STICKY
     * @see #START_NOT_STICKY
     * @see #START_REDELIVER_INTENT
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent runs requests one
            // at a time on a single worker thread. A queued cancel would only run after the load
            // or expansion it is meant to stop had already finished.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class sets this back to false, so every later LOAD or EXPAND
                // handled by this service instance reports a cancellation.
                cancelled = true;
                if (loader != null) {
                    // Cancellation has been requested for the loader.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf makes onDestroy run, which cancels any pending or running expander
                // again.
                stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent, which ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
