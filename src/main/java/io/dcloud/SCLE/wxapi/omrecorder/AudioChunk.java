package io.dcloud.SCLE.wxapi.omrecorder;

//one read of the microphone: its first length bytes
public class AudioChunk {
    final byte[] bytes;
    final int length;

    AudioChunk(byte[] bytes, int length) {
        this.bytes = bytes;
        this.length = length;
    }
}
