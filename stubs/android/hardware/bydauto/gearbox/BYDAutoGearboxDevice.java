/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.gearbox;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;
import android.hardware.bydauto.BYDAutoFeatureIds;

/**
 * Gear and parking brake, read only. The car starts parked: gear P (1), park brake on (1),
 * electronic parking brake applied (3; 1 is released). The gear and the park brake are the features
 * {@link BYDAutoFeatureIds#GEARBOX_AUTO_MODE_TYPE} and {@link BYDAutoFeatureIds#GEARBOX_PARK_BRAKE_SWITCH}
 * of device type 1004: setting one (as the car does when the driver shifts) tells the listeners.
 */
public class BYDAutoGearboxDevice extends AbsBYDAutoDevice {

    private static final int DEVICE_TYPE = 1004;
    private static BYDAutoGearboxDevice instance;

    private BYDAutoGearboxDevice() {
        super(DEVICE_TYPE);
    }

    public static synchronized BYDAutoGearboxDevice getInstance(Context context) {
        if (instance == null) {
            instance = new BYDAutoGearboxDevice();
        }
        return instance;
    }

    public void registerListener(AbsBYDAutoGearboxListener listener) {
        addListener(listener);
    }

    public void unregisterListener(AbsBYDAutoGearboxListener listener) {
        removeListener(listener);
    }

    public int getGearboxAutoModeType() {
        Integer gear = get(DEVICE_TYPE, BYDAutoFeatureIds.GEARBOX_AUTO_MODE_TYPE);
        return gear != null ? gear : 1;
    }

    public int getParkBrakeSwitch() {
        Integer state = get(DEVICE_TYPE, BYDAutoFeatureIds.GEARBOX_PARK_BRAKE_SWITCH);
        return state != null ? state : 1;
    }

    public int getEPBState() {
        return 3;
    }

    @Override
    protected void onFeatureChanged(int featureId, int value) {
        if (featureId == BYDAutoFeatureIds.GEARBOX_AUTO_MODE_TYPE) {
            notifyListeners(AbsBYDAutoGearboxListener.class, l -> l.onGearboxAutoModeTypeChanged(value));
        } else if (featureId == BYDAutoFeatureIds.GEARBOX_PARK_BRAKE_SWITCH) {
            notifyListeners(AbsBYDAutoGearboxListener.class, l -> l.onParkBrakeSwitchChanged(value));
        }
    }
}
