/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.charging;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * Wireless charging pad switch (1 on, 2 off; starts off) and the SOC save mode (1 smart,
 * 2 forced; starts smart). Setters return 0 when accepted and -1 for another value.
 */
public class BYDAutoChargingDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1003;
    private static BYDAutoChargingDevice instance;

    private int wirelessChargingState = 2;
    private int socSaveMode = 1;

    private BYDAutoChargingDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoChargingDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoChargingDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoChargingListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoChargingListener listener) {
        removeListener(listener);
    }

    public synchronized int getWirelessChargingSwitchState() {
        return wirelessChargingState;
    }

    public int setWirelessChargingSwitchState(int state) {
        if (state != 1 && state != 2) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = wirelessChargingState != state;
            wirelessChargingState = state;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoChargingListener.class,
                    l -> l.onWirelessChargingSwitchStateChanged(state));
        }
        return 0;
    }

    public synchronized int getSocSaveSwitch() {
        return socSaveMode;
    }

    public int setSocSaveSwitch(int mode) {
        if (mode != 1 && mode != 2) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = socSaveMode != mode;
            socSaveMode = mode;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoChargingListener.class, l -> l.onSocSaveSwitchChanged(mode));
        }
        return 0;
    }
}
