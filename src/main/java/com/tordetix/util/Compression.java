/*
 * Decodes LZW. Codes are taken 12 bits at a time from a bit buffer, expanded in reverse onto a
 * stack through the prefix and suffix tables, and then written out forward. Every code after the
 * first adds one table entry: the previous code followed by the first byte of the current string.
 */
package com.tordetix.util;

import java.io.ByteArrayOutputStream;

/**
 * Reads what {@link LzwEncoder} writes: 12-bit codes packed MSB-first, 0–255 single bytes, new
 * strings from 256 while fewer than 4095 are in use, and 0xfff as the end marker.
 */
public final class Compression {
	private static final int MAXBITS = 12;

	private static final int END = (1 << MAXBITS) - 1;

	private Compression() {
	}

	public static byte[] decompress(byte[] data) {
		int[] prefix = new int[END];
		byte[] suffix = new byte[END];
		byte[] stack = new byte[END];
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		int nextCode = 256;
		int prev = -1;
		byte first = 0;
		int bitBuffer = 0;
		int bitCount = 0;
		for (int pos = 0; pos < data.length;) {
			while (bitCount < MAXBITS && pos < data.length) {
				// Older bits shift out the top of the int; only the low bitCount bits matter, and
				// the mask below takes 12 of them.
				bitBuffer = (bitBuffer << 8) | (data[pos++] & 0xff);
				bitCount += 8;
			}
			// When fewer than 12 bits remain at the end, they are padding and are dropped.
			if (bitCount < MAXBITS) {
				break;
			}
			bitCount -= MAXBITS;
			// For example, the bytes 0x12 0x34 give the code 0x123, and 4 bits (0x4) are kept for
			// the next code.
			int code = (bitBuffer >> bitCount) & END;
			if (code == END) {
				break;
			}
			// A code one past the table is the string just written plus its own first byte.
			int cur = code;
			int depth = 0;
			if (code >= nextCode) {
				stack[depth++] = first;
				cur = prev;
			}
			while (cur >= 256) {
				stack[depth++] = suffix[cur];
				cur = prefix[cur];
			}
			first = (byte) cur;
			stack[depth++] = first;
			while (depth > 0) {
				out.write(stack[--depth]);
			}
			// The table stops growing once it holds 4095 codes; later codes only read from it.
			if (prev != -1 && nextCode < END) {
				prefix[nextCode] = prev;
				suffix[nextCode++] = first;
			}
			prev = code;
		}
		return out.toByteArray();
	}
}
