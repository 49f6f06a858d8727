/*
 * Range checks for wheel temperatures in degrees Celsius before they are displayed.
 */
package com.fenvevia.qiangu.launcher.tyre;

/**
 * 胎压「轮温」展示用校验：不大于 {@code -1000} 的值视为无效，
 * 不可当作摄氏度展示。
 */
public final class TyreTemperatureValues {

    /** 轮温无效占位。 */
    private static final int INVALID_BELOW = -1000;

    private TyreTemperatureValues() {
    }

    public static boolean isValidCelsius(int celsius) {
        // The effective range is -60 to 200 inclusive, because the -60 bound already excludes
        // every value at or below -1000. For example, -1000 and -61 fail, while -60, 0 and 200
        // pass; unlike pressure, 0 is displayable.
        return celsius > INVALID_BELOW
                && celsius >= -60
                && celsius <= 200;
    }

    public static boolean isDisplayableC(Integer celsius) {
        return celsius != null && isValidCelsius(celsius);
    }

    public static Integer toCelsiusOrNull(int celsius) {
        return isValidCelsius(celsius) ? celsius : null;
    }
}
