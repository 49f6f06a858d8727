package app.boot

/** The timed work of a power-on that must not run on after the vehicle went to sleep. */
object SleepTasks {

    fun cancelAll() {
        // The boot auto-launch and its return-home steps belong to the power-on that just ended.
        BootLaunchAppTask.abortLaunch("vehicle-sleep")
        BootLaunchAppTask.reclaim("vehicle-sleep")
        // A running OEM-desktop warm-up round is ended; its timeout task no longer matches.
        DesktopWarmer.generation.incrementAndGet()
        DesktopWarmer.inProgress.set(false)
        ComponentMonitor.handler.post { ComponentMonitor.hideHint() }
    }
}
