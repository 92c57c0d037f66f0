/*
 * Listener for network service discovery events. Every service found is resolved through its own
 * new PeerResolveListener, and a failed start or stop clears the static
 * PeerDiscovery.discoveryListener. Started, stopped and lost events are ignored, so this code
 * never removes a lost peer anywhere.
 */
package org.fensarex.mobile;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * Each found service gets a fresh resolve listener, because NsdManager rejects a listener that is
 * already in use.
 */
public final class PeerDiscoveryListener implements NsdManager.DiscoveryListener {
    /**
     * This is the manager on which every resolve from onServiceFound is started.
     */
    public final NsdManager nsdManager;

    public PeerDiscoveryListener(NsdManager nsdManager) {
        this.nsdManager = nsdManager;
    }

    @Override
    public final void onStartDiscoveryFailed(String type, int errorCode) {
        // Clears the shared static reference so it no longer points at a listener whose discovery
        // never started.
        PeerDiscovery.discoveryListener = null;
    }

    @Override
    public final void onStopDiscoveryFailed(String type, int errorCode) {
        // Same clearing when stopping fails.
        PeerDiscovery.discoveryListener = null;
    }

    @Override
    public final void onDiscoveryStarted(String type) {}

    @Override
    public final void onDiscoveryStopped(String type) {}

    @Override
    public final void onServiceFound(NsdServiceInfo service) {
        PeerResolveListener listener = new PeerResolveListener();
        nsdManager.resolveService(service, listener);
    }

    @Override
    public final void onServiceLost(NsdServiceInfo info) {}
}
