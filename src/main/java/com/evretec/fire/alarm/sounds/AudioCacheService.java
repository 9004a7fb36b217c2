package com.evretec.fire.alarm.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that owns the in-memory audio cache map. It saves and loads the map
 * through separate services and tracks downloads while running in the foreground.
 */
public class AudioCacheService extends Service implements AudioCacheContract {

  /**
   * The class that handles the FileDownloader broadcasts
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      String audioCacheFileName = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.AUDIO_CACHE_FILENAME");
      // Downloads carry the cache file name that was current when they were requested. A match
      // means the event belongs to the active map even if the map has no entry for the URI.
      boolean onCurrent = (audioCacheFileName != null && audioCacheFileName.equals(currentFile));

      if ("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

        /* New download started */
        final String uri = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {

          if (onCurrent || cache.hasItem(uri)) {

            /* The downloaded file is in our cache */
            String toPath = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH");

            cache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
            // Registers downloads started by any requester, so the terminal DOWNLOADED, CANCELLED
            // and ERROR events for this URI see it as pending.
            addPendingDownload(uri);

            /* Broadcast that the download started */
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.evretec.fire.alarm.sounds.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", uri);
            downloadingIntent.putExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }

      if ("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

        /* Download finished */
        final String uri = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {

          if (onCurrent || cache.hasItem(uri)) {

            /* The downloaded file is in our cache */
            String toPath = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH");

            cache.setItemFlag(uri, true);
            cache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

            /* Send the autoplay intent if requested */
            boolean autoplay = intent.getBooleanExtra("com.evretec.fire.alarm.sounds.extra.AUTOPLAY", false);

            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.fire.alarm.sounds.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                  // Oh well...
                }
              }
            }

            // This is computed before the URI is removed below. Once the URI is removed,
            // isPendingDownload would return false and the counter would never be decremented.
            boolean pendingDownloadProcessed = (onCurrent || isPendingDownload(uri));
            // The set is dropped to null when empty. isPendingDownload treats null as empty, and
            // addPendingDownload recreates it.
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(uri, toPath);

            // Only downloads tracked as pending decrement the counter. Untracked URIs update
            // status and broadcast without affecting it.
            if (pendingDownloadProcessed) {
              activeDownloads--;

              // The counter is clamped at zero. When it reaches zero the map is saved if it
              // changed, and the service leaves the foreground, removing the notification.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentIfChanged();
                stopForeground(true);
              }
            }
          }

          /* Check if we're processing a cache update */
          if (!onCurrent && audioCacheFileName != null && audioCacheFileName.length() > 0) {
            String toPath = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH");

            if (uri != null && uri.length() > 0 && toPath != null && toPath.length() > 0) {
              final Intent updaterIntent = new Intent("com.evretec.fire.alarm.sounds.AudioCacheUpdater.action.SET_DOWNLOADED");
              updaterIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // Copies every original extra, so the autoplay flag and autoplay intent travel
                // with the update request.
                updaterIntent.putExtras(intent.getExtras());
              }
              // AudioCacheUpdaterReceiver reads KEY and PATH from the updater's broadcasts to
              // match them against pendingDownloads.
              updaterIntent.putExtra("com.evretec.fire.alarm.sounds.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
              updaterIntent.putExtra("com.evretec.fire.alarm.sounds.extra.KEY", uri);
              updaterIntent.putExtra("com.evretec.fire.alarm.sounds.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      else if ("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {

        /* Intermediate progress broadcast */
        final String uri = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (onCurrent || cache.hasItem(uri)) {

            /* The downloaded file is in our cache */
            long done = intent.getLongExtra("com.evretec.fire.alarm.sounds.extra.PROGRESS_BYTES", 0);
            long max = intent.getLongExtra("com.evretec.fire.alarm.sounds.extra.TOTAL_BYTES", 0);

            /* Get the last segment of the filename only */
            String fileName = "";
            String toPath = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH");
            if (toPath != null) {
              // Forward slashes are tried first, and backslashes only when there are none. For
              // example, "/data/sounds/a.mp3" gives "a.mp3", "dir\\b.mp3" gives "b.mp3", and
              // "c.mp3" stays "c.mp3".
              int slash = toPath.lastIndexOf('/');
              if (slash < 0) {
                slash = toPath.lastIndexOf('\\');
              }
              if (slash >= 0) {
                fileName = toPath.substring(1 + slash);
              }
              else {
                fileName = toPath;
              }
            }

            // The shared builder is reused, so this content text carries into later notifications
            // built from it.
            Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)max, (int)done, false).build();
            // This uses the same id as the foreground notification, so it replaces that
            // notification in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      else if ("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {

        /* User cancelled download */
        final String uri = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {

          if (onCurrent || cache.hasItem(uri)) {

            /* The downloaded file is in our cache */
            cache.setItemStatus(uri, CacheItem.CacheStatus.CANCELLED);

            boolean pendingDownloadProcessed = (onCurrent || isPendingDownload(uri));
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (pendingDownloadProcessed) {
              activeDownloads--;

              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.ERROR".equals(action)) {

        /* If something went wrong... */
        final String uri = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {

          if (onCurrent || cache.hasItem(uri)) {

            /* The downloaded file is in our cache */
            cache.setItemStatus(uri, CacheItem.CacheStatus.ERROR);

            String errorMessage = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.evretec.fire.alarm.sounds.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.evretec.fire.alarm.sounds.extra.FILE", errorMessage);
              broadcastManager.sendBroadcast(errorIntent);
            }
            else {
              broadcastError();
            }

            boolean pendingDownloadProcessed = (onCurrent || isPendingDownload(uri));
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (pendingDownloadProcessed) {
              activeDownloads--;

              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles loader results. A plain load switches to the loaded map. A merge load folds the
   * current map into the loaded one, then deletes the loaded file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.evretec.fire.alarm.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {

        /* The loader finished reading a file */
        final String filename = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FILENAME");
        if (filename != null && filename.length() > 0) {

          boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.fire.alarm.sounds.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean loaded = false;

            if (filename.length() > 0 && !filename.equals(currentFile)) {
              // The map for the loaded file is looked up in the static store. If none is there,
              // nothing is merged, deleted or broadcast.
              AudioCacheMap map = AudioCacheService.getCacheMap(filename);
              if (map != null) {
                map.deleteListener = deleteListener;
                map.cacheEventListener = saveListener;

                // The entries of the map in use are merged into the loaded map. The identity
                // check avoids merging a map into itself.
                if (map != cache && cache != null) {
                  map.mergeFrom(cache);
                }

                cache = map;
                // The merged map is stored under the current file name, not under the loaded
                // file's name. The loaded file's own entry is removed below.
                AudioCacheService.putCacheMap(currentFile, cache);

                /* Delete the merged file and mark it not found */
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();

                if (file.exists()) {
                  FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onDeleted(boolean ok) {
                    }
                  });
                  fileDeleter.execute(path);
                }

                // This persists across runs, so isNotFoundMarked reports this name afterwards.
                markNotFound(AudioCacheService.this, filename);

                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(filename);
                }

                loaded = true;
              }
            }

            if (loaded) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(currentFile)) {

            // queueLoad is true here, so whatever accumulated in the map in use is merged into the
            // map now stored for this name, when the two differ.
            switchCurrentFile(filename, true);

            if (filename.equals(queuedFile)) {
              queuedFile = "";
            }

            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);

            // Clearing loadingFile lets loadFile accept this name again. loadFile skips the name
            // currently being loaded.
            loadingFile = "";
          }
          else if (filename.equals(loadingFile)) {
            // Another file's map stays in the static store, for a later switch to that file.
            broadcastLoaded(filename);
            loadingFile = "";
          }
        }
      }
      else if ("com.evretec.fire.alarm.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

        /* User cancelled file load */
        final String filename = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FILENAME");
        // Broadcasts for anything other than the load in progress are ignored.
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      }
      else if ("com.evretec.fire.alarm.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

        /* The file being read does not exist */
        final String filename = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FILENAME");

        boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.fire.alarm.sounds.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          // In merge mode a missing file is only marked not found. No error is broadcast and
          // loadingFile is left as it is.
          markNotFound(AudioCacheService.this, filename);
        }
        else if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
      else if ("com.evretec.fire.alarm.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {

        /* Something went wrong */
        final String filename = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FILENAME");

        boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.fire.alarm.sounds.extra.MERGE_AND_DELETE", false);
        // Errors while loading a file for merging are dropped silently.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles saver results and starts any queued load once the save has ended.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.evretec.fire.alarm.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {

        /* The saver finished writing a file */
        final String filename = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FILENAME");

        // Only the save in progress is acknowledged. savingFile also stops startSaver from
        // starting a second save of the same name.
        if (filename != null && filename.equals(savingFile)) {
          // lastSaveTime advances only on a successful save, to when it started, so changes made
          // while the saver wrote are saved again. After a cancel or error, hasChangedSinceSave
          // stays true and the next saveCurrentIfChanged retries.
          lastSaveTime = saveStartTime;

          /* Broadcast that the file was saved */
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.evretec.fire.alarm.sounds.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.evretec.fire.alarm.sounds.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(savedIntent);

          savingFile = "";

          // A queued load starts only after the save in progress ends, whether it was saved,
          // cancelled or failed.
          if (queuedFile != null && queuedFile.length() > 0) {
            loadFile(queuedFile);
            // loadFile clears queuedFile itself only when it actually starts. This also clears the
            // name when loadFile skipped it because it was already loading.
            queuedFile = "";
          }
        }
      }
      else if ("com.evretec.fire.alarm.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

        /* User cancelled file save */
        final String filename = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FILENAME");

        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";

          if (queuedFile != null && queuedFile.length() > 0) {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
      else if ("com.evretec.fire.alarm.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {

        /* Something went wrong */
        final String filename = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FILENAME");

        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";

          if (queuedFile != null && queuedFile.length() > 0) {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles results from AudioCacheUpdater for downloads that belonged to a cache file other than
   * the current one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.evretec.fire.alarm.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

        /* The updater finished saving an update */
        final String pendingKey = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.KEY");
        if (pendingKey != null && pendingKey.length() > 0) {
          final String path = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.PATH");

          /* Send the autoplay intent if requested */
          boolean autoplay = intent.getBooleanExtra("com.evretec.fire.alarm.sounds.extra.AUTOPLAY", false);

          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.fire.alarm.sounds.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e) {
                // Oh well...
              }
            }
          }

          // Downloads not tracked as pending still get a DOWNLOADED broadcast, but they do not
          // change the counter.
          if (isPendingDownload(pendingKey)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(pendingKey);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(pendingKey, path);

            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentIfChanged();
              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(pendingKey, path);
          }
        }
      }
      else if ("com.evretec.fire.alarm.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

        /* User cancelled file save */
        final String pendingKey = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.KEY");
        // Cancels and errors matter only for pending keys. No broadcast is sent for them.
        if (pendingKey != null && pendingKey.length() > 0 && isPendingDownload(pendingKey)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(pendingKey);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;

          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
          }
        }
      }
      else if ("com.evretec.fire.alarm.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

        /* Something went wrong */
        final String pendingKey = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.KEY");
        if (pendingKey != null && pendingKey.length() > 0 && isPendingDownload(pendingKey)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(pendingKey);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;

          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /*
   * Fields
   */

  /**
   * Current active file name.
   */
  String currentFile = "";

  /**
   * Queued file name.
   */
  private String queuedFile = "";

  /**
   * The currently active download processes.
   */
  private int activeDownloads;

  /**
   * Time (ms) when the record was last changed.
   */
  private long lastChangeTime;

  /**
   * Time (ms) when the record was last saved.
   */
  private long lastSaveTime;

  /**
   * Time (ms) when the save in progress started.
   */
  private long saveStartTime;

  /**
   * The list with the file downloads in progress.
   */
  private Set<String> pendingDownloads;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  private String savingFile;
  private String loadingFile;

  /**
   * External listener for cache events, if any.
   */
  private CacheEventListener listener;

  /**
   * Cache maps shared within this process, by file name.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * This listener must stay declared above the cache field. Field initializers run in source
   * order, so the AudioCacheMap built on the cache line would otherwise receive a null delete
   * listener.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

    @Override
    public void onFileDeleted(final String uri, final String path, final boolean ok) {
      // On failure, the path is reported through the localized message.
      if (ok) {
        broadcastDeleted(uri, path);
      }
      else {
        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * saveListener is declared below, so this initial map starts with no cache event listener.
   * onCreate attaches it.
   */
  AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

  static int defaultCacheSize() {
    return 1024;
  }

  /*
   * Events
   */

  /**
   * Records the change time and broadcasts every status change.
   */
  private CacheEventListener saveListener = new CacheEventListener() {

    @Override
    public void onCacheEvent(final String uri, final CacheItem.CacheStatus status) {
      // Every status change marks the map as changed, which makes the next saveCurrentIfChanged
      // write it.
      lastChangeTime = System.currentTimeMillis();

      /* Broadcast status change */
      Intent intent = new Intent();
      intent.setAction("com.evretec.fire.alarm.sounds.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.evretec.fire.alarm.sounds.extra.STATUS", status.name());
      intent.putExtra("com.evretec.fire.alarm.sounds.extra.FILE", uri);
      broadcastManager.sendBroadcast(intent);

      /* Pass to an external listener, if we have one */
      if (listener != null) {
        listener.onCacheEvent(uri, status);
      }
    }
  };

  /*
   * Cache access
   */

  /**
   * Starts saving the current cache map under the given file name.
   */
  final void saveFile(final String currentFile) {
    startSaver(currentFile, cache);
  }

  /**
   * Sets the status of a file.
   *
   * @param uri    The URI of the file to set.
   * @param status The status to assign.
   */
  public final void setItemStatus(final String uri, final CacheItem.CacheStatus status) {
    if (cache != null) {
      cache.setItemStatus(uri, status);
    }
  }

  /**
   * Sets the size for a file.
   *
   * @param uri  The URI  of the file to set.
   * @param size The size (bytes) to set.
   */
  public final void setItemSize(final String uri, final int size) {
    if (cache != null) {
      cache.setItemSize(uri, size);
    }
  }

  /**
   * Sets the status and size for an URI.
   *
   * @param uri    The URI of the file to set.
   * @param size   The size (bytes) to set.
   * @param status The status to assign.
   */
  public final void setItemSizeAndStatus(final String uri, final int size, final CacheItem.CacheStatus status) {
    if (cache != null) {
      cache.setItemSizeAndStatus(uri, size, status);
    }
  }

  /**
   * Sets the flag existence for an URI.
   *
   * @param uri    The URI of the file to set.
   * @param exists The existence flag to assign.
   */
  public final void setItemFlag(final String uri, final boolean exists) {
    if (cache != null) {
      cache.setItemFlag(uri, exists);
    }
  }

  /**
   * Returns info about the given URI.
   *
   * @param uri The URI that will be be checked.
   * @return The file info.
   */
  public final CacheItem getItemInfo(final String uri) {
    if (cache != null) {
      return cache.getItemInfo(uri);
    }

    return CacheItem.empty();
  }

  /**
   * Returns true if the URI exists in the cache.
   *
   * @param uri The URI that will be be checked.
   */
  public final boolean hasItem(final String uri) {
    if (cache != null) {
      return cache.hasItem(uri);
    }
    return false;
  }

  /**
   * Returns true if the URI exists in the cache and the file is cached.
   *
   * @param uri The URI that will be be checked.
   */
  public final boolean isCached(final String uri) {
    if (cache != null) {
      return cache.isCached(uri);
    }
    return false;
  }

  /**
   * Returns the file path for an URI.
   *
   * @param uri The URI that will be converted to a path.
   * @return The path, as a string.
   */
  public final String getItemFilePath(final String uri) {
    if (cache != null) {
      return cache.getItemFilePath(uri);
    }

    return "";
  }

  /**
   * Returns the file name for an URI.
   *
   * @param uri The URI that will be converted to its file name.
   * @return The file name, as a string.
   */
  public final String getItemFileName(final String uri) {
    if (cache != null) {
      return cache.getItemFileName(uri);
    }
    return "";
  }

  /**
   * Download file if we don't have it.
   *
   * @param uri The remote URI to be downloaded.
   * @return {@code true} if processing started, {@code false} if there is no connection or we have wrong file info.
   */
  public final boolean downloadIfNeeded(final String uri) {
    return downloadFile(uri, false, false, null);
  }

  /**
   * Download a new file, or check if we have in cache already, only if there is a network
   * connection. If the file already exists in the cache we provide the option to overwrite it.
   * If it is already cached, that is broadcast instead.
   *
   * @param uri The remote URI to be downloaded.
   * @param overwrite Set this to {@code true} if you would like to download the file even if it exists.
   * @param autoplay Set to {@code true} to send the autoplay intent when the download is complete.
   * @param autoplayIntent The intent to send on autoplay, or {@code null}.
   * @return {@code true} if processing started, {@code false} if there is no connection or we have wrong file info.
   */
  public final boolean downloadFile(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
    // A URI already pending returns true without touching the counter or the notification.
    if (isPendingDownload(uri)) {
      return true; // Already downloading this one
    }

    if (cache == null || uri == null || uri.length() <= 0) {
      return false;
    }

    boolean ok = false;

    // A cached entry counts only if its file still exists. If the file is gone, a new download is
    // started.
    if (!overwrite && cache.isCached(uri)) {
      /* If we have the file locally, indicate the fact */
      String cachedPath = cache.getItemFilePath(uri);
      if (new File(cachedPath).exists()) {
        // The item is reported ready and true is returned without starting a download.
        cache.setItemStatus(uri, CacheItem.CacheStatus.READY);

        broadcastAlreadyInCache(uri, cachedPath);
        return true;
      }
    }

    /* Only with a network connection */
    if (ConnectivityChecker.isConnected()) {
      ok = true;

      cache.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);

      /* Ensure that the directory exists */
      File dir = new File(cache.getDirectory());
      // The result is ignored. mkdirs also returns false when the directory already exists.
      dir.mkdirs();

      // Each download gets a fresh path, recorded before the downloader is told where to write.
      String path = cache.getNewFilePath(uri);
      cache.setItemFilePath(uri, path);

      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", uri);
      intent.putExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH", cache.getItemFilePath(uri));
      intent.putExtra("com.evretec.fire.alarm.sounds.extra.ACCEPT_HEADER", "audio/*");

      intent.putExtra("com.evretec.fire.alarm.sounds.extra.AUTOPLAY", autoplay);
      // Tags the request with the cache file current now, so the result can be routed to that file
      // even if the current file changes before the download finishes.
      intent.putExtra("com.evretec.fire.alarm.sounds.extra.AUDIO_CACHE_FILENAME", currentFile);
      intent.putExtra("com.evretec.fire.alarm.sounds.extra.TIMESTAMP", System.currentTimeMillis());

      if (autoplayIntent != null) {
        intent.putExtra("com.evretec.fire.alarm.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
      }

      intent.putExtra("com.evretec.fire.alarm.sounds.extra.OVERWRITE", false);

      // Reject HTML responses
      ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
      // An HTML response is rejected instead of being stored as an audio file.
      unacceptableMimeTypes.add("text/html");
      intent.putStringArrayListExtra("com.evretec.fire.alarm.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

      // Only a started download raises activeDownloads and starts the foreground notification.
      Notification notification = getNotificationBuilder().setContentText("").build();
      startForegroundNotification(notification);

      startService(intent);
      // The DOWNLOADING broadcast adds the same URI again. Set semantics keep one entry.
      addPendingDownload(uri);
    }

    return ok;
  }

  /**
   * Delete the cached file of the given URL.
   *
   */
  public final boolean deleteFile(final String uri) {
    if (cache == null || uri == null || uri.length() <= 0) {
      return false;
    }

    boolean ok = false;

    /* Only if we have a usable network connection */
    if (ConnectivityChecker.isConnected()) {

      /* Allow if we have a local cached file */
      if (cache.isCached(uri)) {
        // True means the deletion was accepted. The actual outcome arrives later through
        // broadcastDeleted or an error broadcast.
        ok = true;

        String path = cache.getItemFilePath(uri);

        if (path != null && path.length() > 0) {
          File file = new File(path);
          // If the file is already gone, the entry is reset without any broadcast.
          if (!file.exists()) {

            /* No file to delete */
            cache.setItemFlag(uri, false);
            cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
          }
          else {
            FileDeleter deleteTask = new FileDeleter(new FileDeleter.DeleteCallback() {

              @Override
              public void onDeleted(boolean ok) {
                if (ok) {

                  /* File was deleted successfully */
                  cache.setItemFlag(uri, false);
                  cache.setItemStatus(uri, CacheItem.CacheStatus.READY);

                  /* Broadcast deletion */
                  broadcastDeleted(uri, path);
                }
                else {

                  /* Broadcast error */
                  broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
              }

            });

            deleteTask.execute(path);
          }
        }
      }
    }

    return ok;
  }

  /**
   * Creates the notification for downloads.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    // One builder is kept per service. The channel id must match the channel created in onCreate
    // on Android O and later.
    if (notificationBuilder == null) {
      notificationBuilder =
        new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false); // No dates nor times
    }

    return notificationBuilder;
  }

  /**
   * Process the start and stop foreground calls.
   *
   * @param notification the notification to use.
   */
  private void startForegroundNotification(final Notification notification) {
    activeDownloads++;
    // This notification id is shared with the progress updates.
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Starts a pending download for later.
   *
   * @param uri The URI to keep track of.
   */
  private void addPendingDownload(final String uri) {
    if (pendingDownloads == null) {
      pendingDownloads = new android.support.v4.util.ArraySet<String>();
    }

    pendingDownloads.add(uri);
  }

  /**
   * @param name The name of the cache map.
   * @return The earlier AudioCacheMap or null.
   */
  public static AudioCacheMap getCacheMap(final String name) {
    // A null or empty name, or a store not yet created, yields null.
    if (name != null && name.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(name);
    }

    return null;
  }

  /**
   * Static access to the audio cache map.
   *
   * @param name The config name.
   * @param cache The cache map to store, or {@code null} to remove it.
   */
  public static void putCacheMap(final String name, final AudioCacheMap cache) {
    // Null or empty names are ignored. The store is created on first use.
    if (name != null && name.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }

      if (cacheMaps != null) {
        // ConcurrentHashMap rejects null values, so a null map means removal.
        if (cache != null) {
          cacheMaps.put(name, cache);
        }
        else {
          cacheMaps.remove(name);
        }
      }
    }
  }

  /**
   * Static access to check if we've marked an item not-found before.
   *
   * @param context Context to which the preference store should be read.
   * @param keyName Name of the key that identifies this.
   * @return {@code true} if the file was marked not found before.
   */
  static boolean isNotFoundMarked(final Context context, final String keyName) {
    boolean marked = false;
    // keyName must not be null. The key prefix and the preference file name must match
    // markNotFound.
    if (keyName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        marked = prefs.getBoolean("notfound_" + keyName, false);
      }
    }

    return marked;
  }

  /**
   * Static access to marking items as not found. This is for keeping state between
   * executions.
   *
   * @param context Context to which the preference store should be read.
   * @param keyName Name of the key that identifies this.
   */
  private static void markNotFound(final Context context, final String keyName) {
    if (keyName != null && keyName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + keyName, true);
          // apply() writes asynchronously, but reads in this process see the new value
          // immediately.
          editor.apply();
        }
      }
    }
  }

  /**
   * Load the given cache map file, but only if we're not already loading it.
   *
   * @param newFileName The cache filename to load.
   */
  final void loadFile(final String newFileName) {
    if (newFileName != null && newFileName.length() > 0 && !newFileName.equals(loadingFile)) {
      Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      loaderIntent.putExtra("com.evretec.fire.alarm.sounds.extra.FILENAME", newFileName);
      // This is set before the loader starts. Duplicate requests for this name are ignored until a
      // loader broadcast clears it.
      loadingFile = newFileName;
      startService(loaderIntent);

      if (newFileName.equals(queuedFile)) {
        queuedFile = "";
      }
    }
  }

  /**
   * Saves the current cache file, but only if it changed since the last save.
   */
  private void saveCurrentIfChanged() {
    if (hasChangedSinceSave()) {
      startSaver(currentFile, cache);
    }
  }

  /**
   * Starts the saver for this cache if we haven't started saving it already.
   *
   * @param currentFile The cache filename to save.
   * @param cacheMap    The cache map to save.
   */
  private void startSaver(final String currentFile, final AudioCacheMap cacheMap) {
    if (currentFile != null && currentFile.length() > 0 && cacheMap != null && !currentFile.equals(savingFile)) {
      Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

      /* Share the map with the saver through the static store */
      putCacheMap(currentFile, cacheMap);

      saverIntent.putExtra("com.evretec.fire.alarm.sounds.extra.FILENAME", currentFile);

      // This is set before the saver starts. Repeated requests for the same name are dropped until
      // a SAVED, CANCELLED or ERROR broadcast clears it.
      savingFile = currentFile;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
    }
  }

  /**
   * Switches the current cache file name to the given file name.
   *
   * @param newFileName The cache filename to load from later.
   * @param queueLoad   Set to true to merge the current cache map into an already loaded map.
   */
  final void switchCurrentFile(final String newFileName, final boolean queueLoad) {
    AudioCacheMap map = getCacheMap(newFileName);

    // With no map in memory, a blank map becomes current at once and the loader fills it in later.
    // queueLoad has no effect in this branch. Merging happens when LOADED calls back with
    // queueLoad set to true.
    if (map == null) {
      /* Initialize the new map to be blank */
      cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
      cache.cacheEventListener = saveListener;
      putCacheMap(newFileName, cache);

      /* Start the loader process since we don't have the cache in memory yet */
      loadFile(newFileName);
    }
    else {
      /* Start using  the pre-loaded map */
      map.deleteListener = deleteListener;
      map.cacheEventListener = saveListener;

      if (queueLoad && cache != null && map != cache) {
        map.mergeFrom(cache);
      }

      // The previous map is replaced. Any entries that were not merged stay only in the static
      // store under its old name.
      cache = map;
    }

    currentFile = newFileName;
  }

  /**
   * Stops using the given cache file name as the current one, after it was saved. Its map stays
   * in the static store, so the saver started for it still finds it.
   *
   * @param name The cache filename to close.
   */
  final void closeFile(final String name) {
    if (name.equals(currentFile)) {
      currentFile = "";
    }
  }

  /**
   * Returns the cache directory.
   */
  public final String getCacheDirectory() {
    if (cache != null) {
      return cache.getDirectory();
    }

    return "";
  }

  /**
   * Returns where a cache item's stored path lies on disk: an absolute path as it is, a bare
   * file name under the cache directory.
   *
   * @param path The path stored in a cache item.
   * @return The path on disk.
   */
  public final String getCachePath(final String path) {
    if (new File(path).isAbsolute()) {
      return path;
    }

    return new File(getCacheDirectory(), path).getPath();
  }

  /**
   * Returns true if the time that the record was last saved is BEFORE the time it was last changed.
   *
   * @return {@code true} if last changed time is greater than last save time.
   */
  private boolean hasChangedSinceSave() {
    // Equal timestamps count as unchanged. Both start at 0, so nothing is saved until a status
    // change is recorded.
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Check if this URI has a pending download.
   *
   * @param uri The URI to check.
   * @return {@code true} if we have a download for the URI or {@code false} otherwise.
   */
  final boolean isPendingDownload(final String uri) {
    return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
  }

  /*
   * Broadcasts
   */

  /**
   * Sends out a broadcast when a given file has been downloaded.
   *
   * @param uri The URI from which the data was downloaded.
   * @param newPath The path where the file was stored.
   */
  final void broadcastDownloaded(final String uri, final String newPath) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.fire.alarm.sounds.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", uri);
    intent.putExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH", newPath);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends out a broadcast when we already have this file.
   *
   * @param uri The URI that is already in the cache.
   * @param newPath The path that will be used to store the file.
   */
  private void broadcastAlreadyInCache(final String uri, final String newPath) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.fire.alarm.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", uri);
    intent.putExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH", newPath);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast that we loaded the given file name.
   *
   * @param filename File name that was loaded.
   */
  final void broadcastLoaded(final String filename) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.fire.alarm.sounds.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.fire.alarm.sounds.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast a cancellation for a given file name (either save or load).
   *
   * @param filename File name that was cancelled.
   */
  final void broadcastCancelled(final String filename) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.fire.alarm.sounds.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.fire.alarm.sounds.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast a deletion for a given file name.
   *
   * @param key  The key that identifies the cache item.
   * @param path The path of the deleted file.
   */
  final void broadcastDeleted(final String key, final String path) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.fire.alarm.sounds.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", key);
    intent.putExtra("com.evretec.fire.alarm.sounds.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.evretec.fire.alarm.sounds.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.fire.alarm.sounds.extra.FILE", "");

    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(final String file, final String message) {
    Intent intent = new Intent();
    intent.setAction("com.evretec.fire.alarm.sounds.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evretec.fire.alarm.sounds.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.evretec.fire.alarm.sounds.extra.FILE", file);

    broadcastManager.sendBroadcast(intent);
  }

  /*
   * Service lifecycle
   */

  LocalBroadcastManager broadcastManager;

  @Override
  public IBinder onBind(final Intent intent) {
    return new AudioBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager  = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O. This one is low importance and hidden on
    // the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel audioCacheNotificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      audioCacheNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      audioCacheNotificationChannel.setShowBadge(false);
      audioCacheNotificationChannel.enableLights(false);
      audioCacheNotificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(audioCacheNotificationChannel);
    }

    // The EMPTY sentinel is replaced so that this service always owns a writable map.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
    }

    // The initial map could not get this listener in its field initializer, because saveListener
    // is declared after it.
    cache.cacheEventListener = saveListener;

    /* If we're not already receiving stuff */
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.evretec.fire.alarm.sounds.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    /* If we're not already receiving stuff */
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evretec.fire.alarm.sounds.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.evretec.fire.alarm.sounds.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.evretec.fire.alarm.sounds.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // No save can be outstanding for a freshly registered receiver. Setting an empty string
        // also makes savingFile non-null for the equality checks.
        savingFile = "";
      }
    }

    /* If we're not already receiving stuff */
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evretec.fire.alarm.sounds.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.evretec.fire.alarm.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.evretec.fire.alarm.sounds.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.evretec.fire.alarm.sounds.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }

    /* If we're not already receiving stuff */
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evretec.fire.alarm.sounds.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.evretec.fire.alarm.sounds.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.evretec.fire.alarm.sounds.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // START_NOT_STICKY means the system does not restart the service with a null intent. The code
    // below expects a non-null intent and action.
    /* Validate the intent */
    final String action = intent.getAction();

    if (action.equals("com.evretec.fire.alarm.sounds.AudioCache.action.START")) {

      /* Nothing happens on startup since that's already handled at onCreate() */

    }
    else if (action.equals("com.evretec.fire.alarm.sounds.AudioCache.action.SAVE_CACHE")) {
      String currentFile = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FILENAME");
      // With no FILENAME extra, the current file is saved. If both are empty, startSaver does
      // nothing.
      if ((currentFile == null || currentFile.length() == 0)
        && this.currentFile != null && this.currentFile.length() > 0) {
        currentFile = this.currentFile;
      }

      boolean onlyIfChanged = intent.getBooleanExtra("com.evretec.fire.alarm.sounds.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED skips the save when no status change has been recorded since the last
      // successful save.
      if (!onlyIfChanged || hasChangedSinceSave()) {
        saveFile(currentFile);
      }
    }
    else if (action.equals("com.evretec.fire.alarm.sounds.AudioCache.action.LOAD_CACHE")) {
      String newFileName = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FILENAME");
      // With no FILENAME extra, the current file is reloaded. If it is already loading, loadFile
      // ignores the request.
      if ((newFileName == null || newFileName.length() == 0)
        && this.currentFile != null && this.currentFile.length() > 0) {
        newFileName = this.currentFile;
      }

      loadFile(newFileName);
    }
    else if (action.equals("com.evretec.fire.alarm.sounds.AudioCache.action.SET_ITEM")) {

    }
    else if (action.equals("com.evretec.fire.alarm.sounds.AudioCache.action.DOWNLOAD")) {
      downloadFile(intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI"), intent.getBooleanExtra("com.evretec.fire.alarm.sounds.extra.OVERWRITE", false), intent.getBooleanExtra("com.evretec.fire.alarm.sounds.extra.AUTOPLAY", false), intent.getParcelableExtra("com.evretec.fire.alarm.sounds.extra.AUTOPLAY_INTENT"));
    }
    else if (action.equals("com.evretec.fire.alarm.sounds.AudioCache.action.DELETE")) {
      deleteFile(intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI"));
    }

    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(final Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    /* Return true so that onRebind will be called */
    return true;
  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // The save runs after the receivers are unregistered, so its SAVED broadcast is no longer
    // handled here. It must run before cache is nulled, because startSaver ignores a null map.
    saveCurrentIfChanged();

    // Listeners are detached because the map can stay reachable through the static store after
    // this service is gone.
    if (cache != null) {
      // Once this is null, status changes to the shared map no longer broadcast from or update
      // this destroyed service.
      cache.cacheEventListener = null;
      cache.deleteListener = null;
    }
    cache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

}
