package org.fensarex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.fensarex.mobile.CollectiveDocumentsProvider;
import org.fensarex.mobile.DocumentTransfers;
import org.fensarex.mobile.MainActivity;
import org.fensarex.mobile.Participation;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, as the host's part (no test): launches MainActivity under Robolectric from the
 * manifest's launcher intent, then reads the page's CFSNative messages from standard input, one
 * JSON object a line, posts each as the page at http://tauri.localhost would and prints each
 * reply. A line with "host" is the host's own action instead (see host). Each toast the user is
 * shown is printed. At end of input it lets queued work finish, pauses and destroys the activity.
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

    /**
     * Creates the manifest's content providers, as Android does when the app's process starts;
     * the singletons of androidx.startup and WorkManager, which would outlive the previous run's
     * application here, start anew. The previous run's resumed activity ends with its process, and
     * so does its periodic participation tick.
     */
    public static void startProcess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (context == started) return;
        started = context;
        MainActivity previous = MainActivity.activeInstance != null ? MainActivity.activeInstance.get() : null;
        if (previous != null && previous.pollTask != null) previous.pollTask.cancel(false);
        MainActivity.activeInstance = null;
        Participation.executor.submit(() -> {}).get(120, TimeUnit.SECONDS);
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance", "sInstance"}) {
            java.lang.reflect.Field field = (name.equals("sInstance") ? androidx.startup.AppInitializer.class
                : androidx.work.impl.WorkManagerImpl.class).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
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
        view = controller.get().webView;
        // The WebView starts loading the page the activity asked for.
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        idle();
        return controller;
    }

    private static Context started;
    private static int toasts;
    private static String updateStatus;
    private static String evaluated;
    private static android.webkit.WebView view;

    /** Prints a toast the user was shown, or an update status that changed, since the last look. */
    private static void report() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        String status = RuntimeEnvironment.getApplication().getSharedPreferences("fensarex", Context.MODE_PRIVATE).getString("updateStatus", null);
        if (status != null && !status.equals(updateStatus)) System.out.println("update: " + status);
        updateStatus = status;
        String script = view == null ? null : shadowOf(view).getLastEvaluatedJavascript();
        if (script != null && !script.equals(evaluated)) System.out.println("page evaluated: " + script);
        evaluated = script;
    }

    /** Runs what the main looper holds, reporting what the user is shown. */
    public static void idle() {
        report();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            report();
        }
    }

    /** Posts one page message and waits for its reply. */
    public static String post(MainActivity activity, String line, long timeoutMillis) throws Exception {
        PageReplies page = new PageReplies();
        if (!ShadowWebViewCompat.post(activity.webView, "CFSNative", "http://tauri.localhost", line, page)) {
            return "(no listener took the message)";
        }
        long end = System.currentTimeMillis() + timeoutMillis;
        while (page.replies.isEmpty() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        return page.replies.isEmpty() ? "(no reply)" : page.replies.get(0);
    }

    /**
     * Waits until closed documents, the participation and the transfer executors have run what was
     * queued, and WorkManager has run what the device's state released: three looks in a row find
     * none of the app's work running, nor enqueued and due with constraints that the device meets.
     */
    public static void settle() throws Exception {
        for (int quiet = 0, look = 0; quiet < 3 && look < 2400; look++) {
            java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
            CollectiveDocumentsProvider.closeHandler.post(closed::countDown);
            closed.await(60, TimeUnit.SECONDS);
            Participation.executor.submit(() -> {}).get(120, TimeUnit.SECONDS);
            DocumentTransfers.executor.submit(() -> {}).get(120, TimeUnit.SECONDS);
            idle();
            if (pending()) {
                quiet = 0;
                Thread.sleep(50);
            } else {
                quiet++;
            }
        }
    }

    /**
     * Whether WorkManager runs any of the app's work (a worker that it stopped may still be running
     * on its executor), or holds some whose first run is due and may start now.
     */
    private static boolean pending() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        androidx.work.WorkManager work = androidx.work.WorkManager.getInstance(context);
        if (((java.util.concurrent.ThreadPoolExecutor) work.getConfiguration().getExecutor()).getActiveCount() > 0) return true;
        long now = work.getConfiguration().getClock().currentTimeMillis();
        for (String name : new String[] {"fensarex-participation", "fensarex-connect-sync", "fensarex-document-transfers"}) {
            for (androidx.work.WorkInfo info : work.getWorkInfosForUniqueWork(name).get()) {
                if (info.getState() == androidx.work.WorkInfo.State.RUNNING) return true;
                // Work that waits for a retry's backoff is left to WorkManager's own schedule.
                if (info.getState() == androidx.work.WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 0
                    && info.getNextScheduleTimeMillis() <= now && met(context, info.getConstraints())) return true;
            }
        }
        return false;
    }

    /** Whether the device meets the constraints, read as WorkManager's constraint trackers read them. */
    private static boolean met(Context context, androidx.work.Constraints constraints) {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        android.net.NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        boolean validated = capabilities != null && capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Intent battery = context.registerReceiver(null, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = battery == null ? -1 : battery.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
        float level = battery == null ? 0 : battery.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
            / (float) battery.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
        switch (constraints.getRequiredNetworkType()) {
            case CONNECTED: if (!connected || !validated) return false; break;
            case UNMETERED: if (!connected || connectivity.isActiveNetworkMetered()) return false; break;
            default: break;
        }
        if (constraints.requiresCharging() && status != android.os.BatteryManager.BATTERY_STATUS_CHARGING
            && status != android.os.BatteryManager.BATTERY_STATUS_FULL) return false;
        return !constraints.requiresBatteryNotLow()
            || battery != null && (status == android.os.BatteryManager.BATTERY_STATUS_UNKNOWN || level > 0.15f);
    }

    private static String rows(Cursor cursor) throws Exception {
        JSONArray rows = new JSONArray();
        try (Cursor c = cursor) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i));
                }
                rows.put(row);
            }
        }
        return rows.toString();
    }

    /**
     * The host's actions: a file picker's calls on the documents provider ("roots", "children",
     * "document", "create", "write", "read", "delete", "isChild", with "id", "parent", "name",
     * "mime", "mode", "text"), another app sharing files ("share" with "action" VIEW, SEND or
     * SEND_MULTIPLE, "files" {name: text}, or "text" and "subject"), and "settle".
     */
    public static String host(ActivityController<MainActivity> controller, JSONObject command) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        String authority = CollectiveDocumentsProvider.Companion.authorityFor(context);
        Uri document = DocumentsContract.buildDocumentUri(authority, command.optString("id"));
        Uri parent = DocumentsContract.buildDocumentUri(authority, command.optString("parent"));
        switch (command.getString("host")) {
            case "roots":
                return rows(resolver.query(DocumentsContract.buildRootsUri(authority), null, (android.os.Bundle) null, null));
            case "children":
                return rows(resolver.query(DocumentsContract.buildChildDocumentsUri(authority, command.getString("id")), null, (android.os.Bundle) null, null));
            case "document":
                return rows(resolver.query(document, null, (android.os.Bundle) null, null));
            case "create":
                Uri created = DocumentsContract.createDocument(resolver, parent, command.optString("mime", "text/plain"), command.getString("name"));
                return created == null ? "not created" : DocumentsContract.getDocumentId(created);
            case "write":
                try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(document, command.optString("mode", "w"))) {
                    FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor());
                    output.write(command.getString("text").getBytes(StandardCharsets.UTF_8));
                }
                settle();
                return "written; transfers " + DocumentTransfers.status(context);
            case "read":
                try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(document, "r")) {
                    return new String(new FileInputStream(descriptor.getFileDescriptor()).readAllBytes(), StandardCharsets.UTF_8);
                }
            case "delete":
                return "deleted " + DocumentsContract.deleteDocument(resolver, document);
            case "isChild":
                return "child " + DocumentsContract.isChildDocument(resolver, parent, document);
            case "share":
                controller.newIntent(share(command));
                idle();
                settle();
                return "shared; transfers " + DocumentTransfers.status(context);
            case "device":
                return device(context, command);
            case "peer":
                return peer(context, command);
            case "release":
                return release(context, command);
            case "installer":
                Intent status = new Intent(context, org.fensarex.mobile.InstallResultReceiver.class)
                    .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, command.getInt("status"))
                    .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE, command.optString("message", null));
                if (command.has("confirm")) status.putExtra(Intent.EXTRA_INTENT, new Intent(command.getString("confirm")));
                context.sendBroadcast(status);
                idle();
                return "installer status sent; update " + org.fensarex.mobile.AppUpdates.INSTANCE.getStatusJson(context);
            case "downloads":
                android.app.DownloadManager downloads = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                JSONArray queued = new JSONArray();
                for (int id = 0; queued.length() < shadowOf(downloads).getRequestCount(); id++) {
                    if (shadowOf(downloads).getRequest(id) == null) continue;
                    org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
                    JSONObject headers = new JSONObject();
                    for (android.util.Pair<String, String> header : request.getRequestHeaders()) headers.put(header.first, header.second);
                    queued.put(new JSONObject().put("uri", request.getUri()).put("title", request.getTitle())
                        .put("destination", request.getDestination()).put("headers", headers));
                }
                return queued.toString();
            case "page":
                return page(controller.get(), command);
            case "answer":
                return answer(controller.get(), command.getJSONObject("grants"));
            case "settle":
                settle();
                return "settled; transfers " + DocumentTransfers.status(context);
            default:
                return "unknown host action";
        }
    }

    /** The device's state as Android reports it: "network", "wifi", "charging", "installs" (may request installs). */
    public static String device(Context context, JSONObject command) throws Exception {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!command.optBoolean("network", true)) {
            shadowOf(connectivity).clearAllNetworks();
        } else if (command.has("wifi")) {
            android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(command.getBoolean("wifi")
                ? android.net.NetworkCapabilities.TRANSPORT_WIFI : android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
            shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, command.getBoolean("wifi") ? android.net.ConnectivityManager.TYPE_WIFI
                    : android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
            for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
            }
        }
        if (command.has("charging")) {
            boolean charging = command.getBoolean("charging");
            shadowOf((android.os.BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).setIsCharging(charging);
            context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, charging ? 1 : 0)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, charging ? android.os.BatteryManager.BATTERY_STATUS_CHARGING
                    : android.os.BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 100).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
            context.sendBroadcast(new Intent(charging ? android.os.BatteryManager.ACTION_CHARGING : android.os.BatteryManager.ACTION_DISCHARGING));
            context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        }
        if (command.has("installs")) shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(command.getBoolean("installs"));
        return "device set";
    }

    /** The network answering NSD discovery: a service found at host:port and resolved to that address. */
    public static String peer(Context context, JSONObject command) throws Exception {
        android.net.nsd.NsdManager nsd = (android.net.nsd.NsdManager) context.getSystemService(Context.NSD_SERVICE);
        android.net.nsd.NsdServiceInfo found = new android.net.nsd.NsdServiceInfo();
        found.setServiceName("FensaRex-" + command.getString("address") + "-" + command.getInt("port"));
        found.setServiceType("_fensarex._tcp.");
        for (android.net.nsd.NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners("_fensarex._tcp.")) {
            listener.onServiceFound(found);
        }
        android.net.nsd.NsdServiceInfo resolved = new android.net.nsd.NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(found.getServiceType());
        resolved.setHost(java.net.InetAddress.getByName(command.getString("address")));
        resolved.setPort(command.getInt("port"));
        int answered = 0;
        for (android.net.nsd.NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
            answered++;
        }
        android.net.nsd.NsdServiceInfo advertised = org.fensarex.mobile.PeerDiscovery.registrationListener == null ? null
            : shadowOf(nsd).getRegisteredServiceInfo(org.fensarex.mobile.PeerDiscovery.registrationListener);
        return answered + " resolved; advertised " + (advertised == null ? "nothing" : advertised.getServiceName() + " on port "
            + advertised.getPort()) + "; peers " + new JSONObject(org.fensarex.mobile.Node.state()).get("peers");
    }

    /**
     * A release on the space server stand-in: DATA/release/BRANCH/app.apk holding the build record
     * {commit, branch, dirty} and release.json {versionCode}, and the package data Android reads from
     * the installed app and from that APK once downloaded ("package", "apkVersion", "signer",
     * "installedSigner").
     */
    public static String release(Context context, JSONObject command) throws Exception {
        String branch = command.optString("branch", "main");
        String commit = command.getString("commit");
        File folder = new File(command.getString("data"), "release/" + branch);
        folder.mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(new File(folder, "app.apk")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("assets/cfs-build.json"));
            zip.write(new JSONObject().put("commit", commit).put("branch", command.optString("apkBranch", branch))
                .put("dirty", command.optBoolean("dirty")).toString().getBytes(StandardCharsets.UTF_8));
        }
        long versionCode = command.getLong("versionCode");
        Files.write(new File(folder, "release.json").toPath(), new JSONObject().put("versionCode", versionCode).toString().getBytes(StandardCharsets.UTF_8));
        android.content.pm.PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signingInfo = signing(command.optString("installedSigner", "release-key"));
        android.content.pm.PackageInfo archive = new android.content.pm.PackageInfo();
        archive.packageName = command.optString("package", context.getPackageName());
        archive.setLongVersionCode(command.optLong("apkVersion", versionCode));
        archive.signingInfo = signing(command.optString("signer", "release-key"));
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(
            new File(context.getFilesDir(), "updates/" + commit + ".apk").getAbsolutePath(), archive);
        return "release " + commit + " on " + branch;
    }

    private static android.content.pm.SigningInfo signing(String signer) {
        android.content.pm.SigningInfo info = new android.content.pm.SigningInfo();
        org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowSigningInfo>extract(info).setSignatures(
            new android.content.pm.Signature[] {new android.content.pm.Signature(signer.getBytes(StandardCharsets.UTF_8))});
        return info;
    }

    /**
     * What the page and its WebView do: "ipc" (window.ipc.postMessage of "message", null when absent),
     * "eval" (the runtime evaluates "script" as "callback" and the page answers "result"), "load"
     * ("url" or "html" through the runtime), "alert", "confirm", "prompt" (answered "ok", "cancel"
     * or "back", a prompt with "text"), "permission" (a request for "resources", Android answering
     * "grants" {permission: granted}), "choose" (a file chooser, the picker returning "uri"),
     * "insets" ("bars", "cutout", "ime" as [left, top, right, bottom]).
     */
    public static String page(MainActivity activity, JSONObject command) throws Exception {
        org.fensarex.mobile.RustWebView web = (org.fensarex.mobile.RustWebView) activity.webView;
        org.fensarex.mobile.RustWebChromeClient chrome = (org.fensarex.mobile.RustWebChromeClient) shadowOf(web).getWebChromeClient();
        String[] result = {"no answer"};
        switch (command.getString("do")) {
            case "ipc":
                ((org.fensarex.mobile.Ipc) shadowOf(web).getJavascriptInterface("ipc")).postMessage(command.optString("message", null));
                return "posted";
            case "eval":
                web.evalScript(command.getInt("callback"), command.getString("script"));
                idle();
                shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(command.getString("result"));
                return "evaluated";
            case "load":
                if (command.has("url")) web.loadUrlMainThread(command.getString("url")); else web.loadHTMLMainThread(command.getString("html"));
                idle();
                return "loaded " + (command.has("url") ? shadowOf(web).getLastLoadedUrl() : shadowOf(web).getLastLoadData().data);
            case "alert":
            case "confirm":
            case "prompt":
                android.webkit.JsPromptResult js = new android.webkit.JsPromptResult(done ->
                    result[0] = (done.getResult() ? "confirmed " + ((android.webkit.JsPromptResult) done).getStringResult() : "cancelled"));
                String kind = command.getString("do");
                if (kind.equals("alert")) chrome.onJsAlert(web, APP, command.optString("message"), js);
                if (kind.equals("confirm")) chrome.onJsConfirm(web, APP, command.optString("message"), js);
                if (kind.equals("prompt")) chrome.onJsPrompt(web, APP, command.optString("message"), "", js);
                idle();
                android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
                android.widget.EditText input = editText(dialog.getWindow().getDecorView());
                if (input != null) input.setText(command.optString("text"));
                String answer = command.optString("answer", "ok");
                if (answer.equals("back")) dialog.cancel();
                else dialog.getButton(answer.equals("ok") ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
                idle();
                // Robolectric's JsResult records a cancel instead of answering the page.
                return org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowJsResult>extract(js).wasCancelled() ? "cancelled" : result[0];
            case "permission":
                JSONArray resources = command.getJSONArray("resources");
                String[] asked = new String[resources.length()];
                for (int i = 0; i < asked.length; i++) asked[i] = resources.getString(i);
                chrome.onPermissionRequest(new android.webkit.PermissionRequest() {
                    @Override public Uri getOrigin() { return Uri.parse(APP); }
                    @Override public String[] getResources() { return asked; }
                    @Override public void grant(String[] granted) { result[0] = "granted " + new JSONArray(java.util.Arrays.asList(granted)); }
                    @Override public void deny() { result[0] = "denied"; }
                });
                idle();
                if (command.has("grants")) answer(activity, command.getJSONObject("grants"));
                return result[0];
            case "choose":
                chrome.onShowFileChooser(web, uris -> result[0] = "chosen " + java.util.Arrays.toString(uris), new android.webkit.WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
                });
                idle();
                Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
                shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                    command.has("uri") ? new Intent().setData(Uri.parse(command.getString("uri"))) : null);
                idle();
                return result[0];
            case "insets":
                androidx.core.view.WindowInsetsCompat insets = new androidx.core.view.WindowInsetsCompat.Builder()
                    .setInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars(), insets(command.optJSONArray("bars")))
                    .setInsets(androidx.core.view.WindowInsetsCompat.Type.displayCutout(), insets(command.optJSONArray("cutout")))
                    .setInsets(androidx.core.view.WindowInsetsCompat.Type.ime(), insets(command.optJSONArray("ime")))
                    .build();
                android.view.View content = activity.findViewById(android.R.id.content);
                androidx.core.view.ViewCompat.dispatchApplyWindowInsets(content, insets);
                return "padding " + content.getPaddingLeft() + " " + content.getPaddingTop() + " " + content.getPaddingRight() + " " + content.getPaddingBottom();
            default:
                return "unknown page action";
        }
    }

    private static final String APP = "http://tauri.localhost";

    /** The user answers the activity's last permission request, delivered as Android delivers it. */
    public static String answer(android.app.Activity activity, JSONObject grants) throws Exception {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return "nothing asked";
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean granted = grants.optBoolean(request.requestedPermissions[i]);
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
        }
        java.lang.reflect.Method dispatch = android.app.Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, request.requestCode, new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
        return "answered " + java.util.Arrays.toString(request.requestedPermissions);
    }

    private static androidx.core.graphics.Insets insets(JSONArray sides) throws Exception {
        return sides == null ? androidx.core.graphics.Insets.NONE
            : androidx.core.graphics.Insets.of(sides.getInt(0), sides.getInt(1), sides.getInt(2), sides.getInt(3));
    }

    private static android.widget.EditText editText(android.view.View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The intent another app sends, its files served by its own provider (SenderProvider). */
    public static Intent share(JSONObject command) throws Exception {
        String authority = "org.fensarex.stubs.sender";
        if (SenderProvider.folder == null) SenderProvider.folder = Files.createTempDirectory("sender").toFile();
        Robolectric.buildContentProvider(SenderProvider.class).create(authority);
        ArrayList<Uri> uris = new ArrayList<>();
        JSONObject files = command.optJSONObject("files");
        for (java.util.Iterator<String> names = files != null ? files.keys() : new ArrayList<String>().iterator(); names.hasNext(); ) {
            String name = names.next();
            Files.write(new File(SenderProvider.folder, name).toPath(), files.getString(name).getBytes(StandardCharsets.UTF_8));
            uris.add(Uri.parse("content://" + authority + "/" + Uri.encode(name)));
        }
        String action = "android.intent.action." + command.optString("action", "SEND_MULTIPLE");
        Intent intent = new Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (action.equals(Intent.ACTION_VIEW) && !uris.isEmpty()) intent.setData(uris.get(0));
        if (action.equals(Intent.ACTION_SEND) && !uris.isEmpty()) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        if (action.equals(Intent.ACTION_SEND_MULTIPLE)) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (command.has("text")) intent.putExtra(Intent.EXTRA_TEXT, command.getString("text"));
        if (command.has("subject")) intent.putExtra(Intent.EXTRA_SUBJECT, command.getString("subject"));
        for (Uri uri : uris) {
            ClipData.Item item = new ClipData.Item(uri);
            if (intent.getClipData() == null) intent.setClipData(new ClipData("shared", new String[] {"*/*"}, item));
            else intent.getClipData().addItem(item);
        }
        return intent;
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        System.out.println("started " + activity.getClass().getName() + ", web view " + ((org.fensarex.mobile.RustWebView) activity.webView).getWebViewId()
            + " at " + shadowOf(activity.webView).getLastLoadedUrl());
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("asks for permissions " + java.util.Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            String reply;
            try {
                JSONObject command = new JSONObject(line);
                reply = command.has("host") ? host(controller, command) : post(activity, line, 60_000);
            } catch (Exception e) {
                reply = "error: " + e;
            }
            System.out.println("< " + reply);
            idle();
        }
        settle();
        controller.pause();
        settle();
        controller.stop().destroy();
        System.out.println("paused and destroyed");
    }
}
