/*
 * Plays tracks in a service, with one MediaPlayer at a time. Start intents carry the commands. A
 * PLAY for a playlist not yet held waits in pendingPlaylistId until the playlist manager hands the
 * loaded playlist over through the static hooks, which post it to the main thread. play builds the
 * player and prepares it asynchronously, and onPrepared, onCompletion and onError go on from
 * there. setState is where every state change is made and broadcast, and bound clients read the
 * state through the getters.
 */
package com.evretec.fire.alarm.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind it for its state and drive it
 * with the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; every change of state is sent as a local
 * broadcast. Assets are read from the playlist's folder, files from their path, and URL and
 * stream tracks from their address.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String PREFIX = "com.evretec.fire.alarm.sounds.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The state sent as the STATE extra of STATE_CHANGED. */
    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * The running instance, for the playlist manager's static hooks. Weak, so a destroyed service
     * is not kept.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    /** Set by clients (1 = podcast); kept for them. */
    public int playbackMode;
    /** The player of the current track; null while stopped. */
    MediaPlayer player;

    /**
     * Bound to the main looper, so hand-overs from other threads run on the same thread as the
     * start commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** Set by clients; the screen keeps it off in this build, so nothing starts on its own. */
    private boolean autoPlay;
    private AudioItem currentItem;
    /**
     * -1 while stopped; it is compared with the requested index to decide between resuming and
     * restarting.
     */
    private int playingIndex = -1;
    private State state = State.STOPPED;
    private int playerType;
    /** The playlist a PLAY request waits for, and the track it asked for. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = new WeakReference<AudioService>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind or start may update playerType, which goes out with every state broadcast.
        // Without the extra it keeps its value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // With no playlist id, the request is for the playlist already held. With neither an
            // id nor a held playlist, it is ignored.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held here: ask the manager to load it, and play once
                // onPlaylistLoaded hands it over.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // Without a load intent the request still waits, for a hand-over with this id from
                // elsewhere.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the wait, so a later hand-over of this
                        // playlist is ignored.
                        pendingPlaylistId = null;
                    }
                }
            } else if (playlist != null) {
                playIndex(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses. During PREPARING the request is dropped, and the track
            // starts once it is prepared.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The new current track starts only when the playlist reports a move; otherwise
            // nothing changes. A skip passes MANUAL, while onCompletion passes COMPLETED.
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                play(playlist.currentIndex());
            }
        }

        // With START_NOT_STICKY the service is not recreated after its process is killed until a
        // new start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released first, so nothing keeps playing once the service is gone.
        release();

        // Cleared only if it still points at this instance, so a newer instance is not lost when
        // an older one is destroyed.
        if (runningService.get() == this) {
            runningService.clear();
        }

        super.onDestroy();
    }

    /** Hands a playlist the manager has loaded to the running service (from any thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Hands a playlist the manager has expanded to the running service (from any thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        // When no service is running, the playlist is not kept anywhere.
        final AudioService service = runningService.get();

        if (service != null) {
            // Posted to the main thread, where all of the service's playlist and player state is
            // used.
            service.handler.post(new Runnable() {
                @Override public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /** A service waiting for this playlist takes it and plays the requested track. */
    private void takePlaylist(Playlist loaded) {
        // A playlist that no request waits for, or one with another id, is ignored, so a hand-over
        // does not replace the playlist in use.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            playIndex(pendingIndex);
        }
    }

    /**
     * Plays the track at index; an invalid index means the playlist's current track, else the
     * first. The paused track resumes instead of starting again.
     */
    private void playIndex(int index) {
        // For example, index -1 with the playlist's current index at 3 plays track 3. With no
        // valid current index, it falls back to 0, and an empty playlist plays nothing.
        if (!playlist.isValidIndex(index)) {
            index = playlist.currentIndex();
        }

        if (!playlist.isValidIndex(index)) {
            index = 0;
        }

        if (playlist.isValidIndex(index)) {
            // Resumes only when this same index is paused. Any other index, or one asked for after
            // a stop, starts from the beginning.
            if (state == State.PAUSED && index == playingIndex) {
                player.start();
                setState(State.PLAYING);
            } else {
                play(index);
            }
        }
    }

    /** Starts the track at a valid index from its beginning. */
    private void play(int index) {
        AudioItem item = playlist.getTrack(index);
        // The old player is released first, so its callbacks can no longer fire for the new track.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        playingIndex = index;

        // Sent before preparation, so clients can show the new track while the state is PREPARING.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "sounds" with uri "bell.mp3" opens "sounds/bell.mp3"; with
                // no folder, the uri itself is opened.
                String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once the player has been given its source.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }

            // Returns at once; onPrepared then starts the track, or onError reports the failure.
            player.prepareAsync();
            setState(State.PREPARING);
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.PLAYING);
    }

    /** Follows the repeat mode: the playlist says what comes next, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist reports no next track, playback stops and the service ends itself.
        if (playlist.advance(Playlist.Advance.COMPLETED)) {
            play(playlist.currentIndex());
        } else {
            stopPlayback();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /** Stops and reports that the current track cannot be played. */
    private void fail() {
        // Read before stopPlayback. play sets currentItem before anything can fail, so it is set
        // here.
        String title = currentItem.title;
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
        broadcast(intent);
    }

    private void stopPlayback() {
        release();
        // Reset so that a later PLAY for the same index starts over instead of resuming.
        playingIndex = -1;
        setState(State.STOPPED);
    }

    private void release() {
        if (player != null) {
            player.release();
            // Cleared so the player is not used again. PLAYING and PAUSED are only reached with a
            // player in place.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player or any pending request. The stored
        // repeatMode is not copied onto it.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The track playing, paused or last stopped; null when none or after clearQueue. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The playlist index of the playing or paused track, -1 when stopped. */
    public int getPlayingIndex() {
        return playingIndex;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /** Playing, or preparing to play. */
    public boolean isActive() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isStream();
    }

    /** The position in the current track in ms, -1 when none is playing or paused. */
    public int getCurrentPosition() {
        // player is only asked in PLAYING and PAUSED, the states that have one.
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Sets the mode here and on the playlist, whose advance follows it when a track ends. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A held playlist's own mode comes first. The field holds the last mode set, for when
        // there is no playlist.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.Order getOrder() {
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** Stops playback and forgets the current track. */
    public void clearQueue() {
        stopPlayback();
        // Cleared after stopPlayback, so hasTrack and getTrackTitle then report no track.
        currentItem = null;
    }
}
