/*
 * Sends HTTPS GET requests to the YouTube Data API v3 and returns each response body as text. The
 * three request methods each add a caller-supplied value to a fixed URL prefix and open an
 * HttpsURLConnection. They read the whole body through convertInputStreamToString. A bad URL or
 * any I/O failure is logged and becomes a null return, so callers must check for null before
 * parsing. The calls block on the network, so YoutubeApi runs them inside AsyncTask background
 * work.
 */
package com.galdator.youtubeboard.youtubeapi;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class Http {
    /**
     * The prefix ends in "q=", so the caller's text becomes the query value exactly as given;
     * YoutubeApi URL-encodes it first. Results are limited to channels, at most seven, with the id
     * and snippet parts.
     */
    public static String GET_YOUTUBE_API_SEARCH = "https://www.googleapis.com/youtube/v3/search?key=YOUR_API_KEY&part=id,snippet&type=channel&maxResults=7&q=";
    /**
     * Asks only for the statistics part of the channel whose id is appended; YoutubeApi reads
     * items[0].statistics.subscriberCount from the reply.
     */
    public static String GET_YOUTUBE_API_CHANNEL = "https://www.googleapis.com/youtube/v3/channels?key=YOUR_API_KEY&part=statistics&id=";
    /**
     * Same endpoint, but asks for the snippet part, from which YoutubeApi takes the title and the
     * medium thumbnail URL.
     */
    public static String GET_YOUTUBE_API_CHANNEL_SNIPPET = "https://www.googleapis.com/youtube/v3/channels?key=YOUR_API_KEY&part=snippet&id=";

    public static String getYoutubeApiChannelSnippet(String id) {
        String httpData = null;
        try {
            URL url = new URL(GET_YOUTUBE_API_CHANNEL_SNIPPET + id);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // GET is already HttpURLConnection's default method; this call only states it.
            urlConnection.setRequestMethod("GET");
            // getInputStream sends the request; an HTTP error status such as 403 or 404 throws an
            // IOException here, so the method returns null instead of the error body.
            InputStream inStream = new BufferedInputStream(urlConnection.getInputStream());
            httpData = convertInputStreamToString(inStream);
            inStream.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.d("YDEBUG", "MalformedURLExeption: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("YDEBUG", "IOException: " + e.getMessage());
        }
        // Null means the request failed; otherwise it is the full JSON body.
        return httpData;
    }

    /**
     * Runs a channel search for already-encoded text.
     */
    public static String getYoutubeApiSearch(String channel) {
        String httpData = null;
        try{
            URL url = new URL(GET_YOUTUBE_API_SEARCH + channel);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream inStream = new BufferedInputStream(urlConnection.getInputStream());
            httpData = convertInputStreamToString(inStream);
            inStream.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.d("YDEBUG", "MalformedURLExeption: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("YDEBUG", "IOException: " + e.getMessage());
        }
        return httpData;
    }

    /**
     * Fetches statistics for one channel id.
     */
    public static String getYoutubeApiStatistics(String channelID) {
        String httpData = null;
        try {
            URL url = new URL(GET_YOUTUBE_API_CHANNEL + channelID);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream inStream = new BufferedInputStream(urlConnection.getInputStream());
            httpData = convertInputStreamToString(inStream);
            inStream.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.d("YDEBUG", "MalformedURLExeption: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("YDEBUG", "IOException: " + e.getMessage());
        }
        return httpData;
    }

    public static String convertInputStreamToString(InputStream inStream) {
        // InputStreamReader without a charset decodes with the platform default, which is UTF-8 on
        // Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        StringBuilder sbuilder = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                // readLine strips "\n" and "\r\n" terminators, and each line gets "\n" added back,
                // so the body ends with a newline; JSON parsing ignores this whitespace.
                sbuilder.append(line).append('\n');
            }
        } catch (IOException e) {
            // A read error part-way through returns the text read so far, which then usually fails
            // JSON parsing in the caller.
            e.printStackTrace();
        }

        return sbuilder.toString();
    }
}
