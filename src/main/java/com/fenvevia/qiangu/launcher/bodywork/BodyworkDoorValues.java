/*
 * Holds the area codes used across the bodywork classes and predicates over raw state values; any
 * value other than 0, 1 or 2, such as the Integer.MIN_VALUE sentinel, reads as neither closed nor
 * open.
 */
package com.fenvevia.qiangu.launcher.bodywork;

/**
 * 车门/后备箱状态值（SDK getDoorState 返回值）。
 *
 * <pre>
 * 0：关闭
 * 1：开启
 * </pre>
 */
public final class BodyworkDoorValues {

    /**
     * Areas 1 to 4 are the doors and 6 is the trunk; no area 5 is defined here.
     */
    public static final int AREA_LEFT_FRONT = 1;
    public static final int AREA_LEFT_REAR = 3;
    public static final int AREA_RIGHT_FRONT = 2;
    public static final int AREA_RIGHT_REAR = 4;
    public static final int AREA_TRUNK = 6;

    private BodyworkDoorValues() {
    }

    public static boolean isClosed(int state) {
        return state == 0;
    }

    public static boolean isOpen(int state) {
        return state == 1;
    }

    /** 后备箱：状态 1 或 2 均视为开启。 */
    public static boolean isTrunkOpen(int state) {
        return isOpen(state) || state == 2;
    }
}
