/*
 * Per-URL download records live in an access-ordered LinkedHashMap. Its removeEldestEntry hook
 * evicts the least recently used record once the count passes the limit, deleting its file and
 * telling the DeleteListener. The public accessors are synchronized on the map. The setters go
 * through item(), which creates a record with its derived path on first use, so setting any field
 * of an unknown key adds it. writeTo and readFrom keep the records and their order across restarts
 * as a JSON array.
 */
package com.fenraro.martin;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/******************************************************************************
 * The items of one named audio cache, kept least recently used first. Once an
 * added item takes the map past its limit, the least recently used item is
 * dropped and its file deleted. The map reads and writes itself as JSON.
 *****************************************************************************/

public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteComplete(String key, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each use copies the listener into a local first, so a thread that clears it between the null
     * check and the call cannot cause a NullPointerException.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    // Extension of a URL's last path segment, kept so players know the file type
    private static final Pattern EXTENSION = Pattern.compile("(\\.[A-Za-z0-9]{1,5})$");

    private final int limit;
    private final LinkedHashMap<String, CacheItem> items;

    //***********************************************************
    public AudioCacheMap(int limit, DeleteListener deleteListener) {
        this.limit = limit;
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access: get, and put on an existing key, move
        // that key to the end, so the first entry is the least recently used. containsKey does not
        // count as a use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put, with the new entry already counted: with a limit of
                // 2, putting a third key makes the size 3, so the eldest is dropped and the size
                // is back at 2.
                if (size() <= AudioCacheMap.this.limit) {
                    return(false);
                }
                // This runs inside put, which itself runs under this map's lock, so the listener
                // is called while the lock is held.
                dropFile(eldest.getValue());
                return(true);
            }
        };
    }

    // Delete the file of a dropped item and report it
    //************************************************
    private void dropFile(CacheItem item) {
        File file = new File(item.path);
        // An empty path means no file was assigned, and a missing file is skipped, so the listener
        // hears only of deletions that were attempted.
        if (item.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteComplete(item.key, item.path, success);
            }
        }
    }

    // Find an item, making a new one for a new key
    //*********************************************
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            item.path = getItemPath(key);
            items.put(key, item);
        }
        return(item);
    }

    //***********************************************************
    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        // The check runs before item() can create the record, so a key seen for the first time
        // counts as changed even when the new status is the default READY.
        boolean changed = !items.containsKey(key) || items.get(key).status != status;
        item(key).status = status;
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    //***********************************************************
    public synchronized void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    //***********************************************************
    public synchronized void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // The lock is reentrant, so both updates happen under one hold, and no other thread sees
        // the new progress with the old status.
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    //***********************************************************
    public synchronized void setItemFlag(String key, boolean flagged) {
        item(key).flagged = flagged;
    }

    //***********************************************************
    public synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    //***********************************************************
    public synchronized void setPartialPath(String key, String partialPath) {
        item(key).partialPath = partialPath;
    }

    //***********************************************************
    public synchronized boolean hasItem(String key) {
        return(items.containsKey(key));
    }

    // Known and flagged as downloaded
    //***********************************************************
    public synchronized boolean isItemCached(String key) {
        // get counts as a use here and in the other getters, so querying a record protects it from
        // eviction.
        CacheItem item = items.get(key);
        return(item != null && item.flagged);
    }

    // The item's file, or for an unknown key the file it would get
    //***********************************************************
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return(item.path);
        }
        String name = hash(key);
        Matcher matcher = EXTENSION.matcher(key.replaceAll("[?#].*$", ""));
        if (matcher.find()) {
            name += matcher.group(1);
        }
        return(new File(getDirectory(), name).getPath());
    }

    //***********************************************************
    public synchronized String getItemPartialPath(String key) {
        CacheItem item = items.get(key);
        return(item != null ? item.partialPath : "");
    }

    //***********************************************************
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return(item != null ? item : CacheItem.empty());
    }

    // The shared music folder
    //***********************************************************
    public String getDirectory() {
        return(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath());
    }

    //***********************************************************
    public String createPartialPath(String key) {
        // For a known key the stored path is used, which can differ from the derived one after
        // setItemPath. FileDownloader names its partial file through the same partialPath.
        return(partialPath(getItemPath(key)));
    }

    // The file a download writes to until its body is whole
    //***********************************************************
    static String partialPath(String path) {
        return(path + ".partial");
    }

    // Copy in the other map's items that this map lacks, or that only the
    // other map has downloaded
    //***********************************************************
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        synchronized (other) {
            // The other map's records are copied under its own lock, and that lock is released
            // before this map's lock is taken, so two maps merging into each other cannot
            // deadlock.
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem theirs : others) {
                CacheItem mine = items.get(theirs.key);
                // If this map has a key unflagged and the other has it flagged, the other's record
                // wins. If both are flagged, or only this one is, this map's record stays.
                if (mine == null || (!mine.flagged && theirs.flagged)) {
                    // Each record is copied and put at the most recent end, so merged records can
                    // push this map's older records past the limit and evict them.
                    items.put(theirs.key, new CacheItem(theirs));
                }
            }
        }
    }

    //***********************************************************
    public synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                    .put("key", item.key)
                    .put("path", item.path)
                    .put("partialPath", item.partialPath)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("flagged", item.flagged));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // Add the items written by writeTo, least recently used first
    //***********************************************************
    public synchronized void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));
                item.path = object.getString("path");
                item.partialPath = object.getString("partialPath");
                // An unknown status name throws IllegalArgumentException, which is caught below,
                // so one bad record fails the whole read as an IOException.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.flagged = object.getBoolean("flagged");
                // Records are put in file order, so the first one written stays eldest. A file
                // with more records than the limit evicts its earliest records and deletes their
                // files while it is read. Records put before a failing one stay in the map.
                items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    // A file name that differs for different URLs
    //*********************************************
    private static String hash(String key) {
        try {
            StringBuilder hex = new StringBuilder();
            // SHA-1 yields 20 bytes, each written as two lowercase hex digits, so every name is 40
            // characters before any extension, and the same key always gives the same name.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return(hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
