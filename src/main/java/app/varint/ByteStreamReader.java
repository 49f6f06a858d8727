/*
 * Holds state for reading a byte stream, made up of a queue of pending blocks, a varint decoder, a
 * scratch buffer, a current position and length, and a last value, and decodes fixed-width
 * unsigned big-endian integers.
 */
package app.varint;

import app.io.ByteSink;
import app.io.ByteSource;

import java.util.ArrayDeque;

public final class ByteStreamReader {
    public final ArrayDeque pendingBlocks = new ArrayDeque();
    public final byte[] scratch = new byte[8];
    public final VarintReader varint = new VarintReader();
    public ByteSink sink;
    public int length;
    public int position;
    public long lastValue;

    /**
     * byteCount must be 0 to 8 to fit scratch; bytes 0x01 0x02 give 258, and 0 bytes give 0.
     */
    public final long readLong(ByteSource input, int byteCount) {
        byte[] buffer = this.scratch;
        input.readFully(buffer, 0, byteCount, false);
        long result = 0;
        for (int i = 0; i < byteCount; i++) {
            // Masking with 255 stops a negative byte from sign-extending over the bits already
            // shifted in.
            result = (result << 8) | (buffer[i] & 255);
        }
        return result;
    }
}
