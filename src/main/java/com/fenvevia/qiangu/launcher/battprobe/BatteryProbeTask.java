package com.fenvevia.qiangu.launcher.battprobe;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** {@link BatteryProbeModule} 的回调任务，按 kind 分派。 */
public final class BatteryProbeTask implements Runnable {

    public final int kind;
    public final Function2<? super Boolean, ? super String, Unit> target;

    public BatteryProbeTask(Function2<? super Boolean, ? super String, Unit> target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Each kind is one of the module's posts for a fetch gone stale or cancelled: after the
        // prepare (0), before a part (1), after a part's call (2) and after the last part (3).
        // Each reports cancelled.
        switch (kind) {
            case 0:
                BatteryProbeModule.notifyCancelled(target);
                break;
            case 1:
                BatteryProbeModule.notifyCancelled(target);
                break;
            case 2:
                BatteryProbeModule.notifyCancelled(target);
                break;
            default:
                BatteryProbeModule.notifyCancelled(target);
                break;
        }
    }
}
