/*
 * Keeps document saves on local disk until the remote store confirms them. Each transfer is a
 * random directory under the app's files directory, holding a content file and a transfer.json
 * record whose state moves from writing to ready or interrupted. The call order is stageDocument,
 * then the caller writes content, then finishWrite. drainQueue uploads or replaces each ready
 * entry, checks the stored status, then deletes the directory; on failure it records the error in
 * the record and keeps the directory for the next attempt. Metadata goes through AtomicFile under
 * fileLock and is fsynced up to the files directory.
 */
package org.fensarex.mobile;

import actions.MessageAction;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/** Durable, crash-recoverable document transfers. */
public final class DocumentTransfers {
    /**
     * Singleton whose monitor serializes drainQueue, since that method is synchronized on the
     * instance.
     */
    public static final DocumentTransfers INSTANCE = new DocumentTransfers();

    /**
     * One worker thread, so incoming-share tasks and background actions run one at a time in
     * submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Held while finishWrite reads the queue and assigns an order, so two finishing saves cannot
     * pick the same order.
     */
    public static final Object stateLock = new Object();
    /**
     * Guards every read and write of a transfer.json, so a reader never sees a half-replaced file
     * from another thread.
     */
    public static final Object fileLock = new Object();
    /**
     * Posts UI-facing work (refreshes and user messages) to the main thread from any caller
     * thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates a fresh transfer in the writing state and returns its empty content file for the
     * caller to fill before calling finishWrite. A blank remoteId later means a new upload,
     * otherwise a replace. A null remoteId or expectedRevision is omitted by JSONObject.put, and
     * optString then reads it back as an empty string.
     */
    public static File stageDocument(
        Context context,
        CollectiveStorage storage,
        String name,
        String folder,
        String remoteId,
        String expectedRevision
    ) throws IOException, JSONException, ErrnoException {
        // A random UUID name keeps concurrent transfers apart. It is also the input to the
        // idempotent request id in drainQueue.
        File directory = new File(transfersDir(context), UUID.randomUUID().toString());
        // mkdir returns false if the directory exists or its parent is missing; either way staging
        // stops before any metadata is written.
        if (!directory.mkdir()) throw new IllegalStateException("Could not stage this document");
        File content = new File(directory, "content");
        if (!content.createNewFile()) throw new IllegalStateException("Could not create this document");
        // The connection's url and token are copied into the record, so a later drain does not
        // depend on the live storage object.
        JSONObject metadata = new JSONObject()
            .put("connection", new JSONObject()
                .put("url", storage.connection.optString("url"))
                .put("token", storage.token))
            .put("name", name)
            .put("folder", folder)
            .put("remoteId", remoteId)
            .put("expectedRevision", expectedRevision)
            .put("state", "writing");
        // The record is persisted before returning, so even an unfilled transfer is visible to
        // status as writing.
        writeMetadata(content, metadata);
        return content;
    }

    /**
     * Marks a staged transfer ready when error is null, otherwise interrupted with a message. It
     * gives the transfer an order above every queued one, then notifies observers, and schedules a
     * drain only on success.
     */
    public static void finishWrite(Context context, File content, IOException error) {
        try {
            if (error == null) {
                // Opening in append mode leaves the written bytes intact; the stream exists only
                // to fsync the content before it is declared ready.
                try (FileOutputStream output = new FileOutputStream(content, true)) {
                    output.getFD().sync();
                }
            }
            synchronized (stateLock) {
                JSONObject metadata = readMetadata(content)
                    .put("state", error == null ? "ready" : "interrupted");
                // queued returns every readable transfer, including this one, so its own earlier
                // order, or 0 if it has none, is part of the maximum.
                Long latestOrder = null;
                for (kotlin.Pair entry : queued(context)) {
                    long order = ((JSONObject) entry.getSecond()).optLong("order");
                    if (latestOrder == null || order > latestOrder) latestOrder = order;
                }
                // The order is the current time unless the clock lags the queue. For example, with
                // now 1000 and a newest order 1500 it becomes 1501, keeping orders strictly
                // increasing.
                metadata.put("order", Math.max(System.currentTimeMillis(), (latestOrder != null ? latestOrder : 0L) + 1));
                if (error != null) {
                    String message = error.getMessage();
                    // A null exception message is replaced so status always has readable text for
                    // an interrupted save.
                    metadata.put("error", message == null ? "The editor interrupted this save" : message);
                }
                writeMetadata(content, metadata);
            }
            notifyChanged(context);
            // Interrupted transfers are never scheduled; they stay on disk and only status counts
            // them.
            if (error == null) scheduleDrain(context);
        } catch (Throwable thrown) {
            // Checked failures from sync or the metadata write escape unwrapped without a throws
            // clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Collects shared or viewed items from an intent and queues their import on the executor. It
     * shows a progress message first and returns early for other actions or when nothing usable
     * was shared.
     */
    public static void handleIncomingIntent(MainActivity activity, Intent intent) {
        if (!Arrays.asList(
            Intent.ACTION_VIEW,
            Intent.ACTION_SEND,
            Intent.ACTION_SEND_MULTIPLE
        ).contains(intent == null ? null : intent.getAction())) return;
        // Insertion-ordered set, so a URI present both as an extra and in ClipData is imported
        // only once, in first-seen order.
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        if (Intent.ACTION_VIEW.equals(intent == null ? null : intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) uris.add(uri);
        }
        if (Intent.ACTION_SEND.equals(intent == null ? null : intent.getAction())) {
            Uri stream = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) uris.add(stream);
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent == null ? null : intent.getAction())) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) uris.addAll(streams);
        }
        // ClipData is read for every accepted action, since senders may put URIs there instead of,
        // or in addition to, the extras.
        if (intent != null && intent.getClipData() != null) {
            ClipData clipData = intent.getClipData();
            for (int index = 0; index < clipData.getItemCount(); index++) {
                Uri uri = clipData.getItemAt(index).getUri();
                if (uri != null) uris.add(uri);
            }
        }
        Context context = activity.getApplicationContext();
        // Only content from other providers is imported; our own documents are already stored.
        ArrayList<Uri> contentUris = new ArrayList<>();
        for (Uri uri : uris) {
            if (!"content".equals(uri.getScheme())) continue;
            String authority = uri.getAuthority();
            // Equality is null-tolerant, so a content URI without an authority still counts as
            // foreign and is imported.
            if (!java.util.Objects.equals(authority, CollectiveDocumentsProvider.Companion.authorityFor(context))) {
                contentUris.add(uri);
            }
        }
        // Plain shared text is used only for a single ACTION_SEND that carried no importable
        // content URI.
        String text = null;
        if (Intent.ACTION_SEND.equals(intent == null ? null : intent.getAction())
            && contentUris.isEmpty()) {
            CharSequence sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (sharedText != null) text = sharedText.toString();
        }
        if (contentUris.isEmpty() && text == null) return;
        CollectiveStorage storage = new CollectiveStorage(context);
        // Counts URIs plus the text item. For example, 2 URIs and no text gives "Saving 2 files",
        // and text alone gives "Saving 1 file".
        int itemCount = contentUris.size() + (text == null ? 0 : 1);
        notifyUser(context, "Saving " + itemCount + " file" + (itemCount == 1 ? "" : "s") + " to FensaRex…");
        // The storage object is built on the calling thread and handed to the task together with
        // the collected items.
        executor.execute(new IncomingShareTask(text, intent, context, storage, contentUris));
    }

    /**
     * Tries every ready transfer once and returns true only if each was saved and cleaned up or
     * skipped as superseded. Writing and interrupted entries are ignored and do not make the
     * result false.
     */
    public final synchronized boolean drainQueue(Context context) {
        try {
            // queued has sorted the entries by ascending order, and the supersede logic below
            // relies on that.
            List<kotlin.Pair> ready = new ArrayList<>();
            for (kotlin.Pair entry : queued(context)) {
                if ("ready".equals(((JSONObject) entry.getSecond()).optString("state"))) ready.add(entry);
            }
            // Because ready is ascending, the last put per key wins. For orders 100 and 105 on the
            // same key, the map keeps 105.
            Map<String, Long> newestBySpace = new HashMap<>();
            for (kotlin.Pair entry : ready) {
                JSONObject metadata = (JSONObject) entry.getSecond();
                String key = connectionKey(metadata);
                kotlin.Pair entry2 = key == null ? null : new kotlin.Pair(
                    key,
                    metadata.optLong("order")
                );
                if (entry2 != null) {
                    newestBySpace.put((String) entry2.getFirst(), (Long) entry2.getSecond());
                }
            }
            // Cleared by any failed entry, while the loop still goes on to try the rest.
            boolean complete = true;
            for (kotlin.Pair entry : ready) {
                File content = (File) entry.getFirst();
                JSONObject metadata = (JSONObject) entry.getSecond();
                File directory = content.getParentFile();
                if (directory == null) throw new IllegalArgumentException("Required value was null.");
                try {
                    String key = connectionKey(metadata);
                    // A newer ready draft of the same document supersedes this one.
                    if (key != null) {
                        long order = metadata.optLong("order");
                        Long newestOrder = newestBySpace.get(key);
                        // The superseded draft is skipped without counting as a failure; its
                        // directory is removed when the newer draft succeeds.
                        if (order < (newestOrder != null ? newestOrder : 0L)) continue;
                    }
                    JSONObject connection = metadata.getJSONObject("connection");
                    // A transfer staged without a token falls back to the connection saved in
                    // settings. The record is rewritten with that url and token so later retries
                    // reuse them.
                    if (kotlin.text.StringsKt.isBlank(connection.optString("token"))) {
                        JSONObject stored = Participation.loadConnection(context);
                        if (kotlin.text.StringsKt.isBlank(stored.optString("token"))) throw new IllegalStateException(
                            "Connect a space in FensaRex Settings to save these files"
                        );
                        // The refreshed storage supplies the token written back to the record; the
                        // upload itself still uses the stored connection object.
                        CollectiveStorage refreshed = new CollectiveStorage(context, stored);
                        metadata.put("connection", new JSONObject()
                            .put("url", stored.optString("url"))
                            .put("token", refreshed.token));
                        writeMetadata(content, metadata);
                        connection = stored;
                    }
                    CollectiveStorage storage = new CollectiveStorage(context, connection);
                    // An uploadedId that is already recorded means a previous attempt finished
                    // uploading, so a retry skips straight to the status check.
                    String uploadedId = metadata.optString("uploadedId");
                    if (kotlin.text.StringsKt.isBlank(uploadedId)) {
                        // The request id is derived from the transfer directory so retries are idempotent.
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        // A SHA-256 digest of the UUID directory name gives 32 bytes, which become
                        // 64 hex characters. The same transfer always sends the same id.
                        byte[] prefix = digest.digest(directory.getName().getBytes(kotlin.text.Charsets.UTF_8));
                        // Passing -1 as the limit disables truncation, so the "..." marker is
                        // never appended.
                        String storageId = kotlin.collections.ArraysKt.joinToString(prefix, "", "", "", -1, "...", HexFormatter.INSTANCE);
                        String remoteId = metadata.optString("remoteId");
                        JSONObject uploaded;
                        if (kotlin.text.StringsKt.isBlank(remoteId)) {
                            String targetName = metadata.optString("targetName");
                            // The resolved target name is persisted before uploading, so a retry
                            // reuses the same name instead of resolving again.
                            if (kotlin.text.StringsKt.isBlank(targetName)) {
                                targetName = storage.resolveTargetName(
                                    metadata.getString("name"),
                                    metadata.getString("folder")
                                );
                                metadata.put("targetName", targetName);
                                writeMetadata(content, metadata);
                            }
                            uploaded = storage.uploadDocument(
                                content,
                                targetName,
                                metadata.getString("folder"),
                                storageId
                            );
                        } else {
                            // An existing remote document is replaced, passing the revision
                            // captured at staging time along with it.
                            uploaded = storage.replaceDocument(
                                content,
                                remoteId,
                                metadata.optString("expectedRevision"),
                                storageId
                            );
                        }
                        // Recording the returned id immediately makes a crash or failed status
                        // check after this point resume without re-uploading.
                        uploadedId = uploaded.getString("id");
                        metadata.put("uploadedId", uploadedId);
                        writeMetadata(content, metadata);
                    }
                    // Once this draft is uploaded, older ready drafts with the same key are
                    // deleted. They come earlier in the ascending list and were already skipped.
                    if (key != null) for (kotlin.Pair older : ready) {
                        File olderContent = (File) older.getFirst();
                        JSONObject olderMetadata = (JSONObject) older.getSecond();
                        if (key.equals(connectionKey(olderMetadata))
                            && olderMetadata.optLong("order") < metadata.optLong("order")) {
                            File olderDirectory = olderContent.getParentFile();
                            if (olderDirectory == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            // Failing to remove an older draft aborts this entry, which keeps its
                            // own directory and uploadedId for the next drain.
                            if (!kotlin.io.FilesKt.deleteRecursively(olderDirectory)) throw new IllegalStateException(
                                "Could not retire an older saved draft"
                            );
                        }
                    }
                    // Canonical storage counts as saved only with at least two durable copies.
                    // Otherwise the reported status must be stored, ready or complete.
                    if (storage.canonical) {
                        if (CollectiveStorage.documentStatus(storage, uploadedId).getInt("durable_copies") < 2) {
                            throw new IllegalStateException(
                                "The canonical save requires two independent durable storage copies"
                            );
                        }
                    } else {
                        String status = CollectiveStorage.documentStatus(storage, uploadedId).optString("status");
                        if (!List.of("stored", "ready", "complete").contains(status)) {
                            throw new IllegalStateException(
                                "Waiting for FensaRex to finish storing this file (" + status + ")"
                            );
                        }
                    }
                    // Deleting the directory removes both the content and its record, taking the
                    // transfer out of the queue.
                    if (!kotlin.io.FilesKt.deleteRecursively(directory)) {
                        throw new IllegalStateException(
                            "The document was saved; local transfer cleanup will retry"
                        );
                    }
                    notifyChanged(context);
                    // Only imported items get a success message; editor saves update silently
                    // through notifyChanged.
                    if (metadata.optBoolean("incoming")) notifyUser(
                        context,
                        "Saved " + metadata.getString("name") + " to FensaRex"
                    );
                } catch (Exception error) {
                    // The retention notice is shown only the first time an incoming item fails,
                    // while its record still has no error.
                    if (metadata.optBoolean("incoming")
                        && kotlin.text.StringsKt.isBlank(metadata.optString("error"))) {
                        notifyUser(context, "File kept on this device; FensaRex will retry saving it. See Settings for details.");
                    }
                    String message = error.getMessage();
                    // The error replaces any earlier one, so status reports the most recent
                    // failure for this transfer.
                    metadata.put("error", message == null ? "Save failed; the file is retained for retry" : message);
                    try {
                        writeMetadata(content, metadata);
                    } catch (Exception persistError) {
                        // A failed error write is logged and swallowed, so the remaining entries
                        // are still attempted.
                        Log.e("FensaRex", "Could not persist transfer error; the draft remains for recovery", persistError);
                    }
                    notifyChanged(context);
                    complete = false;
                }
            }
            return complete;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Summarizes the queue for display. Writing, interrupted or unreadable records count as
     * interrupted, and every other state counts as pending.
     */
    public static JSONObject status(Context context) throws JSONException {
        File[] directories = transfersDir(context).listFiles();
        // A missing or unlistable directory yields empty counts rather than an exception.
        if (directories == null) directories = new File[0];
        int pending = 0;
        int interrupted = 0;
        String lastError = "";
        for (File directory : directories) {
            if (!directory.isDirectory()) continue;
            try {
                JSONObject metadata = readMetadata(new File(directory, "content"));
                if (List.of("writing", "interrupted").contains(metadata.optString("state"))) {
                    interrupted++;
                } else {
                    pending++;
                }
                // listFiles order is unspecified, so with several failing transfers any one of
                // their errors may be the one reported.
                if (!kotlin.text.StringsKt.isBlank(metadata.optString("error"))) lastError = metadata.getString("error");
            } catch (Exception error) {
                // An unreadable record is reported as interrupted instead of failing the whole
                // summary.
                interrupted++;
            }
        }
        return new JSONObject()
            .put("pending", pending)
            .put("interrupted", interrupted)
            .put("error", lastError);
    }

    /**
     * The record lives as transfer.json beside the content file. AtomicFile returns the last
     * completed write even if a later write was cut short.
     */
    public static JSONObject readMetadata(File content) throws IOException, JSONException {
        synchronized (fileLock) {
            File metadata = new File(content.getParentFile(), "transfer.json");
            return new JSONObject(new String(new AtomicFile(metadata).readFully(), kotlin.text.Charsets.UTF_8));
        }
    }

    /**
     * Atomically replaces transfer.json, verifies it by reading it back, and fsyncs the transfer
     * directory and its two ancestors, so the record survives a crash.
     */
    public static void writeMetadata(File content, JSONObject metadata)
        throws IOException, ErrnoException {
        synchronized (fileLock) {
            File metadataFile = new File(content.getParentFile(), "transfer.json");
            AtomicFile atomic = new AtomicFile(metadataFile);
            // AtomicFile writes to a separate file, and finishWrite swaps it in only after the
            // data is synced; failWrite discards it and keeps the old record.
            FileOutputStream output = atomic.startWrite();
            byte[] data = metadata.toString().getBytes(kotlin.text.Charsets.UTF_8);
            try {
                output.write(data);
                output.getFD().sync();
                atomic.finishWrite(output);
            } catch (Exception error) {
                atomic.failWrite(output);
                throw error;
            }
            // The read-back catches a write that finished without error but left different bytes
            // on disk.
            if (!Arrays.equals(kotlin.io.FilesKt.readBytes(atomic.getBaseFile()), data)) {
                throw new IllegalStateException("Could not persist document transfer metadata");
            }
            // Sync the transfer directory and its ancestors so the new entries survive a crash.
            File directory = content.getParentFile();
            if (directory == null) throw new IllegalArgumentException("Required value was null.");
            DocumentTransfers.INSTANCE.fsyncPath(directory);
            // The parent is the shared document-transfers directory, which must be synced for a
            // newly created transfer directory to persist.
            File capturePartitions = directory.getParentFile();
            if (capturePartitions == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            DocumentTransfers.INSTANCE.fsyncPath(capturePartitions);
            // The grandparent is the app files directory, where document-transfers itself was
            // created.
            File privateData = directory.getParentFile() == null
                ? null
                : directory.getParentFile().getParentFile();
            if (privateData == null) throw new IllegalArgumentException("Required value was null.");
            DocumentTransfers.INSTANCE.fsyncPath(privateData);
        }
    }

    /**
     * Lists every readable transfer as a pair of content file and metadata, sorted by ascending
     * order, with a missing order treated as 0.
     */
    public static List<kotlin.Pair> queued(Context context) {
        List<kotlin.Pair> entries = new ArrayList<>();
        File[] directories = transfersDir(context).listFiles();
        if (directories == null) directories = new File[0];
        for (File directory : directories) {
            try {
                // Stray files and directories whose record cannot be read are left out without
                // being deleted.
                if (!directory.isDirectory()) continue;
                File content = new File(directory, "content");
                entries.add(new kotlin.Pair(content, readMetadata(content)));
            } catch (Exception ignored) {
                // Unreadable transfers are skipped.
            }
        }
        entries.sort(new OrderComparator<>());
        return entries;
    }

    /**
     * Identifies a draft of one remote document within one connection. New uploads with a blank
     * remoteId get null and are never superseded.
     */
    public static String connectionKey(JSONObject metadata) throws JSONException {
        String remoteId = metadata.optString("remoteId");
        if (kotlin.text.StringsKt.isBlank(remoteId)) return null;
        JSONObject connection = metadata.getJSONObject("connection");
        // The whole connection JSON is part of the key, so the same remoteId under a different url
        // or token is a different key.
        return connection.toString() + ":" + remoteId;
    }

    /**
     * Tells content observers of the provider and of its roots that the data changed, then posts a
     * RefreshAction to the main thread.
     */
    public static void notifyChanged(Context context) {
        context.getContentResolver().notifyChange(
            Uri.parse("content://" + CollectiveDocumentsProvider.Companion.authorityFor(context)),
            null
        );
        context.getContentResolver().notifyChange(
            DocumentsContract.buildRootsUri(CollectiveDocumentsProvider.Companion.authorityFor(context)),
            null
        );
        mainHandler.post(new RefreshAction(0));
    }

    /**
     * Posts the message through a MessageAction on the main thread, so it may be called from the
     * executor.
     */
    public static void notifyUser(Context context, String message) {
        mainHandler.post(new MessageAction(6, context, message));
    }

    /**
     * Returns the queue directory under the app's private files and creates it on each call; the
     * mkdirs result is not checked.
     */
    public static File transfersDir(Context context) {
        File directory = new File(context.getFilesDir(), "document-transfers");
        directory.mkdirs();
        return directory;
    }

    /**
     * Does nothing when no transfer directory exists. Otherwise it enqueues one unique
     * DocumentTransferWorker request and runs a BackgroundAction on the executor.
     */
    public static void scheduleDrain(Context context) {
        File[] captures = transfersDir(context).listFiles();
        if (captures != null) {
            for (File capture : captures) {
                if (capture.isDirectory()) {
                    // Retry with a 15 second backoff, inside the allowed 10 s to 5 h range.
                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DocumentTransferWorker.class)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 15L, TimeUnit.SECONDS)
                        .build();
                    // KEEP leaves an already-enqueued request in place, so repeated calls do not
                    // pile up work.
                    WorkManager.getInstance(context)
                        .enqueueUniqueWork("fensarex-document-transfers", ExistingWorkPolicy.KEEP, request);
                    executor.execute(new BackgroundAction(1, context));
                    // One request covers the whole queue, so the scan stops at the first directory
                    // found.
                    return;
                }
            }
        }
    }

    /**
     * Flushes a file or directory to storage through its descriptor, closing the descriptor even
     * if fsync fails.
     */
    public static void fsyncPath(File path) throws ErrnoException {
        FileDescriptor descriptor = Os.open(path.getAbsolutePath(), OsConstants.O_RDONLY, 0);
        try {
            Os.fsync(descriptor);
        } finally {
            Os.close(descriptor);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally; the RuntimeException return type only lets callers write throw
        // sneakyThrow(thrown).
        throw (T) thrown;
    }
}
