/*
 * Reads chunks from a ByteStream until an IOException ends the loop, decodes each chunk as UTF-8,
 * and returns the joined text trimmed.
 */
package app.boot

import io.ByteStream
import java.io.IOException
import java.util.concurrent.Callable

class StreamReader(val stream: ByteStream) : Callable<String> {
    override fun call(): String {
        val result = StringBuilder()
        try {
            while (true) {
                val chunk = stream.readChunk()
                if (chunk.isEmpty()) continue
                result.append(String(chunk, Charsets.UTF_8))
            }
        } catch (_: IOException) {
            // stream finished
        } catch (_: InterruptedException) {
            // Re-setting the interrupt flag lets callers see the interrupt, while the text read so
            // far is still returned.
            Thread.currentThread().interrupt()
        }
        return result.toString().trim()
    }
}
