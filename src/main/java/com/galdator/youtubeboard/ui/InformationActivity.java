/*
 * Reuses the channel screen's layout and view wiring to find a board whose information is shown.
 * The panels are bundled into a YBChannel.YBChannelViews and passed to a YBChannel built with an
 * extra true argument, and getYBDevices runs once at creation. The only differences from the
 * channel screen are the action bar title and that argument.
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

public class InformationActivity extends AppCompatActivity {

    ListView listView;
    Button buttonSearch;
    LinearLayout llListView, searchAgain, progressSearching, progressConnecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);

        getSupportActionBar().setTitle(R.string.boardInformation);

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

        // Declared final so that the click listener below can capture it.
        final YBChannel ybChannel = new YBChannel(InformationActivity.this, ybChannelViews, true);
        ybChannel.getYBDevices();

        // Follows the same retry flow as at creation: the "no board" panel is swapped for the
        // searching progress, then the one YBChannel above searches again.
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
