/*
 * Loads a stage archive and the resources built from it. The constructor parses the archive
 * entries through ResourceArchive, reads the 0.stg header and builds one SpriteSheet from the
 * nested npc.anp archive. loadMap then decodes numbered maps whose MapData divides its size by
 * this header's sizeX and sizeY, and getLayers lazily builds the TileSet layers that
 * MapData.computeTiles consumes. replaceResource and replaceSprite swap stored bytes or frames
 * after loading.
 */
package com.tordetix.map.level;

import com.tordetix.cache2.GameConfig;
import com.tordetix.a.resource.Sprite;
import com.tordetix.a.resource.SpriteSheet;
import com.tordetix.util.ByteReader;
import com.tordetix.util.Compression;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class StageFile extends ResourceArchive {
    public int sizeX;
    public int sizeY;
    /**
     * Unsigned 16-bit stage mode; loadMap shifts it into each map's flags.
     */
    public int mode;
    public int originX;
    public int originY;
    private Hashtable tables = new Hashtable();
    /**
     * Maps a key to a spriteSets index for replaceSprite.
     */
    private Hashtable layerIndexes = new Hashtable();
    public String title;
    private SpriteSheet[] spriteSets;
    private TileSet[] layers;

    public StageFile(byte[] data) throws IOException {
        super(data);
        // 0.stg must be a byte[] entry. Under high-resolution doubleScale its four position and
        // size shorts are doubled and cast back, so products past the short range wrap.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])this.lookup("0.stg")));
        this.originX = in.readShort();
        this.originY = in.readShort();
        this.sizeX = in.readShort();
        this.sizeY = in.readShort();
        if (GameConfig.isHighResolution() && GameConfig.doubleScale) {
            this.originX = (short)(this.originX * 2);
            this.originY = (short)(this.originY * 2);
            this.sizeX = (short)(this.sizeX * 2);
            this.sizeY = (short)(this.sizeY * 2);
        }

        this.mode = in.readShort() & 0xffff;
        this.title = ByteReader.readUtf(in);
        ResourceArchive npcArchive = new ResourceArchive((byte[])this.lookup("npc.anp"));
        int entryCount = npcArchive.entries.size();
        // One sprite per nested entry except one, named from 0.pip upward; 0.ctn is read
        // separately. Example: five entries give sprites 0.pip to 3.pip.
        Sprite[] sprites = new Sprite[entryCount - 1];

        for(int index = 0; index < entryCount - 1; ++index) {
            // The (byte)0 constructor overload is used only in high-resolution doubleScale mode,
            // here and for the sheet below.
            if (GameConfig.isHighResolution()) {
                if (GameConfig.doubleScale) {
                    sprites[index] = new Sprite((byte[])npcArchive.lookup(index + ".pip"), (byte)0);
                } else {
                    sprites[index] = new Sprite((byte[])npcArchive.lookup(index + ".pip"));
                }
            } else {
                sprites[index] = new Sprite((byte[])npcArchive.lookup(index + ".pip"));
            }

            // With GL rendering each sprite also registers under the map group by its archive
            // name.
            if (javax.game.ui.GameView.useGL) {
                sprites[index].initRenderer("map", index + ".pip");
            }
        }

        if (GameConfig.isHighResolution()) {
            if (GameConfig.doubleScale) {
                this.spriteSets = new SpriteSheet[]{new SpriteSheet(sprites, Compression.decompress((byte[])npcArchive.lookup("0.ctn")), (byte)0)};
            } else {
                this.spriteSets = new SpriteSheet[]{new SpriteSheet(sprites, Compression.decompress((byte[])npcArchive.lookup("0.ctn")))};
            }
        } else {
            this.spriteSets = new SpriteSheet[]{new SpriteSheet(sprites, Compression.decompress((byte[])npcArchive.lookup("0.ctn")))};
        }
    }

    /**
     * Decompresses data and splits its start into count chunks of size bytes; too little data
     * makes readFully throw EOFException, and bytes past count*size are ignored.
     */
    public static byte[][] readChunks(byte[] data, int count, int size) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Compression.decompress(data)));
        byte[][] chunks = new byte[count][];

        for(int index = 0; index < count; ++index) {
            chunks[index] = new byte[size];
            in.readFully(chunks[index]);
        }

        return chunks;
    }

    /**
     * Map mapId is stored compressed under the name mapId.m. Example: mode 3 and a flag byte of 5
     * give flags 5 | 48 = 53.
     */
    public final MapData loadMap(int mapId) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Compression.decompress((byte[])this.lookup(mapId + ".m"))));
        MapData map = new MapData(this);
        map.load(in);
        map.flags |= this.mode << 4;
        return map;
    }

    /**
     * Does nothing for a key not in layerIndexes; otherwise replaces the named frame in the mapped
     * sprite sheet, using the (byte)0 Sprite overload only when GameConfig.isUnavailable(null)
     * holds and doubleScale is set.
     */
    public final void replaceSprite(Integer key, String name, byte[] data) throws IOException {
        if (this.layerIndexes.containsKey(key)) {
            int setIndex = (Integer)this.layerIndexes.get(key);
            Sprite sprite;
            if (GameConfig.isUnavailable(null)) {
                if (GameConfig.doubleScale) {
                    sprite = new Sprite(data, (byte)0);
                } else {
                    sprite = new Sprite(data);
                }
            } else {
                sprite = new Sprite(data);
            }

            this.spriteSets[setIndex].setFrame(name, sprite);
        }
    }

    /**
     * Stores data under every entry whose name equals key or whose stored value equals it, so all
     * names sharing one Integer reference get the same bytes; with no match nothing changes.
     */
    public final void replaceResource(Integer key, byte[] data) {
        Enumeration keys = this.entries.keys();

        while(true) {
            while(true) {
                Object entryKey;
                do {
                    if (!keys.hasMoreElements()) {
                        return;
                    }

                    entryKey = keys.nextElement();
                } while(!key.equals(this.entries.get(entryKey)) && !key.equals(entryKey));

                this.entries.put(entryKey, data);
            }
        }
    }

    /**
     * Built on first call and cached; layerCount comes from the .ldf names counted by
     * ResourceArchive, looked up here as l0.ldf, l1.ldf and so on. The (byte)0 overload is chosen
     * per file when GameConfig.isUnavailable for that name holds and doubleScale is set.
     */
    public final TileSet[] getLayers() throws IOException {
        if (this.layers == null) {
            this.layers = new TileSet[this.layerCount];

            for(int index = 0; index < this.layers.length; ++index) {
                TileSet tileSet;
                if (GameConfig.isUnavailable("l" + index + ".ldf")) {
                    if (GameConfig.doubleScale) {
                        tileSet = new TileSet((byte[])this.lookup("l" + index + ".ldf"), (byte)0);
                    } else {
                        tileSet = new TileSet((byte[])this.lookup("l" + index + ".ldf"));
                    }
                } else {
                    tileSet = new TileSet((byte[])this.lookup("l" + index + ".ldf"));
                }

                this.layers[index] = tileSet;
                if (javax.game.ui.GameView.useGL) {
                    this.layers[index].initRenderer("map", "l" + index + ".ldf");
                }
            }
        }

        return this.layers;
    }

    public final SpriteSheet[] getSpriteSets() {
        return this.spriteSets;
    }
}
