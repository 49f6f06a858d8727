/*
 * Runnable whose kind fixes how the untyped target and arg are cast: 0 runs
 * AcCoreService.runWithContext with a Context, 1 reports success with a JSONObject to a command
 * callback, and any other value dispatches to a listener through an AcCoreServiceClient. A
 * mismatched pair fails with ClassCastException when run, not when built.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.content.Context;

import org.json.JSONObject;

public final class ServiceCommandTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public ServiceCommandTask(final Object target, final int kind, final Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AcCoreService.runWithContext((AcCoreService) this.target, (Context) this.arg);
                return;
            case 1:
                AcCoreServiceClient.reportSuccess((AcCoreServiceClient.CommandCallback) this.target, (JSONObject) this.arg);
                return;
            default:
                AcCoreServiceClient.dispatchToListener((AcCoreServiceClient) this.target, (AcCoreServiceClient.Listener) this.arg);
        }
    }
}
