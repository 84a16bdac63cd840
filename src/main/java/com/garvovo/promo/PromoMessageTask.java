/*
 * Requests serverUrl plus /promotions?game= and the encoded game name on a worker thread, parses
 * the reply as a JSON array and turns each element into a Promotion, then passes the list to the
 * delegate in onPostExecute. serverUrl is static and is read when the task runs, so setting it
 * changes every later request.
 */
package com.garvovo.promo;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the promotions for a game from the promotion server and hands them to the delegate on
 * the main thread; on any failure the list is empty.
 */
public class PromoMessageTask extends AsyncTask<Void, Void, List<Promotion>> {
    public interface Delegate {
        void execute(List<Promotion> promotionList);
    }

    /**
     * The promotion server's address.
     */
    public static String serverUrl = "http://localhost:8080";

    private Delegate delegate;
    private String gameName;

    public PromoMessageTask(Delegate delegate, String gameName) {
        this.delegate = delegate;
        this.gameName = gameName;
    }

    @Override
    protected List<Promotion> doInBackground(Void... params) {
        List<Promotion> promotionList = new ArrayList<Promotion>();
        try {
            // The name is URL-encoded as form data, so a name such as "my game" is sent as
            // "my+game".
            URL url = new URL(serverUrl + "/promotions?game=" + URLEncoder.encode(gameName, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d("PromoMessageTask", "status " + connection.getResponseCode());
                    return promotionList;
                }
                JSONArray array = new JSONArray(readAll(connection.getInputStream()));
                for (int i = 0; i < array.length(); i++) {
                    // One element lacking a field throws JSONException, which the catch below
                    // handles.
                    promotionList.add(new Promotion(array.getJSONObject(i)));
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.d("PromoMessageTask", "no promotions", e);
            // Clearing drops the promotions parsed before the failure, so the delegate gets all of
            // them or none.
            promotionList.clear();
        }
        return promotionList;
    }

    @Override
    protected void onPostExecute(List<Promotion> promotionList) {
        delegate.execute(promotionList);
    }

    /**
     * Collects the stream in 4096-byte chunks until read returns -1, and closes it in every case.
     */
    private static String readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding the whole buffer at once keeps a multi-byte UTF-8 character intact when it
            // straddles two chunks.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
