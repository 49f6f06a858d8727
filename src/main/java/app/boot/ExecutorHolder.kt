package app.boot

import java.util.concurrent.ExecutorService

/** The boot code's shared single-thread executor, made on first use; [reset] shuts it down. */
object ExecutorHolder {
    val lock = Any()
    private var executor: ExecutorService? = null

    fun get(): ExecutorService = synchronized(lock) {
        executor ?: (NavBarActionLambda.ACTION_17.invoke() as ExecutorService).also { executor = it }
    }

    /** Callers hold [lock]. */
    fun reset() {
        executor?.shutdown()
        executor = null
    }
}
