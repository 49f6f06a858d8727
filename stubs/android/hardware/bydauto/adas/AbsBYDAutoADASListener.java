/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.adas;

/** Callbacks of {@link BYDAutoADASDevice}. */
public abstract class AbsBYDAutoADASListener {

    /** 0 off, 1 standby, 2 active, 3 other. */
    public void onAVHStateChanged(int state) {
    }
}
