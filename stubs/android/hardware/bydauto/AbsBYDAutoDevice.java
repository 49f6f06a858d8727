/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Base of every car device. Holds the registered listeners and reaches the feature values that
 * {@link BYDAutoDeviceManager} keeps by device type and feature id.
 */
public abstract class AbsBYDAutoDevice {

    private final int type;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    protected AbsBYDAutoDevice(int type) {
        this.type = type;
        BYDAutoDeviceManager.attach(this);
    }

    public int getType() {
        return type;
    }

    /** The feature value last set for this device type and id, or null when nothing set it. */
    public Integer get(int deviceType, int featureId) {
        return BYDAutoDeviceManager.feature(deviceType, featureId);
    }

    /** Sets a feature value; the device of that type tells its listeners. Always accepted. */
    public boolean postEvent(int deviceType, int featureId, int value, Object payload) {
        BYDAutoDeviceManager.putFeature(deviceType, featureId, value);
        return true;
    }

    /** Called after a feature value of this device's type changed. */
    protected void onFeatureChanged(int featureId, int value) {
    }

    protected final void addListener(Object listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    protected final void removeListener(Object listener) {
        listeners.remove(listener);
    }

    /** Calls {@code callback} for each registered listener of the given type, in order. */
    protected final <T> void notifyListeners(Class<T> listenerType, Consumer<T> callback) {
        for (Object listener : listeners) {
            if (listenerType.isInstance(listener)) {
                callback.accept(listenerType.cast(listener));
            }
        }
    }
}
