package org.fensarex.stubs;

import java.util.ArrayList;
import java.util.List;

import org.fensarex.mobile.Rust;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Tauri native runtime behind Rust's native methods: prints and keeps each call. */
@Implements(Rust.class)
public final class ShadowRust {
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    public static synchronized void ipc(String webViewId, String url, String message) {
        record("ipc " + webViewId + " " + url + " " + message);
    }

    @Implementation
    public static synchronized void onEval(String webViewId, int callbackId, String result) {
        record("onEval " + webViewId + " " + callbackId + " " + result);
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println("rust: " + call);
    }
}
