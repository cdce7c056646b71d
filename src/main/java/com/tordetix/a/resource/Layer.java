/*
 * Holds one byte per row naming a part of the owning SpriteSheet, then draws that part or fills
 * colour offsets from it. read must run first, since it sets owner and sizes data from a two-byte
 * unsigned length.
 */
package com.tordetix.a.resource;

import com.tordetix.game.loop.GameThread;

import java.io.DataInputStream;
import java.io.IOException;

import javax.game.ui.GameCanvas;

public final class Layer {		
	
	private byte[] data;
	
	public SpriteSheet owner;
	
	public final void applyRow(int row, int[] abgr) {
		int part = data[row]; 
		// A byte of -1 marks a row with no part; other bytes are masked to 0..254, so 0x80 gives
		// part 128 rather than -128.
		if (part != -1) {
			part &= 0xff;
			owner.fillOffsets(abgr, part);
		}
	}
	
	public final void read(SpriteSheet owner, DataInputStream dis) throws IOException {
		this.owner = owner;
		data = new byte[dis.readShort() & 0xffff];
		dis.readFully(data);
	}
	
	public final void draw(GameCanvas canvas, int row, int rx, int ry, boolean rtl) {
		int part = data[row]; 
		if (part != -1) {
			part &= 0xff;
			// Cycles through the part's duration using the global frame counter. A counter of 103
			// with duration 10 gives 3.
			int time = GameThread.frameCounter % owner.getPartDuration(part);
			owner.setMirrored(rtl);
			owner.paintPart(canvas, part, time, rx, ry);
		}
	}

}
