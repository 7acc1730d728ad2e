package com.oblemex.elaid.alagate;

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
 * Keeps the map of cached audio files, starts downloads into the cache, loads and saves the
 * cache files and reports changes through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager broadcastManager;

    String currentFile = "";
    private String loadingFile;
    private String savingFile;
    private String queuedLoadFile = "";
    private Set<String> pendingDownloads;
    private int activeDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    // The maps registered by filename
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener statusListener;

    /**
     * Adds or removes a filename and it's associated map from cacheMaps.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // The map is created on first registration; a null or empty filename leaves cacheMaps
            // unchanged, and a null map removes the entry.
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Stores a persistent flag that the given cache file was not found.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Keys are prefixed with "notfound_" so these flags share the
                    // "AudioCacheService" preferences without clashing.
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The listener that receives the result of deleting a cached file from the maps
     */
    private AudioCacheMap.MapEventListener mapListener = new AudioCacheMap.MapEventListener() {
        @Override
        public void onFileDeleted(String filename, String itemPath, boolean success) {
            if (success) {
                broadcastDeleted(filename, itemPath);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, itemPath));
            }
        }
    };

    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * The listener that receives notifications when an items status changes from currentMap
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            {
                // Broadcast it
                Intent intent = new Intent();
                intent.setAction("com.oblemex.elaid.alagate.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.oblemex.elaid.alagate.extra.STATUS", status.name());
                intent.putExtra("com.oblemex.elaid.alagate.extra.FILE", filename);
                broadcastManager.sendBroadcast(intent);
            }

            // Notify the UI listener if it exists
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Looks for the given file in cacheMaps and returns it if it's found
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Returns true if the given filename has been marked "not found"
     */
    static boolean isNotFound(Context context, String filename) {
        // filename must not be null here, unlike the other helpers.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                return prefs.getBoolean(key, false);
            }
        }
        return false;
    }

    /**
     * Sets the UI listener that is told of every status change in the current map
     */
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getAbsolutePath());
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize listeners so messages from the various tasks can be managed
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            // Initialize the broadcast receiver that follows the file downloads
            IntentFilter intentFilter = new IntentFilter("com.oblemex.elaid.alagate.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.oblemex.elaid.alagate.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.oblemex.elaid.alagate.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.oblemex.elaid.alagate.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.oblemex.elaid.alagate.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            // Initialize the broadcast receiver that follows the saving of cache files
            IntentFilter intentFilter = new IntentFilter("com.oblemex.elaid.alagate.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.oblemex.elaid.alagate.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.oblemex.elaid.alagate.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFile and loadingFile start as empty strings so the equals checks against
                // them never meet null.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Initialize the broadcast receiver that follows the loading of cache files
            IntentFilter intentFilter = new IntentFilter("com.oblemex.elaid.alagate.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.oblemex.elaid.alagate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.oblemex.elaid.alagate.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.oblemex.elaid.alagate.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.oblemex.elaid.alagate.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.oblemex.elaid.alagate.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.oblemex.elaid.alagate.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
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

        // The save runs after the receivers are unregistered, so its SAVED result no longer
        // reaches this service.
        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.eventListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; a null intent or action throws here.
        String action = intent.getAction();

        if (action.equals("com.oblemex.elaid.alagate.AudioCache.action.START")) {
            // Nothing to do: starting the service is enough
        } else if (action.equals("com.oblemex.elaid.alagate.AudioCache.action.SAVE_CACHE")) {
            // Save the cache, or only if there are unsaved changes when ONLY_IF_CHANGED is set
            String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED the file is saved unconditionally; with it, the save runs
            // only while lastChangeTime is later than lastSaveTime.
            if (!intent.getBooleanExtra("com.oblemex.elaid.alagate.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.oblemex.elaid.alagate.AudioCache.action.LOAD_CACHE")) {
            // Load the given file, or the current one if none is given
            String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            switchFile(filename, false);
        } else if (action.equals("com.oblemex.elaid.alagate.AudioCache.action.SET_ITEM")) {
            // Not handled here

        } else if (action.equals("com.oblemex.elaid.alagate.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.oblemex.elaid.alagate.extra.FROM_URI"),
                    intent.getBooleanExtra("com.oblemex.elaid.alagate.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.oblemex.elaid.alagate.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.oblemex.elaid.alagate.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.oblemex.elaid.alagate.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.oblemex.elaid.alagate.extra.FROM_URI"));
        }

        // The service is not restarted by the system after being killed, so unsaved changes rely
        // on saveIfChanged in onDestroy.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the given filename, which may be the current one or a new one
     */
    final void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Saves the current changes if there are any. Used when shutting down and when the last
     * download has finished.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Registers the map under the given filename and starts the saver for it, unless that file
     * is already being saved
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // A second save of the file already in savingFile is dropped rather than queued, so at
        // most one saver runs per filename until its SAVED, CANCELLED or ERROR broadcast clears
        // savingFile.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts so that findMap(filename) can return
            // it to the saver by name.
            registerMap(filename, map);
            intent.putExtra("com.oblemex.elaid.alagate.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public final boolean downloadIfNeeded(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Downloads the URL to the cache. If autoplay is true and an intent is given then the intent
     * will be sent once the download completes.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Skip this file if it's already pending
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && currentMap.isCached(fromUri)) {
                // If file is already in the cache then skip downloading it
                String toPath = currentMap.getPath(fromUri);
                File targetFile = new File(toPath);
                // A cached entry whose file is missing on disk falls through and is downloaded
                // again, even without overwrite.
                if (targetFile.exists()) {
                    // -- mark it as ready in the map
                    currentMap.setStatus(fromUri, CacheItem.State.READY);

                    // -- broadcast that the file is already in the cache
                    Intent intent = new Intent();
                    intent.setAction("com.oblemex.elaid.alagate.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.oblemex.elaid.alagate.extra.FROM_URI", fromUri);
                    intent.putExtra("com.oblemex.elaid.alagate.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Without a network the method returns false and the item keeps whatever status it
            // had.
            if (NetworkChecker.isAvailable()) {
                // -- mark it as queued in the map
                currentMap.setStatus(fromUri, CacheItem.State.QUEUED);

                // -- make sure the cache dir exists
                File cacheDir = new File(currentMap.getDirectory());
                cacheDir.mkdirs();

                // -- generate a filename to download the file as
                String toPath = currentMap.createPath(fromUri);
                currentMap.setPath(fromUri, toPath);

                // -- start the download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.oblemex.elaid.alagate.extra.FROM_URI", fromUri);
                intent.putExtra("com.oblemex.elaid.alagate.extra.TO_PATH", currentMap.getPath(fromUri));
                intent.putExtra("com.oblemex.elaid.alagate.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.oblemex.elaid.alagate.extra.AUTOPLAY", autoplay);
                // The current filename travels with the download so the receiver can tell whether
                // the result belongs to the map that started it.
                intent.putExtra("com.oblemex.elaid.alagate.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.oblemex.elaid.alagate.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.oblemex.elaid.alagate.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                intent.putExtra("com.oblemex.elaid.alagate.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.oblemex.elaid.alagate.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptables);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // The URI is marked pending only after the downloader is started, so a duplicate
                // request for the same URI returns early at the top of this method.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Detects if there are any pending changes that have not been saved
     */
    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds, so a change and a save in the same millisecond
        // count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns the notification builder used for the download notification
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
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
     * Broadcasts that the given file has been loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.oblemex.elaid.alagate.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblemex.elaid.alagate.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered for the given file the current map, creating it and starting to
     * load the file if no map is registered. If mergePreviousMap is set, the previous current
     * map is merged into the registered one.
     */
    final void switchFile(String filename, boolean mergePreviousMap) {
        // An empty or null filename finds no map, so this branch creates a fresh map; registerMap
        // and loadFile then ignore the empty name.
        AudioCacheMap newMap = findMap(filename);
        if (newMap == null) {
            // Unable to find the map for this file: create a new one
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = itemListener;
            registerMap(filename, currentMap);

            // Start loading the file
            loadFile(filename);
        } else {
            // - set the hook functions from this service
            newMap.eventListener = mapListener;
            newMap.statusListener = itemListener;
            // - merge the old map into the new one if asked to
            if (mergePreviousMap && currentMap != null && newMap != currentMap) newMap.merge(currentMap);
            currentMap = newMap;
        }
        currentFile = filename;
    }

    /**
     * Starts the loader for the given file unless that file is already being loaded
     */
    final void loadFile(String filename) {
        // A repeated load of the file already in loadingFile is ignored until a loader broadcast
        // clears loadingFile.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            // While a save runs the file is queued; the saver receivers load it after
            if (savingFile != null && savingFile.length() > 0) {
                queuedLoadFile = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.oblemex.elaid.alagate.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // Starting the queued file here clears the queue so the saver receivers do not load it
            // a second time.
            if (filename.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * Broadcasts that loading or saving the given file was cancelled
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.oblemex.elaid.alagate.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblemex.elaid.alagate.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast of an ERROR type
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.oblemex.elaid.alagate.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblemex.elaid.alagate.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast of an ERROR type with a specific error message included to display to the user
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.oblemex.elaid.alagate.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblemex.elaid.alagate.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.oblemex.elaid.alagate.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the given URI has been downloaded to the given path
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.oblemex.elaid.alagate.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblemex.elaid.alagate.extra.FROM_URI", fromUri);
        intent.putExtra("com.oblemex.elaid.alagate.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the cached file of the given URI has been deleted
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.oblemex.elaid.alagate.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblemex.elaid.alagate.extra.FROM_URI", fromUri);
        intent.putExtra("com.oblemex.elaid.alagate.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks the given URI as pending download
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true if the given URI is pending download
     */
    final boolean isPendingDownload(String fromUri) {
        // A null set means no downloads are pending; the receivers reset it to null whenever it
        // empties.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind when clients bind again.
        return true;
    }

    @Override
    public final void setItemStatus(String key, CacheItem.State status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean isAudibleFlag) {
        if (currentMap != null) {
            currentMap.setCached(key, isAudibleFlag);
        }
    }

    @Override
    public final void setItemProgress(String key, int progressPercent) {
        if (currentMap != null) {
            currentMap.setProgress(key, progressPercent);
        }
    }

    @Override
    public final boolean deleteItem(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // Deletion is attempted only while the network is available; otherwise false is
            // returned and the file and map stay as they are.
            if (NetworkChecker.isAvailable() && currentMap.isCached(fromUri)) {
                String toPath = currentMap.getPath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File target = new File(toPath);
                    if (target.exists()) {
                        // The map the item was deleted from is kept, as currentMap may be switched
                        // or cleared before the delete reports
                        final AudioCacheMap map = currentMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // The map is updated only after the background delete reports
                                    // success, so a failed delete leaves the item cached.
                                    map.setCached(fromUri, false);
                                    map.setStatus(fromUri, CacheItem.State.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(
                                            R.string.unable_to_delete_file, toPath));
                                }
                            }
                        }).execute(toPath);
                    } else {
                        // The file wasn't in the filesystem but still needs to be removed from the map
                        currentMap.setCached(fromUri, false);
                        currentMap.setStatus(fromUri, CacheItem.State.READY);
                    }
                }
                // True is returned once the item was cached, whether the delete is still running,
                // finished, or the path was empty.
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        // With no current map an empty item is returned rather than null.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getItemPath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    /**
     * Handles when the AudioCacheLoader finishes loading a file into memory
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.oblemex.elaid.alagate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.oblemex.elaid.alagate.extra.MERGE_AND_DELETE",
                            false);
                    if (mergeAndDelete) {
                        boolean isMerged = false;
                        // A merge-and-delete of the current file itself is skipped, so the current
                        // map is never merged into itself and its file is never deleted.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // Merge the file into the current map
                            AudioCacheMap newMap = findMap(filename);
                            if (newMap != null) {
                                // Set the new map's listeners
                                newMap.eventListener = mapListener;
                                newMap.statusListener = itemListener;
                                if (newMap != currentMap && currentMap != null) {
                                    // Merge the current map into the loaded one
                                    newMap.merge(currentMap);
                                }
                                // The loaded map takes over as current but is re-registered under
                                // currentFile, so it replaces the current file's map rather than
                                // keeping the loaded file's name.
                                currentMap = newMap;
                                registerMap(currentFile, currentMap);

                                // Delete the merged file from the disk
                                File archiveFile = getFileStreamPath(filename);
                                String archiveFilePath = archiveFile.getAbsolutePath();
                                if (archiveFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result is ignored
                                        }
                                    }).execute(archiveFilePath);
                                }

                                // Remember that the merged file is gone
                                markNotFound(AudioCacheService.this, filename);

                                // Untrack the file so that future calls to findMap(filename) will not
                                // find it in cacheMaps.
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Mark this as loaded for broadcast later
                                isMerged = true;
                            }
                        }

                        if (isMerged) {
                            // The merged map differs from what is on disk, so it is marked changed
                            // to be picked up by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Merge the current map into the loaded file's map
                        switchFile(filename, true);
                        if (filename.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }

                        // Mark the map as changed since it now holds the merge of both maps
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast that the file has been loaded
                        broadcastLoaded(filename);
                        // loadingFile is cleared only after the switch so another load of this
                        // file cannot start in between.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // The file is no longer current; its loaded map stays registered
                        loadingFile = "";
                    }
                }
            } else if ("com.oblemex.elaid.alagate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.oblemex.elaid.alagate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.oblemex.elaid.alagate.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, a missing file is only recorded; no error is broadcast and
                // loadingFile is not cleared.
                if (mergeAndDelete) {
                    // Remember that the file to merge doesn't exist
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.oblemex.elaid.alagate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.oblemex.elaid.alagate.extra.MERGE_AND_DELETE", false);
                // Errors while loading a file to merge are ignored silently.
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
     * Handles when the AudioCacheSaver finishes saving the current cache
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.oblemex.elaid.alagate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FILENAME");
                // Results for a file other than savingFile are ignored, so a stale saver broadcast
                // cannot reset the state of the current save.
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is the time the save started, so changes made while the save was
                    // running still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.oblemex.elaid.alagate.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.oblemex.elaid.alagate.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFile = "";

                    // Load the file if it's been queued
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.oblemex.elaid.alagate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // Load the file if it's been queued
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.oblemex.elaid.alagate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // Load the file if it's been queued
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles all broadcasts from the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.oblemex.elaid.alagate.extra.AUDIO_CACHE_FILENAME");
            // Results for a file other than currentFile are still applied when currentMap holds
            // the URI.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

            if ("com.oblemex.elaid.alagate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile ||
                        currentMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.oblemex.elaid.alagate.extra.TO_PATH");

                    // -- mark the file as downloading
                    currentMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);

                    // -- track the file as a pending download
                    addPendingDownload(fromUri);

                    // -- broadcast that the file is downloading
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.oblemex.elaid.alagate.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.oblemex.elaid.alagate.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.oblemex.elaid.alagate.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } if ("com.oblemex.elaid.alagate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        // Only update the map if either this is the current file or the file
                        // still exists in the map.
                        String toPath = intent.getStringExtra("com.oblemex.elaid.alagate.extra.TO_PATH");

                        // -- mark the file as cached and downloaded
                        currentMap.setCached(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);

                        // Send the autoplay intent if there is one
                        if (intent.getBooleanExtra("com.oblemex.elaid.alagate.extra.AUTOPLAY", false)) {
                            PendingIntent autoplaySender = intent.getParcelableExtra("com.oblemex.elaid.alagate.extra.AUTOPLAY_INTENT");
                            if (autoplaySender != null) {
                                try {
                                    autoplaySender.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // Count the download as finished if either this is a pending download or the
                        // incoming file matches the currently-open file.
                        boolean isProcessed = isCurrentFile || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            // Remove this pending download if it was pending
                            pendingDownloads.remove(fromUri);

                            // Set the set to null again if it's empty
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // broadcast that the file has been downloaded
                        broadcastDownloaded(fromUri, toPath);

                        // Remove the foreground service if this is the last download
                        if (isProcessed) {
                            activeDownloads--;
                            // The counter is clamped at zero so surplus results cannot drive it
                            // negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Once the last download finishes, the map is saved before the
                                // foreground notification is removed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads started from another cache file are also recorded in that file by
                    // the updater, which may broadcast DOWNLOADED again through its own receiver.
                    if (!isCurrentFile) {
                        // Let the updater record the download in the map of the file it was
                        // started from.
                        String toPath = intent.getStringExtra("com.oblemex.elaid.alagate.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.oblemex.elaid.alagate.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied so the updater can return them in its result; AUTOPLAY is
                            // cleared when the current map's item was already played above.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            if (currentMap.hasItem(fromUri)) {
                                updateIntent.putExtra("com.oblemex.elaid.alagate.extra.AUTOPLAY", false);
                            }
                            updateIntent.putExtra("com.oblemex.elaid.alagate.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.oblemex.elaid.alagate.extra.KEY", fromUri);
                            updateIntent.putExtra("com.oblemex.elaid.alagate.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.oblemex.elaid.alagate.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile ||
                        currentMap.hasItem(fromUri))) {
                    long downloadedBytes = intent.getLongExtra("com.oblemex.elaid.alagate.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.oblemex.elaid.alagate.extra.TOTAL_BYTES", 0);
                    String downloadPath = intent.getStringExtra("com.oblemex.elaid.alagate.extra.TO_PATH");
                    String shortPath = "";
                    if (downloadPath != null) {
                        // Both separators are tried; for "/sdcard/cache/a.mp3" the notification
                        // shows "a.mp3", and a path with no separator is shown whole.
                        int slashPos = downloadPath.lastIndexOf('/');
                        if (slashPos < 0) slashPos = downloadPath.lastIndexOf('\\');
                        if (slashPos >= 0) {
                            shortPath = downloadPath.substring(slashPos + 1);
                        } else {
                            shortPath = downloadPath;
                        }
                    }

                    // -- show download progress in the notification only
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortPath)
                            .setProgress((int)totalBytes, (int)downloadedBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.oblemex.elaid.alagate.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile ||
                        currentMap.hasItem(fromUri))) {
                    // -- mark the file as cancelled
                    currentMap.setStatus(fromUri, CacheItem.State.CANCELLED);

                    // Count the download as finished if either this is a pending download or the
                    // incoming file matches the currently-open file.
                    boolean isProcessed = isCurrentFile || isPendingDownload(fromUri);

                    if (pendingDownloads != null) {
                        // Remove this pending download if it was pending
                        pendingDownloads.remove(fromUri);

                        // Set the set to null again if it's empty
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Remove the foreground service if this is the last download
                    if (isProcessed) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.oblemex.elaid.alagate.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.oblemex.elaid.alagate.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile ||
                        currentMap.hasItem(fromUri))) {
                    // -- mark the file as failed
                    currentMap.setStatus(fromUri, CacheItem.State.ERROR);

                    // Broadcast the error message if given
                    String errorMessage = intent.getStringExtra("com.oblemex.elaid.alagate.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.oblemex.elaid.alagate.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.oblemex.elaid.alagate.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    // Count the download as finished if either this is a pending download or the
                    // incoming file matches the currently-open file.
                    boolean isProcessed = isCurrentFile || isPendingDownload(fromUri);

                    if (pendingDownloads != null) {
                        // Remove this pending download if it was pending
                        pendingDownloads.remove(fromUri);

                        // Set the set to null again if it's empty
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Remove the foreground service if this is the last download
                    if (isProcessed) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the AudioCacheUpdater, which records downloads in cache files
     * other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblemex.elaid.alagate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.oblemex.elaid.alagate.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.oblemex.elaid.alagate.extra.PATH");

                    // Update was successful, so play if AUTOPLAY was set
                    if (intent.getBooleanExtra("com.oblemex.elaid.alagate.extra.AUTOPLAY", false)) {
                        PendingIntent autoplaySender = intent.getParcelableExtra(
                                "com.oblemex.elaid.alagate.extra.AUTOPLAY_INTENT");
                        if (autoplaySender != null) {
                            try {
                                autoplaySender.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Only a download still tracked as pending is counted off here; otherwise the
                    // counter was already decremented by the downloader receiver.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            // Remove this pending download if it was pending
                            pendingDownloads.remove(fromUri);

                            // Set the set to null again if it's empty
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Remove the foreground service if this is the last download
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The DOWNLOADED broadcast is sent in both branches so listeners hear of
                        // the download even when it was no longer pending.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.oblemex.elaid.alagate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Only act upon this if there is a key included and a pending download matching it.
                String fromUri = intent.getStringExtra("com.oblemex.elaid.alagate.extra.KEY");
                // Without a matching pending download the result is ignored, so the counter is not
                // decremented twice for one download.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        // Remove this pending download if it was pending
                        pendingDownloads.remove(fromUri);

                        // Set the set to null again if it's empty
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Remove the foreground service if this is the last download
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.oblemex.elaid.alagate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Only act upon this if there is a key included and a pending download matching it.
                String fromUri = intent.getStringExtra("com.oblemex.elaid.alagate.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        // Remove this pending download if it was pending
                        pendingDownloads.remove(fromUri);

                        // Set the pendingDownloads to null again if it's empty
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Remove the foreground service if this is the last download
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
