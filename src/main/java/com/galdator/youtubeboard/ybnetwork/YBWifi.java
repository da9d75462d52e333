/*
 * Scans for nearby Wi-Fi networks and splits the results into boards (SSID equal to
 * Constants.YOUTUBEBOARD_SSID, kept with their BSSID) and the names of all other networks. It can
 * also join a chosen board's access point. wifiStartScan creates and registers the receiver, so it
 * must run before wifiResumeScan or wifiPauseScan. The receiver rebuilds both lists on each scan
 * broadcast, and the getters return copies. The free flag is shared by the receiver and both
 * getters. Whoever finds it true sets it false while working, so another caller at that moment
 * gets an empty list, or the broadcast is skipped.
 */
package com.galdator.youtubeboard.ybnetwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.LinearLayout;

import com.galdator.youtubeboard.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class YBWifi {
	/**
	 * When false, the getters return an empty list and the receiver ignores the scan result.
	 */
	private boolean free = true;
	private ArrayList<YBInfo> ybList;
	private ArrayList<String> networkList;
	private WifiManager wifiManager;
	private AppCompatActivity activity;
	private WifiScanReceiver scanReceiver;

	public YBWifi (AppCompatActivity activity) {
		this.activity = activity;
		wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		ybList = new ArrayList<>();
		networkList = new ArrayList<>();
	}

	public void ybIdentification(YBInfo ybInfo, ArrayList<String> aps, LinearLayout progId) {
		// This instance is passed in so the task can call connectAP.
		YBWifiIndentificationTask ybTask = new YBWifiIndentificationTask( activity, this, ybInfo, aps, progId);
		ybTask.execute();
	}

	/**
	 * Blocks the caller. It busy-waits up to Constants.CONNECTION_AP_TIME, then sleeps 2000 ms, so
	 * it runs from the background tasks. It returns true at once if already joined to this BSSID.
	 */
	public boolean connectAP (YBInfo ybInfo) {
		if (!isAPConnected(ybInfo)) {
			WifiConfiguration wifiConfig = new WifiConfiguration();
			// WifiConfiguration takes a quoted SSID and key as plain text; unquoted values are
			// read as hex.
			wifiConfig.SSID = "\"" + ybInfo.SSID + "\"";
			wifiConfig.BSSID = ybInfo.BSSID;
			wifiConfig.preSharedKey = "\"" + Constants.YOUTUBEBOARD_PASS + "\"";
			int netId = wifiManager.addNetwork(wifiConfig);
			Log.d("YB_DEBUG", "Network ID: " + netId);

			// Disconnect, enable the new network with disableOthers set, then reconnect, so the
			// device switches to the board.
			wifiManager.disconnect();
			wifiManager.enableNetwork(netId, true);
			wifiManager.reconnect();

			Log.d("YB_DEBUG", "Tentando se conectar a: " + ybInfo.SSID + "   -   BSSID: " + ybInfo.BSSID);
			long time = System.currentTimeMillis();
			long curTime = System.currentTimeMillis();
			// Polls without sleeping until joined or until the time limit passes.
			while (!isAPConnected(ybInfo)) {
				curTime = System.currentTimeMillis();
				if ((curTime - time) >= Constants.CONNECTION_AP_TIME) {
					break;
				}
			}
			//Atraso após a tentativa de conexão
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Success is judged by the elapsed time at the last check. A join seen at 3000 ms
			// gives true when 3000 is below the limit, and a break at the limit gives false.
			return (curTime - time) < Constants.CONNECTION_AP_TIME;
		} else {
			return true;
		}
	}

	private boolean isAPConnected (YBInfo ybInfo) {
		boolean connected = false;

		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// Counts as joined only with a network id, a matching BSSID and a nonzero IP, so it
			// also waits for DHCP to finish.
			if ((wifiInfo.getNetworkId() != -1) && wifiInfo.getBSSID().equals(ybInfo.BSSID)
					&& (wifiInfo.getIpAddress() != 0)) {
				connected = true;
			}
		}
		return connected;
	}

	public ArrayList<YBInfo> getWifiYB () {
		ArrayList<YBInfo> list = new ArrayList<>();
		if (free) {
			free = false;
			// Copied element by element, so later clears by the receiver don't empty the caller's
			// list.
			for (int i = 0; i < ybList.size(); i++) {
				list.add(ybList.get(i));
			}
			free = true;
		}
		return list;
	}

	public ArrayList<String> getWifiNetworks () {
		ArrayList<String> list = new ArrayList<>();
		if (free) {
			free = false;
			for (int i = 0; i < networkList.size(); i++) {
				list.add(networkList.get(i));
			}
			free = true;
		}
		return list;
	}

	public void wifiStartScan () {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A new receiver is made each time; wifiPauseScan unregisters the one created most
		// recently.
		scanReceiver = new WifiScanReceiver ();
		activity.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();
	}

	public void wifiResumeScan()  {
		activity.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	public void wifiPauseScan()  {
		activity.unregisterReceiver(scanReceiver);
	}

	public static class YBInfo {
		public String SSID;
		public String BSSID;
	}



	private class WifiScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			Log.d("YB_DEBUG", "Receive...");
			List<ScanResult> wifiList = wifiManager.getScanResults();
			if (free) {
				free = false;
				ybList.clear();
				networkList.clear();
				for (int i = 0; i < wifiList.size(); i++) {
					YBInfo ybInfo = new YBInfo();
					// Each result goes to exactly one list. A board SSID seen on several BSSIDs
					// gives one entry each, and repeated SSIDs of other networks also repeat.
					if ( wifiList.get(i).SSID.equals(Constants.YOUTUBEBOARD_SSID)) {
						ybInfo.SSID = wifiList.get(i).SSID;
						ybInfo.BSSID = wifiList.get(i).BSSID;
						ybList.add(ybInfo);
					}
					if ( !wifiList.get(i).SSID.equals(Constants.YOUTUBEBOARD_SSID)) {
						networkList.add(wifiList.get(i).SSID);
					}
				}
				free = true;
			}
		}
	}
}
