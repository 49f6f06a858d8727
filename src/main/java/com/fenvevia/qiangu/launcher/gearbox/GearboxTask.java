/*
 * A Runnable that carries two ints and an action selector. Action 0 passes both ints to
 * GearboxStateBus.dispatchChange. Any other action stores primary and the current uptime in
 * GearboxStateStore, then dispatches secondary.
 */
package com.fenvevia.qiangu.launcher.gearbox;

import android.os.SystemClock;

import app.boot.GearboxStateStore;

public final class GearboxTask implements Runnable {
    public final int action;
    public final int primary;
    public final int secondary;

    /**
     * The parameter order (primary, secondary, action) differs from the field declaration order.
     */
    public GearboxTask(int primary, int secondary, int action) {
        this.action = action;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                GearboxStateBus.dispatchChange(primary, secondary);
                return;
            case 1:
                GearboxStateStore.lastValue = primary;
                // uptimeMillis is monotonic, so wall-clock changes do not affect this timestamp.
                GearboxStateStore.lastUpdateUptime = SystemClock.uptimeMillis();
                GearboxStateStore.dispatch(secondary);
                return;
            default:
                GearboxStateStore.lastValue = primary;
                GearboxStateStore.lastUpdateUptime = SystemClock.uptimeMillis();
                GearboxStateStore.dispatch(secondary);
                return;
        }
    }
}
