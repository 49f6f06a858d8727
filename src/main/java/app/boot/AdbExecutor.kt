package app.boot

import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs shell commands on the head unit's own adbd (127.0.0.1:5555) over the ADB wire protocol,
 * signing in with the app's key pair named by [AdbKeyProvider] (files dir: `<key>` and
 * `<key>.pub`, made on first use). A connection that answered stays open for its key and is
 * reused; one that fails is dropped, so the next call connects again.
 */
object AdbExecutor {

    const val HOST = "127.0.0.1"
    const val PORT = 5555
    private const val DEFAULT_CONNECT_MS = 5_000L
    private const val DEFAULT_TOTAL_MS = 30_000L

    private val connections = ConcurrentHashMap<String, Dadb>()

    /** A connection made with [key] answered and is still held. */
    fun isConnected(key: String): Boolean = connections.containsKey(key)

    /** Held for [key], or adbd takes a TCP connection right now. */
    fun canConnect(key: String): Boolean = isConnected(key) || runCatching {
        Socket().use { it.connect(InetSocketAddress(HOST, PORT), DEFAULT_CONNECT_MS.toInt()) }
    }.isSuccess

    /**
     * Runs [cmds] in order, each in its own shell; the result is their joined output (stdout then
     * stderr). [connectMs] and [totalMs] of 0 take the defaults.
     */
    fun execute(key: String, connectMs: Long, totalMs: Long, filesDir: File, cmds: List<String>): Result<String> =
        runCatching {
            val dadb = connection(key, connectMs, totalMs, filesDir)
            try {
                cmds.joinToString("\n") { dadb.shell(it).allOutput }
            } catch (t: Throwable) {
                connections.remove(key, dadb)
                runCatching { dadb.close() }
                throw t
            }
        }

    fun execute(
        filesDir: File,
        key: String,
        cmds: List<String>,
        connectMs: Long = 0L,
        timeoutMs: Long = DEFAULT_TOTAL_MS,
    ): Result<String> = execute(key, connectMs, timeoutMs, filesDir, cmds)

    fun runCommand(
        filesDir: File,
        key: String,
        cmds: List<String>,
        connectMs: Long = 0L,
        totalMs: Long = DEFAULT_TOTAL_MS,
    ): Result<String> = execute(key, connectMs, totalMs, filesDir, cmds)

    /** Runs one shell-quoted command line ([app.widget.CheckBoxHelper.escapeShell]) through `sh -c`. */
    fun runCommand(filesDir: File, key: String, quotedCommand: String, connectMs: Long, totalMs: Long): Result<String> =
        execute(key, connectMs, totalMs, filesDir, listOf("sh -c $quotedCommand"))

    /** [execute] with the app's key, for the ADB session [sessionId] (from [AdbKeyProvider.nextId]). */
    fun runShell(filesDir: File, sessionId: Int, cmds: List<String>, connectMs: Long, totalMs: Long): Result<String> {
        val result = execute(AdbKeyProvider.get(), connectMs, totalMs, filesDir, cmds)
        android.util.Log.i("LocalAdb", "session $sessionId ok=${result.isSuccess}")
        return result
    }

    private fun connection(key: String, connectMs: Long, totalMs: Long, filesDir: File): Dadb {
        connections[key]?.let { return it }
        val privateKey = File(filesDir, key)
        val publicKey = File(filesDir, "$key.pub")
        if (!privateKey.isFile || !publicKey.isFile) AdbKeyPair.generate(privateKey, publicKey)
        val connect = if (connectMs > 0L) connectMs else DEFAULT_CONNECT_MS
        val total = if (totalMs > 0L) totalMs else DEFAULT_TOTAL_MS
        val dadb = Dadb.create(HOST, PORT, AdbKeyPair.read(privateKey, publicKey), connect.toInt(), total.toInt())
        // dadb signs in on the first stream; "true" proves the channel before it is kept.
        try {
            dadb.shell("true")
        } catch (t: Throwable) {
            runCatching { dadb.close() }
            throw t
        }
        return connections.putIfAbsent(key, dadb) ?: dadb
    }
}
