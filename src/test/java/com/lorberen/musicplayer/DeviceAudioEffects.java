package com.lorberen.musicplayer;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * The device's audio effects as the stock software ones report them: an equalizer of 5 bands
 * from -1500 to 1500 mB with 10 presets, bass boost and virtualizer with strength support.
 * Robolectric's own report no presets, no level range and no strength support.
 * Use with @Config(shadows = {DeviceAudioEffects.Eq.class, DeviceAudioEffects.Bass.class,
 * DeviceAudioEffects.Virt.class}).
 */
public final class DeviceAudioEffects {
    /** The names the equalizers array lists after Custom, in preset order. */
    public static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk",
            "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};

    private DeviceAudioEffects() {
    }

    @Implements(Equalizer.class)
    public static class Eq extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            ByteBuffer param = parameter.duplicate().order(ByteOrder.nativeOrder());
            int key = param.getInt(0);
            int arg = param.limit() > 4 ? param.getInt(4) : 0;
            switch (key) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                            AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
                case Equalizer.PARAM_BAND_LEVEL:
                case Equalizer.PARAM_CURRENT_PRESET:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) PRESETS.length)));
                case Equalizer.PARAM_GET_PRESET_NAME:
                    return Optional.of(ByteBuffer.wrap(PRESETS[arg].getBytes(StandardCharsets.ISO_8859_1)));
                default:
                    return super.getDefaultParameter(parameter);
            }
        }
    }

    @Implements(BassBoost.class)
    public static class Bass extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            return strengthSupported(parameter);
        }
    }

    @Implements(Virtualizer.class)
    public static class Virt extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            return strengthSupported(parameter);
        }
    }

    private static Optional<ByteBuffer> strengthSupported(ByteBuffer parameter) {
        // PARAM_STRENGTH_SUPPORTED (0) is read as an int; 1 = supported.
        return parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == 0 ? Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(1))) : Optional.empty();
    }
}
