/*
 * Both launchers are registered in the constructor, each with a PermissionActivityResultListener
 * of its kind. Every permission or file request stores a new callback in permissionListener or
 * activityResultListener just before it launches, so a second request made before the first
 * answers replaces the earlier callback. The three dialog methods return true, which means the
 * page waits for the JsResult that their click and cancel listeners receive, with an integer code
 * picking each listener's action.
 */
package org.fensarex.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the page's JavaScript dialogs and asks Android for what the page asks: permissions through
 * the permission launcher (PermissionActivityResultListener kind 0), files through the activity
 * launcher (kind 1).
 */
public final class RustWebChromeClient extends WebChromeClient {
    public interface PermissionListener {
        void onPermissionResult(boolean granted);
    }

    public interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }

    public final ComponentActivity activity;
    /**
     * Holds the callback for the latest permission request; each call to onPermissionRequest
     * overwrites it.
     */
    public PermissionListener permissionListener;
    public ActivityResultListener activityResultListener;
    public final ActivityResultLauncher<String[]> permissionLauncher;
    public final ActivityResultLauncher<android.content.Intent> activityLauncher;

    /**
     * This must run before the activity is started, because registerForActivityResult refuses to
     * register after that point.
     */
    public RustWebChromeClient(ComponentActivity activity) {
        this.activity = activity;
        permissionLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new PermissionActivityResultListener(this, 0));
        activityLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new PermissionActivityResultListener(this, 1));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 0))
            .setOnCancelListener(new JsResultCancelListener(result, 0))
            .show();
        // Returning true tells WebView that the dialog is handled here, so the page's alert waits
        // for the JsResult.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 2))
            .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 1))
            .setOnCancelListener(new JsResultCancelListener(result, 1))
            .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        EditText input = new EditText(activity);
        // The field starts with the page's default text, and JsPromptConfirmListener receives this
        // same view to read from.
        input.setText(defaultValue);
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setView(input)
            .setPositiveButton(android.R.string.ok, new JsPromptConfirmListener(input, result))
            .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 3))
            .setOnCancelListener(new JsResultCancelListener(result, 2))
            .show();
        return true;
    }

    /** Camera and microphone requests are granted when Android grants their permissions. */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only the camera and microphone resources map to Android permissions; a request for video
        // and audio asks for CAMERA and RECORD_AUDIO together, and other resources add nothing.
        List<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) permissions.add(Manifest.permission.CAMERA);
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        permissionListener = granted -> {
            // A grant passes back the full resource list the page asked for, and a refusal denies
            // the whole request.
            if (granted) request.grant(request.getResources()); else request.deny();
        };
        // launch returns at once, and the answer arrives later through the kind-0 result listener.
        permissionLauncher.launch(permissions.toArray(new String[0]));
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // parseResult turns the chooser's answer into the Uri array, or null when the user backs
        // out, and the page's file input then sees no selection.
        activityResultListener = result ->
            callback.onReceiveValue(FileChooserParams.parseResult(result.getResultCode(), result.getData()));
        activityLauncher.launch(params.createIntent());
        // Returning true takes ownership of the callback, which WebView expects to be called once
        // the chooser finishes.
        return true;
    }
}
