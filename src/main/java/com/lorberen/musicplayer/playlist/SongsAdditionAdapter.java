/*
 * Shows songs as checkable cards with "title | album", artist and album art, and narrows them by a
 * search text. The list passed to the constructor is the one displayed, and filtering clears and
 * refills it in place. Every filter pass reads from songsListFull, a copy taken at construction.
 * Checkbox changes leave through a PlaylistSongsAdditionListener that each row holder copies when
 * created, so it has to be set before the first rows are made. Reported positions index the
 * displayed list.
 */
package com.lorberen.musicplayer.playlist;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SongsAdditionAdapter extends RecyclerView.Adapter<SongsAdditionAdapter.SearchViewHolder>
        implements Filterable{
    private static final String TAG = "SongsAdditionAdapter";
    /**
     * Filtering always starts from this copy, so songs added to the passed list later never appear
     * here. The SongAddition objects themselves are shared, so flag changes show in both lists.
     */
    private final ArrayList<SongAddition> songsListFull;
    private final ArrayList<SongAddition> songsList;

    private PlaylistSongsAdditionListener mListener;
    SongsAdditionAdapter(ArrayList<SongAddition> songsList) {
        this.songsList = songsList;
        songsListFull = new ArrayList<>(this.songsList);
    }

    static class SearchViewHolder extends RecyclerView.ViewHolder{
        final TextView txTitleSongAdditionObject;
        final TextView txArtistSongAdditionObject;
        final ImageView imgAlbumSongAdditionObject;
        final CardView cardViewSongAdditionObject;
        final CheckBox checkboxSongAdditionObject;

        SearchViewHolder(@NonNull View view, final PlaylistSongsAdditionListener listener) {
            super(view);
            txTitleSongAdditionObject = view.findViewById(R.id.txTitleSongAdditionObject);
            txArtistSongAdditionObject = view.findViewById(R.id.txArtistSongAdditionObject);
            imgAlbumSongAdditionObject = view.findViewById(R.id.imgAlbumSongAdditionObject);
            cardViewSongAdditionObject = view.findViewById(R.id.cardViewSongAdditionObject);
            checkboxSongAdditionObject = view.findViewById(R.id.checkboxSongAdditionObject);
            txTitleSongAdditionObject.setEllipsize(TextUtils.TruncateAt.END);

            // A tap on the card only toggles the checkbox, so card taps and direct checkbox taps
            // both end in the change listener below.
            cardViewSongAdditionObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            checkboxSongAdditionObject.setChecked(!checkboxSongAdditionObject.isChecked());

                        }
                    }
                }
            });
            checkboxSongAdditionObject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.d(TAG, "onCheckedChanged: "+ isChecked);
                        // Position is read at event time because holders are recycled. NO_POSITION
                        // means the holder currently has no row, and such events are dropped.
                        int position = getAdapterPosition();
                        if(position != RecyclerView.NO_POSITION)
                            listener.checkBoxOnCheckedChangeListener(isChecked,position);

                }
            });

        }
    }

    @Override
    public SongsAdditionAdapter.SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.object_playlist_song_addition, parent, false);

        return new SongsAdditionAdapter.SearchViewHolder(view,mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull SongsAdditionAdapter.SearchViewHolder viewHolder, int position) {
        SongAddition songAddition = songsList.get(position);
        // For title "Intro" and album "Live" the card shows "Intro | Live".
        String title = songAddition.getTitle() +" | "+songAddition.getAlbum();
        String artist = songAddition.getArtist();

        viewHolder.txTitleSongAdditionObject.setText(title);
        viewHolder.txArtistSongAdditionObject.setText(artist);
        // If the recycled checkbox holds a different state, this call fires the change listener.
        // That listener reports this song's own flag back for its position, so the stored value
        // stays the same.
        viewHolder.checkboxSongAdditionObject.setChecked(songAddition.isPlaylistCurrent());

        String album_id = songAddition.getAlbum_id();
        if (album_id == null) {
            album_id = "0";
        }
        Uri albumArt = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(albumArt, Long.parseLong(album_id));
        // Picasso scales the art to fill the view with a center crop, and shows
        // R.drawable.album_image when the URI yields no image.
        Picasso.get()
                .load(albumArtUri)
                .fit()
                .centerCrop()
                .error(R.drawable.album_image)
                .into(viewHolder.imgAlbumSongAdditionObject);

    }

    @Override
    public int getItemCount() {
        return songsList.size();
    }

    @Override
    public Filter getFilter() {
        return songFilter;
    }

    /**
     * Filter runs performFiltering on a background thread and publishResults on the main thread,
     * so only publishResults touches the displayed list.
     */
    private final Filter songFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<SongAddition> filteredList = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(songsListFull);
            }else {
                // The text is lower-cased and trimmed. Title and album are joined without a
                // separator before matching, so "ghits" matches title "Song" with album "Hits".
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (SongAddition song : songsListFull) {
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
            // The list shared with the caller is refilled in place rather than replaced, so the
            // caller sees the filtered rows too. notifyDataSetChanged then rebinds every row.
            songsList.clear();
            //noinspection unchecked
            songsList.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };

    void setPlaylistSongsAdditionListener(PlaylistSongsAdditionListener listener) {
        mListener = listener;
    }

}
