/*
 * Tests the audio cache service through its binder under Robolectric. Each test gets a freshly
 * started and bound service from startService and releases the Host in stopService. Tests drive
 * the service with direct calls or start intents, call host.settle so queued work runs, and then
 * check the cache map, the files in app storage, and the broadcasts the Host recorded for the
 * actions given to its constructor. The last test works on two AudioCacheMap instances alone to
 * check the merge rules.
 */
package com.fenraro.martin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String CACHE = "com.fenraro.martin.AudioCache.", EXTRA = "com.fenraro.martin.extra.";
    static final String URL = "http://127.0.0.1/a.mp3", OTHER_URL = "http://127.0.0.1/b.mp3";
    Host host;
    AudioCacheService service;

    @Before
    public void startService() {
        host = new Host(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.DOWNLOADED");
        // Started with the START action and then bound. The test keeps the instance the binder
        // returns, and the calls below act on it.
        service = host.start(AudioCacheService.class, new Intent(CACHE + "action.START"));
        @SuppressWarnings("unchecked")
        CacheBinder<AudioCacheService> binder = (CacheBinder<AudioCacheService>) service.onBind(new Intent());
        service = binder.getService();
    }

    @After
    public void stopService() {
        host.close();
    }

    /** Saves the current cache holding the given URL as downloaded under the name, then forgets the map. */
    void saveCacheWith(String name, String url) {
        // The flag and DOWNLOADED status are set together because the later isItemCached
        // assertions check for an item saved this way.
        service.setItemFlag(url, true);
        service.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        service.saveCache(name);
        host.settle();
        // Forgetting the registered map for the name means a later select has to read the saved
        // file back.
        AudioCacheService.registerCache(name, null);
    }

    static void write(String path, String text) throws IOException {
        // Missing parent folders are created first, so a path inside a cache directory that does
        // not exist yet can be written.
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            // Explicit UTF-8 keeps the written bytes the same whatever the platform's default
            // charset is.
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void itemCallsThroughBinder() {
        // A status change alone adds the item and sends a STATUS_CHANGE broadcast carrying the
        // status name as STATUS and the key as FILE.
        service.setItemStatus(URL, CacheItem.Status.QUEUED);
        host.settle();
        assertTrue(service.hasItem(URL));
        Intent change = host.sent(CACHE + "broadcast.STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(URL, change.getStringExtra(EXTRA + "FILE"));
        // The item's path must lie directly in the cache directory.
        assertEquals(service.getCacheDirectory(), new File(service.getItemPath(URL)).getParent());
        assertFalse(service.isItemCached(URL));
    }

    @Test
    public void saveWritesFileAndSkipsUnchanged() {
        service.setItemStatus(URL, CacheItem.Status.READY);
        // The first save goes through a start intent and must create a file in app-private storage
        // with exactly the given name.
        host.start(AudioCacheService.class, new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save-test"));
        host.settle();
        assertTrue(host.context.getFileStreamPath("save-test").exists());
        assertEquals("save-test", host.sent(CACHE + "broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // Nothing changed since the first save, so with ONLY_IF_CHANGED no further service may be
        // started. A null from peekNextStartedService shows that no save worker was launched.
        host.start(AudioCacheService.class, new Intent(CACHE + "action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "save-test").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.context).peekNextStartedService());
    }

    @Test
    public void changeWhileSavingIsSavedNextTime() throws InterruptedException, IOException {
        service.setItemStatus(URL, CacheItem.Status.READY);
        service.saveCache("dirty-test");
        // The saver is started by hand from the intent that saveCache queued, so the test controls
        // when it runs.
        AudioCacheSaver saver = host.start(AudioCacheSaver.class, shadowOf(host.context).getNextStartedService());
        // Written, but its SAVED broadcast waits on the main looper
        do Thread.sleep(2); while (shadowOf(saver).getStopSelfId() == 0);
        // This change lands after the write, so only the second ONLY_IF_CHANGED save can put
        // OTHER_URL in the file. The final assertion shows that save is not skipped.
        service.setItemStatus(OTHER_URL, CacheItem.Status.READY);
        host.settle();
        host.start(AudioCacheService.class, new Intent(CACHE + "action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "dirty-test").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertTrue(AudioCacheLoader.readCache(host.context, "dirty-test").hasItem(OTHER_URL));
    }

    @Test
    public void selectLoadsSavedCacheIntoCurrent() {
        saveCacheWith("load-test", URL);
        // Switching away and back makes load-test be read from its file.
        service.selectCache("elsewhere", false);
        host.settle();
        service.selectCache("load-test", false);
        // Right after selecting, the name is already current but the item is missing; the map
        // fills only after host.settle.
        assertEquals("load-test", service.currentFilename);
        assertFalse(service.hasItem(URL));
        // A change made before the load finishes must survive it, alongside the loaded item.
        service.setItemStatus(OTHER_URL, CacheItem.Status.READY);
        host.settle();
        assertTrue(service.isItemCached(URL));
        assertTrue(service.hasItem(OTHER_URL));
        assertEquals("load-test", host.sent(CACHE + "broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // "elsewhere" had no file
        assertEquals(1, host.sent(CACHE + "broadcast.ERROR").size());
    }

    @Test
    public void unreadableCacheFileIsAnError() throws IOException {
        // A file that exists but cannot be parsed must give exactly one ERROR broadcast and no
        // LOADED broadcast.
        write(host.context.getFileStreamPath("garbage").getPath(), "not a cache");
        service.selectCache("garbage", false);
        host.settle();
        assertEquals(1, host.sent(CACHE + "broadcast.ERROR").size());
        assertTrue(host.sent(CACHE + "broadcast.LOADED").isEmpty());
    }

    @Test
    public void mergeAndDeleteTakesOtherCacheIn() {
        saveCacheWith("merge-source", URL);
        service.selectCache("merge-target", false);
        host.settle();
        service.setItemStatus(OTHER_URL, CacheItem.Status.READY);
        // MERGE_AND_DELETE must fold merge-source into the current cache, delete its file, record
        // it under a notfound_ key in AudioCacheService's preferences, and unregister it, as the
        // assertions below check.
        host.context.startService(new Intent(host.context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge-source").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.settle();
        assertTrue(service.isItemCached(URL));
        assertTrue(service.hasItem(OTHER_URL));
        assertFalse(host.context.getFileStreamPath("merge-source").exists());
        assertTrue(host.context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_merge-source", false));
        assertNull(AudioCacheService.getCache("merge-source"));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws IOException {
        service.setItemFlag(URL, true);
        service.setItemStatus(URL, CacheItem.Status.DOWNLOADED);
        // A real file is written so the delete has something to remove from disk.
        write(service.getItemPath(URL), "audio");
        host.start(AudioCacheService.class, new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", URL));
        host.settle();
        assertFalse(new File(service.getItemPath(URL)).exists());
        // Deleting keeps the entry but puts it back to READY, and deleting a key that was never
        // added returns false.
        assertEquals(CacheItem.Status.READY, service.getItem(URL).status);
        assertFalse(service.isItemCached(URL));
        assertEquals(URL, host.sent(CACHE + "broadcast.DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.deleteItem(OTHER_URL));
    }

    @Test
    public void itemPastLimitDropsLeastRecentlyUsed() throws IOException {
        service.setItemStatus(URL, CacheItem.Status.DOWNLOADED);
        String path = service.getItemPath(URL);
        write(path, "audio");
        // Adding getDefaultCacheSize more items pushes the cache past its limit. URL, the least
        // recently used, is evicted along with its file, and the DELETED broadcast reports that
        // path as TO_PATH.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) service.setItemStatus(URL + i, CacheItem.Status.READY);
        host.settle();
        assertFalse(service.hasItem(URL));
        assertFalse(new File(path).exists());
        assertEquals(path, host.sent(CACHE + "broadcast.DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadForAnotherCacheUpdatesItsFile() throws IOException {
        service.selectCache("update-current", false);
        host.settle();
        // The DOWNLOADED broadcast names a cache other than the current one. It must update that
        // cache's saved file, leave the current map without the item, and still be relayed as a
        // cache DOWNLOADED broadcast.
        Intent downloaded = new Intent("com.fenraro.martin.FileDownloader.broadcast.DOWNLOADED")
                .putExtra(EXTRA + "FROM_URI", URL).putExtra(EXTRA + "TO_PATH", "/music/a.mp3")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "update-other");
        LocalBroadcastManager.getInstance(host.context).sendBroadcast(downloaded.addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
        AudioCacheMap other = AudioCacheLoader.readCache(host.context, "update-other");
        assertTrue(other.isItemCached(URL));
        assertEquals("/music/a.mp3", other.getItemPath(URL));
        assertEquals(URL, host.sent(CACHE + "broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(URL));
    }

    @Test
    public void mergeKeepsOwnEntryUnlessOnlyOtherIsDownloaded() {
        // Merge cases: for OTHER_URL, mine keeps its DOWNLOADED entry over their QUEUED one. For
        // URL, theirs wins because only their entry is downloaded, while mine is ERROR. The third
        // item exists only in theirs and must be added.
        AudioCacheMap mine = new AudioCacheMap(10, null), theirs = new AudioCacheMap(10, null);
        mine.setItemStatus(URL, CacheItem.Status.ERROR);
        theirs.setItemStatus(URL, CacheItem.Status.DOWNLOADED);
        theirs.setItemFlag(URL, true);
        mine.setItemFlag(OTHER_URL, true);
        mine.setItemStatus(OTHER_URL, CacheItem.Status.DOWNLOADED);
        theirs.setItemStatus(OTHER_URL, CacheItem.Status.QUEUED);
        theirs.setItemStatus("http://127.0.0.1/c.mp3", CacheItem.Status.READY);
        mine.mergeFrom(theirs);
        assertEquals(CacheItem.Status.DOWNLOADED, mine.getItem(URL).status);
        assertEquals(CacheItem.Status.DOWNLOADED, mine.getItem(OTHER_URL).status);
        assertTrue(mine.hasItem("http://127.0.0.1/c.mp3"));
        // Each merged item keeps its own path, and the path taken from theirs keeps the .mp3
        // ending.
        assertNotEquals(mine.getItemPath(URL), mine.getItemPath(OTHER_URL));
        assertTrue(mine.getItemPath(URL).endsWith(".mp3"));
    }
}
