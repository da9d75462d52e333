/*
 * Form for sending a chosen network name and password to one board. The board's SSID and BSSID,
 * the list of access-point names and the board MAC come from Intent extras; the names fill the
 * spinner and the MAC is shown as text. A checkbox switches the password field between hidden and
 * plain input. OK shows the progress layout and runs a YBWifiConfigTask with the board info, the
 * selected name and the typed password.
 */
package com.galdator.youtubeboard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdator.youtubeboard.R;
import com.galdator.youtubeboard.ybnetwork.YBWifi;
import com.galdator.youtubeboard.ybnetwork.YBWifiConfigTask;

import java.util.ArrayList;

public class WifiConfigActivity extends AppCompatActivity {

    // Components
    private Spinner             spinnerAps;
    private EditText            pass;
    private CheckBox            showPass;
    private Button              btOK;
    private TextView            tvMAC;
    private LinearLayout        progress;

    private ArrayList<String>   aps;

    /**
     * Built here from the separate SSID and BSSID extras, not passed in as one object.
     */
    private YBWifi.YBInfo       ybInfo = new YBWifi.YBInfo();
    private YBWifi              ybWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wificonfig);

        getSupportActionBar().setTitle(R.string.wifiConfig);

        Intent i = getIntent();
        ybInfo.SSID = i.getStringExtra("ybDeviceSSID");
        ybInfo.BSSID = i.getStringExtra("ybDeviceBSSID");
        // Both aps and the MAC extra must be present: the loop and the format call below
        // dereference them, and the MAC needs six bytes.
        aps = i.getStringArrayListExtra("aps");
        byte mac[] = i.getByteArrayExtra("ybMAC");
        // Same layout as the information screen: bytes in reverse order, hex, no zero padding.
        String smac = String.format("%X-%X-%X-%X-%X-%X",mac[5],mac[4],mac[3],mac[2],mac[1],mac[0]);

        Log.d("YB_DEBUG", ">>>>> WiFi Configuration <<<<<");
        Log.d("YB_DEBUG", "SSID: " + ybInfo.SSID + "   -   BSSID: " + ybInfo.BSSID + "   -   MAC: " + smac);

        Log.d("YB_DEBUG", ">>>>> Aps List <<<<<");
        for(int k = 0; k < aps.size(); k++) {
            Log.d("YB_DEBUG", aps.get(k));
        }

        spinnerAps = findViewById(R.id.wifiConfigSpinner);
        pass = findViewById(R.id.wifiConfigPass);
        showPass = findViewById(R.id.wifiConfigShowPass);
        btOK = findViewById(R.id.wifiConfigBtOK);
        tvMAC = findViewById(R.id.wifiConfigMac);
        progress = findViewById(R.id.wifiConfigProgress);

        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aps);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAps.setAdapter(adapterSpinner);

        // The input type from the layout is saved so that unchecking the box can restore it
        // exactly.
        final int inputType = pass.getInputType();

        showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // The visible-password variation shows the text in plain form while keeping
                    // password-style input.
                    pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    pass.setInputType(inputType);
                }
            }
        });

        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);
                // Start new async task for YB configuration
                ybWifi = new YBWifi(WifiConfigActivity.this);
                // If nothing is selected, String.valueOf turns the null item into the text "null".
                YBWifiConfigTask wifiConfigTask = new YBWifiConfigTask(WifiConfigActivity.this, ybWifi, ybInfo, String.valueOf(spinnerAps.getSelectedItem()), pass.getText().toString(), progress);
                wifiConfigTask.execute();
            }
        });

        // The MAC is shown with a leading space added in front.
        tvMAC.setText(" " + smac);
    }
}
