/*
 * Each start request runs on the IntentService worker thread, one at a time. readCache opens the
 * app-private file named by FILENAME and fills a fresh map through AudioCacheMap.readFrom.
 * onHandleIntent registers that map with AudioCacheService only when the read succeeds. Every
 * request then ends in one local broadcast whose action ends in the outcome and which carries the
 * filename, so receivers can tell which cache it concerns.
 */
package com.fenraro.martin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/******************************************************************************
 * Reads the app file of the given filename into a new audio cache map and
 * registers it under that name, then broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR. MERGE_AND_DELETE is handed back as it came in.
 *****************************************************************************/

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Read a map from the app file of its name
    //*****************************************
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        // No delete listener is attached, so items dropped past the default limit while reading
        // lose their files without any report.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            cache.readFrom(in);
        }
        return(cache);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenraro.martin.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, readCache(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.fenraro.martin.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenraro.martin.extra.FILENAME", filename);
        broadcast.putExtra("com.fenraro.martin.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.fenraro.martin.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
