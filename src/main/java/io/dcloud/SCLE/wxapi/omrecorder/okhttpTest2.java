/*
 * Sends a WAV recording and its sheet-music settings to the scoring server as a multipart form and
 * parses the JSON answer into JsonRootBean. One OkHttpClient is shared by all calls, and each call
 * blocks the calling thread until the answer arrives or fails.
 */
package io.dcloud.SCLE.wxapi.omrecorder;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.dcloud.SCLE.wxapi.bejson_gen_beans.com.besjon.pojo.JsonRootBean;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class okhttpTest2 {

    /**
     * One client for every upload, so connections and threads are shared between calls.
     */
    private static final OkHttpClient client = new OkHttpClient();

    //posts the WAV as part "file" with the sheet-music fields; the scoring server's answer, or null when it fails
    public static JsonRootBean fileUpload(String wavPath, String music, String musicType, String speed, String flag, String url, String type,
                                          String molecule, String denominator, String speedNote, String startTime, String passPercent, String chord) {
        File file = new File(wavPath);
        // Every text field is sent as given; a null argument makes the builder throw here, outside
        // the try below. The file is read only while the request is sent, so a missing file fails
        // inside the try.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get("audio/wav")))
                .addFormDataPart("music", music).addFormDataPart("musicType", musicType)
                .addFormDataPart("speed", speed).addFormDataPart("flag", flag).addFormDataPart("type", type)
                .addFormDataPart("molecule", molecule).addFormDataPart("denominator", denominator)
                .addFormDataPart("speedNote", speedNote).addFormDataPart("startTime", startTime)
                .addFormDataPart("passPercent", passPercent).addFormDataPart("chord", chord).build();
        // The body is parsed whatever the HTTP status is.
        try (Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            // An empty body makes Gson return null, and malformed JSON throws JsonSyntaxException,
            // a JsonParseException caught below.
            return new Gson().fromJson(response.body().string(), JsonRootBean.class);
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            // A network failure and an unreadable answer both give null, so callers can't tell
            // them apart.
            return null;
        }
    }
}
