/*
 * Lets the Android document picker browse, create, delete and open files in one remote space. Each
 * entry point builds a fresh CollectiveStorage through storageFor, turns the id into a JSON
 * description with getDocumentInfo, which may call the server, and turns that JSON into cursor
 * rows with addDocumentRow and addMappedRow. createDocument and deleteDocument send a request,
 * then call DocumentTransfers.notifyChanged. openDocument fills a temporary or staged file and
 * returns a descriptor whose close is reported on the shared closeHandler thread. Checked
 * exceptions leave the methods through rethrow, unchanged.
 */
package org.fensarex.mobile;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Serves one connected FensaRex space through the Storage Access Framework. Ids have the form
 * spaceId:type:value, where type is file, folder or path; the root uses storage.rootDocumentId().
 * Entry points resolve storage through storageFor, which rejects ids of any other space.
 */
public final class CollectiveDocumentsProvider extends DocumentsProvider {
    /**
     * One thread, started when the class loads, runs the close callbacks of every descriptor
     * openDocument returns, across all provider instances.
     */
    public static final Handler closeHandler;
    /**
     * Columns used by queryRoots when the caller passes no projection; addMappedRow fills them by
     * name.
     */
    public static final String[] rootColumns = {
            "root_id", "document_id", "title", "summary", "flags", "icon", "mime_types"
    };
    /**
     * Columns used for document rows when the caller passes no projection.
     */
    public static final String[] documentColumns = {
            "document_id", "_display_name", "mime_type", "flags", "_size"
    };

    static {
        // File descriptor close callbacks run on their own thread
        HandlerThread thread = new HandlerThread("cfs-document-close");
        // The thread has to be started before getLooper is called; getLooper then waits until the
        // looper exists and returns it.
        thread.start();
        Looper looper = thread.getLooper();
        closeHandler = new Handler(looper);
    }

    /**
     * There is nothing to set up here, because storage is created anew inside each call.
     */
    @Override
    public boolean onCreate() { return true; }

    /**
     * Ensure the document belongs to the connected space.
     */
    public static void checkSpaceAccess(CollectiveStorage storage, String documentId) {
        // A blank token means no space is connected. The prefix includes the colon, so space "ab"
        // does not accept an id such as "abc:file:1". The checked FileNotFoundException leaves
        // through rethrow, even though the method declares no throws.
        try {
            if (StringsKt.isBlank(storage.token) || !documentId.startsWith(storage.spaceId + ":")) {
                throw new FileNotFoundException("Select the original FensaRex space to open this document");
            }
        } catch (Throwable e) { throw rethrow(e); }
    }

    /**
     * Add a row to a cursor, taking each column's value from the map.
     */
    public static void addMappedRow(MatrixCursor cursor, Map map) {
        // Values follow the cursor's own column order. Columns missing from the map get null, and
        // map keys outside the projection are dropped, so a projection of just _size and
        // document_id yields a two-value row.
        String[] cols = cursor.getColumnNames();
        Intrinsics.checkNotNullExpressionValue(cols, "getColumnNames(...)");
        ArrayList list = new ArrayList(cols.length);
        for (String column : cols) {
            list.add(map.get(column));
        }

        cursor.addRow(list.toArray(new Object[0]));
    }

    /**
     * Whether documents can be created and written in the space.
     */
    public static boolean canWrite(CollectiveStorage storage) {
        // An unindexed space is never reported as writable here, whatever its permissions.
        return storage.indexed && storage.allows("create") && storage.allows("update");
    }

    /**
     * Add a new document row to a cursor.
     */
    public static void addDocumentRow(MatrixCursor cursor, CollectiveStorage storage, String documentId, JSONObject document) {
        boolean dir = false;
        try {
            // getBoolean throws if the key is missing; getDocumentInfo and queryChildDocuments set
            // "directory" before their JSON gets here.
            dir = document.getBoolean("directory");
            int f = 0;

            // Only folders in writable spaces accept new children.
            if (dir && canWrite(storage)) {
                f = f | DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
            }

            // File writing needs indexing and update permission, not create.
            if (storage.indexed && !dir && storage.allows("update")) {
                f = f | DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
            }

            // Any document but the space root may be deleted when the space allows it.
            if (!Intrinsics.areEqual(documentId, storage.rootDocumentId()) && storage.allows("delete")) {
                f = f | DocumentsContract.Document.FLAG_SUPPORTS_DELETE;
            }

            String ext = document.getString("name");
            Intrinsics.checkNotNullExpressionValue(ext, "getString(...)");
            // Takes the text after the last dot, in lower case: "Report.PDF" gives "pdf" and
            // "a.tar.gz" gives "gz"; a name without a dot gives "", which finds no MIME type.
            ext = StringsKt.substringAfterLast(ext, '.', "").toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(ext, "toLowerCase(...)");
            String mimeType = null;
            // Folders get the picker's directory MIME type; files with an unknown extension fall
            // back to a generic binary type.
            if (dir) {
                mimeType = "vnd.android.document/directory";
            } else if ((mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)) == null) {
                mimeType = "application/octet-stream";
            }

            // Folders report a null size, which the picker treats as unknown; a file without
            // "size" reports 0, the optLong default.
            Long s = dir ? null : document.optLong("size");

            addMappedRow(
                    cursor,
                    MapsKt.mapOf(
                            new Pair("document_id", documentId),
                            new Pair("_display_name", document.getString("name")),
                            new Pair("mime_type", mimeType),
                            new Pair("flags", f),
                            new Pair("_size", s)
                    )
            );
        } catch (Throwable e) { throw rethrow(e); }
    }

    /**
     * Get a document_info object from a document id. This does also make
     * a fetch request to grab the infos.
     */
    public static JSONObject getDocumentInfo(CollectiveStorage storage, String documentId) throws FileNotFoundException {
        try {
            // The limit of 3 keeps any further colons in the value, so "s:path:a:b" splits into
            // "s", "path" and "a:b".
            List parts = StringsKt.split(documentId, new String[] {":"}, false, 3);
            // The root is matched before the part count is checked, so its id passes whatever its
            // shape. It gets an empty path, which isChildDocument treats as the ancestor of
            // everything.
            if (documentId.equals(storage.rootDocumentId())) {
                return new JSONObject().put("directory", true).put("path", "").put("name", "FensaRex");
            }

            if (parts.size() != 3) {
                throw new FileNotFoundException("Invalid FensaRex document");
            }

            String t = (String) parts.get(1);
            // The switch matches on the string's hash, and each case confirms with equals; a hash
            // match with other text falls through to the final exception.
            switch (t.hashCode()) {
                case 3143036:
                    if (t.equals("file")) {
                        JSONObject j = CollectiveStorage.fetchFile(storage, (String) parts.get(2));
                        j.put("directory", false);
                        // A null or missing folder becomes "". Without a server path, folder
                        // "docs" and name "a.txt" give "docs/a.txt", and a top-level file gives
                        // just "a.txt".
                        String f = j.isNull("folder") ? "" : j.optString("folder");
                        j.put("folder", f);
                        if (!j.has("path")) {
                            j.put("path", f.length() == 0 ? j.getString("name") : f + "/" + j.getString("name"));
                        }

                        return j;
                    }
                    break;
                case 3433509:
                    if (t.equals("path")) {
                        // Path ids carry the folder path as URL-safe Base64 of its UTF-8 bytes,
                        // without line breaks, the same encoding queryChildDocuments uses to build
                        // them.
                        byte[] bytes = Base64.decode((String) parts.get(2), Base64.URL_SAFE | Base64.NO_WRAP);
                        Intrinsics.checkNotNullExpressionValue(bytes, "decode(...)");
                        String path = new String(bytes, Charsets.UTF_8);
                        // The listing is discarded; only the call's side effects and any exception
                        // it throws matter here.
                        CollectiveStorage.listFolder(storage, path);
                        // The name is the last path segment, such as "c" for "a/b/c", or the whole
                        // path when it has no slash.
                        return new JSONObject().put("directory", true).put("path", path).put("name", StringsKt.substringAfterLast(path, '/', path));
                    }
                    break;
                case -1268966290:
                    if (t.equals("folder")) {
                        // A folder's JSON, path included, comes straight from the server, with the
                        // folder id URL-encoded into the endpoint.
                        return CollectiveStorage.requestJson(storage, "GET", "/api/folders/" + CollectiveStorage.Companion.urlEncode((String) parts.get(2)), null).put("directory", true);
                    }
            }

            throw new FileNotFoundException("Unknown FensaRex document");
        } catch (Throwable e) { throw rethrow(e); }
    }

    /**
     * Create a cursor that is notified about changes to this provider's documents.
     */
    public MatrixCursor createCursor(String[] projection, String[] fallback) {
        // A null projection selects the fallback columns.
        MatrixCursor cursor = new MatrixCursor(projection == null ? fallback : projection);
        cursor.setNotificationUri(this.requiredContext().getContentResolver(), Uri.parse("content://" + Companion.authorityFor(this.requiredContext())));
        return cursor;
    }

    /* See {@link DocumentsProvider#queryRoots(String[])}. */
    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor c = this.createCursor(projection, rootColumns);
        CollectiveStorage storage = new CollectiveStorage(this.requiredContext());
        // With no connected space the cursor stays empty, so no root is offered.
        if (StringsKt.isBlank(storage.token)) {
            return c;
        }

        // Child checks are always supported; creation is advertised only when canWrite holds.
        int f = DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD;
        if (canWrite(storage)) {
            f = DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD | DocumentsContract.Root.FLAG_SUPPORTS_CREATE;
        }

        addMappedRow(
                c,
                MapsKt.mapOf(
                        new Pair("root_id", storage.spaceId),
                        new Pair("document_id", storage.rootDocumentId()),
                        new Pair("title", "FensaRex"),
                        new Pair("summary", "Your connected space"),
                        new Pair("flags", f),
                        new Pair("icon", this.requiredContext().getApplicationInfo().icon),
                        new Pair("mime_types", "*/*")
                )
        );

        return c;
    }

    /* See {@link DocumentsProvider#queryChildDocuments(String, String[], String)}. */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        try {
            Intrinsics.checkNotNullParameter(parentDocumentId, "parentDocumentId");
            CollectiveStorage storage = this.storageFor(parentDocumentId);
            String rootId = storage.spaceId;

            // The parent has to resolve to a folder; its path, not its id, is what gets listed.
            JSONObject parent = getDocumentInfo(storage, parentDocumentId);
            if (!parent.getBoolean("directory")) {
                throw new FileNotFoundException("This document is not a folder");
            }

            String parentPath = parent.getString("path");
            Intrinsics.checkNotNullExpressionValue(parentPath, "getString(...)");
            JSONObject data = CollectiveStorage.listFolder(storage, parentPath);
            MatrixCursor cursor = createCursor(projection, documentColumns);
            // Folders are added before files; a missing array gives no rows.
            Iterator iter = CollectiveStorageKt.toJsonObjects(data.optJSONArray("folders")).iterator();
            String id = "";
            while (iter.hasNext()) {
                JSONObject object = (JSONObject) iter.next();
                object.put("directory", true);
                // In indexed spaces folders are addressed by server id, such as "s:folder:42";
                // otherwise their path is Base64-encoded into a path id, which getDocumentInfo
                // decodes.
                if (storage.indexed) {
                    id = rootId + ":folder:" + object.getString("id");
                } else {
                    id = object.getString("path");
                    Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                    byte[] bytes = id.getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    id = rootId + ":path:" + Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
                }
                addDocumentRow(cursor, storage, id, object);
            }

            iter = CollectiveStorageKt.toJsonObjects(data.optJSONArray("files")).iterator();

            while (iter.hasNext()) {
                JSONObject object = (JSONObject) iter.next();
                object.put("directory", false);
                // Files are always addressed by server id, whatever the indexing.
                addDocumentRow(cursor, storage, rootId + ":file:" + object.getString("id"), object);
            }

            return cursor;
        } catch (Throwable e) { throw rethrow(e); }
    }

    /* See {@link DocumentsProvider#queryDocument(String, String[])}. */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(documentId, "documentId");

        // One row is built through the same lookup as child listings, so this query can also reach
        // the server.
        MatrixCursor c = createCursor(projection, documentColumns);
        CollectiveStorage storage = storageFor(documentId);
        addDocumentRow(c, storage, documentId, getDocumentInfo(storage, documentId));
        return c;
    }

    /**
     * getContext is null until the provider is attached; this turns that case into an
     * IllegalArgumentException.
     */
    public Context requiredContext() {
        Context context = this.getContext();
        if (context == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        return context;
    }

    /**
     * Synchronized, so creations on this provider run one at a time, from choosing a unique name
     * until the server replies.
     */
    @Override
    public synchronized String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        try {
            Intrinsics.checkNotNullParameter(parentDocumentId, "parentDocumentId");
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            Intrinsics.checkNotNullParameter(displayName, "displayName");

            CollectiveStorage storage = this.storageFor(parentDocumentId);
            if (!canWrite(storage)) {
                // Refusals here throw IllegalStateException, not FileNotFoundException.
                throw new IllegalStateException("Saving through the picker requires create and update access; use Share to import files");
            }

            JSONObject parent = getDocumentInfo(storage, parentDocumentId);
            if (!parent.getBoolean("directory")) {
                throw new IllegalStateException("Choose a destination folder");
            }

            String currentFolder = parent.getString("path");
            // The name is sanitized before uniqueName runs, so the uniqueness check covers the
            // name actually sent.
            displayName = CollectiveStorage.Companion.sanitizeName(displayName);
            Intrinsics.checkNotNull(currentFolder);
            displayName = storage.uniqueName(displayName, currentFolder);
            if (mimeType.equals("vnd.android.document/directory")) {
                // A top-level folder uses the bare name, such as "Notes"; inside "docs" it becomes
                // "docs/Notes".
                String path = currentFolder.length() == 0 ? displayName : currentFolder + "/" + displayName;
                // displayName is reused to hold the returned document id, built from the id in the
                // server's reply.
                displayName = storage.spaceId + ":folder:" + CollectiveStorage.requestJson(storage, "POST", "/api/folders", new JSONObject().put("path", path)).getString("id");
                DocumentTransfers.notifyChanged(requiredContext());
                return displayName;
            } else {
                // The id in uploadDocument's reply becomes the new file's document id.
                displayName = storage.spaceId + ":file:" + storage.uploadDocument(null, displayName, currentFolder, "").getString("id");
                DocumentTransfers.notifyChanged(requiredContext());
                return displayName;
            }
        } catch (Throwable e) { throw rethrow(e); }
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        try {
            Intrinsics.checkNotNullParameter(documentId, "documentId");
            CollectiveStorage storage = storageFor(documentId);
            // Permission is checked before getDocumentInfo, so a refused delete makes no lookup
            // request.
            if (!storage.allows("delete")) {
                throw new IllegalStateException("This space does not allow deleting documents");
            }

            JSONObject document = getDocumentInfo(storage, documentId);
            if (documentId.equals(storage.rootDocumentId())) {
                throw new IllegalStateException("The space root cannot be deleted");
            }

            String endpoint = null;
            // Folders are deleted by URL-encoded path, files by id.
            if (document.getBoolean("directory")) {
                String p = document.getString("path");
                Intrinsics.checkNotNullExpressionValue(p, "getString(...)");
                endpoint = "/api/folders?path=" + CollectiveStorage.Companion.urlEncode(p);
            } else {
                String i = document.getString("id");
                Intrinsics.checkNotNullExpressionValue(i, "getString(...)");
                endpoint = "/api/files/" + CollectiveStorage.Companion.urlEncode(i);
            }

            CollectiveStorage.requestJson(storage, "DELETE", endpoint, null);
            DocumentTransfers.notifyChanged(requiredContext());
        } catch (Throwable e) { throw rethrow(e); }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        try {
            Intrinsics.checkNotNullParameter(documentId, "documentId");
            Intrinsics.checkNotNullParameter(mode, "mode");
            CollectiveStorage storage = this.storageFor(documentId);
            JSONObject document = getDocumentInfo(storage, documentId);
            if (document.getBoolean("directory")) {
                throw new FileNotFoundException("Folders cannot be opened as files");
            }

            // "r" leaves the write bit clear; "w", "rw" and "wt" all set it, because read-write
            // includes the write-only bit.
            int m = ParcelFileDescriptor.parseMode(mode);
            boolean writing = (m & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0;
            if (writing && (!storage.indexed || !storage.allows("update"))) {
                throw new FileNotFoundException("This space is read-only");
            }

            String id = document.getString("id");
            // Reads go to a fresh temporary file in the cache directory; writes go to a file
            // staged through DocumentTransfers with the document's name, folder, id and revision.
            File file = !writing ? File.createTempFile("cfs-document-", ".read", this.requiredContext().getCacheDir()) : DocumentTransfers.stageDocument(this.requiredContext(), storage, document.getString("name"), document.optString("folder"), id, document.optString("revision"));
            try {
                if (signal != null) signal.throwIfCanceled();
                // The download is skipped only when writing with truncate, as in "wt"; "r" and
                // "rw" both fetch the current content first.
                if (!writing || (m & ParcelFileDescriptor.MODE_TRUNCATE) == 0) {
                    Intrinsics.checkNotNull(id);
                    Intrinsics.checkNotNull(file);

                    // DownloadToFile writes the response into the file; the cancellation signal is
                    // passed both to the request and to the writer.
                    CollectiveStorage.request(
                            storage,
                            "GET",
                            "/api/files/" + CollectiveStorage.Companion.urlEncode(id) + "/download",
                            signal,
                            null,
                            null,
                            null,
                            null,
                            null,
                            new DownloadToFile(file, signal)
                    );
                }

                // Cancellation is checked again after the download, before a descriptor is handed
                // out.
                if (signal != null) signal.throwIfCanceled();
                // The listener runs on closeHandler's thread when the caller closes the
                // descriptor, and gets the write flag, the application context and the file.
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, m, closeHandler, new DocumentCloseListener(writing, this.requiredContext().getApplicationContext(), file));
                // Deleting a read file right after opening it removes its name, while the open
                // descriptor still reads its data, so no temporary file stays behind.
                if (!writing) file.delete();
                Intrinsics.checkNotNullExpressionValue(descriptor, "also(...)");
                return descriptor;
            } catch (Exception error) {
                // A failed write removes the staged file's whole parent folder; a failed read
                // removes only its temporary file; the error is then rethrown.
                if (writing) {
                    File parent = file.getParentFile();
                    if (parent != null) FilesKt.deleteRecursively(parent);
                } else {
                    file.delete();
                }

                throw error;
            }
        } catch (Throwable e) { throw rethrow(e); }
    }

    /**
     * Each call reads the current connection afresh and rejects ids from any other space.
     */
    public CollectiveStorage storageFor(String documentId) {
        CollectiveStorage storage = new CollectiveStorage(this.requiredContext());
        checkSpaceAccess(storage, documentId);
        return storage;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            Intrinsics.checkNotNullParameter(parentDocumentId, "parentDocumentId");
            Intrinsics.checkNotNullParameter(documentId, "documentId");

            // A document is not its own child.
            if (parentDocumentId.equals(documentId)) {
                return false;
            }

            CollectiveStorage storage2 = this.storageFor(parentDocumentId);
            // Both ids have to belong to the connected space before either one is looked up.
            checkSpaceAccess(storage2, documentId);
            JSONObject parent = getDocumentInfo(storage2, parentDocumentId);
            JSONObject child = getDocumentInfo(storage2, documentId);
            if (parent.getBoolean("directory")) {
                String parentPath = parent.getString("path");
                Intrinsics.checkNotNull(parentPath);

                // An empty parent path, the root's, contains everything; otherwise the trailing
                // slash keeps "docs" from claiming "docs2/a".
                if (parentPath.length() == 0 || child.getString("path").startsWith(parentPath + "/")) {
                    return true;
                }
            }

            return false;
        } catch (Throwable e) { throw rethrow(e); }
    }

    /**
     * Throws any Throwable unchanged, with T inferred as an unchecked type, so checked exceptions
     * need no wrapping. The return type lets callers write "throw rethrow(e)", which ends the
     * branch for the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }

    public static final class Companion {
        /**
         * Get the authority to use for the provider.
         */
        public static String authorityFor(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return context.getPackageName() + ".documents";
        }
    }
}
