/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.sensor;

/** Callbacks of {@link BYDAutoSensorDevice}. */
public abstract class AbsBYDAutoSensorListener {

    public void onSlopeValueChanged(int degrees) {
    }
}
