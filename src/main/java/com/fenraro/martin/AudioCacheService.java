package com.fenraro.martin;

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

/******************************************************************************
 * This service downloads audio files and keeps track of them in named audio
 * cache maps. Saving, loading and updating of cache maps is delegated to
 * background services, whose results are received via local broadcasts and
 * rebroadcast to any listeners.
 *
 * To (relatively) minimize the amount of clutter in calling code, the class
 * has many methods that de-reference to the current working cache and/or
 * call into the current working cache's methods of similar name.
 *****************************************************************************/

public class AudioCacheService extends Service implements CacheController {

    // Default size limit for the audio caches
    //****************************************************************
    static int getDefaultCacheSize() {
        // Every AudioCacheMap this service creates gets this limit; its unit is whatever
        // AudioCacheMap applies.
        return(1024);
    }

    // Map of active registered caches
    //********************************************************************************
    private static Map<String, AudioCacheMap> cacheRegistry;

    //********************************************************************************
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored. A null cache removes the entry, since ConcurrentHashMap
        // accepts no null values.
        if (filename != null && filename.length() > 0) {
            // Created on first registration. The registry is static, so its maps outlive any
            // single service instance and are shared by all of them.
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    // Helper to mark cache file not-found results into shared preferences so that
    // new activities can determine upfront that they have no cache file to load.
    //****************************************************************************************
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Example: filename "songs" is stored as the key "notfound_songs" = true in
                    // the "AudioCacheService" preferences. apply() writes asynchronously and
                    // reports no failure.
                    String property = "notfound_" + filename;
                    editor.putBoolean(property, true);
                    editor.apply();
                }
            }
        }
    }

    // Currently being displayed audio cache filename
    //**********************************
    String currentFilename = "";

    // Audio cache filename queued up to be loaded after current cache is saved
    //**********************************
    private String queuedFilename = "";

    // Audio cache filename currently being saved
    //**********************************
    private String savingFilename;

    // Audio cache filename currently being loaded
    //**********************************
    private String loadingFilename;

    // Currently selected audio cache map
    //********************************************************************
    AudioCacheMap currentCache;

    //**********************************************************
    private void startSaving(String filename, AudioCacheMap cache) {
        // Null or empty names and a null map are ignored.
        if (filename != null && filename.length() > 0 && cache != null) {
            // If we're already saving this file, just return...
            if (filename.equals(savingFilename)) {
                return;
            }
            // Start saving as a foreground service
            Intent svcIntent = new Intent(this, AudioCacheSaver.class);
            // Only the filename travels in the intent, so the map is put in the static registry
            // first to be reachable under that name once the saver runs.
            registerCache(filename, cache);
            svcIntent.putExtra("com.fenraro.martin.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            // On Android O and later a service started this way must call startForeground within a
            // short time limit.
            ContextCompat.startForegroundService(this, svcIntent);
        }
    }

    //**********************************************************
    public static AudioCacheMap getCache(String filename) {
        // The registry is null until the first registration, so lookups before then return null.
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return(cacheRegistry.get(filename));
        }
        return(null);
    }

    // Time when the cache was last changed/saved... Used to avoid saving
    // the cache when nothing has changed
    //************************
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;

    // Set of URLs for which we have pending downloads.
    //*****************************************************
    private Set<String> pendingDownloads;

    // Number of active downloads going on
    //***********************
    private int activeDownloads;

    // Test if there have been any changes that need saving
    //********************************
    private boolean isDirty() {
        // Both stamps use System.currentTimeMillis. The cache is dirty only when the latest status
        // change is newer than the start of the last save this instance started and saw SAVED for.
        return(lastChangeTime > lastSaveTime);
    }

    // Save the current working cache as long as there have been changes
    //*********************************
    private void saveIfChanged() {
        if (isDirty()) {
            startSaving(currentFilename, currentCache);
        }
    }

    // User can directly manipulate status of an item in the cache.
    //**********************************************************************
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setItemStatus(key, status);
        }
    }

    // User can directly set the progress/status of an item in the cache.
    //*************************************************************************************************
    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setItemProgressAndStatus(key, progress, status);
        }
    }

    // User can directly manipulate progress of an item in the cache.
    //******************************************************************
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setItemProgress(key, progress);
        }
    }

    // Controlling class (activity) can directly manipulate whether item has been 'flagged'.
    //***************************************************************
    public final void setItemFlag(String key, boolean flagged) {
        if (currentCache != null) {
            currentCache.setItemFlag(key, flagged);
        }
    }

    // Cache deletion listener
    //*******************************************************************
    private AudioCacheMap.DeleteListener audioCacheItemListener;

    // External status listener, informed after every status change
    //**********************************************************************************
    private StatusListener eventStatusListener;

    // This listener records the change time (for the dirty flag), rebroadcasts
    // the status change and passes it on to the external status listener.
    //**********************************************************************************************************************
    private StatusListener internalStatusListener;

    // Listeners handed to every cache map in use
    //*********************************************************************************
    {
        // On item deletion, broadcast the result
        audioCacheItemListener = new AudioCacheMap.DeleteListener() {

            //*********************************************************************************************************
            @Override
            public void onDeleteComplete(String key, String filePath, boolean success) {
                if (success) {
                    broadcastDeleted(key, filePath);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        };

        // Created before onCreate runs, with only the delete listener; onCreate attaches
        // internalStatusListener to it.
        currentCache = new AudioCacheMap(getDefaultCacheSize(), audioCacheItemListener);

        internalStatusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status newStatus) {
                // This stamp is what makes isDirty true, so any status change on a map wired to
                // this listener is saved by the next saveIfChanged.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.fenraro.martin.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels as its enum name, and the item key in the FILE extra.
                intent.putExtra("com.fenraro.martin.extra.STATUS", newStatus.name());
                intent.putExtra("com.fenraro.martin.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if (eventStatusListener != null) {
                    eventStatusListener.onStatusChanged(key, newStatus);
                }
            }
        };
    }

    // Test if we already have a known cache item
    //************************************************************
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return(currentCache.hasItem(key));
        }
        return(false);
    }

    // Test if we already have a known cache item whose file exists
    //*****************************************************************
    public final boolean isItemCached(String key) {
        if (currentCache != null) {
            return(currentCache.isItemCached(key));
        }
        return(false);
    }

    // Only get the path to the backing on-disk file for a known cache item
    //************************************************************************
    public final String getItemPath(String key) {
        if (currentCache != null) {
            return(currentCache.getItemPath(key));
        }
        return("");
    }

    // Only get the path to the backing on-disk partial file name for a known cache item
    //**********************************************************************************
    public final String getItemPartialPath(String key) {
        if (currentCache != null) {
            return(currentCache.getItemPartialPath(key));
        }
        return("");
    }

    // Get a known cache item
    //******************************************************************************
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return(currentCache.getItem(key));
        }
        return(CacheItem.empty());
    }

    // User can request deletion of a known cache item.
    //****************************************************************************
    public final boolean deleteItem(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            // Deletion is attempted only while NetworkChecker reports a network and the item is
            // cached; otherwise false is returned and nothing changes.
            if (NetworkChecker.isAvailable() && currentCache.isItemCached(key)) {
                final String filePath = currentCache.getItemPath(key);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // Delete the file
                        final FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                //*************************************************
                                @Override
                                public void onDeleteResult(boolean deleteSuccess) {
                                    // Success clears the flag and returns the item to READY before
                                    // listeners hear of it.
                                    if (deleteSuccess) {
                                        currentCache.setItemFlag(key, false);
                                        currentCache.setItemStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }
                        );
                        deleteTask.execute(filePath);
                    } else {
                        // A cached item whose file is already gone is reset as if deleted, but no
                        // DELETED broadcast is sent.
                        currentCache.setItemFlag(key, false);
                        currentCache.setItemStatus(key, CacheItem.Status.READY);
                    }
                }
                // True means deletion was attempted, not that it succeeded; the outcome arrives
                // later as a DELETED or ERROR broadcast. An empty item path also returns true
                // without any change.
                return(true);
            }
        }
        return(false);
    }

    // User can request to queue a download of a known cache item (which will be
    // automatically cached onto disk).
    //****************************************************************************************************************
    public final boolean queueDownload(String key/* url of file to download */) {
        return(downloadFile(key, false, false, null));
    }

    // User can request to start downloading a known cache item (this is the same
    // as queueDownload() but with some extra parameters to automatically enqueue
    // it for play, etc.
    //****************************************************************************************
    public final boolean downloadFile(String key, boolean overwrite, boolean enqueue, PendingIntent autoplayIntent) {
        // A request for a file whose download is already pending counts as handled
        if (isDownloadPending(key)) {
            // A duplicate request returns before the counter is raised, so one pending download is
            // counted once.
            return(true);
        }

        if (currentCache != null && key != null && key.length() > 0) {
            // Test if the item is already in the download cache
            if (!overwrite && currentCache.isItemCached(key)) {
                String fileName = currentCache.getItemPath(key);
                File file = new File(fileName);
                if (file.exists()) {
                    // Without overwrite, an existing file ends the request here: the item is set
                    // READY and ALREADY_IN_CACHE is broadcast in place of DOWNLOADED.
                    currentCache.setItemStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, fileName);
                    return(true);
                }
            }

            // Try to queue the download
            if (NetworkChecker.isAvailable()) {
                // Run in the foreground while downloading
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter rises and the service enters the foreground only for a download that
                // is started. It is lowered only by the DOWNLOADED, CANCELLED and ERROR handlers of
                // the downloader receiver and the SAVED, CANCELLED and ERROR handlers of the
                // updater receiver.
                activeDownloads++;
                // Every download shares this notification id, so progress posts under the same id
                // replace the foreground notification instead of adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                currentCache.setItemStatus(key, CacheItem.Status.QUEUED);
                // Ensure that the path exists...
                File dirSpec = new File(currentCache.getDirectory());
                // mkdirs returns false when the directory already exists; the result is not
                // needed.
                dirSpec.mkdirs();
                // Create a new partial path name
                String partialPath = currentCache.createPartialPath(key);
                currentCache.setPartialPath(key, partialPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.fenraro.martin.extra.FROM_URI", key);
                intent.putExtra("com.fenraro.martin.extra.TO_PATH", currentCache.getItemPath(key));
                intent.putExtra("com.fenraro.martin.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.fenraro.martin.extra.AUTOPLAY", enqueue);
                // Tags the download with the cache that was current at request time; the receiver
                // compares it with currentFilename to decide which cache the result belongs to.
                intent.putExtra("com.fenraro.martin.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.fenraro.martin.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.fenraro.martin.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always given false here; the overwrite parameter only decides
                // whether the already-cached check above is skipped.
                intent.putExtra("com.fenraro.martin.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.fenraro.martin.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                addPendingDownload(key);
                return(true);
            }
        }
        // Reached for a null or empty key, a null current cache, or no network; the item status is
        // left unchanged.
        return(false);
    }

    // User can cause the currently being displayed cache to be saved on demand
    // under the given filename.
    //*************************************************
    final void saveCache(String saveFilename) {
        startSaving(saveFilename, currentCache);
    }

    // User can request a named cache to be loaded on demand.
    //**************************************************
    final void loadCache(String loadFilename) {
        // The cache is loaded by a background service
        if (loadFilename != null && loadFilename.length() > 0) {
            // If we're already loading this file, just return...
            if (loadFilename.equals(loadingFilename)) {
                // A load already running for the same name is not restarted. loadingFilename is
                // cleared by the loader's LOADED broadcast for the current name and by its
                // CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
                return;
            }
            Intent svcIntent = new Intent(this, AudioCacheLoader.class);
            svcIntent.putExtra("com.fenraro.martin.extra.FILENAME", loadFilename);
            loadingFilename = loadFilename;
            startService(svcIntent);
            // A load starting for the queued name satisfies the queue entry.
            if (loadFilename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    // Directory in which the current cache keeps its audio files
    //*************************************************
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return(currentCache.getDirectory());
        }
        return("");
    }

    // Transition to use a new cache map (or pull up existing one)
    //**************************************************************
    final void selectCache(String filename, boolean merge) {
        // Fetch or create the corresponding map
        AudioCacheMap selectedCache;
        selectedCache = getCache(filename);
        if (selectedCache == null) {
            // A new map is registered under the name and becomes current at once, still empty,
            // while its contents load in the background; the LOADED broadcast later merges into or
            // replaces it.
            selectedCache = new AudioCacheMap(getDefaultCacheSize(), audioCacheItemListener);
            selectedCache.statusListener = internalStatusListener;
            registerCache(filename, selectedCache);
            loadCache(filename);
        } else {
            // Both listeners are re-attached because onDestroy detaches them from the current map
            // while the static registry keeps that map.
            selectedCache.deleteListener = audioCacheItemListener;
            selectedCache.statusListener = internalStatusListener;
            // If we're merging, then merge the current caches' info into the selected cache.
            if (merge) {
                // Merging a map into itself is skipped.
                if (currentCache != null && selectedCache != currentCache) {
                    selectedCache.mergeFrom(currentCache);
                }
            }
        }
        currentCache = selectedCache;
        currentFilename = filename;
    }

    // Notification manager and local broadcast hub
    //*********************************************************
    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;

    // Add this as a "pending download".
    //***************************************************
    private void addPendingDownload(String url) {
        // Track pending downloads for the purpose of
        // which music cache they should be queued up in
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    // Test if this file is pending downloading
    //************************************************************************
    final boolean isDownloadPending(String url) {
        // pendingDownloads is set to null whenever it empties, so null means no tracked downloads.
        if (pendingDownloads != null && url != null) {
            return(pendingDownloads.contains(url));
        }
        return(false);
    }

    // Download completion broadcast receiver
    //**************************************************************************************************
    private FileDownloaderReceiver downloaderReceiver;

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String broadcastFilename = intent.getStringExtra("com.fenraro.martin.extra.AUDIO_CACHE_FILENAME");
            // The cache filename is the one captured in downloadFile when the download started.
            // After a switch to another cache it no longer matches, and each handler falls back to
            // whether the current map knows the URL.
            boolean currentCacheMatch = (broadcastFilename != null &&
                                         broadcastFilename.equals(currentFilename));

            // Handle progress status change broadcasts from the downloader
            if ("com.fenraro.martin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.fenraro.martin.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    (currentCacheMatch || currentCache.hasItem(fromURI))) {
                    String toPath = intent.getStringExtra("com.fenraro.martin.extra.TO_PATH");
                    currentCache.setItemStatus(fromURI, CacheItem.Status.DOWNLOADING);
                    // Re-adding marks the URL as tracked, so the terminal handlers below lower
                    // activeDownloads for it. ArraySet ignores the duplicate when downloadFile
                    // already added it.
                    addPendingDownload(fromURI);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.fenraro.martin.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.fenraro.martin.extra.FROM_URI", fromURI);
                    downloadingIntent.putExtra("com.fenraro.martin.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            //**************************************************
            // Handle download completed broadcast from service
            //**************************************************
            if ("com.fenraro.martin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.fenraro.martin.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Rebroadcast to any pending cache listeners
                    if (currentCacheMatch || currentCache.hasItem(fromURI)) {
                        String toPath = intent.getStringExtra("com.fenraro.martin.extra.TO_PATH");
                        // Set the flag and status for the item
                        currentCache.setItemFlag(fromURI, true);
                        currentCache.setItemStatus(fromURI, CacheItem.Status.DOWNLOADED);

                        // If we were supposed to enqueue the file after it has
                        // been downloaded, make that request now...
                        boolean doAutoplay = intent.getBooleanExtra("com.fenraro.martin.extra.AUTOPLAY", false);
                        if (doAutoplay) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.fenraro.martin.extra.AUTOPLAY_INTENT");
                            // Invoke the "enqueue" callback
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException; the
                                    // download still counts as complete and processing goes on.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No-op
                                }
                            }
                        }

                        // If we were actively tracking this file download, do the same
                        // stuff we should do once we finish downloading it
                        boolean wasPendingDownload = (currentCacheMatch || isDownloadPending(fromURI));

                        // Unset pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, toPath);

                        if (wasPendingDownload) {
                            activeDownloads--;
                            // Clamped at zero so surplus terminal broadcasts cannot drive the
                            // count negative. At zero the working cache is saved if dirty, and
                            // stopForeground(true) also removes the progress notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If this wasn't for the current cache, record the download
                    // in the named cache instead
                    if (!currentCacheMatch) {
                        // This branch also runs when the current map knew the URL by key alone. A
                        // download tagged with another cache name is then recorded both in the
                        // current map above and, through AudioCacheUpdater, in the named cache.
                        String toPath = intent.getStringExtra("com.fenraro.martin.extra.TO_PATH");
                        if (broadcastFilename != null && broadcastFilename.length() > 0 &&
                            fromURI != null && fromURI.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                            // The updater is started as a foreground service and gets the
                            // broadcast's own extras plus the target cache name, key and path. Its
                            // SAVED, CANCELLED and ERROR broadcasts are handled by
                            // AudioCacheUpdaterReceiver.
                            Intent svcIntent = new Intent("com.fenraro.martin.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            // Pass on all extras of the broadcast, plus:
                            // * The name of the target audio cache map
                            // * The key and path that were downloaded successfully
                            svcIntent.putExtras(intent.getExtras());
                            svcIntent.putExtra("com.fenraro.martin.extra.AUDIO_CACHE_FILENAME", broadcastFilename);
                            svcIntent.putExtra("com.fenraro.martin.extra.KEY", fromURI);
                            svcIntent.putExtra("com.fenraro.martin.extra.PATH", toPath);
                            // Use the background service to update the named audio cache map
                            ContextCompat.startForegroundService(AudioCacheService.this, svcIntent);
                        }
                    }
                }
                return;
            }

            //*********************************************************
            // Handle download progress broadcast from downloader
            //*********************************************************
            if ("com.fenraro.martin.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.fenraro.martin.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    (currentCacheMatch || currentCache.hasItem(fromURI))) {
                    long progress = intent.getLongExtra("com.fenraro.martin.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.fenraro.martin.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.fenraro.martin.extra.TO_PATH");
                    if (filePath == null) {
                        filePath = "";
                    } else {
                        int i = filePath.lastIndexOf('/');
                        if (i < 0) {
                            i = filePath.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            // Only the last path component is shown; '/' is tried before '\\'.
                            // Example: "/a/b/song.mp3" becomes "song.mp3"; a name without
                            // separators is kept whole, and a null path shows as "".
                            filePath = filePath.substring(i + 1);
                        }
                    }
                    // setProgress takes int, so the byte counts are narrowed; values up to
                    // Integer.MAX_VALUE pass unchanged.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filePath)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            //************************************************
            // Handle download cancelled broadcast from service
            //************************************************
            if ("com.fenraro.martin.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.fenraro.martin.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    (currentCacheMatch || currentCache.hasItem(fromURI))) {
                    currentCache.setItemStatus(fromURI, CacheItem.Status.CANCELLED);

                    // If we were actively tracking this file download, do the same
                    // stuff we should do when we are cancelling the download
                    boolean wasPendingDownload = (currentCacheMatch || isDownloadPending(fromURI));
                    // Only downloads this instance tracks, or ones tagged with the current cache,
                    // lower the active count.
                    if (wasPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            //*********************************************************
            // Handle download error status change broadcast from FileDownloader
            //*********************************************************
            if ("com.fenraro.martin.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.fenraro.martin.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    (currentCacheMatch || currentCache.hasItem(fromURI))) {
                    currentCache.setItemStatus(fromURI, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.fenraro.martin.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fenraro.martin.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message is sent in the ERROR_MESSAGE extra and the key
                        // in FILE; without a message a generic error with an empty FILE is sent.
                        errorIntent.putExtra("com.fenraro.martin.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.fenraro.martin.extra.FILE", fromURI);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // If we were actively tracking this file download, do the same
                    // stuff we should do when we are erroring out on downloading it
                    boolean wasPendingDownload = (currentCacheMatch || isDownloadPending(fromURI));
                    if (wasPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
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

    // Cache loading completion receiver
    //****************************************************************************************************
    private AudioCacheLoaderReceiver loaderReceiver;

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handle cache loaded broadcast from loader
            if ("com.fenraro.martin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.fenraro.martin.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenraro.martin.extra.MERGE_AND_DELETE", false);
                    // Special-case the merge-and-delete intent: set data file not found flag...
                    if (mergeAndDelete) {
                        // If we do have a cache for this (other than the current one),
                        // merge it and overwrite the current cache.
                        AudioCacheMap selectedCache = loadedFilename.equals(currentFilename)
                            ? null : getCache(loadedFilename);
                        // Runs only when a map other than the current one is registered under the
                        // loaded name. A loaded name equal to currentFilename, or one with no
                        // registered map, leaves everything untouched, including loadingFilename.
                        if (selectedCache != null) {
                            selectedCache.deleteListener = audioCacheItemListener;
                            selectedCache.statusListener = internalStatusListener;
                            if (selectedCache != currentCache && currentCache != null) {
                                selectedCache.mergeFrom(currentCache);
                            }
                            currentCache = selectedCache;
                            // The adopted map is registered under currentFilename before the
                            // loaded name is removed below, so it stays reachable in the
                            // registry throughout and ends up listed only under
                            // currentFilename.
                            registerCache(currentFilename, currentCache);

                            // Asynchronously delete the merged data file, if one exists
                            final File file = getFileStreamPath(loadedFilename);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                // Asynchronously delete the file
                                final FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        //***************************************************
                                        @Override
                                        public void onDeleteResult(boolean deleteSuccess) {
                                            // Nothing to do once the file is deleted
                                        }
                                    }
                                );
                                deleteTask.execute(filePath);
                            }

                            // Set the file-not-found sharedPreference marker
                            markNotFound(AudioCacheService.this, loadedFilename);

                            // Remove the merged cache from the registry
                            if (loadedFilename != null && loadedFilename.length() > 0 &&
                                cacheRegistry != null) {
                                cacheRegistry.remove(loadedFilename);
                            }

                            // Stamping a change makes isDirty true, so the merged map is written
                            // under currentFilename by the next saveIfChanged or conditional save.
                            lastChangeTime = System.currentTimeMillis();

                            // Let any pending load listeners know that the file status has changed
                            broadcastLoaded(loadedFilename);

                            // loadingFilename is left unchanged here
                        }
                    }
                    else {
                        if (loadedFilename.equals(currentFilename)) {
                            // Pick up the newly loaded cache
                            selectCache(loadedFilename, true);

                            if (loadedFilename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();

                            // Let any pending load listeners know that the file status has changed
                            broadcastLoaded(loadedFilename);

                            // Last, but certainly not least, unset the fact that we're
                            // in the process of loading a cache...
                            loadingFilename = "";
                        }
                    }
                }

                //*************************************************
                // Handle a cancelled load
                //*************************************************
            } else if ("com.fenraro.martin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("com.fenraro.martin.extra.FILENAME");
                // Only the load this instance is running is reported and cleared; other names are
                // ignored.
                if (cancelledFilename != null && cancelledFilename.equals(loadingFilename)) {
                    // Broadcast the cancellation...
                    broadcastCancelled(cancelledFilename);
                    // Last, but certainly not least, unset the fact that we're
                    // in the process of loading a cache...
                    loadingFilename = "";
                }

                //*************************************************
                // Handle a cache file that was not found
                //*************************************************
            } else if ("com.fenraro.martin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String notFoundFilename = intent.getStringExtra("com.fenraro.martin.extra.FILENAME");

                // Special-case the merge-and-delete... set the file not-found marker
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenraro.martin.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge-and-delete results mark the name as not found regardless of
                    // loadingFilename; markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, notFoundFilename);
                } else {
                    if (notFoundFilename != null && notFoundFilename.equals(loadingFilename)) {
                        // Broadcast an error broadcast...
                        broadcastError();
                        // Last, but certainly not least, unset the fact that we're
                        // in the process of loading a cache...
                        loadingFilename = "";
                    }
                }

                //*********************************
                // Handle a load error
                //*********************************
            } else if ("com.fenraro.martin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFilename = intent.getStringExtra("com.fenraro.martin.extra.FILENAME");
                // Special-case the merge-and-delete... do nothing...
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenraro.martin.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (errorFilename != null && errorFilename.equals(loadingFilename)) {
                        // Broadcast an error broadcast...
                        broadcastError();
                        // Last, but certainly not least, unset the fact that we're
                        // in the process of loading a cache...
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Cache saving completion receiver
    //****************************************************************************************************
    private AudioCacheSaverReceiver saverReceiver;

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handle cache saved broadcast from saver
            if ("com.fenraro.martin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.fenraro.martin.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // Only a save this instance started counts. isDirty compares later changes
                    // against the moment it started, so changes made while it ran are saved again.
                    lastSaveTime = savingStartTime;
                    // Broadcast receipt of the save...
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.fenraro.martin.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.fenraro.martin.extra.FILENAME", savedFilename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Last, but certainly not least, unset the fact that we're
                    // in the process of saving a cache...
                    savingFilename = "";
                    // If there's now a queued filename, start loading it now.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadCache clears queuedFilename itself only when a load actually starts;
                        // clearing again here drops the entry even when that name was already
                        // loading.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

            //***********************************************
            // Handle a cancelled save
            //***********************************************
            } else if ("com.fenraro.martin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("com.fenraro.martin.extra.FILENAME");
                if (cancelledFilename != null && cancelledFilename.equals(savingFilename)) {
                    // Broadcast the cancellation...
                    broadcastCancelled(cancelledFilename);
                    // Last, but certainly not least, unset the fact that we're
                    // in the process of saving a cache...
                    savingFilename = "";
                    // If there's now a queued filename, start loading it now.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

            //********************************
            // Handle a save error
            //********************************
            } else if ("com.fenraro.martin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorFilename = intent.getStringExtra("com.fenraro.martin.extra.FILENAME");
                if (errorFilename != null && errorFilename.equals(savingFilename)) {
                    // Broadcast an error broadcast...
                    broadcastError();
                    // Last, but certainly not least, unset the fact that we're
                    // in the process of saving a cache...
                    savingFilename = "";
                    // If there's now a queued filename, start loading it now.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // Cache updating completion receiver
    //********************************************************************************************************
    private AudioCacheUpdaterReceiver updaterReceiver;

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handle cache saved broadcast from updater
            if ("com.fenraro.martin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenraro.martin.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fenraro.martin.extra.PATH");
                    // Execute any auto-enqueue logic
                    boolean doAutoplay = intent.getBooleanExtra("com.fenraro.martin.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.fenraro.martin.extra.AUTOPLAY_INTENT");
                        // Invoke the "enqueue" callback
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // No-op
                            }
                        }
                    }
                    // If this was a pending download, then handle the download completion...
                    if (isDownloadPending(key)) {
                        // Unset pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // A tracked key is removed from tracking and counted down; either way
                        // listeners get DOWNLOADED with the updater's key and path.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            //***********************************************
            // Handle a cancelled update
            //***********************************************
            } else if ("com.fenraro.martin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenraro.martin.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only remove pending download if this was a pending download...
                    if (isDownloadPending(key)) {
                        // Unset pending downloads
                        if (pendingDownloads != null) {
                            // Keys not tracked here are ignored, so the active count is lowered at
                            // most once per tracked download.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Manage active count...
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            //********************************
            // Handle an update error
            //********************************
            } else if ("com.fenraro.martin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenraro.martin.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only remove pending download if this was a pending download...
                    if (isDownloadPending(key)) {
                        // Unset pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Manage active count...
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

    // Lazily create the download notification builder
    //**************************************************************************
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused, so each download and progress post overwrites the same
            // builder's text and progress. The channel id must match the one created in onCreate
            // on Android O and later; setOnlyAlertOnce keeps repeated progress posts silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true) // Ongoing notification
                .setShowWhen(false); // No time/date stamp
        }
        return(notificationBuilder);
    }

    // Broadcast notifications
    //**********************************

    // Broadcast to any listeners that a load has completed of a named cache filename.
    //***************************************************************
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenraro.martin.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraro.martin.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast to any listens that a file already exists in the cache in response to a download request.
    //*****************************************************************************************************
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.fenraro.martin.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraro.martin.extra.FROM_URI", from);
        intent.putExtra("com.fenraro.martin.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast a download completion to any listens.
    //***************************************************************************
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.fenraro.martin.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraro.martin.extra.FROM_URI", from);
        intent.putExtra("com.fenraro.martin.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast a delete of a downloaded file completion to any listeners.
    //***************************************************************************
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.fenraro.martin.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraro.martin.extra.FROM_URI", from);
        intent.putExtra("com.fenraro.martin.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast to any listeners that a load or save has been cancelled.
    //**************************************************************
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenraro.martin.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraro.martin.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast an error status change to any listeners.
    //**************************************************************
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenraro.martin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners get an empty FILE rather than a missing extra.
        intent.putExtra("com.fenraro.martin.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast an error, associating that error with a specific filename
    //****************************************************************************
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.fenraro.martin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenraro.martin.extra.ERROR_MESSAGE", errorMessage);
        // Callers pass the item key as the filename.
        intent.putExtra("com.fenraro.martin.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Controller service interface
    //*****************************************************************************************
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on every bind.
        CacheBinder<AudioCacheService> binder = new CacheBinder<AudioCacheService>(this);
        return(binder);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return(true);
    }

    @Override
    public void onCreate() {
        // broadcastManager is assigned right after this, because the receivers registered below
        // and internalStatusListener send through it.
        super.onCreate();

        // Establish control broadcasts hub
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize the download notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Ensure that we have a notification channel with which to show the user our progress
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before notifications post on "audio_cache" on Android O and
            // later. Re-creating an existing channel is allowed. IMPORTANCE_LOW shows it without
            // sound, and VISIBILITY_SECRET hides it on the lock screen.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure there is a usable current cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // EMPTY is treated like null, so the service does not work on the shared EMPTY map.
            currentCache = new AudioCacheMap(getDefaultCacheSize(), audioCacheItemListener);
        }
        // The initializer's map has no status listener; without this, status changes would neither
        // stamp lastChangeTime nor be rebroadcast.
        currentCache.statusListener = internalStatusListener;

        // Dynamically (re-)enable the file download receiver...
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenraro.martin.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenraro.martin.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenraro.martin.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenraro.martin.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenraro.martin.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Dynamically (re-)enable the saver receiver...
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenraro.martin.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenraro.martin.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenraro.martin.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A newly registered receiver has no save to track, so no save is treated as
            // running.
            savingFilename = "";
        }

        // Dynamically (re-)enable the loader receiver...
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenraro.martin.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenraro.martin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenraro.martin.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenraro.martin.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // A newly registered receiver has no load to track, so no load is treated as
            // running.
            loadingFilename = "";
        }

        // Dynamically (re-)enable the updater receiver...
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenraro.martin.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenraro.martin.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenraro.martin.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast reaches a handler after currentCache
        // is set to null below.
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
        // Ensure that any last pending cache changes get flushed to the file system
        saveIfChanged();

        // Detach this instance's listeners from the registered cache maps and the current one
        if (cacheRegistry != null) {
            for (AudioCacheMap cache : cacheRegistry.values()) {
                if (cache.statusListener == internalStatusListener) cache.statusListener = null;
                if (cache.deleteListener == audioCacheItemListener) cache.deleteListener = null;
            }
        }
        if (currentCache != null) {
            // The final save was started while this map was still current and it stays in the
            // static registry; its listeners are detached so later changes on it no longer reach
            // this instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM have empty branches; sending them only starts the service.
        String action = intent.getAction();

        //********************
        // Start
        //********************
        if (action.equals("com.fenraro.martin.AudioCache.action.START")) {

        //********************
        // Save the cache
        //********************
        } else if (action.equals("com.fenraro.martin.AudioCache.action.SAVE_CACHE")) {
            // Save the cache - either the named cache or the current cache
            String saveFilename = intent.getStringExtra("com.fenraro.martin.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename; if both are empty, startSaving
            // ignores the request.
            if ((saveFilename == null || saveFilename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                saveFilename = currentFilename;
            }
            // Handle which save request - unconditional or conditional
            boolean saveIfChanged = intent.getBooleanExtra("com.fenraro.martin.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when isDirty; without it, even an unchanged
            // cache is saved.
            if (!saveIfChanged || isDirty()) {
                saveCache(saveFilename);
            }
        //********************
        // Load the cache
        //********************
        } else if (action.equals("com.fenraro.martin.AudioCache.action.LOAD_CACHE")) {
            // Load the named cache or the current cache in a background service
            String loadFilename = intent.getStringExtra("com.fenraro.martin.extra.FILENAME");
            // Same fallback as for saving; loadCache ignores an empty name.
            if ((loadFilename == null || loadFilename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                loadFilename = currentFilename;
            }
            loadCache(loadFilename);
        //********************
        // Update a cache item (nothing to do here)
        //********************
        } else if (action.equals("com.fenraro.martin.AudioCache.action.SET_ITEM")) {

        //********************
        // Download a URL
        //********************
        } else if (action.equals("com.fenraro.martin.AudioCache.action.DOWNLOAD")) {
            // Kick off the download request
            String fromURI = intent.getStringExtra("com.fenraro.martin.extra.FROM_URI");
            boolean doOverwrite = intent.getBooleanExtra("com.fenraro.martin.extra.OVERWRITE", false);
            boolean doAutoEnqueue = intent.getBooleanExtra("com.fenraro.martin.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenraro.martin.extra.AUTOPLAY_INTENT");
            // OVERWRITE is taken from the intent here, whereas queueDownload always passes false.
            downloadFile(fromURI, doOverwrite, doAutoEnqueue, autoplayIntent);
        //********************
        // Delete an item from this cache
        //********************
        } else if (action.equals("com.fenraro.martin.AudioCache.action.DELETE")) {
            // Do the delete action
            String fromURI = intent.getStringExtra("com.fenraro.martin.extra.FROM_URI");
            deleteItem(fromURI);
        }

        // START_NOT_STICKY: once the process is killed, the system does not restart the service
        // unless start requests are pending.
        return(START_NOT_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
