/*
 * Shows an equalizer screen with five band sliders, bass and virtualizer sliders, a preset
 * spinner, a reverb spinner and an on/off switch. onCreate restores every control from StorageUtil
 * before attaching listeners, so loading the screen sends nothing. After that, each user change is
 * both saved to StorageUtil and sent as a broadcast with its own action string. Band sliders run
 * 0..3000, and incoming band levels are shifted by 1500 to fit that range. Spinner position 0
 * stands for the custom curve and any other position for preset position-1. Two receivers are
 * registered at the end of onCreate and unregistered in onDestroy.
 */
package com.lorberen.musicplayer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.util.StorageUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Serves as the item-selected listener for both spinners; onItemSelected tells them apart by view
 * id.
 */
public class EqualizerActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "EqualizerActivity";

    /**
     * Extra keys under which the bass, virtualizer and reverb values are put into their
     * broadcasts.
     */
    public static final String BASE_VALUE = "com.lorberen.musicplayer.activity.BASE_VALUE";
    public static final String VIRTUALIZER_VALUE = "com.lorberen.musicplayer.activity.VIRTUALIZER_VALUE";
    public static final String PRESET_REVERB_VALUE = "com.lorberen.musicplayer.activity.PRESET_REVERB_VALUE";

    /**
     * The first five actions are sent by this activity; BROADCAST_EQUALIZER_VALUES is the only one
     * it listens for.
     */
    public static final String BROADCAST_BASS = "com.lorberen.musicplayer.activity.BROADCAST_BASS";
    public static final String BROADCAST_VIRTUALIZER = "com.lorberen.musicplayer.activity.BROADCAST_VIRTUALIZER";
    public static final String BROADCAST_PRESET_REVERB = "com.lorberen.musicplayer.activity.BROADCAST_PRESET_REVERB";
    public static final String BROADCAST_EQUALIZER_ON_OFF = "com.lorberen.musicplayer.activity.BROADCAST_EQUALIZER_ON_OFF";
    public static final String BROADCAST_CUSTOM_EQUALIZER = "com.lorberen.musicplayer.activity.BROADCAST_CUSTOM_EQUALIZER";
    public static final String BROADCAST_EQUALIZER_VALUES = "com.lorberen.musicplayer.activity.BROADCAST_EQUALIZER_VALUES";

    /**
     * One extra key used both for sending custom band lists and for reading incoming band lists.
     */
    public static final String CUSTOM_EQUALIZER_ARRAYLIST = "com.lorberen.musicplayer.activity.CUSTOM_EQUALIZER_ARRAYLIST";

    /**
     * Holds the latest band list; it is replaced on every sendCustomEqualizer call and reloaded
     * from storage by displayCustomEqualizer.
     */
    private ArrayList<Integer> customEqualizer;
    private StorageUtil storageUtil;

    private SeekBar seekBarBand0, seekBarBand1, seekBarBand2, seekBarBand3, seekBarBand4;

    /**
     * True only while a band slider is being dragged, so band listeners can tell a user drag from
     * setProgress calls made by code. A drag switches to the custom preset; a code update does
     * not.
     */
    private volatile boolean onTouch = false;

    /**
     * Moves the band sliders to levels sent from elsewhere. Because onTouch is normally false
     * here, these setProgress calls do not send a custom equalizer back.
     */
    private final BroadcastReceiver bandValuesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BROADCAST_EQUALIZER_VALUES.equals(intent.getAction())) {
                Log.d(TAG, "onReceive: values");
                ArrayList<Integer> equalizerValues = intent.getIntegerArrayListExtra(CUSTOM_EQUALIZER_ARRAYLIST);
                if (equalizerValues != null && equalizerValues.size() > 0) {
                    // Any list without exactly five entries is dropped, because each slider is
                    // read by fixed index.
                    if (equalizerValues.size() != 5) return;
                    try {
                        // Converts a signed level to slider progress, for example -300 + 1500 =
                        // 1200, and 0 maps to the midpoint 1500.
                        seekBarBand0.setProgress(equalizerValues.get(0) + 1500);
                        seekBarBand1.setProgress(equalizerValues.get(1) + 1500);
                        seekBarBand2.setProgress(equalizerValues.get(2) + 1500);
                        seekBarBand3.setProgress(equalizerValues.get(3) + 1500);
                        seekBarBand4.setProgress(equalizerValues.get(4) + 1500);
                    } catch (Exception ignored) {
                    }
                } else {
                    Log.d(TAG, "onReceive: band value array is null");
                }
            }
        }
    };

    // Finishes the activity when the exit app broadcast arrives
    private final BroadcastReceiver exitAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        try {
            Toolbar toolbar = findViewById(R.id.toolbarEqualizer);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception ignored) {
        }

        customEqualizer = new ArrayList<>();
        storageUtil = new StorageUtil(getApplicationContext());
        ArrayList<String> equalizerValues = new ArrayList<>();
        try {
            // If the string array cannot be loaded, the spinner simply gets an empty list.
            Collections.addAll(equalizerValues, getResources().getStringArray(R.array.equalizers));
        } catch (Exception ignored) {
        }

        Spinner equalizerSpinner = findViewById(R.id.spinnerEqualizer);
        SpinnerAdapterEqualizer adapter = new SpinnerAdapterEqualizer(EqualizerActivity.this, equalizerValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        equalizerSpinner.setAdapter(adapter);
        // Restores the saved spinner position, where 0 is the custom entry, before any
        // item-selected listener is attached.
        equalizerSpinner.setSelection(storageUtil.getCurrentEqualizer());

        ArrayList<String> reverbValues = new ArrayList<>();
        Collections.addAll(reverbValues, getResources().getStringArray(R.array.preset_reverbs));
        Spinner reverbSpinner = findViewById(R.id.spinnerReverb);
        SpinnerAdapterReverb reverbAdapter = new SpinnerAdapterReverb(EqualizerActivity.this, reverbValues);
        reverbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reverbSpinner.setAdapter(reverbAdapter);
        // The stored reverb value is used directly as the spinner position.
        reverbSpinner.setSelection(storageUtil.getPresetReverbValue());

        // Listeners are attached only after both selections are restored.
        equalizerSpinner.setOnItemSelectedListener(this);
        reverbSpinner.setOnItemSelectedListener(this);

        // initialise seekBars
        seekBarBand0 = findViewById(R.id.seekBarBand0);
        seekBarBand1 = findViewById(R.id.seekBarBand1);
        seekBarBand2 = findViewById(R.id.seekBarBand2);
        seekBarBand3 = findViewById(R.id.seekBarBand3);
        seekBarBand4 = findViewById(R.id.seekBarBand4);

        SeekBar bassBar = findViewById(R.id.seekBarBass);
        SeekBar virtualizerBar = findViewById(R.id.seekBarVirtualizer);

        try {
            // The 0..3000 range puts a flat band at 1500, which matches the offset used by
            // bandValuesReceiver.
            seekBarBand0.setMax(3000);
            seekBarBand1.setMax(3000);
            seekBarBand2.setMax(3000);
            seekBarBand3.setMax(3000);
            seekBarBand4.setMax(3000);

            // Bass and virtualizer run 0..1000 and are restored before their listeners exist, so
            // the restored values are not broadcast or stored again.
            bassBar.setMax(1000);
            virtualizerBar.setMax(1000);

            // get values from storageUtil
            bassBar.setProgress(storageUtil.getBassValue());
            virtualizerBar.setProgress(storageUtil.getVirtualizerValue());
        } catch (Exception ignored) {
        }

        Switch eqSwitch = findViewById(R.id.switchToolbarEqualizer);
        // Checked state is restored before the change listener is attached at the next step, so
        // startup does not broadcast an on/off change.
        eqSwitch.setChecked(storageUtil.getEqualizerOnOff());

        try {
            // Enables or dims the controls to match the restored switch state.
            setLayout(eqSwitch.isChecked());
            if (!eqSwitch.isChecked()) {
                //default values
                seekBarBand0.setProgress(1500);
                seekBarBand1.setProgress(1500);
                seekBarBand2.setProgress(1500);
                seekBarBand3.setProgress(1500);
                seekBarBand4.setProgress(1500);
            }
        } catch (Exception ignored) {
        }

        eqSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is saved first, then the controls are updated and the toggle is
                // broadcast.
                storageUtil.setEqualizerOnOff(isChecked);
                try {
                    setLayout(isChecked);
                    sendEqualizerOnOffBroadcast();
                    // Re-sends the active equalizer after a toggle: position 0 reloads and resends
                    // the stored custom curve, while position 3, for example, sends preset 2.
                    int pos = equalizerSpinner.getSelectedItemPosition();
                    if (pos == 0) {
                        displayCustomEqualizer();
                    } else {
                        sendEqualizerBroadcast(pos - 1);
                    }
                } catch (Exception ignored) {
                }
            }
        });

        virtualizerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every progress change, including code-driven ones, since fromUser is
                // not checked; each change is both broadcast and stored.
                sendVirtualizerValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        bassBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Like the virtualizer listener, this ignores fromUser, so every bass change is
                // broadcast and stored.
                sendBassValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarBand0.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags send the curve, which keeps receiver updates and custom-curve reloads
                // from re-broadcasting.
                if (onTouch) {
                    sendCustomEqualizer();
                    // Moves the spinner to the custom entry. If that changes the selection,
                    // onItemSelected calls displayCustomEqualizer, which reads back the values
                    // just stored.
                    equalizerSpinner.setSelection(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The flag is shared by all five band sliders; it is cleared again when the drag
                // ends.
                onTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTouch = false;
            }
        });

        seekBarBand1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same handling as band 0: only drags send the curve and select the custom entry.
                if (onTouch) {
                    sendCustomEqualizer();
                    equalizerSpinner.setSelection(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTouch = false;
            }
        });

        seekBarBand2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same handling as band 0: only drags send the curve and select the custom entry.
                if (onTouch) {
                    sendCustomEqualizer();
                    equalizerSpinner.setSelection(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTouch = false;
            }
        });

        seekBarBand3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same handling as band 0: only drags send the curve and select the custom entry.
                if (onTouch) {
                    sendCustomEqualizer();
                    equalizerSpinner.setSelection(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTouch = false;
            }
        });

        seekBarBand4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same handling as band 0: only drags send the curve and select the custom entry.
                if (onTouch) {
                    sendCustomEqualizer();
                    equalizerSpinner.setSelection(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTouch = false;
            }
        });

        // Needs the band fields assigned above, since it attaches touch listeners to them.
        overrideSeekBarOnTouchOverScrollView();

        // Receivers are registered last, after the sliders they update exist.
        registerBandValuesReceiver();
        registerExitBroadcastReceiver();
    }

    private void registerBandValuesReceiver() {
        try {
            IntentFilter filter = new IntentFilter(BROADCAST_EQUALIZER_VALUES);
            registerReceiver(bandValuesReceiver, filter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // By default, the scroll will be dominant over the seek bar
    // In order to prevent it, we are overriding the on touch event
    private void overrideSeekBarOnTouchOverScrollView() {
        seekBarBand0.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down and up are handled; every other action passes straight to the slider
                // unchanged.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        // On release, interception is allowed again so the container can scroll.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // On touch down, the parent is told not to intercept, so a scrolling
                        // container cannot steal the drag.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                // Passes the event to the slider's own handler, then returns true so the event
                // counts as consumed.
                v.onTouchEvent(event);
                return true;
            }
        });

        seekBarBand1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });

        seekBarBand2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });

        seekBarBand3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });

        seekBarBand4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    // method to change layout depending on the switch state;
    private void setLayout(boolean state) {
        // Enables or disables each direct child of lnEqualizer, then the five band sliders
        // separately.
        LinearLayout ln = findViewById(R.id.lnEqualizer);
        for (int i = 0; i < ln.getChildCount(); i++) {
            View view = ln.getChildAt(i);
            view.setEnabled(state);
        }
        seekBarBand0.setEnabled(state);
        seekBarBand1.setEnabled(state);
        seekBarBand2.setEnabled(state);
        seekBarBand3.setEnabled(state);
        seekBarBand4.setEnabled(state);

        TextView bassBoost = findViewById(R.id.txBassBoost);
        TextView virtualizer = findViewById(R.id.txVirtualizer);
        TextView equalizer = findViewById(R.id.txEqualizer);
        TextView presetReverb = findViewById(R.id.txReverbEqualizer);
        Spinner equalizerSpinner = findViewById(R.id.spinnerEqualizer);
        Spinner reverbSpinner = findViewById(R.id.spinnerReverb);

        //transparency level
        float level;
        // Disabled controls are drawn at 75 percent opacity; enabled ones are fully opaque.
        if (state) {
            level = 1f;
        } else {
            level = 0.75f;
        }

        bassBoost.setAlpha(level);
        virtualizer.setAlpha(level);
        equalizerSpinner.setAlpha(level);
        reverbSpinner.setAlpha(level);
        equalizer.setAlpha(level);
        presetReverb.setAlpha(level);
    }

    /**
     * Broadcasts a preset index, already reduced by one from the spinner position by every caller.
     */
    private void sendEqualizerBroadcast(int pos) {
        Log.d(TAG, "sendEqualizerBroadcast: preset value: " + pos);
        Intent intent = new Intent("com.lorberen.musicplayer.service.BROADCAST_EQUALIZER");
        // The receiver gets the index as a short extra.
        intent.putExtra("com.lorberen.musicplayer.service.EQUALIZER_TYPE", (short) pos);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate and are unregistered here.
        unregisterBandValuesReceiver();
        unregisterExitBroadcastReceiver();
    }

    private void unregisterBandValuesReceiver() {
        try {
            // An IllegalArgumentException, such as when the receiver is not registered, is printed
            // and otherwise ignored.
            unregisterReceiver(bandValuesReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Colors the selected item's text white; a missing first child is caught and logged.
        try {
            ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Spinner spinner = (Spinner) parent;
        if (spinner.getId() == R.id.spinnerEqualizer) {
            // Position 0 is the custom curve; other positions are presets offset by one.
            if (position == 0) {
                displayCustomEqualizer();
            } else {
                sendEqualizerBroadcast(position - 1);
            }
            // Stores the spinner position, not the preset index, so onCreate can restore it with
            // setSelection.
            storageUtil.setCurrentEqualizer(position);
        } else if (spinner.getId() == R.id.spinnerReverb) {
            // The reverb position is both sent and stored as is.
            sendPresetReverbValue(position);
            storageUtil.setPresetReverbValue(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void sendCustomEqualizer() {
        // Builds a fresh five-entry list from the raw slider progress (0..3000, not shifted by
        // 1500), stores it, then broadcasts it.
        customEqualizer = new ArrayList<>();
        Intent intent = new Intent(BROADCAST_CUSTOM_EQUALIZER);
        try {
            customEqualizer.add(seekBarBand0.getProgress());
            customEqualizer.add(seekBarBand1.getProgress());
            customEqualizer.add(seekBarBand2.getProgress());
            customEqualizer.add(seekBarBand3.getProgress());
            customEqualizer.add(seekBarBand4.getProgress());
            storageUtil.setCustomEqualizer(customEqualizer);
            intent.putIntegerArrayListExtra(CUSTOM_EQUALIZER_ARRAYLIST, customEqualizer);
            // Any exception while reading, storing or sending is swallowed, so the broadcast may
            // not be sent.
            sendBroadcast(intent);
        } catch (Exception ignored) {
        }
    }

    private void displayCustomEqualizer() {
        // Expects the stored list, when not null, to have at least five entries; each one becomes
        // a slider position.
        customEqualizer = storageUtil.getCustomEqualizer();

        if (customEqualizer != null) {
            seekBarBand0.setProgress(customEqualizer.get(0));
            seekBarBand1.setProgress(customEqualizer.get(1));
            seekBarBand2.setProgress(customEqualizer.get(2));
            seekBarBand3.setProgress(customEqualizer.get(3));
            seekBarBand4.setProgress(customEqualizer.get(4));
        } else {
            // With no saved curve, preset 0 is sent instead and the sliders keep their current
            // positions.
            sendEqualizerBroadcast(0);
        }
        // Runs in both branches, so the current slider positions are always stored and broadcast
        // as the custom curve afterwards.
        sendCustomEqualizer();
    }

    /**
     * Sends the bass value in the 0..1000 range, then saves it.
     */
    private void sendBassValue(int bassValue) {
        Intent intent = new Intent(BROADCAST_BASS);
        intent.putExtra(BASE_VALUE, bassValue);
        sendBroadcast(intent);
        storageUtil.setBassValue(bassValue);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Handles the toolbar up arrow by going back and finishing the activity.
        onBackPressed();
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Sends the virtualizer value in the 0..1000 range, then saves it.
     */
    private void sendVirtualizerValue(int value) {
        Intent intent = new Intent(BROADCAST_VIRTUALIZER);
        intent.putExtra(VIRTUALIZER_VALUE, value);
        sendBroadcast(intent);
        storageUtil.setVirtualizerValue(value);
    }

    /**
     * Unlike bass and virtualizer, this does not save; onItemSelected stores the reverb value
     * itself.
     */
    private void sendPresetReverbValue(int value) {
        Intent intent = new Intent(BROADCAST_PRESET_REVERB);
        intent.putExtra(PRESET_REVERB_VALUE, value);
        sendBroadcast(intent);
    }

    private void sendEqualizerOnOffBroadcast() {
        // Carries no extra, so the on/off state is not included in this broadcast.
        sendBroadcast(new Intent(BROADCAST_EQUALIZER_ON_OFF));
    }

    private void registerExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            // Uses the exit action, which exitAppBroadcastReceiver matches before finishing.
            IntentFilter filter = new IntentFilter("com.lorberen.musicplayer.service.BROADCAST_EXIT_APP");
            registerReceiver(exitAppBroadcastReceiver, filter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterExitBroadcastReceiver() throws IllegalArgumentException {
        try {
            // An IllegalArgumentException, such as when the receiver is not registered, is printed
            // and otherwise ignored.
            unregisterReceiver(exitAppBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
