/*
 * Holds one process-wide switch, highColor, which reads false until set; the private constructor
 * keeps the class from being instantiated.
 */
package javax.game.ui;

/**
 * Drawing settings shared by the MIDP layer.
 */
public final class Settings {
    /**
     * Selects ARGB_8888 for decoded and pixel-built images; false gives ARGB_4444.
     */
    public static boolean highColor;

    private Settings() {
    }
}
