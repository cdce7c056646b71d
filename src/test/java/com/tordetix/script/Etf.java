/*
 * Builds a script module in memory for tests. The module has a fixed header, an optional literal
 * section, a code section, an export section and an end marker. Each section starts with a short
 * tag followed by a count and a byte size, so each size must match exactly what is written after
 * it.
 */
package com.tordetix.script;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Assembles an unpacked script module (EGL3, stack 256, no imported atoms). */
public final class Etf {

    /** code[i] is function i (no args, one local); exports[j] names function 7 + j. */
    public static byte[] module(String[] literals, String[] exports, int globals, byte[]... code)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: magic int, two zero ints, the globals count, the stack size of 256 and six zero
        // bytes.
        out.writeInt(0x45474C03);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(globals);
        out.writeShort(256);
        out.write(new byte[6]);
        // The literal section is written only when there are literals.
        if (literals.length > 0) {
            out.writeShort(0x5354);
            out.writeShort(literals.length);
            out.writeShort(cost(literals));
            for (String s : literals) {
                string(out, s);
            }
        }
        int size = 0;
        for (byte[] c : code) {
            // Each function adds 7 header bytes, one byte, one short and one int, plus its code.
            size += 7 + c.length;
        }
        out.writeShort(0x4354);
        out.writeShort(code.length);
        out.writeInt(size);
        for (byte[] c : code) {
            // 0 arguments and 1 local, then the code length and the code.
            out.writeByte(0);
            out.writeShort(1);
            out.writeInt(c.length);
            out.write(c);
        }
        out.writeShort(0x4342);
        out.writeShort(exports.length);
        // Each export costs its name plus a two-byte function index.
        out.writeShort(cost(exports) + 2 * exports.length);
        for (int i = 0; i < exports.length; i++) {
            string(out, exports[i]);
            // Exports point at functions from 7 on, so the j-th export names function 7 + j.
            out.writeShort(7 + i);
        }
        out.writeShort(0x4C42);
        out.writeInt(0);
        return bytes.toByteArray();
    }

    /**
     * Keeps only the low 8 bits of each int, so 0xFF becomes the byte -1.
     */
    public static byte[] code(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return b;
    }

    private static void string(DataOutputStream out, String s) throws IOException {
        // The length is one byte, so names longer than 255 chars would be cut off; each char then
        // takes two bytes, which is what cost counts.
        out.writeByte(s.length());
        out.writeChars(s);
    }

    private static int cost(String[] strings) {
        int n = 0;
        for (String s : strings) {
            n += 2 * s.length() + 1;
        }
        return n;
    }
}
