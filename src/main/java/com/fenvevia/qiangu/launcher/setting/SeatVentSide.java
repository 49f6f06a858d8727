/*
 * Maps the left and right seat to the numeric area, the change event name and the get and set IPC
 * command strings. Callers can then derive all four values from a single side.
 */
package com.fenvevia.qiangu.launcher.setting;

public enum SeatVentSide {
    LEFT,
    RIGHT;

    /**
     * Built once from values(), so getEntries returns the same Kotlin entries list on every call.
     */
    private static final kotlin.enums.EnumEntries<SeatVentSide> ENTRIES =
            kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<SeatVentSide> getEntries() {
        return ENTRIES;
    }

    /**
     * LEFT is area 1 and RIGHT is area 2. These are the same numbers SeatVentCoreNotifications
     * uses to choose the event name, and they match SettingIpc.SEAT_AREA_DRIVER and
     * SEAT_AREA_PASSENGER.
     */
    public final int getArea() {
        switch (this) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            default:
                throw new app.launcher.ui.InvalidLevelException();
        }
    }

    /**
     * These literals equal SettingIpc.EVENT_LEFT_SEAT_VENT_CHANGED and
     * EVENT_RIGHT_SEAT_VENT_CHANGED.
     */
    public final String getChangeEvent() {
        switch (this) {
            case LEFT:
                return "leftSeatVentChanged";
            case RIGHT:
                return "rightSeatVentChanged";
            default:
                throw new app.launcher.ui.InvalidLevelException();
        }
    }

    public final String getGetCommand() {
        switch (this) {
            case LEFT:
                return SettingIpc.CMD_GET_LEFT_SEAT_VENT;
            case RIGHT:
                return SettingIpc.CMD_GET_RIGHT_SEAT_VENT;
            default:
                throw new app.launcher.ui.InvalidLevelException();
        }
    }

    public final String getSetCommand() {
        switch (this) {
            case LEFT:
                return SettingIpc.CMD_SET_LEFT_SEAT_VENT;
            case RIGHT:
                return SettingIpc.CMD_SET_RIGHT_SEAT_VENT;
            default:
                throw new app.launcher.ui.InvalidLevelException();
        }
    }
}
