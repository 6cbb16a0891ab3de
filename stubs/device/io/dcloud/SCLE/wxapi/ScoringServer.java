// Stand-in for the scoring server at MyRecorder.url: scores the uploaded WAV (16-bit mono) by tenths of a second,
// the percent with sound, and a result for each silent one.
package io.dcloud.SCLE.wxapi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ScoringServer {

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/core/music/comparison", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            int riff = new String(request, StandardCharsets.ISO_8859_1).indexOf("RIFF");
            byte[] bytes = score(ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN), riff).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String score(ByteBuffer wav, int riff) {
        int rate = wav.getInt(riff + 24), samples = wav.getInt(riff + 40) / 2;
        int window = rate / 10, windows = 0, sounding = 0;
        StringBuilder result = new StringBuilder();
        for (int start = 0; start < samples; start += window, windows++) {
            int loudest = 0;
            for (int i = start; i < Math.min(start + window, samples); i++) {
                loudest = Math.max(loudest, Math.abs(wav.getShort(riff + 44 + 2 * i)));
            }
            if (loudest > 1000) {
                sounding++;
            } else {
                result.append(result.length() > 0 ? "," : "").append("{\"startTime\":").append(windows / 10.0).append('}');
            }
        }
        return "{\"code\":200,\"data\":{\"score\":" + 100.0 * sounding / windows + ",\"result\":[" + result + "]}}";
    }
}
