/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.speed;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Speed and pedals; the project only listens to it. */
public class BYDAutoSpeedDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1011;
    private static BYDAutoSpeedDevice instance;

    private BYDAutoSpeedDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoSpeedDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoSpeedDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoSpeedListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoSpeedListener listener) {
        removeListener(listener);
    }
}
