/*
 * Holds one reading of journey statistics in which any field may be missing, and builds it from an
 * IPC JSON object by passing each raw value through a JourneyStatsValues converter. Snapshots can
 * be combined field by field, checked for any present value, and turned into a compact log line
 * where missing fields show as "--". Mileage, consumption and time are formatted with a fixed US
 * locale, so the output does not follow device settings.
 */
package com.fenvevia.qiangu.launcher.journey

import java.util.Locale
import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * 行程统计快照。
 * @param journeyMileageKm 行程里程 (km)
 * @param journeyTimeHours 行程时间 (h)
 * @param fuelPhm 油耗
 * @param elecPhm 电耗
 * @param elecPercent 电量 (%)
 * @param fuelPercent 油量 (%)
 * @param elecRangeKm 电续航 (km)
 * @param fuelRangeKm 油续航 (km)
 * @param direction 方向
 */
data class JourneyStatsSnapshot(
    val journeyMileageKm: Double?,
    val journeyTimeHours: Double?,
    val fuelPhm: Double?,
    val elecPhm: Double?,
    val elecPercent: Int?,
    val fuelPercent: Int?,
    val elecRangeKm: Int?,
    val fuelRangeKm: Int?,
    val direction: Int?
) {
    /**
     * Each field keeps this snapshot's value and takes the other's only when this one is null. For
     * example, this km=12.0, soc=null merged with other km=15.0, soc=80 gives km=12.0, soc=80. A
     * null other returns this unchanged.
     */
    fun mergePreferExisting(other: JourneyStatsSnapshot?): JourneyStatsSnapshot {
        if (other == null) return this
        return copy(
            journeyMileageKm = journeyMileageKm ?: other.journeyMileageKm,
            journeyTimeHours = journeyTimeHours ?: other.journeyTimeHours,
            fuelPhm = fuelPhm ?: other.fuelPhm,
            elecPhm = elecPhm ?: other.elecPhm,
            elecPercent = elecPercent ?: other.elecPercent,
            fuelPercent = fuelPercent ?: other.fuelPercent,
            elecRangeKm = elecRangeKm ?: other.elecRangeKm,
            fuelRangeKm = fuelRangeKm ?: other.fuelRangeKm,
            direction = direction ?: other.direction
        )
    }

    /**
     * True when at least one of the nine fields is non-null, so a snapshot from empty() returns
     * false.
     */
    fun hasValue(): Boolean =
        journeyMileageKm != null || journeyTimeHours != null || fuelPhm != null || elecPhm != null ||
            elecPercent != null || fuelPercent != null || elecRangeKm != null || fuelRangeKm != null ||
            direction != null

    /**
     * Percent fields get a "%" suffix, while range and direction are printed raw.
     */
    fun formatLog(): String =
        "km=${journeyMileageKm?.let { formatMileage(it) } ?: "--"} " +
            "t=${journeyTimeHours?.let { formatTime(it) } ?: "--"} " +
            "fuel=${fuelPhm?.let { formatPhm(it) } ?: "--"} " +
            "elec=${elecPhm?.let { formatPhm(it) } ?: "--"} " +
            "soc=${elecPercent?.let { "$it%" } ?: "--"} " +
            "oil=${fuelPercent?.let { "$it%" } ?: "--"} " +
            "er=${elecRangeKm ?: "--"} " +
            "fr=${fuelRangeKm ?: "--"} " +
            "dir=${direction ?: "--"}"

    companion object {
        @JvmStatic
        fun empty(): JourneyStatsSnapshot = JourneyStatsSnapshot(
            journeyMileageKm = null,
            journeyTimeHours = null,
            fuelPhm = null,
            elecPhm = null,
            elecPercent = null,
            fuelPercent = null,
            elecRangeKm = null,
            fuelRangeKm = null,
            direction = null
        )

        @JvmStatic
        fun fromIpcJson(data: JSONObject): JourneyStatsSnapshot {
            // A missing key returns null before conversion; NaN only reaches the converter when
            // the key exists but optDouble cannot read it as a number.
            fun parsePercent(key: String): Int? {
                if (!data.has(key)) return null
                return JourneyStatsValues.toPercentIntOrNull(data.optDouble(key, Double.NaN))
            }

            // Same key check as parsePercent, with -1 as the fallback for a value that cannot be
            // read as an int.
            fun parseRangeKm(key: String): Int? {
                if (!data.has(key)) return null
                return JourneyStatsValues.toRangeKmOrNull(data.optInt(key, -1))
            }

            // Mileage, time, consumption and direction skip the has() check, so a missing key
            // passes NaN or -1 straight to its converter.
            return JourneyStatsSnapshot(
                journeyMileageKm = JourneyStatsValues.toMileageOrNull(
                    data.optDouble("journeyMileageKm", Double.NaN)
                ),
                journeyTimeHours = JourneyStatsValues.toTimeHoursOrNull(
                    data.optDouble("journeyTimeHours", Double.NaN)
                ),
                fuelPhm = JourneyStatsValues.toFuelPhmOrNull(data.optDouble("fuelPhm", Double.NaN)),
                elecPhm = JourneyStatsValues.toElecPhmOrNull(data.optDouble("elecPhm", Double.NaN)),
                elecPercent = parsePercent("elecPercent"),
                fuelPercent = parsePercent("fuelPercent"),
                elecRangeKm = parseRangeKm("elecRangeKm"),
                fuelRangeKm = parseRangeKm("fuelRangeKm"),
                direction = JourneyStatsValues.toDirectionOrNull(data.optInt("direction", -1))
            )
        }

        /**
         * Locale.US keeps '.' as the decimal separator, so 12.34 formats as "12.3".
         */
        fun formatMileage(value: Double): String = String.format(Locale.US, "%.1f", value)

        fun formatPhm(value: Double): String = String.format(Locale.US, "%.1f", value)

        fun formatTime(hours: Double): String {
            // Hours are rounded to whole minutes and clamped at zero, so 1.5 h becomes 90 minutes,
            // which is 5,400,000 ms.
            val minutes = (hours * 60.0).roundToInt().coerceAtLeast(0)
            return JourneySessionClock.formatElapsedForLog(minutes * 60_000L)
        }
    }
}
