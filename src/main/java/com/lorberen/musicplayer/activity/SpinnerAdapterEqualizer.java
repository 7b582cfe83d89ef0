/*
 * Adapts a list of preset names for a spinner. Both the closed view and the drop-down rows are
 * built by initView, which inflates a fresh item layout and colors the entry whose position equals
 * the preset index stored in StorageUtil.
 */
package com.lorberen.musicplayer.activity;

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

public class SpinnerAdapterEqualizer extends ArrayAdapter<String> {
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    public SpinnerAdapterEqualizer(@NonNull Context context, ArrayList<String> strings) {
        // Resource id 0 is passed because initView inflates its own layout instead of relying on a
        // default one.
        super(context, 0, strings);
    }

    @NonNull
    private View initView(int position, View convertView, ViewGroup parent) {
        // The stored index is read on every call, so the highlight follows changes without
        // rebuilding the adapter; convertView is never reused.
        final int currentPreset = new StorageUtil(parent.getContext()).getCurrentEqualizer();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_layout, parent, false);
        TextView txt = view.findViewById(R.id.txSpinnerItem);
        txt.setText(getItem(position));
        // Only the matching row gets the fixed highlight color; every other row keeps the layout's
        // text color.
        if (currentPreset == position) txt.setTextColor(Color.parseColor("#0000ff"));
        return view;
    }
}
