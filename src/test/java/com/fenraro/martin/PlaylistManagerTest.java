/*
 * Tests PlaylistManager's save, load, expand and cancel actions through Host. Each test starts the
 * manager with an intent and settles. It then reads the recorded broadcasts by position, the
 * current playlist and the stored status. Setup installs a playlist "mix" with an author, so each
 * test starts from a known playlist. The positional checks depend on the exact order and number of
 * broadcasts.
 */
package com.fenraro.martin;

import static com.fenraro.martin.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final Class<PlaylistManager> MANAGER = PlaylistManager.class;
    Host host;

    @Before
    public void start() {
        host = new Host(MANAGER_BROADCASTS);
        Playlist.Builder builder = new Playlist.Builder("mix", "Mix");
        builder.author = "Martin";
        setCurrentPlaylist(builder.build());
    }

    /**
     * All five manager broadcasts are registered, so host.broadcasts indexes line up with every
     * broadcast the manager sends.
     */
    static final String[] MANAGER_BROADCASTS = {
        BROADCAST_PLAYLIST_LOADED,
        BROADCAST_PLAYLIST_NOT_LOADED,
        BROADCAST_PLAYLIST_SAVED,
        BROADCAST_PLAYLIST_EXPANDED,
        BROADCAST_ERROR};

    @After
    public void stop() {
        host.close();
    }

    /**
     * Sends an action with a file name, which may be null or empty, and waits until the manager is
     * done.
     */
    void run(String action, String fileName) {
        host.start(MANAGER, new Intent(action).putExtra(EXTRA_FILENAME, fileName));
        host.settle();
    }

    static Intent expandIntent() {
        return new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Reads the status of the most recent broadcast of any action; it fails if nothing was
     * broadcast.
     */
    String lastStatus() {
        return host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void expandThenSave() {
        // One intent both expands and saves, so EXPANDED must be recorded before SAVED.
        host.start(MANAGER, expandIntent().putExtra(EXTRA_FILENAME, "expanded")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        host.settle();
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, host.broadcasts.get(0).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, host.broadcasts.get(1).getAction());
        Playlist playlist = getCurrentPlaylist();
        assertEquals(2, playlist.tracks.size());
        assertEquals("Track 2", playlist.tracks.get(1).title);
        // The author from setup survives expansion, so expanding fills the current playlist and
        // keeps its fields.
        assertEquals("Martin", playlist.author);
        assertEquals(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, readStatus(host.context));
    }

    @Test
    public void saveThenLoad() {
        Playlist.Builder builder = new Playlist.Builder("mix", "Mix");
        builder.language = "en";
        // The titles array is shorter than the files array, so after loading the second track has
        // a null title.
        setCurrentPlaylist(builder.addTracks(
                new String[] {"a.mp3", "b.mp3"}, new String[] {"A"}, new String[] {"a", "b"}, new String[] {"audio", "audio"}).build());
        run(ACTION_SAVE, "saved");
        assertEquals(BROADCAST_PLAYLIST_SAVED, host.broadcasts.get(0).getAction());
        // The current playlist is cleared so the loaded values can only come from the saved file.
        setCurrentPlaylist(null);

        host.start(MANAGER, createLoadIntent(host.context, "saved"));
        host.settle();
        Intent loaded = host.broadcasts.get(1);
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist playlist = getCurrentPlaylist();
        assertEquals("Mix", playlist.title);
        assertEquals("en", playlist.language);
        assertEquals("b.mp3", playlist.tracks.get(1).file);
        assertNull(playlist.tracks.get(1).title);
        assertEquals(PlaylistStatus.FRESH, readStatus(host.context));
    }

    @Test
    public void loadRefusals() throws IOException, InterruptedException {
        // Broadcasts so far: 0 NOT_FOUND for a missing file, 1 ERROR for an empty name, 2 for a
        // file holding only an opening brace, 3 SAVED; the stale load then becomes index 4.
        run(ACTION_LOAD, "missing");
        assertEquals("NOT_FOUND", lastStatus());
        run(ACTION_LOAD, "");
        assertEquals(BROADCAST_ERROR, host.broadcasts.get(1).getAction());
        assertEquals("ERROR_LOADING", lastStatus());
        try (OutputStream out = host.context.openFileOutput("unreadable", 0)) {
            out.write("{".getBytes("UTF-8"));
        }
        run(ACTION_LOAD, "unreadable");
        assertEquals("ERROR_LOADING", lastStatus());
        run(ACTION_SAVE, "old");
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age given to the load, so
        // it is refused as STALE.
        Thread.sleep(5);
        host.start(MANAGER, new Intent(ACTION_LOAD)
                .putExtra(EXTRA_FILENAME, "old")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        host.settle();
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, host.broadcasts.get(4).getAction());
        assertEquals("STALE", lastStatus());
    }

    @Test
    public void saveOrExpandWithoutPlaylistIsAnError() {
        // With no current playlist, both saving and expanding send an ERROR broadcast with their
        // own status.
        setCurrentPlaylist(null);
        run(ACTION_SAVE, "none");
        assertEquals("ERROR_SAVING", lastStatus());
        host.start(MANAGER, expandIntent());
        host.settle();
        assertEquals("ERROR_EXPANDING", lastStatus());
        assertEquals(2, host.sent(BROADCAST_ERROR).size());
    }

    @Test
    public void cancelledManagerDropsLoad() {
        run(ACTION_SAVE, "cancel");
        run(ACTION_CANCEL, null);
        host.start(MANAGER, createLoadIntent(host.context, "cancel"));
        host.settle();
        // Index 1 holds because the cancel itself sends none of the registered broadcasts; the
        // load after it is refused.
        assertEquals(BROADCAST_ERROR, host.broadcasts.get(1).getAction());
        assertEquals("CANCELLED_LOADING", lastStatus());
    }
}
