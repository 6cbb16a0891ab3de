// Stand-ins for the phone's microphone and media player under Robolectric.
package io.dcloud.SCLE.wxapi;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class Phone {

    static final int RATE = 44100;

    //the media player gives a WAV (44100 Hz, mono, 16-bit) the duration of its samples
    static void mediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
                (int) ((new File((String) ReflectionHelpers.getField(ds, "dataSource")).length() - 44) * 1000 / (RATE * 2)), 0));
    }

    //replaces Robolectric's AudioRecord: a 440 Hz tone at a real one's pace, silent from silentFrom to silentTo seconds
    @Implements(AudioRecord.class)
    public static class Microphone {
        static volatile double silentFrom, silentTo;
        private long position;

        /**
         * A device's minimum depends on its hardware; this gives a tenth of a second, 8820 bytes
         * at 44100 Hz mono 16-bit.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
            return sampleRateInHz / 10 * channelCount * 2;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED ? AudioRecord.SUCCESS : AudioRecord.ERROR;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            try {
                Thread.sleep(sizeInBytes * 1000L / (RATE * 2));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (int i = 0; i + 1 < sizeInBytes; i += 2, position++) {
                double seconds = (double) position / RATE;
                short sample = seconds >= silentFrom && seconds < silentTo ? 0 : (short) (8000 * Math.sin(2 * Math.PI * 440 * seconds));
                audioData[offsetInBytes + i] = (byte) sample;
                audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
            }
            return sizeInBytes / 2 * 2;
        }
    }
}
