/*
 * Downloads one URI to a file per queued intent, reporting DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR and CANCELLED as local broadcasts that repeat the request's extras. onHandleIntent runs
 * each download on the worker thread through download(), which feeds progress to a
 * ProgressTracker. onStartCommand handles CANCEL intents on the main thread by raising cancelled
 * flags the worker reads. downloadUri and timestamp record the current request so a cancel can be
 * matched against it. broadcastManager is set in onCreate, which runs before any intent arrives.
 */
package com.evretec.fire.alarm.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * All broadcasts go through this, so they stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Raised by a matching cancel or by onDestroy; onHandleIntent reads it to choose CANCELLED
     * over DOWNLOADED, and each new tracker copies it.
     */
    private volatile boolean cancelled;
    /**
     * Tracker of the running download, replaced per download; the cancel paths reach it from the
     * main thread.
     */
    volatile ProgressTracker progressListener;
    /**
     * URI and timestamp of the latest request, written on the worker thread and compared against
     * cancel requests in onStartCommand.
     */
    private volatile String downloadUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, null on a null argument
     * or an IOException (after an ERROR broadcast), and throws IllegalArgumentException when a
     * directory target yields no file name.
     */
    private File download(String fromUri, String toPath, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, boolean overwrite,
                          Intent baseIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        // Create the target file, and if it's a directory,
        // determine the file name and create a new reference.
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException
                        (getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, fileName);
        }

        // If the file already exists and we've been told to not overwrite, return it.
        if (!overwrite && toFile.exists()) {
            // No lock, no broadcast and no network use on this path.
            return toFile;
        }

        // Establish a wifi lock for the duration of the download.
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock
                (WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            // Acquire the wifi lock and download the file.
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException uoe) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    uoe.printStackTrace();
                }
            }

            // Broadcast that the download is starting.
            String downloadPath = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (baseIntent != null) {
                intent.putExtras(baseIntent.getExtras());
            }

            intent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", fromUri);
            intent.putExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH", downloadPath);

            broadcastManager.sendBroadcast(intent);

            // Download the file
            progressListener = new ProgressTracker(fromUri, new Intent(baseIntent));
            // A cancel that came before the tracker existed stops the download too.
            progressListener.cancelled |= cancelled;
            DownloadUtils.downloadFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            // The file is returned even if the download was cancelled; onHandleIntent decides
            // between DOWNLOADED and CANCELLED.
            return toFile;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            // Returning null afterwards keeps onHandleIntent from also sending DOWNLOADED.
            sendError(fromUri, ioe.getMessage(), baseIntent);
        }
        finally {
            // The isHeld check covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void sendCancelled(String fromUri, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null && baseIntent.getExtras() != null) {
            intent.putExtras(baseIntent.getExtras());
        }

        // Put after the copied extras, so it overrides a same-named extra from the request.
        intent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null && baseIntent.getExtras() != null) {
            intent.putExtras(baseIntent.getExtras());
        }

        intent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", fromUri);
        // May be null, since IOException messages can be null.
        intent.putExtra("com.evretec.fire.alarm.sounds.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    // Service overridden methods

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes a running download's tracker stop broadcasting progress and
        // report cancellation.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach this queue through super.onStartCommand and are dropped here.
        if ("com.evretec.fire.alarm.sounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand.
            return;
        }

        // Extract download parameters.
        downloadUri = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI");
        // A missing timestamp reads as 0, which lets any cancel request match this download.
        timestamp = intent.getLongExtra("com.evretec.fire.alarm.sounds.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.ACCEPT_HEADER");

        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.evretec.fire.alarm.sounds.extra.UNACCEPTABLE_MIME_TYPES");

        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.evretec.fire.alarm.sounds.extra.OVERWRITE", true);

        // Validate parameters and try to download.
        if (downloadUri == null || toPath == null) {
            // downloadUri may be null in this broadcast.
            sendError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            File file = download(
                    downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Broadcast the result.
            if (cancelled) {
                sendCancelled(downloadUri, intent);
            }
            else if (file != null) {
                Intent i = new Intent();
                i.setAction("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    i.putExtras(intent.getExtras());
                }

                i.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", downloadUri);
                i.putExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH", file.getAbsolutePath());
                broadcastManager.sendBroadcast(i);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread, so a cancel takes effect while the worker is still
            // inside download().
            if (action != null && action.equals("com.evretec.fire.alarm.sounds.FileDownloader.action.CANCEL")) {
                // Compare timestamps so that a cancel request issued before the
                // current download was started does not cancel that download.
                String uri = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.evretec.fire.alarm.sounds.extra.TIMESTAMP", 0);
                // With a current timestamp of 1000, a cancel stamped 900 is ignored while 1000 or
                // 1200 cancels; a 0 on either side always cancels.
                boolean cancelNow = cancelTimestamp == 0 || timestamp == 0 ||
                        cancelTimestamp >= timestamp;

                // && binds tighter than ||, so a cancel without a URI always applies, an empty URI
                // never does, and otherwise the URI must equal the current one and cancelNow must
                // hold.
                if (uri == null || uri.length() > 0 && uri.equals(downloadUri) && cancelNow) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    sendCancelled(downloadUri, intent);
                    // Asks the service to stop, which ends in onDestroy setting the flags again.
                    stopSelf();
                }
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // Inner classes
    final class ProgressTracker implements DownloadUtils.ProgressListener {
        private String fromUri;
        private Intent intent;

        /**
         * Stays 0 until setTotalBytes is called, which the interval calculation below relies on.
         */
        private long totalBytes;
        /**
         * Written from the main thread and onDestroy, read on the worker thread in onProgress;
         * volatile makes the write visible there.
         */
        volatile boolean cancelled;

        ProgressTracker(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final boolean onProgress(long loadedBytes) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }

                progressIntent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.evretec.fire.alarm.sounds.extra.PROGRESS_BYTES", loadedBytes);
                progressIntent.putExtra("com.evretec.fire.alarm.sounds.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }

            return cancelled;
        }

        @Override
        public final int getProgressInterval() {
            // 5% of the total with a 2 MB floor: 100 MB gives 5 MB, 10 MB gives 512 KB raised to 2
            // MB, and an unknown total of 0 gives 2 MB.
            int interval = (int) (totalBytes * 0.05);
            interval = Math.max(interval, 2 * 1024 * 1024);
            return interval;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
