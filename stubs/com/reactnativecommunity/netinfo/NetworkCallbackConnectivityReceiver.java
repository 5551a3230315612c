/*
 * Stand-in for React Native netinfo's NetworkCallbackConnectivityReceiver (an AAR that cannot be
 * reached here), with the members media.network.NetworkChangeForwarder uses: the current network
 * mNetwork, its capabilities mCapabilities, and the updates asyncUpdateAndSend (after a delay, on
 * the main looper) and updateAndSend (now). An update reads the connection type and internet
 * reachability from the capabilities and hands them to the listener.
 */
package com.reactnativecommunity.netinfo;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

public class NetworkCallbackConnectivityReceiver {

  /** Receives each update. */
  public interface Listener {
    void onConnectivityChanged(String connectionType, boolean isInternetReachable);
  }

  public Network mNetwork;
  public NetworkCapabilities mCapabilities;
  private final Listener listener;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public NetworkCallbackConnectivityReceiver(Listener listener) {
    this.listener = listener;
  }

  /** Updates after {@code delayMs} milliseconds on the main looper. */
  public void asyncUpdateAndSend(int delayMs) {
    handler.postDelayed(this::updateAndSend, delayMs);
  }

  /** Updates now from the current network and capabilities. */
  public void updateAndSend() {
    NetworkCapabilities caps = mCapabilities;
    String type = "none";
    boolean reachable = false;
    if (mNetwork != null && caps != null) {
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        type = "wifi";
      } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        type = "cellular";
      } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        type = "ethernet";
      } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
        type = "bluetooth";
      } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        type = "vpn";
      } else {
        type = "other";
      }
      reachable = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    } else if (mNetwork != null) {
      type = "unknown";
    }
    listener.onConnectivityChanged(type, reachable);
  }
}
