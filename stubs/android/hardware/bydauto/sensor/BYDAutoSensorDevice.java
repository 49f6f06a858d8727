/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.sensor;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * The car's sensors. The car starts level (slope 0 degrees); setting the slope (as the car does on
 * a hill) tells the listeners.
 */
public class BYDAutoSensorDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1009;
    private static BYDAutoSensorDevice instance;
    private volatile int slope;

    private BYDAutoSensorDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoSensorDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoSensorDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoSensorListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoSensorListener listener) {
        removeListener(listener);
    }

    public int getSlope() {
        return slope;
    }

    public void setSlope(int degrees) {
        if (slope == degrees) {
            return;
        }
        slope = degrees;
        notifyListeners(AbsBYDAutoSensorListener.class, l -> l.onSlopeValueChanged(degrees));
    }
}
