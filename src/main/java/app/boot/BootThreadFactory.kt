package app.boot

import java.util.concurrent.ThreadFactory

/**
 * Names the worker threads of the boot and nav-bar executors: 0 the shared background worker,
 * 3 the nav-bar climate commands, 4 the system-bar policy writes, 6 the vehicle cover loader,
 * 7 the local-ADB worker, 8 the Core connect rounds, 9 the system-status panel.
 */
class BootThreadFactory(val kind: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        val name = when (kind) {
            0 -> "LauncherBgWorker"
            3 -> "NavBarAcCommand"
            4 -> "SystemBarPolicy"
            6 -> "VehicleMediaCover"
            7 -> "LocalAdbWorker"
            8 -> "CoreConnect"
            9 -> "SystemStatus"
            else -> "BootWorker-$kind"
        }
        return Thread(runnable, name).apply { isDaemon = true }
    }
}
