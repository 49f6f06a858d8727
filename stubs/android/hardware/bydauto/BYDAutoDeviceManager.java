/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the car's feature values by device type and feature id, shared by every device.
 */
public final class BYDAutoDeviceManager {

    private static BYDAutoDeviceManager instance;
    private static final Map<Long, Integer> FEATURES = new ConcurrentHashMap<>();
    private static final Map<Integer, AbsBYDAutoDevice> DEVICES = new ConcurrentHashMap<>();

    private BYDAutoDeviceManager() {
    }

    public static synchronized BYDAutoDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoDeviceManager();
        }
        return instance;
    }

    /** Sets a feature value and returns 0 (accepted). */
    public int setInt(int deviceType, int featureId, int value) {
        putFeature(deviceType, featureId, value);
        return 0;
    }

    static void attach(AbsBYDAutoDevice device) {
        DEVICES.put(device.getType(), device);
    }

    static Integer feature(int deviceType, int featureId) {
        return FEATURES.get(key(deviceType, featureId));
    }

    static void putFeature(int deviceType, int featureId, int value) {
        Integer previous = FEATURES.put(key(deviceType, featureId), value);
        AbsBYDAutoDevice device = DEVICES.get(deviceType);
        if (device != null && (previous == null || previous != value)) {
            device.onFeatureChanged(featureId, value);
        }
    }

    private static long key(int deviceType, int featureId) {
        return ((long) deviceType << 32) | (featureId & 0xffffffffL);
    }
}
