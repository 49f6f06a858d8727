/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.pm2p5;

/** Callbacks of {@link BYDAutoPM2p5Device}. */
public abstract class AbsBYDAutoPM2p5Listener {

    public void onPM2p5ValueChanged(int indoor, int outdoor) {
    }
}
