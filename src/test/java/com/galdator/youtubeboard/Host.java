package com.galdator.youtubeboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdator.youtubeboard.util.Constants;
import com.galdator.youtubeboard.youtubeapi.Http;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import stubs.BoardStandIn;
import stubs.YoutubeApiStandIn;

/** Test helpers: boards on this machine's loopback addresses, and waiting on the app's threads. */
final class Host {

    static final byte[] MAC = {0x5C, (byte) 0xCF, 0x7F, 0x0A, 0x0B, 0x0C};
    static final String MAC_TEXT = "C-B-A-7F-CF-5C";

    private Host() {
    }

    /** Points Constants.YBPORT at a free port and starts a board stand-in there on the address. */
    static BoardStandIn board(String address) throws IOException {
        if (Constants.YBPORT == 80) {
            try (ServerSocket probe = new ServerSocket(0)) {
                Constants.YBPORT = probe.getLocalPort();
            }
        }
        return new BoardStandIn(address, Constants.YBPORT, MAC);
    }

    /** Starts the YouTube Data API stand-in and points the app's requests at it. */
    static YoutubeApiStandIn api() throws Exception {
        YoutubeApiStandIn api = new YoutubeApiStandIn(0, "stubs/channels.tsv",
                System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        UnaryOperator<String> toStandIn = url -> url.replaceFirst("^https://[^/]+", api.base());
        Http.GET_YOUTUBE_API_SEARCH = toStandIn.apply(Http.GET_YOUTUBE_API_SEARCH);
        Http.GET_YOUTUBE_API_CHANNEL = toStandIn.apply(Http.GET_YOUTUBE_API_CHANNEL);
        Http.GET_YOUTUBE_API_CHANNEL_SNIPPET = toStandIn.apply(Http.GET_YOUTUBE_API_CHANNEL_SNIPPET);
        return api;
    }

    /** Little-endian, as Formatter.formatIpAddress reads it. */
    static int ip(int a, int b, int c, int d) {
        return a | b << 8 | c << 16 | d << 24;
    }

    /**
     * Runs the main looper 100 ms of its clock at a time, while the app's background threads work
     * in real time, until the condition holds (15 s at most).
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
