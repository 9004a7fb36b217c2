/*
 * Marks a sound as downloaded in an index that may not be loaded in memory. It prefers the
 * in-memory map so that unsaved changes are kept. Failing that it uses the saved file, and when
 * neither exists it starts from an empty map. The updated map is written with
 * AudioCacheSaver.writeFile.
 */
package com.evretec.fire.alarm.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index that is not the current one. Its one action,
 * SET_DOWNLOADED, takes the index named by AUDIO_CACHE_FILENAME (the map in
 * AudioCacheService's static store, else the app's file of that name, else a new map), sets the
 * KEY item's path to PATH, pins it and marks it DOWNLOADED, writes the index file and broadcasts
 * SAVED; ERROR when it cannot, CANCELLED when the service was stopped first. The broadcasts carry
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = IdGenerator.next();

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.KEY");
        String path = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.PATH");
        String result;
        // Checked once, before any work is done; a stop during the write does not change the
        // outcome.
        if (cancelled) {
            result = "CANCELLED";
        }
        else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readFile(this, filename);
                    }
                    catch (FileNotFoundException fnfe) {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }

                // Each of these writes may trim other entries and delete their files, but never
                // the KEY item itself.
                map.setItemFilePath(key, path);
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.writeFile(this, filename, map);
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.evretec.fire.alarm.sounds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the extras lets the receiver act on AUTOPLAY and AUTOPLAY_INTENT without
        // keeping its own record of the request.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
