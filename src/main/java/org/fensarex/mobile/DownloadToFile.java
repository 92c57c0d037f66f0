/*
 * Response handler for CollectiveStorage.request that copies the download body into the given file
 * through the shared chunked copy, with the signal checked after each chunk, and returns that
 * file.
 */
package org.fensarex.mobile;

import android.os.CancellationSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import kotlin.jvm.functions.Function1;

/** Writes a download's body to the file, stopping when the signal is cancelled. */
public final class DownloadToFile implements Function1<HttpURLConnection, Object> {
    public final File file;
    public final CancellationSignal signal;

    public DownloadToFile(File file, CancellationSignal signal) {
        this.file = file;
        this.signal = signal;
    }

    @Override
    public Object invoke(HttpURLConnection connection) {
        // The file is opened for overwrite, which truncates any earlier content; both streams are
        // closed even when the copy fails.
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file)) {
            CollectiveStorage.copy(input, output, signal);
            // sync pushes the bytes to storage before the file is returned, so anyone who opens it
            // next sees the full content.
            output.getFD().sync();
            return file;
        } catch (IOException error) {
            // IOException is wrapped because Function1.invoke declares no checked exceptions; a
            // cancellation throws OperationCanceledException, which passes through unwrapped.
            throw new IllegalStateException("Could not download this document: " + error.getMessage(), error);
        }
    }
}
