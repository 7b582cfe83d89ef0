package com.lorberen.musicplayer.songs;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows songs as rows with their album art. It holds the caller's own list, not a copy: callers
 * remove, swap, refill and replace songs in that list and then notify this adapter.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {
    private static final String TAG = "SongListAdapter";

    private final Context mContext;
    private final ArrayList<Song> songList;
    /**
     * Read at click time, because every caller sets it after setAdapter.
     */
    private SongObjectClickListener mListener;

    public SongListAdapter(Context context, ArrayList<Song> songList) {
        this.mContext = context;
        this.songList = songList;
    }

    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.object_song, parent, false);
        return new SongViewHolder(v);
    }

    /**
     * Holders are recycled, so both the playing and the normal background are set on every bind.
     */
    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
        Song song = songList.get(position);

        holder.txTitleSongObject.setText(song.getTitle());
        String artist = song.getArtist() + " | " + song.getAlbum();
        holder.txArtistSongObject.setText(artist);

        if (song.isPlaying()) {
            holder.cardViewSongObject.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark2));
        } else {
            holder.cardViewSongObject.setCardBackgroundColor(Color.TRANSPARENT);
        }

        String album_id = song.getAlbum_id();
        // A missing id becomes 0, and the error image covers the failed load.
        if (album_id == null) {
            album_id = "0";
        }
        try {
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    Long.parseLong(album_id));
            Picasso.get().load(uri).fit().centerCrop()
                    .error(R.drawable.album_image).into(holder.imgAlbumSongObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return songList.size();
    }

    public void setSongClickListener(SongObjectClickListener listener) {
        mListener = listener;
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        final CardView cardViewSongObject;
        final ImageView imgAlbumSongObject;
        final TextView txTitleSongObject;
        final TextView txArtistSongObject;
        final ImageView imgActionSongObject;

        SongViewHolder(View itemView) {
            super(itemView);
            cardViewSongObject = itemView.findViewById(R.id.cardViewSongObject);
            imgAlbumSongObject = itemView.findViewById(R.id.imgAlbumSongObject);
            txTitleSongObject = itemView.findViewById(R.id.txTitleSongObject);
            txArtistSongObject = itemView.findViewById(R.id.txArtistSongObject);
            imgActionSongObject = itemView.findViewById(R.id.imgActionSongObject);

            // No long-click listener: the callers' ItemTouchHelper starts drags on long press.
            cardViewSongObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION while a change is pending or the row is being removed: the tap
                    // is dropped.
                    int position = getAdapterPosition();
                    if (mListener != null && position != RecyclerView.NO_POSITION) {
                        mListener.songObjectClick(position);
                    }
                }
            });

            imgActionSongObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (mListener != null && position != RecyclerView.NO_POSITION) {
                        mListener.songActionClick(position);
                    }
                }
            });
        }
    }
}
