/*
 * Each request runs on the worker thread in order. It checks the HTTP status and content type,
 * streams the body into the partial file named by AudioCacheMap.partialPath, checks the length and
 * renames the file onto TO_PATH. Every outcome goes out through broadcast, which adds the
 * request's URL, path and cache filename. Any IOException removes the partial file and sends ERROR
 * with the exception message.
 */
package com.fenraro.martin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/******************************************************************************
 * Downloads one URL per intent into the partial file beside its target path
 * and moves it onto the target once the body is whole. Progress and results
 * go out as local broadcasts. Destroying the service cancels the download that
 * is running and removes its partial file.
 *****************************************************************************/

public class FileDownloader extends IntentService {

    /**
     * onDestroy sets this on the main thread and the worker reads it between reads; volatile makes
     * the change visible there. Nothing clears it.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    // A broadcast about the download the request asked for
    //*****************************************************
    private void broadcast(Intent request, String result, Intent broadcast) {
        broadcast.setAction("com.fenraro.martin.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // These are copied last, so they override any extras of the same name already in the
        // broadcast.
        for (String extra : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" }) {
            broadcast.putExtra("com.fenraro.martin.extra." + extra,
                request.getStringExtra("com.fenraro.martin.extra." + extra));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String toPath = intent.getStringExtra("com.fenraro.martin.extra.TO_PATH");
        File partial = new File(AudioCacheMap.partialPath(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(intent.getStringExtra("com.fenraro.martin.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.fenraro.martin.extra.ACCEPT_HEADER"));
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.fenraro.martin.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type before any parameters is compared: "Audio/MPEG;
            // charset=binary" becomes "audio/mpeg". A missing content type or list lets the
            // download go on.
            if (contentType != null && unacceptable != null &&
                unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // This is -1 when the server gives no length; it is sent as TOTAL_BYTES unchanged and
            // turns off the length check below.
            long total = connection.getContentLength();
            broadcast(intent, "DOWNLOADING", new Intent());
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked before every read, so it takes effect within one 8 KB
                // chunk. Each chunk sends PROGRESS, so a 1 MB body sends at least 128.
                for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    broadcast(intent, "PROGRESS", new Intent()
                        .putExtra("com.fenraro.martin.extra.PROGRESS_BYTES", received)
                        .putExtra("com.fenraro.martin.extra.TOTAL_BYTES", total));
                }
            }
            // The check runs after both streams are closed, so the partial file can be deleted,
            // and no ERROR follows.
            if (cancelled) {
                partial.delete();
                broadcast(intent, "CANCELLED", new Intent());
                return;
            }
            // A body that ends early, say 600000 of 1000000 bytes, becomes an error and is not
            // renamed into place.
            if (total >= 0 && received != total) {
                throw new IOException("Download ended after " + received + " of " + total + " bytes");
            }
            if (!partial.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + partial + " to " + toPath);
            }
            // DOWNLOADED carries every extra of the request, such as ACCEPT_HEADER.
            broadcast(intent, "DOWNLOADED", new Intent().putExtras(intent));
        } catch (IOException e) {
            // This is also reached when the rename fails, so the partial file is removed then too.
            partial.delete();
            broadcast(intent, "ERROR", new Intent()
                .putExtra("com.fenraro.martin.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
