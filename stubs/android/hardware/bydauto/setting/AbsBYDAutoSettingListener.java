/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project calls; state is kept in memory.
 */
package android.hardware.bydauto.setting;

/** Callbacks of {@link BYDAutoSettingDevice}. */
public abstract class AbsBYDAutoSettingListener {

    public void onSeatVentilatingStateChanged(int area, int level) {
    }

    public void onSeatHeatingStateChanged(int area, int level) {
    }

    public void onSOCTargetRangeChanged(int target) {
    }

    public void onEnergyFeedbackStrengthChanged(int value) {
    }

    public void onDrivingRecorderChanged(int state) {
    }

    public void onDrivingRecorderSwitchChanged(int state) {
    }
}
