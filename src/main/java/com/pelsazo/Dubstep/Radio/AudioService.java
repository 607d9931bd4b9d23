package com.pelsazo.Dubstep.Radio;

/**
 * Plays the playlists of the screens. This part holds what the playlist managers need; the
 * playback itself is added by the playback work.
 */
public class AudioService {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /** The playlist last loaded or expanded by a playlist manager, for the service to pick up. */
    static volatile Playlist managedPlaylist;

    /** Called by a playlist manager when it has loaded a playlist from its saved file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    /** Called by a playlist manager with the playlist it has just expanded (the one before expansion). */
    public static void onPlaylistExpanded(Playlist playlist) {
        managedPlaylist = playlist;
    }
}
