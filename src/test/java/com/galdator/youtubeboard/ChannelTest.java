package com.galdator.youtubeboard;

import static com.galdator.youtubeboard.Host.ip;
import static com.galdator.youtubeboard.Host.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdator.youtubeboard.ui.ChannelActivity;
import com.galdator.youtubeboard.ui.ChannelConfigActivity;
import com.galdator.youtubeboard.ui.InformationActivity;
import com.galdator.youtubeboard.ui.InformationShowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.BoardStandIn;
import stubs.YoutubeApiStandIn;

/** Boards on the home network: the phone at 127.0.0.1, its gateway at 127.0.0.4. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /**
     * Holds every server a test starts, including any the test closes itself, so that closeBoards
     * can reach them all.
     */
    final List<BoardStandIn> boards = new ArrayList<>();

    @Before
    public void phoneOnHomeNetwork() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ip(127, 0, 0, 1);
        dhcp.gateway = ip(127, 0, 0, 4);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @After
    public void closeBoards() throws Exception {
        for (BoardStandIn board : boards) board.close();
    }

    BoardStandIn board(String address) throws Exception {
        // Host.board also picks one free port on first use, so all servers share Constants.YBPORT.
        BoardStandIn board = Host.board(address);
        boards.add(board);
        return board;
    }

    /** Starts the screen and waits for its scan to end; gives the list of boards found. */
    static ListView scanned(AppCompatActivity activity) throws Exception {
        // The searching layout hides whether or not any board was found.
        View searching = activity.findViewById(R.id.channelConfigLayoutProgressSearching);
        waitUntil(() -> searching.getVisibility() != View.VISIBLE);
        return activity.findViewById(R.id.channelConfigList);
    }

    static void tapAndWait(AppCompatActivity activity, ListView list, int position) throws Exception {
        shadowOf(list).performItemClick(position);
        View connecting = activity.findViewById(R.id.channelConfigLayoutProgressConnecting);
        // Tapping starts a connection. When the connecting layout hides, the outcome (a toast, or
        // a started activity) is in place.
        waitUntil(() -> connecting.getVisibility() != View.VISIBLE);
    }

    @Test
    public void listsTheBoardsButNotTheGateway() throws Exception {
        // Boards at .2 and .3 must be listed in address order. The gateway at .4 also runs a
        // server but must be skipped.
        BoardStandIn second = board("127.0.0.2");
        board("127.0.0.3");
        BoardStandIn gateway = board("127.0.0.4");
        ListView list = scanned(Robolectric.buildActivity(ChannelActivity.class).setup().get());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("127.0.0.2", list.getAdapter().getItem(0));
        assertEquals("127.0.0.3", list.getAdapter().getItem(1));
        assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
        // The scan probes each address by sending "mode 0" first, which the gateway must never
        // receive.
        assertEquals("mode 0", second.received.get(0));
        assertFalse(gateway.received.contains("mode 0"));
    }

    @Test
    public void noBoardShowsSearchAgainWhoseButtonScansAgain() throws Exception {
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        ListView list = scanned(activity);
        View searchAgain = activity.findViewById(R.id.channelConfigLayoutNoYoutubeBoard);
        // With no server up, the scan ends with the search-again layout shown.
        assertEquals(View.VISIBLE, searchAgain.getVisibility());

        board("127.0.0.3");
        activity.findViewById(R.id.channelConfigButtonSearchAgain).performClick();
        // The button hides the layout at once and scans again, now finding the board started in
        // between.
        assertEquals(View.INVISIBLE, searchAgain.getVisibility());
        scanned(activity);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tapIdentifiesTheBoardAndOpensChannelConfig() throws Exception {
        BoardStandIn board = board("127.0.0.3");
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        tapAndWait(activity, scanned(activity), 0);
        // A tap identifies the board by sending "mode 1"; on success the screen passes the board's
        // address as the "ip" extra.
        assertTrue(board.received.contains("mode 1"));
        assertEquals(activity.getString(R.string.connectedToYoutubeBoard), ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelConfigActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("127.0.0.3", intent.getStringExtra("ip"));
    }

    /** Taps a board holding Home, Space Facts and code 4 on the information screen; gives what it opens. */
    Intent readBoardInformation(boolean inPieces) throws Exception {
        BoardStandIn board = board("127.0.0.2");
        board.network = "Home";
        board.channelId = "UCstandInSpaceFacts00004";
        board.interval = 4;
        // The flag is handed to the server so its reply arrives split, which
        // informationReadsAReplyThatComesInPieces relies on.
        board.inPieces = inPieces;
        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
        tapAndWait(activity, scanned(activity), 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void informationShowsWhatTheBoardHolds() throws Exception {
        // Held in a local, not a field, so it is closed in finally.
        YoutubeApiStandIn api = Host.api();
        try {
            Intent intent = readBoardInformation(false);
            InformationShowActivity show = Robolectric.buildActivity(InformationShowActivity.class, intent).setup().get();
            TextView title = show.findViewById(R.id.informationChannelTitle);
            // The title arrives only after the API reply, so the test waits for non-empty text.
            waitUntil(() -> title.getText().length() > 0);
            assertEquals("Space Facts", title.getText().toString());
            assertEquals("Home", ((TextView) show.findViewById(R.id.informationWiFiName)).getText().toString());
            // Interval code 4 shows as the five-minute text.
            assertEquals(show.getString(R.string.min5), ((TextView) show.findViewById(R.id.informationUpdateTime)).getText().toString());
            assertEquals(Host.MAC_TEXT, ((TextView) show.findViewById(R.id.informationMAC)).getText().toString());
        } finally {
            api.close();
        }
    }

    @Test
    public void informationReadsAReplyThatComesInPieces() throws Exception {
        // No API server is started, because only the extras read from the board are checked.
        Intent intent = readBoardInformation(true);
        assertEquals("UCstandInSpaceFacts00004", intent.getStringExtra("channelID"));
        assertEquals(4, intent.getIntExtra("updateTime", -1));
        assertArrayEquals(Host.MAC, intent.getByteArrayExtra("mac"));
    }

    @Test
    public void informationWithTheApiDownShowsWhatTheBoardHoldsWithoutTheChannel() throws Exception {
        Host.api().close(); // the app's requests now meet a closed port
        // Built by hand with the same extras a tap on the information screen gives.
        Intent intent = new Intent().putExtra("wifiName", "Home").putExtra("channelID", "UCstandInSpaceFacts00004")
                .putExtra("updateTime", 4).putExtra("mac", Host.MAC);
        InformationShowActivity show = Robolectric.buildActivity(InformationShowActivity.class, intent).setup().get();
        View progress = show.findViewById(R.id.informationProgress);
        // Once the progress view hides with the API unreachable, the title stays empty while the
        // board's own values still show.
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals("", ((TextView) show.findViewById(R.id.informationChannelTitle)).getText().toString());
        assertEquals("Home", ((TextView) show.findViewById(R.id.informationWiFiName)).getText().toString());
    }

    @Test
    public void boardGoneBeforeTheTapToasts() throws Exception {
        BoardStandIn board = board("127.0.0.3");
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        ListView list = scanned(activity);
        // The board is closed after it was listed, so identification at tap time fails.
        board.close();
        tapAndWait(activity, list, 0);
        assertEquals(activity.getString(R.string.notConnectToYoutubeBoard), ShadowToast.getTextOfLatestToast());
        // The failure toasts and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
