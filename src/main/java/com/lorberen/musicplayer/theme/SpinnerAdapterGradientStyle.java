/*
 * Spinner adapter for gradient style names. It renders the closed view and the drop-down rows with
 * the same layout, tinting the entry whose position equals the temporary style in StorageUtil.
 */
package com.lorberen.musicplayer.theme;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.util.StorageUtil;

import java.util.ArrayList;

public class SpinnerAdapterGradientStyle extends ArrayAdapter<String> {

    public SpinnerAdapterGradientStyle(@NonNull Context context, @NonNull ArrayList<String> gradientStyles) {
        // Resource 0 is passed because initView inflates its own layout instead of using
        // ArrayAdapter's.
        super(context, 0, gradientStyles);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView,
                                @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    /**
     * Inflates a new view on every call, ignoring convertView. It reads the temporary style each
     * time so the highlight follows onItemSelected; entries that don't match keep the layout's
     * text color.
     */
    private View initView(int position, View convertView, ViewGroup parent) {
        int gradientStyle = new StorageUtil(parent.getContext()).getGradientStyleTemp();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_layout, parent, false);

        TextView textView = view.findViewById(R.id.txSpinnerItem);
        String gradientStyleName = getItem(position);
        textView.setText(gradientStyleName);

        if (gradientStyle == position) {
            textView.setTextColor(Color.parseColor("#0000ff"));
        }

        return view;
    }

}
