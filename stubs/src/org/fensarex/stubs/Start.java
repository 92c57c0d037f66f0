package org.fensarex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.fensarex.mobile.DocumentTransfers;
import org.fensarex.mobile.MainActivity;
import org.fensarex.mobile.Participation;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, as the host's part (no test): launches MainActivity under Robolectric from the
 * manifest's launcher intent, then reads the page's CFSNative messages from standard input, one
 * JSON object a line, posts each as the page at http://tauri.localhost would and prints each
 * reply. At end of input it lets queued work finish, pauses and destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Replies the page would receive. */
    public static final class PageReplies extends JavaScriptReplyProxy {
        public final List<String> replies = new CopyOnWriteArrayList<>();

        @Override
        public void postMessage(String message) {
            replies.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            replies.add(new String(message, StandardCharsets.UTF_8));
        }
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    public static void startProcess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            context.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    /** The launcher intent of the manifest, resolved as a launcher would; extra replaces it when given. */
    public static ActivityController<MainActivity> launch(Intent extra) throws Exception {
        startProcess();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(context, info.activityInfo.name);
        Class<? extends MainActivity> type = Class.forName(info.activityInfo.name).asSubclass(MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity((Class<MainActivity>) type, extra != null ? extra : launcher);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Posts one page message and waits for its reply. */
    public static String post(MainActivity activity, String line, long timeoutMillis) throws Exception {
        PageReplies page = new PageReplies();
        if (!ShadowWebViewCompat.post(activity.webView, "CFSNative", "http://tauri.localhost", line, page)) {
            return "(no listener took the message)";
        }
        long end = System.currentTimeMillis() + timeoutMillis;
        while (page.replies.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return page.replies.isEmpty() ? "(no reply)" : page.replies.get(0);
    }

    /** Waits until the participation and transfer executors have run what was queued so far. */
    public static void settle() throws Exception {
        Participation.executor.submit(() -> {}).get(120, TimeUnit.SECONDS);
        DocumentTransfers.executor.submit(() -> {}).get(120, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        System.out.println("started " + activity.getClass().getName() + ", web view " + ((org.fensarex.mobile.RustWebView) activity.webView).getWebViewId()
            + " at " + shadowOf(activity.webView).getLastLoadedUrl());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            System.out.println("< " + post(activity, line, 60_000));
        }
        settle();
        controller.pause();
        settle();
        controller.stop().destroy();
        System.out.println("paused and destroyed");
    }
}
