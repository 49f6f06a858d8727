package app.boot

import android.os.SystemClock

/**
 * The app launch the launcher started last, so that the foreground change it causes is known to
 * be expected. A launch is [begin]-ed before startActivity and [cancel]-led when that throws.
 */
object LaunchTracker {
    /** A launch older than this no longer counts as pending. */
    private const val PENDING_MS = 5_000L

    class Token(@JvmField val packageName: String, @JvmField val startedAt: Long)

    @Volatile @JvmField var pending: Token? = null

    /** Drops a pending launch that has expired. */
    fun prepare() {
        val token = pending ?: return
        if (SystemClock.uptimeMillis() - token.startedAt > PENDING_MS) pending = null
    }

    fun begin(packageName: String): Token {
        val token = Token(packageName, SystemClock.uptimeMillis())
        pending = token
        return token
    }

    fun cancel(token: Token?) {
        if (token != null && pending === token) pending = null
    }

    /** Whether [packageName] is the app whose launch is pending. */
    fun isPending(packageName: String?): Boolean {
        prepare()
        return packageName != null && pending?.packageName == packageName
    }
}
