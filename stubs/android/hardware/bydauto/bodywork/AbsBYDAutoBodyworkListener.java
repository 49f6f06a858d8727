/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.bodywork;

/** Callbacks of {@link BYDAutoBodyworkDevice}. */
public abstract class AbsBYDAutoBodyworkListener {

    /** Area 1..4 doors, 6 trunk; state 0 closed, 1 open (the trunk may also report 2, open). */
    public void onDoorStateChanged(int area, int state) {
    }

    public void onAutoVINChanged(String vin) {
    }
}
