/*
 * Minimap marker settings from four ints: 1 at index 0 or 1 turns on showing or blinking; indices
 * 2 and 3 are the colours.
 */
package galvafen.minimap;

public final class MapFlags {

    public boolean enabled;
    public boolean blinking;
    public int color;
    public int blinkColor;

    public MapFlags(int[] values) {
        enabled = values[0] == 1;
        blinking = values[1] == 1;
        color = values[2];
        blinkColor = values[3];
    }
}
