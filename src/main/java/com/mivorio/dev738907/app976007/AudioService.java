/*
 * Holds the playlist most recently handed over, whether loaded or expanded, in a volatile static
 * so a reader on any thread sees the latest one.
 */
package com.mivorio.dev738907.app976007;

/**
 * Stand-in for the app's player service, which is not part of this code: only the two hooks the
 * playlist manager calls, keeping the playlist they are handed for the player.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
