/*
 * Both callbacks replace the volatile static field, so any thread reads the most recently
 * delivered playlist.
 */
package com.fenraro.martin;

/**
 * Receives the playlists that the playlist manager loads and expands, and keeps the latest as
 * the one to play.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) { playlist = loaded; }
    static void onPlaylistExpanded(Playlist expanded) { playlist = expanded; }
}
