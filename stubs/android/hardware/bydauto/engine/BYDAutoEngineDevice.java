/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.engine;

import android.content.Context;
import android.hardware.IBYDAutoEvent;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * The engine and motors (device type 1012). Its readings are feature values read with
 * {@code get(1012, featureId)}: null until set through {@code postEvent(1012, featureId, value,
 * null)}, which tells listeners through {@code onDataChanged}.
 */
public class BYDAutoEngineDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1012;
    private static BYDAutoEngineDevice instance;

    private BYDAutoEngineDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoEngineDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoEngineDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoEngineListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoEngineListener listener) {
        removeListener(listener);
    }

    @Override
    protected void onFeatureChanged(int featureId, int value) {
        IBYDAutoEvent event = new FeatureEvent(featureId, value);
        notifyListeners(AbsBYDAutoEngineListener.class, l -> l.onDataChanged(event));
    }

    private static final class FeatureEvent implements IBYDAutoEvent {
        private final int featureId;
        private final int value;

        FeatureEvent(int featureId, int value) {
            this.featureId = featureId;
            this.value = value;
        }

        @Override
        public String toString() {
            return "FeatureEvent{" + DEVICE_TYPE + "," + featureId + "=" + value + "}";
        }
    }
}
