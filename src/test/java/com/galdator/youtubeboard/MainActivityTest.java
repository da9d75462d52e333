/*
 * Checks MainActivity's four menu buttons and its handling of the location permission. The button
 * test grants both location permissions, then for each button clicks it, checks that its icon
 * switched to the pressed drawable and that nothing has started yet, advances the main looper 100
 * ms and checks which screen opened. The permission tests feed onRequestPermissionsResult a
 * refused or empty result and expect a dialog whose positive button finishes the activity.
 */
package com.galdator.youtubeboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdator.youtubeboard.ui.ChannelActivity;
import com.galdator.youtubeboard.ui.InformationActivity;
import com.galdator.youtubeboard.ui.MainActivity;
import com.galdator.youtubeboard.ui.WifiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void eachButtonShowsItsPressedIconThenOpensItsScreenAfter100ms() {
        // Granted before launch, unlike the permission tests, where launch requests them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch();
        int[] buttons = {R.id.layoutWiFiConfiguration, R.id.layoutChannelConfiguration, R.id.layoutInformation, R.id.layoutTutorial};
        int[] icons = {R.id.imgWifiConfiguration, R.id.imgChannelConfiguration, R.id.imgInformation, R.id.imgTutorial};
        int[] pressed = {R.drawable.wificonfiguration_hover, R.drawable.channelconfiguration_hover, R.drawable.information_hover, R.drawable.tutorial_hover};
        // The tutorial entry is null because that button opens nothing after the delay.
        Class<?>[] screens = {WifiActivity.class, ChannelActivity.class, InformationActivity.class, null};
        for (int k = 0; k < buttons.length; k++) {
            activity.findViewById(buttons[k]).performClick();
            ImageView icon = activity.findViewById(icons[k]);
            assertEquals(pressed[k], shadowOf(icon.getDrawable()).getCreatedFromResId());
            // Nothing may start at click time; the screen opens only after 100 ms of looper time.
            assertNull(shadowOf(activity).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(activity).getNextStartedActivity();
            // For the tutorial button, the check is that no activity was started.
            if (screens[k] == null) {
                assertNull(started);
            } else {
                assertEquals(screens[k].getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void refusedLocationShowsDialogWhoseButtonClosesTheApp() {
        MainActivity activity = launch();
        // Index 1 of the launch's request must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // Request code 100 with coarse granted and fine denied is enough to show the dialog.
        activity.onRequestPermissionsResult(100,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.messageRunTime), message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish takes effect through the looper after the click, so the looper is idled
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledLocationRequestShowsTheSameDialog() {
        MainActivity activity = launch();
        // Empty arrays are what Android delivers when the request is cancelled; they must show the
        // same dialog.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
