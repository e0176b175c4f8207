/*
 * Runs a started and bound Android service that keeps an AudioCacheMap of downloaded audio entries
 * keyed by URL and tied to a named cache file. Start commands and bound callers ask for downloads,
 * deletions, loads and saves. The work itself runs in the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services, whose local broadcasts come back to the four
 * inner receivers registered in onCreate. Those receivers update entry status, rebroadcast
 * AudioCache events, and track pendingUrls and foregroundCount so the download notification stays
 * up until the last started download ends, when unsaved changes are saved. A static table holds
 * cache maps by file name; the service puts the map there before a save and reads it back after a
 * load.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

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

public class AudioCacheService extends Service implements CacheManager {
  /**
   * Private SharedPreferences file and key prefix used by markNotFound, which stores the key
   * prefix + filename as true, so a file named a.dat is stored as notfound_a.dat.
   */
  private static final String PREFS_FILE = "AudioCacheService";
  private static final String PREF_PREFIX_NOTFOUND = "notfound_";
  /**
   * Capacity given to every AudioCacheMap created by this service, and the value getMaxCacheSize
   * returns.
   */
  static final int DEFAULT_CACHE_SIZE = 1024;
  /**
   * Channel id shared by the Android O+ channel created in onCreate and by the notification
   * builder.
   */
  static final String NOTIFICATION_CHANNEL = "audio_cache";

  /**
   * Name of the cache file the live cacheMap belongs to. It stays empty until switchCache sets it,
   * and while it is empty every save is skipped because startSaver rejects empty names.
   */
  String currentFile = "";
  /**
   * File a loader run is in progress for, or empty. startLoader skips a repeat request for this
   * name, and each matching loader result clears it.
   */
  private String loadingFile;
  /**
   * File a saver run is in progress for, or empty. startSaver skips a repeat request for this
   * name, and each matching saver result clears it.
   */
  private String savingFile;
  /**
   * File queued to load once the running save ends. Each saver result starts it and clears it, and
   * startLoader clears it when it starts that same file directly.
   */
  private String pendingFile = "";

  /**
   * Turns the map's delete reports into DELETED or ERROR broadcasts. The same listener is
   * reattached whenever another map becomes current.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onFileDeleted(String item, String filePath, boolean result) {
      if (result) {
        broadcastDeleted(item, filePath);
      } else {
        broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, filePath));
      }
    }
  };

  /**
   * The live entry map. The field initializer builds it, onCreate replaces it only if it is null
   * or the shared EMPTY map, and onDestroy sets it to null. After that, the accessors below return
   * fallback values.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
  LocalBroadcastManager localBroadcastManager;
  /**
   * Stamped on every status change and on every load. It is compared with lastSaveTime to decide
   * whether a save is due.
   */
  private long lastChangeTime;
  /**
   * Set to saveStartTime when a save succeeds, so a change made during that save still counts as
   * newer.
   */
  private long lastSaveTime;
  /** When the running save started. Changes made after it may be missing from the file. */
  private long saveStartTime;
  /**
   * Number of started downloads still holding the foreground notification. Each end lowers it and
   * clamps it at zero, and reaching zero triggers a save if changed and removes the notification.
   */
  private int foregroundCount;
  /**
   * URLs of downloads started here or reported as downloading. The set is null rather than empty
   * when none are pending, and addPending creates it lazily.
   */
  private Set<String> pendingUrls;
  /**
   * Optional outside listener. statusChangeListener forwards each change to it after broadcasting,
   * and a null value means nothing is forwarded.
   */
  private StatusListener statusListener;

  /**
   * Built once by getNotificationBuilder and reused for every download notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * One receiver per worker service. A null field means the receiver is not registered, which lets
   * onCreate register each one once and onDestroy unregister each one once.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Sets up the broadcast manager, the notification channel, the map's status listener and the
   * four local receivers. Each receiver is registered only while its field is null. Registering
   * the saver and loader receivers also resets savingFile and loadingFile to empty, so no stale
   * run name can block a new request.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O on. Low importance, secret lock-screen
    // visibility, and no badge, lights or vibration keep the frequent progress updates quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The field initializer has already built a map, so this only replaces a null map or the
    // shared EMPTY one.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    }
    // With this listener attached, every status change the map reports stamps lastChangeTime and
    // goes out as a STATUS_CHANGE broadcast.
    cacheMap.statusListener = statusChangeListener;

    if (downloaderReceiver == null) {
      // Downloader broadcasts return FROM_URI, TO_PATH and the cache file name the download was
      // enqueued for; FileDownloaderReceiver uses that name to route the result.
      IntentFilter receive = new IntentFilter("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.DOWNLOADED");
      receive.addAction("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.DOWNLOADING");
      receive.addAction("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.PROGRESS");
      receive.addAction("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.CANCELLED");
      receive.addAction("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.ERROR");
      // Every broadcast sent by this service also carries CATEGORY_DEFAULT, which matches the
      // category in these filters.
      receive.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, receive);
    }

    if (saverReceiver == null) {
      IntentFilter receive = new IntentFilter("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheSaver.broadcast.SAVED");
      receive.addAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheSaver.broadcast.CANCELLED");
      receive.addAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheSaver.broadcast.ERROR");
      receive.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, receive);
      savingFile = "";
    }

    if (loaderReceiver == null) {
      IntentFilter receive = new IntentFilter("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheLoader.broadcast.LOADED");
      receive.addAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      receive.addAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheLoader.broadcast.CANCELLED");
      receive.addAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheLoader.broadcast.ERROR");
      receive.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, receive);
      loadingFile = "";
    }

    if (updaterReceiver == null) {
      // The updater records downloads that belong to cache files other than the current one. Its
      // results release the foreground hold of those downloads.
      IntentFilter receive = new IntentFilter("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheUpdater.broadcast.SAVED");
      receive.addAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheUpdater.broadcast.CANCELLED");
      receive.addAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheUpdater.broadcast.ERROR");
      receive.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, receive);
    }
  }

  /**
   * Dispatches start requests by intent action. START and SET_ITEM do nothing beyond keeping the
   * service started. START_NOT_STICKY means the system does not recreate the service after killing
   * it unless new start requests are pending.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.action.START")) {
      // nothing to do
    } else if (action.equals("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME");
      // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
      // rejects the empty name and nothing happens.
      if ((filename == null || filename.length() == 0) &&
          currentFile != null && currentFile.length() > 0) {
        filename = currentFile;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the start of the
      // last successful save.
      if (!onlyIfChanged || hasChangedSinceSave()) {
        saveCache(filename);
      }
    } else if (action.equals("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME");
      // Same fallback to currentFile as for saving. startLoader then ignores an empty name or a
      // file that is already loading.
      if ((filename == null || filename.length() == 0) &&
          currentFile != null && currentFile.length() > 0) {
        filename = currentFile;
      }
      startLoader(filename);
    } else if (action.equals("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (action.equals("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.action.DOWNLOAD")) {
      String url = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUTOPLAY", false);
      // The autoplay PendingIntent travels with the download and is sent once the file has been
      // downloaded.
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUTOPLAY_INTENT");
      enqueueDownload(url, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.action.DELETE")) {
      String url = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI");
      deleteCache(url);
    }

    return Service.START_NOT_STICKY;
  }

  /**
   * Starts FileDownloader for url unless it is already pending or its cached file still exists.
   * Returns true when the URL was already pending, was found in the cache, or a download was
   * started. Returns false for a null map, a null or empty url, or no network. The cache-hit path
   * sets status READY and broadcasts ALREADY_IN_CACHE without touching foregroundCount.
   */
  public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent intent) {
    // Checked first, so a URL that is already being fetched returns true even without network and
    // never starts a second FileDownloader run.
    if (isPending(url)) return true;

    if (cacheMap == null || url == null || url.length() <= 0) return false;
    // The cached flag alone is not enough: the file at the mapped path must still exist. Otherwise
    // the code falls through and downloads the file again.
    if (!overwrite && cacheMap.isCached(url)) {
      String toPath = cacheMap.getPath(url);
      if (new File(toPath).exists()) {
        cacheMap.setStatus(url, CacheItem.Status.READY);
        broadcastAlreadyInCache(url, toPath);
        return true;
      }
    }
    if (!NetworkUtil.isAvailable()) return false;
    // Only a download that is started raises foregroundCount, and its end lowers it again.
    showForeground(getNotificationBuilder().setContentText("").build());
    // QUEUED is set before the downloader starts. Its own DOWNLOADING broadcast later moves the
    // entry on.
    cacheMap.setStatus(url, CacheItem.Status.QUEUED);

    // The directory is created before the file name is chosen. setFileName must come before
    // getPath(url) below, which builds TO_PATH from that name.
    new File(cacheMap.getDirectory()).mkdirs();
    String filename = cacheMap.generateFileName(url);
    cacheMap.setFileName(url, filename);

    Intent service = new Intent(this, FileDownloader.class);
    service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI", url);
    service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH", cacheMap.getPath(url));
    service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.ACCEPT_HEADER", "audio/*");
    service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUTOPLAY", autoplay);
    // The current cache file name travels with the download and comes back in every downloader
    // broadcast. There it decides whether the result belongs to the live map or is handed to
    // AudioCacheUpdater.
    service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUDIO_CACHE_FILENAME", currentFile);
    service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TIMESTAMP", System.currentTimeMillis());
    if (intent != null) {
      service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUTOPLAY_INTENT", intent);
    }
    service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.OVERWRITE", false);
    ArrayList<String> mimetypes = new ArrayList<>();
    mimetypes.add("text/html");
    service.putStringArrayListExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
    startService(service);

    // Added after startService. The DOWNLOADING broadcast adds the URL again, which the set
    // ignores as a duplicate.
    addPending(url);
    return true;
  }

  /**
   * Bound clients get a ServiceBinder that wraps this service instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again after all of them have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Unregisters all receivers, saves if anything changed, then releases the map. The save must run
   * before cacheMap is set to null, because saveIfChanged passes the live map to the saver. The
   * result of that final save can no longer arrive here, because the saver receiver is already
   * gone.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    // detach the listeners from the current map
    if (cacheMap != null) {
      // A map kept in the static table, or captured by a pending delete callback, can then no
      // longer call back into this destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  /**
   * Fixed capacity; always the same value that new maps are built with.
   */
  static int getMaxCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }

  /**
   * Saves the live map under currentFile only when a change is newer than the last save.
   * startSaver still skips the save while currentFile is empty or that same file is already being
   * saved.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      startSaver(currentFile, cacheMap);
    }
  }

  /**
   * This accessor and the two below return false or an empty string instead of failing once
   * onDestroy has released the map.
   */
  public final boolean isCached(String url) {
    return cacheMap != null ? cacheMap.isCached(url) : false;
  }

  public final String getItemPath(String url) {
    return cacheMap != null ? cacheMap.getPath(url) : "" ;
  }

  public final String getCachePath() {
    return cacheMap != null ? cacheMap.getDirectory() : "" ;
  }

  @Override
  public final boolean download(String url) {
    return enqueueDownload(url, false, false, null);
  }

  /**
   * Removes the cached file for url and marks the entry uncached with status READY. Returns false
   * for a null map, an empty url, no network, or an entry that is not cached. Returns true
   * otherwise. An existing file is deleted in a FileDeleteTask and the result arrives later
   * through the callback. If the file is already gone, the entry is updated at once and no DELETED
   * broadcast is sent.
   */
  public final boolean deleteCache(final String url) {
    if (cacheMap == null || url == null || url.length() <= 0 || !NetworkUtil.isAvailable()) return false;
    if (!cacheMap.isCached(url)) return false;
    final String path = cacheMap.getPath(url);
    // An entry marked cached but with no path counts as done, and its flag and status are left as
    // they are.
    if (path == null || path.length() <= 0) return true;
    boolean exists = new File(path).exists();
    if (exists) {
      // The result updates the map the entry was in, which onDestroy may have let go of meanwhile.
      final AudioCacheMap map = cacheMap;
      new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public void onResult(boolean deleted) {
          if (deleted) {
            map.setCached(url, false);
            map.setStatus(url, CacheItem.Status.READY);
            broadcastDeleted(url, path);
          } else {
            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
          }
        }
      }).execute(path);
    } else {
      cacheMap.setCached(url, false);
      cacheMap.setStatus(url, CacheItem.Status.READY);
    }
    return true;
  }

  /**
   * Returns false when no URL is pending or url is null.
   */
  final boolean isPending(String url) {
    return pendingUrls != null && url != null && pendingUrls.contains(url);
  }

  /**
   * Created lazily, because finished downloads set pendingUrls back to null once it empties.
   */
  private void addPending(String url) {
    if (pendingUrls == null) pendingUrls = new ArraySet<>();
    pendingUrls.add(url);
  }

  /**
   * Builds the ongoing download notification once. Later callers only change its text and progress
   * on the same builder, so values set for one download carry over into the next build until they
   * are overwritten.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      String statusDownloading = getString(R.string.status_downloading);
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
          .setContentTitle(statusDownloading)
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Each call adds one holder and posts under the same notification id, so several downloads share
   * a single notification. stopForeground runs only when the finishing handlers bring the count
   * back to zero.
   */
  private void showForeground(Notification notification) {
    ++foregroundCount;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Returns CacheItem.empty() instead of null once the map has been released.
   */
  public final CacheItem getCacheItem(String url) {
    return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
  }

  public final boolean hasItem(String url) {
    return cacheMap != null ? cacheMap.contains(url) : false;
  }

  /**
   * Reverse lookup from a file path to its entry key. Returns an empty string once the map has
   * been released.
   */
  public final String getItemKey(final String path) {
    return cacheMap != null ? cacheMap.getKey(path) : "";
  }

  /**
   * Like the other item setters below, this does nothing after onDestroy has released the map.
   */
  public final void setItemSize(String url, int size) {
    if (cacheMap != null) {
      cacheMap.setSize(url, size);
    }
  }

  public final void setItemStatus(String url, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(url, status);
    }
  }

  public final void setItemSizeAndStatus(String url, int size, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setSizeAndStatus(url, size, status);
    }
  }

  /**
   * The flag set here is the entry's cached flag, the same one isCached reads.
   */
  public final void setItemFlag(String url, boolean flag) {
    if (cacheMap != null) {
      cacheMap.setCached(url, flag);
    }
  }

  /**
   * Strictly greater, so a change stamped in the same millisecond as the start of a save counts as
   * saved.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Stores the map under filename, or removes that entry when map is null, in the static table
   * shared by every service instance. Empty names are ignored. ConcurrentHashMap rejects null keys
   * and values, and the two checks keep both out.
   */
  public static void putCache(String filename, AudioCacheMap map) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<>();
    }
    if(map == null) {
      cacheMaps.remove(filename);
    } else {
      cacheMaps.put(filename, map);
    }
  }

  /**
   * Returns null for an empty name, for a table that has not been created yet, or for a file with
   * no map.
   */
  public static AudioCacheMap getCache(String filename) {
    if (filename == null || filename.length() <= 0 || cacheMaps == null) {
      return null;
    }
    return cacheMaps.get(filename);
  }

  /**
   * Records in private preferences that a cache file was merged away and deleted. apply writes the
   * value asynchronously, without waiting for the disk.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    String fullPref = PREF_PREFIX_NOTFOUND + filename;
    editor.putBoolean(fullPref, true);
    editor.apply();
  }

  /**
   * Starts AudioCacheLoader for loadFile unless the name is empty or already loading. loadingFile
   * is set before startService, so a second request during this run is dropped. pendingFile is
   * cleared when it names the same file, since that load is now under way.
   */
  final void startLoader(String loadFile) {
    if (loadFile == null || loadFile.length() <= 0 || loadFile.equals(loadingFile))
      return;
    Intent service = new Intent(this, AudioCacheLoader.class);
    service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME", loadFile);
    loadingFile = loadFile;
    startService(service);
    if (loadFile.equals(pendingFile)) {
      pendingFile = "";
    }
  }

  /**
   * Tells listeners which file has become the loaded cache.
   */
  final void broadcastLoaded(String loadFile) {
    Intent intent = new Intent();
    intent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME", loadFile);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error broadcast with an empty FILE extra, used when no specific message is available.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Publishes map in the static table under saveFile, then starts AudioCacheSaver with only the
   * file name. The name and the start time are recorded before the start, so the SAVED result can
   * be matched and lastSaveTime set to when this save began.
   */
  private void startSaver(String saveFile, AudioCacheMap map) {
    if (saveFile == null || saveFile.length() <= 0 || map == null || saveFile.equals(savingFile)) {
      return;
    }
    Intent service = new Intent(this, AudioCacheSaver.class);
    putCache(saveFile, map);
    service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME", saveFile);
    savingFile = saveFile;
    saveStartTime = System.currentTimeMillis();
    // ContextCompat uses startForegroundService on Android O and later, and plain startService on
    // earlier versions.
    ContextCompat.startForegroundService(this, service);
  }

  /**
   * Saves the live map under file, with the same checks that startSaver applies.
   */
  final void saveCache(String file) {
    startSaver(file, cacheMap);
  }

  final void broadcastCancelled(String file) {
    Intent intent = new Intent();
    intent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Makes newFile the current file. If the static table has no map for it, a fresh empty map
   * becomes current, is published, and a load starts, and the old map is dropped without merging.
   * If a map exists, it gets this service's listeners, can absorb the old map's entries, and
   * becomes current. currentFile is set last in both cases.
   */
  final void switchCache(String newFile, boolean merge) {
    AudioCacheMap cache = getCache(newFile);
    if (cache == null) {
      cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
      cacheMap.statusListener = statusChangeListener;
      putCache(newFile, cacheMap);
      startLoader(newFile);
    } else {
      cache.deleteListener = deleteListener;
      cache.statusListener = statusChangeListener;
      // The identity check skips merging a map into itself. That happens when a load result for
      // the current file finds its map already live.
      if (merge && cacheMap != null && cache != cacheMap) {
        cache.merge(cacheMap);
      }
      cacheMap = cache;
    }
    currentFile = newFile;
  }

  /**
   * Static, so the maps outlive a destroyed service instance and are shared by every caller of
   * getCache and putCache. The table is created on the first putCache.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Reports a removed cache file together with its URL and path.
   */
  final void broadcastDeleted(String url, String file) {
    Intent intent = new Intent();
    intent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI", url);
    intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends the message in ERROR_MESSAGE and the URL in FILE.
   */
  final void broadcastErrorMessage(String url, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILE", url);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Reports a finished download. It is sent both for the live map and after the updater has
   * recorded a download in another cache file.
   */
  final void broadcastDownloaded(String url, String path) {
    Intent intent = new Intent();
    intent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI", url);
    intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent by enqueueDownload when the file is already on disk, instead of starting a download.
   */
  private void broadcastAlreadyInCache(String url, String path) {
    Intent intent = new Intent();
    intent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI", url);
    intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Every status change the map reports stamps lastChangeTime, which makes the next saveIfChanged
   * run a save. The change is rebroadcast as STATUS_CHANGE with the status enum name, then
   * forwarded to statusListener.
   */
  private StatusListener statusChangeListener = new StatusListener() {
    @Override
    public void onStatusChanged(String file, CacheItem.Status cacheStatus) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.STATUS", cacheStatus.name());
      intent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILE", file);
      localBroadcastManager.sendBroadcast(intent);
      if (statusListener != null) {
        statusListener.onStatusChanged(file, cacheStatus);
      }
    }
  };

  /**
   * Handles FileDownloader broadcasts. A result is applied to the live map when it was enqueued
   * for currentFile or the map already holds the URL. Other results are ignored, except DOWNLOADED
   * results for another cache file, which go to AudioCacheUpdater. The action checks are separate
   * ifs, but each intent carries one action, so only one branch runs.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String audioCacheFilename =
          intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUDIO_CACHE_FILENAME");
      // A null or different cache file name makes isCurrent false. An empty currentFile matches
      // downloads that were enqueued while no file was set.
      boolean isCurrent = audioCacheFilename != null &&
          (audioCacheFilename.equals(currentFile));
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String url = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI");
        if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {
          String toPath = intent.getStringExtra(
              "com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH");
          cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
          // Re-adding keeps the URL pending even for a download this instance did not enqueue
          // itself.
          addPending(url);
          Intent downloading = new Intent();
          downloading.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.broadcast.DOWNLOADING");
          downloading.addCategory(Intent.CATEGORY_DEFAULT);
          downloading.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI", url);
          downloading.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(downloading);
        }
      }
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String url = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (isCurrent || cacheMap.contains(url)) {
            String toPath = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH");
            // The entry is flagged as cached before its status becomes DOWNLOADED, so a listener
            // reacting to the status already sees it as cached.
            cacheMap.setCached(url, true);
            cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra(
                "com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUTOPLAY", false);
            // The PendingIntent is sent only when autoplay was requested and the intent is
            // present. A PendingIntent that has been cancelled is skipped.
            if (autoplay) {
              PendingIntent pendingIntent = intent.getParcelableExtra(
                  "com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // ignore
                }
              }
            }
            // Read before the URL leaves pendingUrls. The count drops only for a download judged
            // to have raised it. Example: two downloads bring the count to 2. The first end leaves
            // 1 and keeps the notification. The second reaches 0, saves if anything changed, and
            // removes the notification.
            boolean wasForeground = isCurrent || isPending(url);
            if (pendingUrls != null) {
              pendingUrls.remove(url);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            broadcastDownloaded(url, toPath);
            if (wasForeground) {
              --foregroundCount;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                // Saving only when the last download ends means a burst of downloads leads to one
                // save, not one per file.
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // This also runs when the live map holds the URL, so such a download updates both the
          // live map and its own cache file.
          if (!isCurrent) {
            // the download belongs to another cache file, so let the updater record it there
            String filename = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI");
            String path = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH");
            if (filename != null && !filename.isEmpty()
                && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
              Intent service = new Intent(
                  "com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(), AudioCacheUpdater.class);
              // All downloader extras are copied, including AUTOPLAY and AUTOPLAY_INTENT. The
              // updater receiver reads these from the updater's SAVED broadcast.
              service.putExtras(intent.getExtras());
              service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUDIO_CACHE_FILENAME", filename);
              service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.KEY", key);
              service.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.PATH", path);
              ContextCompat.startForegroundService(
                  AudioCacheService.this, service);
            }
          }
        }
      }
      // Only the notification text and progress bar change here; the entry's status is left as it
      // is.
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String url = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI");
        if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {
          long done = intent.getLongExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.TO_PATH");
          String shortPath = "";
          if (toPath != null) {
            // Shows just the file name: the text after the last '/' or, if there is none, after
            // the last '\\'. With neither, the whole path is shown. Example: /data/cache/a1.mp3
            // gives a1.mp3.
            int lastSlash = toPath.lastIndexOf('/');
            if (lastSlash < 0) lastSlash = toPath.lastIndexOf('\\');
            if (lastSlash >= 0) shortPath = toPath.substring(lastSlash + 1);
            else shortPath = toPath;
          }
          // Both byte counts default to 0 when their extras are missing, and are narrowed to int
          // for the progress bar.
          Notification notification = getNotificationBuilder()
              .setContentText(shortPath)
              .setProgress((int) total, (int) done, false)
              .build();
          // Posting under the id given to startForeground updates the foreground notification in
          // place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      // Marks the entry CANCELLED and releases the foreground hold the same way a finished
      // download does. Apart from the status change, no AudioCache broadcast is sent.
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI");
        if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {
          cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
          boolean wasForeground = isCurrent || isPending(url);
          if (wasForeground) {
            if (pendingUrls != null) {
              pendingUrls.remove(url);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            --foregroundCount;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.FileDownloader.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FROM_URI");
        if (url != null && url.length() > 0 && (isCurrent || cacheMap.contains(url))) {
          cacheMap.setStatus(url, CacheItem.Status.ERROR);
          String error = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.ERROR_MESSAGE");
          // When the downloader supplies error text, it goes out in the FILE extra of an
          // AudioCache ERROR broadcast. Otherwise the generic broadcastError is sent.
          if (error != null && error.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILE", error);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else {
            broadcastError();
          }
          boolean wasForeground = isCurrent || isPending(url);
          if (wasForeground) {
            if (pendingUrls != null) {
              pendingUrls.remove(url);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            --foregroundCount;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Matches saver results against savingFile and ignores results for any other name. Each outcome
   * clears savingFile so the same file can be saved again, then starts any load queued in
   * pendingFile.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String file = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME");
        if (file != null && file.equals(savingFile)) {
          // Example: a save starts at 2000, a status change comes at 2050, and SAVED arrives at
          // 2100. lastSaveTime becomes 2000, which is below 2050, so hasChangedSinceSave stays
          // true.
          lastSaveTime = saveStartTime;
          Intent saved = new Intent();
          saved.setAction("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCache.broadcast.SAVED");
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME", file);
          localBroadcastManager.sendBroadcast(saved);
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoader(pendingFile);
            pendingFile = "";
          }
        }
      }
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME");
        // On cancel or error, lastSaveTime is left unchanged, so the unsaved changes still count
        // for the next saveIfChanged.
        if (file != null && file.equals(savingFile)) {
          broadcastCancelled(file);
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoader(pendingFile);
            pendingFile = "";
          }
        }
      }
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME");
        if (file != null && file.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            startLoader(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results. A plain load for the current file makes the loaded map current and
   * merges in the entries of the map that was live. A MERGE_AND_DELETE load takes the map loaded
   * for another file, merges the live map into it, and makes it current under currentFile. It then
   * deletes the other file and marks it as not found.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String file = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME");
        boolean merge = intent.getBooleanExtra(
            "com.daldavan.lagugalaubaper.popindonesia2000an.extra.MERGE_AND_DELETE", false);
        if (!merge) {
          // A result for a file that is no longer current is dropped, and only clears loadingFile.
          if (file != null && file.length() > 0 && file.equals(currentFile)) {
            // switchCache looks the file up in the static table. If the map there differs from the
            // live one, the live entries are merged into it before it becomes current.
            switchCache(file, true);
            if (file.equals(pendingFile)) {
              pendingFile = "";
            }
            // Stamping a change makes the next saveIfChanged write the combined map back to disk.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(file);
            loadingFile = "";
          } else if (file != null && file.equals(loadingFile)) {
            loadingFile = "";
          }
        } else {
          // merge the loaded map into the current one, then delete its file
          AudioCacheMap newCache = null;
          // Only a file other than the current one is merged, and only when the static table holds
          // a map for it. Otherwise this result is ignored.
          if (file != null && file.length() > 0 && !file.equals(currentFile)) {
            newCache = getCache(file);
          }
          if (newCache != null) {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusChangeListener;
            if (newCache != cacheMap && cacheMap != null) {
              newCache.merge(cacheMap);
            }
            cacheMap = newCache;
            // The merged map is published under currentFile, so later getCache calls and saves for
            // that name see it.
            putCache(currentFile, cacheMap);
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // delete runs only if the file exists, and its outcome is not checked.
            File fqFilename = getFileStreamPath(file);
            String path = fqFilename.getAbsolutePath();
            boolean exists = fqFilename.exists();
            if (exists) {
              new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                  // ignore
                }
              }).execute(path);
            }
            markNotFound(AudioCacheService.this, file);

            if (file != null && file.length() > 0) {
              // The merged file's name is dropped from the static table, so getCache no longer
              // returns its map.
              if (cacheMaps != null) {
                cacheMaps.remove(file);
              }
            }

            // The loaded broadcast here names the merged file, not currentFile.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(file);
          }
        }
      }
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME");
        // Only a cancel for the file that is loading is reported, and it frees loadingFile.
        if (file != null && file.equals(loadingFile)) {
          broadcastCancelled(file);
          loadingFile = "";
        }
      }
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String file = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.MERGE_AND_DELETE", false);
        // For a merge run, a missing file is only recorded in preferences. For a plain load of
        // loadingFile, it becomes a generic error and frees loadingFile.
        if (merge) {
          markNotFound(AudioCacheService.this, file);
        } else {
          if (file != null && file.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.MERGE_AND_DELETE", false);
        // Errors from merge runs are never reported. Plain-load errors count only for the file
        // that is loading.
        if (!merge && file != null && file.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results for downloads recorded in another cache file, keyed by KEY,
   * which holds the URL. Every result releases the foreground hold only while that key is still
   * pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.KEY");
        if (key != null && key.length() > 0) {
          final String toPath = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUTOPLAY", false);
          // Autoplay is sent only after the updater has recorded the download, using the extras
          // copied from the downloader broadcast.
          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra(
                "com.daldavan.lagugalaubaper.popindonesia2000an.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // ignore
              }
            }
          }
          // A key that is no longer pending has already been counted down, for example by the
          // DOWNLOADED branch when the live map also held the URL. Such a key is only broadcast as
          // downloaded.
          boolean wasForeground = isPending(key);
          if (!wasForeground) {
            broadcastDownloaded(key, toPath);
            return;
          }
          if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          broadcastDownloaded(key, toPath);
          --foregroundCount;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      // Cancel and error only release the foreground hold for a pending key; neither sends a
      // broadcast.
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.KEY");
        if (key != null && key.length() > 0) {
          boolean wasForeground = isPending(key);
          if (wasForeground) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            --foregroundCount;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      if ("com.daldavan.lagugalaubaper.popindonesia2000an.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.daldavan.lagugalaubaper.popindonesia2000an.extra.KEY");
        if (key != null && key.length() > 0) {
          boolean wasForeground = isPending(key);
          if (wasForeground) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            --foregroundCount;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
