package app.localmusic

import java.util.concurrent.CopyOnWriteArrayList

/** The process heap as last measured, and who is told when it should be read again. */
object MemoryMonitor {
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Heap bytes in use and the most the heap may grow to, at the last refresh. */
    @Volatile var usedBytes = 0L
    @Volatile var maxBytes = 0L

    fun refreshMemorySnapshot() {
        val runtime = Runtime.getRuntime()
        usedBytes = runtime.totalMemory() - runtime.freeMemory()
        maxBytes = runtime.maxMemory()
    }
}
