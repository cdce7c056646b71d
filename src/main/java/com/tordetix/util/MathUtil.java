/*
 * Integer-only helpers: whole-degree sine and cosine read from a quarter-wave table scaled by
 * 10000, a bitwise square root behind distance, four-way direction and table lookups, rectangle
 * union and hit tests on x, y, width and height values, and big-endian byte readers. randomInRange
 * draws from the shared clock-seeded generator held in random.
 */
package com.tordetix.util;

public class MathUtil {
    /**
     * Seeded once from the clock when the class loads, so sequences differ between runs.
     */
    public static PseudoRandom random = new PseudoRandom(System.currentTimeMillis());
    // sine of 0..90 degrees, scaled by 10000
    public static final int[] sineTable = new int[]{0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000};

    // divides by ten, rounding up when the last digit is 5 or more
    public static int roundToTen(int value) {
        // Division and remainder truncate toward zero, so 47 gives 5, 44 gives 4, and -17 gives -1
        // because its remainder is -7.
        int tens = value / 10;
        return value % 10 >= 5 ? tens + 1 : tens;
    }

    // sine of an angle in degrees, scaled by 10000
    public static int sin(int degrees) {
        if (degrees < 0) {
            // Adds whole turns to a negative angle so it becomes non-negative, for example -30
            // becomes 330.
            degrees += (-degrees / 360 + 1) * 360;
        }
        degrees %= 360;
        // The other quadrants mirror or negate the 0..90 table: 150 reads entry 30, and 200 reads
        // entry 20 negated.
        if (degrees >= 0 && degrees <= 90) {
            return sineTable[degrees];
        }
        if (degrees > 90 && degrees <= 180) {
            return sineTable[180 - degrees];
        }
        if (degrees > 180 && degrees <= 270) {
            return -sineTable[degrees - 180];
        }
        if (degrees > 270 && degrees < 360) {
            return -sineTable[360 - degrees];
        }
        return 0;
    }

    /**
     * Takes the sine of the complementary angle, so cos(0) reads sin(90), which is 10000.
     */
    public static int cos(int degrees) {
        return MathUtil.sin(90 - degrees);
    }

    /**
     * The result runs from min up to but excluding max, so min 3 and max 7 give 3..6; when max is
     * not above min, min is returned.
     */
    public static int randomInRange(int min, int max) {
        if (max > min) {
            return min + Math.abs(random.nextInt()) % (max - min);
        }
        return min;
    }

    /**
     * The index is step parity * 2 + direction * 4 + axis, so each direction owns four consecutive
     * entries, two for each step parity.
     */
    public static int lookupIndexed(byte axis, int direction, int step) {
        return Directions.neighborOffsets[((step &= 1) << 1) + (direction << 2) + axis];
    }

    public static int lookupScaled(byte axis, int direction, int scale) {
        return Directions.dirDy[axis + (direction << 1)] * scale;
    }

    /**
     * The larger axis wins and ties go horizontal: 1 or 2 for x rising or falling, 0 or 3 for y;
     * (0,0) to (3,-3) is a tie and gives 1.
     */
    public static int directionOf(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (Math.abs(dx) - Math.abs(dy) >= 0) {
            return dx >= 0 ? 1 : 2;
        }
        return dy >= 0 ? 0 : 3;
    }

    /**
     * The integer square root rounds down, giving 5 for (0,0) to (3,4) and 1 for (0,0) to (1,1).
     */
    public static int distance(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        return (int)MathUtil.sqrt(dx * dx + dy * dy);
    }

    // integer square root
    public static long sqrt(long value) {
        // Each round bit drops two places and fixes one result bit, subtracting root + bit when
        // the remainder allows; sqrt(10) returns 3, and a negative value returns 0.
        long root = 0;
        long bit = 4611686018427387904L;
        while (bit > 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    // grows the rectangle stored at rect[offset..offset+3] to include the given one
    public static void unionRect(int[] rect, int offset, int x, int y, int width, int height) {
        // A zero width marks a rectangle as empty, for the incoming one here and for the stored
        // one on the next test; a zero height does not.
        if (width == 0) {
            return;
        }
        if (rect[offset + 2] == 0) {
            rect[offset] = x;
            rect[offset + 1] = y;
            // Advancing offset by two makes offset + 1 on the next line address the height slot.
            rect[offset += 2] = width;
            rect[offset + 1] = height;
        } else {
            // The old left and top are kept because the far edges are computed from them after the
            // first two slots are overwritten; (0,0,10,10) grown by (5,5,10,10) becomes
            // (0,0,15,15).
            int oldX = rect[offset];
            int oldY = rect[offset + 1];
            int edge = oldX < x ? oldX : x;
            rect[offset] = edge;
            edge = oldY < y ? oldY : y;
            rect[offset + 1] = edge;
            edge = rect[offset + 2] + oldX > x + width ? rect[offset + 2] + oldX : x + width;
            rect[offset + 2] = edge - rect[offset];
            edge = rect[offset + 3] + oldY > y + height ? rect[offset + 3] + oldY : y + height;
            rect[offset + 3] = edge - rect[offset + 1];
        }
    }

    public static void unionRectArray(int[] rect, int[] other) {
        if (other[2] == 0) {
            return;
        }
        if (rect[2] == 0) {
            rect[0] = other[0];
            rect[1] = other[1];
            rect[2] = other[2];
            rect[3] = other[3];
        } else {
            int oldX = rect[0];
            int oldY = rect[1];
            int edge = oldX < other[0] ? oldX : other[0];
            rect[0] = edge;
            edge = oldY < other[1] ? oldY : other[1];
            rect[1] = edge;
            edge = rect[2] + oldX > other[0] + other[2] ? rect[2] + oldX : other[0] + other[2];
            rect[2] = edge - rect[0];
            edge = rect[3] + oldY > other[1] + other[3] ? rect[3] + oldY : other[1] + other[3];
            rect[3] = edge - rect[1];
        }
    }

    /**
     * Both edges are inclusive, so a point lying on x + width still counts as inside.
     */
    public static boolean containsPoint(int x, int y, int width, int height, int pointX, int pointY) {
        return x <= pointX && x + width >= pointX && y <= pointY && y + height >= pointY;
    }

    /**
     * The comparisons are strict, so rectangles that only share an edge, like (0,0,10,10) and
     * (10,0,5,5), do not overlap.
     */
    public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return x1 + width1 > x2 && x1 < x2 + width2 && y1 + height1 > y2 && y1 < y2 + height2;
    }

    /**
     * Reads big-endian, with the first byte as the high byte; masking with 0xFF stops each byte
     * from sign-extending.
     */
    public static short readShort(byte[] data, int offset) {
        return (short)((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    public static int readInt(byte[] data, int offset) {
        int high = (data[offset] & 0xFF) << 24;
        int low = (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
        return high | low;
    }
}
