/*
 * Decodes a table of four-character string keys, each built from four bytes taken as chars 0 to
 * 255, mapped to unsigned byte values.
 */
package com.tordetix.a.resource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class LookupTable implements DataCallback {
	public Hashtable entries = new Hashtable();
	
	@Override
	public final void onData(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		// Cleared first so each onData call replaces the table; a repeated key keeps the last
		// value read.
		entries.clear();
		int count = dis.readByte() & 0xff;
		for (int i = 0; i < count; i++) {
			char[] res = new char[4];						
			for (int j = 0; j < 4; j++) {
				res[j] = (char)(dis.readByte() & 0xff);
			}			
			entries.put(new String(res), new Integer(dis.readByte() & 0xff));			
		}
	}
}
