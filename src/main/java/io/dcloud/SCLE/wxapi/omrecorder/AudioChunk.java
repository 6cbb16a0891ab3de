/*
 * A buffer from one read and the count of its bytes that hold audio.
 */
package io.dcloud.SCLE.wxapi.omrecorder;

public class AudioChunk {
    final byte[] bytes;
    final int length;

    AudioChunk(byte[] bytes, int length) {
        this.bytes = bytes;
        this.length = length;
    }
}
