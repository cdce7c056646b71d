/*
 * Decodes a fixed seven-byte header: an unsigned version byte, signed two-byte offsetX and
 * offsetY, and unsigned width and height bytes, each 0 to 255.
 */
package com.tordetix.a.resource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Header implements DataCallback {

	public int version;
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;

	@Override
	public final void onData(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		version = dis.readByte() & 0xff;
		offsetX = dis.readShort();
		offsetY = dis.readShort();
		width = dis.readByte() & 0xff;
		height = dis.readByte() & 0xff;
	}
	
}
