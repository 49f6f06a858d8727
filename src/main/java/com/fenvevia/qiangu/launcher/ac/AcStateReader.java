package com.fenvevia.qiangu.launcher.ac;

import android.content.Context;

/**
 * Kind selects what get returns; run is meant for instances whose source is a Context.
 */
public final class AcStateReader implements AcCoreHandler.IntRead, AcCoreService.ModuleInit {
    public final int kind;
    public final Object source;

    public AcStateReader(final int kind, final Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public int get() {
        // Every kind casts source to BYDAcDeviceManager, so a different source type throws
        // ClassCastException. Kinds outside 0 to 13 read the cycle mode.
        switch (this.kind) {
            case 0: return ((BYDAcDeviceManager) this.source).getAcState();
            case 1: return ((BYDAcDeviceManager) this.source).readControlMode();
            case 2: return ((BYDAcDeviceManager) this.source).readCompressorMode();
            case 3: return ((BYDAcDeviceManager) this.source).readTemperatureControlMode();
            case 4: return AcCoreHandler.readDefrostState1((BYDAcDeviceManager) this.source);
            case 5: return AcCoreHandler.readDefrostState2((BYDAcDeviceManager) this.source);
            case 6: return ((BYDAcDeviceManager) this.source).readVentilationState();
            case 7: return ((BYDAcDeviceManager) this.source).readInteriorTemperature();
            case 8: return ((BYDAcDeviceManager) this.source).readOutdoorTemperature();
            case 9: return ((BYDAcDeviceManager) this.source).readMainTemperature();
            case 10: return ((BYDAcDeviceManager) this.source).readPassengerTemperature();
            case 11: return ((BYDAcDeviceManager) this.source).readWindMode();
            case 12: return ((BYDAcDeviceManager) this.source).readWindLevel();
            case 13:
            default: return ((BYDAcDeviceManager) this.source).readCycleMode();
        }
    }

    @Override
    public void run() {
        AcCoreService.initContextModule((Context) this.source);
    }
}
