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
        idle();
        return controller;
    }

    private static int toasts;

    /** Runs what the main looper holds, printing each toast the user is shown. */
    public static void idle() {
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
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

    /** Waits until closed documents, the participation and the transfer executors have run what was queued. */
    public static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
            CollectiveDocumentsProvider.closeHandler.post(closed::countDown);
            closed.await(60, TimeUnit.SECONDS);
            Participation.executor.submit(() -> {}).get(120, TimeUnit.SECONDS);
            DocumentTransfers.executor.submit(() -> {}).get(120, TimeUnit.SECONDS);
            idle();
        }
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
            case "settle":
                settle();
                return "settled; transfers " + DocumentTransfers.status(context);
            default:
                return "unknown host action";
        }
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
