/*
 * Loads a saved playlist, expands the current playlist with tracks from resource string arrays,
 * and saves it, keeping the result in a static field that outlives the service. Expand and save
 * both read that field, so a load or setCurrentPlaylist must come first. Every step goes through
 * setStatus, which updates the volatile field and commits the name to preferences, and each
 * outcome broadcast is sent after the matching status and current playlist are set. The worker
 * thread holds the Serializer in loader and the Builder in expander, and onStartCommand and
 * onDestroy mark those same objects cancelled from the main thread.
 */
package com.fenraro.martin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Progress
 * is kept in SharedPreferences so other components can poll it through readStatus, and results go
 * out as local broadcasts.
 */
public class PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, and putStatus and readStatus
     * derive the preferences file name from it, so changing it also moves where status is stored.
     */
    public static String getActionPrefix() { return "com.fenraro.martin.Audioplayer_1591878413_4d24009067.PlaylistManager."; }

    /**
     * Action and broadcast names share the prefix, while the extra keys use a fixed prefix of
     * their own, so senders and receivers must use these constants rather than rebuild names.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                        BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                        BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
                        BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
                        BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR",
                        ACTION_LOAD = getActionPrefix() + "action.LOAD",
                        ACTION_SAVE = getActionPrefix() + "action.SAVE",
                        ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
                        ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
                        EXTRA_STATUS = "com.fenraro.martin.PlaylistManager.extra.STATUS",
                        EXTRA_FILENAME = "com.fenraro.martin.PlaylistManager.extra.FILENAME",
                        EXTRA_MAX_AGE_MILLISECS = "com.fenraro.martin.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        EXTRA_FILES_RES_ID = "com.fenraro.martin.PlaylistManager.extra.FILES_RES_ID",
                        EXTRA_TITLES_RES_ID = "com.fenraro.martin.PlaylistManager.extra.TITLES_RES_ID",
                        EXTRA_DESCRIPTIONS_RES_ID = "com.fenraro.martin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        EXTRA_TRACK_TYPES_RES_ID = "com.fenraro.martin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        EXTRA_SAVE_AFTER_EXPANDING = "com.fenraro.martin.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        EXTRA_PLAYLIST_ID = "com.fenraro.martin.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it to report why a request failed, and it starts as UNKNOWN, the same value readStatus gives
     * when nothing is stored.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at each load and save. onStartCommand and onDestroy write CANCELLED into its state
     * from the main thread, and the load branch of onHandleIntent checks isCancelled after
     * loading.
     */
    private volatile Playlist.Serializer loader;
    /**
     * Only an expand request creates it, and it is never set back to null, so the load branch also
     * checks the last builder's isCancelled.
     */
    private volatile Playlist.Builder expander;
    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the broadcast helpers use it
     * without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses the name given to super to label its worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Lets a caller install a playlist directly, since an expand request needs a current playlist
     * before it runs.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Creates an intent to load the given playlist on a background thread.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent for this class, so startService hands it to onHandleIntent as a load
        // request.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 or less accepts a saved playlist of any age. A load intent without this
        // extra gets a one-day limit (86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads and returns the given playlist, or returns null if unable.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Stays null on every path except a fresh load. The status set in each branch tells the
        // caller why.
        Playlist playlist = null;
        // A new Serializer for each load, kept in the field so a cancel arriving on the main
        // thread reaches the load in progress.
        loader = new Playlist.Serializer();
        try {
            // Taken before the load, so age is measured from when the load started.
            long now = System.currentTimeMillis();
            // A missing file throws FileNotFoundException. It is caught ahead of the general
            // IOException catch because it is a subclass, and swapping the two catches does not
            // compile.
            loader.load(this, fileName);
            // When the load was cancelled, no status is set here. LOADING stays until
            // onHandleIntent replaces it with CANCELLED_LOADING.
            if (!loader.isCancelled() && loader.state != Playlist.Serializer.State.FAILED) {
                long age = now - loader.savedTime;
                // A negative age (saved time later than now) counts as stale whenever a limit
                // applies. With a one-day limit, a file saved 2 h earlier (age 7,200,000) is
                // fresh.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    // Built from the serializer's loaded data and handed to AudioService.
                    // onHandleIntent makes it current only if no cancellation is seen.
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } else if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {e.printStackTrace();
                                 // Any other IO failure is treated like a failed parse: the stack
                                 // trace is printed and the status becomes ERROR_LOADING.
                                 setStatus(PlaylistStatus.ERROR_LOADING);}
        return playlist;
    }
    /**
     * The key is a parameter, but setStatus always passes "STATUS", the only key readStatus looks
     * up.
     */
    private void putStatus(String key, PlaylistStatus s) {
        // The preferences file is the action prefix without its trailing dot. readStatus must open
        // the same name.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        // If no preferences or editor can be had, the new status lives only in the field, and
        // readStatus keeps returning the previously stored value or UNKNOWN.
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, s.name());
        // commit writes before returning, so a readStatus call made after this sees the new value.
        editor.commit();
    }
    /**
     * Updates both copies. The field serves the broadcasts built on this worker thread, and the
     * stored copy serves readStatus callers in other components.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus("STATUS", s);
    }
    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws on a stored name that is no
     * longer a constant, so renaming PlaylistStatus constants breaks reading old values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    /**
     * Each helper reads the stored status once, so it reflects the last committed step. For
     * example, a load that ended as STALE reads as neither loading nor expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The reason comes from the status field, so setStatus must run before this, as every caller
     * does. A null name or id is left out rather than put as an extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a playlist to the given filename.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // With no playlist or an empty or null name, nothing is written. Only an ERROR_SAVING
        // broadcast is sent.
        if (playlist == null || fileName == null || "".equals(fileName)) {setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(fileName, null); return;}
        // Set again here because the expand branch calls savePlaylist directly after setting
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // The save serializer is kept in loader as well, which is why onDestroy checks for SAVING
        // before marking loader cancelled.
        loader = new Playlist.Serializer(playlist);
        try {loader.save(this, fileName); setStatus(PlaylistStatus.SAVED); broadcastPlaylistSaved(fileName);}
        catch (IOException e) {e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(fileName, null);}
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so a write can finish. Only pending or running
        // loads are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.Serializer.State.PENDING || loader.state == Playlist.Serializer.State.RUNNING))
            loader.state = Playlist.Serializer.State.CANCELLED;
        // An expansion that is still pending or running is cancelled; a finished builder is left
        // alone.
        if (expander != null && (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING)) expander.cancel();
        super.onDestroy();
    }

    /**
     * Dispatches on the action. An unknown action does nothing, and ACTION_CANCEL does nothing
     * here because onStartCommand already acted on it before queuing it.
     */
    @Override protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching the status.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before the file name is checked, so pollers see the service as busy right away.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // With an empty or null name, no load is attempted, so loader keeps whatever
            // serializer it held before.
            if (fileName == null || "".equals(fileName)) {setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(fileName, null);}
            else {Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation wins even if a playlist was loaded. The loaded playlist is then
                // dropped and never becomes current.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(fileName, null);}
                else if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, fileName);
                    // Receivers get the id from this extra and the playlist itself from
                    // getCurrentPlaylist.
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);}
                else {Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(i);}}}

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Local copy, so a concurrent setCurrentPlaylist cannot change the source halfway
            // through expansion.
            final Playlist playlist = currentPlaylist;
            // Expansion needs a current playlist from an earlier load or from setCurrentPlaylist.
            // Without one, the request fails at once, and the error broadcast carries neither a
            // file name nor an id.
            if (playlist == null) {setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return;}
            // Kept so the error broadcasts below carry the source playlist's id.
            final String playlistId = playlist.id;
            // All four resource ids are needed. A missing extra leaves 0, and getStringArray(0)
            // throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this check and then produces an ERROR_SAVING broadcast in
            // savePlaylist.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist;
            // A cancel received earlier stops the request before any resources are read.
            if (cancelled) {setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlist.id); return;}
            else {Resources resources = getResources();
                // Without resources, expandedPlaylist stays null and the request ends as
                // ERROR_EXPANDING below.
                if (resources == null) expandedPlaylist = null;
                else {expander = new Playlist.Builder(playlist.id, playlist.title);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.coverImage = playlist.coverImage;
                    expander.language = playlist.language;
                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();}}
            // Cancellation of the builder is checked before the result is used.
            if (expander != null && expander.isCancelled()) {setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId);}
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the playlist becomes current and before the
                // broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast so receivers read the expanded playlist.
                currentPlaylist = expandedPlaylist;
                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(i);
                // The save runs after the expanded broadcast, so status moves EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) savePlaylist(expandedPlaylist, fileName);}
            else {setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId);}
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. With no current playlist, the status moves straight
            // to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));}
        else if (ACTION_CANCEL.equals(action)) return;
    }

    /* Triggered by calls to Context.startService() */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion already running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {cancelled = true;
                                               if (loader != null) loader.state = Playlist.Serializer.State.CANCELLED;
                                               if (expander != null) expander.cancel();
                                               // stopSelf ends the service, which also runs the
                                               // cancel checks in onDestroy.
                                               this.stopSelf();}}
        // The cancel intent is still passed on and queued, and onHandleIntent returns at once for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
