/*
 * Renders the spinner's tab titles with one layout for both the closed view and the drop-down. The
 * entry whose position equals the stored home tab id is colored. A new view is inflated on every
 * call and convertView is not reused.
 */
package com.lorberen.musicplayer.customizetabs;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.util.SettingsUtil;

import java.util.ArrayList;

public class SpinnerAdapterCustomizeTabs extends ArrayAdapter<String> {

    public SpinnerAdapterCustomizeTabs(Context context, ArrayList<String> stringArrayList) {
        super(context, 0, stringArrayList);

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        // Read again on every call, so the next redraw after a selection highlights the new
        // position. A stored -1 matches no position.
        int spinnerItemPositionFromSharedPreference = new SettingsUtil(parent.getContext()).getHomeTabId();


        View view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_layout, parent, false);
        TextView textView = view.findViewById(R.id.txSpinnerItem);
        textView.setText(getItem(position));
        if (spinnerItemPositionFromSharedPreference == position) {
            textView.setTextColor(Color.parseColor("#0000ff"));
        }
        return view;

    }
}
