/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.instrument;

/** Callbacks of {@link BYDAutoInstrumentDevice}. */
public abstract class AbsBYDAutoInstrumentListener {

    public void onCurrentJourneyDriveTimeChanged(double hours) {
    }

    public void onCurrentJourneyDriveMileageChanged(double km) {
    }

    public void onDirectionInfoChanged(int degrees) {
    }

    public void onDrivingRecorderChanged(int state) {
    }

    /** Wheel area 1 right front, 2 right rear, 3 left front, 4 left rear; degrees Celsius. */
    public void onWheelTemperatureChanged(int area, int celsius) {
    }
}
