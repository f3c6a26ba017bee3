package com.elratec.dangdutorgenmp3offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The launcher activity: lists the current playlist's tracks, and a tap on one downloads it into
 * the audio cache.
 */
public class MainActivity extends Activity {
    /**
     * The app's download map and playlist, each in a private file of this name.
     */
    static final String CACHE_FILE = "audio_cache.json";
    static final String PLAYLIST_FILE = "playlist.json";
    private static final String PLAYLIST_ID = "dangdut_organ";
    private static final String PLAYLIST_BROADCAST =
            PlaylistManager.getActionPrefix() + "broadcast.";

    private RecyclerView trackList;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((ServiceBinder<AudioCacheService>) binder).getService()
                    .setCurrentFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Shows a loaded or expanded playlist. With none saved yet, the playlist is expanded from the
     * app's track arrays and saved for the next start.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name))
                                .build());
                startService(PlaylistManager.createExpandIntent(
                        MainActivity.this, PLAYLIST_FILE, R.array.track_files, R.array.track_titles,
                        R.array.track_descriptions, R.array.track_types));
            } else {
                trackList.setAdapter(new TrackAdapter(
                        PlaylistManager.getCurrentPlaylist().tracks));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        setContentView(trackList);

        startService(new Intent("com.elratec.dangdutorgenmp3offline.AudioCache.action.START", null,
                this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Playlist.Track> tracks;

        TrackAdapter(List<Playlist.Track> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent,
                    false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Playlist.Track track = tracks.get(position);
            ((TextView) holder.itemView).setText(track.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startService(new Intent(
                            "com.elratec.dangdutorgenmp3offline.AudioCache.action.DOWNLOAD", null,
                            MainActivity.this, AudioCacheService.class)
                            .putExtra("com.elratec.dangdutorgenmp3offline.extra.FROM_URI",
                                    track.file));
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
