package io

import java.io.IOException

/** A stream read chunk by chunk (a shell's output); reading past its end throws [IOException]. */
fun interface ByteStream {
    @Throws(IOException::class, InterruptedException::class)
    fun readChunk(): ByteArray
}
