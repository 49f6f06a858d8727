/*
 * Death recipient that reports the watched binder to its owner when that binder dies: kind 0
 * treats the owner as an AcCoreServiceBinder and unregisters the callback tied to the binder, and
 * any other kind treats it as an AcCoreServiceClient and calls handleBinderDied. The owner's type
 * must match kind or the cast fails.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.os.IBinder;

public final class BinderDeathWatcher implements IBinder.DeathRecipient {
    public final int kind;
    public final Object owner;
    public final IBinder binder;

    public BinderDeathWatcher(final Object owner, final IBinder binder, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.binder = binder;
    }

    @Override
    public final void binderDied() {
        switch (this.kind) {
            case 0:
                AcCoreServiceBinder.unregisterCallbackOf((AcCoreServiceBinder) this.owner, this.binder);
                return;
            case 1:
            default:
                AcCoreServiceClient.handleBinderDied((AcCoreServiceClient) this.owner, this.binder);
        }
    }
}
