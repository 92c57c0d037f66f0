/*
 * Turns a resolved peer into an HTTP base URL and passes it to Node.discover as a one-element JSON
 * array string. A host that failed to resolve or carries a zone id is dropped, and any exception
 * from discovery is swallowed inside the resolve callback.
 */
package org.fensarex.mobile;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

import org.json.JSONArray;

public final class PeerResolveListener implements NsdManager.ResolveListener {
    /**
     * A failed resolve is dropped; the service is not retried.
     */
    @Override
    public final void onResolveFailed(NsdServiceInfo info, int errorCode) {
        // no-op
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo info) {
        // Skip link-local IPv6 — it requires a scope id, so a bare literal
        // can't be dialed.
        InetAddress address = info.getHost();
        String host = address != null ? address.getHostAddress() : null;
        if (host == null) {
            return;
        }
        // A '%' marks a scoped address carrying a zone id.
        if (host.indexOf('%') >= 0) {
            return;
        }
        // IPv6 literals must be bracketed in a URL authority.
        String authority = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        try {
            String arr = new JSONArray().put("http://" + authority + ":" + info.getPort()).toString();
            Node.discover(arr);
        } catch (Exception e) {
            // discovery failures are ignored
        }
    }
}
