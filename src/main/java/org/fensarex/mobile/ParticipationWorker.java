package org.fensarex.mobile;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Background participation: runs one node sync and pauses the node afterwards.
 */
public final class ParticipationWorker extends Worker {
    public ParticipationWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public Result doWork() {
        // A result containing an "error" key and any thrown exception both count as failure; the
        // finally block pauses the node on every path.
        try {
            // includeReleaseCheck = true
            return Participation.syncNode(getApplicationContext(), true).has("error")
                    ? Result.failure()
                    : Result.success();
        } catch (Exception e) {
            return Result.failure();
        } finally {
            // Suspend active participation.
            Node.pause(true);
        }
    }

    /**
     * Platform stop notification: cancels the node's running work.
     */
    @Override
    public void onStopped() {
        // Stops the native work so the worker ends promptly when the system stops it.
        Node.cancel();
        super.onStopped();
    }
}
