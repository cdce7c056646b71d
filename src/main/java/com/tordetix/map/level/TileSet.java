/*
 * Holds a sprite's frames with a group number and weight per frame, and picks frames at random by
 * weight for MapData.computeTiles. Both constructors read the trailing four bytes per frame after
 * the Sprite has been built. buildIndex groups frame indexes by group numbers 0 to 9, and
 * chooseTile maps a four-bit corner mask through maskTable to a group, falling back to another
 * group or to group 0 when a group has no frames. buildIndex must run before chooseTile.
 */
package com.tordetix.map.level;

import com.tordetix.a.resource.Sprite;
import com.tordetix.util.PseudoRandom;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class TileSet extends Sprite {
    /**
     * Per-frame group number; values outside 0 to 9 are never indexed or picked.
     */
    protected short[] tileIds;
    /**
     * Per-frame weight, read as unsigned 16-bit.
     */
    protected short[] tileWeights;
    /**
     * Frame indexes per group in ascending order, built by buildIndex; MapData sets it to null
     * after use.
     */
    public int[][] tileIndex;
    // 按邻域掩码(0-15)索引：{瓦片分组, 附加值[, 备用分组, 备用附加值]}
    protected static final int[][] maskTable = new int[][]{{-1, 0}, {5, 0}, {5, 2}, {2, 0}, {9, 0, 5, 1}, {3, 0}, {4, 2}, {1, 0}, {9, 2, 5, 3}, {4, 0}, {8, 0, 3, 2}, {1, 2}, {7, 0, 2, 1}, {6, 0, 1, 1}, {6, 2, 1, 3}, {0, 0}};

    public TileSet(byte[] data) throws IOException {
        super(data);
        int frameCount = this.getFrameCount();
        // The last frameCount*4 bytes of data hold one short group and one short weight per frame,
        // e.g. 10 frames use the final 40 bytes.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, data.length - frameCount * 4, frameCount * 4));
        this.tileIds = new short[frameCount];
        this.tileWeights = new short[frameCount];

        for(int index = 0; index < frameCount; ++index) {
            this.tileIds[index] = in.readShort();
            this.tileWeights[index] = in.readShort();
        }

    }

    public TileSet(byte[] data, byte dummy) throws IOException {
        super(data, (byte)0);
        int frameCount = this.getFrameCount();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, data.length - frameCount * 4, frameCount * 4));
        this.tileIds = new short[frameCount];
        this.tileWeights = new short[frameCount];

        for(int index = 0; index < frameCount; ++index) {
            this.tileIds[index] = in.readShort();
            this.tileWeights[index] = in.readShort();
        }

    }

    /**
     * Returns a frame index, -1 for group -1 or a group whose weights sum to 0, or -2 for a group
     * with no frames, which tells chooseTile to fall back.
     */
    private int pickTile(PseudoRandom random, int group) {
        if (group == -1) {
            return -1;
        } else if (this.tileIndex[group].length == 0) {
            return -2;
        } else {
            int total = 0;

            int index;
            for(index = 0; index < this.tileIndex[group].length; ++index) {
                total += this.tileWeights[this.tileIndex[group][index]] & 0xffff;
            }

            if (total == 0) {
                return -1;
            } else {
                // Picks by cumulative weight. Example: weights 3 and 1 with a draw of 2 give 2-3 =
                // -1, so the first tile; a draw of 3 leaves 0 and goes on to the second.
                total = random.nextInt(total);

                for(index = 0; index < this.tileIndex[group].length; ++index) {
                    total -= this.tileWeights[this.tileIndex[group][index]] & 0xffff;
                    if (total < 0) {
                        return this.tileIndex[group][index];
                    }
                }

                return -1;
            }
        }
    }

    /**
     * Returns {frame, variant}, with frame -1 when none fits. Example mask 4: group 9 with variant
     * 0; if group 9 is empty, group 5 with variant 1; if that is empty too, group 0 with variant
     * 0. A -1 from zero weights triggers no fallback.
     */
    public final int[] chooseTile(PseudoRandom random, int mask) {
        int tile = this.pickTile(random, maskTable[mask][0]);
        int[] result = new int[]{tile, maskTable[mask][1]};
        if (tile == -2 && maskTable[mask].length > 2) {
            tile = this.pickTile(random, maskTable[mask][2]);
            result = new int[]{tile, maskTable[mask][3]};
        }

        if (tile == -2) {
            result = new int[]{this.pickTile(random, 0), 0};
        }

        if (result[0] == -2) {
            result[0] = -1;
        }

        return result;
    }

    public final void buildIndex() {
        this.tileIndex = new int[10][];
        int count = this.tileIds.length;

        for(int group = 0; group < 10; ++group) {
            int[] members = new int[count];
            int found = 0;

            for(int index = 0; index < count; ++index) {
                if (this.tileIds[index] == group) {
                    members[found++] = index;
                }
            }

            this.tileIndex[group] = new int[found];
            System.arraycopy(members, 0, this.tileIndex[group], 0, found);
        }

    }
}
