/*
 * Runnable that holds a kind code and a context; run passes the context to the shared transfer
 * object's drainQueue only for kind 1 and ignores every other kind.
 */
package org.fensarex.mobile;

import android.content.Context;

/** Kind 1 drains the document transfer queue. */
public final class BackgroundAction implements Runnable {
    public final int kind;
    public final Context context;

    public BackgroundAction(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        if (kind == 1) {
            DocumentTransfers.INSTANCE.drainQueue(context);
        }
    }
}
