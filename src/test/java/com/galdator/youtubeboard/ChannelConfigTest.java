/*
 * Drives ChannelConfigActivity in Robolectric against a local YouTube API server from Host.api()
 * and a board server from Host.board, covering channel search, picking a channel, sending it with
 * an interval to the board, and the button colour panel. Each test opens the screen through open()
 * with board address 127.0.0.2. search() types a query, taps the search image, and runs the main
 * looper until the result layout shows. The api and board fields are set only by tests that start
 * them, and close() shuts whichever exist after every test.
 */
package com.galdator.youtubeboard;

import static com.galdator.youtubeboard.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdator.youtubeboard.adapters.ChannelListAdapter;
import com.galdator.youtubeboard.ui.ChannelConfigActivity;
import com.galdator.youtubeboard.ybnetwork.YBChannel;
import com.galdator.youtubeboard.youtubeapi.Http;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.BoardStandIn;
import stubs.YoutubeApiStandIn;

/** ChannelConfigActivity as IdentificationTask opens it, for a board at 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class ChannelConfigTest {

    /**
     * Null unless the test started the API server; close() skips it when null.
     */
    private YoutubeApiStandIn api;
    private BoardStandIn board;

    @After
    public void close() throws Exception {
        if (api != null) api.close();
        if (board != null) board.close();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are live when it
     * is returned; the "ip" extra names the board address the screen talks to.
     */
    private ChannelConfigActivity open() {
        return Robolectric.buildActivity(ChannelConfigActivity.class, new Intent().putExtra("ip", "127.0.0.2")).setup().get();
    }

    /**
     * The results layout turning VISIBLE marks the end of the search, not the adapter filling;
     * waitUntil fails the test if this takes more than 15 s.
     */
    private ListView search(ChannelConfigActivity activity, String text) throws Exception {
        ((EditText) activity.findViewById(R.id.channelConfigSearch)).setText(text);
        activity.findViewById(R.id.channelConfigImgSearchButton).performClick();
        View list = activity.findViewById(R.id.channelConfigLayoutListChannels);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        return activity.findViewById(R.id.channelConfigListViewChannel);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsMatchingChannelsAndPickFillsCurrentChannel() throws Exception {
        api = Host.api();
        ChannelConfigActivity activity = open();
        ListView list = search(activity, "cooking");
        // Query "cooking" must give exactly two rows, in the order the server returns them.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cooking with Ana", text(row, R.id.channelListChannelTitle));
        // Subscriber counts are grouped in threes with dots, as convertSubscriber does: 1234567
        // becomes 1.234.567.
        assertEquals("1.234.567 subscribers", text(row, R.id.channelListChannelSubscribers));

        // Row 1, not row 0, is picked, which checks that the tapped position is used. The form
        // then shows the second match, and its count 7 stays ungrouped because it has fewer than
        // four digits.
        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelConfigllCurrentChannel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelConfigLayoutMain).getVisibility());
        assertEquals("Cooking Daily", text(activity.getWindow().getDecorView(), R.id.channelConfigChannelTitle));
        assertEquals("7", text(activity.getWindow().getDecorView(), R.id.channelConfigChannelSub));
    }

    @Test
    public void searchWithTheApiDownShowsAnEmptyList() throws Exception {
        // Host.api() has already rewritten Http's addresses to this server, so closing it at once
        // makes the search fail. The list must still turn visible, with no rows. api stays null
        // because nothing is left to close.
        Host.api().close(); // the app's requests now meet a closed port
        assertEquals(0, search(open(), "cooking").getAdapter().getCount());
    }

    @Test
    public void channelsWhoseCountCantBeFetchedAreStillListed() throws Exception {
        api = Host.api();
        // Only the statistics requests fail; Host.api() points the address back for later tests.
        Http.GET_YOUTUBE_API_CHANNEL = "https://localhost:1/youtube/v3/channels?part=statistics&id=";
        // Port 1 on localhost refuses the statistics requests while the search still reaches the
        // server, so rows must be built without their counts.
        ListView list = search(open(), "cooking");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Cooking with Ana", text(list.getAdapter().getView(0, null, list), R.id.channelListChannelTitle));
    }

    @Test
    public void backFromTheListReturnsToTheForm() throws Exception {
        api = Host.api();
        ChannelConfigActivity activity = open();
        search(activity, "garden");
        // Back while the results show must go back to the form and not finish the activity.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.channelConfigLayoutListChannels).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelConfigLayoutMain).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sendGivesTheBoardThePickedChannelAndIntervalAndCloses() throws Exception {
        api = Host.api();
        board = Host.board("127.0.0.2");
        ChannelConfigActivity activity = open();
        shadowOf(search(activity, "space")).performItemClick(0);
        ((RadioButton) activity.findViewById(R.id.channelConfigRadio5min)).setChecked(true);
        // Checking the 5-minute radio must reach the board as interval code 4;
        // InformationShowActivity maps code 4 back to the min5 text.
        activity.findViewById(R.id.channelConfigButtonSendChannel).performClick();
        // Waiting on isFinishing lets the send on the app's thread complete before the board's
        // received fields are read.
        waitUntil(activity::isFinishing);
        assertEquals("UCstandInSpaceFacts00004", board.channelId);
        assertEquals(4, board.interval);
        assertEquals(activity.getString(R.string.channelSetSend), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendWithNoChannelPickedToasts() {
        // Neither the API nor a board is started. The missing-channel check must toast before any
        // network use.
        ChannelConfigActivity activity = open();
        activity.findViewById(R.id.channelConfigButtonSendChannel).performClick();
        assertEquals(activity.getString(R.string.chooseChannel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendToAGoneBoardToasts() throws Exception {
        api = Host.api();
        // No board server is started, so the send fails. The progress view hiding marks the end of
        // the attempt, and the screen must stay open.
        ChannelConfigActivity activity = open();
        shadowOf(search(activity, "garden")).performItemClick(0);
        activity.findViewById(R.id.channelConfigButtonSendChannel).performClick();
        View progress = activity.findViewById(R.id.channelConfigProgressChannelConfiguration);
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals(activity.getString(R.string.errorSendConfig), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void buttonConfigHoldsMode5AndSendsChangedTriplesThenBackSendsTheLastOneAndEndsIt() throws Exception {
        // Only the board is needed, because the button panel never uses the API.
        board = Host.board("127.0.0.2");
        ChannelConfigActivity activity = open();
        // The menu item opens a connection to the board, and the panel turns visible once it is
        // up.
        shadowOf(activity).clickMenuItem(R.id.buttonConfig);
        View panel = activity.findViewById(R.id.scrollYoutubeButtonConfig);
        waitUntil(() -> panel.getVisibility() == View.VISIBLE);
        ((SeekBar) activity.findViewById(R.id.brightness)).setProgress(40);
        // The board records each command as text. Brightness 40 and colour button 3 must produce
        // "triple 40,3,0".
        activity.findViewById(R.id.buttonColor3).performClick();
        waitUntil(() -> board.received.contains("triple 40,3,0"));
        // The command right after "mode 5" must be the triple 100,0,0, sent on entering the mode
        // before any change by the user.
        assertEquals("triple 100,0,0", board.received.get(board.received.indexOf("mode 5") + 1));

        activity.findViewById(R.id.buttonColor5).performClick();
        // Back sends the last pending triple and then ends the connection, so that triple sits
        // second from the end, just before "connection closed". Its third value is 1 for colour 5,
        // where it was 0 for colour 3.
        activity.onBackPressed();
        waitUntil(() -> board.received.contains("connection closed"));
        assertEquals("triple 40,5,1", board.received.get(board.received.size() - 2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelConfigLayoutMain).getVisibility());
        assertEquals(activity.getString(R.string.buttonConfigured), ShadowToast.getTextOfLatestToast());
    }

    /** A crash in an AsyncTask reaches the default handler, as it ends the app on a phone. */
    @Test
    public void aSendQueuedRightAfterTheLastOneDoesNotCrash() throws Exception {
        board = Host.board("127.0.0.2");
        // A copy-on-write list, because the handler adds from whichever thread crashed while the
        // test thread reads.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Kept so the finally block can restore it and the catch-all handler does not reach later
        // tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ChannelConfigActivity activity = open();
            View panel = activity.findViewById(R.id.scrollYoutubeButtonConfig);
            // A YBChannel of its own, bound to the activity's views, lets the test queue two sends
            // back to back without going through the UI.
            YBChannel channel = new YBChannel(activity, "127.0.0.2", activity.findViewById(R.id.channelConfigLayoutMain),
                    (ScrollView) panel, activity.findViewById(R.id.channelConfigProgressButtonConfiguration));
            channel.buttonConfigConnection();
            waitUntil(() -> panel.getVisibility() == View.VISIBLE);
            channel.buttonConfigSend(40, 5, 1);
            // Queued right behind the first send, while it may still be pending.
            channel.buttonConfigSend(40, 6, 0);
            CountDownLatch drained = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time in order. Once this task counts down, both
            // sends have run, and any crash they threw has reached the handler. The await gives up
            // after 5 s.
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            drained.await(5, TimeUnit.SECONDS);
            // Comparing strings puts any caught exception in the failure message.
            assertEquals("[]", crashes.toString());
            // The first triple must still reach the board.
            waitUntil(() -> board.received.contains("triple 40,5,1"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void buttonConfigWithNoBoardToastsAndKeepsThePanelHidden() throws Exception {
        // No board server runs, so the connection fails.
        ChannelConfigActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.buttonConfig);
        View progress = activity.findViewById(R.id.channelConfigProgressButtonConfiguration);
        // The progress view leaving VISIBLE marks the end of the failed attempt. The panel must
        // then still be INVISIBLE.
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals(activity.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollYoutubeButtonConfig).getVisibility());
    }

    @Test
    public void subscriberCountsAreGroupedByThousands() {
        // Dots go in every three digits from the right: "1234" gives "1.234" and "1234567" gives
        // "1.234.567", while "7" stays as is.
        assertEquals("7", ChannelListAdapter.convertSubscriber("7"));
        assertEquals("1.234", ChannelListAdapter.convertSubscriber("1234"));
        assertEquals("1.234.567", ChannelListAdapter.convertSubscriber("1234567"));
    }
}
