package media.network;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.reactnativecommunity.netinfo.NetworkCallbackConnectivityReceiver;

/**
 * Every callback only sets j and k on receiver and then calls c(250) or d.
 */
public final class NetworkChangeForwarder extends ConnectivityManager.NetworkCallback {
    public final NetworkCallbackConnectivityReceiver receiver;

    public NetworkChangeForwarder(NetworkCallbackConnectivityReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    @Override
    public final void onAvailable(Network network) {
        receiver.j = network;
        receiver.c(250);
    }

    /**
     * Only j is updated here, so k keeps its earlier value.
     */
    @Override
    public final void onLosing(Network network, int maxMsToLive) {
        receiver.j = network;
        receiver.d();
    }

    /**
     * Lost and unavailable both clear j and k before d runs.
     */
    @Override
    public final void onLost(Network network) {
        receiver.j = null;
        receiver.k = null;
        receiver.d();
    }

    @Override
    public final void onUnavailable() {
        receiver.j = null;
        receiver.k = null;
        receiver.d();
    }

    @Override
    public final void onCapabilitiesChanged(Network network,
                                            NetworkCapabilities networkCapabilities) {
        receiver.j = network;
        receiver.k = networkCapabilities;
        receiver.d();
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        // Only replace the network once one is already known.
        if (receiver.j != null) {
            receiver.j = network;
        }
        // c(250) runs even when j stays null.
        receiver.c(250);
    }
}
