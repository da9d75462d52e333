/*
 * Static helpers shared by activities: trimming a zero-terminated byte buffer to a string, posting
 * toasts from any thread onto the UI thread, measuring usable and full screen size, and checking
 * the Android version.
 */
package com.galdator.youtubeboard.util;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

public class Utils {
    /**
     * Filled by getDimensions; height already excludes status and action bars.
     */
    public static class Dim {
        public int height;
        public int width;

        public int realWidth;
        public int realHeight;


        public int heightActionBar = 0;
        public int heightStatusBar = 0;
    }

    // Builds a string from the bytes before the first zero byte
    public static String byteToString(byte[] b){
        // If no zero byte is found, l reaches b.length and the whole array is copied; a zero at
        // index 0 gives an empty string.
        int l = 0;
        while(l < b.length && b[l] != 0) l++;
        byte[] rb = new byte[l];
        for (int i = 0; i < l; i++) rb[i] = b[i];
        // Decodes with the platform default charset.
        return new String(rb);
    }

    /**
     * Callable from a background thread, since the toast is posted to the activity's UI thread;
     * idMessage is a string resource id.
     */
    public static void toastInUiThread(final AppCompatActivity activity, final int idMessage, final int length){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, idMessage, length).show();
            }
        });
    }

    public static void toastInUiThread(final AppCompatActivity activity, final String message, final int length){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, length).show();
            }
        });
    }

    public static Dim getDimensions(AppCompatActivity activity){
        Dim dim = new Dim();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        TypedValue tv = new TypedValue();

        // getIdentifier returns 0 when the resource is absent, so the status bar height then stays
        // zero.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);

        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            dim.heightActionBar = TypedValue.complexToDimensionPixelSize(tv.data,activity.getResources().getDisplayMetrics());
        }

        if (resourceId > 0) {
            dim.heightStatusBar = activity.getResources().getDimensionPixelSize(resourceId);
        }

        dim.width = displayMetrics.widthPixels;
        // Example: heightPixels 1920, status bar 72 and action bar 168 give height 1680; width is
        // not reduced.
        dim.height = displayMetrics.heightPixels - dim.heightStatusBar - dim.heightActionBar;

        dim.realWidth = realDisplayMetrics.widthPixels;
        dim.realHeight = realDisplayMetrics.heightPixels;

        return dim;
    }

    public static boolean hasAndroidM(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
