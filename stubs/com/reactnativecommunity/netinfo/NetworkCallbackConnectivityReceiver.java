/*
 * Stand-in for React Native netinfo's NetworkCallbackConnectivityReceiver (an AAR that cannot be
 * reached here), with the members media.network.NetworkChangeForwarder uses: the current network j,
 * its capabilities k, and the updates c (after a delay, on the main looper) and d (now). An update
 * reads the connection type and internet reachability from the capabilities and hands them to the
 * listener.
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

  public Network j;
  public NetworkCapabilities k;
  private final Listener listener;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public NetworkCallbackConnectivityReceiver(Listener listener) {
    this.listener = listener;
  }

  /** Updates after {@code delayMs} milliseconds on the main looper. */
  public void c(int delayMs) {
    handler.postDelayed(this::d, delayMs);
  }

  /** Updates now from the current network and capabilities. */
  public void d() {
    NetworkCapabilities caps = k;
    String type = "none";
    boolean reachable = false;
    if (j != null && caps != null) {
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
    } else if (j != null) {
      type = "unknown";
    }
    listener.onConnectivityChanged(type, reachable);
  }
}
