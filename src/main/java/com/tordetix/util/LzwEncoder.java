/*
 * Compresses bytes into LZW codes of a fixed 12 bits. compress grows a dictionary of prefix code
 * plus next byte in an open-addressed hash table, assigning codes from 256 upward, and writeCode
 * packs each code high bits first into output bytes. compressBytes runs one encoder over in-memory
 * streams. The data ends with the last pending code, then 0xfff, then 0.
 */
package com.tordetix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * LZW编码器
 */
public final class LzwEncoder {
	final private static int MAXBITS = 12;

	final private static int MAXMAXCODE = 1 << MAXBITS;

	final private static int HASHING_SHIFT = MAXBITS - 8;

	final private static int MAXCODE = MAXMAXCODE - 1;

	final private static int HASHSIZE = 5021;

	private InputStream input = null;

	private OutputStream output = null;

	private int bitCount = 0;

	private int bitBuffer = 0;

	/**
	 * Each slot holds the code for prefixTable[i] followed by suffixTable[i]; -1 marks an empty
	 * slot, and compress resets every slot first.
	 */
	private short[] codeTable = new short[HASHSIZE];

	private short[] prefixTable = new short[HASHSIZE];

	private short[] suffixTable = new short[HASHSIZE];

	private LzwEncoder(InputStream in, OutputStream out) {
		input = in;
		output = out;
	}

	private void compress() throws IOException {
		short ent = 0;
		short c = 0;
		short fc = 0;
		short free_ent = 256;
		short i;
		int h, disp;
		for (i = 0; i < HASHSIZE; i++) {
			codeTable[i] = -1;
		}

		try {
			ent = (short) input.read();
			do {
				c = (short) input.read();
				if (-1 != c) {
					fc = c;
					// With the 4-bit shift, byte 0x41 after code 300 hashes to 0x410 ^ 300 = 1340;
					// results stay below 4096, inside the table.
					h = (fc << HASHING_SHIFT) ^ ent;
					disp = h == 0 ? 1 : HASHSIZE - h;
					// 开放寻址查找前缀+后缀对应的表项
					while (true) {
						if (codeTable[h] == -1) {
							i = (short) h;
							break;
						}
						if ((prefixTable[h] == ent)
								&& (suffixTable[h] == fc)) {
							i = (short) h;
							break;
						}
						if ((h -= disp) < 0) {
							h += HASHSIZE;
						}
					}
					if (codeTable[i] != -1) {
						ent = codeTable[i];
						continue;
					}
					// Codes stop at 4094, so 0xfff never names a string; a full table still
					// matches old entries but adds none.
					if (free_ent < MAXCODE) {
						codeTable[i] = free_ent++;
						prefixTable[i] = ent;
						suffixTable[i] = fc;
					}
					writeCode(ent);
					ent = c;
					continue;
				} else {
					break;
				}
			} while (true);

			writeCode(ent);
			writeCode((short) 0xfff);
			// Flushes the 4 bits left pending when an odd number of codes came before it.
			writeCode((short) 0);
			output.close();
			input.close();
		} catch (IOException e) {
			System.out.println("IOException in compress()");
			throw e;
		}
	}

	// 以12位为单位写出编码
	private void writeCode(short code) {
		// The code lands just below the pending bits; whole bytes then leave from the top 8 bits.
		bitBuffer |= code << (32 - MAXBITS - bitCount);
		bitCount += MAXBITS;
		try {
			while (bitCount >= 8) {
				output.write(bitBuffer >> 24);
				bitBuffer <<= 8;
				bitCount -= 8;
			}
		} catch (IOException e) {
			System.out.println("IOException in output_code()");
			System.exit(1);
		}
	}

	public static byte[] compressBytes(byte[] oriBytes) {
		byte[] result = null;
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(oriBytes);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			LzwEncoder lzwEncoder = new LzwEncoder(in, out);
			lzwEncoder.compress();
			
			result = out.toByteArray();
		} catch (Exception e) {
			// 压缩失败时返回null
		}
		return result;
	}
}
