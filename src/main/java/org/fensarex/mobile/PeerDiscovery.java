/*
 * Static holder for a discovery listener, a registration listener and one shared instance.
 */
package org.fensarex.mobile;

public final class PeerDiscovery {
    public static PeerDiscoveryListener discoveryListener;
    public static PeerRegistrationListener registrationListener;
    public static final PeerDiscovery INSTANCE = new PeerDiscovery();
}
