/*
 * Home screen with four tappable tiles: Wi-Fi setup, channel setup, information and tutorial. On
 * creation it sizes each tile image from the screen height and, on Android M and later, asks for
 * both location permissions if either is missing; a refusal shows a dialog whose button closes the
 * activity. A tap swaps the tile to its hover drawable, and after 100 ms ButtonsRunnable restores
 * the normal drawable and starts the matching activity. The tutorial tile only restores its image.
 */
package com.galdator.youtubeboard.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galdator.youtubeboard.R;
import com.galdator.youtubeboard.util.Constants;
import com.galdator.youtubeboard.util.Utils;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request.
     */
    private final int   REQUEST_LOCATION = 100;

    /**
     * These views are read by the shared click listener and by ButtonsRunnable, so they must be
     * assigned before setButtons attaches the listener.
     */
    ImageView           imgWiFi;
    ImageView           imgChannel;
    ImageView           imgInformation;
    ImageView           imgTutorial;
    LinearLayout        llWiFi;
    LinearLayout        llChannel;
    LinearLayout        llInformation;
    LinearLayout        llTutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        imgWiFi =           findViewById(R.id.imgWifiConfiguration);
        imgChannel =        findViewById(R.id.imgChannelConfiguration);
        imgInformation =    findViewById(R.id.imgInformation);
        imgTutorial =       findViewById(R.id.imgTutorial);
        llWiFi =            findViewById(R.id.layoutWiFiConfiguration);
        llChannel =         findViewById(R.id.layoutChannelConfiguration);
        llInformation =     findViewById(R.id.layoutInformation);
        llTutorial =        findViewById(R.id.layoutTutorial);

        // Must run after the findViewById calls, because it reads and changes those views' layout
        // params.
        setButtons();

        // Check permissions (needed from Android M or major)
        if(Utils.hasAndroidM() && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Both permissions are requested even when only one is missing. This order (coarse,
            // then fine) is what the result handler relies on when it checks indexes 0 and 1.
            String rPermission[] = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, rPermission, REQUEST_LOCATION);
        }
        // The dimensions here are only logged; setButtons fetches its own copy.
        Utils.Dim dim = Utils.getDimensions(this);
        Log.d("YB_DEBUG", "Width: " + dim.width + "   -   Height: " + dim.height + "   -   Real Width: " + dim.realWidth + "   -   Real Height: " + dim.realHeight );
    }


    // Respond to user granting or denying permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults){
        // Only the location request code is handled, and results for any other code are ignored.
        switch(requestCode) {
            case REQUEST_LOCATION:
                // Indexes 0 and 1 follow the order of rPermission (coarse, then fine). A cancelled
                // request gives no results and counts as refused.
                if(grantResults.length < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    // Tapping the dialog's single button calls finish(), so the app does not go on
                    // to the tiles without location access.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.titleRunTime);
                    builder.setMessage(R.string.messageRunTime);
                    builder.setPositiveButton(R.string.positiveButtonRunTime, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
        }
    }


    /**
     * Each tile's height is the screen height times its prop constant, and its width is that
     * height times its scale constant, so the aspect ratio holds on any screen; for example, a
     * height of 1920 with a prop of 0.2 gives 384, and a scale of 1.5 then gives a width of 576.
     */
    private void setButtons() {
        Utils.Dim dim = Utils.getDimensions(this);

        // The params object is changed in place and set back, so the view lays itself out again
        // with the new size; lp is then reused for the next tile.
        ViewGroup.LayoutParams lp = imgWiFi.getLayoutParams();
        lp.height = Math.round(dim.height * Constants.propWiFiConfiguration);
        lp.width = Math.round(lp.height * Constants.scaleWiFiConfiguration);
        imgWiFi.setLayoutParams(lp);
        lp = imgChannel.getLayoutParams();
        lp.height = Math.round(dim.height * Constants.propChannelConfiguration);
        lp.width = Math.round(lp.height * Constants.scaleChannelConfiguration);
        imgChannel.setLayoutParams(lp);
        lp = imgInformation.getLayoutParams();
        lp.height = Math.round(dim.height * Constants.propInformation);
        lp.width = Math.round(lp.height * Constants.scaleInformation);
        imgInformation.setLayoutParams(lp);
        lp = imgTutorial.getLayoutParams();
        lp.height = Math.round(dim.height * Constants.propTutorial);
        lp.width = Math.round(lp.height * Constants.scaleTutorial);
        imgTutorial.setLayoutParams(lp);

        // All four layouts share one listener, which tells them apart by view id.
        llWiFi.setOnClickListener(buttonsOnClickListener);
        llChannel.setOnClickListener(buttonsOnClickListener);
        llInformation.setOnClickListener(buttonsOnClickListener);
        llTutorial.setOnClickListener(buttonsOnClickListener);
    }


    /**
     * Runs 100 ms after a tap. It restores the tile's normal drawable and opens the matching
     * screen.
     */
    private class ButtonsRunnable implements Runnable {

        /**
         * The id of the tapped layout, compared against each layout's id to pick the branch.
         */
        private int id;

        public ButtonsRunnable(int id) {
            this.id = id;
        }

        @Override
        public void run() {

            if(id == llWiFi.getId()) {
                imgWiFi.setImageDrawable(getResources().getDrawable(R.drawable.wificonfiguration));
                Intent i = new Intent(MainActivity.this, WifiActivity.class);
                startActivity(i);

            } else if(id == llChannel.getId()) {
                imgChannel.setImageDrawable(getResources().getDrawable(R.drawable.channelconfiguration));
                Intent i = new Intent(MainActivity.this, ChannelActivity.class);
                startActivity(i);

            } else if(id == llInformation.getId()) {
                imgInformation.setImageDrawable(getResources().getDrawable(R.drawable.information));
                Intent i = new Intent(MainActivity.this, InformationActivity.class);
                startActivity(i);

            } else if(id == llTutorial.getId()) {
                // The tutorial tile only returns to its normal image; no activity is started.
                imgTutorial.setImageDrawable(getResources().getDrawable(R.drawable.tutorial));
            }
        }
    }


    /**
     * Shows the hover drawable right away and delays the real action, so the pressed image is
     * visible before the next screen opens.
     */
    private View.OnClickListener buttonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Created inside onClick on the main thread, so the posted runnable also runs on the
            // main thread and may touch the views.
            Handler h = new Handler();
            if(id == llWiFi.getId()) {
                imgWiFi.setImageDrawable(getResources().getDrawable(R.drawable.wificonfiguration_hover));
                h.postDelayed(new ButtonsRunnable(llWiFi.getId()), 100L);
            } else if(id == llChannel.getId()) {
                imgChannel.setImageDrawable(getResources().getDrawable(R.drawable.channelconfiguration_hover));
                h.postDelayed(new ButtonsRunnable(llChannel.getId()), 100L);
            } else if(id == llInformation.getId()) {
                imgInformation.setImageDrawable(getResources().getDrawable(R.drawable.information_hover));
                h.postDelayed(new ButtonsRunnable(llInformation.getId()), 100L);
            } else if(id == llTutorial.getId()) {
                imgTutorial.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_hover));
                h.postDelayed(new ButtonsRunnable(llTutorial.getId()), 100L);
            }
        }
    };
}
