/*
 * Answers one call from the page's JavaScript bridge. run passes the method name and JSON input to
 * CollectiveBridge.handleRequest and wraps the outcome in a JSON object keyed by the request id.
 * It then posts that object's text back through the reply proxy on the activity's UI thread. A
 * success gives {"id":n,"result":...} and any Exception gives {"id":n,"error":message}, so the
 * page can match each reply to its request.
 */
package org.fensarex.mobile;

import android.app.Activity;

import androidx.webkit.JavaScriptReplyProxy;

import java.util.Objects;

import org.json.JSONObject;

public final class BridgeRequestRunnable implements Runnable {
    public final int $requestId;
    public final CollectiveBridge $bridge;
    public final String $method;
    public final JSONObject $input;
    public final MainActivity $context;
    public final JavaScriptReplyProxy $callback;

    public BridgeRequestRunnable(int i, CollectiveBridge bridge, String str, JSONObject jSONObject, MainActivity mainActivity, JavaScriptReplyProxy callback) {
        this.$requestId = i;
        this.$bridge = bridge;
        this.$method = str;
        this.$input = jSONObject;
        this.$context = mainActivity;
        this.$callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The outer try exists because JSONObject.put declares the checked JSONException, which
        // rethrow passes on unwrapped.
        try {
            JSONObject response;
            try {
                JSONObject base = new JSONObject().put("id", $requestId);
                // A null method throws a NullPointerException with a null message, so the catch
                // below replies "Native request failed".
                Objects.requireNonNull($method);
                response = base.put("result", $bridge.handleRequest($method, $input));
            } catch (Exception e) {
                JSONObject base = new JSONObject().put("id", $requestId);
                String message = e.getMessage();
                response = base.put("error", message != null ? message : "Native request failed");
            }
            Activity activity = $context;
            String reply = response.toString();
            // The reply text is built before the lambda, so the UI thread only posts a finished
            // string.
            activity.runOnUiThread(() -> $callback.postMessage(reply));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
