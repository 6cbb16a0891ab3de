/*
 * Starts a recording and later stops it.
 */
package io.dcloud.SCLE.wxapi.omrecorder;

public interface Recorder {
    void startRecording();

    void stopRecording();
}
