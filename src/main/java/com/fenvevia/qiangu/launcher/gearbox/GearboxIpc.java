/*
 * String constants for the gearbox commands, push events and JSON payload keys shared by the
 * handler, the notification wiring and their cross-process peers.
 */
package com.fenvevia.qiangu.launcher.gearbox;

/**
 * 档位 Facet 的跨进程协议常量与语义辅助函数。
 * 命令见 {@link GearboxCoreHandler}。
 */
public final class GearboxIpc {

    private GearboxIpc() {
    }

    public static final String CMD_GET_CURRENT_GEAR = "getCurrentGear";
    public static final String CMD_GET_PARK_BRAKE = "getParkBrakeSwitch";

    public static final String EVENT_GEAR_CHANGED = "gearboxGearChanged";
    public static final String EVENT_PARK_BRAKE_CHANGED = "gearboxParkBrakeChanged";

    public static final String KEY_GEAR = "gear";
    public static final String KEY_PARK_BRAKE = "parkBrake";
    public static final String KEY_FROM_CALLBACK = "fromCallback";
    public static final String KEY_READY = "gearboxReady";

    /**
     * Matches exactly the two commands handleCommand accepts, so a routed command never reaches
     * its unknown-command branch.
     */
    public static boolean isGearboxCommand(String command) {
        return CMD_GET_CURRENT_GEAR.equals(command)
                || CMD_GET_PARK_BRAKE.equals(command);
    }
}
