/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.tyre;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * Tyre pressure monitor. Every tyre and the system state start at 0; setting a pressure (as the car
 * does when it measures one) tells the listeners.
 */
public class BYDAutoTyreDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1013;
    private static BYDAutoTyreDevice instance;
    private final int[] pressures = new int[4];
    private int systemState;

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
    public synchronized int getTyrePressureValue(int area) {
        return area >= 1 && area <= 4 ? pressures[area - 1] : -1;
    }

    /** Sets the pressure of area 1..4 in kPa; a change tells the listeners. -1 for another area. */
    public int setTyrePressureValue(int area, int value) {
        if (area < 1 || area > 4) {
            return -1;
        }
        synchronized (this) {
            if (pressures[area - 1] == value) {
                return 0;
            }
            pressures[area - 1] = value;
        }
        notifyListeners(AbsBYDAutoTyreListener.class, l -> l.onTyrePressureValueChanged(area, value));
        return 0;
    }

    public synchronized int getTyreSystemState() {
        return systemState;
    }

    public synchronized void setTyreSystemState(int state) {
        systemState = state;
    }
}
