/*
 * Stores three ints and a kind when constructed. When run, it passes the ints unchanged to one of
 * three static bus calls, chosen by kind.
 */
package com.fenvevia.qiangu.launcher.avh;

import com.fenvevia.qiangu.launcher.gearbox.GearboxStateBus;

/**
 * 把三个 int 值按 {@link #kind} 投递到对应状态总线的 Runnable。
 */
public final class AcIntReader implements Runnable {

    public final int device;
    public final int info;
    public final int getter;

    /** 0 → AvhStateBus；1 → GearboxStateBus.dispatchGearChanged；其余 → GearboxStateBus.notifyValueChanged。 */
    public final int kind;

    public AcIntReader(int device, int info, int getter, int kind) {
        this.device = device;
        this.info = info;
        this.getter = getter;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any kind other than 0 or 1, including negative values, goes to notifyValueChanged. For
        // example, kind 5 behaves the same as kind 2.
        switch (kind) {
            case 0:
                AvhStateBus.notifyStateChanged(device, info, getter);
                return;
            case 1:
                GearboxStateBus.dispatchGearChanged(device, info, getter);
                return;
            default:
                GearboxStateBus.notifyValueChanged(device, info, getter);
        }
    }
}
