package com.galdator.youtubeboard.adapters;

import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;

import com.galdator.youtubeboard.R;

import java.util.ArrayList;

/**
 * Lists the boards found on the home network by address, one row each, in the row layout of
 * WiFiConfigListAdapter. The list is held by reference, not copied.
 */
public class ChannelConfigListAdapter extends ArrayAdapter<String> {

    public ChannelConfigListAdapter(AppCompatActivity activity, ArrayList<String> ipList) {
        super(activity, R.layout.layout_yblist, R.id.ybDevice, ipList);
    }
}
