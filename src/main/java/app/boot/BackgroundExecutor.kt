package app.boot

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Background work of the nav bar's system-status panel. */
object BackgroundExecutor {

    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor(BootThreadFactory(9))

    /** The SoC name, resolved once per process. */
    @Volatile @JvmField var cachedChipName: String? = null
}
