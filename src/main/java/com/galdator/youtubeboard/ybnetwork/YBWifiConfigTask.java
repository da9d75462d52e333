/*
 * Sends a board the name and password of the Wi-Fi network it should join. The background task
 * first joins the board's access point through YBWifi.connectAP. It then treats the DHCP gateway
 * as the board and opens TCP to it on Constants.YBPORT. It sends "YB", needs "OK" back, then sends
 * mode 2, a 33-byte name field and a 64-byte password field, and reads nothing more. Every failure
 * hides the progress view and shows a toast; success hides it and finishes the activity.
 */
package com.galdator.youtubeboard.ybnetwork;

import android.content.Context;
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
import com.galdator.youtubeboard.util.Constants;
import com.galdator.youtubeboard.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class YBWifiConfigTask extends AsyncTask<Void, Void, Void> {
	private AppCompatActivity activity;
	private YBWifi ybWifi;

	WifiManager wifiManager;

	private YBWifi.YBInfo ybInfo;
	private String ap;
	private String pass;
	private LinearLayout progress;

	public YBWifiConfigTask(AppCompatActivity activity, YBWifi ybWifi, YBWifi.YBInfo ybInfo, String ap, String pass, LinearLayout progress) {
		this.activity = activity;
		this.ybWifi = ybWifi;
		this.ybInfo = ybInfo;
		this.ap = ap;
		this.pass = pass;
		this.progress = progress;
		wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d("YB_DEBUG", "WiFiConfiguration...");
		// connectAP can block for its whole timeout plus 2000 ms, which is why this runs in
		// doInBackground.
		if (!ybWifi.connectAP(ybInfo)) {
			Log.d("YB_DEBUG", "Não consegui me conectar!");
			Utils.toastInUiThread(activity, R.string.notConnectToYoutubeBoard, Toast.LENGTH_LONG);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.INVISIBLE);
				}
			});
			return null;
		}
		Log.d("YB_DEBUG", "Connected from: " + ybInfo.SSID + "   -   BSSID: " + ybInfo.BSSID);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		// The gateway int is in WifiManager's byte order, which Formatter.formatIpAddress turns
		// into dotted text.
		String serverIp = Formatter.formatIpAddress(dhcpInfo.gateway);

		// Large enough for the biggest field written, the 64-byte password.
		byte[] buff = new byte[65];
		Socket socket = new Socket();
		InputStream inputStream;
		OutputStream outputStream;
		try {
			Log.d("YB_DEBUG", "Conectando-se ao YoutobeBoard: " + serverIp);
			socket.connect(new InetSocketAddress (serverIp, Constants.YBPORT), 1500);
			// With a 1500 ms read timeout, a board that never answers the ping throws into the
			// catch instead of hanging.
			socket.setSoTimeout(1500);
			Log.d("YB_DEBUG", "Conectado a: " + serverIp);
			inputStream = socket.getInputStream();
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
						progress.setVisibility(View.INVISIBLE);
					}
				});
				Utils.toastInUiThread(activity, R.string.notConnectToYoutubeBoard, Toast.LENGTH_LONG);
				return null;
			}
			Log.d("YB_DEBUG", "Enviando o modo...");
			buff[0] = 2;  // Modo para configurar AP e senha
			outputStream.write(buff, 0, 1);
			Log.d("YB_DEBUG", "Modo enviado");

			//Enviando AP
			byte[] bap = ap.getBytes();
			// The whole buffer is zeroed first, so the unused tail goes out as zeros: a 5-byte
			// name is sent as 5 bytes and 28 zeros. Only the first 33 bytes are sent.
			for (int i = 0; i < buff.length; i++) {
				buff[i] = 0;
			}
			for (int i = 0; i < bap.length; i++) {
				buff[i] = bap[i];
			}
			outputStream.write(buff, 0, 33);  // enviando nome do AP

			//Enviando senha
			byte[] bpass = pass.getBytes();
			for (int i = 0; i < buff.length; i++) {
				buff[i] = 0;
			}
			// Same zero padding: a 10-byte password is followed by 54 zeros in the 64-byte field.
			for (int i = 0; i < bpass.length; i++) {
				buff[i] = bpass[i];
			}
			outputStream.write(buff, 0, 64);  // enviando senha do AP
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
					progress.setVisibility(View.INVISIBLE);
				}
			});
			Utils.toastInUiThread(activity, R.string.notConnectToYoutubeBoard, Toast.LENGTH_LONG);
			return null;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.INVISIBLE);
				// The screen closes only after the settings were written without an exception.
				activity.finish();
			}
		});
		return null;
	}
}
