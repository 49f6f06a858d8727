/*
 * Range checks for each journey value, with `to...OrNull` wrappers that return the value in range
 * and null otherwise, so out-of-range readings are dropped rather than passed on. The double
 * checks also reject NaN and infinity.
 */
package com.fenvevia.qiangu.launcher.journey;

/**
 * 行程统计数值范围校验：超范围 → null（不透传）。
 */
public final class JourneyStatsValues {

    private JourneyStatsValues() {
    }

    /** 总里程 km 上限 */
    private static final int TOTAL_MILEAGE_MAX_KM = 2_000_000;
    /**
     * These limits apply to a single journey, unlike the total-mileage limit above.
     */
    private static final double MILEAGE_MAX_KM = 10_000d;
    private static final double TIME_MAX_HOURS = 999.9d;

    private static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    public static boolean isValidTotalMileage(int km) {
        return km >= 0 && km <= TOTAL_MILEAGE_MAX_KM;
    }

    public static boolean isValidMileage(double km) {
        return isFinite(km) && km >= 0 && km <= MILEAGE_MAX_KM;
    }

    public static boolean isValidTimeHours(double h) {
        return isFinite(h) && h >= 0 && h <= TIME_MAX_HOURS;
    }

    public static boolean isValidFuelPhm(double v) {
        // Fuel consumption must be non-negative, up to 51.1.
        return isFinite(v) && v >= 0 && v <= 51.1d;
    }

    public static boolean isValidElecPhm(double v) {
        // Unlike fuel, electric consumption may be negative, down to -99.9.
        return isFinite(v) && v >= -99.9d && v <= 99.9d;
    }

    public static boolean isValidPercent(double p) {
        return isFinite(p) && p >= 0 && p <= 100;
    }

    public static boolean isValidRangeKm(int km) {
        // Range runs from 0 to 9999 km inclusive.
        return km >= 0 && km <= 9999;
    }

    public static boolean isValidDirection(int d) {
        // Degrees from 0 to 359, so 360 is rejected rather than wrapped to 0.
        return d >= 0 && d <= 359;
    }

    public static Double toMileageOrNull(double km) {
        return isValidMileage(km) ? km : null;
    }

    public static Double toTimeHoursOrNull(double h) {
        return isValidTimeHours(h) ? h : null;
    }

    public static Double toFuelPhmOrNull(double v) {
        return isValidFuelPhm(v) ? v : null;
    }

    public static Double toElecPhmOrNull(double v) {
        return isValidElecPhm(v) ? v : null;
    }

    public static Integer toPercentIntOrNull(double p) {
        // Values are checked before rounding, so 100.4 gives null, while 49.5 rounds to 50 and
        // 99.6 to 100.
        if (!isValidPercent(p)) {
            return null;
        }
        return (int) Math.round(p);
    }

    public static Integer toRangeKmOrNull(int km) {
        return isValidRangeKm(km) ? km : null;
    }

    public static Integer toDirectionOrNull(int d) {
        return isValidDirection(d) ? d : null;
    }

    /** 本次行程里程 = odo - odoBase（km，不小于 0） */
    public static Double toOdoTripOrNull(int odo, int odoBase) {
        if (!isValidTotalMileage(odo) || !isValidTotalMileage(odoBase)) {
            return null;
        }
        return (double) Math.max(0, odo - odoBase);
    }
}
