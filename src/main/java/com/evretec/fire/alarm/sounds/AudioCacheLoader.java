/*
 * Loads a saved cache index in the background, so the file is not read on the main thread.
 * IntentService runs onHandleIntent on its worker thread, one request at a time. The outcome goes
 * back as a local broadcast whose action ends with the result word. The map itself goes back
 * through AudioCacheService's static store.
 */
package com.evretec.fire.alarm.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file of the app's files (named by the FILENAME extra) into a new
 * AudioCacheMap, stores the map with AudioCacheService.putCacheMap under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read, and
 * CANCELLED when the service was stopped meanwhile. Every broadcast carries FILENAME and
 * MERGE_AND_DELETE back. The file format is AudioCacheMap's JSON.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = readFile(this, filename);
            // Checked after the slow read, so a map read for a service that has been stopped is
            // dropped instead of stored.
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException fnfe) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.evretec.fire.alarm.sounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.fire.alarm.sounds.extra.FILENAME", filename);
        // Echoed back unchanged, and false when absent, so the receiver knows what to do with the
        // loaded map.
        broadcast.putExtra("com.evretec.fire.alarm.sounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evretec.fire.alarm.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Reads the named index file of the app's files into a new map without listeners.
     *
     * @throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readFile(Context context, String filename)
            throws IOException, JSONException {
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is gathered in memory first, because the JSON is parsed from a single
            // String.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"),
                    AudioCacheService.defaultCacheSize());
        }
        finally {
            // Closed in finally, so a failed read or parse does not leave the stream open.
            in.close();
        }
    }
}
