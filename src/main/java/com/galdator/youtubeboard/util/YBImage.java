/*
 * Loads an image from a URL into an ImageView: setImageChannel starts an AsyncTask that downloads
 * and decodes the bitmap off the UI thread, then posts it back to the activity's UI thread to
 * display it.
 */
package com.galdator.youtubeboard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class YBImage {

    AppCompatActivity activity;
    ImageView imageView;
    String urlImage;

    public YBImage(AppCompatActivity activity, ImageView imageView, String urlImage) {
        this.activity = activity;
        this.imageView = imageView;
        this.urlImage = urlImage;
    }

    public void setImageChannel() {
        OpenImageTask imageTask = new OpenImageTask();
        // Each call starts a new task, since an AsyncTask instance can run only once.
        imageTask.execute();
    }

    private class OpenImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            URL url;
            try {
                url = new URL(urlImage);
                InputStream inStream = url.openConnection().getInputStream();
                // decodeStream returns null if the data cannot be decoded, and the view then
                // receives that null.
                final Bitmap bmp = BitmapFactory.decodeStream(inStream);
                inStream.close();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bmp);
                    }
                });

            } catch (MalformedURLException e) {
                // Failures are only logged; the view keeps its current image.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
