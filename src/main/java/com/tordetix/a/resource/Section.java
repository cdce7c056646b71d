/*
 * Parses a packed resource into parallel keys, ids and layers arrays and records its name. load
 * skips a leading string and int, then reads a short count of named blocks. A .pip block builds a
 * Sprite, a .ctn block builds a SpriteSheet around the latest Sprite, and any other block adds
 * entries owned by the latest sheet. Blocks therefore need that order, or null is passed along.
 */
package com.tordetix.a.resource;

import com.tordetix.cache2.GameConfig;
import com.tordetix.util.ByteReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Section {
	public String[] keys;
	public int[] ids;
	public Layer[] layers;		
	public String name;
	
	/**
	 * Reads an unsigned entry count, then for each entry a UTF key, an unsigned byte id and a
	 * Layer. It writes from offset onward and returns the next free index, so entries from several
	 * blocks append in sequence.
	 */
	private static int readEntries(byte[] buffer, SpriteSheet owner, String[] tkeys, int[] ids, Layer[] layers, int offset) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
		int count = dis.readByte() & 0xff;
		for (int i = 0; i < count; i++) {
			tkeys[offset] = ByteReader.readUtf(dis);
			ids[offset] = dis.readByte() & 0xff;
			layers[offset] = new Layer();
			layers[offset].read(owner, dis);
			offset++;
		}
		return offset;
	}
	
	private static byte[] readBlock(DataInputStream dis) throws IOException {
		// Each block starts with one ignored byte and a four-byte length, followed by that many
		// bytes.
		dis.readByte();
		byte[] data = new byte[dis.readInt()];
		dis.readFully(data);
		return data;
	}
	
	public final void load(String name, byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		
		ByteReader.readUtf(dis);
		dis.readInt();
		
		String[] tkeys;
		int[] tids;
		Layer[] tlayers;
		
		Sprite sprite = null;
		SpriteSheet sheet = null;
		
		int count = dis.readShort(), offset = 0;
		// The temporary arrays hold an average of ten entries per block; a larger total indexes
		// past them. count is a signed short, so a negative value makes the allocation throw.
		tkeys = new String[count * 10];
		tids = new int[count * 10];
		tlayers = new Layer[count * 10]; 
		for (int i = 0; i < count; i++) {
			String commandLine = ByteReader.readUtf(dis);
			
			if (commandLine.endsWith(".pip")) {
				// The (byte)0 constructors run only when isUnavailable and doubleScale both
				// hold.
				if (GameConfig.isUnavailable(commandLine)) {
					if (GameConfig.doubleScale) {
						sprite = new Sprite(readBlock(dis), (byte)0);
					} else {
						sprite = new Sprite(readBlock(dis));
					}
				} else {
					sprite = new Sprite(readBlock(dis));
				}
			} else if (commandLine.endsWith(".ctn")) {
				if (GameConfig.isUnavailable(commandLine)) {
					if (GameConfig.doubleScale) {
						sheet = new SpriteSheet(new Sprite[] {sprite}, readBlock(dis), (byte)0);
					} else {
						sheet = new SpriteSheet(new Sprite[] {sprite}, readBlock(dis));
					}
				} else {
					sheet = new SpriteSheet(new Sprite[] {sprite}, readBlock(dis));
				}
			} else {
				// Entry blocks receive whichever sheet was built last, or null if no .ctn block
				// came earlier.
				offset = readEntries(readBlock(dis), sheet, tkeys, tids, tlayers, offset);
			}
		}
		
		// 裁剪至实际条目数
		keys = new String[offset];
		ids = new int[offset];
		layers = new Layer[offset];
		System.arraycopy(tkeys, 0, keys, 0, offset);
		System.arraycopy(tids, 0, ids, 0, offset);
		System.arraycopy(tlayers, 0, layers, 0, offset);
		
		// 记录资源名
		this.name = name;
	}

}
