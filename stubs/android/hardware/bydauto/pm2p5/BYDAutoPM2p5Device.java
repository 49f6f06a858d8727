/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.pm2p5;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** The PM2.5 sensors, read only; both report 0. */
public class BYDAutoPM2p5Device extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1008;
    private static BYDAutoPM2p5Device instance;

    private BYDAutoPM2p5Device() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoPM2p5Device getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoPM2p5Device();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoPM2p5Listener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoPM2p5Listener listener) {
        removeListener(listener);
    }

    /** {indoor, outdoor} in µg/m³. */
    public int[] getPM2p5Value() {
        return new int[] {0, 0};
    }
}
