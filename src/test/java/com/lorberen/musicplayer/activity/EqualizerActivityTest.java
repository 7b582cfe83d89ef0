/*
 * Opens the equalizer from the now-playing menu of a PlaybackRig and checks that each control
 * changes the service's effect objects and the stored settings. The device shadows give an
 * equalizer of 5 bands from -1500 to 1500 mB with 10 presets, and SessionLink lets the
 * controller's play reach the service. The steps build on each other: switch on, choose a preset,
 * drag a band, then set bass, virtualizer and reverb.
 */
package com.lorberen.musicplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.lorberen.musicplayer.DeviceAudioEffects;
import com.lorberen.musicplayer.PlaybackRig;
import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.SessionLink;
import com.lorberen.musicplayer.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionLink.class, DeviceAudioEffects.Eq.class, DeviceAudioEffects.Bass.class,
        DeviceAudioEffects.Virt.class})
public class EqualizerActivityTest {

    @Test
    public void effectsReachTheServiceAndAreStored() {
        PlaybackRig rig = new PlaybackRig();
        shadowOf(rig.openNowPlaying()).clickMenuItem(R.id.menu_item_equalizer_now_playing);
        EqualizerActivity screen = PlaybackRig.follow();
        ((Switch) screen.findViewById(R.id.switchToolbarEqualizer)).setChecked(true);
        TestHost.idle();
        // Switching on re-applies the stored preset while nothing plays.
        assertEquals("play a song to feel audio effect", ShadowToast.getTextOfLatestToast());
        assertTrue(rig.storage.getEqualizerOnOff());
        Equalizer equalizer = ReflectionHelpers.getField(rig.service, "equalizer");
        assertTrue(equalizer.getEnabled());

        Spinner presets = screen.findViewById(R.id.spinnerEqualizer);
        // The spinner lists Custom ahead of the device presets, so it has 1 + 10 = 11 entries.
        assertEquals(1 + equalizer.getNumberOfPresets(), presets.getCount());
        rig.controls().play();
        presets.setSelection(4);
        TestHost.idle();
        // Spinner position 4 is device preset 4 - 1 = 3, since position 0 is Custom; storage keeps
        // the spinner position.
        assertEquals(3, equalizer.getCurrentPreset());
        assertEquals(4, rig.storage.getCurrentEqualizer());

        SeekBar band0 = screen.findViewById(R.id.seekBarBand0);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(band0).getOnSeekBarChangeListener();
        // Wraps setProgress in the touch callbacks of a real drag, so the listener handles it as
        // the user's change.
        drag.onStartTrackingTouch(band0);
        band0.setProgress(1200);
        drag.onStopTrackingTouch(band0);
        TestHost.idle();
        // Moving a band switches the stored choice to Custom (0). Progress is the level plus 1500,
        // so 1200 becomes -300 mB, and the untouched bands stay at 1500, which is 0 mB.
        assertEquals(0, rig.storage.getCurrentEqualizer());
        assertEquals(Arrays.asList(1200, 1500, 1500, 1500, 1500), rig.storage.getCustomEqualizer());
        assertEquals(-300, equalizer.getBandLevel((short) 0));

        ((SeekBar) screen.findViewById(R.id.seekBarBass)).setProgress(400);
        ((SeekBar) screen.findViewById(R.id.seekBarVirtualizer)).setProgress(600);
        ((Spinner) screen.findViewById(R.id.spinnerReverb)).setSelection(3);
        TestHost.idle();
        // Bass and virtualizer strengths match the bar progress one to one, and the reverb preset
        // matches the spinner position.
        assertEquals(400, ((BassBoost) ReflectionHelpers.getField(rig.service, "bassBoost")).getRoundedStrength());
        assertEquals(600, ((Virtualizer) ReflectionHelpers.getField(rig.service, "virtualizer")).getRoundedStrength());
        assertEquals(3, ((PresetReverb) ReflectionHelpers.getField(rig.service, "presetReverb")).getPreset());
        assertEquals(Arrays.asList(400, 600, 3), Arrays.asList(rig.storage.getBassValue(),
                rig.storage.getVirtualizerValue(), rig.storage.getPresetReverbValue()));
    }
}
