package app.localmusic

import android.net.Uri
import app.adb.AdbConnection
import app.adb.AdbProtocol
import app.adb.AdbStream
import app.bitmap.BitmapDecoder
import app.datasource.SourceSpec
import app.datasource.UriBitmapLoader
import java.io.IOException
import java.net.ConnectException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Kind 0 returns whether the block succeeded. Kind 1 returns the decoded bitmap. Any other kind
 * opens an adb shell stream and returns it.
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
            1 -> {
                val uri = extra as Uri; val target = target as UriBitmapLoader
                val dl = target.sourceFactory
                return dl.createSource().run {
                    val dataSpec = target.options
                    try {
                    open(SourceSpec(uri, 0L, 1, null, Collections.emptyMap(), 0L, -1L, null, 0, null))
                    // Starts at 1024 bytes and doubles when full. Reading 3000 bytes grows it to
                    // 4096, and the final copy trims it to 3000.
                    var bytes = ByteArray(1024)
                    var readLength = 0
                    var bytesRead = 0
                    while (bytesRead != -1) {
                        // Growing before each read keeps the requested length above zero.
                        if (readLength == bytes.size) bytes = bytes.copyOf(bytes.size * 2)
                        bytesRead = read(bytes, readLength, bytes.size - readLength)
                        if (bytesRead != -1) readLength += bytesRead
                    }
                    val data = bytes.copyOf(readLength)
                    BitmapDecoder.decode(data, data.size, dataSpec)
                } finally {
                    // Closes the source even if open, read or decode throws.
                    close()
                }
                }
            }
            else -> {
                val target = target as AdbConnection; val cmd = extra as String
                val targetCmd = "shell:$cmd"
                // The id is consumed even when the check below fails.
                val localId = ++target.lastLocalId
                check(target.connectAttempted) { "connect() must be called first" }
            target.awaitConnection(Long.MAX_VALUE, TimeUnit.MILLISECONDS)
            val waiter = AdbStream(target, localId)
            // Registered before OPEN is sent, so the reply can find its waiter.
            target.openStreams.put(localId, waiter)
            // Send the OPEN message (command 1313165391) with the NUL-terminated destination.
            synchronized(target.outputStream) {
                val cmdBytes = targetCmd.toByteArray(Charsets.UTF_8)
                target.outputStream.write(
                    AdbProtocol.buildMessage(
                        1313165391,
                        ByteBuffer.allocate(cmdBytes.size + 1)
                            .put(cmdBytes).put(0)
                            .array(),
                        localId,
                        0,
                    ),
                )
                target.outputStream.flush()
            }
            // Blocks until the stream is notified. The closed flag then tells rejection apart from
            // success.
            synchronized(waiter) { (waiter as java.lang.Object).wait() }
            if (waiter.closed) throw ConnectException("Stream open actively rejected by remote peer")
            return waiter
            }
        }
    }
}
