/*
 * Round-trips every Packet field type through finish and through a Packet parsed from the finished
 * bytes. The second test feeds hand-made bytes to check that a string length with the high bit set
 * reads UTF-16 chars.
 */
package com.tordetix.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketTest {
	@Test
	public void writtenFieldsReadBackAfterFinish() throws Exception {
		// The second argument makes a packet whose first int after the type is its request id,
		// read back below.
		Packet packet = new Packet(300, true);
		packet.writeString("héllo");
		packet.writeShort((short) -2);
		packet.writeInt(0x12345678);
		packet.writeByte((byte) -1);
		packet.writeBoolean(true);
		packet.writeBytes(new byte[] { 1, -2, 3 });
		packet.writeInts(new int[] { -1, 70000 });
		packet.writeStrings(new String[] { "a", "" });
		packet.writeShorts(new short[] { 7, -7 });
		packet.writeBooleans(new boolean[] { false, true });
		packet.finish();
		packet.resetReadPos();

		// a received frame is the same bytes, type first
		Packet in = new Packet(packet.data);
		assertEquals(300, in.type);
		// The type takes the first two bytes, so reading resumes at 2.
		assertEquals(2, in.readPos());
		assertEquals(packet.requestId, in.readInt());
		assertTrue(packet.requestId >= 0);
		assertEquals("héllo", in.readString());
		assertEquals(-2, in.readShort());
		assertEquals(0x12345678, in.readInt());
		// The byte -1 reads back unsigned as 255.
		assertEquals(255, in.readUnsignedByte());
		assertTrue(in.readBoolean());
		assertArrayEquals(new byte[] { 1, -2, 3 }, in.readByteArray());
		assertArrayEquals(new int[] { -1, 70000 }, in.readInts());
		assertArrayEquals(new String[] { "a", "" }, in.readStrings());
		assertArrayEquals(new short[] { 7, -7 }, in.readShorts());
		boolean[] flags = in.readBooleans();
		assertEquals(2, flags.length);
		assertTrue(!flags[0] && flags[1]);
		// Every byte was used, so the reads and writes match in size and order.
		assertEquals(packet.data.length, in.readPos());
	}

	@Test
	public void lengthWithHighBitReadsUtf16Chars() {
		// 0x8004: four bytes of UTF-16 follow
		Packet in = new Packet(new byte[] { 0, 5, (byte) 0x80, 4, 0x4e, 0x2d, 0x65, (byte) 0x87, 0, 9 });
		assertEquals("\u4e2d\u6587", in.readString());
		assertEquals(9, in.readUnsignedShort());
	}
}
