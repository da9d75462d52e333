/*
 * Fetches a board's stored settings over TCP and shows them on a new screen. getInformation starts
 * a background task that keeps retrying the exchange until it succeeds or
 * Constants.TO_CHANNEL_CONNECTION milliseconds pass. Each attempt connects to the given IP on
 * Constants.YBPORT, sends "YB", expects "OK", sends mode 4 and reads the fields. When the loop
 * ends, the UI thread hides views.progressConnecting. It then starts InformationShowActivity with
 * the values on success, or shows a toast on failure.
 */
package com.galdator.youtubeboard.ybnetwork;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galdator.youtubeboard.R;
import com.galdator.youtubeboard.ui.InformationShowActivity;
import com.galdator.youtubeboard.util.Constants;
import com.galdator.youtubeboard.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class YBInformation {
	private String DEBUG = "YB_ID";
	private String ip;
	/**
	 * Only progressConnecting is used; it is hidden whether the exchange succeeded or not.
	 */
	YBChannel.YBChannelViews views;
	AppCompatActivity activity;

	public YBInformation (AppCompatActivity activity, String ip, YBChannel.YBChannelViews views) {
		this.activity = activity;
		this.ip = ip;
		this.views = views;
	}

	/**
	 * A new task is built on every call, because an AsyncTask instance can be executed only once.
	 */
	public void getInformation () {
		InformationTask information = new InformationTask();
		information.execute();
	}

	private class InformationTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			long time = System.currentTimeMillis();
			boolean connect = false;
			// Sized for the largest field, the 50-byte channel ID. It is reused for the ping, the
			// mode and every field, so each value is converted before the next read overwrites it.
			byte[] buff = new byte[50];
			String wifiName = null;
			String channelID = null;
			int updateTime = 0;
			byte[] mac = new byte[6];

			// The deadline is checked only between attempts, so the last attempt can run past it
			// by its connect and read timeouts.
			while (((System.currentTimeMillis() - time) < Constants.TO_CHANNEL_CONNECTION) && connect == false) {
				Log.d(DEBUG, "     ");
				Log.d(DEBUG, "     ");
				Socket socket = new Socket();
				DataInputStream inputStream  = null;
				OutputStream outputStream = null;
				try {
					// A failed connect skips to the next attempt with a fresh Socket.
					socket.connect(new InetSocketAddress (ip, Constants.YBPORT), 1500);
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(DEBUG, "Não consegui me conectar: " + e.getMessage());
					continue;
				}

				try {
					// With a 700 ms read timeout, a silent board makes the read throw and ends the
					// attempt instead of blocking it.
					socket.setSoTimeout(700);
					inputStream = new DataInputStream(socket.getInputStream());
					outputStream = socket.getOutputStream();

					Log.d(DEBUG, "Enviando PING...");
					buff[0] = 'Y';
					buff[1] = 'B';
					outputStream.write(buff, 0, 2);
					Log.d(DEBUG, "PING enviado...");

					Log.d(DEBUG, "Recebendo resposta do PING...");
					inputStream.read(buff, 0, 2);
					Log.d(DEBUG, "Resposta recebida...");

					//verificando resposta
					if (buff[0] == 'O' && buff[1] == 'K') {
						Log.d(DEBUG, "Enviando mode...");
						// Mode 4 asks for the stored settings: a 33-byte WiFi name, a 50-byte
						// channel ID, 1 update-time byte, then 6 MAC bytes, in that order. Each is read
						// whole; a reply cut short throws, and the loop tries again.
						buff[0] = 4;
						outputStream.write(buff, 0, 1);
						Log.d(DEBUG, "Mode enviado...");

						inputStream.readFully(buff, 0, 33);
						wifiName = Utils.byteToString(buff);
						Log.d(DEBUG, "WiFi name: " + wifiName);

						inputStream.readFully(buff, 0, 50);
						channelID = Utils.byteToString(buff);
						Log.d(DEBUG, "Channel ID: " + channelID);

						inputStream.readFully(buff, 0, 1);
						// Read unsigned, so 0xC8 gives 200.
						updateTime = buff[0] & 0xFF;
						Log.d(DEBUG, "Update Time: " + updateTime);

						inputStream.readFully(buff, 0, 6);
						// The MAC is copied out of buff into mac, which is never reassigned, so
						// the UI runnable can capture it directly.
						for (int i = 0; i < 6; i++) {
							mac[i] = buff[i];
						}
						// Bytes print last-first and without zero padding, so byte 0x0A shows as
						// "A". A negative byte such as 0xC8 still prints "C8".
						Log.d(DEBUG, String.format("MAC: %X-%X-%X-%X-%X-%X", mac[5], mac[4], mac[3], mac[2], mac[1], mac[0]));

						connect = true;
					}

				} catch (IOException e) {
					e.printStackTrace();
					Log.d(DEBUG, "Erro: " + e.getMessage());
				}

				// The socket and streams are closed after every attempt, whether it succeeded or
				// not, before the loop tries again.
				try {
					socket.close();
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The loop reassigns these locals, so they are copied into final ones that the
			// anonymous Runnable is allowed to capture.
			final String finalWifiName = wifiName;
			final String finalChannelID = channelID;
			final int finalUpdateTime = updateTime;
			final boolean finalConnect = connect;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					views.progressConnecting.setVisibility(View.INVISIBLE);
					if (finalConnect) {
						Intent intent = new Intent(activity, InformationShowActivity.class);
						intent.putExtra("wifiName", finalWifiName);
						intent.putExtra("channelID", finalChannelID);
						intent.putExtra("updateTime", finalUpdateTime);
						// The MAC goes in read order, index 0 first, which is the reverse of the
						// order in the log line.
						intent.putExtra("mac", mac);
						activity.startActivity(intent);
					} else {
						Toast.makeText(activity, R.string.notConnectToYoutubeBoard, Toast.LENGTH_LONG).show();
					}
				}
			});

			return null;
		}
	}
}
