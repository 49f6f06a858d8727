/*
 * Fixed codes for moon roof and sunshade writes: moonRoofOpen returns a constant 100, and the rest
 * are static constants.
 */
package com.fenvevia.qiangu.launcher.bodywindow;

/**
 * 天窗与遮阳帘可用码值。
 */
public final class BodyMoonRoofValues {

    private BodyMoonRoofValues() {}

    /** 天窗全开 = 100。 */
    public static int moonRoofOpen() {
        return 100;
    }

    /** 通风 = 5。 */
    public static final int MOON_ROOF_VOICE_VENT = 5;

    /** 关闭 = 0。 */
    public static final int STATE_CLOSE = 0;

    /** 遮阳帘打开 = 50。 */
    public static final int SUNSHADE_OPEN = 50;
}
