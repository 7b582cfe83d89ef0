/*
 * Binds a list of AlbumObject rows into a RecyclerView for the albums, artists or genres tab. It
 * picks a grid or list item layout from the stored setting that matches the type.
 * onCreateViewHolder inflates that layout and hands the current click listener to each holder.
 * onBindViewHolder fills in the name and song count and loads the album art from the media store
 * with Picasso. Taps are reported back by adapter position through AlbumClickListener, so the
 * owner maps them onto its own list.
 */
package com.lorberen.musicplayer.album;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.util.SettingsUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    //which list the adapter shows, picks the grid setting to use.
    //1-albums
    //2-artists
    //3-genres
    private final int type;
    private final Context mContext;
    private final ArrayList<AlbumObject> albumList;
    /**
     * Read only when a holder is created, so it must be set before the first holders are made;
     * holders built earlier keep the listener they were given, even null.
     */
    private AlbumClickListener mListener;

    public AlbumAdapter(ArrayList<AlbumObject> albumList, int type, Context context) {
        this.albumList = albumList;
        this.type = type;
        this.mContext = context;
    }

    @NonNull
    @Override
    public AlbumAdapter.AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        SettingsUtil settingsUtil;
        boolean isGrid;

        // Types 1 and 2 read the album and artist grid settings; any other value, including 3,
        // falls to the genre setting. Every branch inflates with attachToRoot false because
        // RecyclerView adds the view itself.
        switch (type) {
            case 1:
                settingsUtil= new SettingsUtil(parent.getContext());
                isGrid=settingsUtil.isAlbumGrid();
                v= LayoutInflater.from(parent.getContext()).inflate(isGrid ? R.layout.object_album_grid
                        : R.layout.object_album_list, parent, false);
                break;
            case 2:
                settingsUtil= new SettingsUtil(parent.getContext());
                isGrid=settingsUtil.isArtistGrid();
                v= LayoutInflater.from(parent.getContext()).inflate(isGrid ? R.layout.object_album_grid
                        : R.layout.object_album_list, parent, false);
                break;
            default:
                settingsUtil= new SettingsUtil(parent.getContext());
                isGrid=settingsUtil.isGenreGrid();
                v= LayoutInflater.from(parent.getContext()).inflate(isGrid ? R.layout.object_album_grid
                        : R.layout.object_album_list, parent, false);
        }
        return new AlbumViewHolder(v, mListener);
    }

    @SuppressLint({"ResourceAsColor", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull AlbumAdapter.AlbumViewHolder holder, int position) {

        final AlbumObject albumObject = albumList.get(position);

        holder.txAlbumNameAlbumObject.setText(albumObject.getAlbum_name());
        int count = albumObject.getSongCount();
        // Only a count above one is plural: 1 gives "1 song", 3 gives "3 songs", and 0 gives "0
        // song".
        String songCountText = (count > 1) ? count + " songs" : count + " song";
        holder.txSongsCountAlbumObject.setText(songCountText);


        Uri uri;
        String album_id = albumObject.getAlbum_id();

        // A missing id becomes "0" so that parseLong below still gets digits.
        if (album_id == null) {
            album_id = "0";
        }

        // Any failure here, such as a non-numeric id making parseLong throw NumberFormatException,
        // is caught and printed, so that row gets no new image.
        try {
            uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    Long.parseLong(album_id));

            // Only types 1 to 3 load art here. The image load is the same in grid and list mode;
            // grid mode also sets the card background alpha.
            switch (type) {
                case 1:
                    SettingsUtil settingsUtil = new SettingsUtil(mContext);
                    boolean isGrid = settingsUtil.isAlbumGrid();
                    if(isGrid){
                        // Drawable alpha runs from 0 to 255, so 30 leaves the card background
                        // about 12% opaque in the grid layout.
                        holder.cardViewAlbumObject.getBackground().setAlpha(30);
                        // fit() waits until the ImageView is measured and scales the image to its
                        // size. error() shows the bundled album image when the URI has no art or
                        // fails to load.
                        Picasso.get().load(uri).fit().centerCrop()
                                .error(R.drawable.album_image).into(holder.imgAlbumObject);
                    }else {
                        Picasso.get().load(uri).fit().centerCrop()
                                .error(R.drawable.album_image).into(holder.imgAlbumObject);
                    }
                    break;

                case 2:
                    SettingsUtil settingsUtil1 = new SettingsUtil(mContext);
                    boolean isArtistGrid = settingsUtil1.isArtistGrid();
                    if(isArtistGrid){
                        holder.cardViewAlbumObject.getBackground().setAlpha(30);
                        Picasso.get().load(uri).fit().centerCrop()
                                .error(R.drawable.album_image).into(holder.imgAlbumObject);
                    }else {
                        Picasso.get().load(uri).fit().centerCrop()
                                .error(R.drawable.album_image).into(holder.imgAlbumObject);
                    }
                    break;

                case 3:
                    SettingsUtil settingsUtil2 = new SettingsUtil(mContext);
                    boolean isGenreGrid = settingsUtil2.isGenreGrid();
                    if(isGenreGrid){
                        holder.cardViewAlbumObject.getBackground().setAlpha(30);
                        Picasso.get().load(uri).fit().centerCrop()
                                .error(R.drawable.album_image).into(holder.imgAlbumObject);
                    }else {
                        Picasso.get().load(uri).fit().centerCrop()
                                .error(R.drawable.album_image).into(holder.imgAlbumObject);
                    }
                    break;
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor is held, not copied, so the owner's later changes
        // show up here once RecyclerView is notified.
        return albumList.size();
    }

    public void setOnAlbumClickListener(AlbumClickListener listener) {
        mListener = listener;
    }

    /**
     * Caches the row's views once per inflated layout. Both item layouts must provide all five
     * ids, or findViewById returns null and the listener setup below throws.
     */
    static class AlbumViewHolder extends RecyclerView.ViewHolder {
        final CardView cardViewAlbumObject;
        final ImageView imgAlbumObject;
        final ImageView imgActionAlbumObject;
        final TextView txAlbumNameAlbumObject;
        final TextView txSongsCountAlbumObject;

        AlbumViewHolder(View itemView, AlbumClickListener listener) {
            super(itemView);
            cardViewAlbumObject = itemView.findViewById(R.id.cardViewAlbumObject);
            imgAlbumObject = itemView.findViewById(R.id.imgAlbumObject);
            imgActionAlbumObject = itemView.findViewById(R.id.imgActionAlbumObject);
            txAlbumNameAlbumObject = itemView.findViewById(R.id.txAlbumNameAlbumObject);
            txSongsCountAlbumObject = itemView.findViewById(R.id.txSongsCountAlbumObject);

            // getAdapterPosition returns NO_POSITION when the item was removed or the data changed
            // before the next layout; such taps are dropped instead of passing -1 to the listener.
            cardViewAlbumObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onAlbumClick(position);
                        }
                    }
                }
            });

            // The action icon uses the same position guard but reports through onAlbumActionClick.
            imgActionAlbumObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onAlbumActionClick(position);
                        }
                    }
                }
            });
        }
    }
}
