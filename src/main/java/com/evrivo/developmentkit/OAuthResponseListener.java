/*
 * Handles the string bodies of a two-step exchange, with the step chosen by responseType. For step
 * 0 it reads access_token from the body and asks the shared OAuthCommunicator for the GetUUIDV4
 * URL, built from the communicator's host, confName, siteName and email. For step 1 it parses
 * UUID, ServerName and the optional IsSecureCard flag. It passes them, or a fixed error text, with
 * the communicator's callback to notifyUuidResult. Both steps read state the communicator holds.
 */
package com.evrivo.developmentkit;

import com.android.volley.Response;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves one step. The step code is fixed at construction, and the same communicator
 * supplies both the URL parts and the callback.
 */
public final class OAuthResponseListener implements Response.Listener {
    public final OAuthCommunicator communicator;
    /**
     * 0 for the token answer, 1 for the UUID answer. The branches below test no other value.
     */
    public final int responseType;

    public OAuthResponseListener(OAuthCommunicator communicator, int responseType) {
        this.communicator = communicator;
        this.responseType = responseType;
    }

    @Override
    public final void onResponse(Object response) {
        // Assumes the request delivers a String. Any other response type throws ClassCastException
        // here.
        String body = (String) response;
        String value = "";
        // Token step: builds the UUID query (values URL-encoded) and sends it with the access token
        // as a Bearer header.
        if (this.responseType == 0) {
            OAuthCommunicator communicator = this.communicator;
            StringBuilder sb = new StringBuilder();
            sb.append("https://");
            sb.append(communicator.host);
            sb.append("/api/GetUUIDV4/?confName=");
            // Uri.encode escapes reserved characters, so a space or '&' inside a name cannot split
            // the query into extra parameters.
            sb.append(android.net.Uri.encode(communicator.confName));
            sb.append("&siteName=");
            sb.append(android.net.Uri.encode(communicator.siteName));
            sb.append("&email=");
            sb.append(android.net.Uri.encode(communicator.email));
            String sb2 = sb.toString();
            try {
                // If the body is not JSON or has no access_token, value stays "". The header then
                // reads "Bearer " and the request is still sent.
                value = new JSONObject(body).getString("access_token");
            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap hashMap = new HashMap();
            StringBuilder sb3 = new StringBuilder();
            sb3.append("Bearer ");
            sb3.append(value);
            hashMap.put("Authorization", sb3.toString());
            communicator.sendRequest(sb2, 0, null, hashMap, 1);
        } else if (this.responseType == 1) {
            OAuthCommunicator communicator2 = this.communicator;
            if (body != null) {
                String serverName = "";
                boolean secureCard = false;
                try {
                    JSONObject jSONObject = new JSONObject(body);
                    // JSONObject.get throws JSONException when the key is absent, which routes a
                    // missing UUID or ServerName to the catch. String.valueOf turns a numeric UUID
                    // into its text.
                    value = String.valueOf(jSONObject.get("UUID"));
                    serverName = String.valueOf(jSONObject.get("ServerName"));
                    if (jSONObject.has("IsSecureCard")) {
                        String secureFlag = String.valueOf(jSONObject.get("IsSecureCard"));
                        // Only the text "1" counts. A numeric 1 becomes "1" and gives true, while
                        // a boolean true becomes "true" and gives false.
                        secureCard = secureFlag.equals("1");
                    }
                } catch (JSONException unused2) {
                    // A malformed answer, or one without the UUID or server name, is reported as
                    // the server's error.
                    org.codehaus.groovy.transform.stc.k_2.notifyUuidResult(communicator2.callback, null, null, 200, false,
                            "Server side error.Please Try again ");
                    return;
                }
                // Fills the communicator's arcBlue reference from the ArcBlue singleton only when
                // it is still unset.
                if (communicator2.arcBlue == null) {
                    communicator2.arcBlue = ArcBlue.instance;
                }
                // Any other responseType is ignored.
                org.codehaus.groovy.transform.stc.k_2.notifyUuidResult(communicator2.callback, value, serverName, 200, secureCard, "");
            } else {
                // A null body reports the same error text as a malformed one. Status 200 is passed
                // in every branch.
                org.codehaus.groovy.transform.stc.k_2.notifyUuidResult(communicator2.callback, null, null, 200, false,
                        "Server side error.Please Try again ");
            }
        }
    }
}
