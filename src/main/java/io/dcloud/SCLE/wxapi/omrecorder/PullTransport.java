/*
 * Moves audio from an AudioSource to an output stream. start begins recording and launches one
 * thread that reads a buffer, hands it to the listener and writes it out; stop ends that loop,
 * waits for the thread and then stops and releases the AudioRecord. Because stop releases the
 * recorder, each instance supports one start followed by one stop.
 */
package io.dcloud.SCLE.wxapi.omrecorder;

import java.io.IOException;
import java.io.OutputStream;

public interface PullTransport {

    void start(OutputStream out);

    void stop();

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    //reads the source on a background thread until stopped, hands each read to the listener and writes it out
    class Default implements PullTransport {
        private final AudioSource source;
        private final OnAudioChunkPulledListener listener;
        /**
         * Volatile so the reading thread sees stop's write between reads.
         */
        private volatile boolean pulling;
        /**
         * Set by start; stop joins it.
         */
        private Thread thread;

        public Default(AudioSource source, OnAudioChunkPulledListener listener) {
            this.source = source;
            this.listener = listener;
        }

        @Override
        public void start(OutputStream out) {
            source.audioRecord.startRecording();
            pulling = true;
            thread = new Thread(() -> {
                // One buffer is reused for every read, so each chunk's bytes are overwritten by
                // the next read once the listener returns.
                byte[] buffer = new byte[source.bufferSize];
                try {
                    // The flag is checked only between reads, so stop waits for a read in
                    // progress, at most about one buffer's duration.
                    while (pulling) {
                        int read = source.audioRecord.read(buffer, 0, buffer.length);
                        // A negative count is an AudioRecord error code and ends the thread; a
                        // read of 0 bytes just loops again.
                        if (read < 0) break;
                        AudioChunk chunk = new AudioChunk(buffer, read);
                        // The listener runs on the reading thread, before the chunk is written.
                        listener.onAudioChunkPulled(chunk);
                        out.write(chunk.bytes, 0, chunk.length);
                    }
                } catch (IOException e) {
                    // A failed write ends the loop while pulling stays true; the AudioRecord keeps
                    // running until stop is called.
                    e.printStackTrace();
                }
            });
            thread.start();
        }

        @Override
        public void stop() {
            pulling = false;
            try {
                // Joining before stop and release keeps the thread from reading a released
                // recorder.
                thread.join();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller; the recorder is stopped and released
                // either way.
                Thread.currentThread().interrupt();
            }
            source.audioRecord.stop();
            source.audioRecord.release();
        }
    }
}
