/*
 * Runnable that calls AcCoreService.runDeferred when a thread or handler executes it.
 */
package com.fenvevia.qiangu.launcher.ac;

public final class AcStartupRunnable implements Runnable {
    @Override
    public final void run() {
        AcCoreService.runDeferred();
    }
}
