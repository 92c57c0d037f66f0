package org.fensarex.mobile;

public final class PeerDiscovery {
    /**
     * These fields are set back to null by the listeners themselves when starting or stopping
     * fails.
     */
    public static PeerDiscovery$start$listener$1 discoveryListener;
    public static PeerDiscovery$start$listener$2 registrationListener;
    public static final PeerDiscovery INSTANCE = new PeerDiscovery();
}
