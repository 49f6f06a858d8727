/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.tyre;

/** Callbacks of {@link BYDAutoTyreDevice}. */
public abstract class AbsBYDAutoTyreListener {

    /** Area 1 front left .. 4 rear right; kPa. */
    public void onTyrePressureValueChanged(int area, int value) {
    }
}
