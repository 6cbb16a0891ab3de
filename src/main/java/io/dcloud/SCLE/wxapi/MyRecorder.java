/*
 * Bridges a web page to the device microphone: it records audio, turns the recording into a WAV
 * file, optionally uploads it for scoring, and plays saved recordings back. startRecorder first
 * probes the microphone, then builds a recorder that writes a new timestamped file under /SCLE and
 * starts it. stopRecorder or stopSAudio later stops that recorder, converts the file next to it
 * with a .wav ending and, in the scored case, uploads it on a background thread and reports
 * results through callbacks. The fields recorder, timestamp, pWebview, CallBackID and mediaPlayer
 * carry state between these separate calls, so a start call must come before a stop call.
 */
package io.dcloud.SCLE.wxapi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import io.dcloud.SCLE.wxapi.bejson_gen_beans.com.besjon.pojo.JsonRootBean;
import io.dcloud.SCLE.wxapi.bejson_gen_beans.com.besjon.pojo.Result;
import io.dcloud.SCLE.wxapi.omrecorder.AudioChunk;
import io.dcloud.SCLE.wxapi.omrecorder.AudioSource;
import io.dcloud.SCLE.wxapi.omrecorder.ConvertPCMtoMP3;
import io.dcloud.SCLE.wxapi.omrecorder.OmRecorder;
import io.dcloud.SCLE.wxapi.omrecorder.PullTransport;
import io.dcloud.SCLE.wxapi.omrecorder.Recorder;
import io.dcloud.SCLE.wxapi.omrecorder.okhttpTest2;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Every method that takes (IWebview, JSONArray) answers the page with a JSUtil-wrapped "true" or
 * "false"; later results go back through callbacks keyed by the id at array index 0.
 */
public class MyRecorder extends StandardFeature {

    private static final String TAG = "MyRecorder";
    IWebview pWebview;
    String CallBackID;
    Context context;
    /**
     * Holds the current recording's file name; file() replaces it with "<yyyyMMddHHmmssSSS>.pcm",
     * and both stop methods read it to locate the recording.
     */
    String timestamp = "0.pcm";
    Recorder recorder;
    Activity activity;
    boolean audioType = true;

    /**
     * Built once from the initial "0.pcm" name; both stop methods overwrite it with
     * getPath(timestamp) before using it.
     */
    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SCLE/" + timestamp;

    //评分服务器接口
    String url = "http://api.example:80/api/core/music/comparison";


    /**
     * One player is shared by startPlay and stopPlay; it becomes null after release or after a
     * failure, so both methods check for null first.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();

    //开始录音
    public String startRecorder(IWebview pWebview, JSONArray array) {

        // The folder must exist before file() places the new recording inside /SCLE.
        createFileFolder();
        this.pWebview = pWebview;
        this.CallBackID = array.optString(0);
        String result;

        activity = pWebview.getActivity();
        context = pWebview.getContext();

        // The probe opens and closes its own AudioRecord; only when it reached the recording state
        // is the real recorder built. setupRecorder must run before startRecording because it
        // assigns recorder and a fresh timestamp.
        if (isHasAudioRecordPermission(pWebview.getContext())) {    //判断有无权限
            setupRecorder();
            result = "true";
            deleteFile();       //清除文件,没有文件可以删除，并不会报错
            recorder.startRecording();
        } else {
            // Nothing is recorded on this path, so the page must call again after the user answers
            // the prompt.
            requestAllPower();
            result = "false";
        }

        return JSUtil.wrapJsVar(result);
    }

    public void requestAllPower() {

        System.out.println(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED);

        // Asks only when not yet granted, with request code 1; the user's answer is not handled in
        // this class.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.RECORD_AUDIO},//这个数组中存放的是所有需要申请的权限
                    1);
        }
    }


    //停止录音，转码并上传评分
    public String stopRecorder(IWebview fwebview, JSONArray array) {

        Log.d(TAG, "停止录音");

        Log.d(TAG, path);

        // Array layout: index 0 is the callback id; indexes 1 to 11 are the score parameters
        // passed in the same order to fileUpload.
        pWebview = fwebview;
        CallBackID = array.optString(0);

        String music = array.optString(1);
        String musicType = array.optString(2);
        String speed = array.optString(3);
        String flag = array.optString(4);
        String type = array.optString(5);
        String molecule = array.optString(6);
        String denominator = array.optString(7);
        String speedNote = array.optString(8);
        String startTime = array.optString(9);
        String passPercent = array.optString(10);
        String chord = array.optString(11);



        System.out.println("musicType="+musicType);

        // A JSON null at index 2 reaches here as the text "null" from optString; that case only
        // stops the recorder, with no conversion or upload.
        if (    //没有乐谱的情况
            musicType == null || musicType.equals("null")){
            if (recorder!=null){
                recorder.stopRecording();
                recorder = null;
                return JSUtil.wrapJsVar("true");
            }

        }else {
            //有乐谱的情况

            if (recorder == null) return JSUtil.wrapJsVar("false");
            // Stopping first finishes the recording file before it is converted.
            recorder.stopRecording();
            //文件的地址
            path = getPath(timestamp);
            //获取转码后的WAV地址
            String wavPath = path.replaceAll(".pcm", ".wav");
            //转码实例
            ConvertPCMtoMP3 convertPCMtoMP3 = ConvertPCMtoMP3.getInstance();

            //获取转码后的WAV时长
            int duration = 0;
            // Conversion and the duration probe share one try block, so any failure leaves
            // duration at 0 and recordTime at 0.0, yet the upload still runs; for example, 5230 ms
            // gives 5.23 seconds.
            try {
                //进行转码操作
                convertPCMtoMP3.convertAudioFiles(path, wavPath);

                // A throwaway player reads only the length in milliseconds and is released at
                // once, leaving the shared mediaPlayer untouched.
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(wavPath);
                player.prepare();
                duration = player.getDuration();
                player.release();

            } catch (Exception e) {
                System.out.println("获取时常出错了！");
                e.printStackTrace();
            }
            //获取录音时长

            double recordTime = duration / 1000.0;


            //在后台线程上传并回调结果
            Runnable runnable = new Runnable() {
                // Runs off the calling thread so the network upload does not block the bridge
                // call; each result is a separate "label@value" callback on the same id, with
                // keep-callback set so the page can receive several.
                @Override
                public void run() {

                    // The file name is sent before the upload starts, so the page learns it even
                    // if the upload fails.
                    JSUtil.execCallback(fwebview, CallBackID, "文件名@" + timestamp, JSUtil.OK, true);

                    //上传录音文件及乐谱参数
                    JsonRootBean mJsonRootBean = okhttpTest2.fileUpload(wavPath, music, musicType, speed, flag, url, type, molecule, denominator, speedNote, startTime, passPercent, chord);

                    System.out.println("mJsonRootBean=" + mJsonRootBean);
                    // A null reply counts as a failed upload: only a status message is sent and no
                    // score.
                    if (mJsonRootBean == null) {
                        //上传失败返回 上传状态
                        JSUtil.execCallback(fwebview, CallBackID, "上传状态@上传文件失败", JSUtil.OK, true);
                        return;
                    }

                    int code = mJsonRootBean.getCode();
                    // With no data or an empty result list, a score of 0 is sent first, then the
                    // server's code as the status.
                    if (
                            mJsonRootBean.getData() == null ||
                                    mJsonRootBean.getData().getResult().size() <= 0) {
                        System.out.println("无数据" + code);

                        JSUtil.execCallback(fwebview, CallBackID, "返回成绩@0", JSUtil.OK, true);
                        JSUtil.execCallback(fwebview, CallBackID, "上传状态@" + code, JSUtil.OK, true);
                        return;
                    }


                    // This local shadows the startTime parameter; it is the first result's start
                    // time and is sent as the last callback.
                    double startTime = mJsonRootBean.getData().getResult().get(0).getStartTime();


                    List<Result> result = mJsonRootBean.getData().getResult();
                    double score = mJsonRootBean.getData().getScore();

                    System.out.println("result=" + result);

                    List<Result> results = new ArrayList<>(result.size());
                    for (Result data : result) {
                        results.add(data);
                    }
                    System.out.println("results=" + results);

                    //日志打印results
                    Log.d(TAG, "results：" + results);

                    // The list's text without brackets, for example "[a, b]" becomes "a, b"; every
                    // bracket is removed, including any inside a Result's own text.
                    String temp = results.toString().replace("[", "").replace("]", "");
                    System.out.println("temp=" + temp);

                    //返回成绩         错误部分      所有结构对象  返回时长   开始第一句的时间
                    JSUtil.execCallback(fwebview, CallBackID, "返回成绩@" + score, JSUtil.OK, true);
                    JSUtil.execCallback(fwebview, CallBackID, "返回结果@"+temp, JSUtil.OK, true);
                    JSUtil.execCallback(fwebview, CallBackID, "返回对象@" + mJsonRootBean, JSUtil.OK, true);
                    JSUtil.execCallback(fwebview, CallBackID, "返回时长@" + recordTime, JSUtil.OK, true);
                    JSUtil.execCallback(fwebview, CallBackID, "第一时长@" + startTime, JSUtil.OK, true);
                }
            };
            //线程开始
            new Thread(runnable).start();

            //清空录音对象
            recorder = null;
        }





        // Also reached when no score was given and recorder was already null.
        return JSUtil.wrapJsVar("true");

    }

    //开始播放
    public String startPlay(IWebview pWebview, JSONArray array) {

        // The name is expected to be the value sent earlier in the "文件名@" callback; its .pcm
        // ending is swapped for the converted .wav.
        String fileName = array.optString(0);

        Log.d(TAG, "开始播放");

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SCLE/" + fileName;

        File file = new File(path.replaceAll(".pcm", ".wav"));

        Log.d(TAG, "文件路径：" + file.getAbsolutePath());

        if (!file.exists() || file.length() <= 0) {
            return JSUtil.wrapJsVar("false");
        }

        // Acts as a toggle: if something is playing, this call stops and releases it; otherwise it
        // loads the file and starts. After an I/O or state error the player is dropped and rebuilt
        // next time, and the page still gets "true".
        try {
            if (mediaPlayer != null
                    && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;     //清空播放对象
            } else {
                System.out.println("audioType2=" + mediaPlayer);
                if (mediaPlayer == null)
                    mediaPlayer = new MediaPlayer();
                else mediaPlayer.reset();
                mediaPlayer.setDataSource(file.getAbsolutePath());
                mediaPlayer.prepare();
                mediaPlayer.start();
            }

        } catch (IOException e) {
            mediaPlayer = null;
            e.printStackTrace();
        } catch (IllegalStateException e) {
            mediaPlayer = null;
            e.printStackTrace();
        }
        return JSUtil.wrapJsVar("true");
    }

    //结束播放
    public String stopPlay(IWebview pWebview, JSONArray array) {
        System.out.println("停止播放");
        // Returns "false" when nothing is playing, including after playback has ended on its own.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } else {
            return JSUtil.wrapJsVar("false");
        }
        return JSUtil.wrapJsVar("true");
    }


    //创建源文件夹
    public void createFileFolder() {

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SCLE");

        if (!file.exists()) {
            file.mkdirs();
        }
        System.out.println("创建了文件夹");
    }

    //删除文件
    public void deleteFile() {
        // These are fixed names at the storage root, not the timestamped recordings under /SCLE.
        File f1 = new File(Environment.getExternalStorageDirectory(), "lty" + ".pcm");
        if (f1.exists()) {
            f1.delete();
        }

        File f2 = new File(Environment.getExternalStorageDirectory(), "lty" + ".wav");
        if (f2.exists()) {
            f2.delete();
        }
    }

    private AudioSource mic() {
        // Mono 16-bit PCM at 44100 Hz from the microphone.
        return new AudioSource.Smart(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 44100);
    }

    public static String getTimestamp() {
        // Millisecond resolution, 17 digits, so each new recording normally gets a new name.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    private String getPath(String fileName) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/SCLE/" + fileName;
    }

    @NonNull
    private File file() {

        // Side effect: the stop methods read this new timestamp, so they work on whichever
        // recording setupRecorder last created.
        timestamp = getTimestamp() + ".pcm";

        File file = new File(Environment.getExternalStorageDirectory() + "/SCLE/", timestamp);

        // An existing file with that name is replaced by an empty one; otherwise no file is
        // created here.
        if (file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }


    private void setupRecorder() {
        recorder = OmRecorder.wav(
                new PullTransport.Default(mic(), new PullTransport.OnAudioChunkPulledListener() {
                    @Override
                    public void onAudioChunkPulled(AudioChunk audioChunk) {

                    }
                }), file());
    }

    /**
     * Judges permission by trying to record with a stereo probe; a failed start throws
     * IllegalStateException, which is caught, so the state check below decides the result. The
     * probe is released in both cases before the real recorder opens the microphone.
     */
    public static Boolean isHasAudioRecordPermission(Context context) {

        //创建录音对象：MIC（麦克风） 44100采样率 CHANNEL_IN_STEREO立体声 ENCODING_PCM_16BIT

        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            //开始录音
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        //系统录音状态
        System.out.println("audioRecord.getRecordingState()=" + audioRecord.getRecordingState());
        System.out.println(" AudioRecord.RECORDSTATE_RECORDING=" + AudioRecord.RECORDSTATE_RECORDING);
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {     //未能开始录音，视为无权限
            audioRecord.release();
            return false;
        }
        audioRecord.stop();
        audioRecord.release();
        return true;
    }

    /**
     * Same stop and conversion as the scored branch of stopRecorder, but without upload, duration
     * or callbacks; recorder is cleared before conversion, so a second call returns "false".
     */
    public String stopSAudio(IWebview pWebview, JSONArray array) {

        Log.d(TAG, "停止录音");

        this.pWebview = pWebview;
        this.CallBackID = array.optString(0);

        if (recorder == null) return JSUtil.wrapJsVar("false");
        recorder.stopRecording();
        recorder = null;
        //文件的地址
        path = getPath(timestamp);
        //获取转码后的WAV地址
        String wavPath = path.replaceAll(".pcm", ".wav");
        //转码实例
        ConvertPCMtoMP3 convertPCMtoMP3 = ConvertPCMtoMP3.getInstance();

        try {
            //进行转码操作
            convertPCMtoMP3.convertAudioFiles(path, wavPath);

            // The converted file is only opened, prepared and released; its duration is not read.
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(wavPath);
            player.prepare();
            player.release();
        } catch (Exception e) {
            System.out.println("获取时常出错了！");
            e.printStackTrace();
        }

        return JSUtil.wrapJsVar("true");
    }
}
