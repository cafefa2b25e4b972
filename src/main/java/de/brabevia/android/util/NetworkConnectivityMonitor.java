/*
 * Tracks whether any internet-capable Wi-Fi or cellular network is up, and tells an optional
 * listener only when that changes between none and some. startMonitoring sets the availability
 * flag from the active network, then registers the inner callback. The system then reports
 * networks through onAvailable and onLost, which keep the set of live networks. stopMonitoring
 * unregisters that same callback instance.
 */
package de.brabevia.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import de.brabevia.zlog.ZLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Monitors network connectivity changes using the available Android API
 */
public class NetworkConnectivityMonitor {
    private final NetworkStateListener networkStateListener;
    /**
     * Written by startMonitoring and by the callbacks, which the system may invoke on another
     * thread.
     */
    private volatile boolean networkAvailable;
    private final ConnectivityManager connectivityManager;
    private final NetworkCallback networkCallback;
    /**
     * Networks reported available and not yet lost; onNetworkLost fires only when this set becomes
     * empty.
     */
    private final Set<Network> networks = new HashSet<>();

    public interface NetworkStateListener {
        void onNetworkAvailable();

        void onNetworkLost();
    }

    public NetworkConnectivityMonitor(Context context, NetworkStateListener listener) {
        this.networkStateListener = listener;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkCallback = new NetworkCallback();
    }

    /**
     * Starts monitoring for network connectivity changes
     */
    public void startMonitoring() {
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        // Seeded before registering so that an already active network, which the system reports
        // right after registration, does not raise an available event.
        networkAvailable = connectivityManager.getActiveNetwork() != null;
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    /**
     * Stops monitoring for network connectivity changes
     */
    public void stopMonitoring() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (IllegalArgumentException e) {
            ZLog.e("Error unregistering network callback: " + e.getMessage());
        }
    }

    private class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            networks.add(network);
            if (networkAvailable) {
                // emit connect event only if there was no connection
                return;
            }

            networkAvailable = true;
            if (networkStateListener != null) {
                networkStateListener.onNetworkAvailable();
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            networks.remove(network);
            if (!networks.isEmpty()) {
                // another network, e.g. cellular after wifi, is still up
                return;
            }
            // Cleared only here, so the next onAvailable emits an available event again.
            networkAvailable = false;
            if (networkStateListener != null) {
                networkStateListener.onNetworkLost();
            }
        }
    }
}
