/*
 * Opens an Android AudioRecord with the smallest buffer the platform reports for the given rate,
 * channel setup and encoding; PullTransport.Default reads audioRecord in chunks of bufferSize
 * bytes.
 */
package io.dcloud.SCLE.wxapi.omrecorder;

import android.media.AudioRecord;

public class AudioSource {
    final int bufferSize;
    final AudioRecord audioRecord;

    AudioSource(int audioSource, int audioEncoding, int channelConfig, int frequency) {
        // For a setup the device can't record, getMinBufferSize gives a negative error code
        // instead of a size.
        bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfig, audioEncoding);
        audioRecord = new AudioRecord(audioSource, frequency, channelConfig, audioEncoding, bufferSize);
    }

    public static class Smart extends AudioSource {
        public Smart(int audioSource, int audioEncoding, int channelConfig, int frequency) {
            super(audioSource, audioEncoding, channelConfig, frequency);
        }
    }
}
