/*
 * Holds the command names, event names and JSON keys shared by the setting IPC. Its predicates
 * sort an incoming command into the seat vent, seat heat, energy feedback or driving recorder
 * group. Each predicate calls equals on the constant, so a null command matches no group and
 * returns false.
 */
package com.fenvevia.qiangu.launcher.setting;

public final class SettingIpc {

    public static final String CMD_GET_LEFT_SEAT_VENT = "getLeftSeatVentState";
    public static final String CMD_GET_RIGHT_SEAT_VENT = "getRightSeatVentState";
    public static final String CMD_SET_LEFT_SEAT_VENT = "setLeftSeatVentState";
    public static final String CMD_SET_RIGHT_SEAT_VENT = "setRightSeatVentState";

    public static final String CMD_GET_LEFT_SEAT_HEAT = "getLeftSeatHeatState";
    public static final String CMD_GET_RIGHT_SEAT_HEAT = "getRightSeatHeatState";
    public static final String CMD_SET_LEFT_SEAT_HEAT = "setLeftSeatHeatState";
    public static final String CMD_SET_RIGHT_SEAT_HEAT = "setRightSeatHeatState";

    public static final String CMD_GET_ENERGY_FEEDBACK = "getEnergyFeedback";
    public static final String CMD_SET_ENERGY_FEEDBACK = "setEnergyFeedback";
    public static final String CMD_GET_DRIVING_RECORDER = "getDrivingRecorderState";
    /**
     * isDrivingRecorderCommand accepts both this name and the one above.
     */
    public static final String CMD_GET_DRIVING_RECORDER_LEGACY = "getDrivingRecorderSwitchState";

    /**
     * SeatVentCoreNotifications builds its event names and payload keys from string literals with
     * the same values as these constants, so renaming a constant here does not change what it
     * sends.
     */
    public static final String EVENT_LEFT_SEAT_VENT_CHANGED = "leftSeatVentChanged";
    public static final String EVENT_RIGHT_SEAT_VENT_CHANGED = "rightSeatVentChanged";
    public static final String EVENT_LEFT_SEAT_HEAT_CHANGED = "leftSeatHeatChanged";
    public static final String EVENT_RIGHT_SEAT_HEAT_CHANGED = "rightSeatHeatChanged";
    public static final String EVENT_ENERGY_FEEDBACK_CHANGED = "energyFeedbackChanged";
    public static final String EVENT_ENERGY_FEEDBACK_STRENGTH_CHANGED = "energyFeedbackStrengthChanged";
    public static final String EVENT_DRIVING_RECORDER_CHANGED = "drivingRecorderChanged";

    public static final String KEY_AREA = "area";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_ON = "on";
    public static final String KEY_SWITCH = "switch";
    public static final String KEY_VALUE = "value";
    public static final String KEY_ENERGY_FEEDBACK_LEVEL = "energyFeedbackLevel";

    /**
     * Area 1 matches SeatVentSide.LEFT and area 2 matches SeatVentSide.RIGHT.
     */
    public static final int SEAT_AREA_DRIVER = 1;
    public static final int SEAT_AREA_PASSENGER = 2;

    public static final String KEY_READY = "seatVentReady";
    public static final String KEY_INIT_ERROR = "seatVentInitError";
    public static final String KEY_LISTENER_REGISTERED = "seatVentListenerRegistered";
    public static final String KEY_RECORDING = "recording";
    public static final String KEY_SOURCE = "source";

    private SettingIpc() {
    }

    /**
     * No command name appears in more than one group, so a command passes at most one of these
     * predicates and callers can test them in any order.
     */
    public static boolean isSeatVentCommand(String command) {
        return CMD_GET_LEFT_SEAT_VENT.equals(command)
                || CMD_GET_RIGHT_SEAT_VENT.equals(command)
                || CMD_SET_LEFT_SEAT_VENT.equals(command)
                || CMD_SET_RIGHT_SEAT_VENT.equals(command);
    }

    public static boolean isSeatHeatCommand(String command) {
        return CMD_GET_LEFT_SEAT_HEAT.equals(command)
                || CMD_GET_RIGHT_SEAT_HEAT.equals(command)
                || CMD_SET_LEFT_SEAT_HEAT.equals(command)
                || CMD_SET_RIGHT_SEAT_HEAT.equals(command);
    }

    public static boolean isEnergyFeedbackCommand(String command) {
        return CMD_GET_ENERGY_FEEDBACK.equals(command) || CMD_SET_ENERGY_FEEDBACK.equals(command);
    }

    public static boolean isDrivingRecorderCommand(String command) {
        return CMD_GET_DRIVING_RECORDER.equals(command) || CMD_GET_DRIVING_RECORDER_LEGACY.equals(command);
    }
}
