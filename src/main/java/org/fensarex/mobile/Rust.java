/*
 * Static native methods. The class initializer loads the fensarex_app library, so the first use of
 * Rust triggers the load, and a missing library fails it with UnsatisfiedLinkError.
 */
package org.fensarex.mobile;

/**
 * JNI bindings to the Tauri native runtime.
 */
public final class Rust {
    public static final Rust INSTANCE = new Rust();

    static {
        System.loadLibrary("fensarex_app");
    }

    /**
     * The private constructor makes INSTANCE the only object.
     */
    private Rust() {}

    /** A message the page posted through window.ipc. */
    public static final native void ipc(String webViewId, String url, String message);

    /** The result of a script the runtime had evaluated. */
    public static final native void onEval(String webViewId, int callbackId, String result);
}
