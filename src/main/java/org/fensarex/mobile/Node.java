package org.fensarex.mobile;

/**
 * JNI bindings to the native {@code fensarex_node} library.
 */
public final class Node {
    public static final Node INSTANCE = new Node();

    static {
        // Runs on first use of Node; if the library is missing, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("fensarex_node");
    }

    private Node() {}

    public static final native String start(String configJson);

    public static final native String sync(String requestJson);

    public static final native String state();

    public static final native void cancel();

    public static final native void pause(boolean paused);

    public static final native void stop();

    /** Takes a JSON array of peer URLs. */
    public static final native String discover(String peersJson);
}
