/*
 * Shows the details of one board that arrive as Intent extras: the Wi-Fi name, the MAC address,
 * the update interval and a channel ID. The text fields are filled at once, and the progress
 * layout is made visible. The channel image, title and progress views are then given to YoutubeApi
 * together with the channel ID, and getChannel is called to fill in the channel details.
 */
package com.galdator.youtubeboard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdator.youtubeboard.R;
import com.galdator.youtubeboard.youtubeapi.YoutubeApi;

public class InformationShowActivity extends AppCompatActivity {

    private String          infoWifiName;
    private String          infoChannelID;
    private int             infoUpdateTime;
    private byte[]          infoMAC;

    private TextView        wifiName;
    private ImageView       channelImage;
    private TextView        channelTitle;
    private TextView        updateTime;
    private TextView        mac;
    private LinearLayout    progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informationshow);
        getSupportActionBar().setTitle(R.string.boardInformation);
        Intent i = getIntent();
        infoWifiName = i.getStringExtra("wifiName");
        infoChannelID = i.getStringExtra("channelID");
        // A missing extra defaults to 0, which the switch below shows as the real-time label.
        infoUpdateTime = i.getIntExtra("updateTime", 0);
        // The MAC extra must hold at least six bytes, because the format call below reads indexes
        // 0 to 5.
        infoMAC = i.getByteArrayExtra("mac");

        wifiName = findViewById(R.id.informationWiFiName);
        channelImage = findViewById(R.id.informationChannelImg);
        channelTitle = findViewById(R.id.informationChannelTitle);
        updateTime = findViewById(R.id.informationUpdateTime);
        mac = findViewById(R.id.informationMAC);
        progress = findViewById(R.id.informationProgress);

        progress.setVisibility(View.VISIBLE);

        wifiName.setText(infoWifiName);
        // Bytes print from index 5 down to 0, with no zero padding, and a negative byte prints as
        // unsigned; for example {1,2,3,4,5,10} gives "A-5-4-3-2-1".
        mac.setText(String.format("%X-%X-%X-%X-%X-%X", infoMAC[5], infoMAC[4], infoMAC[3], infoMAC[2], infoMAC[1], infoMAC[0]));
        String supdateTime = "";
        // Codes 0 to 7 each select an interval label; any other value leaves the text empty.
        switch(infoUpdateTime) {
            case 0:
                supdateTime = getResources().getString(R.string.realTime);
                break;

            case 1:
                supdateTime = getResources().getString(R.string.sec30);
                break;

            case 2:
                supdateTime = getResources().getString(R.string.min1);
                break;

            case 3:
                supdateTime = getResources().getString(R.string.min2);
                break;

            case 4:
                supdateTime = getResources().getString(R.string.min5);
                break;

            case 5:
                supdateTime = getResources().getString(R.string.min10);
                break;

            case 6:
                supdateTime = getResources().getString(R.string.min15);
                break;

            case 7:
                supdateTime = getResources().getString(R.string.min30);
                break;
        }
        updateTime.setText(supdateTime);

        // The views bundle is how YoutubeApi reaches the image, title and progress views it fills
        // for this screen.
        YoutubeApi.InformationViews views = new YoutubeApi.InformationViews();
        views.image = channelImage;
        views.title = channelTitle;
        views.progress = progress;

        YoutubeApi youtubeApi = new YoutubeApi(this, infoChannelID, views);
        youtubeApi.getChannel();

    }

}
