package com.galdator.youtubeboard;

import static com.galdator.youtubeboard.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdator.youtubeboard.adapters.ChannelListAdapter;
import com.galdator.youtubeboard.ui.ChannelConfigActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.BoardStandIn;
import stubs.YoutubeApiStandIn;

/** ChannelConfigActivity as IdentificationTask opens it, for a board at 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class ChannelConfigTest {

    private YoutubeApiStandIn api;
    private BoardStandIn board;

    @After
    public void close() throws Exception {
        if (api != null) api.close();
        if (board != null) board.close();
    }

    private ChannelConfigActivity open() {
        return Robolectric.buildActivity(ChannelConfigActivity.class, new Intent().putExtra("ip", "127.0.0.2")).setup().get();
    }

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
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cooking with Ana", text(row, R.id.channelListChannelTitle));
        assertEquals("1.234.567 subscribers", text(row, R.id.channelListChannelSubscribers));

        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelConfigllCurrentChannel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelConfigLayoutMain).getVisibility());
        assertEquals("Cooking Daily", text(activity.getWindow().getDecorView(), R.id.channelConfigChannelTitle));
        assertEquals("7", text(activity.getWindow().getDecorView(), R.id.channelConfigChannelSub));
    }

    @Test
    public void backFromTheListReturnsToTheForm() throws Exception {
        api = Host.api();
        ChannelConfigActivity activity = open();
        search(activity, "garden");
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
        activity.findViewById(R.id.channelConfigButtonSendChannel).performClick();
        waitUntil(activity::isFinishing);
        assertEquals("UCstandInSpaceFacts00004", board.channelId);
        assertEquals(4, board.interval);
        assertEquals(activity.getString(R.string.channelSetSend), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendWithNoChannelPickedToasts() {
        ChannelConfigActivity activity = open();
        activity.findViewById(R.id.channelConfigButtonSendChannel).performClick();
        assertEquals(activity.getString(R.string.chooseChannel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendToAGoneBoardToasts() throws Exception {
        api = Host.api();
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
        board = Host.board("127.0.0.2");
        ChannelConfigActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.buttonConfig);
        View panel = activity.findViewById(R.id.scrollYoutubeButtonConfig);
        waitUntil(() -> panel.getVisibility() == View.VISIBLE);
        ((SeekBar) activity.findViewById(R.id.brightness)).setProgress(40);
        activity.findViewById(R.id.buttonColor3).performClick();
        waitUntil(() -> board.received.contains("triple 40,3,0"));
        assertEquals("triple 100,0,0", board.received.get(board.received.indexOf("mode 5") + 1));

        activity.findViewById(R.id.buttonColor5).performClick();
        activity.onBackPressed();
        waitUntil(() -> board.received.contains("connection closed"));
        assertEquals("triple 40,5,1", board.received.get(board.received.size() - 2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelConfigLayoutMain).getVisibility());
        assertEquals(activity.getString(R.string.buttonConfigured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonConfigWithNoBoardToastsAndKeepsThePanelHidden() throws Exception {
        ChannelConfigActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.buttonConfig);
        View progress = activity.findViewById(R.id.channelConfigProgressButtonConfiguration);
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals(activity.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scrollYoutubeButtonConfig).getVisibility());
    }

    @Test
    public void subscriberCountsAreGroupedByThousands() {
        assertEquals("7", ChannelListAdapter.convertSubscriber("7"));
        assertEquals("1.234", ChannelListAdapter.convertSubscriber("1234"));
        assertEquals("1.234.567", ChannelListAdapter.convertSubscriber("1234567"));
    }
}
