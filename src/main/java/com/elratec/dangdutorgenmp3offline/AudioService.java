package com.elratec.dangdutorgenmp3offline;

/**
 * The player's side of the playlist manager: it keeps the playlist that it is handed as the one
 * to play.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
