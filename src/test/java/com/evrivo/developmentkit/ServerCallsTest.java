/*
 * Checks the kit's network calls end to end on Robolectric. One is the visitor-card activation
 * that asks a time server before a door opens. The other is the OAuthCommunicator lookup that
 * fetches a token and then a card UUID. setUp clears the shared request queue, builds a ready kit,
 * starts a local TimeServer and stores its host under ErrorReporter.keyServerHost, where the kit's
 * time request goes in these tests. Tests add visitor cards, feed door-reader scan results through
 * tap, and poll with await until the asynchronous answer shows.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.DoorReader;
import stubs.OAuthServer;
import stubs.TimeServer;

/** The server calls through Volley: the visitor time check and the OAuth card-UUID lookup, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ArcBlue arcBlue;
    private TimeServer time;

    /**
     * Polls at most 500 times, idling the main looper and sleeping 20 ms each round, about 10 s in
     * all. Volley delivers responses on the main looper, so without the idle the condition could
     * not turn true. The final assertion turns a timeout into a test failure.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the shared holder keeps a queue made in an earlier test out of this one.
        RequestQueueHolder.instance = null;
        arcBlue = ReaderSessionTest.readyKit(app);
        time = new TimeServer();
        // commit() writes at once, so the server host is stored before any request reads it.
        app.getSharedPreferences(ErrorReporter.prefsName, 0).edit().putString(ErrorReporter.keyServerHost, time.host()).commit();
    }

    @After
    public void tearDown() {
        // One test stops the server itself, so for that test stop() runs a second time here.
        time.stop();
    }

    private Vcard visitor(String start, int state) {
        Vcard card = ReaderSessionTest.card("7", "01", "0004AABBCCDD");
        // visitorInfo holds a start, a name and an end in 2099; only the start differs between
        // tests, and the given state is set before the card is added to the manager.
        card.visitorInfo = start + ",guest,2099-01-01T00:00:00";
        card.setState(state);
        arcBlue.getVcardManager().cards.add(card);
        return card;
    }

    private BleScanManager tap(DoorReader reader) {
        BleScanManager manager = ReaderSessionTest.start();
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        return manager;
    }

    @Test
    public void theServerTimeActivatesAStartedVisitorCardWhichThenOpens() throws Exception {
        DoorReader reader = new DoorReader("AA:BB:CC:00:02:01", ReaderSessionTest.SETTINGS, "AABBCCDD");
        Vcard card = visitor("2020-01-01T00:00:00", 0);
        BleScanManager manager = tap(reader);
        await(() -> reader.openings == 1);
        // One time request was enough: the card moved from state 0 to 1, was registered as a
        // visitor, and the stored server time now holds a year starting with 20.
        assertEquals(1, time.requests);
        assertEquals(1, card.getState());
        assertTrue(VisitorRegistry.fromContext(app).contains(card.getConfName()));
        assertTrue(app.getSharedPreferences(ErrorReporter.prefsName, 0).getString(ErrorReporter.keyServerTime, "").startsWith("20"));
        // Job 380 revokes the visitor cards.
        Robolectric.buildService(VisitorHandlerJobService.class).create().get().onStartJob(ComponentsTest.job(380, new PersistableBundle()));
        // After job 380 runs on a freshly created service, access with the same cards is answered
        // 81.
        assertEquals(81, manager.requestAccess(2, new ArrayList(arcBlue.getVcardManager().cards), true));
    }

    @Test
    public void aVisitorCardNotStartedYetOrWithoutTheServerIsRefused() throws Exception {
        // A start in 2099 lies after the server's time, so the card stays inactive and the
        // single-card inactive toast shows.
        visitor("2099-01-01T00:00:00", 0);
        tap(new DoorReader("AA:BB:CC:00:02:02", ReaderSessionTest.SETTINGS, "AABBCCDD"));
        await(() -> app.getString(R.string.toast_card_inactive).equals(ShadowToast.getTextOfLatestToast()));
        // The server down: the error listener goes on without activating; two inactive cards give toast 83.
        time.stop();
        visitor("2020-01-01T00:00:00", 0);
        // The controller singleton is cleared so the second tap does not run on the first tap's
        // controller.
        BleController.instance = null;
        BleScanManager manager = tap(new DoorReader("AA:BB:CC:00:02:03", ReaderSessionTest.SETTINGS, "AABBCCDD"));
        manager.lastErrorToastTime = 0;
        await(() -> app.getString(R.string.toast_cards_inactive).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aStaleServerTimeRefusesVisitorCards() throws Exception {
        // The server time stored is from 1970: the active visitor card is refused without asking the server.
        visitor("2020-01-01T00:00:00", 1);
        tap(new DoorReader("AA:BB:CC:00:02:04", ReaderSessionTest.SETTINGS, "AABBCCDD"));
        assertEquals(app.getString(R.string.toast_revoke_defunct), ShadowToast.getTextOfLatestToast());
        // No request was sent, so the refusal came from the stored time alone.
        assertEquals(0, time.requests);
    }

    @Test
    public void theUuidLookupGetsATokenThenTheCard() throws Exception {
        OAuthServer oauth = new OAuthServer();
        try {
            oauth.sites.add("site 1");
            // Cards are keyed as conf|site|email; the value holds the UUID, the server name and a
            // flag that reaches the callback as secure.
            oauth.cards.put("conf1|site 1|a+b@example.com", new String[] {"uuid-1", "server-1", "1"});
            List<String> results = new ArrayList<>();
            org.codehaus.groovy.transform.stc.k_2.UuidCallback callback =
                    (uuid, server, status, secure, error) -> results.add(uuid + " " + server + " " + status + " " + secure);
            new OAuthCommunicator(app, oauth.host(), "conf1", "site 1", "a+b@example.com", callback).requestUuid();
            await(() -> results.size() == 1);
            assertEquals("uuid-1 server-1 200 true", results.get(0));
            // An unknown site gets no token; an unknown card is not found.
            new OAuthCommunicator(app, oauth.host(), "conf1", "site 2", "a+b@example.com", callback).requestUuid();
            await(() -> results.size() == 2);
            // Site 2 gets no token, so the lookup stops at 401; conf2 gets a token but no card,
            // giving 404.
            assertEquals("null null 401 false", results.get(1));
            new OAuthCommunicator(app, oauth.host(), "conf2", "site 1", "a+b@example.com", callback).requestUuid();
            await(() -> results.size() == 3);
            assertEquals("null null 404 false", results.get(2));
            // Three lookups issued two tokens, for the first and third, because the unknown site
            // got none.
            assertEquals(2, oauth.tokens.size());
            // An answer without the server name is the server's error, not a found card.
            oauth.cards.put("conf3|site 1|a+b@example.com", new String[] {"uuid-3", null, "0"});
            new OAuthCommunicator(app, oauth.host(), "conf3", "site 1", "a+b@example.com", callback).requestUuid();
            await(() -> results.size() == 4);
            // The status is 200, but uuid and server come back null and secure false, because the
            // stored server name is null.
            assertEquals("null null 200 false", results.get(3));
        } finally {
            oauth.stop();
        }
    }
}
