/*
 * Feeds a ListView with one row per YBWifi.YBInfo, showing only its SSID in the layout_yblist row.
 * The list is held by reference, and the position serves as the item id.
 */
package com.galdator.youtubeboard.adapters;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdator.youtubeboard.R;
import com.galdator.youtubeboard.ybnetwork.YBWifi;

import java.util.ArrayList;

public class WiFiConfigListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<YBWifi.YBInfo> ybList;

    private AppCompatActivity activity;

    public WiFiConfigListAdapter(AppCompatActivity activity, ArrayList<YBWifi.YBInfo> ybList) {
        this.activity = activity;
        this.ybList = ybList;

        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return ybList.size();
    }

    @Override
    public Object getItem(int position) {
        return ybList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Rows handed back by the ListView are reused as they are and only their SSID text is
        // replaced, so inflation happens only for views the list has not yet created.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_yblist, null);
        }

        TextView ybDevice = view.findViewById(R.id.ybDevice);
        ybDevice.setText(ybList.get(position).SSID);

        return view;
    }
}
