/*
 * Builds and reads the big-endian binary messages exchanged by the network code. An outgoing
 * packet is written through a DataOutputStream that starts with the two-byte type and an optional
 * four-byte request id, and finish turns it into data before sending. An incoming packet wraps
 * received bytes and takes its type from the first two. Its read methods advance one cursor from
 * offset 2, so fields must be read in the order they were written.
 */
package com.tordetix.net;

import com.tordetix.util.ByteReader;
import com.tordetix.util.IdCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.connection.Connector;
import javax.connection.HttpConnection;

public final class Packet {
    public short type;
    public byte[] data;
    public boolean failed;
    public boolean done;
    public int requestId = -1;
    private ByteArrayOutputStream buffer;
    private DataOutputStream writer;
    private int readPos;
    private static final IdCounter idSource = new IdCounter();

    public Packet(int type) { this(type, false); }
    /**
     * With withRequestId, the id from idSource follows the type, so readers see it as the first
     * int.
     */
    public Packet(int type, boolean withRequestId) {
        requestId = -1;
        buffer = null;
        writer = null;
        this.type = (short)type;
        try {
            buffer = new ByteArrayOutputStream();
            writer = new DataOutputStream(buffer);
            writer.writeShort(type);
            if(withRequestId) {
                requestId = idSource.next();
                writer.writeInt(requestId);
            }
        } catch(IOException ex) {}
    }
    public Packet(byte[] data) {
        this.data = data;
        type = (short)readValue(this.data, 0, 2);
        // Reading starts after the two-byte type.
        readPos = 2;
    }
    public final void resetReadPos() {
        readPos = 2;
    }
    public final int readPos() {
        return readPos;
    }
    public final void writeString(String s) throws IOException {
        // null is written as an empty string.
        writer.writeUTF(s == null ? "" : s);
    }
    public final void writeShort(short v) throws IOException {
        writer.writeShort(v);
    }
    public final void writeInt(int v) throws IOException {
        writer.writeInt(v);
    }
    public final void writeByte(byte v) throws IOException {
        writer.writeByte(v);
    }
    public final void writeBoolean(boolean v) throws IOException {
        writer.writeBoolean(v);
    }

    public final void writeBytes(byte[] v) throws IOException {
        // Byte arrays carry a four-byte length. The other array writers use two bytes, so those
        // arrays round-trip only up to 65535 elements.
        writer.writeInt(v.length);
        for(int i = 0; i < v.length; i++) {
            writer.writeByte(v[i]);
        }
    }

    public final void writeInts(int[] v) throws IOException {
        writer.writeShort(v.length);
        for(int i = 0; i < v.length; i++) {
            writer.writeInt(v[i]);
        }
    }
    public final void writeStrings(String[] v) throws IOException {
        writer.writeShort(v.length);
        for(int i = 0; i < v.length; i++) {
            // Unlike writeString, elements are passed to writeUTF unchanged.
            writer.writeUTF(v[i]);
        }
    }

    public final void writeShorts(short[] v) throws IOException {
        writer.writeShort(v.length);
        for(int i = 0; i < v.length; i++) {
            writer.writeShort(v[i]);
        }
    }
    public final void writeBooleans(boolean[] v) throws IOException {
        writer.writeShort(v.length);
        for(int i = 0; i < v.length; i++) {
            writer.writeBoolean(v[i]);
        }
    }

    /**
     * A second call does nothing, and write methods called afterwards fail because writer is null.
     */
    public final void finish() {
        if(buffer != null) {
            try {
                writer.flush();
                data = buffer.toByteArray();
            } catch(Exception ex) {}
            finally {
                try {
                    writer.close();
                } catch(Exception e) {}
            }
            buffer = null;
            writer = null;
            // Writes the type back into the first two bytes of data.
            writeValue(type, data, 2);
        }
    }
    
    /**
     * Only the byte 1 reads as true.
     */
    public final boolean readBoolean() {
        return data[readPos++] == 1;
    }
    public final byte readByte() {
        return data[readPos++];
    }
    public final int readUnsignedByte() {
        return data[readPos++] & 0xff;
    }
    public final short readShort() {
        // readPos moves first, so the value comes from the two bytes just passed.
        readPos += 2;
        return (short)readValue(data, readPos - 2, 2);
    }
    public final int readUnsignedShort() {
        return readShort() & 0xffff;
    }
    public final int readInt() {
        readPos += 4;
        return (int)readValue(data, readPos - 4, 4);
    }
    public final String readString() {
        DataInputStream in = null;
        String value;
        try {
            // A set top bit in the first length byte marks raw UTF-16, with the low 15 bits as the
            // byte count. For 0x80 0x04 0x00 0x41 0x00 0x42 that is 4 bytes, two chars, giving AB,
            // and readPos moves by 6.
            if((data[readPos] & 0x80) != 0) {
                int len = (int)(readValue(data, readPos, 2)) & 0x7fff;
                readPos += 2;
                char[] chars = new char[len / 2];
                for(int i = 0; i < chars.length; i++) {
                    chars[i] = (char)(((data[readPos] & 0xff) << 8) |
                            (data[readPos + 1] & 0xff));
                    readPos += 2;
                }
                value = new String(chars);
            } else {
                in = new DataInputStream(new ByteArrayInputStream(data, readPos,data.length - readPos));
                // Otherwise a two-byte length prefix is followed by modified UTF-8. readPos skips
                // the prefix and body, while the stream decodes from the old position.
                readPos += readValue(data, readPos, 2) + 2;
                value = ByteReader.readUtf(in);
            }
        } catch(Exception e) {
            e.printStackTrace();
            value = "";
        } finally {
            try {
                in.close();
            } catch(Exception e) {}
        }
        return value;
    }

    public final boolean[] readBooleans() {
        // Array lengths are read as unsigned two-byte counts.
        int len = (int)readValue(data, readPos, 2);
        readPos += 2;
        boolean[] value = new boolean[len];
        for(int i = 0; i < len; i++) {
            value[i] = readBoolean();
        }
        return value;
    }
    public final byte[] readByteArray() {
        int len = (int)readValue(data, readPos, 4);
        readPos += 4;
        byte[] value = new byte[len];
        for(int i=0; i < len; i++) {
            value[i] = readByte();
        }
        return value;
    }
    public final short[] readShorts() {
        int len = (int)readValue(data, readPos, 2);
        readPos += 2;
        short[] value = new short[len];
        for(int i=0; i < len; i++) {
            value[i] = readShort();
        }
        return value;
    }
    public final int[] readInts() {
        int len = (int)readValue(data, readPos, 2);
        readPos += 2;
        int[] value = new int[len];
        for(int i=0; i < len; i++) {
            value[i] = readInt();
        }
        return value;
    }
    public final String[] readStrings() {
        int len = (int)readValue(data, readPos, 2);
        readPos += 2;
        String[] value = new String[len];
        for(int i=0; i < len; i++) {
            value[i] = readString();
        }
        return value;
    }
    /**
     * Big-endian unsigned value of len bytes starting at off; {0x01, 0x02} gives 258.
     */
    public static long readValue(byte[] data, int off, int len) {
        long value = 0;
        for(int i = 0; i < len; i++) {
            value = (value << 8) | (data[off + i] & 0xff);
        }
        return value;
    }
    /**
     * Stores the low len bytes of value big-endian into dst[0..len-1], always starting at index 0.
     */
    public static void writeValue(int value, byte[] dst, int len) {
        for(int i = len - 1; i >= 0; i--) {
            dst[i] = (byte)(value & 0xff);
            value >>= 8;
        }
    }
    /**
     * The search from index 7 assumes a seven-character scheme prefix before the host. With
     * viaProxy and a path present, the URL is opened with a p prefix; otherwise it is opened
     * unchanged.
     */
    public static HttpConnection openConnection(String url,boolean viaProxy) throws IOException {
        String proxy = viaProxy?"10.0.0.172:80":null;
        String targetUrl = url;
        String host = null;
        int pathStart;
        if(proxy != null && (pathStart = url.indexOf('/', 7)) >= 0) {
            targetUrl = url.substring(0, 7) + proxy + url.substring(pathStart);
            host = url.substring(7, pathStart);
        }
        return (host != null) ?
                    (HttpConnection) Connector.open("p" + url) :
                    (HttpConnection) Connector.open(targetUrl);
    }
    
}
