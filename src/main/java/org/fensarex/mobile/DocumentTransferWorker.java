package org.fensarex.mobile;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import checks.Checks;

public final class DocumentTransferWorker extends Worker {
    public DocumentTransferWorker(Context context, WorkerParameters params) {
        super(context, params);
        Checks.checkParameterNotNull("context", context);
        Checks.checkParameterNotNull("parameters", params);
    }

    @Override
    public Result doWork() {
        try {
            DocumentTransfers transfers = DocumentTransfers.INSTANCE;
            Context con = this.getApplicationContext();
            Checks.checkExpressionNotNull("getApplicationContext(...)", con);
            return transfers.drainQueue(con) ? Result.success() : Result.failure();
        } catch (Exception e) {
            return Result.failure();
        }
    }
}
