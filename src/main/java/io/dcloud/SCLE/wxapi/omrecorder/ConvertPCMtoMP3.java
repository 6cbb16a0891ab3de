/*
 * Turns a raw PCM recording into a WAV file by writing a 44-byte header and then copying the
 * samples unchanged. One shared instance serves every caller.
 */
package io.dcloud.SCLE.wxapi.omrecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConvertPCMtoMP3 {

    private static final ConvertPCMtoMP3 instance = new ConvertPCMtoMP3();

    public static ConvertPCMtoMP3 getInstance() {
        return instance;
    }

    //writes the PCM that MyRecorder records (44100 Hz, mono, 16-bit) as a RIFF/WAVE file
    public void convertAudioFiles(String pcmPath, String wavPath) throws IOException {
        int length = (int) new File(pcmPath).length();
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the samples.
        // The fields are format 1 (PCM), 1 channel, 44100 Hz, 88200 bytes a second (44100 × 2), 2
        // bytes per frame, 16 bits. For 0.3 s, 26460 bytes, RIFF size is 26496.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + length)
                .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(length);
        // A missing PCM file has length 0 and makes the input open throw, before the WAV file is
        // created.
        try (InputStream in = new FileInputStream(pcmPath); OutputStream out = new FileOutputStream(wavPath)) {
            // array() returns all 44 bytes of the backing array, whatever the buffer's position
            // is.
            out.write(header.array());
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
