/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.charging;

/** Callbacks of {@link BYDAutoChargingDevice}. */
public abstract class AbsBYDAutoChargingListener {

    /** 1 on, 2 off. */
    public void onWirelessChargingSwitchStateChanged(int state) {
    }

    /** 1 smart, 2 forced. */
    public void onSocSaveSwitchChanged(int mode) {
    }
}
