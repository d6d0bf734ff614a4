/*
 * Like AudioCacheSaver, this service enters the foreground in onCreate and handles intents on its
 * worker thread. It looks the map up with AudioCacheService.getCache and falls back to
 * AudioCacheLoader.readCache. Only a missing file leads to a fresh map. It then marks the key and
 * saves through AudioCacheSaver.writeCache, and each handled request ends in one local broadcast.
 */
package com.fenraro.martin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/******************************************************************************
 * Records a finished download in a named audio cache that is not the current
 * one: the registered map of that name, else the one in its file, else a new
 * one. The map is written back to its file, then SAVED is broadcast with all
 * the extras the updater was started with, or ERROR with the key.
 *****************************************************************************/

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"com.fenraro.martin.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.fenraro.martin.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenraro.martin.extra.KEY");
        Intent broadcast;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    // Read errors other than a missing file reach the outer catch, so an
                    // unreadable file is neither overwritten nor reported as SAVED.
                    cache = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setItemPath(key, intent.getStringExtra("com.fenraro.martin.extra.PATH"));
            cache.setItemFlag(key, true);
            // Status is set last, so a StatusListener on a registered map hears of the change only
            // after the path and flag are in place.
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, cache);
            broadcast = new Intent("com.fenraro.martin.AudioCacheUpdater.broadcast.SAVED");
            // putExtras copies only the extras, so receivers get KEY, PATH and
            // AUDIO_CACHE_FILENAME back but not the action.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent("com.fenraro.martin.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.fenraro.martin.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
