/*
 * Reads four bytes from offset as a big-endian signed int, the same order ByteBuffer.putInt
 * writes.
 */
package com.lorriren.tcp.utils;

public class NumberUtil {

	public static int byte4ToInt(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8
				| (bytes[offset + 3] & 0xFF);
	}
}
