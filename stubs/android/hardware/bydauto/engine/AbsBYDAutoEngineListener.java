/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.engine;

import android.hardware.IBYDAutoEvent;

/** Callbacks of {@link BYDAutoEngineDevice}. */
public abstract class AbsBYDAutoEngineListener {

    /** A feature value of the engine changed; read it with {@code get(1012, featureId)}. */
    public void onDataChanged(IBYDAutoEvent event) {
    }

    public void onEngineSpeedChanged(int speed) {
    }
}
