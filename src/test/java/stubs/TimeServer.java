// Stand-in for the kit's time server (GET /api/MobileUtil/GetServerCurrentTime over HTTPS on
// 127.0.0.1): answers {"date": its clock} in the server's "yyyy-MM-ddTHH:mm:ss.fffffffZ" form. Its
// clock is the host clock moved by offsetMillis; requests counts the calls.
package stubs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeServer extends LocalHttps {
    public volatile long offsetMillis;
    public volatile int requests;

    public TimeServer() throws Exception {
        server.createContext("/api/MobileUtil/GetServerCurrentTime", exchange -> {
            requests++;
            if (!exchange.getRequestMethod().equals("GET")) {
                answer(exchange, 405, "{}");
                return;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            answer(exchange, 200, "{\"date\":\"" + format.format(new Date(System.currentTimeMillis() + offsetMillis)) + "\"}");
        });
        start();
    }
}
