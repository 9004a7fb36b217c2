/*
 * Saves a cache index to disk on a worker thread while running as a foreground service with a
 * notification. The map to save is not in the intent. It is picked up from AudioCacheService's
 * static store by filename, so putCacheMap must have been called first. writeFile and
 * buildNotification are shared with AudioCacheUpdater.
 */
package com.evretec.fire.alarm.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService stored under the FILENAME extra (putCacheMap) to the
 * app's file of that name, as AudioCacheMap's JSON, and broadcasts SAVED; ERROR when there is no
 * such map or the file cannot be written, CANCELLED when the service was stopped first. The
 * broadcasts carry FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Taken from IdGenerator once, when the class loads.
     */
    private static final int NOTIFICATION_ID = IdGenerator.next();

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for each start, before the worker handles that intent, so the
        // service is in the foreground for the whole write.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        // A missing map is checked before cancellation, so it reports ERROR even for a service
        // that has been stopped.
        if (map == null) {
            result = "ERROR";
        }
        else if (cancelled) {
            result = "CANCELLED";
        }
        else {
            try {
                writeFile(this, filename, map);
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.evretec.fire.alarm.sounds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.fire.alarm.sounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Writes the map to the named file of the app's files: first to a temporary file there, which
     * then replaces the named one, so a reader never sees half an index.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        // Serialised before any file is touched, so a JSON failure leaves the existing index as it
        // was.
        byte[] json = map.toJson().getBytes("UTF-8");
        // The temp file is created in the same directory as the target, so renameTo can replace
        // the target in one step.
        File temp = File.createTempFile(filename, ".tmp", context.getFilesDir());
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(json);
            }
            finally {
                out.close();
            }

            // A failed rename throws, and the old index stays in place.
            if (!temp.renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to rename " + temp + " to " + filename);
            }
        }
        finally {
            // After a successful rename, the temp name no longer exists and this delete does
            // nothing. After a failure, it removes the leftover temp file.
            temp.delete();
        }
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        // setOngoing keeps the notification from being swiped away while the service runs in the
        // foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
