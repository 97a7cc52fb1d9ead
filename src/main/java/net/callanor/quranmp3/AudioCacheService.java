/*
 * Keeps, for each named cache file, a map from audio URIs to downloaded files, and runs downloads,
 * saves and loads of those maps through separate worker services started by intent. Results come
 * back through four local broadcast receivers, which are registered in onCreate and unregistered
 * in onDestroy. Requests arrive either as start-command actions or as direct calls on the bound
 * instance. Each one updates the active AudioCacheMap in cacheMap and re-broadcasts an AudioCache
 * event to local listeners. A counter keeps the service in the foreground while downloads are
 * pending, and when it reaches zero it triggers a save if anything changed after the last
 * completed save started.
 */
package net.callanor.quranmp3;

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

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheContract {

    /**
     * Name of the cache file whose map is active. It stays empty until switchCache sets it, and
     * SAVE_CACHE and LOAD_CACHE fall back to it when their intent carries no FILENAME.
     */
    private String currentFileName = "";
    /**
     * Name handed to the saver that is in progress, with empty meaning none. The saver receiver
     * acts only on results whose FILENAME matches it, and startSaving starts nothing for a name
     * equal to it.
     */
    private String savingFileName;
    /**
     * Name handed to the loader that is in progress, with empty meaning none. startLoad starts
     * nothing for a name equal to it, and loader results other than LOADED are acted on only when
     * they match it.
     */
    private String loadingFileName;
    /**
     * A file whose load starts as soon as the saver reports SAVED, CANCELLED or ERROR. It is
     * cleared whenever that file's load actually starts.
     */
    private String queuedFileName = "";
    /**
     * Wall-clock milliseconds of the latest status change or load, written by markChanged and
     * compared against lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save is started and copied into lastSaveTime only when that same save reports
     * SAVED.
     */
    private long savingStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs this instance queued or saw downloading. A final result for a URI in this set releases
     * one foreground hold. The field is set back to null when the set empties, so isDownloading
     * checks for null first.
     */
    private Set<String> downloadingUris;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of open foreground holds. showForegroundNotification adds one and finishDownload
     * removes one, never going below zero.
     */
    private int foregroundCount;
    @SuppressWarnings("FieldCanBeLocal")
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String uri, String deletedPath, boolean success) {
            if (success) {
                broadcastDeleted(uri, deletedPath);
            } else {
                broadcastErrorMessage(uri,
                        getString(R.string.unable_to_delete_file, deletedPath));
            }
        }
    };

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so only
     * in-process intents are seen.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Built with the same size 1024 that defaultCacheSize returns. onCreate replaces it if it is
     * null or AudioCacheMap.emptyMap, and onDestroy sets it to null, which is why every delegate
     * below checks it first.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(1024, deleteCallback);
    @SuppressWarnings("FieldCanBeLocal")
    private CacheStatusListener statusChangeListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            markChanged();
            Intent intent = new Intent();
            intent.setAction("net.callanor.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.callanor.quranmp3.extra.STATUS", status.name());
            intent.putExtra("net.callanor.quranmp3.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast for each status change.
     * The call is skipped while this field is null.
     */
    private CacheStatusListener statusListener;
    // Cache maps shared across service instances, keyed by cache file name.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * SharedPreferences file that holds the "notfound_<name>" flags for cache files the loader
     * could not find during a merge.
     */
    private final static String preferencesName = "AudioCacheService";

    /**
     * Dispatches on the intent's action. START, SET_ITEM and unknown actions do nothing.
     * START_NOT_STICKY tells the system not to recreate the service after killing it unless start
     * intents are still pending.
     */
    @Override
    @SuppressWarnings("unused")
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("net.callanor.quranmp3.AudioCache.action.START")) {
            // No need to do anything
        } else if (action.equals("net.callanor.quranmp3.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("net.callanor.quranmp3.extra.FILENAME");
            // If both the extra and currentFileName are empty, fileName stays null or empty, and
            // startSaving then ignores it.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change came after the start of
            // the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("net.callanor.quranmp3.extra.ONLY_IF_CHANGED", false);
            // For example, lastChangeTime 5000 and lastSaveTime 4000 lead to a save, while equal
            // values skip it. Without ONLY_IF_CHANGED the save always starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }

        } else if (action.equals("net.callanor.quranmp3.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("net.callanor.quranmp3.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // startLoad ignores an empty name and a name that is already loading.
            startLoad(fileName);


        } else if (action.equals("net.callanor.quranmp3.AudioCache.action.SET_ITEM")) {
            // not handled

        } else if (action.equals("net.callanor.quranmp3.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("net.callanor.quranmp3.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.callanor.quranmp3.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("net.callanor.quranmp3.extra.AUTOPLAY_INTENT");
            // The PendingIntent travels with the download request and is sent back to this service
            // in the DOWNLOADED broadcast, where it is fired if AUTOPLAY is set.
            enqueueDownload(fromUri, overwrite, autoPlay, playIntent);
        } else if (action.equals("net.callanor.quranmp3.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
            // The deletion runs asynchronously, and its outcome arrives as a DELETED or ERROR
            // broadcast.
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NetworkConnectivity.init(this);
        // getExternalFilesDir returns null when shared storage is unavailable, so the cache falls
        // back to internal storage. In both cases the cache lives in an "audio" subdirectory.
        File audioDir = getExternalFilesDir(null);
        AudioCacheMap.setCacheDirectory(new File(audioDir != null ? audioDir : getFilesDir(), "audio").getPath());

        // Notification channels exist from API 26 on. The id "audio_cache" must match the one
        // getNotificationBuilder passes, or the foreground notification has no channel.
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            //noinspection SpellCheckingInspection
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Ensures the active map is a real map and not the shared empty placeholder before the
        // status listener is attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(1024, deleteCallback);
        cacheMap.statusChangeListener = statusChangeListener;

        // Each receiver is created and registered only when its field is null, so it is registered
        // once per instance.
        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader outcomes, which FileDownloaderReceiver tells
            // apart by action.
            IntentFilter filter = new IntentFilter("net.callanor.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.callanor.quranmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.callanor.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.callanor.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.callanor.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.callanor.quranmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.callanor.quranmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.callanor.quranmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so no stale saver result can match.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.callanor.quranmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.callanor.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.callanor.quranmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.callanor.quranmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so no stale loader result can match.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Listens for the results of recording downloads into cache files other than the
            // current one.
            IntentFilter filter = new IntentFilter("net.callanor.quranmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.callanor.quranmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.callanor.quranmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new AudioServiceBinder built around this instance, so bound clients
        // call the contract methods directly.
        return new AudioServiceBinder<>(this);
    }

    /**
     * Matches the 1024 capacity used for each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so that no result is handled while the fields are being
     * cleared. The save must run before cacheMap is set to null, because startSaving skips a null
     * map. Detaching the callbacks afterwards matters because the map may still be held in the
     * static table.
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
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusChangeListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    // Saves through the running instance if there is one, else through a SAVE_CACHE intent.
    static void saveCache(Context context, AudioCacheService instance) {
        // A running instance checks its own change timestamps. Otherwise the intent path sets
        // ONLY_IF_CHANGED, and a newly created instance has both timestamps at 0, so it starts no
        // save.
        if (instance != null) {
            instance.saveIfChanged();
        } else {
            Intent intent = new Intent("net.callanor.quranmp3.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.callanor.quranmp3.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }


    @Override
    public final int getProgress(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getProgress(fromUri);
        }
        return -1;
    }

    /**
     * This setter and the two below forward to the active map, and are silently dropped while
     * cacheMap is null.
     */
    public final void setProgress(String fromUri, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, value);
        }
    }


    public final void setProgressAndState(String fromUri, int value, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(fromUri, value, state);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Passes no PendingIntent, so even with autoPlay set, the DOWNLOADED handler finds nothing to
     * send.
     */
    public final boolean downloadFile(String fromUri, boolean autoPlay) {
        return enqueueDownload(fromUri, false, autoPlay, null);
    }

    /**
     * Returns true if fromUri is already downloading, is already cached on disk, or was queued
     * now. Returns false for an empty URI, a missing map or no network. The foreground
     * notification is shown before these checks, and dropped again when nothing was queued.
     */
    public final boolean enqueueDownload(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        // A URI that is already tracked returns before a foreground hold is taken, which keeps
        // foregroundCount balanced.
        if (isDownloading(fromUri)) {
            return true;
        }
        // Every path below either calls finishDownload once or adds the URI to downloadingUris, so
        // that the downloader's final result releases this hold.
        Notification foreground = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(foreground);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // if already exists
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    finishDownload();
                    return true;
                }
            }

            // not in cache; download
            if (NetworkConnectivity.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // create the directory
                new File(cacheMap.getCacheDirectory()).mkdirs();

                // The reserved path is stored in the map before the request is built, and the
                // TO_PATH extra reads it back from the map.
                String toPath = cacheMap.reservePath(fromUri);
                cacheMap.setFilePath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", fromUri);
                intent.putExtra("net.callanor.quranmp3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("net.callanor.quranmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.callanor.quranmp3.extra.AUTOPLAY", autoPlay);
                // Records which cache file was active when the request was made. The receiver
                // compares this name with currentFileName to decide whether the result belongs to
                // the current file or must go to the updater.
                intent.putExtra("net.callanor.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("net.callanor.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("net.callanor.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                }
                intent.putExtra("net.callanor.quranmp3.extra.OVERWRITE", false);

                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                intent.putStringArrayListExtra("net.callanor.quranmp3.extra.UNACCEPTABLE_MIME_TYPES", types);
                startService(intent);

                // Tracking the URI lets its DOWNLOADED, CANCELLED or ERROR broadcast call
                // finishDownload for the hold taken above.
                addDownloading(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    public final String getCacheDirectory() {
        // Returns an empty string once onDestroy has cleared the map.
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Returns false for a null or empty URI, a missing map, no network, or an item not marked
     * downloaded. Otherwise it returns true before any deletion finishes, including when the
     * stored path is empty, in which case nothing changes.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0 && NetworkConnectivity.isAvailable() && cacheMap.isDownloaded(uri)) {
                final String filePath = cacheMap.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    // if the file exists, delete it
                    File file = new File(filePath);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onFileDeleted(boolean success) {
                                // On success the item is reset to not merged and READY before
                                // DELETED is broadcast. On failure its state is left as it was.
                                if (success) {
                                    cacheMap.setMerged(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, filePath);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);

                    } else {
                        // The file is already gone, so the entry is reset to the same state as
                        // after a deletion, but no broadcast is sent.
                        cacheMap.setMerged(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Marks a cache file as missing, so that mergeAndDelete will not ask the loader for it again.
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * isNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name never marked.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * A null map removes the entry for fileName, and an empty name is ignored. The table is
     * created on first use; the null checks matter because ConcurrentHashMap rejects null keys and
     * values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>(); // explicit concurrency
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, when the table was never created, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    public final void setMerged(String fromUri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setMerged(fromUri, value);
        }
    }

    /**
     * fileName must be non-null. Files marked not found and the current file are skipped. The
     * loader is started with MERGE_AND_DELETE, so its LOADED reply is routed to mergeAndDeleteFile
     * rather than to switchCache.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName)) {
            if (!fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.callanor.quranmp3.extra.FILENAME", fileName);
                intent.putExtra("net.callanor.quranmp3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * fileName must be non-null. Selecting the current name again does nothing. With no current
     * file, the active map's entries are merged into the target, so nothing gathered before the
     * first selection is lost. Otherwise the current map is saved and the switch happens without
     * merging. If cacheMap is null, the switch happens without a save.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // no need to switch file if it's already selected
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(fileName, false);
        }
    }

    public final boolean containsItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.containsItem(fromUri);
        }
        return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getStatus(fromUri);
        }
        // With no map, every URI reports NONE.
        return CacheItem.CacheState.NONE;
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The map's state is left as it is until the
     * downloader's CANCELLED broadcast sets it.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("net.callanor.quranmp3.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", uri);
                intent.putExtra("net.callanor.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.callanor.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        // Returns CacheItem.empty() instead of null once the map is gone.
        return CacheItem.empty();
    }

    /**
     * Each downloader action is checked on its own. A result is applied to the active map if it
     * came from a request made under the current cache file, or if the URI is already in the
     * active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("net.callanor.quranmp3.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME counts as not current.
            boolean forCurrentFile = (cacheFileName != null && cacheFileName.equals(currentFileName));
            if ("net.callanor.quranmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("net.callanor.quranmp3.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Tracks the URI even when another request queued it, so that its final
                        // result also calls finishDownload.
                        addDownloading(fromUri);
                        Intent downloading = new Intent();
                        downloading.setAction("net.callanor.quranmp3.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("net.callanor.quranmp3.extra.FROM_URI", fromUri);
                        downloading.putExtra("net.callanor.quranmp3.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("net.callanor.quranmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.containsItem(fromUri)) {
                        // use intent data instead of cacheMap values
                        String toPath = intent.getStringExtra("net.callanor.quranmp3.extra.TO_PATH");
                        cacheMap.setMerged(fromUri, true);
                        // The merged flag is set before the status, so the STATUS_CHANGE listeners
                        // already see the item as merged.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("net.callanor.quranmp3.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("net.callanor.quranmp3.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A PendingIntent that has been cancelled is ignored, and the
                                    // download still counts as done.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // only finish the foreground download when it belongs to the
                        // current cache file or was started by this service
                        boolean finishForeground = true;
                        // The check runs before removeDownloading, because removing the URI would
                        // make isDownloading false for every result.
                        if (!forCurrentFile && !isDownloading(fromUri)) {
                            finishForeground = false;
                        }
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        if (finishForeground) {
                            finishDownload();
                        }
                    }
                    // downloads belonging to another cache file are recorded by the AudioCacheUpdater
                    if (!forCurrentFile) {
                        // This branch runs even when the active map also held the URI. For
                        // example, with cacheFileName "b" and current file "a", the active map is
                        // updated and the updater still records the download into "b". A null
                        // cacheFileName is dropped by sendToUpdater.
                        String toPath = intent.getStringExtra("net.callanor.quranmp3.extra.TO_PATH");
                        sendToUpdater(cacheFileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("net.callanor.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.containsItem(fromUri)) {
                        // Missing byte counts default to 0. Both values are cast to int for the
                        // progress bar.
                        long progressBytes = intent.getLongExtra("net.callanor.quranmp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.callanor.quranmp3.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("net.callanor.quranmp3.extra.TO_PATH");
                        // For example, "/data/audio/x.mp3" is shown as "x.mp3".
                        String baseName = toPath != null ? baseName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // The same id as the foreground notification, so this updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("net.callanor.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.containsItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // As with DOWNLOADED, only a result for the current file or a tracked URI
                        // releases a foreground hold.
                        if (forCurrentFile || isDownloading(fromUri)) {
                            removeDownloading(fromUri);
                            finishDownload();
                        }
                    }
                }
            }

            if ("net.callanor.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.callanor.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.containsItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("net.callanor.quranmp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The listeners match the track by FROM_URI and show ERROR_MESSAGE.
                            Intent error = new Intent();
                            error.setAction("net.callanor.quranmp3.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("net.callanor.quranmp3.extra.FROM_URI", fromUri);
                            error.putExtra("net.callanor.quranmp3.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(error);
                        } else {
                            // Without a message, the generic ERROR broadcast carries only an empty
                            // FILE extra, so listeners cannot tell which track failed.
                            broadcastError();
                        }
                        if (forCurrentFile || isDownloading(fromUri)) {
                            removeDownloading(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * All three names must be non-empty. Copying the downloader's extras passes AUTOPLAY and
     * AUTOPLAY_INTENT on to the updater as well. KEY and PATH are set after the copy, so they take
     * precedence.
     */
    void sendToUpdater(String cacheFileName, String fileURI, String filePath, Intent intent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                fileURI != null && !fileURI.isEmpty() &&
                filePath != null && !filePath.isEmpty()) {
            Intent updater = new Intent("net.callanor.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updater.putExtras(intent.getExtras());
            }
            updater.putExtra("net.callanor.quranmp3.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updater.putExtra("net.callanor.quranmp3.extra.KEY", fileURI);
            updater.putExtra("net.callanor.quranmp3.extra.PATH", filePath);
            // From API 26 on, a service started this way must call startForeground soon after it
            // starts.
            ContextCompat.startForegroundService(this, updater);
        }
    }

    /**
     * Handles loader results. LOADED with MERGE_AND_DELETE folds that file's map into the active
     * one. A plain LOADED is applied only if the file is still the current one. CANCELLED,
     * FILE_NOT_FOUND and ERROR are broadcast only when they match loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("net.callanor.quranmp3.AudioCacheLoader.broadcast.LOADED").equals(action)) {
                String fileName = intent.getStringExtra("net.callanor.quranmp3.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("net.callanor.quranmp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The change is marked, and LOADED broadcast, only when a map was actually
                        // merged.
                        if (mergeAndDeleteFile(fileName)) {
                            markChanged();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load finishing for a file the user has since left is ignored, and
                        // loadingFileName keeps its value.
                        if (fileName.equals(currentFileName)) {
                            // Fetches the map registered under fileName again and, if it differs
                            // from the active map, merges the active map into it before making it
                            // active.
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            markChanged();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }

            } else if (("net.callanor.quranmp3.AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                String fileName = intent.getStringExtra("net.callanor.quranmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }

            } else if (("net.callanor.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                String fileName = intent.getStringExtra("net.callanor.quranmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.callanor.quranmp3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is remembered without broadcasting anything, so later
                    // calls to mergeAndDelete skip it.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            } else if (("net.callanor.quranmp3.AudioCacheLoader.broadcast.ERROR").equals(action)) {
                String fileName = intent.getStringExtra("net.callanor.quranmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.callanor.quranmp3.extra.MERGE_AND_DELETE", false);
                // Errors in a merge are dropped silently. Only a normal load reports ERROR.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of recording a download into a cache file other than the current one.
     * Whether a foreground hold is released depends on whether this instance still tracks the URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("net.callanor.quranmp3.AudioCacheUpdater.broadcast.SAVED").equals(action)) {
                String fromUrl = intent.getStringExtra("net.callanor.quranmp3.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath = intent.getStringExtra("net.callanor.quranmp3.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("net.callanor.quranmp3.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("net.callanor.quranmp3.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // A tracked URI releases its hold here. Otherwise DOWNLOADED is broadcast
                    // without touching foregroundCount.
                    if (isDownloading(fromUrl)) {
                        removeDownloading(fromUrl);
                        broadcastDownloaded(fromUrl, toPath);
                        finishDownload();
                    } else {

                        broadcastDownloaded(fromUrl, toPath);
                    }
                }

            } else if (("net.callanor.quranmp3.AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
                String fromUrl = intent.getStringExtra("net.callanor.quranmp3.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isDownloading(fromUrl)) {
                        removeDownloading(fromUrl);
                        finishDownload();
                    }
                }

            } else if (("net.callanor.quranmp3.AudioCacheUpdater.broadcast.ERROR").equals(action)) {
                String fromUrl = intent.getStringExtra("net.callanor.quranmp3.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isDownloading(fromUrl)) {
                        removeDownloading(fromUrl);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * SAVED, CANCELLED and ERROR all clear savingFileName and start any queued load, but only
     * SAVED moves lastSaveTime. Results for a name other than savingFileName are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("net.callanor.quranmp3.AudioCacheSaver.broadcast.SAVED").equals(action)) {
                String fileName = intent.getStringExtra("net.callanor.quranmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // For example, if the save started at 1000 and a change came at 1500,
                    // lastSaveTime becomes 1000, so the 1500 change still counts as unsaved.
                    markSaved();
                    Intent saved = new Intent();
                    saved.setAction("net.callanor.quranmp3.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("net.callanor.quranmp3.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if (("net.callanor.quranmp3.AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                String fileName = intent.getStringExtra("net.callanor.quranmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (("net.callanor.quranmp3.AudioCacheSaver.broadcast.ERROR").equals(action)) {
                String fileName = intent.getStringExtra("net.callanor.quranmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns false for an empty name, for the current file, or when no map is registered under
     * fileName. For example, with map A active under "a", merging "b" with map B merges A into B,
     * makes B active and stores it under "a", deletes b's stored file, marks "b" not found and
     * removes its table entry.
     */
    boolean mergeAndDeleteFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFileName)) {
                AudioCacheMap map = getCacheMap(fileName);
                if (map != null) {
                    if (map != null) {
                        map.deleteCallback = deleteCallback;
                        map.statusChangeListener = statusChangeListener;
                        if (map != cacheMap && cacheMap != null) {
                            map.mergeFrom(cacheMap);
                        }
                        cacheMap = map;
                        // With an empty currentFileName this stores nothing, and the merged map is
                        // held only in cacheMap.
                        putCacheMap(currentFileName, cacheMap);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete result is ignored.
                    File file = getFileStreamPath(fileName);
                    String filePath = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onFileDeleted(boolean success) {
                                // do nothing
                            }
                        }).execute(filePath);
                    }
                    markNotFound(this, fileName);
                    if (fileName != null && fileName.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(fileName);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no map registered, a fresh empty map is created, stored and loaded, and mergeCurrent
     * has no effect. An existing map gets this service's callbacks again, because another instance
     * may have set them or onDestroy may have cleared them.
     */
    private void switchCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(1024, deleteCallback);
            cacheMap.statusChangeListener = statusChangeListener;
            putCacheMap(fileName, cacheMap);
            // load the stored state for this file
            startLoad(fileName);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusChangeListener = statusChangeListener;
            if (mergeCurrent) {
                if (cacheMap != null) {
                    if (map != cacheMap) {
                        map.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * loadingFileName is set before the loader is started, so a repeated call for the same name
     * does nothing until the loader replies.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.callanor.quranmp3.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // clear the queued item if it's now being loaded
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    private void saveCurrent() {
        // Stores the active map under the current name even when a save of that name is already
        // running and startSaving therefore starts nothing.
        putCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            // Saves the active map under currentFileName. An empty current name makes this a no-op
            // even when changes exist.
            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * A save for a name already being saved is skipped. A save for a different name replaces
     * savingFileName. For example, while "a" is saving, startSaving("b") makes the later SAVED for
     * "a" unmatched, so lastSaveTime is not moved by it.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    // The map is registered under the name before the saver starts, so getCacheMap
                    // can return it by that name.
                    putCacheMap(fileName, map);
                    intent.putExtra("net.callanor.quranmp3.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    // A save holds the changes made before it started, so later ones still count as unsaved.
    private void markSaved() {
        lastSaveTime = savingStartTime;
    }

    /**
     * Compares wall-clock timestamps. A change made in the same millisecond as the last save
     * started therefore does not count as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused. Progress set by a PROGRESS broadcast stays on the builder, so
     * later notifications built from it show that progress until the next update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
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
     * Each call counts one hold and re-posts the foreground notification under the same id.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * For example, a count of 2 drops to 1 and stays in the foreground. When 1 drops to 0, a save
     * is started if changes exist, and the notification is removed with the foreground state.
     * Extra calls are clamped at zero.
     */
    private void finishDownload() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The set is created on first use, and adding a URI twice keeps one entry.
     */
    private void addDownloading(String fromUri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<String>();
        }
        downloadingUris.add(fromUri);
    }

    /**
     * Dropping the set when it empties is why isDownloading must handle null.
     */
    private void removeDownloading(String fromUri) {
        if (downloadingUris != null) {
            downloadingUris.remove(fromUri);
            if (downloadingUris.isEmpty()) {
                downloadingUris = null;
            }
        }
    }

    final boolean isDownloading(String fromUri) {
        return downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri);
    }

    /**
     * For example, "/a/b.mp3" gives "b.mp3", and "C:\x\y.mp3" gives "y.mp3". A backslash is looked
     * for only when there is no slash. A path with neither is returned unchanged, and null gives
     * "".
     */
    static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex < 0) {
            slashIndex = path.lastIndexOf('\\');
        }
        if (slashIndex >= 0) {
            path = path.substring(slashIndex + 1);
        }
        return path;
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.callanor.quranmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.callanor.quranmp3.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.callanor.quranmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.callanor.quranmp3.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only an empty FILE extra and no message, so listeners cannot tie it to a track.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.callanor.quranmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.callanor.quranmp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the same value under FILE and FROM_URI, so listeners keyed on either extra find the
     * failed item.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("net.callanor.quranmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.callanor.quranmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.callanor.quranmp3.extra.FILE", fileName);
        intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a finished download, whether it was recorded directly or through the updater.
     */
    final void broadcastDownloaded(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.callanor.quranmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", uri);
        intent.putExtra("net.callanor.quranmp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the map's delete callback and from deleteCachedFile after a successful file
     * removal.
     */
    final void broadcastDeleted(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.callanor.quranmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", uri);
        intent.putExtra("net.callanor.quranmp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the map marks the URI downloaded and its file
     * exists.
     */
    private void broadcastAlreadyInCache(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.callanor.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.callanor.quranmp3.extra.FROM_URI", uri);
        intent.putExtra("net.callanor.quranmp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
}
