/*
 * Decodes variable-length integers whose first byte gives the total length by the position of its
 * highest set bit, from 1 to 8 bytes. readVarint reads that byte, checks the length against a
 * caller limit, reads the remaining bytes into scratch, then combines them big-endian through
 * decodeValue.
 */
package app.varint;

import app.io.ByteSource;

public final class VarintReader {

	/**
	 * 0 means no first byte is held; 1 means scratch[0] and length are kept between calls.
	 */
	public int state = 0;
	public int length;
	public final byte[] scratch = new byte[8];
	public static final long[] LENGTH_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};

	/**
	 * Returns one more than the index of the first mask bit found; 0x80 gives 1, 0x1F gives 4, and
	 * 0 gives -1.
	 */
	public static int lengthFromFirstByte(int firstByte) {
		for (int length = 0; length < 8; length++) {
			if ((LENGTH_MASKS[length] & firstByte) != 0) {
				return length + 1;
			}
		}
		return -1;
	}

	public static long decodeValue(int lengthBytes, boolean removeLengthMask, byte[] data) {
		long value = data[0] & 255;

		if (removeLengthMask) {
			// Clears the length marker; for length 2 and bytes 0x40 0x05 the first byte becomes 0,
			// so the result is 5.
			value &= ~LENGTH_MASKS[lengthBytes - 1];
		}

		for (int i = 1; i < lengthBytes; i++) {
			value = (value << 8) | (data[i] & 255);
		}

		return value;
	}

	public final long readVarint(ByteSource input, boolean mayBeEnd, boolean removeMarkBit, int maxLength) {
		// 如果当前状态为 0，表示刚开始读取一个新的 varint 数据
		if (state == 0) {
			if (!input.readFully(scratch, 0, 1, mayBeEnd)) {
				// 处理输入数据结束或数据量不足的情况
				return -1;
			}
			// 从首字节判断 varint 的实际长度
			int i = lengthFromFirstByte(scratch[0] & 255);
			length = i;
			// 读取第一个字节后，状态置为 1，表示接下来需要读取剩余的字节
			if (i != -1) {
				state = 1;
			} else {
				throw new IllegalStateException("No valid varint length mask found");
			}
		}

		// 如果 varint 的长度大于调用者允许的最大值，则返回 -2
		if (length > maxLength) {
			// The remaining bytes of this varint stay unread in the input.
			state = 0; // 重置状态以便下次调用
			return -2;
		}

		if (length != 1) {
			input.readFully(scratch, 1, length - 1, false);
		}

		// 完整的 varint 字节已被读取，将状态重置为 0，准备下一次调用
		state = 0;

		// 解码字节数组并返回最终的值
		return decodeValue(length, removeMarkBit, scratch);
	}
}
