package io.dcloud.SCLE.wxapi.omrecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ConvertPCMtoMP3 {

    //what MyRecorder's microphone records: 44100 Hz, mono, 16-bit
    private static final int RATE = 44100, CHANNELS = 1, BITS = 16;
    private static final ConvertPCMtoMP3 instance = new ConvertPCMtoMP3();

    public static ConvertPCMtoMP3 getInstance() {
        return instance;
    }

    //writes the PCM samples at pcmPath as a RIFF/WAVE file at wavPath
    public void convertAudioFiles(String pcmPath, String wavPath) throws IOException {
        File pcm = new File(pcmPath);
        int length = (int) pcm.length(), blockAlign = CHANNELS * BITS / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) CHANNELS).putInt(RATE).putInt(RATE * blockAlign)
                .putShort((short) blockAlign).putShort((short) BITS)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(length);
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new BufferedOutputStream(new FileOutputStream(wavPath))) {
            out.write(header.array());
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
