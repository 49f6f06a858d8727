package app.boot

/** The boot-time Core bootstrap (the ensure rounds run by [CoreConnector]). */
object AdbBootstrap {
    /** The vehicle sleeps: a queued ensure attempt is dropped instead of waking the Core. */
    fun pauseForVehicleSleep() {
        CoreConnector.cancelPendingRetry()
    }
}
