package app.localmusic

import java.io.IOException
import java.util.concurrent.Callable

/**
 * Kind 0 returns whether the block succeeded.
 */
class CallableTask : Callable<Any?> {

    private val kind: Int
    private val target: Any?
    private val extra: Comparable<*>?

    constructor(target: Any?, extra: Comparable<*>?, kind: Int) {
        this.kind = kind; this.target = target; this.extra = extra
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun call(): Any? {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val block = target as () -> Any?; val label = extra as String
                val result = runCatching { block() }
                if (result.exceptionOrNull() != null) {
                    // Failures are ignored; only success is reported.
                }
                return result.isSuccess
            }
            // Kind 1 re-created media3's DataSourceBitmapLoader (read a URI, decode a bitmap) and
            // any other kind AdbLib's AdbConnection.open (an adb "shell:" stream); nothing
            // constructs them, so they stay out of the build (see README).
            else -> return null
        }
    }
}
