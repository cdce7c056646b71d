/*
 * Parses one stage map from a stream and turns its coarse tile grid into packed per-cell tile
 * codes. load fills the header fields, the tileData grid (sized from the owning StageFile's sizeX
 * and sizeY) and one attribute array per GameConfig.attributeLayers, with readAttributes
 * collecting extra point lists into overlays as it goes. computeTiles then walks tileData with a
 * PseudoRandom seeded from seed, so the same map and tile sets give the same codes each time, and
 * asks each TileSet to choose frames from a four-bit corner mask. load must run before
 * computeTiles, which reads tileData, seed and primaryLayer.
 */
package com.tordetix.map.level;

import com.tordetix.cache2.GameConfig;
import com.tordetix.util.ByteReader;
import com.tordetix.util.PseudoRandom;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class MapData {
    /**
     * Map size, doubled by load in high-resolution doubleScale mode; divided by the owner's sizeX
     * and sizeY it gives the tileData grid, e.g. width 320 with sizeX 16 gives 20 columns.
     */
    public int width;
    public int height;
    /**
     * Vector of short[][] point lists; an attribute record whose first value is -1 stores its
     * list's position here in its fourth value. load sets it to null when no record adds one.
     */
    public Vector overlays;
    /**
     * One byte per grid cell, rows first; computeTiles compares each value against tile set layer
     * indexes.
     */
    public byte[][] tileData;
    /**
     * One flat array per attribute layer, four shorts per record.
     */
    public short[][] attributes;
    public int seed;
    /**
     * Layer whose tiles computeTiles places in every cell before the others; -1 skips that fill.
     */
    public int primaryLayer;
    /**
     * Flag byte from the stream; StageFile.loadMap ORs the stage mode into it from bit 4 up.
     */
    public int flags;
    public StageFile owner;
    public String label;

    public MapData(StageFile owner) {
        this.owner = owner;
    }

    /**
     * Packs layer from bit 7 up, the two-bit variant at bits 5 and 6 and tile+1 below, so a code
     * of 0 means an empty slot. Example: layer 2, tile 3, variant 1 gives 256 | 32 | 4 = 292.
     */
    private static int encodeCell(int layer, int tile, int variant) {
        return layer << 7 | variant << 5 | tile + 1;
    }

    /**
     * Reads a short count, then count records of three shorts each into a flat array with a fourth
     * slot per record. Relies on load having set overlays to a Vector first.
     */
    private short[] readAttributes(DataInputStream in) throws IOException {
        short count = in.readShort();
        short[] result = new short[count << 2];
        int index = 0;
        int offset = 0;

        while (index < result.length >> 2) {
            result[offset] = in.readShort();
            result[offset + 1] = in.readShort();
            result[offset + 2] = in.readShort();
            // Coordinates are doubled in high-resolution doubleScale mode; the cast back to short
            // wraps any product outside the short range.
            if (GameConfig.isHighResolution() && GameConfig.doubleScale) {
                result[offset + 1] = (short)(result[offset + 1] * 2);
                result[offset + 2] = (short)(result[offset + 2] * 2);
            }

            // A first value of -1 marks a record followed by a byte-counted list of three-short
            // entries; the list goes into overlays and its index into slot 3, so the first such
            // record gets 0. Other records keep 0 there.
            if (result[offset] == -1) {
                result[offset + 3] = (short)this.overlays.size();
                short[][] entries = new short[in.readByte()][4];

                for (int entry = 0; entry < entries.length; ++entry) {
                    entries[entry] = new short[4];
                    entries[entry][0] = in.readShort();
                    entries[entry][1] = in.readShort();
                    entries[entry][2] = in.readShort();
                    if (GameConfig.isHighResolution() && GameConfig.doubleScale) {
                        entries[entry][1] = (short)(entries[entry][1] * 2);
                        entries[entry][2] = (short)(entries[entry][2] * 2);
                    }
                    entries[entry][3] = 0;
                }

                this.overlays.addElement(entries);
            } else {
                result[offset + 3] = 0;
            }

            ++index;
            offset += 4;
        }

        return result;
    }

    /**
     * Reuses the attributes array across calls but clears its rows, and both branches start a
     * fresh overlays Vector, so nothing from a previous map survives.
     */
    public final void load(DataInputStream in) throws IOException {
        int index;
        if (this.attributes == null) {
            this.attributes = new short[GameConfig.attributeLayers][];
            this.overlays = new Vector();
        } else {
            for(index = 0; index < this.attributes.length; ++index) {
                this.attributes[index] = null;
            }

            this.overlays = new Vector();
        }

        this.flags = in.readByte();
        this.label = ByteReader.readUtf(in);
        this.width = in.readShort();
        this.height = in.readShort();
        if (GameConfig.isHighResolution() && GameConfig.doubleScale) {
            this.width <<= 1;
            this.height <<= 1;
        }

        // The stream must announce attributeLayers+1 sections, then the value 1; anything else
        // aborts with IllegalArgumentException.
        if (in.readByte() != GameConfig.attributeLayers + 1) {
            throw new IllegalArgumentException();
        } else if (in.readByte() != 1) {
            throw new IllegalArgumentException();
        } else {
            // seed feeds the PseudoRandom in computeTiles, and a primaryLayer of -1 makes
            // computeTiles skip the full-map fill.
            this.seed = in.readInt();
            this.primaryLayer = in.readByte();
            // Integer division drops any remainder: width 330 with sizeX 16 still gives 20
            // columns.
            this.tileData = new byte[this.height / this.owner.sizeY][this.width / this.owner.sizeX];
            index = 0;

            while (index < this.tileData.length) {
                in.readFully(this.tileData[index]);
                ++index;
            }

            index = 0;

            while (index < GameConfig.attributeLayers) {
                // Each attribute section starts with the byte 2 and one byte that is skipped
                // before its records.
                if (in.readByte() != 2) {
                    throw new IllegalArgumentException();
                }

                in.skipBytes(1);
                this.attributes[index] = this.readAttributes(in);
                ++index;
            }

            // Callers see null rather than an empty Vector when no record had a list.
            if (this.overlays.size() == 0) {
                this.overlays = null;
            }

        }
    }

    /**
     * Returns one int per grid cell holding up to three stacked tile codes; primaryLayer, unless
     * -1, must index tileSets.
     */
    public final int[][] computeTiles(TileSet[] tileSets) {
        int rows = this.tileData.length;
        int cols = this.tileData[0].length;
        int[][] cells = new int[rows][cols];
        PseudoRandom random = new PseudoRandom(this.seed);
        // The primary layer fills every cell as the fully covered mask 15, into the top slot.
        if (this.primaryLayer != -1) {
            TileSet primarySet = tileSets[this.primaryLayer];
            primarySet.buildIndex();

            for(int row = 0; row < rows; ++row) {
                for(int col = 0; col < cols; ++col) {
                    int[] picked = primarySet.chooseTile(random, 15);
                    if (picked[0] != -1) {
                        cells[row][col] = encodeCell(this.primaryLayer, picked[0], picked[1]) << 22;
                    }
                }
            }
        }

        // Other layers run in ascending order, each rebuilding and then dropping its TileSet
        // index, so later layers stack below or overwrite codes from earlier ones.
        for(int layer = 0; layer < tileSets.length; ++layer) {
            if (layer != this.primaryLayer) {
                // Padded by one cell on each side so the 3x3 stamp around edge cells stays in
                // bounds; grid cell (row, col) maps to (row+1, col+1).
                byte[][] neighbourMasks = new byte[this.tileData.length + 2][this.tileData[0].length + 2];
                // Bits 1, 2, 4 and 8 stand for the lower-right, lower-left, upper-right and
                // upper-left corners of the receiving cell, counting rows downward; each entry ORs
                // the corners that cell shares with the stamping cell, and the centre gets all
                // four.
                byte[][] maskPattern = new byte[3][3];

                for(int row = 0; row < 3; ++row) {
                    for(int col = 0; col < 3; ++col) {
                        if (row == 0) {
                            if (col == 0) {
                                maskPattern[row][col] = 1;
                            } else if (col == 2) {
                                maskPattern[row][col] = 2;
                            } else {
                                maskPattern[row][col] = 3;
                            }
                        } else if (row == 2) {
                            if (col == 0) {
                                maskPattern[row][col] = 4;
                            } else if (col == 2) {
                                maskPattern[row][col] = 8;
                            } else {
                                maskPattern[row][col] = 12;
                            }
                        } else if (col == 0) {
                            maskPattern[row][col] = 5;
                        } else if (col == 2) {
                            maskPattern[row][col] = 10;
                        } else {
                            maskPattern[row][col] = 15;
                        }
                    }
                }

                for(int row = 0; row < this.tileData.length; ++row) {
                    for(int col = 0; col < this.tileData[0].length; ++col) {
                        // A cell of this layer stamps the pattern around itself. Example: one such
                        // cell alone gives itself 15, the cell above 3, below 12, left 5, right
                        // 10, and its upper-left, upper-right, lower-left and lower-right
                        // diagonals 1, 2, 4 and 8.
                        if (this.tileData[row][col] == layer) {
                            neighbourMasks[row][col] |= maskPattern[0][0];
                            neighbourMasks[row][col + 1] |= maskPattern[0][1];
                            neighbourMasks[row][col + 2] |= maskPattern[0][2];
                            neighbourMasks[row + 1][col] |= maskPattern[1][0];
                            neighbourMasks[row + 1][col + 1] |= maskPattern[1][1];
                            neighbourMasks[row + 1][col + 2] |= maskPattern[1][2];
                            neighbourMasks[row + 2][col] |= maskPattern[2][0];
                            neighbourMasks[row + 2][col + 1] |= maskPattern[2][1];
                            neighbourMasks[row + 2][col + 2] |= maskPattern[2][2];
                        }
                    }
                }

                TileSet tileSet = tileSets[layer];
                tileSet.buildIndex();

                for(int row = 0; row < rows; ++row) {
                    for(int col = 0; col < cols; ++col) {
                        // Mask 0 maps to group -1, so cells this layer does not touch get -1 and
                        // are skipped.
                        int[] picked = tileSet.chooseTile(random, neighbourMasks[row + 1][col + 1]);
                        if (picked[0] != -1) {
                            // A fully covered cell replaces whatever codes earlier layers left
                            // there.
                            if (neighbourMasks[row + 1][col + 1] == 15) {
                                cells[row][col] = encodeCell(layer, picked[0], picked[1]) << 22;
                            } else {
                                // 每个格子最多叠放三层编码：第 22 位起、第 11 位起、第 0 位起
                                int current = cells[row][col];
                                int code = encodeCell(layer, picked[0], picked[1]);
                                // When the top and middle slots are both taken, the new code goes
                                // into the bottom slot and any earlier bottom code is lost.
                                int top = current >> 22 & 1023;
                                int cell;
                                if (top == 0) {
                                    cell = code << 22;
                                } else {
                                    int middle = current >> 11 & 2047;
                                    if (middle == 0) {
                                        cell = code << 11 | top << 22;
                                    } else {
                                        cell = code | (middle << 11 | top << 22);
                                    }
                                }

                                cells[row][col] = cell;
                            }
                        }
                    }
                }

                // Frees the index; buildIndex runs again the next time computeTiles uses this set.
                tileSet.tileIndex = null;
            }
        }

        return cells;
    }
}
