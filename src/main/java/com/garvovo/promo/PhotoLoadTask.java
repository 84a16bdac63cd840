/*
 * Fetches one image URL over HTTP on AsyncTask's worker thread, decodes the body with
 * BitmapFactory, and passes the URL together with the result to the delegate from onPostExecute. A
 * non-200 status, an exception or an undecodable body each end as a null bitmap.
 */
package com.garvovo.promo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image and hands it to the delegate on the main thread; the bitmap is null when the
 * download fails.
 */
public class PhotoLoadTask extends AsyncTask<Void, Void, Bitmap> {
    public interface Delegate {
        void execute(String url, Bitmap bitmap);
    }

    private Delegate delegate;
    private String url;

    public PhotoLoadTask(Delegate delegate, String url) {
        this.delegate = delegate;
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Only 200 counts as success; any other status returns null without reading the
                // body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d("PhotoLoadTask", "status " + connection.getResponseCode() + " for " + url);
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    // decodeStream itself yields null when the bytes are not an image.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } finally {
                // The nested finally blocks close the stream and then disconnect, even when
                // decoding throws.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.d("PhotoLoadTask", "download failed: " + url, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        delegate.execute(url, bitmap);
    }
}
