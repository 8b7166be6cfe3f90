/*
 * Stand-in for the audio output device under Robolectric, whose own AudioTrack shadow drops float
 * PCM writes (so that a static track never gets its data and play() throws). This shadow accepts
 * them and keeps the last track and buffer written, as the device would hold them.
 * robolectric.properties gives it to every Robolectric run.
 */
package org.ixsaro.wavesound;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

@Implements(AudioTrack.class)
public class ShadowFloatAudioTrack extends ShadowAudioTrack {
    static volatile AudioTrack lastTrack;
    static volatile float[] lastWritten;

    @RealObject
    private AudioTrack realTrack;

    @Implementation
    protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats, int format, boolean isBlocking) {
        lastTrack = realTrack;
        lastWritten = Arrays.copyOfRange(audioData, offsetInFloats, offsetInFloats + sizeInFloats);
        return sizeInFloats;
    }
}
