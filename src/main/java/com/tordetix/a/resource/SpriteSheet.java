/*
 * Decodes a binary sprite-sheet description into cells and parts, and paints them onto a
 * GameCanvas. A cell is a list of items, each either a sprite frame or a painter-drawn item, with
 * a transform and an offset; a part is a timed sequence of cells. Cells and parts are kept either
 * as int words laid out by bitFormat or, when GameConfig.isUnavailable(format) and
 * GameConfig.doubleScale both hold, as pre-unpacked longs with doubled offsets, so every reader of
 * cells or parts tests that same condition. load splits a container into a tilemap block, a header
 * block and Sprite blocks, builds the sheet, and then decodeCells merges the tilemap cells into
 * the existing rows. decodeCell writes shared scratch fields that paintCell and sumOffsets read at
 * once, and the duration and bounds caches exist only once every frame name has a Sprite.
 */
package com.tordetix.a.resource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import com.tordetix.cache2.GameConfig;
import com.tordetix.util.ByteReader;
import com.tordetix.util.MathUtil;
import com.tordetix.util.TextPainter;
import javax.game.ui.GameCanvas;

public final class SpriteSheet {

    /**
     * Percentage applied to offsets and frame sizes when painting. Being static, it is shared by
     * every sheet; 100 selects the unscaled draw path in paintCell.
     */
    public static int scale = 100;
    /**
     * Two-bit layout selector (0–3) taken from the top bits of the header short. It decides the
     * field widths inside cell words and whether cellExtra and partHigh exist.
     */
    private byte bitFormat;
    /**
     * Cells as longs built by unpack: sheet in bits 56–63, frame in 40–55, transform in 32–39,
     * signed 16-bit x in 16–31 and y in 0–15. Used only on the doubleScale layout.
     */
    private long[] packedCells;
    /**
     * One int word per cell, with all rows concatenated; cellStart and cellCount give each row's
     * slice.
     */
    private int[] cellBits;
    /**
     * Second 16-bit word per cell for bitFormat 2 and 3, parallel to cellBits. It carries y and,
     * in format 3, the low two bits of x.
     */
    private short[] cellExtra;
    /**
     * Index of each row's first cell in the flat cell arrays, parallel to cellCount.
     */
    private short[] cellStart;
    /**
     * Cells per row, stored as a byte and read back unsigned with & 0xFF.
     */
    private byte[] cellCount;
    /**
     * Part entries as longs: cell index at bit 48, doubled x at 32, doubled y at 16, and the
     * duration in the low four bits.
     */
    private long[] packedParts;
    /**
     * Part entry words: cell index in bits 24–31, signed 10-bit x in 14–23, signed 10-bit y in
     * 4–13, and the duration in bits 0–3.
     */
    private int[] partBits;
    /**
     * High byte of each part's cell index, present only for bitFormat 3, where it is shifted left
     * by 8 and ORed into the index.
     */
    private byte[] partHigh;
    private short[] partStart;
    private byte[] partCount;
    /**
     * Names of the Sprite slots. frames is indexed the same way, and a null slot means that name
     * is still unbound.
     */
    private String[] frameNames;
    /**
     * offsetX through transform are scratch outputs of decodeCell; each call overwrites them, so
     * they must be read before the next decodeCell.
     */
    private int offsetX;
    private int offsetY;
    private int sheetIndex;
    private int frameIndex;
    private int transform;
    /**
     * Frame index that marks a cell as painter-drawn rather than a sprite frame: 4095 fills the
     * 12-bit frame field of format 3, and 255 fills the 8-bit field of the other formats.
     */
    private int subMask;
    /**
     * Handlers for the tagged extra blocks at the end of legacy data; only blocks with a
     * recognised tag are kept.
     */
    private DataCallback[] extras;
    /**
     * Tile values taken from the first tilemap row. A tilemap cell's position in this array
     * becomes the key handed to the painter.
     */
    public byte[] palette;
    public int paletteSize;
    public boolean loaded;
    /**
     * Path given to load. GameConfig.isUnavailable(format) chooses between the int and long
     * layouts.
     */
    public String format;
    /**
     * Bounds per part, built by getOffsets; a stored entry is reused only while no painter is set.
     */
    private int[][] offsetCache = null;
    /**
     * True once every frame name has a Sprite; the caches are created at that moment.
     */
    private boolean complete;
    /**
     * Duration sum per part, where -1 means not yet computed.
     */
    private byte[] partDurationCache;
    private Sprite[] frames;
    /**
     * While set, paintCell and paintPart negate x offsets and paintCell rotates each transform.
     */
    private boolean mirrored = false;
    /**
     * Measures and draws the cells whose frame index equals subMask; when it is null, such cells
     * are skipped.
     */
    private Registry painter;
    /**
     * Set only by the sprite-taking marker constructor; mergeCells passes it to unpack so that
     * merged tilemap offsets are doubled as well.
     */
    private boolean extended = false;

    /**
     * Reads the legacy int layout and allocates empty frame slots, one per name, for setFrame to
     * fill.
     */
    public SpriteSheet(byte[] data) {
        this(data, true);
    }

    // 以 long 打包格式读取
    public SpriteSheet(byte[] data, byte marker) {
        // The marker byte only selects this overload and its value is never read. Any exception is
        // caught and ignored, leaving whatever fields were read before it.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            readPacked(in);
            initFrames();
        } catch (Exception e) {
        }
    }

    /**
     * Shared legacy reader. With readFrames false, initFrames is skipped so a caller can install
     * its own Sprite array first.
     */
    private SpriteSheet(byte[] data, boolean readFrames) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            readLegacy(in);
            if (readFrames) {
                initFrames();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The frames come from the caller, so initFrames marks the sheet complete and builds the
     * caches right away.
     */
    public SpriteSheet(Sprite[] sprites, byte[] data) {
        this(data, false);
        frames = sprites;
        initFrames();
    }

    // 以 long 打包格式读取，新增单元的偏移也按 2 倍展开
    public SpriteSheet(Sprite[] sprites, byte[] data, byte marker) {
        try {
            // extended is not read by readPacked, which always doubles offsets; it matters later,
            // when mergeCells unpacks the tilemap cells.
            extended = true;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            readPacked(in);
            frames = sprites;
            initFrames();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts one int-layout cell (word plus the second word for formats 2 and 3) into the long
     * layout, sign-extending x and y from their field width. Example for format 1 with an x byte
     * of 0xFE: 254 > 127 gives -2, scaling gives -4, and it is stored as 0xFFFC, which decodeCell
     * reads back as 65532 - 65536 = -4.
     */
    private long unpack(int word, int secondWord, boolean scales) {
        long sheet = 0L;
        long dy = 0L;
        long frame = 0L;
        long trans = 0L;
        long dx = 0L;
        switch (bitFormat) {
            case 0 -> {
                // Format 0: 3-bit sheet, 8-bit frame, 3-bit transform, and 9-bit signed x and y in
                // one word.
                sheet = (word >> 29) & 0x7L;
                frame = (word >> 21) & 0xffL;
                trans = (word >> 18) & 0x7L;
                dx = (word >> 9) & 0x1ffL;
                if (dx > 255L) {
                    dx -= 512L;
                }
                dy = word & 0x1ffL;
                if (dy > 255L) {
                    dy -= 512L;
                }
            }
            // Format 1: 5-bit sheet, 8-bit frame, 3-bit transform, and 8-bit signed x and y.
            case 1 -> {
                sheet = (word >> 27) & 0x1fL;
                frame = (word >> 19) & 0xffL;
                trans = (word >> 16) & 0x7L;
                dx = (word >> 8) & 0xffL;
                if (dx > 127L) {
                    dx -= 256L;
                }
                dy = word & 0xffL;
                if (dy > 127L) {
                    dy -= 256L;
                }
            }
            // Format 2: x fills the low 16 bits of the word and y is the whole second word.
            case 2 -> {
                sheet = (word >> 27) & 0x1fL;
                frame = (word >> 19) & 0xffL;
                trans = (word >> 16) & 0x7L;
                dx = word & 0xffffL;
                if (dx > Short.MAX_VALUE) {
                    dx -= 65536L;
                }
                dy = secondWord & 0xffffL;
                if (dy > Short.MAX_VALUE) {
                    dy -= 65536L;
                }
            }
            // Format 3: a 12-bit frame, and a 14-bit x split into the high 12 bits (low bits of
            // the word) and the low 2 bits (top of the second word).
            case 3 -> {
                sheet = (word >> 27) & 0x1fL;
                frame = (word >> 15) & 0xfffL;
                trans = (word >> 12) & 0x7L;
                dx = ((word & 0xfffL) << 2) | ((secondWord >> 14) & 0x3L);
                if (dx > 8191L) {
                    dx -= 16384L;
                }
                dy = secondWord & 0x3fffL;
                if (dy >= 8191L) {
                    dy -= 16384L;
                }
            }
        }
        // Doubling happens before packing, so doubled values must still fit in 16 signed bits.
        if (scales) {
            dx *= 2L;
            dy *= 2L;
        }
        // Masking each field stores negative offsets as 16-bit two's complement, which decodeCell
        // undoes by subtracting 65536.
        return (sheet & 0xffL) << 56 | (frame & 0xffffL) << 40 | (trans & 0xffL) << 32 | (dx & 0xffffL) << 16 | dy & 0xffffL;
    }

    // 第 0 块为新增单元数据，第 1 块为头数据，其余各块为 Sprite
    public static SpriteSheet load(String path, byte[] data) throws IOException {
        // Container layout: a UTF string and an int that are skipped, a block count, then per
        // block a UTF string, a skipped byte, a length and that many bytes.
        byte[] header = null;
        byte[] tilemap = null;

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteReader.readUtf(in);
        in.readInt();
        short sheetCount = in.readShort();

        // Blocks 0 and 1 are not sprites; a count below 2 makes this size negative and throws.
        Sprite[] sprites = new Sprite[sheetCount - 2];
        for (int i = 0; i < sheetCount; i++) {
            ByteReader.readUtf(in);
            in.readByte();
            int len = in.readInt();
            byte[] buf = new byte[len];
            in.readFully(buf);

            if (i == 0) {
                tilemap = buf;
            } else if (i == 1) {
                header = buf;
            } else if (GameConfig.isUnavailable(path)) {
                if (GameConfig.doubleScale) {
                    sprites[i - 2] = new Sprite(buf, (byte) 0);
                } else {
                    sprites[i - 2] = new Sprite(buf);
                }
            } else {
                sprites[i - 2] = new Sprite(buf);
            }
        }

        SpriteSheet result;
        if (GameConfig.isUnavailable(path)) {
            if (GameConfig.doubleScale) {
                result = new SpriteSheet(sprites, header, (byte) 0);
            } else {
                result = new SpriteSheet(sprites, header);
            }
        } else {
            result = new SpriteSheet(sprites, header);
        }
        // The tilemap is decoded last because its cells are merged into the rows that the header
        // block created.
        result.decodeCells(path, tilemap);
        return result;
    }

    // 将新单元按行归并进已有单元，并扩展每行的起点与数量
    private void mergeCells(int count, int[] newRows, int[] newCounts, int[] newWords0, int[] newWords1) {
        // Merges the new cells into each row's existing cells. A new cell is placed once the row's
        // merged position reaches its count, so with row A,B,C and one new cell N of count 1 the
        // row becomes A,N,B,C; a count beyond the row's length puts the cell at the row's end.
        // newRows must be in ascending row order.
        long[] packed = null;
        int[] bitsBuf = null;
        short[] extraBuf = null;

        // The output arrays grow by one slot per new cell; on the long layout only packedCells is
        // rebuilt.
        if (GameConfig.isUnavailable(format)) {
            if (GameConfig.doubleScale) {
                packed = new long[packedCells.length + newRows.length];
            } else {
                bitsBuf = new int[cellBits.length + newRows.length];
                if (bitFormat >= 2) {
                    extraBuf = new short[bitsBuf.length];
                }
            }
        } else {
            bitsBuf = new int[cellBits.length + newRows.length];
            if (bitFormat >= 2) {
                extraBuf = new short[bitsBuf.length];
            }
        }

        // 归并循环
        int existingIdx = 0;
        // existingIdx is the next old cell, newIdx the next new cell, rowIdx the row that
        // existingIdx belongs to, and cellOffset the new cells already placed in that row.
        int newIdx = 0;
        int rowIdx = 0;
        int cellOffset = 0;
        int targetLimit = 0;
        int existingLimit = 0;
        if (GameConfig.isUnavailable(format)) {
            if (GameConfig.doubleScale) {
                targetLimit = packed.length;
                existingLimit = packedCells.length;
            } else {
                targetLimit = bitsBuf.length;
                existingLimit = cellBits.length;
            }
        } else {
            targetLimit = bitsBuf.length;
            existingLimit = cellBits.length;
        }
        int newLimit = newRows.length;

        int i = 0;
        // i advances only when a cell is written; a row change alone goes back to the loop head
        // without writing.
        while (i < targetLimit) {
            // 1 取已有单元，0 取新单元
            int choice;
            // choice is 0 (take a new cell) when the old cells are used up or the new cell belongs
            // to an earlier row, and 1 when the new cells are used up or the new cell belongs to a
            // later row.
            if (existingIdx >= existingLimit) {
                choice = 0;
            } else if (newIdx >= newLimit) {
                choice = 1;
            } else if (newRows[newIdx] > rowIdx) {
                choice = 1;
            } else if (newRows[newIdx] < rowIdx) {
                choice = 0;
            } else if (existingIdx - cellStart[rowIdx] + cellOffset < newCounts[newIdx]) {
                choice = 1;
            } else {
                cellOffset++;
                choice = 0;
            }

            if (choice == 1) {
                // The current row has no old cells left, so move to the next row and retry the
                // same output slot.
                if (existingIdx >= cellStart[rowIdx] + cellCount[rowIdx]) {
                    rowIdx++;
                    cellOffset = 0;
                    continue;
                }
                if (GameConfig.isUnavailable(format)) {
                    if (GameConfig.doubleScale) {
                        packed[i] = packedCells[existingIdx];
                    } else {
                        bitsBuf[i] = cellBits[existingIdx];
                        if (bitFormat >= 2) {
                            extraBuf[i] = cellExtra[existingIdx];
                        }
                    }
                } else {
                    bitsBuf[i] = cellBits[existingIdx];
                    if (bitFormat >= 2) {
                        extraBuf[i] = cellExtra[existingIdx];
                    }
                }
                existingIdx++;
                if (existingIdx >= cellStart[rowIdx] + cellCount[rowIdx]) {
                    rowIdx++;
                    cellOffset = 0;
                }
            } else {
                if (GameConfig.isUnavailable(format)) {
                    if (GameConfig.doubleScale) {
                        // The second word is cast to short to match readPacked's input, and
                        // extended decides whether merged offsets are doubled.
                        packed[i] = unpack(newWords0[newIdx], (short) newWords1[newIdx], extended);
                    } else {
                        bitsBuf[i] = newWords0[newIdx];
                        if (bitFormat >= 2) {
                            extraBuf[i] = (short) newWords1[newIdx];
                        }
                    }
                } else {
                    bitsBuf[i] = newWords0[newIdx];
                    if (bitFormat >= 2) {
                        extraBuf[i] = (short) newWords1[newIdx];
                    }
                }
                newIdx++;
            }
            i++;
        }

        if (GameConfig.isUnavailable(format)) {
            if (GameConfig.doubleScale) {
                packedCells = packed;
            } else {
                cellBits = bitsBuf;
                if (bitFormat >= 2) {
                    cellExtra = extraBuf;
                }
            }
        } else {
            cellBits = bitsBuf;
            if (bitFormat >= 2) {
                cellExtra = extraBuf;
            }
        }

        // Every row is assumed to have gained exactly count cells, which holds because decodeCells
        // supplies paletteSize cells per row. Row k's start therefore moves by k * count; with
        // count 2, row 3's start moves by 6.
        for (int k = 0; k < cellStart.length; k++) {
            cellStart[k] += k * count;
            cellCount[k] += count;
        }
    }

    private void readLegacy(DataInputStream in) throws IOException {
        // Top two bits give bitFormat; the row count comes from the low bits masked with 0x2fff.
        short header = in.readShort();
        bitFormat = (byte) ((header >> 14) & 0x3);
        if (bitFormat == 3) {
            subMask = 4095;
        } else {
            subMask = 255;
        }
        cellStart = new short[header & 0x2fff];
        cellCount = new byte[cellStart.length];
        int[][] gridRows = new int[cellStart.length][];
        short[][] extraRows = null;
        if (bitFormat == 2 || bitFormat == 3) {
            extraRows = new short[cellStart.length][];
        }

        int totalCells = 0;
        // Rows are read into per-row arrays first, because the total cell count is known only
        // after every row count has been read.
        for (int i = 0; i < cellStart.length; i++) {
            cellStart[i] = (short) totalCells;
            cellCount[i] = in.readByte();
            int cnt = cellCount[i] & 0xFF;
            gridRows[i] = new int[cnt];
            if (bitFormat == 2 || bitFormat == 3) {
                extraRows[i] = new short[cnt];
            }
            for (int j = 0; j < cnt; j++) {
                gridRows[i][j] = in.readInt();
                if (bitFormat == 2 || bitFormat == 3) {
                    extraRows[i][j] = in.readShort();
                }
            }
            totalCells += cnt;
        }

        // Flattens the rows into cellBits at the starts recorded above.
        cellBits = new int[totalCells];
        for (int i = 0; i < cellStart.length; i++) {
            System.arraycopy(gridRows[i], 0, cellBits, cellStart[i], cellCount[i] & 0xFF);
        }
        if (bitFormat == 2 || bitFormat == 3) {
            cellExtra = new short[totalCells];
            for (int i = 0; i < cellStart.length; i++) {
                System.arraycopy(extraRows[i], 0, cellExtra, cellStart[i], cellCount[i] & 0xFF);
            }
        }

        // The part table follows: an unsigned part count, then for each part an unsigned entry
        // count and its entries.
        partStart = new short[in.readByte() & 0xFF];
        partCount = new byte[partStart.length];
        int[][] partRows = new int[partStart.length][];
        byte[][] highRows = null;
        if (bitFormat == 3) {
            highRows = new byte[partStart.length][];
        }

        int totalParts = 0;
        for (int i = 0; i < partStart.length; i++) {
            partStart[i] = (short) totalParts;
            partCount[i] = in.readByte();
            int cnt = partCount[i] & 0xFF;
            partRows[i] = new int[cnt];
            if (bitFormat == 3) {
                highRows[i] = new byte[cnt];
            }
            for (int j = 0; j < cnt; j++) {
                // In format 3, the high byte of the cell index comes before each entry word.
                if (bitFormat == 3) {
                    highRows[i][j] = in.readByte();
                }
                partRows[i][j] = in.readInt();
            }
            totalParts += cnt;
        }

        partBits = new int[totalParts];
        for (int i = 0; i < partStart.length; i++) {
            System.arraycopy(partRows[i], 0, partBits, partStart[i], partCount[i] & 0xFF);
        }
        if (bitFormat == 3) {
            partHigh = new byte[totalParts];
            for (int i = 0; i < partStart.length; i++) {
                System.arraycopy(highRows[i], 0, partHigh, partStart[i], partCount[i] & 0xFF);
            }
        }

        // Frame names follow as an unsigned count and UTF strings; their order fixes the frame
        // slot indexes.
        int nameCount = in.readByte() & 0xFF;
        frameNames = new String[nameCount];
        for (int i = 0; i < nameCount; i++) {
            frameNames[i] = ByteReader.readUtf(in);
        }

        int extraCount = 0;
        // The extras count is optional: data that ends here gives zero extras instead of an error.
        try {
            extraCount = in.readByte() & 0xFF;
        } catch (IOException e) {
        }

        // Each extra block has a 4-byte tag, a 16-bit unsigned length and that many bytes.
        Vector<DataCallback> extrasVec = new Vector<>();
        for (int i = 0; i < extraCount; i++) {
            char[] tag = new char[4];
            for (int j = 0; j < 4; j++) {
                tag[j] = (char) (in.readByte() & 0xFF);
            }
            String tagStr = new String(tag);
            byte[] extraData = new byte[in.readShort() & 0xFFFF];
            in.readFully(extraData);

            DataCallback callback;
            if ("EDGE".equals(tagStr)) {
                callback = new FrameSet();
            } else if ("HEAD".equals(tagStr)) {
                callback = new Header();
            } else if ("CACT".equals(tagStr)) {
                callback = new LookupTable();
            } else {
                // A block with an unknown tag is skipped; its bytes have already been consumed.
                continue;
            }
            try {
                callback.onData(extraData);
                extrasVec.addElement(callback);
            } catch (Exception e) {
                // A handler failure aborts the whole read as an IOException.
                throw new IOException(e.toString());
            }
        }
        extras = new DataCallback[extrasVec.size()];
        extrasVec.copyInto(extras);
    }

    // 编码变体：long 直接存
    private void readPacked(DataInputStream in) throws IOException {
        // Same header, rows and parts as readLegacy, but every cell and part entry is converted
        // straight into the long layout with doubled offsets, and no extras block is read.
        short header = in.readShort();
        bitFormat = (byte) ((header >> 14) & 0x3);
        if (bitFormat == 3) {
            subMask = 4095;
        } else {
            subMask = 255;
        }
        cellStart = new short[header & 0x2fff];
        cellCount = new byte[cellStart.length];
        long[][] gridRows = new long[cellStart.length][];

        int totalCells = 0;
        for (int i = 0; i < cellStart.length; i++) {
            cellStart[i] = (short) totalCells;
            cellCount[i] = in.readByte();
            int cnt = cellCount[i] & 0xFF;
            gridRows[i] = new long[cnt];

            for (int j = 0; j < cnt; j++) {
                int word0 = in.readInt();
                short word1 = 0;
                if (bitFormat == 2 || bitFormat == 3) {
                    word1 = in.readShort();
                }
                gridRows[i][j] = unpack(word0, word1, true);
            }
            totalCells += cnt;
        }

        packedCells = new long[totalCells];
        for (int i = 0; i < cellStart.length; i++) {
            System.arraycopy(gridRows[i], 0, packedCells, cellStart[i], cellCount[i] & 0xFF);
        }

        partStart = new short[in.readByte() & 0xFF];
        partCount = new byte[partStart.length];
        long[][] partRows = new long[partStart.length][];

        int totalParts = 0;
        for (int i = 0; i < partStart.length; i++) {
            partStart[i] = (short) totalParts;
            partCount[i] = in.readByte();
            int cnt = partCount[i] & 0xFF;
            partRows[i] = new long[cnt];

            for (int j = 0; j < cnt; j++) {
                byte highByte = 0;
                if (bitFormat == 3) {
                    highByte = in.readByte();
                }
                int word = in.readInt();
                // Repacks an int part entry into a long. Example: an x field of 0x3FF is 1023 >
                // 511, so it becomes -1, is doubled to -2 and is stored as 0xFFFE.
                long cell = (word >> 24) & 0xFFL;
                if (bitFormat == 3) {
                    cell = highByte << 8 | cell;
                }
                long dx = (word >> 14) & 0x3FFL;
                if (dx > 511L) {
                    dx -= 1024L;
                }
                long dy = (word >> 4) & 0x3FFL;
                if (dy > 511L) {
                    dy -= 1024L;
                }
                // The duration keeps only the low four bits, so the bits between it and y stay
                // zero and paintPart can read the low 16 bits as the duration.
                partRows[i][j] = (cell & 0xFFFFL) << 48
                        | (dx * 2L & 0xFFFFL) << 32
                        | (dy * 2L & 0xFFFFL) << 16
                        | word & 0xFL;
            }
            totalParts += cnt;
        }

        packedParts = new long[totalParts];
        for (int i = 0; i < partStart.length; i++) {
            System.arraycopy(partRows[i], 0, packedParts, partStart[i], partCount[i] & 0xFF);
        }

        int nameCount = in.readByte() & 0xFF;
        frameNames = new String[nameCount];
        for (int i = 0; i < nameCount; i++) {
            frameNames[i] = ByteReader.readUtf(in);
        }
    }

    // 读取新增单元，按 bitFormat 打包后归并进已有单元
    private void decodeCells(String path, byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The first byte packs a 6-bit palette size in its low bits and a 2-bit offset format in
        // its top bits; format 0 reads byte offsets and any other value reads short offsets.
        paletteSize = in.readByte() & 0xFF;
        int paletteFormat = (paletteSize >> 6) & 0x3;
        paletteSize &= 63;
        palette = new byte[paletteSize];
        int rowCount = in.readShort();

        // One record per palette column per row: tile byte, x, y and a repeat byte.
        int cellTotal = paletteSize * rowCount;
        int[] tmpRows = new int[cellTotal];
        int[] tmpCounts = new int[cellTotal];
        int[] tmpWords0 = new int[cellTotal];
        int[] tmpWords1 = new int[cellTotal];
        int idx = 0;

        for (int y = 0; y < rowCount; y++) {
            for (int x = 0; x < paletteSize; x++) {
                int tile = in.readByte() & 0xFF;
                int dx;
                int dy;
                if (paletteFormat == 0) {
                    dx = in.readByte();
                    dy = in.readByte();
                } else {
                    dx = in.readShort();
                    dy = in.readShort();
                }
                int repeat = in.readByte() & 0xFF;
                // Only the first row defines the palette, so tiles in later rows are found by
                // value.
                if (y == 0) {
                    palette[x] = (byte) tile;
                }
                int paletteIndex = indexOfPalette(tile);
                int word0 = 0;
                int word1 = 0;
                // Every tilemap cell gets frame index subMask, which makes it painter-drawn. The
                // palette index is split into the sheet field (low 3 bits) and the transform field
                // (next 3 bits). Example: index 13 gives sheet 5 and transform 1, and paintCell
                // rebuilds (1 << 3) | 5 = 13 as the painter key.
                switch (bitFormat) {
                    case 0 -> {
                        word0 = word0 | (dx & 0x1ff) << 9;
                        word0 = word0 | (paletteIndex & 0x7) << 29;
                        word0 = word0 | subMask << 21;
                        word0 = word0 | (paletteIndex >> 3 & 0x7) << 18;
                        word0 = word0 | (dy & 0x1ff);
                    }
                    case 1 -> {
                        word0 = word0 | (dx & 0xff) << 8;
                        word0 = word0 | (paletteIndex & 0x7) << 27;
                        word0 = word0 | subMask << 19;
                        word0 = word0 | (paletteIndex >> 3 & 0x7) << 16;
                        word0 = word0 | (dy & 0xff);
                    }
                    case 2 -> {
                        word0 = word0 | (paletteIndex & 0x7) << 27;
                        word0 = word0 | subMask << 19;
                        word0 = word0 | (paletteIndex >> 3 & 0x7) << 16;
                        word0 = word0 | (dx & 0xffff);
                        word1 = word1 | (dy & 0xffff);
                    }
                    case 3 -> {
                        word0 = word0 | (paletteIndex & 0x7) << 27;
                        word0 = word0 | subMask << 15;
                        word0 = word0 | (paletteIndex >> 3 & 0x7) << 12;
                        word0 = word0 | (dx & 0x3fff) >> 2;
                        word1 = word1 | (dx & 0x3) << 14;
                        word1 = word1 | (dy & 0x3fff);
                    }
                }
                tmpRows[idx] = y;
                // repeat becomes the merged position inside the row at which mergeCells inserts
                // the cell.
                tmpCounts[idx] = repeat;
                tmpWords0[idx] = word0;
                tmpWords1[idx] = word1;
                idx++;
            }
        }

        // format is set before the merge: mergeCells, decodeCell, paintPart, getPartDuration and
        // getOffsets choose their layout by testing it, as load did with the same path.
        this.format = path;
        mergeCells(paletteSize, tmpRows, tmpCounts, tmpWords0, tmpWords1);
        loaded = true;
    }

    private void initCaches() {
        // Guarded by the null check, so the caches are built once even though initFrames and
        // setFrame can both reach this.
        if (partDurationCache == null) {
            int partCount = partStart.length;
            offsetCache = new int[partCount][];
            partDurationCache = new byte[partCount];
            for (int i = 0; i < partCount; i++) {
                partDurationCache[i] = -1;
            }
        }
    }

    /**
     * A sheet without supplied frames starts incomplete with one empty slot per name; supplied
     * frames are taken as complete.
     */
    private void initFrames() {
        if (frames == null) {
            frames = new Sprite[frameNames.length];
        } else {
            complete = true;
        }
        if (complete) {
            initCaches();
        }
    }

    /**
     * Returns a new rectangle covering every item of one cell, in the same four-int form that
     * MathUtil.unionRectArray combines. It relies on the decodeCell scratch fields, and painter
     * items count only when a painter is set.
     */
    private int[] sumOffsets(int cellIdx) {
        int cellStart = this.cellStart[cellIdx];
        int cellCount = this.cellCount[cellIdx] & 0xFF;
        int[] bounds = new int[] {0, 0, 0, 0};
        int[] frameRect = new int[4];

        for (int i = cellStart; i < cellStart + cellCount; i++) {
            decodeCell(i);
            if (frameIndex == subMask) {
                if (painter != null) {
                    int key = (transform << 3) | sheetIndex;
                    frameRect[0] = 0;
                    frameRect[1] = 0;
                    frameRect[2] = 0;
                    frameRect[3] = 0;
                    // The painter fills the item's rectangle from the cell index and its key, and
                    // the item offset is added afterwards.
                    painter.applyColors(cellIdx, key, frameRect);
                    frameRect[0] += offsetX;
                    frameRect[1] += offsetY;
                    MathUtil.unionRectArray(bounds, frameRect);
                }
            } else {
                int frameW = frames[sheetIndex].getFrameWidth(frameIndex);
                int frameH = frames[sheetIndex].getFrameHeight(frameIndex);
                // Together with the stores below, this swap keeps width and height as they are for
                // transforms 0–3 and exchanges them for 4–7.
                if (transform < 4) {
                    int tmp = frameW;
                    frameW = frameH;
                    frameH = tmp;
                }
                frameRect[0] = offsetX;
                frameRect[1] = offsetY;
                frameRect[2] = frameH;
                frameRect[3] = frameW;
                MathUtil.unionRectArray(bounds, frameRect);
            }
        }
        return bounds;
    }

    // 解出单元的图集、帧、变换与偏移
    private void decodeCell(int index) {
        // Fills the scratch fields for one flat cell index. The long layout is read at fixed
        // positions, while the int layouts use the same field widths as unpack, with x and y
        // sign-extended.
        if (GameConfig.isUnavailable(format)) {
            if (GameConfig.doubleScale) {
                long packed = packedCells[index];
                sheetIndex = (int) ((packed >> 56) & 0xffL);
                frameIndex = (int) ((packed >> 40) & 0xffffL);
                transform = (int) ((packed >> 32) & 0xffL);
                offsetX = (int) (packed >> 16) & 0xffff;
                if (offsetX > Short.MAX_VALUE) {
                    offsetX -= 65536;
                }
                offsetY = (int) (packed & 0xffffL);
                if (offsetY > Short.MAX_VALUE) {
                    offsetY -= 65536;
                }
            } else {
                int entry = cellBits[index];
                switch (bitFormat) {
                    case 0 -> {
                        sheetIndex = entry >> 29 & 7;
                        frameIndex = entry >> 21 & 0xff;
                        transform = entry >> 18 & 7;
                        offsetX = entry >> 9 & 0x1ff;
                        if (offsetX > 255) {
                            offsetX -= 512;
                        }
                        offsetY = entry & 0x1ff;
                        if (offsetY > 255) {
                            offsetY -= 512;
                        }
                    }
                    case 1 -> {
                        sheetIndex = entry >> 27 & 0x1f;
                        frameIndex = entry >> 19 & 0xff;
                        transform = entry >> 16 & 7;
                        offsetX = entry >> 8 & 0xff;
                        if (offsetX > 127) {
                            offsetX -= 256;
                        }
                        offsetY = entry & 0xff;
                        if (offsetY > 127) {
                            offsetY -= 256;
                        }
                    }
                    case 2 -> {
                        int secondWord = cellExtra[index] & 0xffff;
                        sheetIndex = entry >> 27 & 0x1f;
                        frameIndex = entry >> 19 & 0xff;
                        transform = entry >> 16 & 7;
                        offsetX = entry & 0xffff;
                        if (offsetX > Short.MAX_VALUE) {
                            offsetX -= 65536;
                        }
                        offsetY = secondWord;
                        if (offsetY > Short.MAX_VALUE) {
                            offsetY -= 65536;
                        }
                    }
                    case 3 -> {
                        int secondWord = cellExtra[index] & 0xffff;
                        sheetIndex = entry >> 27 & 0x1f;
                        frameIndex = entry >> 15 & 0xfff;
                        transform = entry >> 12 & 7;
                        offsetX = (entry & 0xfff) << 2 | (secondWord >> 14 & 0x3);
                        if (offsetX > 8191) {
                            offsetX -= 16384;
                        }
                        offsetY = secondWord & 0x3fff;
                        if (offsetY >= 8191) {
                            offsetY -= 16384;
                        }
                    }
                }
            }
        } else {
            int entry = cellBits[index];
            switch (bitFormat) {
                case 0 -> {
                    sheetIndex = entry >> 29 & 7;
                    frameIndex = entry >> 21 & 0xff;
                    transform = entry >> 18 & 7;
                    offsetX = entry >> 9 & 0x1ff;
                    if (offsetX > 255) {
                        offsetX -= 512;
                    }
                    offsetY = entry & 0x1ff;
                    if (offsetY > 255) {
                        offsetY -= 512;
                    }
                }
                case 1 -> {
                    sheetIndex = entry >> 27 & 0x1f;
                    frameIndex = entry >> 19 & 0xff;
                    transform = entry >> 16 & 7;
                    offsetX = entry >> 8 & 0xff;
                    if (offsetX > 127) {
                        offsetX -= 256;
                    }
                    offsetY = entry & 0xff;
                    if (offsetY > 127) {
                        offsetY -= 256;
                    }
                }
                case 2 -> {
                    int secondWord = cellExtra[index] & 0xffff;
                    sheetIndex = entry >> 27 & 0x1f;
                    frameIndex = entry >> 19 & 0xff;
                    transform = entry >> 16 & 7;
                    offsetX = entry & 0xffff;
                    if (offsetX > Short.MAX_VALUE) {
                        offsetX -= 65536;
                    }
                    offsetY = secondWord;
                    if (offsetY > Short.MAX_VALUE) {
                        offsetY -= 65536;
                    }
                }
                case 3 -> {
                    int secondWord = cellExtra[index] & 0xffff;
                    sheetIndex = entry >> 27 & 0x1f;
                    frameIndex = entry >> 15 & 0xfff;
                    transform = entry >> 12 & 7;
                    offsetX = (entry & 0xfff) << 2 | (secondWord >> 14 & 0x3);
                    if (offsetX > 8191) {
                        offsetX -= 16384;
                    }
                    offsetY = secondWord & 0x3fff;
                    if (offsetY >= 8191) {
                        offsetY -= 16384;
                    }
                }
            }
        }
    }

    /**
     * No bounds or null check: an unbound slot returns null.
     */
    public final Sprite getFrame(int index) {
        return frames[index];
    }

    /**
     * Once a painter is set, getOffsets recomputes bounds on every call.
     */
    public final void setPainter(Registry registry) {
        painter = registry;
    }

    public final void setFrame(String name, Sprite sprite) {
        // Binds the sprite to every unbound slot with this name, so duplicate names all get it.
        // The sheet becomes complete only if no other unbound slot is left.
        complete = true;
        for (int i = 0; i < frameNames.length; i++) {
            if (frames[i] == null) {
                if (name.equals(frameNames[i])) {
                    frames[i] = sprite;
                } else {
                    complete = false;
                }
            }
        }
        if (complete) {
            initCaches();
        }
    }

    public final void paintCell(GameCanvas canvas, int index, int x, int y) {
        // Paints the cell's items in stored order, so later items draw over earlier ones.
        short start = cellStart[index];
        short count = cellCount[index];
        for (int i = start; i < start + (count & 0xFF); i++) {
            decodeCell(i);
            // The transform before mirroring is kept for the painter key, which must still match
            // the palette index.
            int dir = transform;
            if (mirrored) {
                // Changing the scratch fields here does not build up across items, because
                // decodeCell rewrites them on the next pass.
                offsetX = -offsetX;
                transform = TextPainter.rotateOrientation(transform);
            }
            if (frameIndex == subMask) {
                if (painter != null) {
                    int key = (dir << 3) | sheetIndex;
                    painter.draw(canvas, index, key, x + offsetX * scale / 100, y + offsetY * scale / 100, mirrored);
                }
            } else if (scale == 100) {
                frames[sheetIndex].draw(canvas, frameIndex, x + offsetX, y + offsetY, transform, mirrored);
            } else {
                int frameW = frames[sheetIndex].getFrameWidth(frameIndex);
                int frameH = frames[sheetIndex].getFrameHeight(frameIndex);
                // Same swap as sumOffsets: the drawn size is exchanged for transforms 4–7.
                if (transform < 4) {
                    int tmp = frameW;
                    frameW = frameH;
                    frameH = tmp;
                }
                int scaledW = frameH * scale / 100;
                int scaledH = frameW * scale / 100;
                int anchor = mirrored ? 24 : 20;
                frames[sheetIndex].draw(canvas, frameIndex,
                        x + offsetX * scale / 100, y + offsetY * scale / 100,
                        scaledW, scaledH, transform, anchor);
            }
        }
    }

    // 按时间找到部件当前所在的单元并绘制
    public final void paintPart(GameCanvas canvas, int index, int time, int x, int y) {
        // Finds the entry whose time window holds time and paints its cell at the part offset.
        // Example: with durations 3 and 2, time 4 falls in [3, 5) and selects the second entry. A
        // negative time, a time past the total, or a zero-duration entry selects nothing.
        int start = partStart[index];
        int count = partCount[index] & 0xFF;
        int partTotal = 0;

        if (GameConfig.isUnavailable(format)) {
            if (GameConfig.doubleScale) {
                for (int i = start; i < start + count; i++) {
                    long packed = packedParts[i];
                    int duration = (int) (packed & 0xffffL);
                    if (time >= partTotal && time < partTotal + duration) {
                        int cellIdx = (int) (packed >> 48 & 0xffffL);
                        int px = (int) (packed >> 32 & 0xffffL);
                        if (px > 32767) {
                            px -= 65536;
                        }
                        int py = (int) (packed >> 16 & 0xffffL);
                        if (py > 32767) {
                            py -= 65536;
                        }
                        if (scale != 100) {
                            px = px * scale / 100;
                            py = py * scale / 100;
                        }
                        // Mirroring flips only the part's x offset here; paintCell mirrors the
                        // cell's own items.
                        paintCell(canvas, cellIdx, (mirrored ? -px : px) + x, py + y);
                        break;
                    }
                    partTotal += duration;
                }
            } else {
                for (int i = start; i < start + count; i++) {
                    int entry = partBits[i];
                    int duration = entry & 15;
                    if (time >= partTotal && time < partTotal + duration) {
                        int cellIndex = entry >> 24 & 0xff;
                        if (bitFormat == 3) {
                            cellIndex |= partHigh[i] << 8;
                        }
                        int dx = entry >> 14 & 0x3ff;
                        if (dx > 511) {
                            dx -= 1024;
                        }
                        int dy = entry >> 4 & 0x3ff;
                        if (dy > 511) {
                            dy -= 1024;
                        }
                        if (scale != 100) {
                            dx = dx * scale / 100;
                            dy = dy * scale / 100;
                        }
                        paintCell(canvas, cellIndex, (mirrored ? -dx : dx) + x, dy + y);
                        break;
                    }
                    partTotal += duration;
                }
            }
        } else {
            for (int i = start; i < start + count; i++) {
                int entry = partBits[i];
                int duration = entry & 15;
                if (time >= partTotal && time < partTotal + duration) {
                    int cellIndex = entry >> 24 & 0xff;
                    if (bitFormat == 3) {
                        cellIndex |= partHigh[i] << 8;
                    }
                    int dx = entry >> 14 & 0x3ff;
                    if (dx > 511) {
                        dx -= 1024;
                    }
                    int dy = entry >> 4 & 0x3ff;
                    if (dy > 511) {
                        dy -= 1024;
                    }
                    if (scale != 100) {
                        dx = dx * scale / 100;
                        dy = dy * scale / 100;
                    }
                    paintCell(canvas, cellIndex, (mirrored ? -dx : dx) + x, dy + y);
                    break;
                }
                partTotal += duration;
            }
        }
    }

    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public final int[] fillOffsets(int[] out, int index) {
        // Copies the four values so the caller's array does not share the cached rectangle; out
        // needs at least four slots.
        System.arraycopy(getOffsets(index), 0, out, 0, 4);
        return out;
    }

    public final String[] getUnboundNames() {
        // Lists the names whose slots are still null, in slot order; duplicate names can appear
        // more than once.
        Vector<String> names = new Vector<>();
        for (int i = 0; i < frameNames.length; i++) {
            if (frames[i] == null) {
                names.addElement(frameNames[i]);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    // 部件各单元时长之和，结果缓存
    public final int getPartDuration(int index) {
        // Needs the caches, which exist only after the sheet is complete. The result sums the
        // 4-bit durations of the part's entries.
        byte duration = partDurationCache[index];
        if (duration == -1) {
            duration = 0;
            short start = partStart[index];
            byte count = partCount[index];
            for (int i = start; i < start + (count & 0xFF); i++) {
                if (GameConfig.isUnavailable(format)) {
                    if (GameConfig.doubleScale) {
                        duration = (byte) (duration + (packedParts[i] & 0xfL));
                    } else {
                        duration += partBits[i] & 0xf;
                    }
                } else {
                    duration += partBits[i] & 0xf;
                }
            }
            partDurationCache[index] = duration;
        }
        return duration;
    }

    public final String[] getFrameNames() {
        return frameNames;
    }

    public final int getPartCount(int index) {
        return partCount[index];
    }

    public final boolean isComplete() {
        return complete;
    }

    public final int getPartTotal() {
        // Number of parts, which is also the valid index range for part methods.
        return partStart.length;
    }

    // 部件所有单元的包围矩形；无 painter 时缓存
    public final int[] getOffsets(int index) {
        // Needs the caches. The stored array is returned as it is, so callers that change it
        // should use fillOffsets instead.
        int[] rect;
        if (offsetCache[index] == null || painter != null) {
            int start = partStart[index];
            int count = partCount[index] & 0xFF;
            rect = new int[] {0, 0, 0, 0};
            int[] partRect;

            if (GameConfig.isUnavailable(format)) {
                if (GameConfig.doubleScale) {
                    for (int i = start; i < start + count; i++) {
                        long packed = packedParts[i];
                        int cellIdx = (int) (packed >> 48 & 0xffffL);
                        partRect = sumOffsets(cellIdx);
                        int offX = (int) (packed >> 32 & 0xffffL);
                        if (offX > 32767) {
                            offX -= 65536;
                        }
                        int offY = (int) (packed >> 16 & 0xffffL);
                        if (offY > 32767) {
                            offY -= 65536;
                        }
                        // The part offset shifts only the cell rectangle's first two values and
                        // leaves its size alone; the offset is not scaled.
                        partRect[0] = offX + partRect[0];
                        partRect[1] = offY + partRect[1];
                        MathUtil.unionRectArray(rect, partRect);
                    }
                } else {
                    for (int i = start; i < start + count; i++) {
                        int entry = partBits[i];
                        int cellIndex = entry >> 24 & 0xff;
                        if (bitFormat == 3) {
                            cellIndex |= partHigh[i] << 8;
                        }
                        partRect = sumOffsets(cellIndex);
                        int offX = entry >> 14 & 0x3ff;
                        if (offX > 511) {
                            offX -= 1024;
                        }
                        int offY = entry >> 4 & 0x3ff;
                        if (offY > 511) {
                            offY -= 1024;
                        }
                        partRect[0] = offX + partRect[0];
                        partRect[1] = offY + partRect[1];
                        MathUtil.unionRectArray(rect, partRect);
                    }
                }
            } else {
                for (int i = start; i < start + count; i++) {
                    int entry = partBits[i];
                    int cellIndex = entry >> 24 & 0xff;
                    if (bitFormat == 3) {
                        cellIndex |= partHigh[i] << 8;
                    }
                    partRect = sumOffsets(cellIndex);
                    int offX = entry >> 14 & 0x3ff;
                    if (offX > 511) {
                        offX -= 1024;
                    }
                    int offY = entry >> 4 & 0x3ff;
                    if (offY > 511) {
                        offY -= 1024;
                    }
                    partRect[0] = offX + partRect[0];
                    partRect[1] = offY + partRect[1];
                    MathUtil.unionRectArray(rect, partRect);
                }
            }
            offsetCache[index] = rect;
        } else {
            rect = offsetCache[index];
        }
        return rect;
    }

    public final int indexOfPalette(int target) {
        // Linear search returning the first matching palette position, or -1 if the tile is
        // absent.
        for (int i = 0; i < paletteSize; i++) {
            if (palette[i] == target) {
                return i;
            }
        }
        return -1;
    }
}
