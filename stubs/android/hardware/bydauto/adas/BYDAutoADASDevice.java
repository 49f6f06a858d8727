/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.adas;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.BYDAutoFeatureIds;

/**
 * Driver assistance. The auto vehicle hold (AVH) state is the feature
 * {@link BYDAutoFeatureIds#ADAS_AVH_STATE} of device type 1038, so {@link #getAVHState()} and
 * {@code get(1038, ADAS_AVH_STATE)} agree; it starts off (0).
 */
public class BYDAutoADASDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1038;
    private static BYDAutoADASDevice instance;

    private BYDAutoADASDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoADASDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoADASDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoADASListener listener) {
        addListener(listener);
    }

    /** Registers for the given feature ids; this device only reports the AVH state. */
    public void registerListener(AbsBYDAutoADASListener listener, int[] featureIds) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoADASListener listener) {
        removeListener(listener);
    }

    public int getAVHState() {
        Integer state = get(DEVICE_TYPE, BYDAutoFeatureIds.ADAS_AVH_STATE);
        return state != null ? state : 0;
    }

    @Override
    protected void onFeatureChanged(int featureId, int value) {
        if (featureId == BYDAutoFeatureIds.ADAS_AVH_STATE) {
            notifyListeners(AbsBYDAutoADASListener.class, l -> l.onAVHStateChanged(value));
        }
    }
}
