/*
 * AudioCacheMap creates, copies and serializes these records and changes their public fields under
 * its own lock; key alone is final.
 */
package com.fenraro.martin;

/******************************************************************************
 * One entry of an audio cache map: the URL it is keyed by, the file that
 * holds its audio, the partial file a download writes to, its status, its
 * download progress and whether it has been flagged as downloaded.
 *****************************************************************************/

public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    /**
     * An empty path means no file is assigned, and AudioCacheMap.dropFile skips such items.
     */
    public String path = "";
    public String partialPath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean flagged;

    CacheItem(String key) {
        this.key = key;
    }

    // Copy of another item, so that merged maps never share an item
    //****************************************************************
    CacheItem(CacheItem other) {
        this(other.key);
        path = other.path;
        partialPath = other.partialPath;
        status = other.status;
        progress = other.progress;
        flagged = other.flagged;
    }

    // Stands for an unknown key
    //**************************
    public static CacheItem empty() {
        // Each call returns a new item with key "" and status READY, so changing it affects no
        // other caller.
        return(new CacheItem(""));
    }
}
