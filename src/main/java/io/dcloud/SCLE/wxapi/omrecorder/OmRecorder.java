/*
 * Builds a Recorder around a PullTransport: starting opens the target file and hands the stream to
 * the transport, which fills it from its own thread. Stopping halts the transport first and only
 * then closes the file, so stopRecording must follow startRecording.
 */
package io.dcloud.SCLE.wxapi.omrecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OmRecorder {

    //writes the pulled 16-bit samples to file as raw PCM; ConvertPCMtoMP3 makes the WAV of it
    public static Recorder wav(PullTransport transport, File file) {
        return new Recorder() {
            private OutputStream out;

            @Override
            public void startRecording() {
                try {
                    // FileOutputStream creates the file or empties an existing one; buffering cuts
                    // the number of writes per chunk.
                    out = new BufferedOutputStream(new FileOutputStream(file));
                } catch (IOException e) {
                    // startRecording declares no checked exception, so a failed open is rethrown
                    // unchecked and the transport never starts.
                    throw new IllegalStateException(e);
                }
                transport.start(out);
            }

            @Override
            public void stopRecording() {
                // stop joins the reading thread, so no write can reach the stream after it is
                // closed.
                transport.stop();
                try {
                    // Closing flushes what the buffer still holds; until then the file may be
                    // shorter than the audio read.
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
