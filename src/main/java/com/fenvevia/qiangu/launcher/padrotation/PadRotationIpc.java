/*
 * Holds the command name and JSON keys shared by PadRotationCoreHandler's request and reply, plus
 * a check for that command.
 */
package com.fenvevia.qiangu.launcher.padrotation;

/** 平板旋转子命令名与载荷键。 */
public final class PadRotationIpc {

    public static final String CMD_SET = "setPadRotation";

    public static final String KEY_VALUE = "value";
    public static final String KEY_OK = "ok";
    public static final String KEY_RET = "ret";

    private PadRotationIpc() {}

    public static boolean isPadRotationCommand(String cmd) {
        return CMD_SET.equals(cmd);
    }
}
