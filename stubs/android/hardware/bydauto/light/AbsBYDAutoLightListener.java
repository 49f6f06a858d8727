/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.light;

/** Callbacks of {@link BYDAutoLightDevice}. */
public abstract class AbsBYDAutoLightListener {

    /** A light of the given type (2 low beam) went on. */
    public void onLightOn(int lightType) {
    }

    public void onLightOff(int lightType) {
    }

    public void onTurnLightStateChanged(int state) {
    }

    public void onTurnLightFlashStateChanged(int state) {
    }

    /** 1 on, 2 off. */
    public void onDayTimeLightChanged(int state) {
    }
}
