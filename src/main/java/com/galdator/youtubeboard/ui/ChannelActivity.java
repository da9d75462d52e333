/*
 * Lets the user pick a board for channel setup. The layout's list, progress and "search again"
 * panels are bundled into a YBChannel.YBChannelViews and handed to a YBChannel, which then drives
 * what those views show. getYBDevices is called once at creation, and again from the retry button.
 */
package com.galdator.youtubeboard.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galdator.youtubeboard.R;
import com.galdator.youtubeboard.ybnetwork.YBChannel;

public class ChannelActivity extends AppCompatActivity {
    
    ListView listView;
    Button buttonSearch;
    LinearLayout llListView, searchAgain, progressSearching, progressConnecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        
        getSupportActionBar().setTitle(R.string.channelConfig);

        listView = findViewById(R.id.channelConfigList);
        llListView = findViewById(R.id.channelConfigLayoutList);
        searchAgain = findViewById(R.id.channelConfigLayoutNoYoutubeBoard);
        progressSearching = findViewById(R.id.channelConfigLayoutProgressSearching);
        progressConnecting = findViewById(R.id.channelConfigLayoutProgressConnecting);
        buttonSearch = findViewById(R.id.channelConfigButtonSearchAgain);

        YBChannel.YBChannelViews ybChannelViews = new YBChannel.YBChannelViews();
        ybChannelViews.listView = listView;
        ybChannelViews.llListView = llListView;
        ybChannelViews.searchAgain = searchAgain;
        ybChannelViews.progressSearching = progressSearching;
        ybChannelViews.progressConnecting = progressConnecting;

        final YBChannel ybChannel = new YBChannel(ChannelActivity.this, ybChannelViews);
        ybChannel.getYBDevices();

        // Retrying hides the "no board" panel and shows the searching progress before calling
        // getYBDevices again, so repeated presses reuse the one YBChannel built above.
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAgain.setVisibility(View.INVISIBLE);
                progressSearching.setVisibility(View.VISIBLE);

                ybChannel.getYBDevices();
            }
        });

    }

}
