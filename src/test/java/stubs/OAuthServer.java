// Stand-in for the site's OAuth and card-UUID server (HTTPS on 127.0.0.1): POST /token with a
// client-credentials grant for a registered site issues a bearer token; GET /api/GetUUIDV4/ with
// such a token answers the UUID, server name and secure flag of the card (conf name, site, email)
// from its card table (a card without a server name is answered without that field), 401 without
// a valid token and 404 for an unknown card.
package stubs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class OAuthServer extends LocalHttps {
    public final Set<String> sites = new HashSet<>();
    public final Set<String> tokens = new HashSet<>();
    /** "confName|siteName|email" to {UUID, ServerName, IsSecureCard}. */
    public final Map<String, String[]> cards = new HashMap<>();

    public OAuthServer() throws Exception {
        server.createContext("/token", exchange -> {
            Map<String, String> form = form(body(exchange));
            if (!exchange.getRequestMethod().equals("POST") || !"client_credentials".equals(form.get("grant_type"))
                    || !sites.contains(form.get("client_id"))) {
                answer(exchange, 401, "{\"error\":\"invalid_client\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
        });
        server.createContext("/api/GetUUIDV4/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                answer(exchange, 401, "{}");
                return;
            }
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String[] card = cards.get(query.get("confName") + "|" + query.get("siteName") + "|" + query.get("email"));
            if (card == null) {
                answer(exchange, 404, "{}");
                return;
            }
            answer(exchange, 200, "{\"UUID\":\"" + card[0] + "\"" + (card[1] == null ? "" : ",\"ServerName\":\"" + card[1] + "\"")
                    + ",\"IsSecureCard\":\"" + card[2] + "\"}");
        });
        start();
    }
}
