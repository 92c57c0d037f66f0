package org.fensarex.mobile;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The app's Tauri activity.
 *
 * It keeps the window and WebView dark, lays the content out behind the
 * system bars, hands incoming intents to {@link DocumentTransfers}, and
 * while resumed runs a periodic participation task on the
 * {@link Participation} executor. When paused, the node is told to pause.
 */
public final class MainActivity extends TauriActivity {
    /**
     * Four worker threads per activity instance; onDestroy calls shutdownNow, which interrupts
     * running tasks and drops queued ones.
     */
    public final ExecutorService executorService = Executors.newFixedThreadPool(4);
    public WebView webView;
    public ScheduledFuture<?> pollTask;

    /**
     * Registered in a field initializer, because the activity result API requires registration
     * before the activity reaches STARTED.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    new InsetsPaddingListener());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draw behind the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Paint the window dark before the WebView inflates.
        getWindow().getDecorView().setBackgroundColor(Color.rgb(11, 17, 24));
        // Use light status/nav bar icons so they stay visible on the dark UI.
        WindowInsetsControllerCompat ctrl =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        ctrl.setAppearanceLightStatusBars(false);
        ctrl.setAppearanceLightNavigationBars(false);
        View content = findViewById(android.R.id.content);
        if (content != null) {
            ViewCompat.setOnApplyWindowInsetsListener(content, new InsetsPaddingListener());
            // Posting requestApplyInsets makes the new listener receive insets once the view is
            // laid out, even if insets were dispatched before it was set.
            content.post(content::requestApplyInsets);
        }
        Participation.scheduleParticipation(this);
        // Ask at each creation for the runtime permissions the app uses and still lacks:
        // notifications from Android 13.
        String[] permissions = Build.VERSION.SDK_INT >= 33
                ? new String[] {Manifest.permission.POST_NOTIFICATIONS}
                : new String[0];
        if (!PermissionHelper.hasPermissions(this, permissions)) {
            permissionLauncher.launch(permissions);
        }
        // Only on a fresh start; after recreation the same launch intent would otherwise be
        // handled a second time.
        if (savedInstanceState == null) {
            DocumentTransfers.handleIncomingIntent(this, getIntent());
        }
    }

    @Override
    public final void onDestroy() {
        executorService.shutdownNow();
        super.onDestroy();
    }

    /**
     * Stores the new intent and hands it to {@link DocumentTransfers}.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls then return this intent rather than the launch intent.
        setIntent(intent);
        DocumentTransfers.handleIncomingIntent(this, intent);
    }

    @Override
    public final void onPause() {
        // Stop the periodic task and pause the node off the UI thread.
        if (pollTask != null) {
            // false lets a tick that is already running finish instead of interrupting it.
            pollTask.cancel(false);
        }
        pollTask = null;
        Participation.executor.execute(() -> Node.pause(true));
        // Clear only if this activity is still the registered one, so pausing an older instance
        // cannot clear a newer resumed one.
        if ((activeInstance != null ? activeInstance.get() : null) == this) {
            activeInstance = null;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        activeInstance = new WeakReference<>(this);
        DocumentTransfers.scheduleDrain(this);
        // Cancel any leftover schedule so only one tick chain runs at a time.
        if (pollTask != null) {
            pollTask.cancel(false);
        }
        // First tick after 1 s, then 15 s from the end of one tick to the start of the next, so
        // slow ticks never overlap.
        pollTask = Participation.executor.scheduleWithFixedDelay(
                new MainActivityTask(this, 0),
                1L, // initial delay
                15L, // period
                TimeUnit.SECONDS);
    }

    @Override
    public final void onWebViewReady(RustWebView webView) {
        this.webView = webView;
        // Keep WebView background dark to prevent white flash during WebView boot
        webView.setBackgroundColor(Color.rgb(11, 17, 24));
        // Disable forced font scaling so CSS breakpoints are reliable
        webView.getSettings().setTextZoom(100);
        CollectiveBridge bridge = new CollectiveBridge(this);
        // Only pages served from tauri.localhost over http or https can post to CFSNative;
        // messages from other origins never reach the bridge.
        Set<String> allowedOrigins =
                new LinkedHashSet<>(Arrays.asList("http://tauri.localhost", "https://tauri.localhost"));
        WebViewCompat.addWebMessageListener(
                webView,
                "CFSNative",
                allowedOrigins,
                bridge::onPostMessage);
        // Inset padding is handled by the insets listener on the activity content view
        View content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // Replaces the listener installed in onCreate; the post re-dispatches insets so it runs
        // once the WebView is in place.
        ViewCompat.setOnApplyWindowInsetsListener(content, new InsetsPaddingListener());
        content.post(content::requestApplyInsets);
    }

    /**
     * Syncs the node on the calling thread; the release check runs only when asked for.
     */
    public final void refreshIfReady(boolean checkUpdate) {
        Participation.syncNode(getApplicationContext(), checkUpdate);
    }

    /** The currently resumed activity, if any. */
    public static WeakReference<MainActivity> activeInstance;
}
