/*
 * Wraps one configured Paint per font. getFont builds it from a MIDP face, style and size, and
 * getDefaultFont creates a single plain 12-pixel instance on first use and caches it. The
 * measuring methods all go through stringWidth, which rounds Paint's widths up to whole pixels.
 */
package javax.game.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The port's MIDP Font, held as an android.graphics.Paint. Sizes are in pixels: getFont(0, 0, 20)
 * is a plain 20-pixel system font.
 */
public final class Font {
    /**
     * MIDP face and style bits: FACE_MONOSPACE, STYLE_BOLD, STYLE_ITALIC and STYLE_UNDERLINED.
     */
    private static final int FACE_MONOSPACE = 32;
    /**
     * Masks the two low style bits, so a style of 7 passes 3 to Typeface.create while its
     * underline bit is handled separately.
     */
    private static final int STYLE_BOLD_ITALIC = 3;
    private static final int STYLE_UNDERLINED = 4;

    /**
     * The size of the default font, the same as a new Paint's.
     */
    private static final int DEFAULT_SIZE = 12;

    private static Font defaultFont;

    private final Paint paint;

    private Font(Paint paint) {
        this.paint = paint;
    }

    public static Font getFont(int face, int style, int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // STYLE_BOLD (1) and STYLE_ITALIC (2) have the values of Typeface.BOLD and Typeface.ITALIC.
        paint.setTypeface(Typeface.create(face == FACE_MONOSPACE ? Typeface.MONOSPACE : Typeface.DEFAULT,
                style & STYLE_BOLD_ITALIC));
        paint.setUnderlineText((style & STYLE_UNDERLINED) != 0);
        paint.setTextSize(size);
        return new Font(paint);
    }

    /**
     * Synchronized so that concurrent first calls still create and share only one default Font.
     */
    public static synchronized Font getDefaultFont() {
        if (defaultFont == null) {
            defaultFont = getFont(0, 0, DEFAULT_SIZE);
        }
        return defaultFont;
    }

    /**
     * The line height: ascent, descent and leading.
     */
    public int getHeight() {
        return paint.getFontMetricsInt(null);
    }

    public int stringWidth(String str) {
        // Rounds up, so a measured 10.2 pixels counts as 11 and text never overruns the width
        // reserved for it.
        return (int) Math.ceil(paint.measureText(str));
    }

    public int measureText(String str) {
        return stringWidth(str);
    }

    public int charWidth(char ch) {
        return stringWidth(String.valueOf(ch));
    }

    /**
     * The Paint holding the typeface and size. It is shared, so drawing code copies from it rather
     * than changing it.
     */
    public Paint getPaint() {
        return paint;
    }
}
