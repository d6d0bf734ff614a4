/*
 * This saves the map that AudioCacheService has registered under FILENAME to the app-private file
 * of that name. writeCache opens the file and hands the stream to AudioCacheMap.writeTo. onCreate
 * puts the service in the foreground before any intent is handled, and AudioCacheUpdater reuses
 * startInForeground. Intents are handled one at a time on the worker thread, and each ends in a
 * local broadcast that carries only the filename.
 */
package com.fenraro.martin;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/******************************************************************************
 * Writes the registered audio cache map of the given filename to the app file
 * of that name, then broadcasts SAVED, or ERROR on failure.
 *****************************************************************************/

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started as a foreground service, so it must enter the foreground
    //******************************************************************
    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    // Shared with the updater, which is started the same way
    //*********************************************************
    static void startInForeground(Service service) {
        // Both services pass the same notification id and the "audio_cache" channel, so they post
        // the same sync notification.
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    // Write the map to the app file of its name
    //******************************************
    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier contents, and the stream is closed even when writeTo
        // throws.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeTo(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenraro.martin.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            // A missing map becomes an IOException, so it ends in the same ERROR broadcast as a
            // failed write and no file is touched.
            if (cache == null) {
                throw new IOException("No cache registered as " + filename);
            }
            writeCache(this, filename, cache);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.fenraro.martin.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenraro.martin.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
