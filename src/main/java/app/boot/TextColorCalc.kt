package app.boot

/** Which usage a value is: picks the thresholds in [TextColorCalc]. */
object LiftHelper {
    const val CPU = 0
    const val MEM = 1
}

/** Colours the nav bar's CPU and memory values by how high the usage is. */
object TextColorCalc {
    private const val WARN_COLOR = 0xFFF5A524.toInt()
    private const val ALERT_COLOR = 0xFFE5484D.toInt()
    private const val ALERT_COLOR_NIGHT = 0xFFFF6B6B.toInt()

    /** The percentage in a shown value such as "42%" or "42.5 %", or null when there is none. */
    fun parseUsage(text: String): Float? =
        Regex("""(\d+(?:\.\d+)?)""").find(text)?.groupValues?.get(1)?.toFloatOrNull()

    /**
     * [base] below the warning threshold (CPU 70 %, memory 80 %), amber from there, red from the
     * alert threshold (CPU 90 %, memory 92 %); red is lighter at night.
     */
    fun colorFor(usage: Float?, base: Int, night: Boolean, kind: Int): Int {
        if (usage == null) return base
        val warnAt = if (kind == LiftHelper.CPU) 70f else 80f
        val alertAt = if (kind == LiftHelper.CPU) 90f else 92f
        return when {
            usage >= alertAt -> if (night) ALERT_COLOR_NIGHT else ALERT_COLOR
            usage >= warnAt -> WARN_COLOR
            else -> base
        }
    }
}
