/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.gearbox;

/** Callbacks of {@link BYDAutoGearboxDevice}. */
public abstract class AbsBYDAutoGearboxListener {

    /** 1 P, 2 R, 3 N, 4 D, 5 M, 6 S. */
    public void onGearboxAutoModeTypeChanged(int autoModeType) {
    }

    /** 0 off, 1 on. */
    public void onParkBrakeSwitchChanged(int state) {
    }
}
