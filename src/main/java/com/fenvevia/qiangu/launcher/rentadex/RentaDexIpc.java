/*
 * String constants for a door and trunk IPC exchange: command names that requests carry, event
 * names for change notifications, and keys for reply extras. One helper recognises the command
 * names. It calls constant.equals(cmd), so a null cmd returns false instead of throwing. Event
 * names and reply keys are not part of that check, so an incoming event name is never mistaken for
 * a command.
 */
package com.fenvevia.qiangu.launcher.rentadex;

/**
 * 车身门/后备厢相关 IPC 的 {@code cmd}、事件与回复键常量。
 *
 * <p>状态值：见 {@link com.fenvevia.qiangu.launcher.rentadex.RentaDexValues}（四门/后备厢合法码值）。
 *
 * <p><b>车门（cmd）</b>：只读查询。<br>
 * <b>事件（event）</b>：门、后备厢与 VIN 的变化通知。<br>
 * <b>后备厢（cmd）</b>：仅 openTrunk/closeTrunk 有副作用；getTrunkState 只读。
 */
public final class RentaDexIpc {

    /**
     * Private so the class serves only as a holder of constants and a static check.
     */
    private RentaDexIpc() {
    }

    /** 左前门状态查询（门区域 {@code AREA_LEFT_FRONT}）。 */
    public static final String CMD_GET_LEFT_FRONT_DOOR = "getLeftFrontDoorState";
    /** 副驾门状态查询（{@code AREA_RIGHT_FRONT}）。 */
    public static final String CMD_GET_RIGHT_FRONT_DOOR = "getRightFrontDoorState";
    /** 左后门状态查询（{@code AREA_LEFT_REAR}）。 */
    public static final String CMD_GET_LEFT_REAR_DOOR = "getLeftRearDoorState";
    /** 右后门状态查询（{@code AREA_RIGHT_REAR}）。 */
    public static final String CMD_GET_RIGHT_REAR_DOOR = "getRightRearDoorState";
    /** 后备厢状态查询。 */
    public static final String CMD_GET_TRUNK_STATE = "getTrunkState";
    /** 获取当前 VIN。 */
    public static final String CMD_GET_AUTO_VIN = "getAutoVIN";
    /** 打开后备厢。 */
    public static final String CMD_OPEN_TRUNK = "openTrunk";
    /** 关闭后备厢。 */
    public static final String CMD_CLOSE_TRUNK = "closeTrunk";

    /** 左前门开关变化。 */
    public static final String EVENT_LEFT_FRONT_DOOR_CHANGED = "leftFrontDoorChanged";
    /** 副驾门开关变化。 */
    public static final String EVENT_RIGHT_FRONT_DOOR_CHANGED = "rightFrontDoorChanged";
    /** 左后门开关变化。 */
    public static final String EVENT_LEFT_REAR_DOOR_CHANGED = "leftRearDoorChanged";
    /** 右后门开关变化。 */
    public static final String EVENT_RIGHT_REAR_DOOR_CHANGED = "rightRearDoorChanged";
    /** 后备厢状态变化。 */
    public static final String EVENT_TRUNK_CHANGED = "trunkChanged";
    /** VIN 变化。 */
    public static final String EVENT_AUTO_VIN_CHANGED = "autoVinChanged";

    /**
     * Short keys with no per-door prefix, unlike the per-area reply keys further down.
     */
    public static final String KEY_OK = "ok";
    public static final String KEY_ON = "on";
    public static final String KEY_STATE = "state";
    public static final String KEY_FROM_CALLBACK = "fromCallback";

    /** 是否已注册车门监听器。 */
    public static final String KEY_LISTENER_REGISTERED = "rentaDexListenerRegistered";
    /** 车门模块是否就绪。 */
    public static final String KEY_READY = "rentaDexReady";
    /** 车门模块初始化错误信息。 */
    public static final String KEY_INIT_ERROR = "rentaDexInitError";

    // —— cmd 回复 extras ——
    public static final String KEY_LEFT_STATE = "leftState";
    public static final String KEY_RIGHT_STATE = "rightState";
    public static final String KEY_LEFT_REAR_STATE = "leftRearState";
    public static final String KEY_RIGHT_REAR_STATE = "rightRearState";
    public static final String KEY_TRUNK_STATE = "trunkState";
    public static final String KEY_VIN = "vin";

    /** 是否为车身门/后备厢 IPC 命令。 */
    public static boolean isRentaDexCommand(String cmd) {
        // Lists exactly the eight CMD_ constants. For example, "openTrunk" gives true, while
        // "trunkChanged" and null give false.
        return CMD_GET_LEFT_FRONT_DOOR.equals(cmd)
                || CMD_GET_RIGHT_FRONT_DOOR.equals(cmd)
                || CMD_GET_LEFT_REAR_DOOR.equals(cmd)
                || CMD_GET_RIGHT_REAR_DOOR.equals(cmd)
                || CMD_GET_TRUNK_STATE.equals(cmd)
                || CMD_GET_AUTO_VIN.equals(cmd)
                || CMD_OPEN_TRUNK.equals(cmd)
                || CMD_CLOSE_TRUNK.equals(cmd);
    }
}
