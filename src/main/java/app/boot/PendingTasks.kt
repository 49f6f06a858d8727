package app.boot

/** Work queued for after start-up may run once the desktop shell is up. */
object PendingTasks {

    fun isReady(): Boolean = BootCoordinator.shellReady.get()
}
