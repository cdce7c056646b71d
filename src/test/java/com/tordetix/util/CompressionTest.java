/*
 * Round-trips byte arrays through LzwEncoder.compressBytes and Compression.decompress, covering
 * long runs, random data that fills the code table, and the empty and one-byte inputs.
 */
package com.tordetix.util;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

import org.junit.Test;

public class CompressionTest {
	private static byte[] roundTrip(byte[] data) {
		return Compression.decompress(LzwEncoder.compressBytes(data));
	}

	@Test
	public void repeatingBytesRoundTrip() {
		// "aaaa..." exercises the code that is used in the step that defines it.
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			// A 'b' at every seventh index breaks the 'a' runs, so both repeated and new sequences
			// occur; the all-zero array then checks a pure run.
			data[i] = (byte) (i % 7 == 0 ? 'b' : 'a');
		}
		assertArrayEquals(data, roundTrip(data));
		assertArrayEquals(new byte[3000], roundTrip(new byte[3000]));
	}

	@Test
	public void randomBytesFillTheTableAndRoundTrip() {
		byte[] data = new byte[50000];
		// Seed 7 gives the same 50000 bytes on every run, so a failure can be reproduced.
		new Random(7).nextBytes(data);
		assertArrayEquals(data, roundTrip(data));
	}

	@Test
	public void emptyAndSingleByte() {
		// Empty input must come back empty, and 0xff checks that the highest byte value survives
		// the round trip.
		assertArrayEquals(new byte[0], roundTrip(new byte[0]));
		assertArrayEquals(new byte[] { (byte) 0xff }, roundTrip(new byte[] { (byte) 0xff }));
	}
}
