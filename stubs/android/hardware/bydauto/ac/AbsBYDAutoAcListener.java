/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.ac;

/** Callbacks of {@link BYDAutoAcDevice}; the values are those of its getters. */
public abstract class AbsBYDAutoAcListener {

    public void onAcStateChanged(int state) {
    }

    public void onControlModeChanged(int mode) {
    }

    public void onCompressorModeChanged(int mode) {
    }

    public void onTemperatureControlModeChanged(int mode) {
    }

    public void onWindLevelChanged(int level) {
    }

    public void onVentilationStateChanged(int state) {
    }

    public void onCycleModeChanged(int mode) {
    }

    /** Area 1 driver, 2 passenger, 3 interior, 4 outdoor; degrees Celsius. */
    public void onTemperatureChanged(int area, int value) {
    }

    /** Area 1 front, 2 rear; state 0 off, 1 on. */
    public void onDefrostStateChanged(int area, int state) {
    }
}
