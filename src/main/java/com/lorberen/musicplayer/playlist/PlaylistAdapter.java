/*
 * Lists playlists as cards showing the name and a song-count label, with two tap targets per card:
 * the card itself and an action icon. Each tap reports the row's adapter position to a separate
 * method of one PlaylistClickListener. The owner sets that listener, each holder captures it when
 * created, and the owner maps the position back into the same list it passed in.
 */
package com.lorberen.musicplayer.playlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    private final ArrayList<PlaylistObject> playlist;
    /**
     * Read only when a view holder is created, so a listener set after rows exist does not reach
     * them.
     */
    private PlaylistClickListener mListener;

    public PlaylistAdapter(ArrayList<PlaylistObject> playlist) {
        this.playlist = playlist;
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.object_playlist, parent, false);
        return new PlaylistViewHolder(mView, mListener);
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, int position) {
        PlaylistObject playListObject = playlist.get(position);
        holder.txNamePlaylistTab.setText(playListObject.getPlaylistName());

        String songLabel;
        int songCount = playListObject.getSongCount();
        // Only exactly 1 is singular: 0 shows "0 songs" and 5 shows "5 songs".
        if (songCount == 1)
            songLabel = songCount + " song";
        else songLabel = songCount + " songs";
        holder.txSongCountPlaylistTab.setText(songLabel);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    /**
     * Both click handlers resolve the position at tap time and drop taps while it is NO_POSITION,
     * such as during removal.
     */
    static class PlaylistViewHolder extends RecyclerView.ViewHolder {

        final TextView txNamePlaylistTab;
        final TextView txSongCountPlaylistTab;
        final CardView cardViewPlaylistTab;
        final ImageView imgActionPlaylistTab;

        PlaylistViewHolder(View itemView, final PlaylistClickListener listener) {
            super(itemView);
            cardViewPlaylistTab = itemView.findViewById(R.id.cardViewPlaylistTab);
            txNamePlaylistTab = itemView.findViewById(R.id.txNamePlaylistTab);
            txSongCountPlaylistTab = itemView.findViewById(R.id.txSongCountPlaylistTab);
            imgActionPlaylistTab = itemView.findViewById(R.id.imgActionPlaylistTab);

            cardViewPlaylistTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.PlaylistClick(position);
                        }
                    }
                }
            });
            // The action icon reports through PlaylistActionClick, so the owner handles it apart
            // from a tap on the card.
            imgActionPlaylistTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.PlaylistActionClick(position);
                        }
                    }
                }
            });
        }

    }

    public void setPlaylistClickListener(PlaylistClickListener listener) {
        this.mListener = listener;
    }

}
