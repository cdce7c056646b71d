package galvafen.minimap;

/**
 * Minimap marker settings for one sprite.
 */
public final class MapFlags {

    public boolean enabled;
    public boolean visible;
    public int cellX;
    public int cellY;

    /**
     * Needs at least four ints. Index 0 is enabled and index 1 blinking, and 1 means true for
     * both.
     */
    public MapFlags(int[] coords) {
        enabled = coords[0] == 1;
        visible = coords[1] == 1;
        cellX = coords[2];
        cellY = coords[3];
    }
}
