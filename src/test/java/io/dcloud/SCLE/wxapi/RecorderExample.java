/*
 * Runs MyRecorder's page actions once in sequence under Robolectric and prints each answer and
 * every script sent to the page instead of asserting. A latch counts down for each script, so
 * playback begins once six scoring messages have arrived, or after ten seconds. A second recording
 * is then made and kept as a WAV without scoring.
 */
package io.dcloud.SCLE.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.common.DHInterface.IWebview;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

//the start: plays the engine's part and runs every action once, as a page would
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Microphone.class)
public class RecorderExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Phone.mediaPlayer();
        Phone.Microphone.silentFrom = 0.6;
        Phone.Microphone.silentTo = 0.9;
        HttpServer server = ScoringServer.start(0);
        // Six is the number of messages a scored recording with silence sends to the page.
        CountDownLatch scored = new CountDownLatch(6);
        IWebview webview = new IWebview() {
            public Activity getActivity() { return activity; }
            public Context getContext() { return activity; }
            public void evalJS(String js) { System.out.println("page gets " + js); scored.countDown(); }
        };
        MyRecorder plugin = new MyRecorder();
        plugin.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/core/music/comparison";

        JSONArray cb = new JSONArray("['cb']");
        System.out.println("startRecorder: " + plugin.startRecorder(webview, cb));
        // About 1.5 s is about 15 tenth-second windows, of which the three starting at 0.6, 0.7
        // and 0.8 s are silent, for a score near 80.
        Thread.sleep(1500);
        System.out.println("stopRecorder: " + plugin.stopRecorder(webview, new JSONArray("['cb','1-2-3','1','60']")));
        // await returns false on timeout, and the result is ignored, so the run goes on either
        // way.
        scored.await(10, TimeUnit.SECONDS);
        // The page names the recording by the timestamp the plug-in keeps.
        System.out.println("startPlay: " + plugin.startPlay(webview, new JSONArray("['" + plugin.timestamp + "']")));
        System.out.println("stopPlay: " + plugin.stopPlay(webview, new JSONArray()));
        // A second recording with the same callback, kept by stopSAudio rather than scored.
        System.out.println("startRecorder: " + plugin.startRecorder(webview, cb));
        Thread.sleep(500);
        System.out.println("stopSAudio: " + plugin.stopSAudio(webview, cb));
        server.stop(0);
    }
}
