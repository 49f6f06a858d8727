/*
 * Holds two process-wide single-thread executors, so the tasks sent to either one run one at a
 * time, in the order they were submitted, each executor on its own thread.
 */
package app.launcher.ui

import app.launcher.task.NamedThreadFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BackgroundExecutors {
    @JvmField
    val primaryExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(NamedThreadFactory(10))
    @JvmField
    val secondaryExecutor: ExecutorService =
            Executors.newSingleThreadExecutor(NamedThreadFactory(11))
}
