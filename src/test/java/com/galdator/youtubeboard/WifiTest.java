package com.galdator.youtubeboard;

import static com.galdator.youtubeboard.Host.ip;
import static com.galdator.youtubeboard.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdator.youtubeboard.ui.WifiActivity;
import com.galdator.youtubeboard.ui.WifiConfigActivity;
import com.galdator.youtubeboard.util.Constants;
import com.galdator.youtubeboard.ybnetwork.YBWifi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

import stubs.BoardStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Started only by tests that need the board to answer; closeBoard skips it when null.
     */
    private BoardStandIn board;

    @After
    public void closeBoard() throws Exception {
        if (board != null) board.close();
    }

    private static ScanResult ap(String ssid, String bssid) {
        // Only SSID and BSSID are filled, since the tests give nothing else.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        return result;
    }

    private void radioFinds(ScanResult... results) {
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // 500 ms of looper time lets the activity's receiver handle the broadcast and update the
        // list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private WifiActivity scanWithTwoBoards() {
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        // Two board access points are interleaved with two others. The list must keep only the
        // boards, in scan order, and the others become the network choices.
        radioFinds(ap(Constants.YOUTUBEBOARD_SSID, "02:00:00:00:00:01"), ap("Home", "02:00:00:00:00:10"),
                ap(Constants.YOUTUBEBOARD_SSID, "02:00:00:00:00:02"), ap("Neighbour", "02:00:00:00:00:20"));
        return activity;
    }

    /**
     * Taps the second board. When it joins, the radio already holds the board's BSSID and an
     * address, not associated; the app's own reconnect sets the network id on its thread. The
     * shadow's reconnect also puts its own DHCP info in place, so the stand-in's is set again.
     * With searchAgainFindsNone, Search is pressed first and the radio then finds no board.
     */
    private Intent identifySecondBoard(boolean joins, boolean searchAgainFindsNone) throws Exception {
        WifiActivity activity = scanWithTwoBoards();
        if (searchAgainFindsNone) {
            activity.findViewById(R.id.btSearch).performClick();
            radioFinds(ap("Home", "02:00:00:00:00:10"));
        }
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ip(127, 0, 0, 1);
        // The gateway is set to the server's address, so the joined phone finds the board at
        // 127.0.0.2.
        dhcp.gateway = ip(127, 0, 0, 2);
        if (joins) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setBSSID("02:00:00:00:00:02");
            shadowOf(info).setNetworkId(-1);
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(wifi).setConnectionInfo(info);
        }
        ListView list = activity.findViewById(R.id.ybListView);
        // Position 1 is the second board, BSSID 02:00:00:00:00:02.
        shadowOf(list).performItemClick(1);
        waitUntil(() -> {
            // Checked on every poll because the DHCP info can be swapped at any point of the app's
            // thread. The identity test re-installs this object only when it was replaced.
            if (joins && wifi.getDhcpInfo() != dhcp) shadowOf(wifi).setDhcpInfo(dhcp);
            return activity.findViewById(R.id.layoutProgressId).getVisibility() != View.VISIBLE;
        });
        // Null when no screen started, as happens when the board never joins.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsOnlyTheBoardAccessPoints() {
        ListView list = scanWithTwoBoards().findViewById(R.id.ybListView);
        // Only the two board access points may be listed, out of four results.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("02:00:00:00:00:01", ((YBWifi.YBInfo) list.getAdapter().getItem(0)).BSSID);
        assertEquals("02:00:00:00:00:02", ((YBWifi.YBInfo) list.getAdapter().getItem(1)).BSSID);
        assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
    }

    @Test
    public void noBoardWithin10sShowsMessageAndSearchStartsAgain() throws Exception {
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        radioFinds(ap("Home", "02:00:00:00:00:10"));
        View noBoard = activity.findViewById(R.id.layoutNoYBMessage);
        // After 5 s the no-board message must still be hidden. waitUntil then covers the rest of
        // the 10 s wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, noBoard.getVisibility());
        waitUntil(() -> noBoard.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.btSearch).performClick();
        // Search hides the message at once, before any new result arrives.
        assertEquals(View.INVISIBLE, noBoard.getVisibility());
        radioFinds(ap(Constants.YOUTUBEBOARD_SSID, "02:00:00:00:00:01"));
        ListView list = activity.findViewById(R.id.ybListView);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tapJoinsTheBoardReadsItsMacAndOpensWifiConfig() throws Exception {
        board = Host.board("127.0.0.2");
        Intent intent = identifySecondBoard(true, false);
        // The intent carries the board's SSID and BSSID, the other SSIDs as "aps" in scan order,
        // and the MAC read from the board.
        assertEquals(WifiConfigActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Constants.YOUTUBEBOARD_SSID, intent.getStringExtra("ybDeviceSSID"));
        assertEquals("02:00:00:00:00:02", intent.getStringExtra("ybDeviceBSSID"));
        assertEquals(Arrays.asList("Home", "Neighbour"), intent.getStringArrayListExtra("aps"));
        // Compared as text so that a mismatch prints the byte values.
        assertEquals(Arrays.toString(Host.MAC), Arrays.toString(intent.getByteArrayExtra("ybMAC")));
    }

    @Test
    public void tapAfterASearchThatFindsNoBoardIdentifiesTheListedBoard() throws Exception {
        board = Host.board("127.0.0.2");
        // Search is pressed and finds no board, yet the earlier entries are still tapped, and
        // position 1 must still identify the second board.
        assertEquals("02:00:00:00:00:02", identifySecondBoard(true, true).getStringExtra("ybDeviceBSSID"));
    }

    @Test
    public void boardThatNeverJoinsToasts() throws Exception {
        // No connection info is set, so the board never joins. No screen opens, and the failure
        // toast shows.
        assertNull(identifySecondBoard(false, false));
        assertEquals(app.getString(R.string.notConnectToYoutubeBoard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiConfigSendsPickedNetworkAndPasswordAndCloses() throws Exception {
        board = Host.board("127.0.0.2");
        WifiConfigActivity activity = Robolectric.buildActivity(WifiConfigActivity.class, identifySecondBoard(true, false)).setup().get();
        // The MAC is shown with one leading space, in the form of MAC_TEXT.
        assertEquals(" " + Host.MAC_TEXT, ((TextView) activity.findViewById(R.id.wifiConfigMac)).getText().toString());
        ((Spinner) activity.findViewById(R.id.wifiConfigSpinner)).setSelection(1);
        EditText pass = activity.findViewById(R.id.wifiConfigPass);
        ((CheckBox) activity.findViewById(R.id.wifiConfigShowPass)).setChecked(true);
        // Showing the password must switch the input class to plain text; the mask keeps only the
        // class bits, ignoring variation flags.
        assertEquals(InputType.TYPE_CLASS_TEXT, pass.getInputType() & InputType.TYPE_MASK_CLASS);
        pass.setText("secret pass");
        // Spinner position 1 is "Neighbour", the second non-board network. The activity finishes
        // once the board holds the network and password.
        activity.findViewById(R.id.wifiConfigBtOK).performClick();
        waitUntil(activity::isFinishing);
        assertEquals("Neighbour", board.network);
        assertEquals("secret pass", board.password);
    }
}
