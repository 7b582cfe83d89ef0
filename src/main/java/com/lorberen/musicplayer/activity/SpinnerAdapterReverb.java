/*
 * Shows reverb preset names in a spinner and colours blue the row whose position equals the reverb
 * preset value stored by StorageUtil. The closed view and the drop-down list both go through
 * initView, which reads that stored value again on every call. Each call also inflates a new row.
 */
package com.lorberen.musicplayer.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.util.StorageUtil;

import java.util.ArrayList;

public class SpinnerAdapterReverb extends ArrayAdapter<String> {
    public SpinnerAdapterReverb(Context context, ArrayList<String> items) {
        // Resource id 0 is passed because initView inflates spinner_item_layout itself instead of
        // using ArrayAdapter's default row.
        super(context, 0, items);

    }

    @Override
    public View getView(int position,  View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView,ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        StorageUtil storageUtil=new StorageUtil(parent.getContext());
        int presetValue= storageUtil.getPresetReverbValue();
        // A fresh view is inflated every time so the highlight colour never carries over
        convertView = LayoutInflater.from(getContext()).inflate(
                R.layout.spinner_item_layout, parent, false
        );
        TextView txSpinnerItem=convertView.findViewById(R.id.txSpinnerItem);
        String item=getItem(position);
        txSpinnerItem.setText(item);
        // The stored value is compared with the list position, so the item order is taken as the
        // preset numbering; for example, a stored 2 highlights the third item.
        if(presetValue==position){
            txSpinnerItem.setTextColor(Color.parseColor("#0000ff"));
        }
        return convertView;
    }

}
