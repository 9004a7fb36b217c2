/*
 * Tests playback through the screen against a single SoundboardService instance. setUp gives every
 * media source a fake length of SOUND_MS, builds the service, routes the activity's bind to it and
 * opens the screen. The helpers tap rows, click views or pick menu items, then call run(), which
 * drains the main looper and replays recorded service starts into onStartCommand until none
 * remain. soundEnds advances the fake clock by one whole sound so that completion fires. The
 * assertions read the service's player, index and repeat mode directly.
 */
package com.evretec.fire.alarm.sounds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback, transport and repeat from the screen. Robolectric records the screen's startService
 * intents instead of delivering them, and answers its bindService with the binder registered for
 * the component; so one real SoundboardService is created, its own onBind binder is registered for
 * the screen's bind, and run() hands every intent the app started to that service's
 * onStartCommand, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Length in milliseconds that every fake media source reports; soundEnds advances the looper
     * by exactly this much.
     */
    private static final int SOUND_MS = 3000;

    private Application app;
    private SoundboardService service;
    private ActivityController<Audio432814> screen;
    private Audio432814 activity;
    /**
     * Incremented for each delivered intent, so every start handed to onStartCommand gets its own
     * id, starting at 1.
     */
    private int startId;

    @Before
    public void setUp() {
        // The shadow player needs media info for each data source before it can prepare. Here
        // every source lasts SOUND_MS, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // Registers the service's own binder, so the activity's bindService connects to this
        // instance and not to a separately created one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                service.onBind(new Intent(app, SoundboardService.class)));
        // The screen is opened only after the binder is registered, so its bind reaches this
        // service.
        open();
    }

    private void open() {
        // setup() takes the activity through create, start and resume; run() then delivers any
        // service starts the screen issued while starting.
        screen = Robolectric.buildActivity(Audio432814.class).setup();
        activity = screen.get();
        run();
    }

    /** Runs the main looper and delivers the started intents meant for the audio service. */
    private void run() {
        // The looper is idled again after each intent, because handling one intent can post work
        // that starts further services. The loop ends only when no recorded start is left.
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts meant for other components, such as the playlist manager, are removed from
            // the queue but not delivered.
            if (SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private void tap(int row) {
        // Scrolling first makes the row bound. findViewHolderForAdapterPosition returns null for a
        // position with no view, and the click would then throw.
        list().scrollToPosition(row);
        shadowOf(getMainLooper()).idle();
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private void pick(int id) {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    /** The options menu item as the toolbar shows it after the menu is prepared again. */
    private MenuItem menuItem(int id) {
        // Invalidating the menu and idling for 50 ms lets the menu be prepared again, so its
        // checked state reflects the current repeat mode.
        activity.supportInvalidateOptionsMenu();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Lets the sound that plays reach its end. */
    private void soundEnds() {
        // Advancing the clock by SOUND_MS lets the shadow player reach its end, or any error
        // scheduled earlier; run() then delivers the starts this triggers.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SOUND_MS));
        run();
    }

    private void assertPlaying(int row) {
        assertTrue(service.player.isPlaying());
        assertEquals(row, service.getPlayingIndex());
    }

    private void assertStopped() {
        // A null player is the stopped state: the service drops its player when playback stops.
        assertNull(service.player);
        assertFalse(service.isActive());
    }

    @Test
    public void tapOnARowPlaysThatSoundAndTheListRedraws() {
        // A one-element array, so the anonymous observer can increment the count.
        final int[] redraws = {0};
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                redraws[0]++;
            }
        });

        tap(1);

        assertPlaying(1);
        // The playing item's uri must equal entry 1 of the track files array, so row positions map
        // straight onto that array.
        assertEquals(activity.getResources().getStringArray(R.array.Audio432814_track_files)[1],
                service.getCurrentItem().uri);
        assertTrue(redraws[0] > 0);
    }

    @Test
    public void aSoundThatCannotPlayStopsAndShowsTheErrorAsTitle() {
        // Replaces setUp's provider so that every source reports an error 100 ms in; soundEnds
        // then covers that moment.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0);
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });

        tap(2);
        soundEnds(); // it breaks off at 100 ms

        assertStopped();
        String title = activity.getResources().getStringArray(R.array.Audio432814_track_titles)[2];
        assertEquals(activity.getString(R.string.unable_to_play, title),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void transportButtonsMenuStopAndLeavingTheScreenActOnPlayback() {
        tap(0);
        MediaPlayer player = service.player;
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertFalse(player.isPlaying());
        click(R.id.play);
        // assertSame shows that play after pause resumed the same MediaPlayer and did not create a
        // new one.
        assertSame(player, service.player); // resumed, not started again
        assertPlaying(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
        click(R.id.stop);
        assertStopped();

        tap(1);
        pick(R.id.stop);
        assertStopped();

        tap(1);
        // Pausing the screen on its own must stop playback; run() delivers the intents that the
        // pause issued.
        screen.pause();
        run();
        assertStopped();
    }

    @Test
    public void repeatButtonCyclesWithToastsAndTheModeOutlivesTheScreen() {
        // The three arrays are indexed by click number. Click n must show toasts[n], set modes[n]
        // and check checked[n], so the cycle runs one track, all tracks, off.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};

        for (int tap = 0; tap < 3; tap++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[tap]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[tap], service.getRepeatMode());
            assertTrue(menuItem(checked[tap]).isChecked());
        }

        pick(R.id.repeat_mode_all);
        // The screen is destroyed and opened again while the service lives on. The new screen's
        // menu must show ALL as checked, and the service must keep the mode.
        screen.pause().stop().destroy();
        open();

        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void atASoundsEndTheRepeatModeDecidesWhatPlaysNext() {
        // Index of the last row, used to reach the end of the list.
        int last = list().getAdapter().getItemCount() - 1;

        tap(last); // off: the last sound ends and nothing follows
        soundEnds();
        assertStopped();

        pick(R.id.repeat_mode_single); // one: the same sound again
        tap(1);
        MediaPlayer first = service.player;
        soundEnds();
        assertPlaying(1);
        // ONE_TRACK replays the sound with a new player, not the one that just finished.
        assertNotSame(first, service.player);

        pick(R.id.repeat_mode_all); // all: the first sound follows the last
        tap(last);
        soundEnds();
        assertPlaying(0);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItAndPlaysWhenTheManagerHandsItOver() {
        // Builds a play request for another playlist: track 2 of playlist "other", plus a
        // PendingIntent that starts the manager's load of other.json.
        Intent load = Audio432814_PlaylistManager.createLoadIntent(app, "other.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.evretec.fire.alarm.sounds.extra.TRACK_INDEX", 2);
        play.putExtra("com.evretec.fire.alarm.sounds.extra.PLAYLIST_ID", "other");
        play.putExtra("com.evretec.fire.alarm.sounds.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        service.onStartCommand(play, 0, ++startId);

        // The service does not play at once. It fires the load intent and stays stopped until the
        // playlist arrives.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertStopped();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("other", "Other");
        String[] files = activity.getResources().getStringArray(R.array.Audio432814_track_files);
        String[] types = activity.getResources().getStringArray(R.array.Audio432814_track_types);
        // The file names also serve as titles and descriptions; only the files and types matter
        // here.
        expander.setTracks(files, files, files, types);
        Playlist other = expander.build();
        // Hands the built playlist over as the manager would. run() then lets the service adopt it
        // and play track 2.
        AudioService.onPlaylistLoaded(other);
        run();
        assertSame(other, service.getPlaylist());
        assertPlaying(2);
    }
}
