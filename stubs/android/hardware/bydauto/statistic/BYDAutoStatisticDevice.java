/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.statistic;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * Energy and trip statistics (device type 1014), read only; every reading is 0. Battery cell
 * voltages and temperatures are feature values read with {@code get(1014, featureId)}, null
 * until set.
 */
public class BYDAutoStatisticDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1014;
    private static BYDAutoStatisticDevice instance;

    private BYDAutoStatisticDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoStatisticDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoStatisticDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoStatisticListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoStatisticListener listener) {
        removeListener(listener);
    }

    public double getElecPercentageValue() {
        return 0d;
    }

    /** 12 V battery level: 0 unknown, 1 low, 2 normal. */
    public int getKeyBatteryLevel() {
        return 0;
    }

    public double getLastFuelConPHMValue() {
        return 0d;
    }

    public double getLastElecConPHMValue() {
        return 0d;
    }

    public int getFuelPercentageValue() {
        return 0;
    }

    public int getElecDrivingRangeValue() {
        return 0;
    }

    public int getFuelDrivingRangeValue() {
        return 0;
    }

    public int getTotalMileageValue() {
        return 0;
    }
}
