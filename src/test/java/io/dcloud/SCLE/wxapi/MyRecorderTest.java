/*
 * Tests MyRecorder's page actions under Robolectric, with Phone.Microphone producing a 440 Hz tone
 * in place of the microphone and ScoringServer answering uploads on a loopback port. Each test
 * gets a new activity, a webview whose evalJS queues every script sent to the page, a tone with no
 * silence, and a URL pointing at its own server, which is stopped afterwards. Recording tests wait
 * for the PCM file to grow to enough samples, then check the quoted return strings, the callback
 * messages in order and the files left behind.
 */
package io.dcloud.SCLE.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Config registers Phone.Microphone as the AudioRecord shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Microphone.class)
public class MyRecorderTest {

    /**
     * Callbacks can arrive from other threads; the tests wait on them with poll's timeout.
     */
    private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
    private Activity activity;
    private IWebview webview;
    private HttpServer server;
    /**
     * JUnit makes a new instance for each test, so each test starts with a new recorder.
     */
    private final MyRecorder recorder = new MyRecorder();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webview = new IWebview() {
            public Activity getActivity() { return activity; }
            public Context getContext() { return activity; }
            public void evalJS(String js) { callbacks.add(js); }
        };
        // Lets MediaPlayer prepare the recorded WAVs by giving each a duration.
        Phone.mediaPlayer();
        // An empty range from 0 to 0 leaves no second silent, so every window sounds.
        Phone.Microphone.silentFrom = Phone.Microphone.silentTo = 0;
        // Port 0 lets the system pick a free port, which the URL reads back.
        server = ScoringServer.start(0);
        recorder.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/core/music/comparison";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static JSONArray args(String... values) {
        return new JSONArray(Arrays.asList(values));
    }

    private File record(double seconds) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Answers come back as JSON-quoted strings, hence the quotes inside the expected value.
        assertEquals("\"true\"", recorder.startRecorder(webview, args("cb")));
        File pcm = new File(Environment.getExternalStorageDirectory(), "SCLE/" + recorder.timestamp);
        // 88200 bytes make a second of 44100 Hz 16-bit mono, so 0.3 s waits for 26460 bytes; the
        // loop gives up after ten seconds and the assertion below then fails.
        for (long end = System.currentTimeMillis() + 10000; pcm.length() < seconds * 88200 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(pcm.length() >= seconds * 88200);
        return pcm;
    }

    private String nextCallback() throws Exception {
        String js = callbacks.poll(10, TimeUnit.SECONDS);
        assertNotNull(js);
        // Cuts "callback(" and the last ")" and wraps the rest in brackets, so
        // callback("cb","返回成绩@0",1,true) becomes ["cb","返回成绩@0",1,true], and index 1 is the
        // message.
        return new JSONArray("[" + js.substring("callback(".length(), js.length() - 1) + "]").getString(1);
    }

    @Test
    public void recordsWhenPermittedAndStopsWithoutSheetMusic() throws Exception {
        File pcm = record(0.3);
        // Empty sheet music with the text "null" as flag stops the recording without scoring.
        assertEquals("\"true\"", recorder.stopRecorder(webview, args("cb", "", "null")));
        long length = pcm.length();
        // No callback within 400 ms means no upload, and an unchanged length means no more audio
        // was written.
        assertNull(callbacks.poll(400, TimeUnit.MILLISECONDS));
        assertEquals(length, pcm.length());
        // Once stopped, a further stop is refused.
        assertEquals("\"false\"", recorder.stopSAudio(webview, args("cb")));
    }

    @Test
    public void asksForTheMicrophoneWithoutPermission() throws Exception {
        assertEquals("\"false\"", recorder.startRecorder(webview, args("cb")));
        // Without permission the plug-in asks for the microphone and reports false.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("\"false\"", recorder.stopRecorder(webview, args("cb", "", "1")));
        assertEquals("\"false\"", recorder.stopSAudio(webview, args("cb")));
    }

    @Test
    public void stopSAudioKeepsTheRecordingAsWav() throws Exception {
        File pcm = record(0.3);
        assertEquals("\"true\"", recorder.stopSAudio(webview, args("cb")));
        byte[] wav = Files.readAllBytes(new File(pcm.getParent(), pcm.getName().replace(".pcm", ".wav")).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // Offsets 22, 24, 34 and 40 hold the channel count, sample rate, bits per sample and data
        // size of the standard 44-byte header.
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(pcm.length(), header.getInt(40));
        // The WAV is the header plus every PCM byte.
        assertEquals(pcm.length() + 44, wav.length);
    }

    @Test
    public void playsAndStopsTheRecording() throws Exception {
        record(0.2);
        recorder.stopSAudio(webview, args("cb"));
        JSONArray name = args(recorder.timestamp);
        // A name with no recording behind it and a stop with nothing playing are both refused.
        assertEquals("\"false\"", recorder.startPlay(webview, args("missing.pcm")));
        assertEquals("\"false\"", recorder.stopPlay(webview, args()));
        assertEquals("\"true\"", recorder.startPlay(webview, name));
        assertTrue(recorder.mediaPlayer.isPlaying());
        // Makes the shadow treat calls in a wrong player state as a device would, so the restart
        // below is checked against those rules.
        shadowOf(recorder.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The recording lasts a few tenths of a second, so a second of the main looper plays it to
        // its end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Starting again after playback has finished plays once more.
        recorder.startPlay(webview, name);
        assertTrue(recorder.mediaPlayer.isPlaying());
        assertEquals("\"true\"", recorder.stopPlay(webview, args()));
        assertNull(recorder.mediaPlayer);
        assertEquals("\"true\"", recorder.startPlay(webview, name));
        assertTrue(recorder.mediaPlayer.isPlaying());
        assertEquals("\"true\"", recorder.startPlay(webview, name));
        // startPlay while playing stops playback and leaves no player, while still answering true.
        assertNull(recorder.mediaPlayer);
    }

    @Test
    public void scoresARecordingWithASilentStretch() throws Exception {
        // Silence from 0.5 to 0.8 s fills exactly the three tenth-second windows starting at 0.5,
        // 0.6 and 0.7 s.
        Phone.Microphone.silentFrom = 0.5;
        Phone.Microphone.silentTo = 0.8;
        File pcm = record(1.0);
        assertEquals("\"true\"", recorder.stopRecorder(webview, args("cb", "1-2-3", "1")));
        // The server splits the samples (bytes / 2) into windows of 4410 and counts a partial last
        // one; 88200 bytes give 44100 samples, 10 windows and a score of 100 × 7 / 10 = 70.0.
        long windows = (pcm.length() / 2 + 4409) / 4410;
        double score = 100.0 * (windows - 3) / windows;
        String results = "{\"startTime\":0.5}, {\"startTime\":0.6}, {\"startTime\":0.7}";
        assertEquals("文件名@" + pcm.getName(), nextCallback());
        assertEquals("返回成绩@" + score, nextCallback());
        assertEquals("返回结果@" + results, nextCallback());
        // The whole answer comes back as Gson writes it, without the spaces used in results.
        assertEquals("返回对象@{\"code\":200,\"data\":{\"score\":" + score + ",\"result\":[" + results.replace(", ", ",") + "]}}", nextCallback());
        // Whole milliseconds turned into seconds: 88200 bytes give 1000 ms, so "1.0".
        assertEquals("返回时长@" + pcm.length() * 1000 / 88200 / 1000.0, nextCallback());
        // The first silent window's start time.
        assertEquals("第一时长@0.5", nextCallback());
    }

    @Test
    public void scoresZeroWhenTheAnswerHasNoResult() throws Exception {
        File pcm = record(0.3);
        recorder.stopRecorder(webview, args("cb", "1-2-3", "1"));
        assertEquals("文件名@" + pcm.getName(), nextCallback());
        assertEquals("返回成绩@0", nextCallback());
        assertEquals("上传状态@200", nextCallback());
    }

    @Test
    public void reportsAFailedUpload() throws Exception {
        // With the server stopped the upload cannot connect.
        server.stop(0);
        record(0.2);
        recorder.stopRecorder(webview, args("cb", "1-2-3", "1"));
        // Skips the file-name message that comes first.
        nextCallback();
        assertEquals("上传状态@上传文件失败", nextCallback());
    }
}
