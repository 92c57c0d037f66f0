/*
 * Checks that Participation.startNode drives peer discovery through Robolectric's NsdManager
 * shadow. Repeated starts register one discovery listener, and the advertised service carries the
 * mesh id and the port from the fensarex.node.mesh property. Resolved peer addresses reach
 * ShadowNode.peers. A failed discovery clears the static listener so that a later start registers
 * a new one.
 */
package org.fensarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.Arrays;

import org.fensarex.stubs.ShadowNode;
import org.fensarex.stubs.Start;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nodeStartDiscoversOnceAdvertisesItsMeshAndResolvedPeersReachTheNode() throws Exception {
        // The advertised port 7070 comes from this property, and the finally block clears it so no
        // later test sees it.
        System.setProperty("fensarex.node.mesh", "http://127.0.0.1:7070");
        try {
            // Nulling both static listeners makes this start behave as the first one, whatever
            // earlier startNode calls left behind.
            PeerDiscovery.discoveryListener = null;
            PeerDiscovery.registrationListener = null;
            Participation.INSTANCE.startNode(context, Participation.loadConnection(context));
            // A second start must not add a listener: the check below still expects exactly one
            // for the service type.
            Participation.INSTANCE.startNode(context, Participation.loadConnection(context));
        } finally {
            System.clearProperty("fensarex.node.mesh");
        }
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_fensarex._tcp.").size());
        NsdServiceInfo advertised = shadowOf(nsd).getRegisteredServiceInfo(PeerDiscovery.registrationListener);
        // The service name is "FensaRex-" followed by the first 12 characters of
        // ShadowNode.meshId.
        assertEquals("FensaRex-" + ShadowNode.meshId.substring(0, 12), advertised.getServiceName());
        assertEquals(7070, advertised.getPort());
        // Cleared so that only the peers resolved below are compared.
        ShadowNode.peers.clear();
        // The link-local address with a zone does not become a peer, IPv6 loopback appears
        // bracketed in full form, IPv4 appears as given, and resolution order is kept.
        for (String address : new String[] {"fe80::1%1", "::1", "127.0.0.1"}) {
            Start.host(null, new JSONObject().put("host", "peer").put("address", address).put("port", 9000));
        }
        assertEquals(Arrays.asList("http://[0:0:0:0:0:0:0:1]:9000", "http://127.0.0.1:9000"), ShadowNode.peers);
    }

    @Test
    public void failedDiscoveryClearsItsListenerSoThatTheNextStartTriesAgain() {
        PeerDiscovery.discoveryListener = null;
        Participation.INSTANCE.startNode(context, Participation.loadConnection(context));
        PeerDiscoveryListener failed = PeerDiscovery.discoveryListener;
        // Reports the failure straight to the listener, as NsdManager would.
        failed.onStartDiscoveryFailed("_fensarex._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        assertNull(PeerDiscovery.discoveryListener);
        Participation.INSTANCE.startNode(context, Participation.loadConnection(context));
        // A new listener object must be made and registered with the shadow NsdManager, not the
        // failed one reused.
        assertNotSame(failed, PeerDiscovery.discoveryListener);
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        assertTrue(shadowOf(nsd).getDiscoveryListeners("_fensarex._tcp.").contains(PeerDiscovery.discoveryListener));
    }
}
