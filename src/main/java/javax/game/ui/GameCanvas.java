/*
 * Implements MIDP drawing calls over an Android Canvas while keeping its own colour, font, stroke
 * style, translation and clip. Every draw goes through begin and end. begin first checks through
 * fresh whether the canvas field was replaced, then saves the canvas and applies the stored clip
 * and translation; end restores the saved count, so no state is left on the Android canvas between
 * calls. Three paints without anti-aliasing share the current colour for fills, strokes and
 * images, while text uses a copy of the font's Paint. The static transform helpers turn MIDP's
 * eight transform codes into Android matrices for bitmaps and regions.
 */
package javax.game.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;

/**
 * The port's MIDP Graphics, drawing on an android.graphics.Canvas. Translation and clip are kept
 * here and applied around each draw, so the Android canvas can be swapped between frames (GameView
 * sets canvas to each newly locked surface canvas); once it is, clip and translation start again as
 * the whole new canvas and none, as for a MIDP paint. The clip is stored in untranslated pixels.
 * ClipCanvas (GL) and CommandRecorder extend this class and override most of it.
 */
public class GameCanvas {
    // anchor bits as in MIDP
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int RIGHT = 8;
    private static final int BOTTOM = 32;
    private static final int BASELINE = 64;

    private static final int DOTTED = 1;
    /**
     * A zero-length dash every 2 pixels. strokePaint's square cap turns each dash into a 1-pixel
     * dot, so every other pixel along a line is drawn.
     */
    private static final PathEffect DOTS = new DashPathEffect(new float[] { 0, 2 }, 0);

    /**
     * Per transform 0..7 (MIDP TRANS_NONE, MIRROR_ROT180, MIRROR, ROT180, MIRROR_ROT270, ROT90,
     * ROT270, MIRROR_ROT90), the factors a, b, d, e of x' = a*x + b*y, y' = d*x + e*y.
     */
    private static final int[][] TRANSFORMS = {
            { 1, 0, 0, 1 }, { 1, 0, 0, -1 }, { -1, 0, 0, 1 }, { -1, 0, 0, -1 },
            { 0, 1, 1, 0 }, { 0, -1, 1, 0 }, { 0, 1, -1, 0 }, { 0, -1, -1, 0 } };

    Canvas canvas;
    // The canvas that the clip and translation belong to.
    private Canvas clipCanvas;

    // Shapes and images are drawn without anti-aliasing or filtering, pixel for pixel as in MIDP;
    // text keeps the font's own flags.
    private final Paint fillPaint = new Paint(0);
    private final Paint strokePaint = new Paint(0);
    private final Paint imagePaint = new Paint(0);
    private final Paint textPaint = new Paint();

    private int color;
    private Font font;
    private int translateX;
    private int translateY;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    /**
     * For subclasses that do not draw on an Android canvas.
     */
    public GameCanvas() {
        strokePaint.setStyle(Paint.Style.STROKE);
        // One pixel wide with square ends rather than a hairline, so that a line covers both end
        // pixels and the dots (empty dashes with square ends) apply.
        strokePaint.setStrokeWidth(1);
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        color = Color.BLACK;
        fillPaint.setColor(color);
        strokePaint.setColor(color);
        font = Font.getDefaultFont();
        applyFont(font);
        // Half of Integer.MAX_VALUE, so sums such as clipX + clipWidth stay in range. With canvas
        // and clipCanvas both null, fresh() leaves this unbounded clip in place.
        clipWidth = Integer.MAX_VALUE / 2;
        clipHeight = Integer.MAX_VALUE / 2;
    }

    /**
     * Draws into the bitmap; the clip starts as the whole bitmap.
     */
    public GameCanvas(Bitmap bitmap) {
        this(new Canvas(bitmap), bitmap);
    }

    /**
     * Draws on the given canvas. The clip starts as the bitmap, or as the canvas when bitmap is
     * null.
     */
    public GameCanvas(Canvas canvas, Bitmap bitmap) {
        this();
        // Setting clipCanvas to the same canvas stops the first fresh() from replacing the
        // bitmap-sized clip set below with the canvas size.
        this.canvas = clipCanvas = canvas;
        clipWidth = bitmap != null ? bitmap.getWidth() : canvas.getWidth();
        clipHeight = bitmap != null ? bitmap.getHeight() : canvas.getHeight();
    }

    /**
     * Returns the bitmap turned by a MIDP transform (0..7); 4 and above swap width and height.
     */
    public static Bitmap transform(Bitmap bmp, int trans) {
        // Transform 0 returns the same bitmap rather than a copy.
        if (trans == 0) {
            return bmp;
        }
        // Filtering is off, so pixels are copied exactly rather than blended.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                transformMatrix(trans, bmp.getWidth(), bmp.getHeight()), false);
    }

    // Maps a width x height region onto its transformed box, which starts at (0, 0).
    private static Matrix transformMatrix(int trans, int width, int height) {
        final int[] t = TRANSFORMS[trans];
        Matrix m = new Matrix();
        // Each negative factor shifts its axis back into the box. For ROT90 (5) on a 4 x 2 region,
        // x' = -y + 2 and y' = x, so the corners (0,0), (4,0) and (0,2) land at (2,0), (2,4) and
        // (0,0), inside a 2 x 4 box.
        m.setValues(new float[] {
                t[0], t[1], (t[0] < 0 ? width : 0) + (t[1] < 0 ? height : 0),
                t[2], t[3], (t[2] < 0 ? width : 0) + (t[3] < 0 ? height : 0),
                0, 0, 1 });
        return m;
    }

    // Starts clip and translation again when the Android canvas has been replaced.
    private void fresh() {
        // Compares by reference, so any new canvas, even one of the same size, drops the old
        // translation and clip. Every getter and setter of translation or clip calls this first,
        // so it works on the state of the current canvas.
        if (canvas != clipCanvas) {
            clipCanvas = canvas;
            translateX = translateY = clipX = clipY = 0;
            clipWidth = canvas.getWidth();
            clipHeight = canvas.getHeight();
        }
    }

    // Clips and translates the Android canvas for one draw; end() undoes it.
    private int begin() {
        fresh();
        final int saved = canvas.save();
        // The clip goes on before the translation because it is stored in untranslated pixels;
        // swapping the two would shift the clip by the translation.
        canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
        canvas.translate(translateX, translateY);
        return saved;
    }

    private void end(int saved) {
        // Restoring to the saved count undoes clip and translation together, including the extra
        // ones drawRegion adds.
        canvas.restoreToCount(saved);
    }

    private static int anchorX(int x, int width, int anchor) {
        // HCENTER wins over RIGHT, and any other bits leave x as the left edge. For x 50 and width
        // 31, HCENTER gives 35, since the half rounds down.
        if ((anchor & HCENTER) != 0) {
            return x - width / 2;
        }
        return (anchor & RIGHT) != 0 ? x - width : x;
    }

    private static int anchorY(int y, int height, int anchor) {
        // VCENTER likewise wins over BOTTOM; other bits, BASELINE included, leave y as the top.
        if ((anchor & VCENTER) != 0) {
            return y - height / 2;
        }
        return (anchor & BOTTOM) != 0 ? y - height : y;
    }

    private void applyFont(Font f) {
        // Copies every setting from the font's shared Paint, which also overwrites the colour, so
        // the current colour is set again afterwards.
        textPaint.set(f.getPaint());
        textPaint.setColor(color);
    }

    /**
     * A colour whose alpha byte is zero is taken as opaque.
     */
    public void setColor(int rgb) {
        // 0x123456 becomes 0xFF123456, while 0x80123456 keeps its half alpha. getColor then
        // returns only the low 24 bits.
        color = (rgb >>> 24) == 0 ? rgb | 0xFF000000 : rgb;
        fillPaint.setColor(color);
        strokePaint.setColor(color);
        textPaint.setColor(color);
    }

    public int getColor() {
        return color & 0x00FFFFFF;
    }

    public void setGrayScale(int value) {
        // value is taken as 0..255 and copied into all three channels, so 128 gives 0x808080;
        // larger values spill into the neighbouring channels.
        setColor((value << 16) | (value << 8) | value);
    }

    public void setFont(Font font) {
        this.font = font;
        applyFont(font);
    }

    public Font getFont() {
        return font;
    }

    /**
     * 0 is solid, 1 dotted.
     */
    public void setStrokeStyle(int style) {
        // Any style other than 1 draws solid lines.
        strokePaint.setPathEffect(style == DOTTED ? DOTS : null);
    }

    public void translate(int x, int y) {
        fresh();
        // Translations add up: calling translate(5, 0) twice moves later drawing 10 pixels right.
        translateX += x;
        translateY += y;
    }

    public int getTranslateX() {
        fresh();
        return translateX;
    }

    public int getTranslateY() {
        fresh();
        return translateY;
    }

    /**
     * Intersects the clip with the rectangle; an axis without overlap gets size 0.
     */
    public void clipRect(int x, int y, int width, int height) {
        fresh();
        // Works in untranslated pixels. With the clip at (0, 0, 100, 100) and translation (10,
        // 10), clipRect(50, 50, 100, 100) gives x0 = 60 and x1 = 100, a width of 40. A rectangle
        // wholly outside gives width 0, but clipX still moves to x0.
        final int x0 = Math.max(clipX, x + translateX);
        final int y0 = Math.max(clipY, y + translateY);
        final int x1 = Math.min(clipX + clipWidth, x + translateX + width);
        final int y1 = Math.min(clipY + clipHeight, y + translateY + height);
        clipX = x0;
        clipY = y0;
        clipWidth = Math.max(0, x1 - x0);
        clipHeight = Math.max(0, y1 - y0);
    }

    public void setClip(int x, int y, int width, int height) {
        fresh();
        // Replaces the clip rather than intersecting it, storing it with the current translation
        // added.
        clipX = x + translateX;
        clipY = y + translateY;
        clipWidth = width;
        clipHeight = height;
    }

    public int getClipX() {
        fresh();
        // Reported in current coordinates, so a translate after setClip changes the result:
        // setClip(0, 0, ...) followed by translate(5, 0) gives -5.
        return clipX - translateX;
    }

    public int getClipY() {
        fresh();
        return clipY - translateY;
    }

    public int getClipWidth() {
        fresh();
        return clipWidth;
    }

    public int getClipHeight() {
        fresh();
        return clipHeight;
    }

    // Lines and outlines run through pixel centres, so drawRect covers width + 1 by height + 1
    // pixels as in MIDP.
    public void drawLine(int x1, int y1, int x2, int y2) {
        final int saved = begin();
        // The half-pixel shift runs the line through pixel centres, so the 1-pixel square-capped
        // stroke covers whole pixels.
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, strokePaint);
        end(saved);
    }

    public void drawRect(int x, int y, int width, int height) {
        final int saved = begin();
        // drawRect(0, 0, 2, 2) strokes a square through 0.5..2.5, covering pixels 0 to 2 both
        // ways: 3 x 3 pixels.
        canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, strokePaint);
        end(saved);
    }

    public void fillRect(int x, int y, int width, int height) {
        final int saved = begin();
        // Fills take no half-pixel shift and cover exactly width x height pixels.
        canvas.drawRect(x, y, x + width, y + height, fillPaint);
        end(saved);
    }

    /**
     * Angles are in degrees counter-clockwise from three o'clock, as in MIDP.
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        final int saved = begin();
        // Android measures angles clockwise, so both angles are negated to keep MIDP's
        // counter-clockwise direction.
        canvas.drawArc(new RectF(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f),
                -startAngle, -arcAngle, false, strokePaint);
        end(saved);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        final int saved = begin();
        // useCenter true fills a pie slice out to the oval's centre.
        canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true,
                fillPaint);
        end(saved);
    }

    /**
     * arcWidth and arcHeight are the diameters of the corner arcs, as in MIDP.
     */
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        final int saved = begin();
        // Android takes corner radii, hence the halved diameters.
        canvas.drawRoundRect(new RectF(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f),
                arcWidth / 2f, arcHeight / 2f, strokePaint);
        end(saved);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        final int saved = begin();
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), arcWidth / 2f, arcHeight / 2f,
                fillPaint);
        end(saved);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // The path is built in local coordinates; begin's translation moves it when it is drawn.
        final Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        final int saved = begin();
        canvas.drawPath(path, fillPaint);
        end(saved);
    }

    /**
     * Anchors as in MIDP (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64);
     * 0 means TOP | LEFT.
     */
    public void drawString(String str, int x, int y, int anchor) {
        if (anchor == 0) {
            // 20 is TOP | LEFT (16 | 4). anchorX and anchorY treat 0 the same way, so this only
            // makes the default explicit.
            anchor = 20;
        }
        final Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        final int left = anchorX(x, font.stringWidth(str), anchor);
        // Without BASELINE, anchorY finds the top of a box descent - ascent high, and subtracting
        // the negative ascent moves down to the baseline. With ascent -10 and descent 3, TOP at y
        // 5 gives baseline 15, and BOTTOM at y 20 gives top 7 and baseline 17.
        final int baseline = (anchor & BASELINE) != 0 ? y
                : anchorY(y, metrics.descent - metrics.ascent, anchor) - metrics.ascent;
        final int saved = begin();
        canvas.drawText(str, left, baseline, textPaint);
        end(saved);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        final Bitmap bmp = image.getBitmap();
        final int saved = begin();
        canvas.drawBitmap(bmp, anchorX(x, bmp.getWidth(), anchor), anchorY(y, bmp.getHeight(), anchor),
                imagePaint);
        end(saved);
    }

    /**
     * alpha runs from 0 (invisible) to 1 (opaque).
     */
    public void drawImage(Image image, int x, int y, int anchor, float alpha) {
        // imagePaint is shared by every image draw, so its alpha is put back to opaque afterwards;
        // alpha 0.5 gives 128.
        imagePaint.setAlpha(Math.round(alpha * 255));
        drawImage(image, x, y, anchor);
        imagePaint.setAlpha(255);
    }

    /**
     * Draws the width x height region at (xSrc, ySrc) turned by a MIDP transform; the anchor
     * applies to the turned region.
     */
    public void drawRegion(Image image, int xSrc, int ySrc, int width, int height, int transform,
                           int xDest, int yDest, int anchor) {
        // Transforms 4 and above turn the region a quarter turn, so the anchored box is height
        // wide and width tall.
        final boolean swap = transform >= 4;
        final int saved = begin();
        canvas.translate(anchorX(xDest, swap ? height : width, anchor),
                anchorY(yDest, swap ? width : height, anchor));
        // A matrix concatenated later applies to drawing coordinates first, so points are turned
        // into the box and then moved to the anchored destination.
        canvas.concat(transformMatrix(transform, width, height));
        // This clip is in region coordinates, before the transform, so only the width x height
        // area of the source shows.
        canvas.clipRect(0, 0, width, height);
        // Drawing the whole bitmap at (-xSrc, -ySrc) puts the region's top-left corner at the
        // origin.
        canvas.drawBitmap(image.getBitmap(), -xSrc, -ySrc, imagePaint);
        end(saved);
    }

    /**
     * Draws ARGB pixels; without processAlpha they are drawn opaque.
     */
    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width,
                        int height, boolean processAlpha) {
        final int saved = begin();
        // Row r of the pixels starts at rgbData[offset + r * scanlength].
        canvas.drawBitmap(rgbData, offset, scanlength, x, y, width, height, processAlpha, imagePaint);
        end(saved);
    }

    /**
     * Nothing is held here beyond the Android canvas, which belongs to whoever made it.
     */
    public void dispose() {
    }
}
