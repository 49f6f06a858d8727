package app.launcher

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** The launcher's shared background thread, its main-thread handler and request numbering. */
object BackgroundTasks {
    val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "LauncherBackground").apply { isDaemon = true }
    }
    val mainHandler = Handler(Looper.getMainLooper())
    /** Numbers background requests, so an answer to an older request can be told apart. */
    val requestCounter = AtomicInteger()
}
