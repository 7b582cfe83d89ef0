/*
 * Shows a 24-hour time picker starting at 0:00 whose chosen time goes straight to the hosting
 * activity, which must implement TimePickerDialog.OnTimeSetListener.
 */
package com.lorberen.musicplayer.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lorberen.musicplayer.R;

public class SleepTimePickerFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new TimePickerDialog(requireActivity(), R.style.TimePickerTheme, (TimePickerDialog.OnTimeSetListener) getActivity(),
                0, 0, true);
    }
}
