/*
 * Exercises the download and cache services end to end on Robolectric. setUp starts a loopback
 * HTTP server with fixed answers, resets the static state that survives between tests and
 * registers one receiver that records every downloader and cache broadcast in order. Tests drive
 * services either through ServiceController start commands or through run(), which calls
 * onHandleIntent directly and then drains the main looper so that posted results and broadcasts
 * arrive. Assertions compare the recorded actions, the files under the app's files directory and
 * the cache index held by AudioCacheService or read back from disk.
 */
package com.evretec.fire.alarm.sounds;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * FileDownloader, and AudioCacheService with its loader, saver and updater, started
 * with the intents the app sends, against an HTTP server on this machine. Robolectric records the
 * services started; run() hands the next request for a service to a new instance of it, as
 * Android would. Local broadcasts are collected by a receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * The prefixes that the services' extra keys and actions are built from; tests append the
     * final name, e.g. EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.evretec.fire.alarm.sounds.extra.";
    private static final String DOWNLOADER = "com.evretec.fire.alarm.sounds.FileDownloader.broadcast.";
    private static final String ACTION = "com.evretec.fire.alarm.sounds.AudioCache.action.";
    private static final String CACHE = "com.evretec.fire.alarm.sounds.AudioCache.broadcast.";
    /**
     * The body of /tone.mp3; its length is what the PROGRESS extras and the downloaded files are
     * checked against.
     */
    private static final byte[] SOUND = new byte[50000];

    /**
     * Counted down by the server once the first half of /slow.mp3 is written, so the cancel test
     * knows the download is under way.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds back the second half of /slow.mp3 until the test or tearDown releases it, or ten
     * seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile; it holds the Accept
     * header of the latest request.
     */
    private volatile String accept;
    private Application app;
    private HttpServer server;
    private String uri;
    /**
     * The receiver adds to it only when the main looper runs, which is why run() and the polling
     * loops idle the looper before it is read.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Serves /tone.mp3 (also by a redirect from /moved.mp3), a page, a 404 and a slow 6 MiB file.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow response block on its latch while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the path is checked, so it holds the last request of any kind; for
            // /moved.mp3 that is the followed request for /tone.mp3.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/tone.mp3") || path.equals("/slow.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // The slow file declares 6 << 20 bytes but writes only 3 << 20 before waiting,
                    // so the client sees a download that has not finished.
                    exchange.sendResponseHeaders(200, path.equals("/tone.mp3") ? SOUND.length : 6 << 20);
                    out.write(path.equals("/tone.mp3") ? SOUND : new byte[3 << 20]);
                    if (path.equals("/slow.mp3")) {
                        halfSent.countDown();
                        release.await(10, TimeUnit.SECONDS);
                        out.write(new byte[3 << 20]);
                    }
                }
                else if (path.equals("/moved.mp3")) {
                    exchange.getResponseHeaders().set("Location", "/tone.mp3");
                    // A length of -1 sends the headers with no body.
                    exchange.sendResponseHeaders(302, -1);
                }
                else if (path.equals("/page.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    // 13 is the byte length of the page written below, so the declared and actual
                    // lengths agree.
                    exchange.sendResponseHeaders(200, 13);
                    out.write("<html></html>".getBytes("UTF-8"));
                }
                else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
            catch (Exception e) {
                // The client went away (a cancelled download).
            }
        });
        server.start();
        uri = url("/tone.mp3");

        // The LocalBroadcastManager singleton and the static cache store outlive a test.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("a.dat", null);
        IntentFilter filter = new IntentFilter();
        // Only these five downloader actions and the three cache actions below are recorded; any
        // other broadcast never appears in actions().
        for (String action : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR")) {
            filter.addAction(DOWNLOADER + action);
        }
        filter.addAction(CACHE + "DOWNLOADED");
        filter.addAction(CACHE + "LOADED");
        filter.addAction(CACHE + "DELETED");
        // An intent's categories must all be in the filter for it to match, so broadcasts carrying
        // CATEGORY_DEFAULT are only received because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // FileDeleter's work runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Releasing the latch lets a handler still holding /slow.mp3 finish before the server
        // stops.
        release.countDown();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the prefixes so lists read as "DOWNLOADED" for the downloader and "cache
            // DOWNLOADED" for the cache service.
            actions.add(intent.getAction().replace(DOWNLOADER, "").replace(CACHE, "cache "));
        }
        return actions;
    }

    private Intent next(Class<?> service) {
        // Consumes started-service intents in order and discards those for other services, so a
        // later call for a skipped service will not find them.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private void run(Class<? extends IntentService> service, Intent intent) throws Exception {
        // getDeclaredMethod only finds a method declared by that class itself; the call runs on
        // the test thread, so the whole request finishes before the looper is idled.
        service.getDeclaredMethod("onHandleIntent", Intent.class)
                .invoke(Robolectric.buildService(service, intent).create().get(), intent);
        // Delivers the broadcasts and results the service posted to the main looper during the
        // call.
        shadowOf(getMainLooper()).idle();
    }

    private void run(Class<? extends IntentService> service) throws Exception {
        // If no start of that service was recorded, next returns null and onHandleIntent is called
        // with a null intent.
        run(service, next(service));
    }

    /** The download request as AudioCacheService makes it. */
    private Intent request(String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url(path));
        // The target is named after the URL path under the files directory, e.g. /tone.mp3 is
        // saved as files/tone.mp3.
        intent.putExtra(EXTRA + "TO_PATH", file(path).getPath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        // text/html is refused, which the /page.mp3 test relies on.
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html")));
        return intent;
    }

    private File file(String path) {
        return new File(app.getFilesDir(), path);
    }

    /** The DOWNLOAD intent Audio432814 sends, with the PendingIntent that plays the sound. */
    private Intent download() {
        Intent play = new Intent("com.evretec.fire.alarm.sounds.audio.action.PLAY", null, app, SoundboardService.class);
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        // The play intent is what the tests later look for among started services to show that
        // autoplay happened.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0));
        return intent;
    }

    @Test
    public void fileDownloaderDownloadsToThePathWithProgress() throws Exception {
        // /moved.mp3 answers with a redirect, so this also checks that the downloader follows it
        // and still writes to the path it was given.
        run(FileDownloader.class, request("/moved.mp3"));

        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals("audio/*", accept);
        // The PROGRESS broadcast at index 1 reports the whole body both as done and as total.
        assertEquals(SOUND.length, broadcasts.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(SOUND.length, broadcasts.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertArrayEquals(SOUND, Files.readAllBytes(file("/moved.mp3").toPath()));

        // Into a directory, the file is named after the URL.
        Intent intoDirectory = request("/tone.mp3");
        intoDirectory.putExtra(EXTRA + "TO_PATH", file("into").getPath());
        assertTrue(file("into").mkdir());
        run(FileDownloader.class, intoDirectory);
        assertArrayEquals(SOUND, Files.readAllBytes(file("into/tone.mp3").toPath()));
    }

    @Test
    public void htmlAnswerAndHttpErrorGiveErrorAndNoFile() throws Exception {
        // An HTML answer and a 404 are run first, then an intent with no extras at all.
        run(FileDownloader.class, request("/page.mp3"));
        run(FileDownloader.class, request("/missing.mp3"));
        run(FileDownloader.class, new Intent(app, FileDownloader.class));
        // A cancel of a sound that is not downloading is not taken for a request.
        Intent cancel = new Intent("com.evretec.fire.alarm.sounds.FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        // Started through startCommand so the service uses its own worker thread; the loop polls
        // for up to ten seconds until it stops itself.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get();
        for (long end = System.currentTimeMillis() + 10000;
             !shadowOf(downloader).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();

        // Four requests give five broadcasts: each URL request gives DOWNLOADING then ERROR, and
        // the remaining two give one ERROR between them.
        assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions());
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(broadcasts.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // No file, not even a partial one, remains in the files directory.
        assertEquals(0, file("").list().length);
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // The download runs on the service's own worker thread, as on Android.
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, request("/slow.mp3")).create().startCommand(0, 1);
        // Waiting for half the body makes sure the cancel arrives in the middle of the download.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));

        // The cancel Audio432814 sends; the service stops itself, and Android destroys it.
        Intent cancel = new Intent("com.evretec.fire.alarm.sounds.FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", url("/slow.mp3"));
        cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        // destroy follows the service stopping itself, as Android would after stopSelf.
        controller.withIntent(cancel).startCommand(0, 2).destroy();
        // Releases the held server thread so its connection can close.
        release.countDown();

        // CANCELLED comes at once, and again when the worker has stopped; no file is left.
        for (long end = System.currentTimeMillis() + 10000;
             actions().indexOf("CANCELLED") == actions().lastIndexOf("CANCELLED") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        List<String> actions = actions();
        // remove drops only the first PROGRESS, so the assertion below also requires that at most
        // one was sent.
        actions.remove("PROGRESS");
        assertEquals(asList("DOWNLOADING", "CANCELLED", "CANCELLED"), actions);
        assertEquals(0, file("").list().length);
    }

    @Test
    public void cacheDownloadPutsTheSoundInTheCacheAndDeleteRemovesIt() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the DOWNLOAD starts no FileDownloader and leaves the item out of
        // the cache.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, download()).create().startCommand(0, 1);
        AudioCacheService service = controller.get();
        assertNull(next(FileDownloader.class));
        assertFalse(service.hasItem(uri));
        // As Audio432814's cache connection opens its index.
        service.switchCurrentFile("audio_cache.dat", false);
        // The index is loaded before the second DOWNLOAD, which then records the item as QUEUED.
        run(AudioCacheLoader.class);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.withIntent(download()).startCommand(0, 2);
        // QUEUED is recorded when the download is handed to FileDownloader, before that service
        // runs.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.cache.getStatus(uri));
        run(FileDownloader.class);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.cache.getStatus(uri));
        String path = service.getItemFilePath(uri);
        // The cache names the file itself, under its own cache directory, keeping the .mp3
        // extension.
        assertTrue(path.startsWith(service.getCacheDirectory()) && path.endsWith(".mp3"));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        // The autoplay PendingIntent fired, starting SoundboardService with the PLAY action.
        assertEquals("com.evretec.fire.alarm.sounds.audio.action.PLAY", next(SoundboardService.class).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Runs the save request queued after the download, so the index on disk is written before
        // the next steps.
        run(AudioCacheSaver.class);

        // A second DOWNLOAD of the cached sound starts no download and keeps the service out of the foreground.
        controller.withIntent(download()).startCommand(0, 3);
        assertNull(next(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());

        Intent delete = new Intent(ACTION + "DELETE", null, app, AudioCacheService.class);
        delete.putExtra(EXTRA + "FROM_URI", uri);
        controller.withIntent(delete).startCommand(0, 4);
        // Idling delivers the deleter's result before the file and the cached flag are checked.
        shadowOf(getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // After a delete the item stays in the index as READY rather than being removed.
        assertEquals(CacheItem.CacheStatus.READY, service.cache.getStatus(uri));
        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "cache DOWNLOADED", "cache DELETED"), actions());
        // The DELETED broadcast carries the path of the file that was removed.
        assertEquals(path, broadcasts.get(4).getStringExtra(EXTRA + "TO_PATH"));

        // A download after it still ends the foreground and reaches the saved index.
        Intent other = download();
        other.putExtra(EXTRA + "FROM_URI", url("/moved.mp3"));
        controller.withIntent(other).startCommand(0, 5);
        run(FileDownloader.class);
        assertTrue(shadowOf(service).isForegroundStopped());
        run(AudioCacheSaver.class);
        // readFile reads the index straight from disk, so this proves the saver wrote the new
        // item.
        assertTrue(AudioCacheLoader.readFile(app, "audio_cache.dat").isCached(url("/moved.mp3")));
    }

    @Test
    public void savedIndexLoadsIntoANewServiceAndTheBuiltinIndexMergesOnce() throws Exception {
        // As Audio432814's cache connection opens its index.
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        first.switchCurrentFile("audio_cache.dat", false);
        run(AudioCacheLoader.class);
        // One downloaded, flagged entry with a relative path and one queued entry are set up, and
        // their JSON is kept to compare after reloading.
        first.cache.setItemFilePath(uri, "tone.mp3");
        first.cache.setItemFlag(uri, true);
        first.cache.setItemSizeAndStatus(uri, 50000, CacheItem.CacheStatus.DOWNLOADED);
        first.cache.setItemStatus("http://example.com/b.mp3", CacheItem.CacheStatus.QUEUED);
        String entries = first.cache.toJson();

        // SAVE_CACHE starts an AudioCacheSaver, which is run next before the first service is
        // destroyed.
        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        run(AudioCacheSaver.class);
        first.onDestroy();

        // Dropping the static map makes the second service read the index from disk instead of
        // sharing the first one's.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.switchCurrentFile("audio_cache.dat", false);
        run(AudioCacheLoader.class);
        // The JSON matches exactly, so every field, including the queued entry, survives a save
        // and a load.
        assertEquals(entries, second.cache.toJson());
        // The stored path "tone.mp3" is relative and comes back resolved against the cache
        // directory.
        assertEquals(new File(second.getCacheDirectory(), "tone.mp3").getPath(), second.getItemFilePath(uri));

        // The builtin index, merged and deleted once the screen asks the loader for it.
        String builtin = "Audio432814_cache.dat";
        try (FileOutputStream out = app.openFileOutput(builtin, 0)) {
            out.write(("{\"items\":[{\"uri\":\"http://example.com/c.mp3\",\"path\":\"/sdcard/c.mp3\","
                    + "\"status\":\"DOWNLOADED\",\"pinned\":true,\"size\":5}]}").getBytes("UTF-8"));
        }
        // Before the merge the builtin file is not yet marked as not found.
        assertFalse(AudioCacheService.isNotFoundMarked(second, builtin));
        Intent merge = new Intent(second, AudioCacheLoader.class);
        merge.putExtra(EXTRA + "FILENAME", builtin);
        merge.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        run(AudioCacheLoader.class, merge);

        assertTrue(second.isCached("http://example.com/c.mp3"));
        assertTrue(second.isCached(uri));
        // Entries absent from the builtin index keep their status through the merge.
        assertEquals(CacheItem.CacheStatus.QUEUED, second.cache.getStatus("http://example.com/b.mp3"));
        // The mark is what keeps the builtin index from being merged a second time.
        assertTrue(AudioCacheService.isNotFoundMarked(second, builtin));
        assertFalse(app.getFileStreamPath(builtin).exists());
    }

    @Test
    public void downloadForAnotherIndexGoesThroughTheUpdater() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The DOWNLOAD is issued while a.dat is the current index.
        service.switchCurrentFile("a.dat", false);
        service.onStartCommand(download(), 0, 1);
        // The screen opens another index before the download ends.
        service.saveFile("a.dat");
        service.closeFile("a.dat");
        service.switchCurrentFile("b.dat", false);
        run(FileDownloader.class);
        // The finished download is not written into b.dat, the index now current.
        assertFalse(service.hasItem(uri));
        // AudioCacheUpdater applies the result to the saved a.dat instead.
        run(AudioCacheUpdater.class);

        AudioCacheMap saved = AudioCacheLoader.readFile(app, "a.dat");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.isCached(uri));
        // Index 3 is the cache DOWNLOADED that follows the downloader's DOWNLOADING, PROGRESS and
        // DOWNLOADED.
        assertEquals(uri, broadcasts.get(3).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CACHE + "DOWNLOADED", broadcasts.get(3).getAction());
        assertEquals("com.evretec.fire.alarm.sounds.audio.action.PLAY", next(SoundboardService.class).getAction());

        // A LOAD_CACHE of that other index says it loaded, and it can be asked for again.
        Intent load = new Intent(ACTION + "LOAD_CACHE");
        load.putExtra(EXTRA + "FILENAME", "a.dat");
        service.onStartCommand(load, 0, 2);
        run(AudioCacheLoader.class);
        assertEquals(CACHE + "LOADED", broadcasts.get(broadcasts.size() - 1).getAction());
        // A second LOAD_CACHE after the first has finished still starts a loader for the same file
        // rather than being ignored.
        service.onStartCommand(load, 0, 3);
        assertEquals("a.dat", next(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
    }
}
