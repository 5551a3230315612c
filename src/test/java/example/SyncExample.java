/*
 * Runs the sync features of the framework against a local SyncServer and prints the results. An
 * account is issued for an authorization code and filled with a credential, one authorized device,
 * an owner, installer mode and a firmware set before anything registers. The framework then
 * registers with that code, runs a full sync, and reads back the credential, owners, device count,
 * firmware sets, a ping and a feature flag. Each asynchronous step is waited for through a latch
 * that waitFor polls while it idles the main looper. The server is stopped and the framework reset
 * in finally.
 */
package example;

import android.content.Context;
import android.os.Looper;
import com.brivono.fs.trframework.*;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import syncserver.SyncServer;

/** Registers, syncs, reads what the sync brought, pings and lists firmware sets against the stand-in sync server. */
public class SyncExample {

    public static void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TRFramework.initFramework(context, "made-up password");
        TRFramework framework = TRFramework.sharedInstance();
        SyncServer server = new SyncServer();
        SyncServer.Account account = server.issue("MADE-UP-CODE");
        account.credential = new JSONObject("{serialNumber:'K-1001',systemCode:'SC-42',owner:{ownerId:7,name:'Made-up Hotel'}}");
        account.authorizedDevices.put(new JSONObject("{id:5001,advertisement:{serialNumber:5001}}"));
        account.owners.put(new JSONObject("{ownerId:7,name:'Made-up Hotel'}"));
        account.installerModeEnabled = true;
        server.firmwareSets.add(new JSONObject("{guid:'fw-1',product:'1A2B',images:[{firmwareImageId:1,format:'Binary',data:'AQIDBA=='}]}"));
        // The inventory URL points at the local server before any request is made.
        framework.setInventoryUrl(server.url());
        try {
            CountDownLatch done = new CountDownLatch(1);
            framework.setAuthorizationCode("MADE-UP-CODE", server.url(), "1234", e -> { System.out.println("register: error " + e); done.countDown(); });
            waitFor(done);
            // A second registration with an empty sync URL only prints its error code; nothing
            // waits on it.
            framework.setAuthorizationCode("MADE-UP-CODE", "", "1234", e -> System.out.println("register with an empty sync URL: " + e.code));
            CountDownLatch synced = new CountDownLatch(1);
            // A full sync follows registration and fetches the credential and settings that the
            // next lines print.
            framework.requestSyncWithServer(new TRSyncRequest(TRSyncType.TRSyncTypeFull).setSyncCompletedCallback((r, e) -> { System.out.println("sync: error " + e); synced.countDown(); }));
            waitFor(synced);
            System.out.println("credential: serial " + framework.getLocalDeviceSerialNumber() + ", owner " + framework.getLocalDeviceOwner().name
                    + ", up to date " + framework.isLocalDeviceUpToDate() + "; installer mode granted " + framework.isInstallerModeEnabled());
            framework.listOwners((owners, e) -> System.out.println("owners: " + owners.size()));
            // The latch counts the three callbacks below; listOwners just prints and is not waited
            // for.
            CountDownLatch answered = new CountDownLatch(3);
            framework.countAuthorizedDevices((n, e) -> { System.out.println("authorized devices: " + n); answered.countDown(); });
            framework.listFirmwareSets("1A2B", sets -> { System.out.println("firmware sets for 1A2B: " + sets.size()); answered.countDown(); });
            framework.pingServer((e, response, time) -> { System.out.println("ping: " + response + " in " + time + " ms"); answered.countDown(); });
            waitFor(answered);
            System.out.println("server has binary firmware sets: " + framework.hasFeature(TRFeature.BinaryFirmwareSets));
        } finally {
            server.stop();
            TRFramework.resetSharedFramework(context);
        }
    }

    /**
     * The callbacks arrive through the main looper, so each turn idles it and then sleeps 5 ms. It
     * gives up silently after 1000 turns, about 5 s of sleep, even if the latch is still open.
     */
    private static void waitFor(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 1000 && latch.getCount() > 0; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
