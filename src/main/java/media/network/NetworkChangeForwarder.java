package media.network;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.reactnativecommunity.netinfo.NetworkCallbackConnectivityReceiver;

/**
 * Every callback only sets mNetwork and mCapabilities on receiver and then calls
 * asyncUpdateAndSend(250) or updateAndSend.
 */
public final class NetworkChangeForwarder extends ConnectivityManager.NetworkCallback {
    public final NetworkCallbackConnectivityReceiver receiver;

    public NetworkChangeForwarder(NetworkCallbackConnectivityReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    @Override
    public final void onAvailable(Network network) {
        receiver.mNetwork = network;
        receiver.asyncUpdateAndSend(250);
    }

    /**
     * Only mNetwork is updated here, so mCapabilities keeps its earlier value.
     */
    @Override
    public final void onLosing(Network network, int maxMsToLive) {
        receiver.mNetwork = network;
        receiver.updateAndSend();
    }

    /**
     * Lost and unavailable both clear mNetwork and mCapabilities before updateAndSend runs.
     */
    @Override
    public final void onLost(Network network) {
        receiver.mNetwork = null;
        receiver.mCapabilities = null;
        receiver.updateAndSend();
    }

    @Override
    public final void onUnavailable() {
        receiver.mNetwork = null;
        receiver.mCapabilities = null;
        receiver.updateAndSend();
    }

    @Override
    public final void onCapabilitiesChanged(Network network,
                                            NetworkCapabilities networkCapabilities) {
        receiver.mNetwork = network;
        receiver.mCapabilities = networkCapabilities;
        receiver.updateAndSend();
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        // Only replace the network once one is already known.
        if (receiver.mNetwork != null) {
            receiver.mNetwork = network;
        }
        // asyncUpdateAndSend(250) runs even when mNetwork stays null.
        receiver.asyncUpdateAndSend(250);
    }
}
