/*
 * Names of the SOC commands, the change event and the JSON keys that SocCoreHandler reads and
 * writes, plus a test for whether a command is one of the three SOC commands.
 */
package com.fenvevia.qiangu.launcher.setting;

public final class SocIpc {

    public static final String CMD_GET_SOC_SETTINGS = "getSocSettings";
    public static final String CMD_SET_SOC_MODE = "setSocSaveMode";
    public static final String CMD_SET_SOC_TARGET = "setSocTarget";

    public static final String EVENT_SOC_SETTINGS_CHANGED = "socSettingsChanged";

    public static final String KEY_MODE = "mode";
    public static final String KEY_TARGET = "target";
    public static final String KEY_READY = "socReady";

    private SocIpc() {
    }

    /**
     * Compares with equals on each constant, so a null command returns false.
     */
    public static boolean isSocCommand(String command) {
        return CMD_GET_SOC_SETTINGS.equals(command)
                || CMD_SET_SOC_MODE.equals(command)
                || CMD_SET_SOC_TARGET.equals(command);
    }
}
