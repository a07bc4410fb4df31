/*
 * Keeps an in-memory map of audio cache items keyed by source URL, starts downloads of those URLs,
 * and writes the map to named cache files through separate saver and loader services. Commands
 * come in through onStartCommand or the CacheControl methods. Results come back as local
 * broadcasts to four inner receivers, which update item status, the pending-download set and the
 * active-download counter, then re-broadcast under this service's own actions. currentFilename
 * picks the active map, savingFilename and loadingFilename drop duplicate requests and filter
 * replies, and lastChangeTime against lastSaveTime decides whether a save is due. The service
 * stays in the foreground while downloads it counted are running, and when the count reaches zero
 * it saves if changed and leaves the foreground.
 */
package com.dorlazo.mkiapp.music;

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

public class AudioCacheService extends Service implements CacheControl
{
    // for ChannelID of Notification
    public static final String PRIMARY_CHANNEL = "audio_cache";

    // Preferences file that records cache files which were not found
    public static final String PREFS_NAME = "AudioCacheService";

    // Capacity of a newly created cache map
    private static final int CACHE_SIZE_DEFAULT = 1024;

    // Map with caches
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file whose map is active. It is empty until switchCache sets it. It is the
     * fallback name for save and load commands and is stamped on outgoing download intents, so
     * downloader replies can be matched to it.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty. saveCache skips a second request for the same name,
     * and the saver receiver ignores replies for any other name. onCreate sets it to "" once the
     * receiver is registered.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. loadFile skips a repeat request for it, and the loader
     * receiver accepts CANCELLED, FILE_NOT_FOUND and ERROR replies only for this name.
     */
    private String loadingFilename;
    /**
     * A load waiting for the current save to end. After any save outcome the saver receiver starts
     * it and clears it. loadFile also clears it when it starts that same name directly.
     */
    private String nextFilename = "";

    /**
     * URLs whose downloads this service queued or saw start. The set is created lazily and set
     * back to null once it is empty, so every reader checks it for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads that put the service in the foreground. showForegroundNotification
     * increments it and the receivers decrement it. It is clamped at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock time of the last item status change or completed load. hasPendingChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Time the saver's SAVED reply for savingFilename was received. It stays 0 until the first
     * save is confirmed.
     */
    private long lastSaveTime;

    /**
     * Built once and reused, so the foreground notification and the progress updates share one
     * builder. Each call overwrites the content text and progress left by the previous one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Assigned in onCreate. Every broadcast and receiver in this class goes through it, so the
     * messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The four receivers are registered in onCreate and unregistered and nulled in onDestroy. The
     * null checks in onCreate rely on that reset.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Reports the result of deleting cached files
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        // On success it broadcasts DELETED with the item key and file path. On failure it
        // broadcasts ERROR with a localized message naming the file.
        @Override
        public final void onDelete (String keyFile, String filename, boolean result)
        {
            if (result)
                broadcastDeleted(keyFile, filename);
            else
                broadcastErrorMessage(keyFile, getString(R.string.unable_to_delete_file, filename));
        }
    };

    /**
     * The active map. switchCache and the merge branch of the loader receiver replace it, and
     * onDestroy nulls it. It is built here with deleteListener, but its statusListener is only
     * attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE_DEFAULT, deleteListener);

    /**
     * Optional extra listener. cacheListener forwards every status change to it after
     * broadcasting; null means there is no extra listener.
     */
    private StatusListener listener;
    /**
     * Attached as statusListener to every map made active. Each change stamps lastChangeTime, so
     * the next saveIfChanged writes the map, and then sends STATUS_CHANGE with the item key and
     * status.
     */
    private StatusListener cacheListener = new StatusListener()
    {
        @Override
        public final void onStatusChange (String filename, CacheItem.Status status)
        {
            // Remember changes
            lastChangeTime = System.currentTimeMillis();

            // The status travels as the enum name, so a receiver can rebuild it with
            // CacheItem.Status.valueOf.
            Intent intent = new Intent();
            intent.setAction("com.example.mkiapp.music.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.mkiapp.music.extra.STATUS", status.name());
            intent.putExtra("com.example.mkiapp.music.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            // Also notify manually specified listener (if any)
            if (listener != null)
                listener.onStatusChange(filename, status);
        }
    };

    /**
     * Gives package code the capacity this service uses for the maps it creates.
     */
    static int defaultCacheSize()
    {
        return CACHE_SIZE_DEFAULT;
    }

    /**
     * Each call counts one more active download, so each call has to be matched by one decrement
     * in a receiver. Reusing the same notification id replaces the existing foreground
     * notification instead of adding another.
     */
    private void showForegroundNotification (Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance. Through it, clients reach
     * the CacheControl methods below.
     */
    @Override
    public IBinder onBind (Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel on Android O and later, makes sure an active map with
     * cacheListener attached exists, and registers the four receivers, each with its own set of
     * actions.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // This must be assigned before any receiver is registered or any broadcast is sent,
        // because every one of them goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Make sure we register with the system for all notification channels we create
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel uses low importance with no lights, vibration or badge, and is hidden on
            // the lock screen, so download progress stays quiet.
            NotificationChannel channel = new NotificationChannel(PRIMARY_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map. This only replaces it when it is null or the
        // shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(CACHE_SIZE_DEFAULT, deleteListener);
        // Without this listener, status changes would neither stamp lastChangeTime nor be
        // broadcast.
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null)
        {
            // The downloader reports its five outcomes under these actions, and
            // FileDownloaderReceiver branches on each one.
            IntentFilter intentFilter = new IntentFilter("com.example.mkiapp.music.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.mkiapp.music.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.mkiapp.music.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.mkiapp.music.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mkiapp.music.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            // The saver reports SAVED, CANCELLED and ERROR. AudioCacheSaverReceiver accepts only
            // replies whose filename matches savingFilename.
            IntentFilter intentFilter = new IntentFilter("com.example.mkiapp.music.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.mkiapp.music.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mkiapp.music.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from "" means the first save for any name is never taken as a
                // duplicate.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            // The loader reports LOADED, FILE_NOT_FOUND, CANCELLED and ERROR, each possibly
            // flagged MERGE_AND_DELETE.
            IntentFilter intentFilter = new IntentFilter("com.example.mkiapp.music.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.mkiapp.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.mkiapp.music.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mkiapp.music.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            // The updater reports on downloads that were recorded into a cache file other than the
            // current one.
            IntentFilter intentFilter = new IntentFilter("com.example.mkiapp.music.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.mkiapp.music.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mkiapp.music.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Only delegates to the superclass; the map and the registry are kept.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
     * fall back to currentFilename when the FILENAME extra is missing or empty. DOWNLOAD and
     * DELETE forward their extras to download and deleteCachedFile.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.example.mkiapp.music.AudioCache.action.START"))
        {
            // Do nothing for now
        }
        else if (action.equals("com.example.mkiapp.music.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");

            // If both names are empty, filename stays null or empty, and saveCache then does
            // nothing.
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            // With ONLY_IF_CHANGED set, a save is started only when a status change or load
            // happened after the last confirmed save. Without it the save always starts, unless
            // the same name is already being saved.
            if (intent.getBooleanExtra("com.example.mkiapp.music.extra.ONLY_IF_CHANGED", false))
            {
                if (hasPendingChanges())
                    saveCurrentCache(filename);
            }
            else
            {
                saveCurrentCache(filename);
            }
        }
        else if (action.equals("com.example.mkiapp.music.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");

            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;

            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        }
        else if (action.equals("com.example.mkiapp.music.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.example.mkiapp.music.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
            // When OVERWRITE is false, download first checks for an existing file and reports
            // ALREADY_IN_CACHE instead of downloading again.
            final boolean overwrite = intent.getBooleanExtra("com.example.mkiapp.music.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.mkiapp.music.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.mkiapp.music.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.mkiapp.music.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers first, so no reply changes state during teardown. It then saves
     * pending changes while the map still exists, and finally detaches the listeners and drops the
     * map. The save runs in the saver service, and its reply is no longer received here.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save pending changes
        saveIfChanged();

        // Detaching the listeners stops a map that is still in the static registry from calling
        // back into this destroyed instance.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind (Intent intent)
    {
        return true;
    }

    /**
     * A null or empty filename is ignored. A null cache removes the entry; otherwise put replaces
     * any earlier map for that name. The registry is a static ConcurrentHashMap created on first
     * use, so it outlives a single service instance within the process.
     */
    public static void registerCache (String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(filename, cache);
                }
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name, before the registry exists, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCache (String filename)
    {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0)
            if (caches != null)
                cache = caches.get(filename);

        return cache;
    }

    /**
     * Stores "notfound_" plus the filename as true in this service's private preferences file; for
     * example "backup1" becomes the key "notfound_backup1". mergeAndDelete reads the same key and
     * skips that backup from then on. apply() writes asynchronously.
     */
    private static void markNotFound (Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // Open preferences
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already in flight.
     * Otherwise it registers the map under the name before starting the saver, then records
     * savingFilename so the saver receiver accepts only this reply. ContextCompat uses
     * startForegroundService on Android O and later and startService before that.
     */
    private void saveCache (String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null)
        {
            if (!filename.equals(savingFilename))
            {
                // Create intent
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Register cache so the saver can find it by filename
                registerCache(filename, cache);

                // Save cache (command pattern)
                intent.putExtra("com.example.mkiapp.music.extra.FILENAME", filename);

                // Note the filename that is currently being saved
                savingFilename = filename;

                // Start service asynchronously
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Always saves the active map, under whatever name the caller passes.
     */
    private void saveCurrentCache (String filename)
    {
        saveCache(filename, cache);
    }

    /**
     * Saves under currentFilename only when hasPendingChanges is true. An empty currentFilename
     * makes saveCache do nothing.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            saveCurrentCache(currentFilename);
        }
    }

    /**
     * Starts the loader for the name unless it is empty or already loading, and records
     * loadingFilename so the loader receiver can match the reply. The loaded map arrives later
     * through the LOADED broadcast, not through this call.
     */
    final void loadFile (String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFilename))
            {
                // Create intent
                Intent intent = new Intent(this, AudioCacheLoader.class);

                // Load cache (command pattern)
                intent.putExtra("com.example.mkiapp.music.extra.FILENAME", filename);

                // Note the filename that is currently being loaded
                loadingFilename = filename;

                // Start service asynchronously
                startService(intent);

                // If the file being loaded is also the file
                // for which the request for next load is now pending => clean it up
                if (filename.equals(nextFilename))
                    nextFilename = "";
            }
        }
    }

    /**
     * With no registered map for the name, it creates an empty map, registers it and starts a load
     * that later fills it. With a registered map, it rebinds both listeners and, when reload is
     * true and the map differs from the active one, calls cacheNew.merge with the old active map
     * before switching. currentFilename is updated in both cases.
     */
    private void switchCache (String filename, boolean reload)
    {
        AudioCacheMap cacheNew = getCache(filename);

        if (cacheNew == null)
        {
            // No registered cache yet: start with an empty one
            cache = new AudioCacheMap(CACHE_SIZE_DEFAULT, deleteListener);
            cache.statusListener = cacheListener;

            // Register cache using its own key
            registerCache(filename, cache);

            // Now try to reload it
            loadFile(filename);
        }
        else
        {
            cacheNew.deleteListener = deleteListener;
            cacheNew.statusListener = cacheListener;

            if (reload && cache != null && cacheNew != cache)
                cacheNew.merge(cache);

            cache = cacheNew;
        }

        currentFilename = filename;
    }

    /**
     * filename must not be null. An empty name is ignored and the same name is a no-op. From no
     * current file, it switches with reload true so the existing map gets merged. Otherwise it
     * registers and saves the outgoing map under its old name, then switches with reload false.
     * For example, current "a" and a call with "b": register "a", save "a", switchCache("b",
     * false). With a null map it goes straight to switchCache.
     */
    public final void setCurrentFile (String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFilename))
                    // Don't do anything if new filename equals to old one
                    return;

                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }

                // Save changes first
                registerCache(currentFilename, cache);
                saveCurrentCache(currentFilename);
            }

            switchCache(filename, false);
        }
    }

    /**
     * Both times start at 0, so this is false until the first change. Example: a change at 1000
     * and a save at 1200 give false; a later change at 1300 gives true.
     */
    private boolean hasPendingChanges()
    {
        boolean result = false;
        if (lastChangeTime > lastSaveTime)
            result = true;
        return result;
    }

    /**
     * Null-safe: false when the set is absent or the URL is null.
     */
    final boolean isPendingDownload (String fromUrl)
    {
        boolean result = false;
        if (pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl))
            result = true;
        return result;
    }

    /**
     * ArraySet ignores duplicates, so a URL seen both when queued and when DOWNLOADING arrives is
     * stored once.
     */
    private void addPendingDownload (String fromUrl)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUrl);
    }

    /**
     * The builder is created on first use on PRIMARY_CHANNEL as an ongoing,
     * silent-after-first-alert notification. Callers set the content text and progress on each
     * use.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Make up a Notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), PRIMARY_CHANNEL)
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
     * Returns true once the URL is non-empty, storage is available and the item is in the map,
     * even if the file is already gone or the later delete fails. Deletion runs asynchronously in
     * FileDeleteTask, and its outcome goes out as a DELETED or ERROR broadcast. A missing file
     * only resets the item, with no broadcast.
     */
    public final boolean deleteCachedFile (final String fromUrl)
    {
        boolean result = false;
        if (cache != null && fromUrl != null && fromUrl.length() > 0)
            if (StorageUtils.isStorageAvailable())
                if (cache.isInCache(fromUrl))
                {
                    result = true;
                    final String filename = cache.getFilePath(fromUrl);
                    if (filename != null && filename.length() > 0)
                        if (new File(filename).exists())
                        {
                            new FileDeleteTask(new FileDeleteTask.Listener()
                            {
                                @Override
                                public final void onDeleted (boolean success)
                                {
                                    if (success)
                                    {
                                        // Clears the downloaded flag and returns the item to
                                        // READY. setStatus reaches cacheListener, which stamps
                                        // lastChangeTime so the next saveIfChanged records the
                                        // removal.
                                        cache.setDownloaded(fromUrl, false);
                                        cache.setStatus(fromUrl, CacheItem.Status.READY);
                                        broadcastDeleted(fromUrl, filename);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            }).execute(filename);
                        }
                        else
                        {
                            // The file is already absent, so only the item state is reset; no
                            // DELETED broadcast is sent in this case.
                            cache.setDownloaded(fromUrl, false);
                            cache.setStatus(fromUrl, CacheItem.Status.READY);
                        }
                }
        return result;
    }

    /**
     * DOWNLOADED carries the source URL as FROM_URI and the local file as TO_PATH.
     */
    final void broadcastDownloaded (String fromUri, String toUri)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.mkiapp.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mkiapp.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mkiapp.music.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED uses the same two extras as DOWNLOADED.
     */
    final void broadcastDeleted (String fromUri, String toUri)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.mkiapp.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mkiapp.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mkiapp.music.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when no overwrite was requested and the target file already exists.
     */
    private void broadcastAlreadyInCache (String fromUri, String toUri)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.mkiapp.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mkiapp.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mkiapp.music.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; FILENAME names the cache file.
     */
    final void broadcastCancelled (String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.mkiapp.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mkiapp.music.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been applied to the active map, in either loader mode.
     */
    final void broadcastLoaded (String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.mkiapp.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mkiapp.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which item
     * failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.mkiapp.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mkiapp.music.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with the item key as FILE and a readable message.
     */
    final void broadcastErrorMessage (String fromUrl, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.mkiapp.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mkiapp.music.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.mkiapp.music.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives messages from the FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * AUDIO_CACHE_FILENAME names the cache file the download was started for. Each branch acts
         * only when that file is the current one or the active map tracks the URL.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.example.mkiapp.music.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentSource = (filename != null && filename.equals(currentFilename));

            if ("com.example.mkiapp.music.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (isCurrentSource || cache.isTracked(fromUri))
                    {
                        // TO_PATH is passed through unchanged in the DOWNLOADING re-broadcast.
                        String toUri = intent.getStringExtra("com.example.mkiapp.music.extra.TO_PATH");

                        // Download started
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Add pending download
                        addPendingDownload(fromUri);

                        // Broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.mkiapp.music.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.mkiapp.music.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.example.mkiapp.music.extra.TO_PATH", toUri);
                        broadcastManager.sendBroadcast(broadcast);
                    }
            }

            // Marks the item downloaded and fires autoplay. Pending and foreground accounting is
            // finished only for counted downloads. When the download belongs to another cache
            // file, the updater is told to record it there.
            if ("com.example.mkiapp.music.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentSource || cache.isTracked(fromUri))
                    {
                        String toUri = intent.getStringExtra("com.example.mkiapp.music.extra.TO_PATH");

                        // The downloaded flag is set before the status, so listeners that see
                        // DOWNLOADED also find the flag set.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay the sound (if necessary)
                        if (intent.getBooleanExtra("com.example.mkiapp.music.extra.AUTOPLAY", false))
                        {
                            PendingIntent pi = intent.getParcelableExtra("com.example.mkiapp.music.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                                try
                                {
                                    // A PendingIntent that has been cancelled is skipped silently.
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Nothing to do here
                                }
                        }

                        // Only downloads counted by this service are finished here
                        boolean doCleanup = isCurrentSource || isPendingDownload(fromUri);

                        // Remove pending download
                        if (pendingDownloads != null)
                        {
                            // This runs after doCleanup is computed, because once the URL is
                            // removed isPendingDownload would return false and the counter would
                            // not be decremented.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast
                        broadcastDownloaded(fromUri, toUri);

                        // The counter is only decremented for downloads of the current file or
                        // ones recorded as pending, matching the increment done in download.
                        if (doCleanup)
                        {
                            // Download completed
                            --activeDownloads;
                            // Clamping to zero keeps a surplus reply from pushing the count
                            // negative, so a later download still counts from zero.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // No downloads left: save changes and leave foreground
                                saveIfChanged();
                                // true also removes the ongoing notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // Any download tagged with another cache file is handed to AudioCacheUpdater,
                    // even when the active map does not track the URL. The updater gets all the
                    // original extras, including AUTOPLAY, plus the filename, KEY and PATH, and
                    // its reply comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrentSource)
                    {
                        // Let the updater record the download in the cache file it belongs to
                        final String toPath = intent.getStringExtra("com.example.mkiapp.music.extra.TO_PATH");
                        final String url = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
                        if (filename != null && !filename.isEmpty()
                                && url != null && !url.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            Intent updater = new Intent("com.example.mkiapp.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updater.putExtras(intent.getExtras());
                            updater.putExtra("com.example.mkiapp.music.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.example.mkiapp.music.extra.KEY", url);
                            updater.putExtra("com.example.mkiapp.music.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }

            // Shows only the last path segment. It takes the text after the last '/' or, failing
            // that, after the last '\', so "/music/song.mp3" becomes "song.mp3".
            if ("com.example.mkiapp.music.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (isCurrentSource || cache.isTracked(fromUri))
                    {
                        // Missing byte counts default to 0, and a maximum of 0 with indeterminate
                        // false shows no progress bar.
                        long progressBytes = intent.getLongExtra("com.example.mkiapp.music.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.mkiapp.music.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.mkiapp.music.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null)
                        {
                            int index = toPath.lastIndexOf('/');
                            if (index < 0)
                                index = toPath.lastIndexOf('\\');
                            if (index >= 0)
                                fileName = toPath.substring(index + 1);
                            else
                                fileName = toPath;
                        }

                        // Both byte counts are narrowed to int because setProgress takes int
                        // arguments.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Display/update a progress notification
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            }

            // Marks the item CANCELLED. Unlike DOWNLOADED, it removes the pending record only when
            // the download was counted.
            if ("com.example.mkiapp.music.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (isCurrentSource || cache.isTracked(fromUri))
                    {
                        // Download cancelled
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Computed before the pending record is removed, for the same reason as in
                        // the DOWNLOADED branch.
                        boolean doCleanup = isCurrentSource || isPendingDownload(fromUri);
                        if (doCleanup)
                        {
                            // Remove pending download record
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // Download completed
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // No downloads left: save changes and leave foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }

            // Marks the item ERROR and re-broadcasts either the downloader's message with the URL
            // or a generic ERROR. Counted downloads are then released the same way as in the
            // CANCELLED branch.
            if ("com.example.mkiapp.music.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (isCurrentSource || cache.isTracked(fromUri))
                    {
                        // Download aborted
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        // Broadcast
                        // There was an error message?
                        String message = intent.getStringExtra("com.example.mkiapp.music.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.mkiapp.music.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.mkiapp.music.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.example.mkiapp.music.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                            broadcastError();

                        // Local cleanup
                        boolean doCleanup = isCurrentSource || isPendingDownload(fromUri);
                        if (doCleanup)
                        {
                            // Remove pending download record
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // Download aborted
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // No downloads left: save changes and leave foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Receives messages from the AudioCacheSaver
    */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Replies for names other than savingFilename are ignored. All three outcomes end the same
         * way: clear savingFilename, then start any deferred nextFilename load.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.mkiapp.music.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Save successful
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.mkiapp.music.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.mkiapp.music.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // Cleared before the deferred load, so a later save of the same name is not
                    // taken as a duplicate.
                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0)
                    {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.example.mkiapp.music.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so hasPendingChanges still
                // reports the changes as unsaved.
                if (filename != null && filename.equals(savingFilename))
                {
                    // Save cancelled
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0)
                    {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.example.mkiapp.music.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged and sends the generic ERROR
                // with no file name.
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();

                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0)
                    {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives messages from the AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * MERGE_AND_DELETE marks replies to mergeAndDelete, which are handled apart from ordinary
         * loads. Merge-mode replies never touch loadingFilename, because mergeAndDelete does not
         * set it.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.mkiapp.music.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.example.mkiapp.music.extra.MERGE_AND_DELETE", false);
                    // The backup's registered map becomes the active map after cacheOld.merge with
                    // the previous one. It is registered under currentFilename, the backup file is
                    // deleted, and the name is marked not found and removed from the registry.
                    // Stamping lastChangeTime makes the next saveIfChanged write the merged map
                    // under the current file.
                    if (mergeAndDelete)
                    {
                        // Append the reloaded changes into current cache then delete backup
                        if (filename != null && filename.length() > 0)
                            if (!filename.equals(currentFilename))
                            {
                                // A backup with no registered map is skipped here, so nothing is
                                // merged or deleted for it.
                                AudioCacheMap cacheOld = getCache(filename);

                                if (cacheOld != null)
                                {
                                    // Rebind cache listeners
                                    cacheOld.deleteListener = deleteListener;
                                    cacheOld.statusListener = cacheListener;

                                    // Merge changes
                                    if (cacheOld != cache && cache != null)
                                        cacheOld.merge(cache);
                                    cache = cacheOld;

                                    // Register old cache using the current key
                                    registerCache(currentFilename, cache);

                                    // Delete backup asynchronously
                                    final File file = getFileStreamPath(filename);
                                    if (file.exists())
                                        new FileDeleteTask(new FileDeleteTask.Listener()
                                        {
                                            @Override
                                            public final void onDeleted (boolean success)
                                            {
                                                // Result is ignored
                                            }
                                        }).execute(file.getAbsolutePath());

                                    // Purge reloaded file from caches
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0)
                                        if (caches != null)
                                            caches.remove(filename);

                                    // Remember changes
                                    lastChangeTime = System.currentTimeMillis();

                                    broadcastLoaded(filename);
                                }
                            }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        switchCache(filename, true);

                        if (filename.equals(nextFilename))
                            nextFilename = "";

                        // Remember changes
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last, so a repeat load of the same file stays filtered until
                        // this reply has been fully applied.
                        loadingFilename = "";
                    }
                }
            }

            // Only the load in flight can be cancelled from here; the result goes out as CANCELLED
            // with the filename.
            if ("com.example.mkiapp.music.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    // Load cancelled
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            // In merge mode the backup is remembered as missing, so mergeAndDelete will not queue
            // it again. An ordinary missing file produces a generic ERROR and releases
            // loadingFilename.
            if ("com.example.mkiapp.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.mkiapp.music.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // Remember that the backup file does not exist
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    loadingFilename = "";
                }
            }

            // Errors from merge-mode loads are ignored and leave no preference mark, so the backup
            // can be tried again later.
            if ("com.example.mkiapp.music.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.mkiapp.music.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete)
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded into a cache file other than
     * the current one. KEY is the source URL and PATH the local file. Completion accounting runs
     * only if the URL is still pending; if the DOWNLOADED branch already removed it, only the
     * broadcast is left.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.mkiapp.music.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // KEY and PATH were put on the updater intent by the DOWNLOADED branch, together
                // with the downloader's original extras.
                final String fromUri = intent.getStringExtra("com.example.mkiapp.music.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Download successfully prepared by updater
                    final String toUri = intent.getStringExtra("com.example.mkiapp.music.extra.PATH");

                    // Autoplay the sound (if necessary)
                    if (intent.getBooleanExtra("com.example.mkiapp.music.extra.AUTOPLAY", false))
                    {
                        PendingIntent pi = intent.getParcelableExtra("com.example.mkiapp.music.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                            try
                            {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Nothing to do here
                            }
                    }

                    // A pending URL here means this service counted the download but did not
                    // release it when DOWNLOADED arrived, so it is released now.
                    if (isPendingDownload(fromUri))
                    {
                        // Remove pending download record
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast
                        broadcastDownloaded(fromUri, toUri);

                        // Download completed
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // No downloads left: save changes and leave foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Broadcast
                        broadcastDownloaded(fromUri, toUri);
                    }
                }
            }

            // A cancelled update only releases a counted download; nothing is broadcast.
            if ("com.example.mkiapp.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.mkiapp.music.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                    if (isPendingDownload(fromUri))
                    {
                        // Remove pending download record
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Download completed
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // No downloads left: save changes and leave foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
            }

            // An update error is handled the same way as a cancellation: it releases a counted
            // download and broadcasts nothing.
            if ("com.example.mkiapp.music.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.mkiapp.music.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                    if (isPendingDownload(fromUri))
                    {
                        // Remove pending download record
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Download aborted
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // No downloads left: save changes and leave foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
            }
        }
    }

    // From CacheControl
    @Override
    public final String getFilePath (String fromUri)
    {
        // Returns "" when there is no active map, as after onDestroy.
        String result = "";
        if (cache != null)
            result = cache.getFilePath(fromUri);
        return result;
    }

    // From CacheControl
    @Override
    public final String getPartialPath (String fromUri)
    {
        // Same fallback as getFilePath.
        String result = "";
        if (cache != null)
            result = cache.getPartialPath(fromUri);
        return result;
    }

    // From CacheControl
    @Override
    public final boolean download (String fromUrl, boolean overwrite, boolean autoplay, PendingIntent intent)
    {
        boolean result = false;

        // A second request for a pending URL returns true without a second downloader start or
        // counter increment.
        if (isPendingDownload(fromUrl))
            // Already started
            result = true;
        else
        {
            if (cache != null)
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    boolean valid = true;
                    if (!overwrite)
                    {
                        // Compare with local file
                        if (cache.isInCache(fromUrl))
                        {
                            String filename = cache.getFilePath(fromUrl);
                            // An item in the map whose file is missing still gets downloaded
                            // again.
                            if (new File(filename).exists())
                            {
                                valid = false;

                                // Download completed
                                cache.setStatus(fromUrl, CacheItem.Status.READY);

                                // Broadcast completion
                                broadcastAlreadyInCache(fromUrl, filename);

                                // Already cached counts as success
                                result = true;
                            }
                        }
                    }

                    // Needed to download?
                    if (valid)
                        if (StorageUtils.isStorageAvailable())
                        {
                            // Download started
                            cache.setStatus(fromUrl, CacheItem.Status.QUEUED);

                            // Make sure the directory we plan to store the recording in exists
                            File directory = new File(cache.getDirectory());
                            // The return value is ignored; an existing directory is fine.
                            directory.mkdirs();

                            // Assign the target file name
                            String toFile = cache.makeFileName(fromUrl);
                            // The name is assigned before TO_PATH is read, so getFilePath already
                            // returns the new target.
                            cache.setFileName(fromUrl, toFile);

                            // Start the download service
                            Intent i = new Intent(this, FileDownloader.class);
                            i.putExtra("com.example.mkiapp.music.extra.FROM_URI", fromUrl);
                            i.putExtra("com.example.mkiapp.music.extra.TO_PATH", cache.getFilePath(fromUrl));
                            i.putExtra("com.example.mkiapp.music.extra.ACCEPT_HEADER", "audio/*");
                            i.putExtra("com.example.mkiapp.music.extra.AUTOPLAY", autoplay);
                            // Tags the download with the current file, so replies arriving after a
                            // file switch are sent to the updater instead of the new active map.
                            i.putExtra("com.example.mkiapp.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            i.putExtra("com.example.mkiapp.music.extra.TIMESTAMP", System.currentTimeMillis());
                            if (intent != null)
                                i.putExtra("com.example.mkiapp.music.extra.AUTOPLAY_INTENT", intent);
                            // The downloader always receives OVERWRITE as false; the caller's
                            // overwrite flag only decides whether the existing-file check above
                            // runs.
                            i.putExtra("com.example.mkiapp.music.extra.OVERWRITE", false);

                            // Reject HTML responses
                            ArrayList<String> list = new ArrayList<String>();
                            list.add("text/html");
                            i.putStringArrayListExtra("com.example.mkiapp.music.extra.UNACCEPTABLE_MIME_TYPES", list);

                            startService(i);

                            // Show a persistent notification for download manager
                            NotificationCompat.Builder builder = getNotificationBuilder();
                            // Content text is cleared because the shared builder may still hold
                            // the file name from an earlier progress update.
                            Notification notification = builder
                                    .setContentText("")
                                    .build();

                            // Display/update a progress notification
                            showForegroundNotification(notification);

                            // Add pending download
                            addPendingDownload(fromUrl);

                            // Download queued
                            result = true;
                        }
                }
        }

        return result;
    }

    // From CacheControl
    @Override
    public final boolean download (String fromUrl)
    {
        // Same as the full form with no overwrite, no autoplay and no autoplay intent.
        return download(fromUrl, false, false, null);
    }

    // From CacheControl
    @Override
    public final void setStatus (String fromUrl, CacheItem.Status status)
    {
        // Ignored when there is no active map; a change made here reaches cacheListener like any
        // other.
        if (cache != null)
            cache.setStatus(fromUrl, status);
    }

    // From CacheControl
    @Override
    public final void setProgressAndStatus (String fromUrl, int progress, CacheItem.Status status)
    {
        if (cache != null)
            cache.setProgressAndStatus(fromUrl, progress, status);
    }

    // From CacheControl
    @Override
    public final void setProgress (String fromUrl, int progress)
    {
        if (cache != null)
            cache.setProgress(fromUrl, progress);
    }

    // From CacheControl
    @Override
    public final CacheItem getCacheItem (String fromUrl)
    {
        // Returns CacheItem.empty() instead of null when there is no active map.
        CacheItem result;
        if (cache != null)
            result = cache.getItem(fromUrl);
        else
            result = CacheItem.empty();
        return result;
    }

    // From CacheControl
    @Override
    public final void cancelDownload (String fromUrl)
    {
        // Download cancelled
        if (cache != null)
            if (fromUrl != null && fromUrl.length() > 0)
            {
                // Only QUEUED or DOWNLOADING items send a cancel request; the item's status
                // changes when the downloader's CANCELLED broadcast comes back.
                CacheItem.Status status = cache.getStatus(fromUrl);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                {
                    // Use subsystem download mechanism
                    Intent intent = new Intent("com.example.mkiapp.music.FileDownloader.action.CANCEL"
                            , null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.example.mkiapp.music.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.example.mkiapp.music.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.example.mkiapp.music.extra.AUDIO_CACHE_FILENAME", currentFilename);

                    // Associated state will be applied when service gets the response
                    startService(intent);
                }
            }
    }

    // From CacheControl
    @Override
    public final void setPinned (String fromUrl, boolean pinned)
    {
        // Pinning is stored as the item's downloaded flag.
        if (cache != null)
            cache.setDownloaded(fromUrl, pinned);
    }

    // From CacheControl
    @Override
    public final boolean isInCache (String fromUrl)
    {
        boolean result = false;
        if (cache != null)
            result = cache.isInCache(fromUrl);
        return result;
    }

    // From CacheControl
    @Override
    public final boolean isTracked (String fromUrl)
    {
        boolean result = false;
        if (cache != null)
            result = cache.isTracked(fromUrl);
        return result;
    }

    // From CacheControl
    @Override
    public final String getCacheDirectory()
    {
        String result = "";
        if (cache != null)
            result = cache.getDirectory();
        return result;
    }

    /**
     * backupFilename must not be null. A backup already marked not found, or one equal to the
     * current file, is skipped. Otherwise the loader is started with MERGE_AND_DELETE, and its
     * reply goes to the merge branch of AudioCacheLoaderReceiver. loadingFilename is not set, so
     * this never blocks or filters ordinary loads.
     */
    public final void mergeAndDelete (String backupFilename)
    {
        if (backupFilename.length() > 0)
        {
            boolean notFound = false;
            if (backupFilename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null)
                {
                    String key = "notfound_" + backupFilename;
                    notFound = prefs.getBoolean(key, false);
                }
            }

            // Skip files known to be missing and the current file itself
            if (!notFound && !backupFilename.equals(currentFilename))
            {
                // Queue the backup merge
                Intent intent = new Intent(this, AudioCacheLoader.class);

                // Load the backup file
                intent.putExtra("com.example.mkiapp.music.extra.FILENAME", backupFilename);
                // This flag makes the loader receiver merge the backup into the active map and
                // delete it, instead of switching files.
                intent.putExtra("com.example.mkiapp.music.extra.MERGE_AND_DELETE", true);

                // Start service asynchronously
                startService(intent);
            }
        }
    }
}
