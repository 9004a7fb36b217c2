/*
 * Lists the calls that bound code makes on the audio cache, each keyed by the sound's URI. They
 * cover writing an item's size, status and flag, and reading its info. They also tell whether an
 * item is cached and where its file is, and they start or delete downloads.
 */
package com.evretec.fire.alarm.sounds;

import android.app.PendingIntent;

/**
 * The cache access AudioCacheService offers to the code bound to it.
 */
public interface AudioCacheContract {
    void setItemStatus(String uri, CacheItem.CacheStatus status);

    void setItemSize(String uri, int size);

    void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status);

    void setItemFlag(String uri, boolean exists);

    CacheItem getItemInfo(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getItemFilePath(String uri);

    String getItemFileName(String uri);

    boolean downloadIfNeeded(String uri);

    boolean downloadFile(String uri, boolean overwrite, boolean autoplay,
                         PendingIntent autoplayIntent);

    boolean deleteFile(String uri);

    String getCacheDirectory();

    String getCachePath(String path);
}
