/*
 * Holds one forecast day. daysUntil rounds the whole days from a given instant to this day's
 * start, and falls back to dayOffset when there is no start time.
 */
package app.weather

import app.dispatch.MathUtils

data class DesktopWeatherDayItem(
    val dayOffset: Int,
    val dayStartMs: Long,
    val maxTempC: Int?,
    val minTempC: Int?,
    val weatherId: Int?,
    val weatherText: String,
    val skyStyle: WeatherCondition
) {
    fun daysUntil(nowMs: Long): Int {
        if (dayStartMs <= 0L) return dayOffset
        return Math.round((MathUtils.startOfDayMs(dayStartMs) - nowMs).toDouble() / 86_400_000L).toInt()
    }
}
