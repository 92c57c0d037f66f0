/*
 * Registration listener whose success callbacks do nothing; only a failed register or unregister
 * has an effect, which drops the static reference in PeerDiscovery so that it no longer holds a
 * listener.
 */
package org.fensarex.mobile;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public final class PeerRegistrationListener implements NsdManager.RegistrationListener {
    @Override
    public final void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
        // Registration and unregistration failures both clear PeerDiscovery.registrationListener.
        PeerDiscovery.registrationListener = null;
    }

    @Override
    public final void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
        PeerDiscovery.registrationListener = null;
    }

    @Override
    public final void onServiceRegistered(NsdServiceInfo info) {}

    @Override
    public final void onServiceUnregistered(NsdServiceInfo info) {}
}
