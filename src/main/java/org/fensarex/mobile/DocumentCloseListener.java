/*
 * Attached to a ParcelFileDescriptor, this passes the close to DocumentTransfers.finishWrite only
 * when the descriptor was opened for writing, with an error that is null after a clean close; when
 * a reader closes its descriptor, nothing happens.
 */
package org.fensarex.mobile;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/** When a writer closes its descriptor, the staged file is handed on with the close error. */
public final class DocumentCloseListener implements ParcelFileDescriptor.OnCloseListener {
    public final boolean writing;
    public final Context context;
    public final File file;

    public DocumentCloseListener(boolean writing, Context context, File file) {
        this.writing = writing;
        this.context = context;
        this.file = file;
    }

    @Override
    public void onClose(IOException error) {
        if (writing) {
            DocumentTransfers.finishWrite(context, file, error);
        }
    }
}
