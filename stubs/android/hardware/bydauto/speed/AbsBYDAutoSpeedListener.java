/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.speed;

/** Callbacks of {@link BYDAutoSpeedDevice}. */
public abstract class AbsBYDAutoSpeedListener {

    /** Accelerator pedal 0..100. */
    public void onAccelerateDeepnessChanged(int deepness) {
    }

    /** Brake pedal 0..100. */
    public void onBrakeDeepnessChanged(int deepness) {
    }

    /** km/h. */
    public void onSpeedChanged(double speed) {
    }
}
