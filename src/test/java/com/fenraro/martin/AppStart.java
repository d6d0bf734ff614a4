/*
 * Drives the app from start to end as one Robolectric test. It starts and binds the audio cache
 * service, selects a cache, requests a download for each URL, and saves the cache. It then expands
 * a playlist from resource arrays, saves it, and loads it back. Each step is followed by
 * host.settle before the next one begins. All broadcasts the app sends are handed to the Host, and
 * the run ends by printing each file in the cache directory with its size.
 */
package com.fenraro.martin;

import static com.fenraro.martin.PlaylistManager.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the host's part for the app. Run it with
 * mvn -q test -Dtest=AppStart -Durls=URL,URL -Dcache=NAME -Dplaylist=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String CACHE = "com.fenraro.martin.AudioCache.", EXTRA = "com.fenraro.martin.extra.";

    /** Every local broadcast that the app sends. */
    static String[] appBroadcasts() {
        List<String> actions = new ArrayList<>();
        String[][] groups = {
            {"AudioCache", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "LOADED", "DELETED", "CANCELLED", "ERROR"},
            {"FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
            {"AudioCacheSaver", "SAVED", "CANCELLED", "ERROR"},
            {"AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
            {"AudioCacheUpdater", "SAVED", "CANCELLED", "ERROR"}};
        // The first entry of each group is the component and the rest are events. For example,
        // AudioCacheLoader and FILE_NOT_FOUND give
        // com.fenraro.martin.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        for (String[] group : groups)
            for (int i = 1; i < group.length; i++) actions.add("com.fenraro.martin." + group[0] + ".broadcast." + group[i]);
        // The playlist broadcasts use the manager's own prefix instead, built the same way as its
        // BROADCAST_ constants.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            actions.add(getActionPrefix() + "broadcast." + name);
        return actions.toArray(new String[0]);
    }

    @Test
    public void start() {
        // Without the properties, the cache is named audio and the playlist is named playlist.
        String cache = System.getProperty("cache", "audio"), playlist = System.getProperty("playlist", "playlist");
        // The device's shared storage, kept after the run
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target", "storage").toAbsolutePath());
        Host host = new Host(appBroadcasts());
        host.echo = true;
        Intent start = new Intent(CACHE + "action.START");
        // The binder comes from onBind on the started service, and its getService gives the
        // instance that the cache calls act on.
        @SuppressWarnings("unchecked")
        CacheBinder<AudioCacheService> binder = (CacheBinder<AudioCacheService>) host.start(AudioCacheService.class, start).onBind(start);
        AudioCacheService service = binder.getService();
        service.selectCache(cache, false);
        host.settle();

        // Splitting an empty urls property yields one empty string, so one download with an empty
        // FROM_URI is still requested.
        for (String url : System.getProperty("urls", "").split(","))
            host.context.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.context, AudioCacheService.class)
                    .putExtra(EXTRA + "FROM_URI", url));
        host.settle();
        host.context.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.context, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", cache));
        host.settle();

        // An expand request needs a current playlist, so an empty one is installed first, with the
        // playlist name as both id and title.
        setCurrentPlaylist(new Playlist.Builder(playlist, playlist).build());
        // With the save flag and a file name, the expand branch saves the expanded playlist under
        // that name, and the load below reads that file.
        host.context.startService(new Intent(ACTION_EXPAND, null, host.context, PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, playlist)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        host.settle();
        // createLoadIntent sets the max age to 0, so the saved playlist loads whatever its age.
        host.context.startService(createLoadIntent(host.context, playlist));
        host.settle();

        for (File file : new File(service.getCacheDirectory()).listFiles())
            System.out.println(file + " " + file.length() + " bytes");
        host.close();
    }
}
