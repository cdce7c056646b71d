package com.tordetix.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

// ByteReader — byte and string readers for binary data.
public final class ByteReader {

    // Assemble four bytes at offset (big endian; high byte first). Each byte
    // mask 0xFF guards against sign extension of negative bytes.
    public static int readInt(byte[] buffer, int offset) {
        // Bytes 00 00 01 02 give 258.
        return ((buffer[offset] & 0xFF) << 24)
             | ((buffer[offset + 1] & 0xFF) << 16)
             | ((buffer[offset + 2] & 0xFF) << 8)
             | (buffer[offset + 3] & 0xFF);
    }

    // Length-prefixed string: read a length byte; if its high bit is set, a
    // second byte extends the length to 15 bits ((len & 0x7F) << 8
    // + next byte). Each element is then consumed as a 16-bit char.
    public static String readString(DataInputStream stream) throws IOException {
        // readByte is signed, but only the low 7 bits are kept, so lengths run from 0 to 32767.
        // Bytes 0x81 0x05 give (1 << 8) + 5 = 261.
        int length = stream.readByte();
        if ((length & 128) != 0) {
            length = ((length & 127) << 8) + (stream.readByte() & 255);
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each char takes two bytes, high byte first.
            chars[i] = stream.readChar();
        }
        return new String(chars);
    }

    // Read an InputStream to EOF by copying 64-byte chunks into a
    // ByteArrayOutputStream, then return the accumulated bytes.
    public static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[64];
        int count;
        // read may fill less than the chunk, so only count bytes are copied. The loop ends only at
        // end of stream.
        while ((count = stream.read(chunk)) != -1) {
            output.write(chunk, 0, count);
        }
        byte[] result = output.toByteArray();
        output.close();
        return result;
    }

    // UTF decoder. A 16-bit length is followed by that many bytes. Single
    // byte sequences (high bit clear) map straight to a char; two byte and
    // three byte sequences are decoded when the continuation byte mask bits
    // check out. A sequence that runs past the buffer, a bad continuation
    // byte or an unsupported lead byte throws.
    public static final String readUtf(DataInputStream stream) throws IOException {
        int length = stream.readUnsignedShort();
        byte[] bytes = new byte[length];
        // Each char takes at least one byte, so length chars always suffice.
        char[] chars = new char[length];
        stream.readFully(bytes, 0, length);
        int decoded = 0;
        int offset = 0;
        // Plain single-byte prefix, copied without the multi-byte checks.
        while (offset < length) {
            int lead = bytes[offset] & 255;
            if (lead > 127) break;
            chars[decoded++] = (char) lead;
            offset++;
        }
        while (offset < length) {
            int lead = bytes[offset] & 255;
            if (lead < 128) {
                chars[decoded++] = (char) lead;
                offset++;
            } else if (lead < 224) {
                // The offset moves past the whole sequence before the bounds check, so offset - 1
                // is its last byte.
                offset += 2;
                if (offset > length) {
                    throw new UTFDataFormatException("malformed input: partial character at end");
                }
                int mid = bytes[offset - 1];
                if ((mid & 192) != 128) {
                    throw new UTFDataFormatException("malformed input around byte " + offset);
                }
                // C3 A9 decodes to 0xE9.
                chars[decoded++] = (char) (((lead & 31) << 6) | (mid & 63));
            } else if (lead < 240) {
                offset += 3;
                if (offset > length) {
                    throw new UTFDataFormatException("malformed input: partial character at end");
                }
                int mid = bytes[offset - 2];
                int low = bytes[offset - 1];
                if ((mid & 192) != 128 || (low & 192) != 128) {
                    throw new UTFDataFormatException("malformed input around byte " + (offset - 1));
                }
                // E2 82 AC decodes to 0x20AC.
                chars[decoded++] = (char) (((lead & 15) << 12) | ((mid & 63) << 6) | ((low & 63) << 0));
            } else {
                // Lead bytes 240 and above, which start four-byte sequences, are rejected.
                throw new UTFDataFormatException("malformed input around byte " + offset);
            }
        }
        return new String(chars, 0, decoded);
    }
}
