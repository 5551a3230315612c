package com.brivono.fs.trframework;

import android.os.AsyncTask;

import com.evrivo.developmentkit.ConfigRequestTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends ConfigRequestTask's request: params[0] is the URL, fetched with GET; params[1] is the
 * request kind. result holds the response body, or null when the request failed; a body goes on
 * to the owner's scheduleDelayedAction().
 */
public final class ConfigRequestSender extends AsyncTask<String, Void, String> {
    public final ConfigRequestTask owner;
    public volatile String result;

    public ConfigRequestSender(ConfigRequestTask owner) {
        this.owner = owner;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return new String(ServerClient.readAll(conn.getInputStream()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String body) {
        result = body;
        if (body != null) owner.scheduleDelayedAction();
    }
}
