/*
 * Finds YB devices on the local Wi-Fi network and talks to them over TCP on Constants.YBPORT.
 * Every exchange opens a socket, writes the bytes 'Y','B', expects 'O','K' back, then writes one
 * mode byte and a payload for that mode, retrying until Constants.TO_CHANNEL_CONNECTION
 * milliseconds have passed. Scanning probes addresses returned by the native getYBServerOnline and
 * lists the ones that answer; a click on the list either identifies the device and opens
 * ChannelConfigActivity or hands off to YBInformation. Channel configuration sends a padded
 * channel ID and an update time, and button configuration keeps one socket open in the ybc fields
 * so buttonConfigSend can push three-byte messages until buttonConfigDesconnect. The constructor
 * used decides which fields are set and so which entry points can run.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.galdator.youtubeboard.R;
import com.galdator.youtubeboard.adapters.ChannelConfigListAdapter;
import com.galdator.youtubeboard.ui.ChannelConfigActivity;
import com.galdator.youtubeboard.util.Constants;
import com.galdator.youtubeboard.youtubeapi.YoutubeApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The fields are state shared between the background AsyncTask subclasses and the Runnables they
 * post to the UI thread.
 */
public class YBChannel
{
    private AppCompatActivity activity;
    private YBChannelViews views;
    private String DEBUG = "YBDEBUG";
    /**
     * Chooses what a click in the result list does in upListView: false starts an
     * IdentificationTask, true creates a YBInformation.
     */
    private boolean information = false;
    /**
     * Holds addresses that passed the handshake. ScanTask appends to it on a background thread,
     * while upListView and IdentificationTask read it by position. Nothing in this class clears
     * it, so a second scan on the same instance adds to the earlier results.
     */
    private ArrayList<String> list = new ArrayList<String>();
    private ChannelConfigListAdapter adapter;
    /**
     * Sent to the device as a single byte by ConfigurationTask.
     */
    private int updateTime = 0;
    private String ip;
    private YoutubeApi youtubeApi;
    /**
     * Connection opened by ButtonConfigTask and kept for buttonConfigSend. It is null when no
     * connection is held.
     */
    private Socket ybcSocket = null;
    private InputStream ybcInStream;
    private OutputStream ybcOutStream;
    private LinearLayout layoutMain;
    private ScrollView scrollConfig;
    /**
     * Set true by buttonConfigConnection; in this class it goes back to false only when
     * ButtonConfigTask fails to connect.
     */
    public boolean buttonConfigRunning = false;
    private LinearLayout progressButtonConfig;

    /**
     * Views toggled by the scan flow: progressSearching is hidden when the scan ends, llListView
     * is shown with results, searchAgain is shown when none are found, and progressConnecting is
     * shown while a clicked device is contacted.
     */
    public static class YBChannelViews
    {
        public LinearLayout progressSearching;
        public LinearLayout progressConnecting;
        public LinearLayout llListView;
        public ListView listView;
        public LinearLayout searchAgain;
    }

    /**
     * Scan-only constructor. information stays false, so list clicks run IdentificationTask.
     */
    public YBChannel(AppCompatActivity activity, YBChannelViews views)
    {
        this.activity = activity;
        this.views = views;
    }

    /**
     * Scan constructor where a true information value sends list clicks to YBInformation instead.
     */
    public YBChannel(AppCompatActivity activity, YBChannelViews views, boolean information)
    {
        this.activity = activity;
        this.views = views;
        this.information = information;
    }

    /**
     * Needed for channelConfiguration: youtubeApi is set only here, and ConfigurationTask reads
     * its selectedChannel and its views.
     */
    public YBChannel(AppCompatActivity activity, String ip, int updateTime, YoutubeApi youtubeApi)
    {
        this.activity = activity;
        this.ip = ip;
        this.updateTime = updateTime;
        this.youtubeApi = youtubeApi;
    }

    /**
     * Needed for buttonConfigConnection: the three layouts are set only here, and ButtonConfigTask
     * changes their visibility.
     */
    public YBChannel(AppCompatActivity activity, String ip, LinearLayout layoutMain, ScrollView scrollConfig, LinearLayout progressButtonConfig)
    {
        this.activity = activity;
        this.ip = ip;
        this.layoutMain = layoutMain;
        this.scrollConfig = scrollConfig;
        this.progressButtonConfig = progressButtonConfig;
    }

    public void buttonConfigConnection()
    {
        // The flag is set on the calling thread before the task starts, so a check made right
        // after this call already sees true while the connection is still being made.
        buttonConfigRunning = true;
        ButtonConfigTask btConfig = new ButtonConfigTask();
        btConfig.execute();
    }

    public void buttonConfigDesconnect()
    {
        // The socket is closed first, then the streams. The fields are nulled only if every close
        // succeeds. If one close throws, they keep their old references and buttonConfigSend still
        // treats the connection as open.
        try
        {
            if(ybcSocket != null)
                ybcSocket.close();

            if(ybcInStream != null)
                ybcInStream.close();

            if(ybcOutStream != null)
                ybcOutStream.close();

            ybcSocket = null;
            ybcInStream = null;
            ybcOutStream = null;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes three bytes over the held connection and does nothing when no connection is held.
     * Each int is cast to a byte, which keeps only its low 8 bits: first = 300 is 0x12C, so 0x2C =
     * 44 goes on the wire.
     */
    public void buttonConfigSend(final int first, final int second, final int third)
    {
        if(ybcSocket != null && ybcInStream != null && ybcOutStream != null)
        {
            // The task runs later, after an earlier final send may have cleared the fields.
            final OutputStream outStream = ybcOutStream;
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    byte buff[] = new byte[]{(byte)first, (byte)second, (byte)third};

                    try
                    {
                        outStream.write(buff, 0, 3);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }

                    // The disconnect comes after the write, so a message whose third byte is 1 is
                    // still sent before the connection closes.
                    if(third == 1)
                        buttonConfigDesconnect();

                    return null;
                }
            };

            task.execute();
        }
    }

    /**
     * Relies on the fields set by the ip/updateTime/youtubeApi constructor.
     */
    public void channelConfiguration()
    {
        ConfigurationTask conf = new ConfigurationTask();
        conf.execute();
    }

    /**
     * Runs off the UI thread and ends by handing the collected addresses to upListView.
     */
    private class ScanTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // DhcpInfo reports addresses as ints. Formatter turns them into dotted strings so they
            // can be compared with the strings returned by the native scan.
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            String ip = Formatter.formatIpAddress(dhcpInfo.ipAddress);
            String gateway = Formatter.formatIpAddress(dhcpInfo.gateway);

            Log.d("SCAN_DEBUG", "Procurando dispositivos YB...");
            Log.d("SCAN_DEBUG", "IP: " + ip);

            // The native call receives this device's own address and returns the candidate
            // addresses probed below.
            String slist[] = getYBServerOnline(ip);

            Log.d("SCAN_DEBUG", "Possiveis YBServers:");

            for(String s : slist)
                Log.d("SCAN_DEBUG", "IP: " + s);

            // One two-byte buffer is reused for every candidate and every attempt.
            byte buff[] = new byte[2];

            for(String s : slist)
            {
                boolean connect = false;

                // The gateway address is skipped and never probed.
                if(s.equals(gateway))
                    continue;

                long time = System.currentTimeMillis();

                // Per-candidate deadline: the same address is retried until TO_CHANNEL_CONNECTION
                // ms have passed or its handshake succeeds.
                while(((System.currentTimeMillis() - time) < Constants.TO_CHANNEL_CONNECTION) && !connect)
                {
                    Log.d("SCAN_DEBUG", "     ");
                    Log.d("SCAN_DEBUG", "     ");
                    Log.d("SCAN_DEBUG", "Testing IP: " + s);

                    Socket socket = new Socket();
                    InputStream inStream = null;
                    OutputStream outStream = null;

                    try
                    {
                        // Here a failed connect, whether refused or timed out after 1500 ms,
                        // breaks out of the retry loop. The candidate is dropped at once and the
                        // next one is tried.
                        socket.connect(new InetSocketAddress(s, Constants.YBPORT), 1500);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        Log.d("SCAN_DEBUG", "Não consegui se conectar ao IP: " + s + " Erro: " + e.getMessage());
                        break;
                    }

                    try
                    {
                        // With a 550 ms read timeout, a silent device makes read throw
                        // SocketTimeoutException, an IOException. It is caught below and the loop
                        // tries the same address again while the deadline allows.
                        socket.setSoTimeout(550);
                        inStream = socket.getInputStream();
                        outStream = socket.getOutputStream();

                        Log.d("SCAN_DEBUG", "Enviando PING...");
                        buff[0] = 'Y';
                        buff[1] = 'B';
                        outStream.write(buff, 0, 2);
                        Log.d("SCAN_DEBUG", "Recebendo resposta do PING...");
                        inStream.read(buff, 0, 2);

                        if(buff[0] == 'O' && buff[1] == 'K')
                        {
                            Log.d("SCAN_DEBUG", "Enviando mode...");
                            // Only after "OK" is mode byte 0 written and the address recorded. The
                            // connection is then closed like any other attempt.
                            buff[0] = 0;
                            outStream.write(buff, 0, 1);
                            Log.d("SCAN_DEBUG", "Mode enviado...");
                            list.add(s);
                            connect = true;
                        }
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        Log.d("SCAN_DEBUG", "Erro: " + e.getMessage());
                    }

                    try
                    {
                        // Every attempt's socket is closed whether the handshake succeeded or not.
                        // Scanning keeps no connection open.
                        socket.close();

                        if(inStream != null)
                            inStream.close();

                        if(outStream != null)
                            outStream.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            Log.d("SCAN_DEBUG", ">>>>> YB Servers <<<<<");

            for(int i = 0; i < list.size(); i++)
                Log.d("SCAN_DEBUG", "IP: " + list.get(i));

            Log.d("SCAN_DEBUG", "     ");
            Log.d("SCAN_DEBUG", "     ");

            // Called from the background thread; upListView moves the view work onto the UI thread
            // itself.
            upListView();

            return null;
        }
    }

    public void getYBDevices()
    {
        ScanTask scanTask = new ScanTask();
        scanTask.execute();
    }

    private void upListView()
    {
        // Views may only be touched on the UI thread, so the whole update is posted there.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                views.progressSearching.setVisibility(View.INVISIBLE);

                // An empty list gets no adapter or click listener; only searchAgain is shown.
                if(list.size() > 0)
                {
                    // A new adapter is built over the shared list on each call.
                    adapter = new ChannelConfigListAdapter(activity, list);
                    views.llListView.setVisibility(View.VISIBLE);
                    views.listView.setAdapter(adapter);

                    views.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // position is the clicked row's index into list. The same index is
                            // passed to IdentificationTask, which reads list.get(position) later
                            // on its own thread.
                            if(!information)
                            {
                                views.progressConnecting.setVisibility(View.VISIBLE);

                                IdentificationTask idTask = new IdentificationTask(position);
                                idTask.execute();

                                Log.d("SCAN_DEBUG", "Identification with: " + list.get(position));
                            }
                            else
                            {
                                views.progressConnecting.setVisibility(View.VISIBLE);

                                YBInformation information = new YBInformation(activity, list.get(position), views);
                                information.getInformation();
                            }
                        }
                    });
                }
                else
                {
                    views.searchAgain.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Implemented in the ScanNDK native library, which the static block loads when the class is
     * initialised, before any instance can call it.
     */
    private native String[] getYBServerOnline(String mask);
    static {System.loadLibrary("ScanNDK");}

    /**
     * Contacts one scanned address with mode 1, reads six bytes from it, then opens
     * ChannelConfigActivity for that address on success.
     */
    private class IdentificationTask extends AsyncTask<Void, Void, Void>
    {
        int position = 0;

        public IdentificationTask(int position)
        {
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            boolean connect = false;
            long time = System.currentTimeMillis();
            byte buff[] = new byte[6];

            // Same deadline loop as the scan: retry until TO_CHANNEL_CONNECTION ms pass or the
            // handshake completes.
            while(((System.currentTimeMillis() - time) < Constants.TO_CHANNEL_CONNECTION) && !connect)
            {
                Log.d(DEBUG, "     ");
                Log.d(DEBUG, "     ");

                Socket socket = new Socket();
                InputStream inStream = null;
                OutputStream outStream = null;

                Log.d(DEBUG, "Conectando-se a: " + list.get(position));

                try
                {
                    // A failed connect breaks out at once, so connect stays false and the failure
                    // Toast is shown.
                    socket.connect(new InetSocketAddress(list.get(position), Constants.YBPORT), 1500);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    Log.d("SCAN_DEBUG", "Não consegui me conectar a: " + list.get(position));
                    break;
                }

                Log.d(DEBUG, "Conectado a: " + list.get(position));

                try
                {
                    // Read timeout of 700 ms. A timeout is caught below and the attempt is
                    // repeated while the deadline allows.
                    socket.setSoTimeout(700);
                    inStream = socket.getInputStream();
                    outStream = socket.getOutputStream();

                    //Enviando ping
                    Log.d(DEBUG, "Enviando ping...");
                    buff[0] = 'Y';
                    buff[1] = 'B';
                    outStream.write(buff, 0, 2);
                    Log.d(DEBUG, "Ping enviado");

                    //Recebendo resposta do ping
                    Log.d(DEBUG, "Recebendo resposta do ping...");
                    inStream.read(buff, 0, 2);
                    Log.d(DEBUG, "Resposta recebida...");

                    if(buff[0] == 'O' && buff[1] == 'K')
                    {
                        //Enviando mode
                        Log.d(DEBUG, "Enviando mode...");
                        buff[0] = 1;
                        outStream.write(buff, 0, 1);
                        Log.d(DEBUG, "Mode enviado...");

                        //Recebendo a MAC do cliente
                        Log.d(DEBUG, "Recebendo MAC da estação...");
                        // The six bytes overwrite buff and are logged from index 5 down to 0,
                        // joined by dashes. %X turns a negative byte into its unsigned value, so
                        // (byte)-1 prints as FF.
                        inStream.read(buff, 0, 6);
                        Log.d(DEBUG, "MAC recebido: " + String.format("%X-%X-%X-%X-%X-%X", buff[5], buff[4], buff[3], buff[2], buff[1], buff[0]));

                        connect = true;
                    }
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    Log.d(DEBUG, "Erro ao receber dados: " + e.getMessage());
                }

                try
                {
                    socket.close();

                    if(inStream != null)
                        inStream.close();

                    if(outStream != null)
                        outStream.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }

            // Copied to a final local so the Runnable below can read it.
            final boolean finalConnect = connect;

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    views.progressConnecting.setVisibility(View.INVISIBLE);

                    if(finalConnect)
                    {
                        Toast.makeText(activity, R.string.connectedToYoutubeBoard, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(activity, ChannelConfigActivity.class);
                        // The device address goes to ChannelConfigActivity as the "ip" extra.
                        intent.putExtra("ip", list.get(position));
                        activity.startActivity(intent);

                        Log.d(DEBUG, "Identificação bem sucedida...");
                    }
                    else
                    {
                        Toast.makeText(activity, R.string.notConnectToYoutubeBoard, Toast.LENGTH_LONG).show();
                    }
                }
            });

            return null;
        }
    }

    /**
     * Sends mode 3, a 50-byte channel ID and a one-byte update time to ip, then closes the socket.
     * On success the activity is finished; on failure progressSend is hidden and an error is
     * shown.
     */
    private class ConfigurationTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            long time = System.currentTimeMillis();
            boolean connect = false;
            byte buff[] = new byte[50];

            while(((System.currentTimeMillis() - time) < Constants.TO_CHANNEL_CONNECTION) && !connect)
            {
                Socket socket = new Socket();
                InputStream inStream = null;
                OutputStream outStream = null;

                try
                {
                    socket.connect(new InetSocketAddress(ip, Constants.YBPORT), 1500);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    Log.d(DEBUG, "Erro ao se conectar ao YoutubeBoard: " + e.getMessage());
                    // Unlike the scan, a failed connect continues the loop and retries the same
                    // address until the deadline. Each failed connect can take up to 1500 ms.
                    continue;
                }

                try
                {
                    socket.setSoTimeout(700);
                    inStream = socket.getInputStream();
                    outStream = socket.getOutputStream();

                    //Enviando ping
                    Log.d(DEBUG, "Enviando PING...");
                    buff[0] = 'Y';
                    buff[1] = 'B';
                    outStream.write(buff, 0, 2);
                    Log.d(DEBUG, "PING enviado...");

                    //Recebendo resposta do ping
                    Log.d(DEBUG, "Recebendo resposta do PING...");
                    inStream.read(buff, 0, 2);
                    Log.d(DEBUG, "Resposta do PING recebida: " + new String(buff));

                    if(buff[0] == 'O' && buff[1] == 'K')
                    {
                        //Enviando mode...
                        Log.d(DEBUG, "Enviando mode...");
                        buff[0] = 3;
                        outStream.write(buff, 0, 1);
                        Log.d(DEBUG, "Mode enviado...");

                        //Enviando Channel ID
                        Log.d(DEBUG, "Enviando Channel ID...");
                        // getBytes uses the platform default charset.
                        byte[] channelID = youtubeApi.selectedChannel.id.getBytes();

                        // Fills all 50 bytes: the ID is copied and the rest is zeroed. A 24-byte
                        // ID fills indices 0–23 and zeros 24–49. An ID longer than 50 bytes is cut
                        // to its first 50.
                        for(int i = 0; i < buff.length; i++)
                        {
                            if(i < channelID.length)
                                buff[i] = channelID[i];
                            else
                                buff[i] = 0;
                        }

                        outStream.write(buff, 0, 50);
                        Log.d(DEBUG, "Channel ID enviada...");

                        //Enviando update time
                        Log.d(DEBUG, "Enviando update time...");
                        // The cast keeps the low 8 bits: updateTime 200 becomes -56 in Java, but
                        // 0xC8 is written on the wire.
                        buff[0] = (byte)updateTime;
                        outStream.write(buff, 0, 1);
                        Log.d(DEBUG, "Update time enviado...");

                        connect = true;
                    }
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    Log.d(DEBUG, "Erro: " + e.getMessage());
                }

                try
                {
                    socket.close();

                    if(inStream != null)
                        inStream.close();

                    if(outStream != null)
                        outStream.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }

            // Success closes this screen with activity.finish(). On failure the screen stays open
            // and only the send progress indicator is hidden.
            if(connect)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d(DEBUG, "Configurações de canal enviada...");
                        Toast.makeText(activity, R.string.channelSetSend, Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                });
            }
            else
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        youtubeApi.views.progressSend.setVisibility(View.INVISIBLE);
                        Toast.makeText(activity, R.string.errorSendConfig, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }
    }

    /**
     * Sends mode 5 and a first three-byte message of 100, 0, 0. On success it keeps the socket
     * open in the ybc fields for buttonConfigSend.
     */
    private class ButtonConfigTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            long time = System.currentTimeMillis();
            boolean connect = false;
            byte buff[] = new byte[3];

            while(((System.currentTimeMillis() - time) < Constants.TO_CHANNEL_CONNECTION) && !connect)
            {
                // The connection is built directly in the shared fields, so the socket from a
                // successful attempt stays reachable after the task ends.
                ybcSocket = new Socket();
                ybcInStream = null;
                ybcOutStream = null;

                try
                {
                    ybcSocket.connect(new InetSocketAddress(ip, Constants.YBPORT), 1500);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    Log.d(DEBUG, "Erro ao se conectar ao YoutubeBoard: " + e.getMessage());
                    // A failed connect retries until the deadline, as in ConfigurationTask.
                    continue;
                }

                try
                {
                    ybcSocket.setSoTimeout(700);
                    ybcInStream = ybcSocket.getInputStream();
                    ybcOutStream = ybcSocket.getOutputStream();

                    //Enviando ping
                    Log.d(DEBUG, "Enviando PING...");
                    buff[0] = 'Y';
                    buff[1] = 'B';
                    ybcOutStream.write(buff, 0, 2);
                    Log.d(DEBUG, "PING enviado...");

                    //Recebendo resposta do ping
                    Log.d(DEBUG, "Recebendo resposta do PING...");
                    ybcInStream.read(buff, 0, 2);
                    Log.d(DEBUG, "Resposta do PING recebida: " + new String(buff));

                    if(buff[0] == 'O' && buff[1] == 'K')
                    {
                        //Enviando mode...
                        Log.d(DEBUG, "Enviando mode...");
                        buff[0] = 5;
                        ybcOutStream.write(buff, 0, 1);
                        Log.d(DEBUG, "Mode enviado...");

                        //Primeiro envio de configurações
                        buff[0] = 100;
                        buff[1] = 0;
                        buff[2] = 0;
                        ybcOutStream.write(buff, 0, 3);
                        Log.d(DEBUG, "Primeiro envido de configurações feito...");

                        connect = true;
                        // The break skips the close block below, which leaves the socket and
                        // streams open for later buttonConfigSend calls.
                        break;
                    }
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    Log.d(DEBUG, "Erro: " + e.getMessage());
                }

                // Reached only by an attempt that did not succeed, which is closed before the next
                // one opens new objects.
                try
                {
                    ybcSocket.close();

                    if(ybcInStream != null)
                        ybcInStream.close();

                    if(ybcOutStream != null)
                        ybcOutStream.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }

            // On success the main layout is hidden and the configuration scroll view is shown in
            // its place.
            if(connect)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressButtonConfig.setVisibility(View.INVISIBLE);
                        layoutMain.setVisibility(View.INVISIBLE);
                        scrollConfig.setVisibility(View.VISIBLE);
                    }
                });
            }
            else
            {
                // On failure the flag is cleared, the last attempt's objects are closed again, and
                // ybcSocket is nulled. buttonConfigSend needs all three fields non-null, so it
                // then refuses to send.
                buttonConfigRunning = false;

                try
                {
                    ybcSocket.close();

                    if(ybcInStream != null)
                        ybcInStream.close();

                    if(ybcOutStream != null)
                        ybcOutStream.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }

                ybcSocket = null;

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressButtonConfig.setVisibility(View.INVISIBLE);
                        Toast.makeText(activity, R.string.connectionError, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }
    }
}
