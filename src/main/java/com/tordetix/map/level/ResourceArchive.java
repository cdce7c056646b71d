/*
 * Parses a flat archive into a Hashtable of named entries: after a string and an int that are read
 * and discarded, a short count is followed by each entry's name and either an int reference (flag
 * byte 1) or a length-prefixed byte block.
 */
package com.tordetix.map.level;

import com.tordetix.util.ByteReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ResourceArchive {
    protected Hashtable entries;
    public int layerCount;

    public ResourceArchive(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteReader.readUtf(in);
        in.readInt();
        short count = in.readShort();
        this.entries = new Hashtable();

        for(int index = 0; index < count; ++index) {
            String name = ByteReader.readUtf(in);
            // Counts names ending in .ldf, duplicates included, for StageFile's layer count.
            if (name.endsWith(".ldf")) {
                ++this.layerCount;
            }

            if (in.readByte() == 1) {
                Integer reference = new Integer(in.readInt());
                this.entries.put(name, reference);
            } else {
                int length = in.readInt();
                // A negative length or one past the bytes left throws IOException.
                if (length < 0 || length > in.available()) {
                    throw new IOException();
                }

                byte[] content = new byte[length];
                in.readFully(content);
                this.entries.put(name, content);
            }
        }

    }

    /**
     * Returns the stored Integer or byte[], or null for an unknown name.
     */
    public final Object lookup(Object key) {
        return this.entries.get(key);
    }
}
