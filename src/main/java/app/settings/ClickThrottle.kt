package app.settings

/** Guards the settings entry against double taps: opens within 50 ms of the last one are dropped. */
internal object ClickThrottle {
    val lock = Any()
    @Volatile var lastOpenAt = 0L
}
