package org.fensarex.stubs;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.fensarex.mobile.Node;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native node library fensarex_node behind Node's native methods. It keeps the
 * node's state (root folder, quota, paused flag, discovered peers, a capability made at the first
 * start) and prints each call. Settings: fensarex.node.url is the local node's HTTP API (the space
 * server stand-in on this machine); fensarex.node.mesh, when set, is the mesh url the node reports.
 */
@Implements(Node.class)
public final class ShadowNode {
    public static String root;
    public static long quotaBytes;
    public static boolean started;
    public static boolean paused;
    public static int syncs;
    public static String capability;
    public static final String meshId = UUID.randomUUID().toString().replace("-", "");
    public static final List<String> peers = new ArrayList<>();

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    public static synchronized String start(String configJson) {
        try {
            JSONObject config = new JSONObject(configJson);
            String folder = config.optString("root");
            long quota = config.optLong("quotaBytes", -1);
            if (folder.isEmpty() || quota <= 0) return error("A node needs a root folder and a positive quota");
            File directory = new File(folder);
            if (!directory.isDirectory() && !directory.mkdirs()) return error("Could not create " + folder);
            root = folder;
            quotaBytes = quota;
            if (capability == null) {
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) hex.append(String.format("%02x", b));
                capability = hex.toString();
            }
            started = true;
            log("start root=" + folder + " quotaBytes=" + quota);
            return state();
        } catch (JSONException e) {
            return error("Invalid node configuration");
        }
    }

    @Implementation
    public static synchronized String state() {
        try {
            JSONObject node = new JSONObject().put("started", started).put("paused", paused)
                .put("root", root).put("quotaBytes", quotaBytes).put("syncs", syncs).put("capability", capability);
            JSONObject state = new JSONObject().put("node", node).put("capability", capability)
                .put("peers", new JSONArray(peers)).put("url", System.getProperty("fensarex.node.url", "http://127.0.0.1:8077"));
            String mesh = System.getProperty("fensarex.node.mesh", "");
            if (started && !mesh.isEmpty()) state.put("mesh", new JSONObject().put("id", meshId).put("url", mesh));
            return state.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    public static synchronized String sync(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            if (!started) return error("The node is not started");
            if (request.optString("token").isEmpty()) return error("No space key");
            syncs++;
            log("sync label=" + request.optString("label") + " paused=" + paused + " syncs=" + syncs);
            return new JSONObject().put("message", "Synced").put("label", request.optString("label")).put("syncs", syncs).toString();
        } catch (JSONException e) {
            return error("Invalid sync request");
        }
    }

    @Implementation
    public static synchronized void cancel() {
        log("cancel");
    }

    @Implementation
    public static synchronized void pause(boolean value) {
        paused = value;
        log("pause " + value);
    }

    @Implementation
    public static synchronized void stop() {
        started = false;
        log("stop");
    }

    @Implementation
    public static synchronized String discover(String peersJson) {
        try {
            JSONArray found = new JSONArray(peersJson);
            for (int i = 0; i < found.length(); i++) {
                String peer = found.getString(i);
                if (!peers.contains(peer)) peers.add(peer);
            }
            log("discover " + found);
            return new JSONObject().put("peers", new JSONArray(peers)).toString();
        } catch (JSONException e) {
            return error("Peers must be a JSON array of URLs");
        }
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static void log(String line) {
        System.out.println("node: " + line);
    }
}
