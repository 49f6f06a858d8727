/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.tyre;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Tyre pressure monitor, read only; every tyre and the system state report 0. */
public class BYDAutoTyreDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1013;
    private static BYDAutoTyreDevice instance;

    private BYDAutoTyreDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoTyreDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoTyreDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoTyreListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoTyreListener listener) {
        removeListener(listener);
    }

    /** Pressure of area 1..4 in kPa, or -1 for another area. */
    public int getTyrePressureValue(int area) {
        return area >= 1 && area <= 4 ? 0 : -1;
    }

    public int getTyreSystemState() {
        return 0;
    }
}
