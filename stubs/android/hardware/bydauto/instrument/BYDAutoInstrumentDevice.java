/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.instrument;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * The instrument cluster's readings, read only: current trip mileage (km) and drive time
 * (hours), heading (degrees), driving recorder state and wheel temperatures (areas 1..4,
 * Celsius). Nothing in a stand-in car moves, so every reading is 0.
 */
public class BYDAutoInstrumentDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1005;
    private static BYDAutoInstrumentDevice instance;

    private BYDAutoInstrumentDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoInstrumentDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoInstrumentDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoInstrumentListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoInstrumentListener listener) {
        removeListener(listener);
    }

    public double getCurrentJourneyDriveMileage() {
        return 0d;
    }

    public double getCurrentJourneyDriveTime() {
        return 0d;
    }

    public int getDirectionInfo() {
        return 0;
    }

    public int getDrivingRecorder() {
        return 0;
    }

    /** Temperature of wheel area 1..4, or -1 for another area. */
    public int getWheelTemperature(int area) {
        return area >= 1 && area <= 4 ? 0 : -1;
    }
}
