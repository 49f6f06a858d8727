package com.fenvevia.qiangu.launcher.ac

import adbd.StandInAdbd
import android.content.Context
import android.os.Looper
import app.boot.AdbExecutor
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The host's part for tests that reach the vehicle core: the head unit's adbd (stand-in) that the
 * program's own start path talks to, and a main looper that runs while the program works on its
 * background threads (the launcher delivers CORE_READY and pushes on the main thread).
 */
object CoreTestHost {
    private val worker = Executors.newCachedThreadPool { r -> Thread(r, "test-bg").apply { isDaemon = true } }

    /** Runs the main looper, its clock keeping pace, until [done] holds or 20 s pass; returns [done]. */
    fun waitFor(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 20_000L
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20L)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Runs [block] on a background thread, as the program's callers do, while the main looper runs. */
    fun <T> offMain(block: () -> T): T {
        val future = worker.submit<T> { block() }
        waitFor { future.isDone }
        return future.get(1, TimeUnit.SECONDS)
    }

    /**
     * Starts the adbd stand-in: the program's own calls then start the core through it. The
     * launcher-side singletons start as in a new process (Robolectric keeps statics between tests
     * but not the receivers and the clock they were made with).
     */
    fun startAdbd(context: Context) {
        setStatic(AcCoreServiceClient::class.java, "instance", null)
        setStatic(AcCoreServiceClient::class.java, "broadcastBinder", null)
        setStatic(AcCoreServiceLauncher::class.java, "lastStartAt", 0L)
        setStatic(AcCoreServiceLauncher::class.java, "lastUsableSeenAt", 0L)
        (AdbExecutor::class.java.getDeclaredField("connections").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        StandInAdbd.start(context)
    }

    private fun setStatic(type: Class<*>, name: String, value: Any?) =
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    /** Drops the launcher's link to the core and stops the adbd stand-in. */
    fun tearDown() {
        AcCoreServiceClient.getInstance().disconnect("test end")
        StandInAdbd.stop()
    }
}
