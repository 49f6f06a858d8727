/*
 * ThreadFactory whose kind picks the thread builder: 0 delegates to
 * AcCoreService.newServiceThread, and 1 or any other value to
 * AcCoreServiceClient.newSchedulerThread.
 */
package com.fenvevia.qiangu.launcher.ac;

import java.util.concurrent.ThreadFactory;

public final class AcThreadFactory implements ThreadFactory {
    public final int kind;

    public AcThreadFactory(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        switch (this.kind) {
            case 0: return AcCoreService.newServiceThread(runnable);
            case 1:
            default: return AcCoreServiceClient.newSchedulerThread(runnable);
        }
    }
}
