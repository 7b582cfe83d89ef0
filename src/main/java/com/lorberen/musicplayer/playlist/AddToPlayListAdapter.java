/*
 * Shows the existing playlists as tappable cards so the user can choose where songs go, each card
 * with the playlist's name and a song-count label. The owner builds the adapter around a list it
 * keeps, then sets a PlayListAddListener. A card tap reports the row's adapter position to that
 * listener, and the owner looks the playlist up by that position in the same list.
 */
package com.lorberen.musicplayer.playlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;

import java.util.ArrayList;

public class AddToPlayListAdapter extends RecyclerView.Adapter<AddToPlayListAdapter.PlayListViewHolder> {

    private final ArrayList<PlaylistObject> playList;
    /**
     * Read only when a view holder is created, so a listener set after rows have been inflated
     * does not reach those existing holders.
     */
    private PlayListAddListener mListener;

    public AddToPlayListAdapter(ArrayList<PlaylistObject> playList) {
        this.playList = playList;
    }

    @Override
    public PlayListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.object_add_to_playlist, parent, false);
        return new PlayListViewHolder(mView, mListener);
    }

    @Override
    public void onBindViewHolder(PlayListViewHolder holder, int position) {
        PlaylistObject playListObject = playList.get(position);
        holder.txNameAddToPlayList.setText(playListObject.getPlaylistName());

        // Label choice: 3 gives "3 songs", 1 gives "1 song", and 0 or any negative count gives "no
        // songs".
        int songCount = playListObject.getSongCount();
        String songLabel;
        if (songCount > 1)
            songLabel = songCount + " songs";
        else if (songCount == 1)
            songLabel = songCount + " song";
        else songLabel = "no songs";
        holder.txSongCountAddToPlayList.setText(songLabel);
    }

    @Override
    public int getItemCount() {
        return playList.size();
    }

    /**
     * Captures the listener once at construction, but the click handler resolves the position at
     * tap time, so it stays correct after rows shift.
     */
    static class PlayListViewHolder extends RecyclerView.ViewHolder {

        final TextView txNameAddToPlayList;
        final TextView txSongCountAddToPlayList;
        final CardView cardViewAddToPlayList;

        PlayListViewHolder(View itemView, final PlayListAddListener listener) {
            super(itemView);
            txNameAddToPlayList = itemView.findViewById(R.id.txNameAddToPlayList);
            txSongCountAddToPlayList = itemView.findViewById(R.id.txSongCountAddToPlayList);
            cardViewAddToPlayList = itemView.findViewById(R.id.cardViewAddToPlayList);

            cardViewAddToPlayList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        // NO_POSITION comes back while the row is being removed or before a layout
                        // pass, and such a tap is dropped.
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onPlayListAdd(position);
                        }
                    }
                }
            });

        }
    }

    public void setPlaylistAddListener(PlayListAddListener listener) {
        mListener = listener;
    }

}
