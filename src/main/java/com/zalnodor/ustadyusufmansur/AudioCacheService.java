/*
 * Keeps an in-memory map of downloaded audio entries for the current index file and drives helper
 * services that download entries, load and save index files, and run an updater for downloads that
 * finish under another index. Work arrives through public methods or start intents. The helpers
 * answer with local broadcasts, which the four inner receivers apply to the map before
 * re-broadcasting them to the app. Each started download raises activeDownloads and puts the
 * service in the foreground; end reports lower it, and at zero the map is saved if it changed and
 * the foreground is left. A static registry of maps by index filename lets a map survive a switch
 * away and be found again when a load or merge completes, while lastChangeTime against
 * lastSaveTime decides whether a save is needed.
 */
package com.zalnodor.ustadyusufmansur;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public per-item methods act only on the map in cache, so an entry belongs to whichever index
 * is current when the call is made; switching index with selectCache changes what every later call
 * sees.
 */
public class AudioCacheService extends Service implements CacheController {
  /**
   * Also names the private SharedPreferences file that holds the not-found marks.
   */
  private static final String TAG = "AudioCacheService";

  /**
   * Joined to an index filename to form the boolean preference key of its not-found mark; for a
   * file named a.idx the key is notfound_a.idx.
   */
  private static final String NOT_FOUND_PREF_PREFIX = "notfound_";

  /**
   * Static, so maps outlive any single service instance and are shared by all of them. It stays
   * null until the first registerCache call, which is why findCache checks for null.
   * ConcurrentHashMap accepts no null keys or values, so a null map is recorded by removing the
   * entry.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * With a live service the save runs at once, and only if something changed since the last
   * confirmed save. Without one, a SAVE_CACHE intent with ONLY_IF_CHANGED is started; it names no
   * file, so onStartCommand falls back to the current index filename. A null context does nothing,
   * even when a service is passed.
   */
  static void saveCache(Context context, AudioCacheService service) {
    if (context != null) {
      if (service != null) {
        service.saveCurrent();
      } else {
        Intent saveIntent = new Intent(Actions.SAVE_CACHE_ACTION, null,
            context.getApplicationContext(), AudioCacheService.class);
        saveIntent.putExtra(Constants.ONLY_IF_CHANGED, true);
        context.startService(saveIntent);
      }
    }
  }

  /**
   * A null or empty filename is ignored. apply() writes in the background, so readers of the same
   * preferences see the mark at once but it may reach disk later. mergeAndDelete skips any file
   * carrying the mark.
   */
  private static void markNotFound(Context context, String cacheFilename) {
    if (cacheFilename != null && cacheFilename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putBoolean(NOT_FOUND_PREF_PREFIX + cacheFilename, true);
          edit.apply();
        }
      }
    }
  }

  /**
   * Null or empty names are ignored; a null map removes the name's entry, and a non-null one
   * replaces any earlier map for the name. The registry is created on the first call with a valid
   * name.
   */
  public static void registerCache(String cacheFilename, AudioCacheMap cache) {
    if (cacheFilename != null && cacheFilename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }

      if (cacheMaps != null) {
        if (cache != null) {
          cacheMaps.put(cacheFilename, cache);
        } else {
          cacheMaps.remove(cacheFilename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any registration, or when no map is registered
   * under the name.
   */
  public static AudioCacheMap findCache(String cacheFilename) {
    AudioCacheMap result = null;

    if (cacheFilename != null && cacheFilename.length() > 0) {
      if (cacheMaps != null) {
        result = cacheMaps.get(cacheFilename);
      }
    }

    return result;
  }
  
  /**
   * Gets every status change after the STATUS_CHANGE broadcast has been sent; skipped while null.
   */
  private CacheController.StatusListener listener;

  /**
   * The current index map that all per-item methods use. switchCache and a merge-and-delete load
   * replace it, and onDestroy sets it to null, after which those methods return their defaults.
   */
  AudioCacheMap cache;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the index whose save is in flight, or empty. saveCacheFile drops a second request for
   * this name, and only the saver's reply for this name is acted on, after which it is cleared.
   */
  private String savingFilename;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the index whose normal load is in flight, or empty. loadCache skips a repeat request
   * for it, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only for
   * this name.
   */
  private String loadingFilename;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Turns a deletion reported by a map into a DELETED broadcast on success, or an error broadcast
   * naming the path on failure. It is attached to every map that becomes current, so reports reach
   * this service whichever index is selected.
   */
  private AudioCacheMap.FileDeleteListener cacheListener = new AudioCacheMap.FileDeleteListener() {
    @Override
    public void onFileDeleted(String fromUri, final String toPath, boolean success) {
      if (success) {
        broadcastDeleted(fromUri, toPath);
      } else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
    }
  };

  LocalBroadcastManager broadcastManager;

  /**
   * Empty means no index has been chosen yet; selectCache then merges the map built so far into
   * the selected one instead of saving it under a name. It is also sent with each download so
   * replies can be matched to an index.
   */
  private String currentFilename = "";
  /**
   * A name to load once the save in flight ends, whatever its outcome; loadCache clears it when
   * that name is loaded directly.
   */
  private String queuedFilename = "";

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URIs whose downloads this service is tracking. It is set back to null whenever it becomes
   * empty, so the null check in isPending also covers the empty case.
   */
  private Set<String> pendingDownloads;
  
  /**
   * Wall-clock milliseconds of the latest status change or applied load; hasChangedSinceSave
   * compares it with lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * The saveStartTime of the last save the saver confirmed, not the time its reply arrived.
   */
  private long lastSaveTime;
  /** When the save in progress started: a change after it is not in that save. */
  private long saveStartTime;
  /**
   * Downloads started by downloadWithOptions and not yet ended. Each end report lowers it; at zero
   * it is clamped so extra reports cannot push it below zero, the map is saved if it changed, and
   * the foreground notification is removed.
   */
  private int activeDownloads;

  /**
   * A map exists from construction, so calls made before onCreate do not see null; onCreate keeps
   * it unless it is null or AudioCacheMap.EMPTY.
   */
  public AudioCacheService() {
    cache = new AudioCacheMap(cacheListener);
  }

  /**
   * Saves under currentFilename only when hasChangedSinceSave is true; with no index chosen, the
   * empty name makes saveCacheFile do nothing.
   */
  private void saveCurrent() {
    if (hasChangedSinceSave()) {
      saveCacheFile(currentFilename, cache);
    }
  }

  /**
   * Saves without the change check, as used when leaving an index or on an explicit SAVE_CACHE
   * request.
   */
  private void saveFile(String filename) {
    saveCacheFile(filename, cache);
  }

  /**
   * The map is registered under the name before the saver starts, since the saver's intent carries
   * only the name. The start time is taken before the service starts, so any change made while the
   * save runs is later than saveStartTime and still counts as unsaved once the save is confirmed.
   * The parameter shadows the field.
   */
  private void saveCacheFile(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (cache != null && !filename.equals(savingFilename)) {
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saveIntent.putExtra(Constants.FILENAME, filename);

        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
      }
    }
  }

  /**
   * Only a repeat of the load already in flight is skipped. Another name replaces loadingFilename,
   * so the earlier load's replies are then ignored, except LOADED, which is checked against
   * currentFilename instead. Loading the queued name here also unqueues it.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(loadingFilename)) {
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(Constants.FILENAME, filename);

        loadingFilename = filename;
        startService(loadIntent);

        if (filename.equals(queuedFilename)) {
          queuedFilename = "";
        }
      }
    }  
  }

  /**
   * With a registered map for the name, that map is reused and given this service's listeners;
   * with merge, the entries of the map being left are merged into it, never a map into itself.
   * Without one, an empty map is registered and becomes current at once, and a load is started;
   * its LOADED reply runs this method again, which then takes whatever map the registry holds for
   * the name.
   */
  private void switchCache(String filename, boolean merge) {
    AudioCacheMap cache = findCache(filename);

    if (cache == null) {
      this.cache = new AudioCacheMap(cacheListener);
      this.cache.statusListener = statusListener;

      registerCache(filename, this.cache);

      loadCache(filename);
    } else {
      cache.fileDeleteListener = cacheListener;
      cache.statusListener = statusListener;
      if (merge && this.cache != null && cache != this.cache) {
        cache.mergeFrom(this.cache);
      }

      this.cache = cache;
    }

    // Set only after the map is in place; a LOADED reply is applied only while its name is still
    // current.
    currentFilename = filename;
  }

  /**
   * Starts a loader with MERGE_AND_DELETE for another index; the merge itself happens when
   * AudioCacheLoaderReceiver gets LOADED. Files with a not-found mark and the current index are
   * skipped. loadingFilename is not set, so this can run beside a normal load.
   */
  public final void mergeAndDelete(String filenameToMerge) {
    if (filenameToMerge.length() > 0) {
      boolean isNotFound = false;
      if (filenameToMerge.length() > 0) {
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
          isNotFound = prefs.getBoolean(NOT_FOUND_PREF_PREFIX + filenameToMerge, false);
        }
      }

      if (!isNotFound) {
        if (!filenameToMerge.equals(currentFilename)) {
          Intent loadIntent = new Intent(this, AudioCacheLoader.class);
          loadIntent.putExtra(Constants.FILENAME, filenameToMerge);
          loadIntent.putExtra(Constants.MERGE_AND_DELETE, true);

          startService(loadIntent);
        }
      }
    }
  }

  /**
   * Example: with a current, selecting b registers and saves a's map under a, then makes b current
   * without merging, loading b if no map is registered for it. With no current name, the selected
   * index absorbs the map built so far. If cache is null, nothing is saved and the switch goes
   * ahead.
   */
  public final void selectCache(String filename) {
    if (filename.length() > 0) {
      if (cache != null) {
        if (filename.equals(currentFilename)) {
          // same cache
          return;
        }

        if (currentFilename == null || currentFilename.length() <= 0) {
          switchCache(filename, true);
          return;
        }

        // Registered even when the save below is skipped because this name is already saving, so
        // switching back finds the map instead of loading it from file.
        registerCache(currentFilename, cache);

        saveFile(currentFilename);
      }

      // switch cache
      switchCache(filename, false);
    }
  }

  /**
   * Each query here returns a fixed default when there is no map: NONE here, false for
   * isDownloaded and isCached, -1 for progress, an empty string for the path and CacheItem.empty()
   * for the item. The setters then do nothing.
   */
  @Override
  public final CacheItem.CacheState getState(String fromUri) {
    CacheItem.CacheState result = CacheItem.CacheState.NONE;

    if (cache != null) {
      result = cache.getState(fromUri);
    }

    return result;
  }

  /**
   * Asks the map's hasItem, while isCached asks its isCached; downloadWithOptions and deleteCache
   * test the latter.
   */
  public final boolean isDownloaded(String fromUri) {
    boolean result = false;

    if (cache != null) {
      result = cache.hasItem(fromUri);
    }

    return result;
  }

  public final boolean isCached(String fromUri) {
    boolean result = false;

    if (cache != null) {
      result = cache.isCached(fromUri);
    }

    return result;
  }

  @Override
  public final int getProgress(String fromUri) {
    int result = -1;

    if (cache != null) {
      result = cache.getProgress(fromUri);
    }

    return result;
  }

  public final CacheItem getCacheItem(String fromUri) {
    CacheItem result;

    if (cache != null) {
      result = cache.getItem(fromUri);
    } else {
      result = CacheItem.empty();
    }

    return result;
  }

  public final String getFilePath(String fromUri) {
    String result = "";

    if (cache != null) {
      result = cache.getFilePath(fromUri);
    }

    return result;
  }

  public final void markDownloaded(String fromUri, boolean downloaded) {
    if (cache != null) {
      cache.setDownloaded(fromUri, downloaded);
    }
  }

  public final void setState(String fromUri, CacheItem.CacheState state) {
    if (cache != null) {
      cache.setState(fromUri, state);
    }
  }

  public final void setProgress(String fromUri, int progress) {
    if (cache != null) {
      cache.setProgress(fromUri, progress);
    }
  }

  public final void setProgressState(String fromUri, int progress, CacheItem.CacheState state) {
    if (cache != null) {
      cache.setProgressAndState(fromUri, progress, state);
    }
  }

  /**
   * Sent through the local broadcast manager, so only receivers in this app process get it.
   * broadcastManager is set in onCreate, so every broadcast helper needs onCreate to have run.
   */
  final void broadcastLoaded(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.LOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Constants.FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastCancelled(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Constants.FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The URI goes under both FILE and FROM_URI, so receivers reading either key find it.
   */
  final void broadcastErrorMessage(String fromUri, String message) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Constants.ERROR_MESSAGE, message);
    broadcastIntent.putExtra(Constants.FILE, fromUri);
    broadcastIntent.putExtra(Constants.FROM_URI, fromUri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Carries no message and an empty FILE, for failures not tied to one URI.
   */
  final void broadcastError() {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Constants.FILE, "");
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * A set, so adding a URI twice keeps one entry; created on first use because it is nulled when
   * emptied.
   */
  private void addPending(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DOWNLOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Constants.FROM_URI, fromUri);
    broadcastIntent.putExtra(Constants.TO_PATH, toPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Null-safe on both the set and the URI.
   */
  final boolean isPending(String fromUri) {
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  /**
   * startForeground and the progress updates use the same id, so each update replaces the
   * foreground notification instead of adding another.
   */
  public static final int FOREGROUND_ID = R.id.audio_download_notification;
  private static final String CHANNEL_ID = "audio_cache";

  /**
   * Plain download with no overwrite and no autoplay intent; see downloadWithOptions for the
   * result.
   */
  public final boolean download(String url, boolean autoPlay) {
    return downloadWithOptions(url, false, autoPlay, null);
  }

  /**
   * One builder is kept and reused, so anything a caller sets, such as progress, stays on it until
   * a later caller changes it. The notification alerts only once, is ongoing and shows no
   * timestamp.
   */
  private NotificationCompat.Builder buildNotification() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * A URI that is already pending returns true at once, without touching the counter or the
   * notification. Otherwise the counter is raised and the service goes foreground only when the
   * downloader is started. The result is false only when the URI is empty, the map is null, or
   * storage is unavailable.
   */
  public final boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
    if (isPending(fromUri)) {
      return true;
    }

    if (cache != null && fromUri != null && fromUri.length() > 0) {
      // Unless overwrite is asked, a cached entry whose file still exists is marked READY and
      // reported as ALREADY_IN_CACHE with no download. If its file is gone, the code falls through
      // and downloads again to a newly created path.
      if (!overwrite && cache.isCached(fromUri)) {
        String filePath = cache.getFilePath(fromUri);
        File file = new File(filePath);
        if (file.exists()) {
          cache.setState(fromUri, CacheItem.CacheState.READY);
          Intent broadcast = new Intent();
          broadcast.setAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.ALREADY_IN_CACHE");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(Constants.FROM_URI, fromUri);
          broadcast.putExtra(Constants.TO_PATH, filePath);
          broadcastManager.sendBroadcast(broadcast);

          return true;
        }
      }

      boolean storageAvailable = StorageUtils.isStorageAvailable();
      if (storageAvailable) {
        Notification notification = buildNotification()
            .setContentText("")
            .build();

        // Raised once per started download and lowered by the downloader and updater receivers
        // when it ends; the service enters the foreground before the downloader starts.
        activeDownloads++;
        startForeground(FOREGROUND_ID, notification);

        cache.setState(fromUri, CacheItem.CacheState.QUEUED);
        String cacheDirPath = cache.getCacheDir();
        File dirFile = new File(cacheDirPath);
        // The result of mkdirs is ignored, and an existing directory is fine.
        dirFile.mkdirs();

        // A fresh path is made and stored in the entry, then read back from the map for the
        // intent.
        String filePath = cache.createFilePath(fromUri);

        cache.setFilePath(fromUri, filePath);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra(Constants.FROM_URI, fromUri);
        intent.putExtra(Constants.TO_PATH, cache.getFilePath(fromUri));
        intent.putExtra(Constants.ACCEPT_HEADER, "audio/*");
        intent.putExtra(Constants.AUTOPLAY, autoPlay);
        // The index current now; when replies come back, FileDownloaderReceiver compares it with
        // the index current then to decide which map to update.
        intent.putExtra(Constants.AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra(Constants.TIMESTAMP, System.currentTimeMillis());
        if (autoPlayIntent != null) {
          intent.putExtra(Constants.AUTOPLAY_INTENT, autoPlayIntent);
        }
        intent.putExtra(Constants.OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(Constants.UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

        startService(intent);

        // Marked pending after the downloader is started; a later DOWNLOADING reply adds it again,
        // which the set ignores.
        addPending(fromUri);

        return true;
      }
    }

    return false;
  }
  
  /**
   * Returns true once a cached URI is found with storage available, before any file deletion
   * finishes, so true does not mean the file is gone; success or failure comes later as DELETED or
   * error broadcasts. Example: a cached entry whose file was already removed is marked not
   * downloaded and READY, true is returned, and nothing is broadcast.
   */
  public final boolean deleteCache(final String fromUri) {
    boolean result = false;

    if (cache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        boolean storageAvailable = StorageUtils.isStorageAvailable();
        if (storageAvailable) {
          if (cache.isCached(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
              File file = new File(path);
              boolean fileExists = file.exists();
              if (fileExists) {
                // On success the callback marks the entry not downloaded and READY and broadcasts
                // DELETED; on failure it broadcasts an error naming the path.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                  @Override
                  public void onDeleteResult(boolean success) {
                    if (success) {
                      cache.setDownloaded(fromUri, false);
                      cache.setState(fromUri, CacheItem.CacheState.READY);

                      broadcastDeleted(fromUri, path);
                    } else {
                      broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                  }
                });
                task.execute(path);
              } else {
                cache.setDownloaded(fromUri, false);
                cache.setState(fromUri, CacheItem.CacheState.READY);
              }
            }

            result = true;
          }
        }
      }
    }

    return result;
  }

  /**
   * Only a QUEUED or DOWNLOADING entry is cancelled, by sending the CANCEL action to the
   * downloader with the current index name. Counters and pending marks are left alone here; they
   * drop when the downloader's CANCELLED reply arrives.
   */
  public final void cancelDownload(String fromUri) {
    if (cache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        CacheItem.CacheState state = cache.getState(fromUri);
        boolean cancelIt = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        if (cancelIt) {
          Intent intent = new Intent("com.zalnodor.ustadyusufmansur.FileDownloader.action.CANCEL", null,
              getApplicationContext(), FileDownloader.class);
          intent.putExtra(Constants.FROM_URI, fromUri);
          intent.putExtra(Constants.TIMESTAMP, System.currentTimeMillis());
          intent.putExtra(Constants.AUDIO_CACHE_FILENAME, currentFilename);
          startService(intent);
        }
      }
    }
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DELETED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(Constants.FROM_URI, fromUri);
    broadcastIntent.putExtra(Constants.TO_PATH, toPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Each bind gets a new ServiceBinder wrapping this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * broadcastManager is set first because most of what follows, and every broadcast helper, uses
   * it. On API 26 and later the notification channel must exist before a notification on
   * CHANNEL_ID is posted. Each receiver is registered only if not already present, and the
   * in-flight save and load names start empty.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    StorageUtils.init(this);

    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      // Low importance, hidden on the lock screen, with no badge, light or vibration.
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);

      notificationManager.createNotificationChannel(notificationChannel);
    }

    // A null map or the AudioCacheMap.EMPTY instance is replaced, so updates go to a map of this
    // service's own, which then gets the status listener.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(cacheListener);
    }
    cache.statusListener = statusListener;

    // Downloader replies: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }
    
    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalnodor.ustadyusufmansur.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);

        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalnodor.ustadyusufmansur.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);

        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalnodor.ustadyusufmansur.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.zalnodor.ustadyusufmansur.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();

      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  /**
   * Receivers are unregistered first, so helper replies stop reaching this instance during
   * teardown. savingFilename is cleared before saveCurrent, so a save in flight for the same name
   * does not block this last one, whose reply this instance no longer hears. Listeners are then
   * detached from the map, which can stay in the static registry, and cache is nulled.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;

      savingFilename = "";
    }

    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;

      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveCurrent();

    if (cache != null) {
      cache.statusListener = null;
      cache.fileDeleteListener = null;
    }
    cache = null;

    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Returning true asks the system to call onRebind, not onBind, when clients bind again after all
   * have unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Strict comparison, and both times start at 0, so a fresh service reports no change until a
   * status change or a load sets lastChangeTime. A confirmed save counts from the time it started.
   * Example: a change at 1000 and a save started at 1500 gives false; another change at 1600, while
   * that save still runs, gives true.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * With START_NOT_STICKY, the service is not recreated after being killed unless new start
   * intents are pending. SAVE_CACHE and LOAD_CACHE fall back to the current index name when the
   * intent gives none, and SAVE_CACHE checks for changes only when ONLY_IF_CHANGED is set. START
   * and SET_CACHE_ITEM do nothing beyond starting the service, and unknown actions are ignored.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    int result = START_NOT_STICKY;

    String action = intent.getAction();
    if (action.equals(Actions.START_ACTION)) {
      // nothing to do
    } else if (action.equals(Actions.SAVE_CACHE_ACTION)) {
      String filename = intent.getStringExtra(Constants.FILENAME);
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      boolean checkChanged = intent.getBooleanExtra(Constants.ONLY_IF_CHANGED, false);
      if (!checkChanged || hasChangedSinceSave()) {
        saveFile(filename);
      }
    } else if (action.equals(Actions.LOAD_CACHE_ACTION)) {
      String filename = intent.getStringExtra(Constants.FILENAME);
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      loadCache(filename);
    } else if (action.equals(Actions.SET_CACHE_ITEM_ACTION)) {
      // nothing to do
    } else if (action.equals(Actions.DOWNLOAD_ACTION)) {
      String url = intent.getStringExtra(Constants.FROM_URI);
      boolean overwrite = intent.getBooleanExtra(Constants.OVERWRITE, false);
      boolean autoPlay = intent.getBooleanExtra(Constants.AUTOPLAY, false);
      PendingIntent autoPlayIntent = intent.getParcelableExtra(Constants.AUTOPLAY_INTENT);
      downloadWithOptions(url, overwrite, autoPlay, autoPlayIntent);
    } else if (action.equals(Actions.DELETE_ACTION)) {
      String fromUri = intent.getStringExtra(Constants.FROM_URI);
      deleteCache(fromUri);
    }

    return result;
  }

  /**
   * Each change stamps lastChangeTime, so hasChangedSinceSave stays true until a save started
   * after it is confirmed. It then sends STATUS_CHANGE with the state's enum name and the key, and
   * calls listener last.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.CacheState state) {
      lastChangeTime = System.currentTimeMillis();
      Intent statusChangeIntent = new Intent();
      statusChangeIntent.setAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.STATUS_CHANGE");
      statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
      statusChangeIntent.putExtra(AudioCacheService.Constants.STATUS, state.name());
      statusChangeIntent.putExtra(AudioCacheService.Constants.FILE, key);
      broadcastManager.sendBroadcast(statusChangeIntent);

      // pass this event onto listener.
      if (listener != null) {
        listener.onStatusChanged(key, state);
      }
    }
  };

  /**
   * Extra keys shared with the helper services and with receivers of this service's broadcasts;
   * downloader messages use FROM_URI and TO_PATH, and updater replies use KEY and PATH.
   */
  public static final class Constants {
    // intent action extras
    public static final String FILENAME = "com.zalnodor.ustadyusufmansur.extra.FILENAME";
    public static final String FILE = "com.zalnodor.ustadyusufmansur.extra.FILE";
    public static final String STATUS = "com.zalnodor.ustadyusufmansur.extra.STATUS";
    public static final String ONLY_IF_CHANGED = "com.zalnodor.ustadyusufmansur.extra.ONLY_IF_CHANGED";

    public static final String KEY = "com.zalnodor.ustadyusufmansur.extra.KEY";
    public static final String FROM_URI = "com.zalnodor.ustadyusufmansur.extra.FROM_URI";
    public static final String TO_PATH = "com.zalnodor.ustadyusufmansur.extra.TO_PATH";
    public static final String AUTOPLAY = "com.zalnodor.ustadyusufmansur.extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT = "com.zalnodor.ustadyusufmansur.extra.AUTOPLAY_INTENT";
    public static final String OVERWRITE = "com.zalnodor.ustadyusufmansur.extra.OVERWRITE";
    public static final String TIMESTAMP = "com.zalnodor.ustadyusufmansur.extra.TIMESTAMP";
    public static final String ACCEPT_HEADER = "com.zalnodor.ustadyusufmansur.extra.ACCEPT_HEADER";

    public static final String AUDIO_CACHE_FILENAME = "com.zalnodor.ustadyusufmansur.extra.AUDIO_CACHE_FILENAME";

    public static final String UNACCEPTABLE_MIME_TYPES = "com.zalnodor.ustadyusufmansur.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String MERGE_AND_DELETE = "com.zalnodor.ustadyusufmansur.extra.MERGE_AND_DELETE";
    public static final String PATH = "com.zalnodor.ustadyusufmansur.extra.PATH";
    public static final String ERROR_MESSAGE = "com.zalnodor.ustadyusufmansur.extra.ERROR_MESSAGE";

    public static final String PROGRESS_BYTES = "com.zalnodor.ustadyusufmansur.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES = "com.zalnodor.ustadyusufmansur.extra.TOTAL_BYTES";

    private Constants() {
    }
  }

  /**
   * Start-intent actions read by onStartCommand; START and SET_CACHE_ITEM are accepted but do
   * nothing there.
   */
  public static final class Actions {
    public static final String START_ACTION = "com.zalnodor.ustadyusufmansur.AudioCache.action.START";
    public static final String SAVE_CACHE_ACTION = "com.zalnodor.ustadyusufmansur.AudioCache.action.SAVE_CACHE";
    public static final String LOAD_CACHE_ACTION = "com.zalnodor.ustadyusufmansur.AudioCache.action.LOAD_CACHE";
    public static final String SET_CACHE_ITEM_ACTION = "com.zalnodor.ustadyusufmansur.AudioCache.action.SET_ITEM";
    public static final String DOWNLOAD_ACTION = "com.zalnodor.ustadyusufmansur.AudioCache.action.DOWNLOAD";
    public static final String DELETE_ACTION = "com.zalnodor.ustadyusufmansur.AudioCache.action.DELETE";

    private Actions() {
    }
  }

  /**
   * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for a download
   * whose index was no longer current. Only keys still pending lower the download count, so a
   * download already counted down when it finished is not counted twice.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.zalnodor.ustadyusufmansur.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra(Constants.KEY);
        if (key != null && key.length() > 0) {
          String to_path = intent.getStringExtra(Constants.PATH);

          // The autoplay intent is fired before any bookkeeping, and a cancelled PendingIntent is
          // ignored.
          boolean autoplay = intent.getBooleanExtra(Constants.AUTOPLAY, false);
          if (autoplay) {
            PendingIntent autoPlayIntent = intent.getParcelableExtra(Constants.AUTOPLAY_INTENT);
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // do nothing.
              }
            }
          }

          // Example: a download started under index a finishes while b is current, and b's map
          // lacks the key. The downloader receiver leaves it pending, so this reply removes it,
          // broadcasts DOWNLOADED and lowers the count. If b's map had the key, that receiver has
          // already done so and only the broadcast remains here.
          if (AudioCacheService.this.isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(key, to_path);

            // At zero the count is clamped, the current map is saved if it changed, and the
            // foreground notification is removed.
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCurrent();

              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, to_path);
          }
        }
      } else if ("com.zalnodor.ustadyusufmansur.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancelled and failed updates end the download silently: no broadcast, only the pending
        // mark and the count change.
        String key = intent.getStringExtra(Constants.KEY);
        if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveCurrent();

            stopForeground(true);
          }
        }
      } else if ("com.zalnodor.ustadyusufmansur.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra(Constants.KEY);
        if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveCurrent();

            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * matchesCurrentFilename is true when the download was started while the index current now was
   * current. A reply from another index still updates the current map when that map has the key,
   * and for DOWNLOADED the updater is also started with that other index's name.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // determine if downloader is associated with current cache
      // if so, then update progress directly otherwise update cache set file path to final filepath (if succeeded)
      String audioCacheFilename = intent.getStringExtra(AudioCacheService.Constants.AUDIO_CACHE_FILENAME);
      boolean matchesCurrentFilename = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

      if ("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra(Constants.FROM_URI);
        // DOWNLOADING marks the entry, marks the URI pending again without touching the count, and
        // relays the reply as this service's own DOWNLOADING broadcast.
        if (key != null && key.length() > 0 && (matchesCurrentFilename || cache.hasItem(key))) {
          String to_path = intent.getStringExtra(Constants.TO_PATH);

          cache.setState(key, CacheItem.CacheState.DOWNLOADING);

          addPending(key);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.DOWNLOADING");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(Constants.FROM_URI, key);
          broadcastIntent.putExtra(Constants.TO_PATH, to_path);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      if ("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra(Constants.FROM_URI);
        if (key != null && key.length() > 0) {

          if (matchesCurrentFilename || cache.hasItem(key)) {
            String to_path = intent.getStringExtra(Constants.TO_PATH);

            // Both the downloaded flag and the DOWNLOADED state are set, and the autoplay intent,
            // if any, is then fired.
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra(Constants.AUTOPLAY, false);
            if (autoplay) {
              PendingIntent autoPlayIntent = intent.getParcelableExtra(Constants.AUTOPLAY_INTENT);
              if (autoPlayIntent != null) {
                try {
                  autoPlayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // do nothing.
                }
              }
            }

            // Read before the pending mark is removed below; afterwards isPending would be false
            // for this key.
            boolean manageLifecycleForegroundService = matchesCurrentFilename || AudioCacheService.this.isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(key, to_path);

            // Counted down only if the reply belongs to the current index or was still pending,
            // matching the increment made when the download started.
            if (manageLifecycleForegroundService) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }

          // if this download did not match the current cache, then perform updater task.
          if (!matchesCurrentFilename) {
            // The updater gets every extra of the reply plus the index name, KEY and PATH, and is
            // started as a foreground service. The name, key and path must all be non-empty or
            // nothing is started.
            String path = intent.getStringExtra(Constants.TO_PATH);
            if (audioCacheFilename != null && audioCacheFilename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
              Intent updaterIntent = new Intent("com.zalnodor.ustadyusufmansur.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra(Constants.AUDIO_CACHE_FILENAME, audioCacheFilename);
              updaterIntent.putExtra(Constants.KEY, key);
              updaterIntent.putExtra(Constants.PATH, path);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra(Constants.FROM_URI);
        if (key != null && key.length() > 0 && (matchesCurrentFilename || cache.hasItem(key))) {
          // Byte counts arrive as longs and are cast to int for the progress bar; the cast keeps
          // the low 32 bits, so sizes above 2147483647 bytes come out changed, for example
          // negative.
          long progress = intent.getLongExtra(Constants.PROGRESS_BYTES, 0l);
          long total = intent.getLongExtra(Constants.TOTAL_BYTES, 0l);
          String path = intent.getStringExtra(Constants.TO_PATH);

          // Shows the last path segment: after the last slash, or after the last backslash only
          // when there is no slash. Example: /data/audio/track.mp3 becomes track.mp3; a path with
          // no separator is shown whole, and a null path as empty text.
          String displayName = "";
          if (path != null) {
            displayName = path;
            int offset = displayName.lastIndexOf('/');
            if (offset < 0) {
              offset = displayName.lastIndexOf('\\');
            }
            if (offset >= 0) {
              displayName = displayName.substring(offset + 1);
            }
          }

          Notification notification = buildNotification()
              .setContentText(displayName)
              .setProgress((int)total, (int)progress, false)
              .build();

          notificationManager.notify(FOREGROUND_ID, notification);
        }
      } else if ("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra(Constants.FROM_URI);
        // A download that belongs to an index that is no longer current is still counted down.
        if (key != null && key.length() > 0 && (matchesCurrentFilename || cache.hasItem(key) || isPending(key))) {
          // The state is set to CANCELLED only when the current index is concerned; a pending
          // download from another index is only counted down.
          if (matchesCurrentFilename || cache.hasItem(key)) {
            cache.setState(key, CacheItem.CacheState.CANCELLED);
          }

          boolean manageLifecycleForegroundService = matchesCurrentFilename || AudioCacheService.this.isPending(key);
          if (manageLifecycleForegroundService) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCurrent();

              stopForeground(true);
            }
          }
        }
      } else if ("com.zalnodor.ustadyusufmansur.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra(Constants.FROM_URI);
        if (key != null && key.length() > 0 && (matchesCurrentFilename || cache.hasItem(key) || isPending(key))) {
          // An error message is broadcast only for the current index; when the reply has no
          // message, the plain error broadcast is sent.
          if (matchesCurrentFilename || cache.hasItem(key)) {
            cache.setState(key, CacheItem.CacheState.ERROR);
            String errorMessage = intent.getStringExtra(Constants.ERROR_MESSAGE);
            if (errorMessage != null && errorMessage.length() > 0) {
              broadcastErrorMessage(key, errorMessage);
            } else {
              broadcastError();
            }
          }

          boolean manageLifecycleForegroundService = matchesCurrentFilename || AudioCacheService.this.isPending(key);
          if (manageLifecycleForegroundService) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveCurrent();

              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * LOADED with MERGE_AND_DELETE folds another index into the current one. The current map's
   * entries are merged into the loaded map, which then becomes current under the current name. The
   * other index's file in app-private storage is deleted, marked not found and dropped from the
   * registry, so it is not merged again.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.zalnodor.ustadyusufmansur.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(Constants.FILENAME);

        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra(Constants.MERGE_AND_DELETE, false);

          if (mergeAndDelete) {
            boolean merged = false;
            if (filename.length() > 0) {
              // Nothing happens when the name is the current index or no map is registered for it,
              // and then no LOADED broadcast is sent.
              if (!filename.equals(currentFilename)) {
                AudioCacheMap cacheToMerge = findCache(filename);
                if (cacheToMerge != null) {
                  if (cacheToMerge != null) {
                    cacheToMerge.fileDeleteListener = cacheListener;
                    cacheToMerge.statusListener = statusListener;

                    if (cacheToMerge != cache && cache != null) {
                      // merge
                      cacheToMerge.mergeFrom(cache);
                    }
                    cache = cacheToMerge;

                    registerCache(currentFilename, cache);
                  }

                  // getFileStreamPath resolves the name inside the app's private files directory,
                  // and the delete result is ignored.
                  File file = AudioCacheService.this.getFileStreamPath(filename);
                  final String path = file.getAbsolutePath();
                  if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                      @Override
                      public void onDeleteResult(boolean success) {
                        // result is not needed
                      }
                    });
                    task.execute(path);
                  }

                  AudioCacheService.markNotFound(AudioCacheService.this, filename);
                  if (filename.length() > 0 && cacheMaps != null) {
                    // clear cache from cacheMaps
                    cacheMaps.remove(filename);
                  }

                  merged = true;
                }
              }
            }

            if (merged) {
              // flag change so the merged map gets saved
              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(filename);
            }

          } else {
            // A normal LOADED is applied only while its name is current; otherwise it is ignored
            // and loadingFilename is left as it is.
            if (filename.equals(currentFilename)) {
              // With merge, switchCache takes the registered map for the name and merges any other
              // current map into it.
              switchCache(filename, true);

              if (filename.equals(queuedFilename)) {
                queuedFilename = "";
              }

              // Stamped so the loaded map counts as unsaved.
              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(filename);

              loadingFilename = "";
            }
          }
        }
      } else if ("com.zalnodor.ustadyusufmansur.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(Constants.FILENAME);

        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);

          loadingFilename = "";
        }
      } else if ("com.zalnodor.ustadyusufmansur.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // For a merge, the missing file is marked so later mergeAndDelete calls skip it; for a
        // normal load, an error is broadcast only if it is the load in flight.
        String filename = intent.getStringExtra(Constants.FILENAME);

        boolean mergeAndDelete = intent.getBooleanExtra(Constants.MERGE_AND_DELETE, false);
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();

            loadingFilename = "";
          }
        }
      } else if ("com.zalnodor.ustadyusufmansur.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(Constants.FILENAME);

        // A failed merge is ignored; a failed normal load is reported only if it is the load in
        // flight.
        boolean mergeAndDelete = intent.getBooleanExtra(Constants.MERGE_AND_DELETE, false);
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();

            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Only the reply for the save in flight counts. Every outcome clears savingFilename and then
   * loads the queued index, if any; only SAVED moves lastSaveTime, so after a cancelled or failed
   * save the map still counts as changed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
          
      if ("com.zalnodor.ustadyusufmansur.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(Constants.FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          // Uses the start time, not now, so changes made while the save ran stay unsaved.
          lastSaveTime = saveStartTime;

          Intent statusChangeIntent = new Intent();
          statusChangeIntent.setAction("com.zalnodor.ustadyusufmansur.AudioCache.broadcast.SAVED");
          statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
          statusChangeIntent.putExtra(AudioCacheService.Constants.FILENAME, filename);
          broadcastManager.sendBroadcast(statusChangeIntent);

          savingFilename = "";

          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.zalnodor.ustadyusufmansur.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(Constants.FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);

          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.zalnodor.ustadyusufmansur.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(Constants.FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();

          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }
}
