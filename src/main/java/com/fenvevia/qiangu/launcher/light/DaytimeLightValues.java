/*
 * Converts the daytime running light between a boolean and the SDK's raw states, where 1 is on and
 * 2 is off and any other value reads as off.
 */
package com.fenvevia.qiangu.launcher.light;

/** 日间行车灯 SDK 数值约定 */
public final class DaytimeLightValues {

    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 2;

    private DaytimeLightValues() {
    }

    public static boolean isOn(int state) {
        return state == STATE_ON;
    }

    public static int toState(boolean on) {
        return on ? STATE_ON : STATE_OFF;
    }
}
