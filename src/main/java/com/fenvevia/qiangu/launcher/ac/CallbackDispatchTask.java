/*
 * Runnable with two uses picked by kind: 0 runs one bind-retry tick on an AcCoreHandler target,
 * and any other value notifies an AcCoreServiceClient.Listener target through CoreNotificationHub.
 * The target's type must suit kind or the cast fails when run.
 */
package com.fenvevia.qiangu.launcher.ac;

public final class CallbackDispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public CallbackDispatchTask(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AcCoreHandler.runBindRetryTick((AcCoreHandler) this.target);
                return;
            case 1:
            default:
                CoreNotificationHub.notifyListener((AcCoreServiceClient.Listener) this.target);
        }
    }
}
