package app.dispatch

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/** Range, rounding and calendar-day helpers shared across the launcher. */
object MathUtils {

    @JvmStatic fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
    @JvmStatic fun clamp(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)
    @JvmStatic fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
    @JvmStatic fun clampFloat(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
    @JvmStatic fun clampLong(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)

    @JvmStatic fun atLeast(value: Int, min: Int): Int = value.coerceAtLeast(min)
    @JvmStatic fun atLeast(value: Long, min: Long): Long = value.coerceAtLeast(min)

    /** [value], or [min] when it is below (a negative timeout or delay becomes [min]). */
    @JvmStatic fun orDefault(value: Long, min: Long): Long = value.coerceAtLeast(min)
    @JvmStatic fun computeDelay(value: Long, min: Long): Long = value.coerceAtLeast(min)
    @JvmStatic fun toLongOrDefault(value: Int, min: Long): Long = value.toLong().coerceAtLeast(min)

    @JvmStatic fun roundToInt(value: Float): Int = value.roundToInt()
    @JvmStatic fun roundToPx(value: Float): Int = value.roundToInt()

    /** Local midnight of the day that holds [timeMs]. */
    @JvmStatic
    fun startOfDayMs(timeMs: Long): Long = Calendar.getInstance().run {
        timeInMillis = timeMs
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        timeInMillis
    }

    @JvmStatic fun todayStartMs(): Long = startOfDayMs(System.currentTimeMillis())

    /** Today's day start, the key that forecast days are measured from. */
    @JvmStatic fun todayKey(): Long = todayStartMs()

    private val datePatterns = arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd")

    /** Parses a date text in one of the usual forms, or epoch milliseconds/seconds; null if none fits. */
    @JvmStatic
    fun parseDateMs(text: String?): Long? {
        val value = text?.trim().orEmpty()
        if (value.isEmpty()) return null
        value.toLongOrNull()?.let { number ->
            if (value.length == 8) return@let
            return if (number < 100_000_000_000L) number * 1000L else number
        }
        for (pattern in datePatterns) {
            if (value.length < pattern.length - 2) continue
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(value)
            }.getOrNull()
            if (parsed != null) return parsed.time
        }
        return null
    }
}
