/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.gearbox;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * Gear and parking brake, read only. The car stands parked: gear P (1), park brake on (1),
 * electronic parking brake applied (3; 1 is released).
 */
public class BYDAutoGearboxDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1004;
    private static BYDAutoGearboxDevice instance;

    private BYDAutoGearboxDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoGearboxDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoGearboxDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoGearboxListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoGearboxListener listener) {
        removeListener(listener);
    }

    public int getGearboxAutoModeType() {
        return 1;
    }

    public int getParkBrakeSwitch() {
        return 1;
    }

    public int getEPBState() {
        return 3;
    }
}
