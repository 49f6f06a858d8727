package app.boot

import java.util.concurrent.atomic.AtomicInteger

/** The name of the app's ADB key pair (see [AdbExecutor]) and the ids of ADB sessions. */
object AdbKeyProvider {

    const val KEY_NAME = "adbkey"

    private val sessionIds = AtomicInteger()

    fun get(): String = KEY_NAME

    fun key(): String = KEY_NAME

    fun loadKey(): String = KEY_NAME

    fun nextId(): Int = sessionIds.incrementAndGet()
}

/** Older name of [AdbKeyProvider]. */
typealias AdbKeys = AdbKeyProvider
