package app.boot

import android.content.Context

/** Runs the boot work again once the state it depends on (licence, settings) was reset. */
object BootWorker {
    fun start(context: Context) {
        val appContext = context.applicationContext
        BootCoordinator.resetBootState()
        BootCoordinator.restartBoot(appContext, "boot-worker")
    }
}
