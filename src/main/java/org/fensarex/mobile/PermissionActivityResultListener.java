/*
 * Forwards activity results to RustWebChromeClient's listeners. Kind 0 reduces a permission
 * request's result map to one granted flag, and any other kind passes an ActivityResult on
 * unchanged. Either result is dropped when the matching listener is null.
 */
package org.fensarex.mobile;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;
import java.util.Set;

public final class PermissionActivityResultListener implements ActivityResultCallback {
    public final int kind;
    public final RustWebChromeClient client;

    public PermissionActivityResultListener(RustWebChromeClient rustWebChromeClient, int i) {
        this.kind = i;
        this.client = rustWebChromeClient;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0: {
                Map grants = (Map) obj;
                if (client.permissionListener != null) {
                    // Starts true and turns false on any denied entry, so an empty map counts as
                    // granted; camera granted with microphone denied gives false.
                    boolean allGranted = true;
                    for (Map.Entry entry : (Set<Map.Entry>) grants.entrySet()) {
                        if (!((Boolean) entry.getValue())) {
                            allGranted = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener listener = client.permissionListener;
                    listener.onPermissionResult(allGranted);
                }
                return;
            }
            default: {
                ActivityResult activityResult = (ActivityResult) obj;
                RustWebChromeClient.ActivityResultListener listener = client.activityResultListener;
                if (listener != null) {
                    listener.onActivityResult(activityResult);
                }
                return;
            }
        }
    }
}
