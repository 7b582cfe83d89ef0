/*
 * Shows a list of FolderObject entries as cards in a RecyclerView, each with the folder name and a
 * song count, and reports taps back by list position. The adapter keeps the caller's list object
 * itself, so changes to that list must be followed by a RecyclerView notify call. Clicks travel
 * from the card or its action icon through the view holder to the FolderClickListener handed over
 * when the holder is created.
 */
package com.lorberen.musicplayer.folder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    private final ArrayList<FolderObject> folderList;
    private FolderClickListener mListener;

    public FolderAdapter(ArrayList<FolderObject> songFoldersList) {
        this.folderList = songFoldersList;
    }

    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The listener is captured here for each holder, so setFolderClickListener must run before
        // holders are created. Holders made earlier keep the old or null listener.
        return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.object_folder, parent, false), mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
        FolderObject currentObject = folderList.get(position);
        holder.nameFolderObject.setText(currentObject.getFolderName());
        int songCountFolder = currentObject.getSongCountFolder();
        // The plural is used only above one: 1 gives "1 song" and 3 gives "3 songs".
        String songCount = songCountFolder > 1 ? songCountFolder + " songs" : songCountFolder + " song";
        holder.songCountFolderObject.setText(songCount);
    }

    @Override
    public int getItemCount() {
        return folderList.size();
    }

    public void setFolderClickListener(FolderClickListener listener) {
        mListener = listener;
    }

    static class FolderViewHolder extends RecyclerView.ViewHolder {

        final TextView nameFolderObject, songCountFolderObject;
        final ImageView imgActionFolderObject;
        final CardView cardViewFolderObject;

        FolderViewHolder(View itemView, FolderClickListener listener) {
            super(itemView);
            nameFolderObject = itemView.findViewById(R.id.nameFolderObject);
            songCountFolderObject = itemView.findViewById(R.id.songCountFolderObject);
            imgActionFolderObject = itemView.findViewById(R.id.imgActionFolderObject);
            cardViewFolderObject = itemView.findViewById(R.id.cardViewFolderObject);

            cardViewFolderObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position can be NO_POSITION while the item is being removed or a
                        // layout is pending, so such taps are dropped rather than passed on.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION)
                            listener.onFolderClick(position);
                    }
                }
            });
            // The action icon reports separately from the card so the listener can tell the two
            // taps apart.
            imgActionFolderObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION)
                            listener.onFolderActionClick(position);
                    }
                }
            });

        }

    }

}
