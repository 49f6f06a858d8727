/*
 * Holds the string names used on the body-work IPC channel: push-event names for door, trunk and
 * VIN changes, command names for reading door, trunk and VIN state, opening or closing the trunk
 * and setting all windows, and key names for payload values. isBodyworkCommand lets a dispatcher
 * check whether an incoming command string is one of this group's commands.
 */
package com.fenvevia.qiangu.launcher.bodywork;

/** IPC names for body-work data. */
public final class BodyworkIpc {

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * members.
     */
    private BodyworkIpc() {}

    // Push events
    public static final String EVENT_LEFT_FRONT_DOOR_CHANGED = "leftFrontDoorChanged";
    public static final String EVENT_RIGHT_FRONT_DOOR_CHANGED = "rightFrontDoorChanged";
    public static final String EVENT_LEFT_REAR_DOOR_CHANGED = "leftRearDoorChanged";
    public static final String EVENT_RIGHT_REAR_DOOR_CHANGED = "rightRearDoorChanged";
    public static final String EVENT_TRUNK_CHANGED = "trunkChanged";
    public static final String EVENT_AUTO_VIN_CHANGED = "autoVinChanged";

    // Commands
    public static final String CMD_GET_LEFT_FRONT_DOOR = "getLeftFrontDoorState";
    public static final String CMD_GET_RIGHT_FRONT_DOOR = "getRightFrontDoorState";
    public static final String CMD_GET_LEFT_REAR_DOOR = "getLeftRearDoorState";
    public static final String CMD_GET_RIGHT_REAR_DOOR = "getRightRearDoorState";
    public static final String CMD_GET_TRUNK_STATE = "getTrunkState";
    public static final String CMD_GET_AUTO_VIN = "getAutoVIN";
    public static final String CMD_OPEN_TRUNK = "openTrunk";
    public static final String CMD_CLOSE_TRUNK = "closeTrunk";
    /**
     * The four window commands stay separate strings, so setAllWindowsVent and
     * setAllWindowsVentilate are distinct commands, and each is accepted by isBodyworkCommand.
     */
    public static final String CMD_SET_ALL_WINDOWS_OPEN = "setAllWindowsOpen";
    public static final String CMD_SET_ALL_WINDOWS_HALF_OPEN = "setAllWindowsHalfOpen";
    public static final String CMD_SET_ALL_WINDOWS_VENT = "setAllWindowsVent";
    public static final String CMD_SET_ALL_WINDOWS_VENTILATE = "setAllWindowsVentilate";

    public static final String KEY_FROM_CALLBACK = "fromCallback";
    public static final String KEY_ON = "on";
    public static final String KEY_STATE = "state";
    public static final String KEY_LEFT_STATE = "leftState";
    public static final String KEY_RIGHT_STATE = "rightState";
    public static final String KEY_LEFT_REAR_STATE = "leftRearState";
    public static final String KEY_RIGHT_REAR_STATE = "rightRearState";
    public static final String KEY_TRUNK_STATE = "trunkState";
    public static final String KEY_VIN = "vin";
    public static final String KEY_OK = "ok";
    public static final String KEY_READY = "bodyworkReady";
    public static final String KEY_INIT_ERROR = "bodyworkInitError";
    public static final String KEY_LISTENER_REGISTERED = "bodyworkListenerRegistered";

    /**
     * Returns true only for the twelve CMD_ strings, checked by exact, case-sensitive equality.
     * Event names and KEY_ strings return false. For example, "openTrunk" gives true,
     * "trunkChanged" gives false, and "getAutoVin" gives false because the constant is
     * "getAutoVIN".
     */
    public static boolean isBodyworkCommand(String command) {
        // Each equals call is made on the constant rather than on the argument, so a null command
        // gives false instead of throwing.
        return CMD_GET_LEFT_FRONT_DOOR.equals(command)
                || CMD_GET_RIGHT_FRONT_DOOR.equals(command)
                || CMD_GET_LEFT_REAR_DOOR.equals(command)
                || CMD_GET_RIGHT_REAR_DOOR.equals(command)
                || CMD_GET_TRUNK_STATE.equals(command)
                || CMD_GET_AUTO_VIN.equals(command)
                || CMD_OPEN_TRUNK.equals(command)
                || CMD_CLOSE_TRUNK.equals(command)
                || CMD_SET_ALL_WINDOWS_OPEN.equals(command)
                || CMD_SET_ALL_WINDOWS_HALF_OPEN.equals(command)
                || CMD_SET_ALL_WINDOWS_VENT.equals(command)
                || CMD_SET_ALL_WINDOWS_VENTILATE.equals(command);
    }
}
