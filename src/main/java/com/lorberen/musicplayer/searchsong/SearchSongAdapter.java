/*
 * Adapts SearchSongActivity's song list to rows and filters it in place. The constructor keeps the
 * caller's list and copies it into songListFull, which every filter reads. publishResults then
 * rewrites the caller's list with the matches, so click positions index the filtered list the
 * activity holds. A delete calls both remove methods, one for each list. Album art is loaded with
 * Picasso from the media store's albumart URI.
 */
package com.lorberen.musicplayer.searchsong;

import android.content.ContentUris;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.songs.Song;
import com.lorberen.musicplayer.songs.SongObjectClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the songs of SearchSongActivity in the song row layout, filterable by title, album or
 * artist.
 */
public class SearchSongAdapter extends RecyclerView.Adapter<SearchSongAdapter.SongViewHolder>
        implements Filterable {
    private static final String TAG = "SearchSongAdapter";
    /**
     * A copy taken at construction, in the order of the activity's songList: the activity removes
     * the same index from both.
     */
    private final ArrayList<Song> songListFull;
    /**
     * The caller's own list: filtering clears and refills it, because the activity reads the
     * tapped positions from it.
     */
    private final ArrayList<Song> songList;

    /**
     * Null until the activity sets it; clicks are dropped until then.
     */
    private SongObjectClickListener mListener;

    SearchSongAdapter(ArrayList<Song> songList) {
        this.songList = songList;
        // Copied once, so songs added to the caller's list afterwards are not seen by the filter.
        songListFull = new ArrayList<>(this.songList);
    }

    class SongViewHolder extends RecyclerView.ViewHolder {
        final TextView txTitleSongObject;
        final TextView txArtistSongObject;
        final ImageView imgAlbumSongObject;

        /**
         * The listener is read at click time, because the activity sets it after setAdapter.
         */
        SongViewHolder(@NonNull View view) {
            super(view);
            txTitleSongObject = view.findViewById(R.id.txTitleSongObject);
            txArtistSongObject = view.findViewById(R.id.txArtistSongObject);
            imgAlbumSongObject = view.findViewById(R.id.imgAlbumSongObject);
            CardView cardViewSongObject = view.findViewById(R.id.cardViewSongObject);
            ImageView imgActionSongObject = view.findViewById(R.id.imgActionSongObject);

            cardViewSongObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the row is being removed, so the tap is ignored.
                    if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mListener.songObjectClick(getAdapterPosition());
                    }
                }
            });
            // Reports the same position as a row tap, but through songActionClick.
            imgActionSongObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mListener.songActionClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.object_song, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
        Song song = songList.get(position);
        holder.txTitleSongObject.setText(song.getTitle());
        holder.txArtistSongObject.setText(song.getArtist() + " | " + song.getAlbum());

        String album_id = song.getAlbum_id();
        // Long.parseLong fails on null; "0" gives a valid URI and the error image covers it.
        if (album_id == null) {
            album_id = "0";
        }
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(album_id));
        // fit() sizes the load to the ImageView, and the error drawable shows when the URI has no
        // art.
        Picasso.get()
                .load(albumArtUri)
                .fit()
                .centerCrop()
                .error(R.drawable.album_image)
                .into(holder.imgAlbumSongObject);
    }

    @Override
    public int getItemCount() {
        return songList.size();
    }

    @Override
    public Filter getFilter() {
        return songFilter;
    }

    private final Filter songFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Song> filteredList = new ArrayList<>();
            // An empty or null query restores every song in the copy.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(songListFull);
            } else {
                // Lowercased and trimmed, so a query of "  Love " matches "love" anywhere in the
                // fields.
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (Song song : songListFull) {
                    // Title and album are joined before the search, so a match may span both:
                    // title "Blue" with album "Sky" gives "bluesky", which contains "esk".
                    if ((song.getTitle() + song.getAlbum()).toLowerCase().contains(filterPattern) ||
                            song.getArtist().toLowerCase().contains(filterPattern)) {
                        filteredList.add(song);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Clearing and refilling keeps the same list object the activity reads positions from,
            // instead of swapping in a new one.
            songList.clear();
            //noinspection unchecked
            songList.addAll((List<Song>) results.values);
            // The whole list may have changed, so a full refresh is used rather than per-item
            // notifies.
            notifyDataSetChanged();
        }
    };

    void setSongObjectClickListener(SongObjectClickListener listener) {
        mListener = listener;
    }

    void removeItemSongListFull(int index) {
        // The caller must pass the song's index in the unfiltered copy, which can differ from its
        // row position while a filter is active.
        songListFull.remove(index);
    }

    /**
     * The only notify of a delete in SearchSongActivity, so it is done here.
     */
    void removeItemSongList(int index) {
        songList.remove(index);
        notifyItemRemoved(index);
    }
}
