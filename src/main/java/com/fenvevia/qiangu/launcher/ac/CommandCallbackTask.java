/*
 * Runnable that delivers one text-bearing report to a command callback, so it can be posted for
 * later execution. The text goes with the report chosen by kind: 0 a pending failure, 1 a failure
 * message, 2 a failure, and 3 or any other value a timeout, each through a static
 * AcCoreServiceClient method.
 */
package com.fenvevia.qiangu.launcher.ac;

public final class CommandCallbackTask implements Runnable {
    public final int kind;
    public final AcCoreServiceClient.CommandCallback callback;
    public final String text;

    public CommandCallbackTask(final AcCoreServiceClient.CommandCallback callback, final String text, final int kind) {
        this.kind = kind;
        this.callback = callback;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AcCoreServiceClient.reportPendingFailed(this.callback, this.text);
                return;
            case 1:
                AcCoreServiceClient.reportFailureMessage(this.callback, this.text);
                return;
            case 2:
                AcCoreServiceClient.reportFailure(this.callback, this.text);
                return;
            case 3:
            default:
                AcCoreServiceClient.reportTimeout(this.callback, this.text);
        }
    }
}
