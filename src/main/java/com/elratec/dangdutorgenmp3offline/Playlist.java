package com.elratec.dangdutorgenmp3offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, what it is, and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description = "";
    public String album = "";
    public String artist = "";
    public String genre = "";
    public final List<Track> tracks = new ArrayList<Track>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that a file loaded.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.title);
        description = file.playlist.description;
        album = file.playlist.album;
        artist = file.playlist.artist;
        genre = file.playlist.genre;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * Builds a playlist from arrays of track details; cancel() stops it.
     */
    static class PlaylistExpander {
        enum ExpandState {
            PENDING, EXPANDING, EXPANDED, CANCELLED
        }

        public String description = "";
        public String album = "";
        public String artist = "";
        public String genre = "";
        volatile ExpandState state = ExpandState.PENDING;
        private volatile boolean cancelled;
        private boolean mismatched;
        private final Playlist playlist;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track per entry. Arrays of different lengths make build() fail.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                mismatched = true;
                return this;
            }
            if (!cancelled)
                state = ExpandState.EXPANDING;
            for (int i = 0; i < files.length && !cancelled; i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * The playlist, or null when cancelled or when the arrays did not match up.
         */
        Playlist build() {
            if (cancelled || mismatched)
                return null;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            state = ExpandState.EXPANDED;
            return playlist;
        }

        void cancel() {
            cancelled = true;
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist in one of the app's private files, as JSON, with the time it was saved. Loading
     * and saving stop when state turns CANCELLED.
     */
    static class PlaylistFile {
        enum LoadState {
            LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED
        }

        volatile LoadState state;
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file; state is FAILED when its
         * content is no playlist.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            String text = AudioCacheMap.readText(context.getFileStreamPath(filename));
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
                loaded.description = json.getString("description");
                loaded.album = json.getString("album");
                loaded.artist = json.getString("artist");
                loaded.genre = json.getString("genre");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled())
                        return;
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (!isCancelled())
                    state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    if (isCancelled())
                        return;
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                timestamp = System.currentTimeMillis();
                json.put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("album", playlist.album)
                        .put("artist", playlist.artist).put("genre", playlist.genre)
                        .put("tracks", tracks).put("timestamp", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (isCancelled())
                return;
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoadState.SAVED;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
