/*
 * Adapts one source object to two callback shapes chosen by kind: as an IntRead, get casts the
 * source to BYDAcDeviceManager and returns one climate reading, and as a ModuleInit, run casts it
 * to Context and calls AcCoreService.initContextModule. The caller must pair kind with the right
 * source type, because a mismatch fails with ClassCastException only when get or run is called,
 * not at construction.
 */
package com.fenvevia.qiangu.launcher.ac;

import android.content.Context;

public final class AcStateReader implements AcCoreHandler.IntRead, AcCoreService.ModuleInit {
    public final int kind;
    public final Object source;

    public AcStateReader(final int kind, final Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public int get() {
        // Kinds 0 to 12 each map to one reading; 13 and any other value, such as 20 or -1, read
        // the cycle mode.
        switch (this.kind) {
            case 0: return ((BYDAcDeviceManager) this.source).getAcState();
            case 1: return ((BYDAcDeviceManager) this.source).getControlMode();
            case 2: return ((BYDAcDeviceManager) this.source).getCompressorMode();
            case 3: return ((BYDAcDeviceManager) this.source).getTemperatureControlMode();
            // The two defrost readings go through AcCoreHandler helpers that take the manager,
            // rather than a direct getter on it.
            case 4: return AcCoreHandler.readDefrostState1((BYDAcDeviceManager) this.source);
            case 5: return AcCoreHandler.readDefrostState2((BYDAcDeviceManager) this.source);
            case 6: return ((BYDAcDeviceManager) this.source).getVentilationState();
            case 7: return ((BYDAcDeviceManager) this.source).getInteriorTemperature();
            case 8: return ((BYDAcDeviceManager) this.source).getOutdoorTemperature();
            case 9: return ((BYDAcDeviceManager) this.source).getMainTemperature();
            case 10: return ((BYDAcDeviceManager) this.source).getPassengerTemperature();
            case 11: return ((BYDAcDeviceManager) this.source).getWindMode();
            case 12: return ((BYDAcDeviceManager) this.source).getWindLevel();
            case 13:
            default: return ((BYDAcDeviceManager) this.source).getCycleMode();
        }
    }

    @Override
    public void run() {
        AcCoreService.initContextModule((Context) this.source);
    }
}
