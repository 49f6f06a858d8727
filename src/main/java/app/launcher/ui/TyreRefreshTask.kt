package app.launcher.ui

import com.fenvevia.qiangu.launcher.tyre.TyrePressureRepository

/**
 * Refresh of the tyre card. Kind 0 runs on the background executor: it starts the tyre
 * repository, asks it for fresh data and posts the snapshot it holds now to the card, which retries
 * while no data has come. Kind 1 is that retry, posted on the main handler: it reads again off the
 * UI thread.
 */
class TyreRefreshTask(private val display: TyrePressureDisplay, private val kind: Int) : Runnable {
    override fun run() {
        val host = display.host
        when (kind) {
            0 -> {
                val context = host.applicationContext
                TyrePressureRepository.ensureStarted(context)
                TyrePressureRepository.requestRefresh(context)
                val snapshot = TyrePressureRepository.readSnapshot(context)
                display.pendingUpdate = true
                host.mainHandler.post { TyrePressureUpdate(display, snapshot, 1).invoke() }
            }
            else -> {
                if (display.started && host.isUiActive()) {
                    host.backgroundExecutor.execute(TyreRefreshTask(display, 0))
                }
            }
        }
    }
}
