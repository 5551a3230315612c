package example;

import android.content.Context;
import android.os.Looper;

import com.brivono.fs.trframework.TRFeature;
import com.brivono.fs.trframework.TRFramework;
import com.brivono.fs.trframework.TRSyncRequest;
import com.brivono.fs.trframework.TRSyncType;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import syncserver.SyncServer;

/**
 * Registers, syncs, reads what the sync brought, pings and lists the firmware-set library against
 * the stand-in sync server, on made-up data (under Robolectric).
 */
public class SyncExample {

    public static void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TRFramework.initFramework(context, "made-up password");
        TRFramework framework = TRFramework.sharedInstance();
        SyncServer server = new SyncServer();
        SyncServer.Account account = server.issue("MADE-UP-CODE");
        account.credential = new JSONObject().put("startDate", 1700000000000L).put("endDate", 1800000000000L)
                .put("serialNumber", "K-1001").put("systemCode", "SC-42").put("owner", new JSONObject().put("ownerId", 7).put("name", "Made-up Hotel"));
        account.authorizedDevices.put(new JSONObject().put("id", 5001).put("advertisement", new JSONObject().put("serialNumber", 5001).put("friendlyName", "Room 5001")));
        account.owners.put(new JSONObject().put("ownerId", 7).put("name", "Made-up Hotel"));
        account.installerModeEnabled = true;
        server.firmwareSets.add(new JSONObject().put("guid", "fw-1").put("product", "1A2B").put("name", "Made-up firmware").put("version", "2.0")
                .put("images", new JSONArray().put(new JSONObject().put("firmwareImageId", 1).put("format", "Binary").put("data", "AQIDBA=="))));
        framework.setInventoryUrl(server.url());
        try {
            Object[] result = new Object[1];
            CountDownLatch registered = new CountDownLatch(1);
            framework.setAuthorizationCode("MADE-UP-CODE", server.url(), "1234", e -> { result[0] = e; registered.countDown(); });
            waitFor(registered);
            System.out.println("register: error " + result[0]);
            framework.setAuthorizationCode("MADE-UP-CODE", "", "1234", e -> System.out.println("register with an empty sync URL: " + e));

            CountDownLatch synced = new CountDownLatch(1);
            framework.requestSyncWithServer(new TRSyncRequest(TRSyncType.TRSyncTypeFull).setSyncCompletedCallback((r, e) -> { result[0] = e; synced.countDown(); }));
            waitFor(synced);
            System.out.println("sync: error " + result[0] + ", needs another sync " + framework.needsToSync());
            System.out.println("credential: serial " + framework.getLocalDeviceSerialNumber() + ", system code " + framework.getLocalDeviceSystemCode()
                    + ", owner " + framework.getLocalDeviceOwner().name + ", up to date " + framework.isLocalDeviceUpToDate());
            System.out.println("installer mode granted by the server: " + framework.isInstallerModeEnabled());
            framework.listOwners((owners, e) -> System.out.println("owners: " + owners.size()));

            CountDownLatch listed = new CountDownLatch(2);
            framework.countAuthorizedDevices((n, e) -> { System.out.println("authorized devices: " + n); listed.countDown(); });
            framework.listFirmwareSets("1A2B", sets -> { System.out.println("firmware sets for 1A2B: " + sets.size()); listed.countDown(); });
            waitFor(listed);

            CountDownLatch pinged = new CountDownLatch(1);
            framework.pingServer((e, response, time) -> { System.out.println("ping: " + response + " in " + time + " ms"); pinged.countDown(); });
            waitFor(pinged);
            System.out.println("server has binary firmware sets: " + framework.hasFeature(TRFeature.BinaryFirmwareSets));
        }
        finally {
            server.stop();
            TRFramework.resetSharedFramework(context);
        }
    }

    // Runs the main looper until the background work has answered
    private static void waitFor(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 1000 && latch.getCount() > 0; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
