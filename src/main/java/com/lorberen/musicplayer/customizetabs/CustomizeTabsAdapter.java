/*
 * Binds the shared tab list to rows that each show a title, an icon and a checkbox. Each checkbox
 * change is reported, with the row's adapter position, to one TabSelectedListener. The list is the
 * caller's own instance, so the activity's swaps show up here once it notifies the adapter. The
 * listener must be set before rows are created, because each view holder keeps the listener it got
 * when it was created.
 */
package com.lorberen.musicplayer.customizetabs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;

import java.util.ArrayList;

public class CustomizeTabsAdapter extends RecyclerView.Adapter<CustomizeTabsAdapter.TabOrderViewHolder> {
    /**
     * The same list object the activity edits. It is not copied.
     */
    private final ArrayList<CustomizeTabsObject> tabOrderList;

    private TabSelectedListener mListener;

    CustomizeTabsAdapter(ArrayList<CustomizeTabsObject> lst) {
        tabOrderList = lst;
    }

    @NonNull
    @Override
    public TabOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.object_custom_tab, parent, false);
        // Passes along whatever listener is set right now; a listener set later doesn't reach
        // holders that already exist.
        return new TabOrderViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull TabOrderViewHolder holder, int position) {

        CustomizeTabsObject obj = tabOrderList.get(position);

        holder.txTabTitle.setText(obj.getTab_title());

        // setChecked here can fire the change listener of a reused holder. It then reports the
        // visibility the object already has.
        if (obj.getVisibility() == 1) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // the songs tab can't be hidden
        if (obj.getTab_id() == 2) {
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setEnabled(true);
        }

        holder.imgTabIcon.setImageResource(obj.getImg_id());

    }

    @Override
    public int getItemCount() {
        return tabOrderList.size();
    }

    void setTabSelectedListener(TabSelectedListener listener) {
        mListener = listener;
    }


    static class TabOrderViewHolder extends RecyclerView.ViewHolder {

        final TextView txTabTitle;
        final ImageView imgTabIcon;
        final CheckBox checkBox;
        final CardView cardView;

        TabOrderViewHolder(final View itemView, final TabSelectedListener listener) {
            super(itemView);
            txTabTitle = itemView.findViewById(R.id.txTitleCustomTitleObject);
            imgTabIcon = itemView.findViewById(R.id.imgIconCustomTabObject);
            checkBox = itemView.findViewById(R.id.checkboxCustomTabObject);
            cardView = itemView.findViewById(R.id.cardViewCustomTabObject);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the card goes through the checkbox, so every change reaches the
                    // listener by one path. A disabled checkbox (the Songs tab) stays as it is.
                    if (checkBox.isEnabled()) {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The position is read when the change happens, so after drags it points at
                    // the row's current place in the list.
                    int position = getAdapterPosition();

                    // NO_POSITION occurs while a holder is not bound to an item. The change is
                    // dropped then, so the list is never indexed with -1.
                    if (position != RecyclerView.NO_POSITION) {
                        listener.checkBoxOnCheckedChangeListener(isChecked, position);
                    }

                }
            });
        }

    }
}
