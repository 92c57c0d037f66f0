/*
 * At run time this reads the activity from MainActivity.activeInstance and, only for kind 0 with
 * an activity present, runs a MainActivityTask of kind 1 on it.
 */
package org.fensarex.mobile;

/** Kind 0 has the resumed MainActivity reload its folder. */
public final class RefreshAction implements Runnable {
    public final int kind;

    public RefreshAction(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity activity = MainActivity.activeInstance != null ? MainActivity.activeInstance.get() : null;
        if (kind == 0 && activity != null) {
            new MainActivityTask(activity, 1).run();
        }
    }
}
