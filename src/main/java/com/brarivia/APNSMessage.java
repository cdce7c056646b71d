/*
 * Encodes and decodes one message for APNSConnection: write puts cmd, flag, count and the
 * length-prefixed UTF-8 blocks on the stream, and read takes them back in the same order.
 */
package com.brarivia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One push message: a command, a flag byte and text blocks. The byte framing is this port's own
 * (the server's is not known): cmd, flag, the block count (one unsigned byte), then for each block
 * an unsigned 16-bit length and that many UTF-8 bytes; a null block has length 0xFFFF.
 */
public class APNSMessage {
	private byte _cmd;
	private byte _flag;
	private String[] _blocks;

	public APNSMessage(byte cmd, byte flag, String[] blocks) {
		_cmd = cmd;
		_flag = flag;
		_blocks = blocks;
	}

	public byte cmd() {
		return _cmd;
	}

	public String[] blocks() {
		return _blocks;
	}

	void write(DataOutputStream out) throws IOException {
		int count = _blocks == null ? 0 : _blocks.length;
		out.writeByte(_cmd);
		out.writeByte(_flag);
		// writeByte keeps only the low 8 bits, so more than 255 blocks do not survive the round
		// trip.
		out.writeByte(count);
		for (int i = 0; i < count; i++) {
			if (_blocks[i] == null) {
				out.writeShort(0xFFFF);
			} else {
				byte[] text = _blocks[i].getBytes("UTF-8");
				// Texts must stay under 65535 UTF-8 bytes: writeShort keeps the low 16 bits, and
				// 0xFFFF reads back as null.
				out.writeShort(text.length);
				out.write(text);
			}
		}
	}

	static APNSMessage read(DataInputStream in) throws IOException {
		byte cmd = in.readByte();
		byte flag = in.readByte();
		String[] blocks = new String[in.readUnsignedByte()];
		for (int i = 0; i < blocks.length; i++) {
			int length = in.readUnsignedShort();
			if (length != 0xFFFF) {
				byte[] text = new byte[length];
				// readFully waits for every byte and throws EOFException if the stream ends first.
				in.readFully(text);
				blocks[i] = new String(text, "UTF-8");
			}
		}
		return new APNSMessage(cmd, flag, blocks);
	}
}
