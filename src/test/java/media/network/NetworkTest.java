/*
 * Checks two network helpers under Robolectric. MediaStoreDownloads must return the platform's
 * external downloads collection. NetworkChangeForwarder must turn each network callback into an
 * update of a NetInfo connectivity receiver: capability and loss events update at once, while
 * availability and link-property events update only after a delay on the main looper.
 */
package media.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.MediaStore;
import com.reactnativecommunity.netinfo.NetworkCallbackConnectivityReceiver;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

  @Test
  public void downloadsUriIsTheExternalDownloadsCollection() {
    // The path names the external_primary volume, not just external.
    assertEquals("content://media/external_primary/downloads", MediaStoreDownloads.getDownloadsUri().toString());
    assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI.getAuthority(), MediaStoreDownloads.getDownloadsUri().getAuthority());
  }

  @Test
  public void forwarderHandsEveryEventToTheReceiver() {
    List<String> updates = new ArrayList<>();
    NetworkCallbackConnectivityReceiver receiver =
        new NetworkCallbackConnectivityReceiver((type, reachable) -> updates.add(type + ":" + reachable));
    NetworkChangeForwarder forwarder = new NetworkChangeForwarder(receiver);
    Network network = ShadowNetwork.newInstance(7);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    // Wi-Fi with both the internet and validated capabilities is what is expected to report
    // wifi:true.
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

    forwarder.onCapabilitiesChanged(network, caps);
    assertEquals(List.of("wifi:true"), updates);

    // onAvailable updates only after its delay on the main looper.
    forwarder.onAvailable(network);
    // The update from onAvailable has not happened yet, so the list still holds only the first
    // entry.
    assertEquals(1, updates.size());
    // 250 ms of main-looper time is enough to run the delayed update.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    assertEquals("wifi:true", updates.get(1));

    forwarder.onLost(network);
    // Loss updates at once, with type none and reachable false.
    assertEquals("none:false", updates.get(2));

    // Link properties keep a null network null, and still update after the delay.
    forwarder.onLinkPropertiesChanged(network, null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    assertEquals("none:false", updates.get(3));
    assertTrue(receiver.mNetwork == null);
  }
}
