/*
 * Finds boards by polling Wi-Fi scan results every 500 ms, for about ten seconds from timeScan.
 * When boards appear, it shows them in a list. If none appear within that time, it shows a
 * no-board message. Tapping a list item passes that board, the access-point list from the same
 * poll and the identification progress layout to ybWifi.ybIdentification. The search button resets
 * the timer and polls again, while the scanning itself is paused and resumed with the activity
 * lifecycle.
 */
package com.galdator.youtubeboard.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galdator.youtubeboard.R;
import com.galdator.youtubeboard.adapters.WiFiConfigListAdapter;
import com.galdator.youtubeboard.ybnetwork.YBWifi;

import java.util.ArrayList;

public class WifiActivity extends AppCompatActivity {

    /**
     * Network names captured in the same poll as ybList, and passed along with the chosen board.
     */
    ArrayList<String>               apList;


    LinearLayout                    llNoYb, llProgress, llProgressId, llYBList;
    Button                          btSearch;

    ListView                        ybListView;
    YBWifi                          ybWifi;
    ArrayList<YBWifi.YBInfo>        ybList;
    WiFiConfigListAdapter           adapter;

    /**
     * Start time of the current search; the ten-second limit in ybScan is measured from this.
     */
    long                            timeScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        getSupportActionBar().setTitle(R.string.wifiConfig);
        llNoYb = findViewById(R.id.layoutNoYBMessage);
        llProgress = findViewById(R.id.layoutProgressScan);
        llProgressId = findViewById(R.id.layoutProgressId);
        llYBList = findViewById(R.id.layoutYBList);

        btSearch = findViewById(R.id.btSearch);

        ybListView = findViewById(R.id.ybListView);
        ybWifi = new YBWifi(this);
        // The scan starts before the first poll, so results can arrive during the 500 ms wait.
        ybWifi.wifiStartScan();

        ybScan();
        // Setting this after ybScan() is fine, because the poll reads it only when it runs 500 ms
        // later.
        timeScan = System.currentTimeMillis();

        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the earlier no-board message, shows progress again and restarts the
                // ten-second window.
                llNoYb.setVisibility(View.INVISIBLE);
                llProgress.setVisibility(View.VISIBLE);
                timeScan = System.currentTimeMillis();
                ybScan();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ybWifi.wifiResumeScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ybWifi.wifiPauseScan();
    }

    /**
     * Each call posts one poll 500 ms later. An empty result inside the window posts the next one,
     * so a search with no boards makes about 20 polls before giving up.
     */
    private void ybScan() {

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                ybList = ybWifi.getWifiYB();
                apList = ybWifi.getWifiNetworks();
                long cTime = System.currentTimeMillis();
                // Finding any board ends the polling, because no further ybScan() is posted on
                // this branch.
                if(ybList.size() > 0) {
                    // YB Boards found
                    llProgress.setVisibility(View.INVISIBLE);
                    llYBList.setVisibility(View.VISIBLE);
                    for(int i = 0; i < ybList.size(); i++) {
                        Log.d("YB_DEBUG", "SSID: " + ybList.get(i).SSID + "   -   BSSID: " + ybList.get(i).BSSID );
                    }
                    // A new adapter is built from the current ybList on each successful poll.
                    adapter = new WiFiConfigListAdapter(WifiActivity.this, ybList);
                    ybListView.setAdapter(adapter);
                    ybListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Log.d("YB_DEBUG", "Item selected: " + position);
                            llProgressId.setVisibility(View.VISIBLE);
                            // The position indexes the list shown, which a later search may
                            // replace in ybList.
                            ybWifi.ybIdentification((YBWifi.YBInfo) parent.getItemAtPosition(position), apList, llProgressId);
                        }
                    });

                } else if(ybList.size() == 0 && (cTime - timeScan) > 10000L) {
                    // No YB Boards found
                    llProgress.setVisibility(View.INVISIBLE);
                    llNoYb.setVisibility(View.VISIBLE);
                } else if(ybList.size() == 0 && (cTime - timeScan) <= 10000L) {
                    // Still within ten seconds of timeScan, so another poll is scheduled instead
                    // of showing the no-board message.
                    ybScan();
                }
            }
        }, 500L);
    }
}
