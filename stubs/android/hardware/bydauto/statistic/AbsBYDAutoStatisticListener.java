/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.statistic;

/** Callbacks of {@link BYDAutoStatisticDevice}. */
public abstract class AbsBYDAutoStatisticListener {

    public void onElecPercentageChanged(double percentage) {
    }

    public void onKeyBatteryLevelChanged(int level) {
    }

    public void onLastFuelConPHMChanged(double value) {
    }

    public void onLastElecConPHMChanged(double value) {
    }

    public void onFuelPercentageChanged(int percentage) {
    }

    public void onElecDrivingRangeChanged(int km) {
    }

    public void onFuelDrivingRangeChanged(int km) {
    }

    public void onTotalMileageValueChanged(int km) {
    }
}
