/*
 * Callback that receives a URI and the CacheStatus it moved to.
 */
package com.evretec.fire.alarm.sounds;

/**
 * Told of every status change of an entry of the audio cache map.
 */
public interface CacheEventListener {
    void onCacheEvent(String uri, CacheItem.CacheStatus status);
}
