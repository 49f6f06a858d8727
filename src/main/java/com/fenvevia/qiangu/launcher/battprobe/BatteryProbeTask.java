package com.fenvevia.qiangu.launcher.battprobe;

import app.callback.AcAction;

/** {@link BatteryProbeModule} 的回调任务，按 kind 分派。 */
public final class BatteryProbeTask implements Runnable {

    public final int kind;
    public final AcAction target;

    public BatteryProbeTask(AcAction target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Kinds 0, 1 and 2 each map to their own notification. Any other kind, including negative
        // values, falls through to the silent failure path.
        switch (kind) {
            case 0:
                BatteryProbeModule.notifyFailed(target);
                break;
            case 1:
                BatteryProbeModule.notifyCancelled(target);
                break;
            case 2:
                BatteryProbeModule.notifyFailedQuietly(target);
                break;
            default:
                BatteryProbeModule.notifyFailedSilently(target);
                break;
        }
    }
}
