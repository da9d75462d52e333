/*
 * Searches YouTube channels by the text in a search field, adds each result's subscriber count,
 * and shows the results in a list; picking one fills the current-channel panel. Separately, it
 * loads one channel's title and thumbnail into detail views. Each constructor sets up one of these
 * two modes: the Views one is for searchChannel, the channel-id one for getChannel. Network calls
 * and JSON parsing run in AsyncTask background work, and view changes are posted back with
 * runOnUiThread. listChannel is filled in the background and then read by the adapter and the
 * click listener.
 */
package com.galdator.youtubeboard.youtubeapi;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galdator.youtubeboard.adapters.ChannelListAdapter;
import com.galdator.youtubeboard.util.YBImage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeApi {

    /**
     * URL-encoded once in the constructor, so later edits to the search field do not affect a
     * search on this instance.
     */
    private String channel;
    /**
     * Filled in search-result order and then given subscriber counts; the same list backs the
     * adapter, so list positions index it directly.
     */
    private ArrayList<YBChannel> listChannel = new ArrayList<YBChannel>();
    public Views views;
    /**
     * True from searchChannel until the user taps a result.
     */
    public boolean isChannelList = false;
    /**
     * Stays null until a result is tapped.
     */
    public YBChannel selectedChannel = null;
    InformationViews informationViews;
    private AppCompatActivity activity;
    String channelID;

    /**
     * Widgets supplied by the activity; the search task and click listener show, hide or fill
     * them.
     */
    public  static class Views {
        public Button btSendChannel;
        public EditText channelSearch;
        public LinearLayout layoutListChannel;
        public RadioGroup radioGroup;
        public ListView listChannel;
        public LinearLayout searchImg;
        public LinearLayout layoutMain;
        public LinearLayout llcurrentChannel;
        public ImageView channelImg;
        public TextView channelTitle, channelSubscriber;
        public LinearLayout progressSearching;
        public LinearLayout progressSend;
    }

    public static class InformationViews {
        public ImageView image;
        public LinearLayout progress;
        public TextView title;
    }

    /**
     * Subscriber count is kept as the API's raw string and formatted only for display through
     * ChannelListAdapter.convertSubscriber.
     */
    public class YBChannel {
        public String thumb;
        public String title;
        public String subscribers;
        public String id;
    }

    /**
     * Search mode: reads the search field at once, so channelSearch must already be set; channelID
     * and informationViews stay null.
     */
    public YoutubeApi(AppCompatActivity activity, Views views) {
        this.activity = activity;
        this.views = views;
        channel = generateChannelName(views.channelSearch.getText().toString());
    }

    /**
     * Detail mode for getChannel; views stays null.
     */
    public YoutubeApi(AppCompatActivity activity, String channelID, InformationViews informationViews) {
        this.activity = activity;
        this.channelID = channelID;
        this.informationViews = informationViews;
    }

    public void getChannel() {
        YoutubeApiChannelTask channel = new YoutubeApiChannelTask();
        // An AsyncTask instance can run only once, so each call creates a new one; results arrive
        // later on the UI thread.
        channel.execute();
    }

    public void searchChannel() {
        // Set before the task starts, so list mode is reported while the search is still running.
        isChannelList = true;
        YoutubeApiTask youtube = new YoutubeApiTask();
        youtube.execute();
    }
    // Encodes the search text for use as a query parameter (spaces become '+')
    public String generateChannelName(String channel) {
        try {
            // For example "a&b" becomes "a%26b", so the text cannot add its own parameters to the
            // query.
            return URLEncoder.encode(channel, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return channel;
        }
    }
    private class YoutubeApiTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String requestSearch = Http.getYoutubeApiSearch(channel);
                // Http gives null when a request fails, which ends the work as a parse failure does.
                if (requestSearch == null) throw new JSONException("No search response");
                JSONObject object = new JSONObject(requestSearch);
                JSONArray items = object.getJSONArray("items");

                // A missing key or a failed request throws JSONException, which ends both loops. The
                // UI runnable below still runs with whatever listChannel holds by then.
                for (int i = 0; i < items.length(); i++) {
                    YBChannel ybChannel = new YBChannel();
                    JSONObject objItems = items.getJSONObject(i);
                    // Each item holds id.channelId, snippet.channelTitle and
                    // snippet.thumbnails.medium.url.
                    JSONObject id = objItems.getJSONObject("id");
                    JSONObject snippet = objItems.getJSONObject("snippet");
                    JSONObject thumbnail = snippet.getJSONObject("thumbnails");
                    JSONObject medium = thumbnail.getJSONObject("medium");
                    ybChannel.id = id.getString("channelId");
                    ybChannel.title = snippet.getString("channelTitle");
                    ybChannel.thumb = medium.getString("url");
                    listChannel.add(ybChannel);
                }

                // Makes one statistics request per result, one after another, so up to seven more
                // round trips run after the search.
                for (int i = 0; i < listChannel.size(); i++) {
                    String requestStatistics = Http.getYoutubeApiStatistics(listChannel.get(i).id);
                    if (requestStatistics == null) throw new JSONException("No statistics response");
                    JSONObject objectStat = new JSONObject(requestStatistics);
                    JSONArray itemsStat = objectStat.getJSONArray("items");
                    // The request names a single id, so only the first item is read.
                    JSONObject objItemsStat = itemsStat.getJSONObject(0);
                    JSONObject statistics = objItemsStat.getJSONObject("statistics");
                    YBChannel ybChannelFull = listChannel.get(i);
                    ybChannelFull.subscribers = statistics.getString("subscriberCount");
                    listChannel.set(i, ybChannelFull);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after success or failure alike; a failure before the first add shows an empty
            // list, and a later one leaves some entries with null subscribers.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    views.progressSearching.setVisibility(View.INVISIBLE);
                    views.layoutMain.setVisibility(View.INVISIBLE);
                    views.layoutListChannel.setVisibility(View.VISIBLE);
                    ChannelListAdapter adapter = new ChannelListAdapter(activity, listChannel);
                    views.listChannel.setAdapter(adapter);
                    views.listChannel.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Positions match listChannel because the adapter was built from this
                            // same list.
                            selectedChannel = listChannel.get(position);
                            views.layoutListChannel.setVisibility(View.INVISIBLE);
                            views.layoutMain.setVisibility(View.VISIBLE);
                            YBImage ybImage = new YBImage(activity, views.channelImg, listChannel.get(position).thumb);
                            ybImage.setImageChannel();
                            views.channelTitle.setText(listChannel.get(position).title);
                            // The count may be null here if its statistics request failed.
                            views.channelSubscriber.setText(ChannelListAdapter.convertSubscriber(listChannel.get(position).subscribers));
                            views.llcurrentChannel.setVisibility(View.VISIBLE);
                            isChannelList = false;
                        }
                    });
                }
            });
            return null;
        }
    }

    /**
     * Loads title and medium thumbnail for channelID. If the request or parsing fails, both stay
     * null and are still passed to the views.
     */
    private class YoutubeApiChannelTask extends  AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            String urlThumb = null;
            // Both start null so the UI step still runs when loading fails.
            String title = null;

            try {
                String requestChannel = Http.getYoutubeApiChannelSnippet(channelID);
                if (requestChannel == null) throw new JSONException("No channel response");
                JSONObject oChannel = new JSONObject(requestChannel);
                JSONArray itemChannel = oChannel.getJSONArray("items");
                // An unknown id returns an empty items array, so this throws and leaves title and
                // urlThumb null.
                JSONObject itemSnippetChannel = itemChannel.getJSONObject(0);
                JSONObject snippet = itemSnippetChannel.getJSONObject("snippet");
                JSONObject thumbs = snippet.getJSONObject("thumbnails");
                JSONObject medium = thumbs.getJSONObject("medium");
                title = snippet.getString("title");
                urlThumb = medium.getString("url");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Copied into final locals because the anonymous Runnable can only capture effectively
            // final variables, and these two were reassigned.
            final String finalUrlThumb = urlThumb;
            final String finalTitle = title;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    YBImage image = new YBImage(activity, informationViews.image, finalUrlThumb);
                    // The progress view is hidden before the thumbnail is requested, even when
                    // finalUrlThumb is null.
                    informationViews.progress.setVisibility(View.INVISIBLE);
                    image.setImageChannel();
                    informationViews.title.setText(finalTitle);
                }
            });
            return null;
        }
    }
}
