/*
 * Range checks for pressure values in kPa before they are displayed.
 */
package com.fenvevia.qiangu.launcher.tyre;

/**
 * 胎压 kPa 展示校验（与 {@link TyreTemperatureValues} 对称）。
 */
public final class TyrePressureValues {

    private TyrePressureValues() {
    }

    public static boolean isValidKpa(int kpa) {
        return kpa >= 0 && kpa <= 4094;
    }

    /**
     * Zero passes isValidKpa but is not displayable: 0 gives false, 230 true, 4095 false and null
     * false.
     */
    public static boolean isDisplayableKpa(Integer kpa) {
        return kpa != null && kpa > 0 && isValidKpa(kpa);
    }

    public static Integer toKpaOrNull(int kpa) {
        return isValidKpa(kpa) ? kpa : null;
    }
}
