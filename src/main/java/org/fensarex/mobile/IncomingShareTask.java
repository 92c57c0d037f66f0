/*
 * Either saves content that another app shared into CollectiveStorage or runs a traced operation,
 * depending on which constructor built the task. The share path writes optional text as a .txt
 * document and copies each stream URI into its own staged document, marking each one incoming. A
 * failure deletes that document's folder and notifies the user. The operation path runs a block
 * and reports SUCCESS or FAILURE to both a LiveData and a future. run picks the path from kind.
 */
package org.fensarex.mobile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Trace;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Operation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONObject;

public final class IncomingShareTask implements Runnable {
    /**
     * Kind 0 selects the share path and any other value the operation path; the four Object fields
     * hold different types for each kind and are cast back in the matching method.
     */
    public final int kind;
    public final String text;
    public final Object origin;
    public final Object runner;
    public final Object store;
    public final Object sink;

    /**
     * Share form: text may be null to save only the stream URIs, and each entry of uris becomes
     * one document.
     */
    public IncomingShareTask(String text, Intent intent, Context context, CollectiveStorage storage, ArrayList uris) {
        this.kind = 0;
        this.text = text;
        this.origin = intent;
        this.runner = context;
        this.store = storage;
        this.sink = uris;
    }

    /**
     * Operation form: label names the trace section, block is the work, and its outcome goes to
     * both liveData and future.
     */
    public IncomingShareTask(Operation owner, String label, kotlin.jvm.functions.Function0 block, MutableLiveData liveData, CallbackToFutureAdapter.Completer future) {
        this.kind = 1;
        this.origin = owner;
        this.text = label;
        this.runner = block;
        this.store = liveData;
        this.sink = future;
    }

    private void saveIncomingShare() {
        String text = this.text;
        Intent intent = (Intent) this.origin;
        Context context = (Context) this.runner;
        CollectiveStorage storage = (CollectiveStorage) this.store;
        ArrayList streams = (ArrayList) this.sink;
        // Null text skips straight to the stream URIs, and a failed text save does not stop them.
        if (text != null) {
            File sharedText = null;
            try {
                String title;
                if (intent != null) {
                    String subject = intent.getStringExtra("android.intent.extra.SUBJECT");
                    // The title falls back to "Shared text" when the intent or its subject is
                    // missing, so a share without a subject is saved as "Shared text.txt".
                    title = subject != null ? CollectiveStorage.Companion.sanitizeName(subject) : "Shared text";
                } else {
                    title = "Shared text";
                }
                sharedText = DocumentTransfers.stageDocument(context, storage, title.concat(".txt"), "", null, "");
                Charset charset = kotlin.text.Charsets.UTF_8;
                FileOutputStream fileOutputStream = new FileOutputStream(sharedText);
                try {
                    fileOutputStream.write(text.getBytes(charset));
                } catch (Throwable th) {
                    // On a write error the stream is closed before the original error is rethrown,
                    // and the outer catch then removes the staged folder.
                    kotlin.io.CloseableKt.closeFinally(fileOutputStream, th);
                    throw th;
                }
                fileOutputStream.close();
                // The document is marked incoming in its metadata only after all its bytes are
                // written, and finishWrite runs last.
                JSONObject metadata = DocumentTransfers.readMetadata(sharedText).put("incoming", true);
                DocumentTransfers.writeMetadata(sharedText, metadata);
                DocumentTransfers.finishWrite(context, sharedText, null);
            } catch (Exception e) {
                // Removes the folder of the partly saved document.
                if (sharedText != null) {
                    File parentFile = sharedText.getParentFile();
                    if (parentFile != null) {
                        kotlin.io.FilesKt.deleteRecursively(parentFile);
                    }
                }
                DocumentTransfers.notifyUser(context, "Could not save shared text: " + e.getMessage());
            }
        }
        // Each URI has its own try, so one failing attachment is reported and the loop moves on to
        // the next.
        for (Object item : streams) {
            Uri uri = (Uri) item;
            File attachment = null;
            try {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                String displayName = null;
                if (cursor != null) {
                    try {
                        displayName = cursor.moveToFirst() ? cursor.getString(0) : null;
                    } catch (Throwable th) {
                        kotlin.io.CloseableKt.closeFinally(cursor, th);
                        throw th;
                    }
                    cursor.close();
                }
                // The name comes from the provider's _display_name column, else the URI's last
                // path segment, else "document". For example, a URI whose path ends in /42 and
                // that has no display row gives "42".
                if (displayName == null) {
                    displayName = uri.getLastPathSegment();
                    if (displayName == null) {
                        displayName = "document";
                    }
                }
                attachment = DocumentTransfers.stageDocument(context, storage, CollectiveStorage.Companion.sanitizeName(displayName), "", null, "");
                InputStream openInputStream = context.getContentResolver().openInputStream(uri);
                kotlin.Unit copied;
                if (openInputStream != null) {
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(attachment);
                        try {
                            // The limit applies to this one attachment and is read from
                            // storage.settings, defaulting to 536870912 bytes (512 MiB).
                            long quotaBytes = storage.settings.optLong("quotaBytes", 536870912L);
                            byte[] buffer = new byte[65536];
                            long written = 0L;
                            while (true) {
                                int read = openInputStream.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                written += (long) read;
                                // The count is checked before writing, so the file never grows
                                // past the limit. With quotaBytes 100000, the first 65536-byte
                                // read is written, the second brings written to 131072 and throws,
                                // and the catch deletes the staged folder.
                                if (written > quotaBytes) {
                                    throw new IllegalStateException("The attachment exceeds this device's storage limit");
                                }
                                fileOutputStream.write(buffer, 0, read);
                            }
                        } catch (Throwable th) {
                            kotlin.io.CloseableKt.closeFinally(fileOutputStream, th);
                            throw th;
                        }
                        fileOutputStream.close();
                    } catch (Throwable th) {
                        kotlin.io.CloseableKt.closeFinally(openInputStream, th);
                        throw th;
                    }
                    openInputStream.close();
                    copied = kotlin.Unit.INSTANCE;
                } else {
                    // openInputStream can return null; that case becomes an error below, so the
                    // empty staged document is removed and the user told.
                    copied = null;
                }
                if (copied != null) {
                    JSONObject metadata = DocumentTransfers.readMetadata(attachment).put("incoming", true);
                    DocumentTransfers.writeMetadata(attachment, metadata);
                    DocumentTransfers.finishWrite(context, attachment, null);
                } else {
                    throw new IllegalStateException("The sending app did not provide a readable file");
                }
            } catch (Exception e) {
                // Removes the folder of the partly saved document.
                if (attachment != null) {
                    File parentFile = attachment.getParentFile();
                    if (parentFile != null) {
                        kotlin.io.FilesKt.deleteRecursively(parentFile);
                    }
                }
                DocumentTransfers.notifyUser(context, "Could not save attachment: " + e.getMessage());
            }
        }
    }

    private void runOperation() {
        String label = this.text;
        kotlin.jvm.functions.Function0 block = (kotlin.jvm.functions.Function0) this.runner;
        MutableLiveData liveData = (MutableLiveData) this.store;
        CallbackToFutureAdapter.Completer future = (CallbackToFutureAdapter.Completer) this.sink;
        // Read once so that endSection runs only when beginSection did, even if tracing is
        // switched on mid-run.
        boolean tracing = androidx.tracing.Trace.isEnabled();
        try {
            if (tracing) {
                androidx.tracing.Trace.beginSection(label);
            }
            try {
                block.invoke();
                Operation.State.SUCCESS success = Operation.SUCCESS;
                // postValue can be called from any thread, and the LiveData and the future always
                // receive the same outcome.
                liveData.postValue(success);
                future.set(success);
            } catch (Throwable th) {
                liveData.postValue(new Operation.State.FAILURE(th));
                future.setException(th);
            }
        } finally {
            if (tracing) {
                Trace.endSection();
            }
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                saveIncomingShare();
                return;
            default:
                runOperation();
                return;
        }
    }
}
