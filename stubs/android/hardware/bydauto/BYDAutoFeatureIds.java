/*
 * Stand-in for the car's vendor framework API (a device), for running the project's code under
 * Robolectric. Only the members the project uses.
 */
package android.hardware.bydauto;

/**
 * Feature ids read through {@code AbsBYDAutoDevice.get(deviceType, featureId)}. The battery ids
 * are the ones the project's own autoservice reader uses for the same values; the others are
 * values of this stand-in.
 */
public final class BYDAutoFeatureIds {

    public static final int ADAS_AVH_STATE = 0x40E00001;

    public static final int GEARBOX_AUTO_MODE_TYPE = 0x3EC00001;
    public static final int GEARBOX_PARK_BRAKE_SWITCH = 0x3EC00002;

    public static final int STATISTIC_HIGHEST_BATTERY_VOLTAGE = 1147142192;
    public static final int STATISTIC_LOWEST_BATTERY_VOLTAGE = 1147142160;
    public static final int STATISTIC_HIGHEST_BATTERY_TEMP = 1148190752;
    public static final int STATISTIC_LOWEST_BATTERY_TEMP = 1148190736;
    public static final int STATISTIC_AVERAGE_BATTERY_TEMP = 0x446F0001;

    private BYDAutoFeatureIds() {
    }
}
