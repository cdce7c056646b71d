/*
 * Decodes a frame set from bytes into frames, kept in input order.
 */
package com.tordetix.a.resource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameSet implements DataCallback {
	public Frame[] frames;
	
	@Override
	public final void onData(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		
		// The header is an unsigned frame count (0 to 255) and a precision byte; 2 selects
		// two-byte signed shorts for x, count and points, and any other value selects single
		// bytes.
		int count = dis.readByte() & 0xff, pointPrecision = dis.readByte();			
		frames = new Frame[count];
		for (int i = 0; i < count; i++) {
			Frame frame = new Frame();
			frame.id = dis.readByte();
			frame.type = dis.readByte();
			
			if (pointPrecision == 2) {
				frame.x = dis.readShort();
				// count is read unsigned in either width, so a byte 0xC8 gives 200 points, while x
				// stays signed.
				frame.count = dis.readShort() & 0xffff;
			} else {
				frame.x = dis.readByte();
				frame.count = dis.readByte() & 0xff;
			}
			
			frame.xs = new int[frame.count];
			frame.ys = new int[frame.count];
			for (int j = 0; j < frame.count; j++) {
				if (pointPrecision == 2) {
					frame.xs[j] = dis.readShort();
					frame.ys[j] = dis.readShort();
				} else {
					frame.xs[j] = dis.readByte();
					frame.ys[j] = dis.readByte();
				}
			}
			
			frames[i] = frame;
		}		
	}
}
