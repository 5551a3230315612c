package com.evrivo.developmentkit;

import android.content.Context;

import com.android.volley.Response;

import java.util.HashMap;

import org.codehaus.groovy.transform.stc.k_2;

import org.json.JSONObject;

/**
 * Looks up a card's UUID on the site server; OAuthResponseListener handles each step's answer
 * and hands the result to callback (through k_2.notifyUuidResult).
 */
public final class OAuthCommunicator {

    public final Context context;
    public final String host;
    public final String confName;
    public final String siteName;
    public final String email;
    public final k_2.UuidCallback callback;
    public ArcBlue arcBlue;

    public OAuthCommunicator(Context context, String host, String confName, String siteName,
                             String email, k_2.UuidCallback callback) {
        this.context = context;
        this.host = host;
        this.confName = confName;
        this.siteName = siteName;
        this.email = email;
        this.callback = callback;
    }

    /**
     * Starts the lookup: the token request (POST https://host/token, client-credentials grant for
     * the site; its answer is step 0), then the UUID query (step 1).
     */
    public void requestUuid() {
        JSONObject form = new JSONObject();
        try {
            form.put("grant_type", "client_credentials");
            form.put("client_id", siteName);
        } catch (org.json.JSONException ignored) {
        }
        sendRequest("https://" + host + "/token", 1, form, null, 0);
    }

    /** Queues a request whose answer goes to OAuthResponseListener with responseType; body's members go as form parameters. */
    public void sendRequest(String url, int method, JSONObject body, HashMap headers, int responseType) {
        HashMap params = null;
        if (body != null) {
            params = new HashMap();
            for (java.util.Iterator<String> it = body.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, body.optString(key));
            }
        }
        RequestQueueHolder holder;
        synchronized (RequestQueueHolder.class) {
            if (RequestQueueHolder.instance == null) {
                RequestQueueHolder.instance = new RequestQueueHolder(context, 0);
            }
            holder = RequestQueueHolder.instance;
        }
        Response.ErrorListener onError = error -> k_2.notifyUuidResult(callback, null, null,
                error.networkResponse != null ? error.networkResponse.statusCode : 0, false, String.valueOf(error.getMessage()));
        holder.getRequestQueue().add(new HeaderParamStringRequest(method, url,
                new OAuthResponseListener(this, responseType), onError, params, headers));
    }
}
