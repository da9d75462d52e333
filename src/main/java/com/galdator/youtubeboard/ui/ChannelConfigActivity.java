/*
 * Configures a board whose address comes from the "ip" intent extra, in two modes. In channel mode
 * the user searches through YoutubeApi, which gets a YoutubeApi.Views bundle of this screen's
 * widgets, then picks an update interval and sends the chosen channel through a new YBChannel. In
 * button mode, opened from the menu, a second YBChannel (buttonConfig) connects, and
 * buttonConfigRunnable polls every 100 ms, sending the brightness and color recorded by the seek
 * bar and color listeners. buttonConfigRunning keeps the polling loop alive, and onBackPressed and
 * onStop both clear it. The listeners and the loop all run on the main thread, so the shared int
 * fields need no locking.
 */
package com.galdator.youtubeboard.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdator.youtubeboard.R;
import com.galdator.youtubeboard.ybnetwork.YBChannel;
import com.galdator.youtubeboard.youtubeapi.YoutubeApi;

public class ChannelConfigActivity extends AppCompatActivity {

    private LinearLayout layoutMain;

    private EditText channelSearch;

    private LinearLayout searchImg;

    private LinearLayout llcurrentChannel;
    private ImageView channelImg;
    private TextView channelTitle;
    private TextView channelSubscriber;

    private RadioGroup radioGroup;

    private LinearLayout layoutListChannel;
    private ListView listChannel;
    private Button btSendChannel;

    private LinearLayout progressSearching;
    private LinearLayout progressSend;
    private ScrollView syoutubeButtonConfig;
    private LinearLayout progressButtonConfig;

    private YoutubeApi.Views views;

    /**
     * Stays null until the first search; each search replaces it with a fresh YoutubeApi, so a
     * channel picked in an earlier search is not the one sent.
     */
    private YoutubeApi youtubeApi = null;

    private String ip;

    private boolean isChannelList = false;
    
    /**
     * Built once in onCreate for button mode, while a separate YBChannel is created for every
     * channel send.
     */
    YBChannel buttonConfig;
    private TextView percentText;

    YBChannel ybChannel;

    private SeekBar brightness;

    private LinearLayout ybc0;

    private View ybc1, ybc2, ybc3, ybc4, ybc5, ybc6, ybc7, ybc8, ybc9, ybc10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channelconfig);

        getSupportActionBar().setTitle(R.string.channelConfig);

        // Passed unchanged to both YBChannel constructors as the board address.
        ip = getIntent().getStringExtra("ip");

        layoutMain = findViewById(R.id.channelConfigLayoutMain);

        channelSearch = findViewById(R.id.channelConfigSearch);
        searchImg = findViewById(R.id.channelConfigImgSearchButton);

        llcurrentChannel = findViewById(R.id.channelConfigllCurrentChannel);
        channelImg = findViewById(R.id.channelConfigChannelImg);
        channelTitle = findViewById(R.id.channelConfigChannelTitle);
        channelSubscriber = findViewById(R.id.channelConfigChannelSub);

        radioGroup = findViewById(R.id.channelConfigRadioGroup);

        layoutListChannel = findViewById(R.id.channelConfigLayoutListChannels);
        listChannel = findViewById(R.id.channelConfigListViewChannel);

        btSendChannel = findViewById(R.id.channelConfigButtonSendChannel);

        progressSearching = findViewById(R.id.channelConfigProgressSearchingChannel);
        progressSend = findViewById(R.id.channelConfigProgressChannelConfiguration);
        syoutubeButtonConfig = findViewById(R.id.scrollYoutubeButtonConfig);
        progressButtonConfig = findViewById(R.id.channelConfigProgressButtonConfiguration);
        
        percentText = findViewById(R.id.percentBrightnessText);

        brightness = findViewById(R.id.brightness);

        ybc0 = findViewById(R.id.buttonColor0);
        ybc1 = findViewById(R.id.buttonColor1);
        ybc2 = findViewById(R.id.buttonColor2);
        ybc3 = findViewById(R.id.buttonColor3);
        ybc4 = findViewById(R.id.buttonColor4);
        ybc5 = findViewById(R.id.buttonColor5);
        ybc6 = findViewById(R.id.buttonColor6);
        ybc7 = findViewById(R.id.buttonColor7);
        ybc8 = findViewById(R.id.buttonColor8);
        ybc9 = findViewById(R.id.buttonColor9);
        ybc10 = findViewById(R.id.buttonColor10);

        // YoutubeApi reads the search text through this holder and updates the result, list and
        // progress views through it; it is filled once and shared by every YoutubeApi created
        // below.
        views = new YoutubeApi.Views();
        views.layoutMain = layoutMain;
        views.channelSearch = channelSearch;
        views.searchImg = searchImg;
        views.llcurrentChannel = llcurrentChannel;
        views.channelImg = channelImg;
        views.channelTitle = channelTitle;
        views.channelSubscriber = channelSubscriber;
        views.radioGroup = radioGroup;
        views.layoutListChannel = layoutListChannel;
        views.listChannel = listChannel;
        views.btSendChannel = btSendChannel;
        views.progressSearching = progressSearching;
        views.progressSend = progressSend;

        searchImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("YDEBUG", "Pesquisando canal: " + channelSearch.getText().toString());

                // getCurrentFocus() is null when no view has focus, and its window token is needed
                // to hide the keyboard, so the check avoids a NullPointerException.
                if(getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                progressSearching.setVisibility(View.VISIBLE);

                youtubeApi = new YoutubeApi(ChannelConfigActivity.this, views);
                youtubeApi.searchChannel();
            }
        });

        btSendChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // A finished search and a chosen channel are both required; otherwise the user is
                // asked to choose one and nothing is sent.
                if(youtubeApi != null && youtubeApi.selectedChannel != null) {

                    int updateTime = 0;

                    int id = youtubeApi.views.radioGroup.getCheckedRadioButtonId();

                    // Maps the checked interval to an index from 0 to 7, for example the 2-minute
                    // button gives 3. With no match, including nothing checked (id -1), the index
                    // stays 0, the same as real time.
                    switch (id) {
                        case R.id.channelConfigRadioRealTime:
                            updateTime = 0;

                            break;
                        case R.id.channelConfigRadio30sec:
                            updateTime = 1;
                            
                            break;
                        case R.id.channelConfigRadio1min:
                            updateTime = 2;
                            
                            break;
                        case R.id.channelConfigRadio2min:
                            updateTime = 3;
                            
                            break;
                        case R.id.channelConfigRadio5min:
                            updateTime = 4;
                            
                            break;
                        case R.id.channelConfigRadio10min:
                            updateTime = 5;
                            
                            break;
                        case R.id.channelConfigRadio15min:
                            updateTime = 6;
                            
                            break;
                        case R.id.channelConfigRadio30min:
                            updateTime = 7;
                            
                            break;
                        default:
                            break;
                    }
                    
                    Log.d("YBDEBUG", "Enviando configurações do canal...");
                    
                    progressSend.setVisibility(View.VISIBLE);

                    // Each send builds a new YBChannel from the address, the interval index and
                    // the YoutubeApi that holds the chosen channel.
                    ybChannel = new YBChannel(ChannelConfigActivity.this, ip, updateTime, youtubeApi);
                    ybChannel.channelConfiguration();

                }
                else
                {
                    Toast.makeText(ChannelConfigActivity.this, R.string.chooseChannel, Toast.LENGTH_LONG).show();
                }

            }
        });

        // Created up front so that onStop, onBackPressed and the menu can read buttonConfigRunning
        // without a null check.
        buttonConfig = new YBChannel(this, ip, layoutMain, syoutubeButtonConfig, progressButtonConfig);
        
        setButtonColors();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // The flag is cleared first so that the next tick of buttonConfigRunnable stops re-posting
        // itself; then the connection is closed.
        buttonConfig.buttonConfigRunning = false;
        
        buttonConfig.buttonConfigDesconnect();
    }

    @Override
    public void onBackPressed() {

        // Back leaves the innermost open mode first: button mode, then the channel result list,
        // and only then the screen itself.
        if(this.buttonConfig.buttonConfigRunning) {
            syoutubeButtonConfig.setVisibility(View.INVISIBLE);
            layoutMain.setVisibility(View.VISIBLE);
            
            // Leaving button mode sends the last chosen brightness and color once more, with a
            // final argument of 1 instead of the 0 the polling loop uses, then clears the flag so
            // the loop ends.
            this.buttonConfig.buttonConfigSend(lastBrightness, lastColor, 1);

            this.buttonConfig.buttonConfigRunning = false;

            Toast.makeText(this, R.string.buttonConfigured, Toast.LENGTH_LONG).show();

        }  else if(this.youtubeApi != null && this.youtubeApi.isChannelList) {
            // Closes the search results and the searching progress and returns to the main layout.
            progressSearching.setVisibility(View.INVISIBLE);
            layoutListChannel.setVisibility(View.INVISIBLE);
            layoutMain.setVisibility(View.VISIBLE);
            this.youtubeApi.isChannelList = false;
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_channel_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Ignored while button mode is already running, so a second press cannot open another
        // connection or start a second polling loop.
        if (id == R.id.buttonConfig && !buttonConfig.buttonConfigRunning) {
            progressButtonConfig.setVisibility(View.VISIBLE);

            Log.d("TEST_CONFIG", "Youtube button config is pressed...");
            
            buttonConfig.buttonConfigConnection();

            // Each session starts at 100%. lastBrightness is set directly because the seek bar
            // listener may not be attached yet when setProgress runs.
            lastBrightness = 100;
            percentText.setText("100%");
            brightness.setProgress(100);

            brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only records the value; buttonConfigRunnable picks it up on its next tick.
                    lastBrightness = progress;
                    percentText.setText(progress + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            
            // The 1 ms delay starts the loop almost at once, and the Handler binds to the main
            // thread's looper because this code runs on it.
            Handler handler = new Handler();
            handler.postDelayed(buttonConfigRunnable, 1);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the listeners and buttonConfigRunnable: the last* fields hold the user's latest
     * choice, the cur* fields the values last sent, and confSend counts repeat sends since the
     * last change.
     */
    int confSend = 0, curColor = 0, lastColor = 0, curBrightness = 0, lastBrightness = 0;

    View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Each color view id maps to its index from 0 to 10, and an unknown id keeps the
            // previous color. Nothing is sent here; the polling loop sends it.
            switch (v.getId()) {
                case R.id.buttonColor0:
                    lastColor = 0;
                    break;
                case R.id.buttonColor1:
                    lastColor = 1;
                    break;
                case R.id.buttonColor2:
                    lastColor = 2;
                    break;
                case R.id.buttonColor3:
                    lastColor = 3;
                    break;
                case R.id.buttonColor4:
                    lastColor = 4;
                    break;
                case R.id.buttonColor5:
                    lastColor = 5;
                    break;
                case R.id.buttonColor6:
                    lastColor = 6;
                    break;
                case R.id.buttonColor7:
                    lastColor = 7;
                    break;
                case R.id.buttonColor8:
                    lastColor = 8;
                    break;
                case R.id.buttonColor9:
                    lastColor = 9;
                    break;
                case R.id.buttonColor10:
                    lastColor = 10;
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Must run after the ybc views are looked up, since every one of them gets the same shared
     * listener.
     */
    private void setButtonColors() {
        ybc0.setOnClickListener(colorClickListener);
        ybc1.setOnClickListener(colorClickListener);
        ybc2.setOnClickListener(colorClickListener);
        ybc3.setOnClickListener(colorClickListener);
        ybc4.setOnClickListener(colorClickListener);
        ybc5.setOnClickListener(colorClickListener);
        ybc6.setOnClickListener(colorClickListener);
        ybc7.setOnClickListener(colorClickListener);
        ybc8.setOnClickListener(colorClickListener);
        ybc9.setOnClickListener(colorClickListener);
        ybc10.setOnClickListener(colorClickListener);
    }

    // Sends changed settings at once, then repeats them up to three times as confirmation
    Runnable buttonConfigRunnable = new Runnable() {

        @Override
        public void run() {

            // When the flag is false the method returns without re-posting, and that is what ends
            // the loop.
            if(buttonConfig.buttonConfigRunning) {

                // Example: if brightness moves from 100 to 60, this tick sends 60 and resets
                // confSend. The next three ticks resend 60 as confSend goes from 1 to 3, and later
                // ticks send nothing until the next change. The first tick of a first session
                // always sends, because curBrightness starts at 0 while lastBrightness is 100.
                if(curBrightness != lastBrightness || curColor != lastColor) {
                    confSend = 0;
                    curBrightness = lastBrightness;
                    curColor = lastColor;

                    Log.d("YBDEBUG", "Brightness: " + curBrightness);
                    buttonConfig.buttonConfigSend(curBrightness, curColor, 0);
                } else {

                    if (confSend < 3) {
                        confSend++;
                        
                        Log.d("YBDEBUG", "Confirmation send brightness: " + curBrightness);
                        
                        buttonConfig.buttonConfigSend(curBrightness, curColor, 0);
                    }
                }

                // The loop re-posts itself every 100 ms, so brightness and color changes reach the
                // board at most about ten times a second.
                Handler handler = new Handler();
                handler.postDelayed(buttonConfigRunnable, 100);
            }

        }
    };

}
