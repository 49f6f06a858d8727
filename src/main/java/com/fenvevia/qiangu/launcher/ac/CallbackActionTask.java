/*
 * Runnable that delivers one fixed error report to a command callback, so the report can be posted
 * for later execution. Kind 0 reports not connected, 1 not connected on send, 2 a pending
 * overflow, and 3 or any other value an enqueue failure, each through a static AcCoreServiceClient
 * method.
 */
package com.fenvevia.qiangu.launcher.ac;

public final class CallbackActionTask implements Runnable {
    public final int kind;
    public final AcCoreServiceClient.CommandCallback callback;

    public CallbackActionTask(final AcCoreServiceClient.CommandCallback callback, final int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AcCoreServiceClient.reportNotConnected(this.callback);
                return;
            case 1:
                AcCoreServiceClient.reportNotConnectedOnSend(this.callback);
                return;
            case 2:
                AcCoreServiceClient.reportPendingOverflow(this.callback);
                return;
            case 3:
            default:
                AcCoreServiceClient.reportEnqueueFailed(this.callback);
        }
    }
}
