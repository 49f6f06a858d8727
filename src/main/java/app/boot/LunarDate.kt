package app.boot

/** A lunar calendar date: month 1..12, day 1..30, and whether the month is the leap month. */
data class LunarDate(val month: Int, val day: Int, val leap: Boolean)
