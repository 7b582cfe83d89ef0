/*
 * Shows each palette row as five color swatches with five selection marks, and forwards a swatch
 * click to a ColorObjectClickListener with the row position. Marks are set on each bind from
 * StorageUtil: getClickedColorSelection chooses whether stored color 1 or stored color 2 is
 * compared. The activity therefore stores the slot and calls notifyDataSetChanged before opening
 * the list. The listener is handed to each holder when the holder is created, so
 * setColorObjectClickListener must be called before rows are first created.
 */
package com.lorberen.musicplayer.theme;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.util.StorageUtil;

import java.util.ArrayList;

public class ColorPaletteAdapter extends RecyclerView.Adapter<ColorPaletteAdapter.ColorViewHolder> {

    /**
     * The caller's list is held by reference, and positions index it directly.
     */
    private final ArrayList<ColorObject> colorList;
    private final Context mContext;

    /**
     * Read only in onCreateViewHolder; holders created while it is null ignore clicks.
     */
    private ColorObjectClickListener mListener;

    ColorPaletteAdapter(Context context, ArrayList<ColorObject> colorList) {
        this.colorList = colorList;
        mContext = context;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_object, parent, false);
        return new ColorViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final ColorViewHolder holder, int position) {
        ColorObject currentObject = colorList.get(position);

        String color;
        // Slot 1 compares against stored color 1; any other value compares against stored color 2.
        if (new StorageUtil(mContext).getClickedColorSelection() == 1) {
            color = new StorageUtil(mContext).getColor1();
        } else {
            color = new StorageUtil(mContext).getColor2();
        }

        // String.equals is exact and case-sensitive, so a mark shows only where the row holds the
        // same text as the stored value. For example, stored "#339966" with slot 1 marks the first
        // swatch of row 7 (counting from 0), but a stored "#4dffdb" would not match "#4DFFDB".
        // Each mark is set to VISIBLE or GONE explicitly, so a recycled holder never keeps an old
        // mark.
        if (currentObject.getColor1().equals(color)) {
            holder.imgColorSelection1.setVisibility(View.VISIBLE);
        } else {
            holder.imgColorSelection1.setVisibility(View.GONE);
        }

        if (currentObject.getColor2().equals(color)) {
            holder.imgColorSelection2.setVisibility(View.VISIBLE);
        } else {
            holder.imgColorSelection2.setVisibility(View.GONE);
        }

        if (currentObject.getColor3().equals(color)) {
            holder.imgColorSelection3.setVisibility(View.VISIBLE);
        } else {
            holder.imgColorSelection3.setVisibility(View.GONE);
        }

        if (currentObject.getColor4().equals(color)) {
            holder.imgColorSelection4.setVisibility(View.VISIBLE);
        } else {
            holder.imgColorSelection4.setVisibility(View.GONE);
        }

        if (currentObject.getColor5().equals(color)) {
            holder.imgColorSelection5.setVisibility(View.VISIBLE);
        } else {
            holder.imgColorSelection5.setVisibility(View.GONE);
        }

        // If a string cannot be parsed, the exception is only printed, and the remaining swatches
        // of that row keep whatever background the recycled view already had.
        try {
            holder.color1.setBackgroundColor(Color.parseColor(currentObject.getColor1()));
            holder.color2.setBackgroundColor(Color.parseColor(currentObject.getColor2()));
            holder.color3.setBackgroundColor(Color.parseColor(currentObject.getColor3()));
            holder.color4.setBackgroundColor(Color.parseColor(currentObject.getColor4()));
            holder.color5.setBackgroundColor(Color.parseColor(currentObject.getColor5()));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return colorList.size();
    }

    /**
     * Affects only holders created after this call.
     */
    void setColorObjectClickListener(ColorObjectClickListener listener) {
        mListener = listener;
    }

    /**
     * Holds the five swatch views of one row and the selection mark shown over each.
     */
    static class ColorViewHolder extends RecyclerView.ViewHolder {

        final ImageView color1;
        final ImageView color2;
        final ImageView color3;
        final ImageView color4;
        final ImageView color5;

        final ImageView imgColorSelection1;
        final ImageView imgColorSelection2;
        final ImageView imgColorSelection3;
        final ImageView imgColorSelection4;
        final ImageView imgColorSelection5;

        /**
         * Click handlers look up the position when the click happens, not at bind time, because
         * rows are recycled. NO_POSITION, for example right after notifyDataSetChanged and before
         * the next layout, drops the click.
         */
        ColorViewHolder(View view, final ColorObjectClickListener listener) {
            super(view);

            color1 = view.findViewById(R.id.imgColor1ColorObject);
            color2 = view.findViewById(R.id.imgColor2ColorObject);
            color3 = view.findViewById(R.id.imgColor3ColorObject);
            color4 = view.findViewById(R.id.imgColor4ColorObject);
            color5 = view.findViewById(R.id.imgColor5ColorObject);

            imgColorSelection1 = view.findViewById(R.id.imgColorSelection1);
            imgColorSelection2 = view.findViewById(R.id.imgColorSelection2);
            imgColorSelection3 = view.findViewById(R.id.imgColorSelection3);
            imgColorSelection4 = view.findViewById(R.id.imgColorSelection4);
            imgColorSelection5 = view.findViewById(R.id.imgColorSelection5);

            color1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.color1ObjectClick(position);
                        }
                    }
                }
            });

            color2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.color2ObjectClick(position);
                        }
                    }
                }
            });

            color3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.color3ObjectClick(position);
                        }
                    }
                }
            });

            color4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.color4ObjectClick(position);
                        }
                    }
                }
            });

            color5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.color5ObjectClick(position);
                        }
                    }
                }
            });

        }

    }

}
