/*
 * Runs the development kit's jobs under Robolectric and prints what each returns. It sets the card
 * flags on a Vcard, checks a Diffie-Hellman agreement between two exchanges, taps a DoorReader
 * through the scan manager of a TaptapService, and looks up a card UUID through OAuthCommunicator
 * against an OAuthServer. Bluetooth permissions, the enabled adapter and the scan-enabled
 * preference are all set before ArcBlue is built. The card joins the VcardManager list before the
 * service is created.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.BleController;
import com.evrivo.developmentkit.BleScanManager;
import com.evrivo.developmentkit.DiffieHellmanExchange;
import com.evrivo.developmentkit.ErrorReporter;
import com.evrivo.developmentkit.OAuthCommunicator;
import com.evrivo.developmentkit.RequestQueueHolder;
import com.evrivo.developmentkit.TaptapService;
import com.evrivo.developmentkit.Vcard;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.DoorReader;
import stubs.OAuthServer;

/**
 * The developmentkit jobs on made-up data (under Robolectric): a card's flags, a Diffie-Hellman
 * exchange, a tap on the stand-in door reader, and a card-UUID lookup on the stand-in OAuth server.
 */
public class DevelopmentKitExample {

    public static void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The scan and connect permissions, and the enabled adapter, are in place before the kit
        // or the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // commit writes synchronously, so the flag is stored before ArcBlue and the service below
        // read their settings.
        app.getSharedPreferences(ErrorReporter.prefsName, 0).edit().putBoolean(ErrorReporter.keyScanEnabled, true).commit();
        ErrorReporter.scanEnabledState = -1;
        ArcBlue arcBlue = new ArcBlue(app);

        Vcard card = new Vcard(false);
        card.setSiteCode("7");
        card.setOptions("2900");
        card.setData("0004AABBCCDD");
        System.out.println("card: plain data " + card.canDisplayVcardData() + ", screen unlock required "
                + card.isScreenUnlockRequiredToAuth() + ", data bytes " + card.getDataBytesOnly());

        // Each side generates its own public value before it computes the secret. phonePublic is
        // kept because the other side needs it only after its own value is made inside the first
        // call.
        DiffieHellmanExchange phone = new DiffieHellmanExchange();
        DiffieHellmanExchange other = new DiffieHellmanExchange();
        byte[] phonePublic = phone.generatePublicValue();
        System.out.println("Diffie-Hellman secrets equal: "
                + Arrays.equals(phone.computeSharedSecret(other.generatePublicValue()), other.computeSharedSecret(phonePublic)));

        DoorReader reader = new DoorReader("AA:BB:CC:DD:EE:01", new byte[] {7, 2, 9, 1, 2, 0x01, 0, 0}, "AABBCCDD");
        // The card joins the kit's card list before the service is built, so the tap below has a
        // card to offer.
        arcBlue.getVcardManager().cards.add(card);
        // The host starts the reader service, which runs the kit and scans.
        BleScanManager manager = Robolectric.buildService(TaptapService.class).create().get().scanManager;
        // The same advertisement from the reader is delivered twice, at signal strength -45.
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        manager.scanCallback.onScanResult(1, reader.scanResult(-45));
        // Advancing the main looper by 100 ms runs the tasks the scans queued, so the session
        // result and the reader's opening count are final when printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("tap on the reader: result " + manager.session.result + " (" + BleController.RESULT_OPENED
                + " = opened), door openings " + reader.openings);

        OAuthServer oauth = new OAuthServer();
        try {
            oauth.sites.add("Made-up Site");
            oauth.cards.put("conf1|Made-up Site|guest@example.com", new String[] {"made-up-uuid", "made-up-server", "1"});
            // Dropping the held instance makes the communicator start from a fresh request queue.
            RequestQueueHolder.instance = null;
            // The one-element array lets the callback lambda hand its text out, since locals
            // captured by a lambda must be effectively final.
            String[] answer = new String[1];
            new OAuthCommunicator(app, oauth.host(), "conf1", "Made-up Site", "guest@example.com",
                    (uuid, server, status, secure, error) -> answer[0] = uuid + " on " + server + ", status " + status + ", secure " + secure)
                    .requestUuid();
            // The reply arrives through the main looper, so each turn idles it and sleeps 20 ms.
            // The loop stops when answer[0] is set, or after 500 turns (about 10 s), in which case
            // null is printed.
            for (int i = 0; i < 500 && answer[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("card UUID lookup: " + answer[0]);
        } finally {
            // The server is stopped even if the lookup throws.
            oauth.stop();
        }
    }
}
