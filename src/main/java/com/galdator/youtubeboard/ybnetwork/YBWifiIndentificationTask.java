/*
 * Identifies a chosen board by reading its MAC, then opens the settings screen for it. The task
 * joins the board's access point through YBWifi.connectAP and connects to the DHCP gateway on
 * Constants.YBPORT. It sends "YB", expects "OK", sends mode 1 and reads 6 MAC bytes. On success
 * the UI thread opens WifiConfigActivity with the board's SSID and BSSID, the scanned network
 * names and the MAC. Each failure instead hides progId and shows a toast.
 */
package com.galdator.youtubeboard.ybnetwork;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galdator.youtubeboard.R;
import com.galdator.youtubeboard.ui.WifiConfigActivity;
import com.galdator.youtubeboard.util.Constants;
import com.galdator.youtubeboard.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class YBWifiIndentificationTask extends AsyncTask<Void, Void, Void> {
	private AppCompatActivity activity;
	private YBWifi ybWifi;

	private WifiManager wifiManager;

	private YBWifi.YBInfo ybInfo;
	/**
	 * Network names carried unchanged to the next screen, where one is picked for the board.
	 */
	private ArrayList<String> aps;
	private LinearLayout progId;

	public YBWifiIndentificationTask(AppCompatActivity activity, YBWifi ybWifi, YBWifi.YBInfo ybInfo, ArrayList<String> aps, LinearLayout progId) {
		this.activity = activity;
		this.ybWifi = ybWifi;
		this.ybInfo = ybInfo;
		this.aps = aps;
		this.progId = progId;
		wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// connectAP blocks until joined or timed out, so it must stay on this background thread.
		if (!ybWifi.connectAP(ybInfo)) {
			Log.d("YB_DEBUG", "Não consegui me conectar!");
			Utils.toastInUiThread(activity, R.string.notConnectToYoutubeBoard, Toast.LENGTH_LONG);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progId.setVisibility(View.INVISIBLE);
				}
			});
			return null;
		}
		Log.d("YB_DEBUG", "Connected from: " + ybInfo.SSID + "   -   BSSID: " + ybInfo.BSSID);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		// The board is reached as the gateway of the network just joined; the int is formatted in
		// WifiManager's byte order.
		String serverIp = Formatter.formatIpAddress(dhcpInfo.gateway);

		// Exactly the MAC length; the ping and the mode byte reuse the same buffer.
		byte[] buff = new byte[6];
		Socket socket = new Socket();
		DataInputStream inputStream;
		OutputStream outputStream;
		try {
			Log.d("YB_DEBUG", "Conectando-se ao YoutobeBoard: " + serverIp);
			// Connect may take up to 3000 ms, while each read waits at most 1500 ms.
			socket.connect(new InetSocketAddress (serverIp, Constants.YBPORT), 3000);
			socket.setSoTimeout(1500);
			Log.d("YB_DEBUG", "Conectado a: " + serverIp);
			inputStream = new DataInputStream(socket.getInputStream());
			outputStream = socket.getOutputStream();
			//Enviar o PING
			Log.d("YB_DEBUG", "Enviando PING");
			buff[0] = 'Y';
			buff[1] = 'B';
			outputStream.write(buff, 0, 2);
			Log.d("YB_DEBUG", "PING enviado...");

			//Ler a resposta do PING
			Log.d("YB_DEBUG", "Recebendo resposta do PING...");
			inputStream.read(buff, 0, 2);
			Log.d("YB_DEBUG", "Resposta: " + new String(buff));
			//verificando resposta
			if (buff[0] != 'O' || buff[1] != 'K') {
				socket.close();
				inputStream.close();
				outputStream.close();

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progId.setVisibility(View.INVISIBLE);
					}
				});
				Utils.toastInUiThread(activity, R.string.notConnectToYoutubeBoard, Toast.LENGTH_LONG);
				return null;
			}
			Log.d("YB_DEBUG", "Enviando o modo...");
			buff[0] = 1;  // Modo para receber o MAC da placa
			outputStream.write(buff, 0, 1);
			Log.d("YB_DEBUG", "Modo enviado");

			Log.d("YB_DEBUG", "Recebendo o MAC da placa...");
			// readFully waits for all 6 bytes. Silence past 1500 ms or a closed stream throws an
			// IOException, which leads to the failure path.
			inputStream.readFully(buff, 0, 6);
			// Printed last byte first and without zero padding, so byte 0x0A appears as "A".
			Log.d("YB_DEBUG", String.format("MAC da placa: %X-%X-%X-%X-%X-%X",
					buff[5], buff[4], buff[3], buff[2], buff[1], buff[0]));
			socket.close();
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("YB_DEBUG", "Não consegui me conectar: " + e.getMessage());
			try {
				socket.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progId.setVisibility(View.INVISIBLE);
				}
			});
			Utils.toastInUiThread(activity, R.string.notConnectToYoutubeBoard, Toast.LENGTH_LONG);
			return null;
		}
		// buff is sent as "ybMAC"; nothing writes to it after this point.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progId.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(activity, WifiConfigActivity.class);
				intent.putExtra("ybDeviceSSID", ybInfo.SSID);
				intent.putExtra("ybDeviceBSSID", ybInfo.BSSID);
				intent.putExtra("aps", aps);
				// The MAC keeps the board's byte order, index 0 first.
				intent.putExtra("ybMAC", buff);
				activity.startActivity(intent);
			}
		});
		return null;
	}
}
