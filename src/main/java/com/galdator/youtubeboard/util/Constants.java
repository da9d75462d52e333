/*
 * Holds app-wide static settings: four scale and four proportion floats, one per screen, plus the
 * access-point name and password, a port, two timing values and a device name; none is final, so
 * any code can reassign them.
 */
package com.galdator.youtubeboard.util;

public class Constants {

    public static float scaleWiFiConfiguration = 1.2285714f;
    public static float scaleChannelConfiguration = 1.3333333f;
    public static float scaleInformation = 1.0f;
    public static float scaleTutorial = 0.9107883f;

    public static float propWiFiConfiguration = 0.111328125f;
    public static float propChannelConfiguration = 0.10872396f;
    public static float propInformation = 0.13346355f;
    public static float propTutorial = 0.15885417f;

    public static String YOUTUBEBOARD_SSID = "YoutubeBoard";
    public static String YOUTUBEBOARD_PASS = "youtubeboard123456789";
    /**
     * 80 is the standard HTTP port.
     */
    public static int YBPORT = 80;
    public static int CONNECTION_AP_TIME = 10000;
    public static int TO_CHANNEL_CONNECTION = 7000;
    public static String YBDEVICE_NAME = "YoutubeBoard";
}
