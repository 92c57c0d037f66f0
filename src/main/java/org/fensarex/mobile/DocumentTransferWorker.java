/*
 * Runs the document transfer queue as a background WorkManager job by calling
 * DocumentTransfers.drainQueue with the application context.
 */
package org.fensarex.mobile;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import kotlin.jvm.internal.Intrinsics;

public final class DocumentTransferWorker extends Worker {
    public DocumentTransferWorker(Context context, WorkerParameters params) {
        super(context, params);
        // Java requires super first, so these null checks run only after the base class has been
        // built.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(params, "parameters");
    }

    @Override
    public Result doWork() {
        try {
            DocumentTransfers transfers = DocumentTransfers.INSTANCE;
            Context con = this.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(con, "getApplicationContext(...)");
            // A false return or any Exception reports failure, which WorkManager treats as final
            // for this request, unlike retry.
            return transfers.drainQueue(con) ? Result.success() : Result.failure();
        } catch (Exception e) {
            return Result.failure();
        }
    }
}
