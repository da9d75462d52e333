/*
 * Starts the app the way a launcher would. It asks the package manager which activity in this
 * package answers MAIN with the LAUNCHER category, builds that activity with the same intent, and
 * prints its visible view tree to standard output. print walks views depth first: text views print
 * their text in brackets, image views their resource name and layout size, and clickable groups a
 * button line whose children are indented one level deeper.
 */
package com.galdator.youtubeboard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as the Android launcher does, from the manifest's launcher intent,
 * and prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // Views that are not VISIBLE are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + "[" + ((TextView) view).getText() + "]");
        } else if (view instanceof ImageView) {
            // Layout width and height print the negative constants for match_parent or
            // wrap_content when the layout uses those, not pixel sizes.
            System.out.println(indent + "image " + view.getResources().getResourceEntryName(view.getId())
                    + " " + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        } else if (view instanceof ViewGroup) {
            if (view.isClickable()) {
                System.out.println(indent + "button " + view.getResources().getResourceEntryName(view.getId()) + ":");
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of a clickable group get two more spaces, so they read as the button's
                // contents.
                print(((ViewGroup) view).getChildAt(i), view.isClickable() ? indent + "  " : indent);
            }
        }
    }
}
