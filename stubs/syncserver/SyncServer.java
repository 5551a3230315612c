// Stand-in for the SDK's sync server and firmware inventory, which cannot be had here: a local
// HTTP server (see the class comment).
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's sync server and its firmware inventory (hosts that can't be had): a small
 * HTTP server on 127.0.0.1 with an ephemeral port. It keeps its own state — the authorization codes
 * it issued, and for each the registration (PIN), the credential, the authorized devices, owners,
 * owner permissions, meterings, device names and the granted flags (installer mode, debug logging,
 * automatic audit-log read count); and the inventory's firmware sets — and answers
 * com.brivono.fs.trframework.ServerClient's calls from it, in the wire format described there.
 */
public final class SyncServer implements HttpHandler {

    /** What the server holds for one issued authorization code. */
    public static final class Account {
        public String pin;
        public boolean registered;
        public JSONObject credential;
        public JSONArray authorizedDevices = new JSONArray();
        public final JSONArray owners = new JSONArray();
        public final JSONArray ownerPermissions = new JSONArray();
        public final JSONArray meterings = new JSONArray();
        public final JSONArray deviceNames = new JSONArray();
        public boolean installerModeEnabled;
        public boolean debugLoggingEnabled;
        public int automaticAuditLogReadCount;
        public int syncCount;
        public JSONObject clientMetaData;
    }

    public final HashMap<String, Account> accounts = new HashMap<>();
    public final ArrayList<JSONObject> firmwareSets = new ArrayList<>();
    public volatile int apiVersion = 3;
    // While set, a sync waits for it (up to 10 s) before it is answered
    public volatile CountDownLatch syncGate;
    private final HttpServer http;

    public SyncServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Account issue(String authorizationCode) {
        Account account = new Account();
        accounts.put(authorizationCode, account);
        return account;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            CountDownLatch gate = syncGate;
            if (path.endsWith("/sync") && gate != null)
                gate.await(10, TimeUnit.SECONDS);
            answer = answer(path.substring(path.lastIndexOf('/') + 1), body);
        }
        catch (SecurityException ex) {
            status = 403;
            answer = error(ex.getMessage());
        }
        catch (Exception ex) {
            status = 400;
            answer = error(String.valueOf(ex.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String call, JSONObject body) throws JSONException {
        switch (call) {
            case "ping":
                return new JSONObject().put("apiVersion", apiVersion).put("serverTime", System.currentTimeMillis());
            case "firmwareSets":
                return new JSONObject().put("firmwareSets", new JSONArray(firmwareSets));
            case "register": {
                Account account = accounts.get(body.optString("authorizationCode"));
                if (account == null || body.optString("pin").isEmpty())
                    throw new SecurityException("Unknown authorization code");
                account.pin = body.optString("pin");
                account.registered = true;
                return new JSONObject().put("apiVersion", apiVersion);
            }
        }
        Account account = accounts.get(body.optString("authorizationCode"));
        if (account == null || !account.registered || !body.optString("pin").equals(account.pin))
            throw new SecurityException("Not registered");
        switch (call) {
            case "sync":
                account.syncCount++;
                account.clientMetaData = body.optJSONObject("clientMetaData");
                return new JSONObject().put("apiVersion", apiVersion).put("credential", account.credential)
                        .put("authorizedDevices", account.authorizedDevices).put("owners", account.owners)
                        .put("ownerPermissions", account.ownerPermissions).put("meterings", account.meterings)
                        .put("deviceNames", account.deviceNames).put("installerModeEnabled", account.installerModeEnabled)
                        .put("debugLoggingEnabled", account.debugLoggingEnabled)
                        .put("automaticAuditLogReadCount", account.automaticAuditLogReadCount);
            case "removeAuthorizations":
                account.authorizedDevices = new JSONArray();
                return new JSONObject();
            case "removeCredentials":
                account.registered = false;
                account.pin = null;
                return new JSONObject();
            default:
                throw new IllegalArgumentException("No such call: " + call);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        }
        catch (JSONException ex) {
            return new JSONObject();
        }
    }
}
