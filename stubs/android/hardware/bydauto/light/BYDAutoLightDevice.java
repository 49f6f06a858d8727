/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.light;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/**
 * Exterior lights. The lights report off (status 0; 1 is on). The daytime running light is a
 * setting, 1 on and 2 off, starting off; both of its names read and write the same state.
 * Setters return 0 when accepted and -1 for another value.
 */
public class BYDAutoLightDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1006;
    private static BYDAutoLightDevice instance;

    private int dayTimeLightState = 2;

    private BYDAutoLightDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoLightDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoLightDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoLightListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoLightListener listener) {
        removeListener(listener);
    }

    /** Status of a light type: 0 off. */
    public int getLightStatus(int lightType) {
        return 0;
    }

    public synchronized int getDayTimeLightState() {
        return dayTimeLightState;
    }

    public int getDayRunningLightState() {
        return getDayTimeLightState();
    }

    public int setDayTimeLightState(int state) {
        if (state != 1 && state != 2) {
            return -1;
        }
        boolean changed;
        synchronized (this) {
            changed = dayTimeLightState != state;
            dayTimeLightState = state;
        }
        if (changed) {
            notifyListeners(AbsBYDAutoLightListener.class, l -> l.onDayTimeLightChanged(state));
        }
        return 0;
    }

    public int setDayRunningLightState(int state) {
        return setDayTimeLightState(state);
    }
}
