/*
 * Playlist data moves between threads and an app file. A Builder collects metadata and tracks, and
 * build() copies them into a Playlist. A Serializer writes a Playlist as one JSON object or reads
 * one back into a Builder. Both extend Task, whose volatile state any thread may set to CANCELLED;
 * each long step checks it through advance or isCancelled and stops early. A loaded playlist is
 * made by passing the finished Serializer to the Playlist constructor.
 */
package com.fenraro.martin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist's metadata and tracks. A Serializer saves it to and loads it from an app file, and
 * a Builder makes one from track arrays. Both can be cancelled from another thread.
 */
public class Playlist {
    public final String id, title, description, author, coverImage, language;
    public final List<Track> tracks;

    public static class Track {
        public final String file, title, description, type;
        Track(String file, String title, String description, String type) {
            this.file = file; this.title = title; this.description = description; this.type = type;
        }
    }

    private Playlist(Builder builder) {
        id = builder.id; title = builder.title; description = builder.description; author = builder.author;
        coverImage = builder.coverImage; language = builder.language;
        // The tracks are copied, so tracks added to the builder later do not show here, and the
        // list cannot be changed.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * Makes the playlist that the serializer has loaded.
     */
    Playlist(Serializer serializer, Context context) {
        // This needs a load that got through parsing, since loaded is set only there.
        this(serializer.loaded);
    }

    /**
     * State of a serializer or builder. Volatile, since another thread may set CANCELLED.
     */
    abstract static class Task {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }
        volatile State state = State.PENDING;
        void cancel() { state = State.CANCELLED; }
        boolean isCancelled() { return state == State.CANCELLED; }
        /** Moves to a new state unless cancelled; returns whether the task goes on. */
        boolean advance(State next) {
            // Once the task is cancelled, every later advance returns false and the state stays
            // CANCELLED.
            if (isCancelled()) return false;
            state = next;
            return true;
        }
    }

    static class Serializer extends Task {
        private final Playlist playlist;
        private Builder loaded;
        /** Time the loaded playlist was saved, in ms. */
        long savedTime;

        /**
         * The no-argument form is for loading; save needs the playlist passed in here.
         */
        Serializer() { this(null); }
        Serializer(Playlist playlist) { this.playlist = playlist; }

        void save(Context context, String fileName) throws IOException {
            // A cancel before the start makes save return without touching the file.
            if (!advance(State.RUNNING)) return;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                // The current time in ms is stamped here, and load reads it back into savedTime.
                JSONObject json = new JSONObject().put("savedTime", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("coverImage", playlist.coverImage)
                        .put("language", playlist.language).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                // Both failures set FAILED and leave as IOException, with a JSON error wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // If the task is cancelled during the write, the file is still written but the state
            // stays CANCELLED instead of FINISHED.
            advance(State.FINISHED);
        }

        /**
         * Reads a saved playlist. A missing file throws FileNotFoundException, an unreadable one
         * sets FAILED and throws IOException. A cancelled load returns early.
         */
        void load(Context context, String fileName) throws IOException {
            if (!advance(State.RUNNING)) return;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) >= 0; ) bytes.write(buffer, 0, n);
                // A cancel returns with the state CANCELLED and loaded unset, so the bytes read so
                // far are discarded.
                if (isCancelled()) return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id and savedTime are required and throw when missing; every other field falls
                // back to null.
                Builder builder = new Builder(json.getString("id"), json.optString("title", null));
                builder.description = json.optString("description", null);
                builder.author = json.optString("author", null);
                builder.coverImage = json.optString("coverImage", null);
                builder.language = json.optString("language", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel here stops adding tracks, but loaded is still set with the tracks read
                // so far; only the state, left at CANCELLED, shows it.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    builder.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                savedTime = json.getLong("savedTime");
                loaded = builder;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            advance(State.FINISHED);
        }
    }

    static class Builder extends Task {
        final String id, title;
        String description, author, coverImage, language;
        private final List<Track> tracks = new ArrayList<>();

        Builder(String id, String title) { this.id = id; this.title = title; }

        /** Adds one track per index of files; a shorter array leaves that field null. */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled builder adds nothing but still returns itself, so chained calls keep
            // working.
            if (!advance(State.RUNNING)) return this;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            return this;
        }

        /**
         * With files of length 3 and titles of length 2, the third track gets a null title.
         */
        private static String at(String[] values, int i) { return i < values.length ? values[i] : null; }

        Playlist build() {
            // The state update is skipped when the builder is cancelled, but a Playlist is
            // returned either way.
            advance(State.FINISHED);
            return new Playlist(this);
        }
    }
}
