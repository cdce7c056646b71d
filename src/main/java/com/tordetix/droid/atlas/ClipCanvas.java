/*
 * Records GameCanvas-style drawing into a list of RenderBatch layers and replays them to OpenGL ES
 * in beginGlFrame. Each primitive turns into short vertex arrays with y negated and goes into
 * currentLayer, which is always the newest layer. translate, setScale and setClip edit the current
 * layer in place while it is still empty; otherwise they push a new one, so each layer keeps a
 * single offset, scale and viewport. Clipping is tested on the CPU: areas wholly outside the clip
 * are dropped, and areas partly outside force a layer whose viewport equals the clip. Static
 * fields hold the screen size, a shared vertex scratch buffer and GL state values reset every
 * frame.
 */
package com.tordetix.droid.atlas;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import javax.game.ui.Font;
import javax.game.ui.GameCanvas;
import javax.game.ui.Image;
import javax.microedition.khronos.opengles.GL10;

/**
 * Records draws into a list of RenderBatch layers instead of drawing at once. Offset, scale and
 * viewport are fixed per layer once it holds content, so changing any of them starts a new layer.
 * Vertices store y negated.
 */
public final class ClipCanvas extends GameCanvas {

    /**
     * ARGB colour used for shapes and text; -1 is opaque white.
     */
    protected int color;

    /**
     * Accumulated translation in scaled units: each translate call adds its arguments multiplied
     * by the scale in force at that moment.
     */
    protected float offsetX, offsetY;
    protected float scale;

    /**
     * Null means no clip, so the whole screen is drawable.
     */
    protected Rect clip;

    /**
     * Colour passed to quads by drawImageSized, set through setAlpha.
     */
    protected int imageColor;

    protected RenderBatch currentLayer;
    protected List layers;
    /**
     * False means the clip lies inside the current layer's viewport without matching it, so the
     * next partly visible draw must call refreshLayer to make the viewport cut it; true means no
     * refresh is needed.
     */
    protected boolean clipDirty;

    /**
     * Last result of computeCirclePoints and the radii it was built for; only one entry is kept.
     */
    private int[] cachedPoints;
    private int cachedRadiusX;
    private int cachedRadiusY;

    /**
     * Last result of arcVertices and its four inputs; one entry only, so alternating arcs rebuild
     * it each time.
     */
    private short[] cachedArcVertices;
    private int cachedArcWidth;
    private int cachedArcHeight;
    private int cachedArcStart;
    private int cachedArcSweep;

    /**
     * Copied from the font's Paint by setFont and used as the key for TextureCache.getFontPage;
     * textSize is truncated to an int.
     */
    protected Typeface typeface;
    protected int textSize;
    /**
     * When true, addLayersFrom and mergeLayers throw, and drawBatch marks the call's buffers
     * before recording it.
     */
    public boolean permanent = false;

    /**
     * pushLayer runs after all state is set because the new layer captures offset, scale and clip;
     * it must run before any draw so currentLayer is never null.
     */
    public ClipCanvas() {
        super();
        layers = new ArrayList();
        setFont(Font.getDefaultFont());
        color = -1;
        offsetX = 0;
        offsetY = 0;
        scale = 1;
        clip = null;
        imageColor = -1;
        pushLayer();
        clipDirty = true;
    }

    /**
     * Copies drawing state but none of the source's layers. The clip gets a new Rect because
     * clipRect writes into Rect fields, and a shared object would let one canvas change the
     * other's clip.
     */
    public ClipCanvas(ClipCanvas source) {
        super();
        layers = new ArrayList();
        setFont(source.getFont());
        color = source.color;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        scale = source.scale;
        if (source.clip != null)
            clip = new Rect(source.clip.x, source.clip.y, source.clip.width, source.clip.height);
        imageColor = source.imageColor;
        pushLayer();
        clipDirty = true;
    }

    /**
     * The render state set here marks this canvas as the layer's owner; dispose releases only
     * layers whose owner is this canvas.
     */
    private void pushLayer() {
        currentLayer = new RenderBatch(offsetX, offsetY, scale, clip);
        currentLayer.setRenderState(this);
        layers.add(currentLayer);
    }

    private void refreshLayer() {
        // An empty layer can take the new viewport directly; a layer that already holds content
        // keeps its old viewport, so a fresh one is started.
        if (currentLayer.isEmpty())
            currentLayer.setViewport(clip);
        else pushLayer();
        clipDirty = true;
    }

    // Returns false if the area lies outside the clip; starts a new layer
    // when the area is only partly inside it.
    private boolean isVisible(int x, int y, int width, int height) {
        if (clip != null && !clip.intersects(x, y, width, height))
            return false;
        // Only runs while clipDirty is false. After refreshLayer sets it true, further partly
        // visible shapes go into the same layer and rely on its viewport.
        if (!clipDirty && clip != null && !clip.contains(x, y, width, height))
            refreshLayer();
        return true;
    }

    public final int getLayerCount() {
        return layers.size();
    }

    /**
     * Example: with scale 1 and content in the layer, setScale(2) pushes a layer at scale 2; if
     * the layer is empty it is just updated. Setting the same scale again changes nothing.
     */
    public final void setScale(float scale) {
        this.scale = scale;
        if (currentLayer.getScale() != this.scale) {
            if (currentLayer.isEmpty())
                currentLayer.setScale(this.scale);
            else {
                pushLayer();
                clipDirty = true;
            }
        }
    }

    public final float getScale() {
        return scale;
    }

    public final void translate(float x, float y) {
        // Example: offset (0,0) and scale 2, translate(10,5) gives offset (20,10).
        offsetX = offsetX + scale * x;
        offsetY = offsetY + scale * y;
        if (currentLayer.getX() != offsetX || currentLayer.getY() != offsetY) {
            if (currentLayer.isEmpty()) {
                currentLayer.setX(offsetX);
                currentLayer.setY(offsetY);
            } else {
                pushLayer();
                clipDirty = true;
            }
        }
    }

    public final void reset() {
        // dispose releases owned layers and empties the list; everything is then set back to
        // constructor defaults and a fresh layer is pushed.
        dispose();
        setFont(Font.getDefaultFont());
        color = -1;
        offsetX = 0;
        offsetY = 0;
        scale = 1;
        clip = null;
        imageColor = -1;
        pushLayer();
        clipDirty = true;
    }

    private short[] arcVertices(final int width, final int height,
                                final int startAngle, final int arcAngle) {
        // A hit needs all four inputs to match, and it returns the cached array itself, so callers
        // must not write into it; drawArc copies it first.
        if (cachedArcVertices != null && cachedArcWidth == width
                && cachedArcHeight == height && cachedArcStart == startAngle
                && cachedArcSweep == arcAngle)
            return cachedArcVertices;
        // One point per whole degree, from startAngle through startAngle + arcAngle, as offsets
        // from the centre on an ellipse with radii width/2 and height/2. Example: width 20, height
        // 10, start 0, sweep 90 gives 91 points, from (10,0) to (0,5). A negative arcAngle makes
        // the array length negative, so Java throws NegativeArraySizeException.
        final short[] vertices = new short[(arcAngle + 1) * 2];

        final int centerX = width / 2;
        final int centerY = height / 2;

        for (int i = 0; i <= arcAngle; i++) {
            // Sine is positive for angles 0 to 180, so those points lie above the centre once
            // callers add them to a negated y.
            final double radian = (startAngle + i) % 360 * Math.PI / 180.;
            vertices[i * 2] = (short) (centerX * Math.cos(radian));
            vertices[i * 2 + 1] = (short) (centerY * Math.sin(radian));
        }
        cachedArcVertices = vertices;
        cachedArcWidth = width;
        cachedArcHeight = height;
        cachedArcStart = startAngle;
        cachedArcSweep = arcAngle;
        return vertices;
    }

    /**
     * Shared scratch space for up to six vertices. It is static, so every instance fills it, and
     * each method hands it to the layer right after filling it.
     */
    protected static short[] vertexBuffer = new short[12 * 2];

    /**
     * Screen size. It is used by the whole-screen test in setClip, by getClipWidth and
     * getClipHeight when there is no clip, and by glViewport.
     */
    public static int width;

    public static int height;

    @Override
    public final void drawImage(Image image, int x, int y, int anchor) {
        throw new IllegalArgumentException("this method can't be used.");
    }

    @Override
    public final void drawImage(Image image, int x, int y, int anchor, float scale) {
        throw new IllegalArgumentException("this method can't be used.");
    }

    @Override
    public final void setFont(Font f) {
        super.setFont(f);
        typeface = f.getPaint().getTypeface();
        textSize = (int) f.getPaint().getTextSize();
    }

    @Override
    public final void setColor(int color) {
        // Only an alpha byte of zero is replaced, e.g. 0x123456 becomes 0xFF123456; 0x80123456
        // shifts to -128, which is not zero, so it is kept.
        this.color = (color >> 24) == 0x00 ? (color | 0xFF000000) : color;
    }

    @Override
    public final void translate(int x, int y) {
        translate((float) x, (float) y);
    }

    @Override
    public final void clipRect(int x, int y, int width, int height) {
        // Without a clip the rectangle is used as given; otherwise the two are intersected.
        // Example: clip (0,0,100,100) and clipRect(50,50,100,100) give (50,50,50,50). A disjoint
        // rectangle gives a zero-size clip at (0,0).
        if (this.clip == null)
            setClip(x, y, width, height);
        else {
            final Rect newClip = new Rect(x, y, width, height);
            if (newClip != this.clip) {
                final int x1 = (newClip.x > this.clip.x) ? newClip.x : this.clip.x;
                final int y1 = (newClip.y > this.clip.y) ? newClip.y : this.clip.y;
                int x2 = newClip.x + newClip.width;
                int y2 = newClip.y + newClip.height;
                x2 = (x2 < this.clip.x + this.clip.width) ? x2 : this.clip.x + this.clip.width;
                y2 = (y2 < this.clip.y + this.clip.height) ? y2 : this.clip.y + this.clip.height;
                newClip.x = (x2 < x1) ? 0 : x1;
                newClip.y = (y2 < y1) ? 0 : y1;
                newClip.width = (x2 < x1) ? 0 : (x2 - x1);
                newClip.height = (y2 < y1) ? 0 : (y2 - y1);
            }
            setClip(newClip.x, newClip.y, newClip.width, newClip.height);
        }
    }

    @Override
    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth,
                                    int arcHeight) {
        // The three rectangles form a cross that leaves only the four corner areas, which the fans
        // below fill.
        fillRect(x + arcWidth, y, width - arcWidth - arcWidth, arcHeight);
        fillRect(x + arcWidth, y + height - arcHeight, width - arcWidth - arcWidth,
                arcHeight);
        fillRect(x, y + arcHeight, width, height - arcHeight - arcHeight);

        // Quarter-ellipse offsets with radii arcWidth and arcHeight. Each corner fans triangles
        // from its inner corner point and mirrors the offsets by sign into its own quadrant. Zero
        // radii give a single point, so the loops draw nothing.
        final int[] p = computeCirclePoints(arcWidth, arcHeight);
        final int len = p.length / 2;

        int x1 = x + arcWidth;
        int y1 = y + arcHeight;
        for (int i = 0; i < len - 1; i++)
            fillTriangle(x1, y1, x1 - p[i * 2], y1 - p[i * 2 + 1], x1 - p[i * 2 + 2], y1
                    - p[i * 2 + 3]);

        x1 = x + width - arcWidth;
        y1 = y + arcHeight;
        for (int i = 0; i < len - 1; i++)
            fillTriangle(x1, y1, x1 + p[i * 2], y1 - p[i * 2 + 1], x1 + p[i * 2 + 2], y1
                    - p[i * 2 + 3]);

        x1 = x + arcWidth;
        y1 = y + height - arcHeight;
        for (int i = 0; i < len - 1; i++)
            fillTriangle(x1, y1, x1 - p[i * 2], y1 + p[i * 2 + 1], x1 - p[i * 2 + 2], y1
                    + p[i * 2 + 3]);

        x1 = x + width - arcWidth;
        y1 = y + height - arcHeight;
        for (int i = 0; i < len - 1; i++)
            fillTriangle(x1, y1, x1 + p[i * 2], y1 + p[i * 2 + 1], x1 + p[i * 2 + 2], y1
                    + p[i * 2 + 3]);
    }

    public final void drawImage(final QuadBatch quads, final int id,
                                final int transform, final int x, final int y, final int color) {
        // Without a clip there is no visibility test and the quad is always recorded.
        if (clip != null) {
            final int width, height;
            // Transforms of 4 and above swap width and height for the clip test.
            if (transform >= 4) {
                height = quads.getWidth(id);
                width = quads.getHeight(id);
            } else {
                width = quads.getWidth(id);
                height = quads.getHeight(id);
            }
            if (!clip.intersects(x, y, width, height))
                return;
            if (!clipDirty && !clip.contains(x, y, width, height))
                refreshLayer();
        }
        currentLayer.addQuad(quads, id, transform, x, y, color);
    }

    /**
     * A width or height of -1 means the quad's own size is used for the clip test; the values are
     * then passed on to addQuadSized as given.
     */
    public final void drawImageSized(final QuadBatch quads, final int id,
                                     final int transform, final int x, final int y, final int width,
                                     final int height) {
        final int usedColor = this.imageColor;
        if (clip != null) {
            final int areaWidth, areaHeight;
            // As in drawImage, transforms of 4 and above swap the area's axes before the clip
            // test.
            if (transform >= 4) {
                areaWidth = height != -1 ? height : quads.getHeight(id);
                areaHeight = width != -1 ? width : quads.getWidth(id);
            } else {
                areaWidth = width != -1 ? width : quads.getWidth(id);
                areaHeight = height != -1 ? height : quads.getHeight(id);
            }
            if (!clip.intersects(x, y, areaWidth, areaHeight))
                return;
            if (!clipDirty && !clip.contains(x, y, areaWidth, areaHeight))
                refreshLayer();
        }
        currentLayer.addQuadSized(quads, id, transform, x, y, width, height, usedColor);
    }

    /**
     * Source layers are not added as layers. Their content is appended into this canvas's current
     * layer, and empty source layers are skipped.
     */
    public final void addLayersFrom(final ClipCanvas source) {
        if (permanent)
            throw new IllegalArgumentException("this method can't be used in permanent context.");
        for (int i = 0, len = source.layers.size(); i < len; i++) {
            final RenderBatch layer = (RenderBatch) source.layers.get(i);
            if (!layer.isEmpty())
                currentLayer.appendBatch(layer);
        }
    }

    /**
     * The colour comes from the argument, not from this canvas's color or imageColor.
     */
    public final void drawBatch(final DrawCall call, final int color) {
        if (permanent) {
            call.texCoords.markDiscarded();
            call.vertices.invalidate();
        }
        currentLayer.addDrawCall(call, color);
    }

    @Override
    public final void drawRegion(Image image, int x_src, int y_src, int width,
                                 int height, int transform, int x_dest, int y_dest, int anchor) {
        throw new IllegalArgumentException("this method can't be used.");
    }

    // anchor bits: 1/4/8 horizontal, 2/16/32 vertical; 0 means 20
    @Override
    public final void drawString(String str, int x, int y, int anchor) {
        final GlyphTextureCache font = TextureCache.getFontPage(typeface, textSize);
        if (anchor == 0) anchor = 20;
        // Masking with 13 keeps the bits 1, 4 and 8. Example: the default 20 is 16|4, which leaves
        // x unchanged; 33 is 1|32, which moves x left by half the text width. A mix such as 5
        // matches no case and leaves x unchanged.
        switch (anchor & 13) {
            case 4:
                break;
            case 1:
                x -= font.measureScaled(str, textSize) / 2;
                break;
            case 8:
                x -= font.measureScaled(str, textSize);
                break;
        }
        // Masking with 114 keeps 2, 16, 32 and 64. 64 is rejected, and combinations match no case
        // and leave y unchanged.
        switch (anchor & 114) {
            case 16:
                break;
            case 2:
                y -= font.scaledLineHeight(textSize) / 2;
                break;
            case 32:
                y -= font.scaledLineHeight(textSize);
                break;
            case 64:
                throw new IllegalArgumentException("this option is not allowed.");
        }
        // The clip test uses the position after anchoring, so it covers the area the text actually
        // takes.
        if (this.clip != null) {
            int width = font.measureScaled(str, textSize);
            int height = font.scaledLineHeight(textSize);
            if (!this.clip.intersects(x, y, width, height))
                return;
            if (!clipDirty && !this.clip.contains(x, y, width, height))
                refreshLayer();
        }
        font.drawText(this, str, x, y, color, textSize);
    }

    /**
     * Reserves a one-pixel outline on every side: anchor shifts add 1 or 2, and the clip area is 2
     * pixels wider and taller than the plain text.
     */
    public final void drawOutlinedString(String str, int x, int y, int anchor, int outlineColor) {
        final GlyphTextureCache font = TextureCache.getFontPage(typeface, textSize);
        if (anchor == 0) anchor = 20;
        switch (anchor & 13) {
            case 4:
                break;
            case 1:
                x -= font.measureScaled(str, textSize) / 2 + 1;
                break;
            case 8:
                x -= font.measureScaled(str, textSize) + 2;
                break;
        }
        switch (anchor & 114) {
            case 16:
                break;
            case 2:
                y -= font.scaledLineHeight(textSize) / 2 + 1;
                break;
            case 32:
                y -= font.scaledLineHeight(textSize) + 2;
                break;
            case 64:
                throw new IllegalArgumentException("this option is not allowed.");
        }

        if (this.clip != null) {
            int width = font.measureScaled(str, textSize) + 2;
            int height = font.scaledLineHeight(textSize) + 2;
            if (!this.clip.intersects(x, y, width, height))
                return;
            if (!clipDirty && !this.clip.contains(x, y, width, height))
                refreshLayer();
        }

        // Like setColor, this makes a colour with zero alpha opaque; the text colour itself comes
        // from color.
        outlineColor = (outlineColor & 0xFF000000) == 0 ? (outlineColor | 0xFF000000) : outlineColor;
        font.drawTextOutlined(this, str, x, y, color, outlineColor, textSize);
    }

    @Override
    public final void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y,
                              int width, int height, boolean processAlpha) {
        throw new IllegalArgumentException("this method can't be used.");
    }

    @Override
    public final void setGrayScale(int argb) {
        throw new IllegalArgumentException("this method can't be used.");
    }

    public static boolean inclusiveRight = true;
    public static boolean clipAll = false;

    /**
     * With clipAll, a clip counts as the whole screen when it covers the screen size divided by
     * the scale. Example: screen 480x800 at scale 2 means (0,0,240,400) becomes no clip. Without
     * clipAll the full 480x800 is needed.
     */
    @Override
    public final void setClip(int x, int y, int width, int height) {
        // a clip covering the whole screen means no clip
        final Rect newClip = (!clipAll && x <= 0 && y <= 0
                && x + width >= ClipCanvas.width && y + height >= ClipCanvas.height)
                || (clipAll && x <= 0 && y <= 0 && (x + width >= ClipCanvas.width / scale)
                && (y + height >= ClipCanvas.height / scale)) ? null : new Rect(
                x, y, width, height);
        // If the clip has not changed, nothing is done, so the current layer and clipDirty stay as
        // they are.
        if (this.clip != newClip && (this.clip == null || newClip == null || !this.clip.equals(newClip))) {
            this.clip = newClip;

            final Rect viewport = currentLayer.getViewport();
            // A layer with no viewport accepts any new clip. Otherwise the new clip must lie
            // wholly inside the viewport; a null clip against a non-null viewport fails and forces
            // refreshLayer, which sets the layer's viewport to null or starts a new layer.
            final boolean inViewport =
                    viewport == null ||
                            (newClip != null && newClip.x >= viewport.x && newClip.y >= viewport.y
                                    && newClip.x + newClip.width <= viewport.x + viewport.width
                                    && newClip.y + newClip.height <= viewport.y + viewport.height);
            if (inViewport) {
                clipDirty = false;
                return;
            }
            refreshLayer();
        }
    }

    @Override
    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth,
                                    int arcHeight) {
        // One visibility test covers the whole rectangle; the edges and corners below are added
        // without further tests.
        if (!isVisible(x, y, width, height))
            return;

        drawLine(x + arcWidth, y, x + width - arcWidth, y);
        drawLine(x + arcWidth, y + height - 1, x + width - arcWidth, y + height - 1);
        drawLine(x, y + arcHeight, x, y + height - arcHeight);
        drawLine(x + width - 1, y + arcHeight, x + width - 1, y + height - arcHeight);

        // y1 is negated before offsets are added, so the strips are built straight in vertex
        // space, where adding p moves up the screen. One buffer of len shorts is reused for all
        // four corners because each has the same point count.
        final int[] p = computeCirclePoints(arcWidth, arcHeight);
        final int len = p.length;
        int x1 = x + arcWidth;
        int y1 = -(y + arcHeight);

        short[] vertexBuf = new short[len];

        for (int i = 0; i < len; i += 2) {
            vertexBuf[i] = (short) (x1 - p[i]);
            vertexBuf[i + 1] = (short) (y1 + p[i + 1]);
        }
        currentLayer.addLineStrip(vertexBuf, len, this.color);

        // The right and bottom corner centres are pulled in by one pixel to meet the edges drawn
        // at x + width - 1 and y + height - 1.
        x1 = x + width - arcWidth - 1;
        for (int i = 0; i < len; i += 2) {
            vertexBuf[i] = (short) (x1 + p[i]);
            vertexBuf[i + 1] = (short) (y1 + p[i + 1]);
        }
        currentLayer.addLineStrip(vertexBuf, len, this.color);

        x1 = x + arcWidth;
        y1 = -(y + height - arcHeight - 1);
        for (int i = 0; i < len; i += 2) {
            vertexBuf[i] = (short) (x1 - p[i]);
            vertexBuf[i + 1] = (short) (y1 - p[i + 1]);
        }
        currentLayer.addLineStrip(vertexBuf, len, this.color);

        x1 = x + width - arcWidth - 1;
        for (int i = 0; i < len; i += 2) {
            vertexBuf[i] = (short) (x1 + p[i]);
            vertexBuf[i + 1] = (short) (y1 - p[i + 1]);
        }
        currentLayer.addLineStrip(vertexBuf, len, this.color);
    }

    // Points of a quarter ellipse with the given radii, cached for the last radii.
    private int[] computeCirclePoints(final int width, final int height) {
        // Offsets lie in the first quadrant, from the centre; callers mirror them by sign.
        if (cachedPoints != null && cachedRadiusX == width
                && cachedRadiusY == height)
            return cachedPoints;
        final int[] points;
        final float w2 = width * width, h2 = height * height;

        // Steps along the longer radius so each whole step gives one point and the curve has no
        // gaps. Example: width 3, height 5 steps y from 0 to 5: y 1 gives x = round(sqrt((9*25 -
        // 9)/25)) = round(2.94) = 3, and y 5 gives x 0, for 6 points.
        if (width < height) {
            points = new int[(height + 1) * 2];
            points[0] = width;
            points[1] = 0;
            for (int i = 1; i <= height; i++) {
                points[i * 2 + 1] = i;
                final float w1 = w2 * h2 - i * i * w2;
                points[i * 2] = (int) Math.round(Math.sqrt((w1 / h2)));
            }

        } else {
            points = new int[(width + 1) * 2];
            points[0] = 0;
            points[1] = height;
            for (int i = 1; i <= width; i++) {
                points[i * 2] = i;
                final float h1 = h2 * w2 - i * i * h2;
                points[i * 2 + 1] = (int) Math.round(Math.sqrt((h1 / w2)));
            }
        }
        cachedPoints = points;
        cachedRadiusX = width;
        cachedRadiusY = height;
        return points;
    }

    @Override
    public final void fillRect(int x, int y, int width, int height) {
        if (!isVisible(x, y, width, height))
            return;
        // Two triangles, each with three vertices (12 shorts), cover the rectangle in negated-y
        // space.
        final int yy = -y;
        final int hh = -height;
        // With inclusiveRight the right edge is at x + width - 1 instead of x + width, e.g. x 10,
        // width 5 ends at 14 rather than 15; the bottom edge is the same in both modes.
        if (inclusiveRight) {
            vertexBuffer[0] = (short) x;
            vertexBuffer[1] = (short) yy;
            vertexBuffer[2] = (short) x;
            vertexBuffer[3] = (short) (yy + hh);
            vertexBuffer[4] = (short) (x + width - 1);
            vertexBuffer[5] = (short) yy;
            vertexBuffer[6] = (short) x;
            vertexBuffer[7] = (short) (yy + hh);
            vertexBuffer[8] = (short) (x + width - 1);
            vertexBuffer[9] = (short) yy;
            vertexBuffer[10] = (short) (x + width - 1);
            vertexBuffer[11] = (short) (yy + hh);
        } else {
            vertexBuffer[0] = (short) x;
            vertexBuffer[1] = (short) yy;
            vertexBuffer[2] = (short) x;
            vertexBuffer[3] = (short) (yy + hh);
            vertexBuffer[4] = (short) (x + width);
            vertexBuffer[5] = (short) yy;
            vertexBuffer[6] = (short) x;
            vertexBuffer[7] = (short) (yy + hh);
            vertexBuffer[8] = (short) (x + width);
            vertexBuffer[9] = (short) yy;
            vertexBuffer[10] = (short) (x + width);
            vertexBuffer[11] = (short) (yy + hh);
        }
        currentLayer.addTriangles(vertexBuffer, 12, this.color);
    }

    @Override
    public final void drawArc(int x, int y, int width, int height, int startAngle,
                              int arcAngle) {
        if (!isVisible(x, y, width, height))
            return;

        // The arc offsets are added to (x, y), so its centre is placed at (x, y). The cached array
        // is copied rather than shifted in place, so it stays unchanged for the next hit.
        final short[] vertexBuf = arcVertices(width, height, startAngle,
                arcAngle);
        final short[] tmpBuf = new short[vertexBuf.length];
        for (int i = 0; i < tmpBuf.length; i += 2) {
            tmpBuf[i] = (short) (vertexBuf[i] + x);
            tmpBuf[i + 1] = (short) (-y + vertexBuf[i + 1]);
        }

        currentLayer.addLineStrip(tmpBuf, tmpBuf.length, this.color);
    }

    @Override
    public final int getTranslateX() {
        return (int) offsetX;
    }

    @Override
    public final void drawLine(int x1, int y1, int x2, int y2) {
        // No clip test is done here; drawRoundRect tests its whole area before calling this.
        vertexBuffer[0] = (short) x1;
        vertexBuffer[1] = (short) (-y1);
        vertexBuffer[2] = (short) x2;
        vertexBuffer[3] = (short) (-y2);
        currentLayer.addLineStrip(vertexBuffer, 4, this.color);
    }

    @Override
    public final void fillArc(int x, int y, int width, int height, int startAngle,
                              int arcAngle) {
        if (!isVisible(x, y, width, height))
            return;

        // Fans from the centre (x, y) to each pair of neighbouring arc points. Pairs that rounded
        // to the same short point would make zero-area triangles, so they are skipped.
        final short[] p = arcVertices(width, height, startAngle, arcAngle);
        final int len = p.length / 2;

        for (int i = 0; i < len - 1; i++) {
            if (p[i * 2] != p[i * 2 + 2] || p[i * 2 + 1] != p[i * 2 + 3])
                fillTriangle(x, y, x + p[i * 2], y - p[i * 2 + 1], x + p[i * 2 + 2], y
                        - p[i * 2 + 3]);
        }
    }

    @Override
    public final int getTranslateY() {
        return (int) offsetY;
    }

    /**
     * The empty current layer is taken out so that source layers follow the last layer with
     * content. It is then put back, or a new layer is pushed, so currentLayer stays last and later
     * draws never land in a source layer. The source's layer objects themselves are added, and
     * they keep the source as owner, so dispose here does not release them.
     */
    public final void mergeLayers(final ClipCanvas source) {
        if (permanent)
            throw new IllegalArgumentException("this method can't be used in permanent context.");
        if (currentLayer.isEmpty()) {
            layers.remove(layers.size() - 1);
        }
        for (int i = 0, len = source.layers.size(); i < len; i++) {
            final RenderBatch layer = (RenderBatch) source.layers.get(i);
            if (!layer.isEmpty()) {
                layer.setOffsetX(layer.getScale() * 0);
                layer.setOffsetY(layer.getScale() * 0);
                layers.add(layer);
            }
        }
        if (currentLayer.isEmpty())
            layers.add(currentLayer);
        else pushLayer();
    }

    @Override
    public final void drawRect(int x, int y, int width, int height) {
        if (!isVisible(x, y, width, height))
            return;

        // Five points trace the outline as one strip; the last point goes to x - 1 so the strip
        // closes past its starting pixel.
        final int yy = -(y);
        final int hh = -height;
        vertexBuffer[0] = (short) x;
        vertexBuffer[1] = (short) (yy);
        vertexBuffer[2] = (short) x;
        vertexBuffer[3] = (short) (yy + hh - 1);
        vertexBuffer[4] = (short) (x + width - 1);
        vertexBuffer[5] = (short) (yy + hh - 1);
        vertexBuffer[6] = (short) (x + width - 1);
        vertexBuffer[7] = (short) (yy);
        vertexBuffer[8] = (short) (x - 1);
        vertexBuffer[9] = (short) (yy);
        currentLayer.addLineStrip(vertexBuffer, 10, this.color);
    }

    @Override
    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // No clip test is done here; fillRoundRect and fillArc call it after their own tests.
        vertexBuffer[0] = (short) x1;
        vertexBuffer[1] = (short) (-y1);
        vertexBuffer[2] = (short) x2;
        vertexBuffer[3] = (short) (-y2);
        vertexBuffer[4] = (short) x3;
        vertexBuffer[5] = (short) (-y3);
        currentLayer.addTriangles(vertexBuffer, 6, this.color);
    }

    @Override
    public final int getClipX() {
        // With no clip, the getters report the full screen at the origin.
        return clip == null ? 0 : clip.x;
    }

    @Override
    public final int getClipY() {
        return clip == null ? 0 : clip.y;
    }

    @Override
    public final int getClipWidth() {
        return clip == null ? width : clip.width;
    }

    @Override
    public final int getClipHeight() {
        return clip == null ? height : clip.height;
    }

    @Override
    public final int getColor() {
        // Alpha is removed, so setColor(0x123456) then getColor() returns 0x123456.
        return color & 0x00FFFFFF;
    }

    @Override
    public final void dispose() {
        // Only layers created by this canvas are released; layers added by mergeLayers are only
        // removed from the list. The list is left empty, and reset pushes a new layer afterwards.
        for (int i = 0, len = layers.size(); i < len; i++) {
            final RenderBatch layer = (RenderBatch) layers.get(i);
            if (layer.getRenderState() == this)
                layer.release();
        }
        layers.clear();
    }

    /**
     * Incremented once per beginGlFrame.
     */
    public static int renderCount;

    /**
     * Reset at the start of every beginGlFrame so no values from a previous frame are taken as
     * current.
     */
    public static float cachedScale = 0, cachedTranslateX = 0, cachedTranslateY = 0;
    public static Rect cachedViewport = null;
    public static GlTexture cachedTexture = null;
    public static int cachedColor = 0;

    public final void beginGlFrame(final GL10 gl) {
        renderCount++;
        cachedTexture = null;
        cachedColor = 0;
        cachedScale = 0;
        cachedViewport = null;
        cachedTranslateX = 0;
        cachedTranslateY = 0;

        // Texturing starts off and the viewport covers the full screen before layers are drawn in
        // list order; empty layers are skipped.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glViewport(0, 0, width, height);

        for (int i = 0, len = layers.size(); i < len; i++) {
            final RenderBatch layer = (RenderBatch) layers.get(i);
            if (!layer.isEmpty()) {
                layer.draw(gl);
            }
        }
    }

    /**
     * Vertices in every layer: those of its draw calls and those of triangles not yet flushed.
     */
    public final int getVertexCount() {
        int count = 0;
        for (int i = 0; i < layers.size(); i++) {
            final RenderBatch layer = (RenderBatch) layers.get(i);
            for (int j = 0; j < layer.drawCalls.size(); j++)
                count += ((DrawCall) layer.drawCalls.get(j)).count;
            // Triangles not yet flushed count three vertices each.
            count += layer.triangleCount * 3;
        }
        return count;
    }

    /**
     * Sets the modulation colour that drawImageSized hands to its quads: white with the given
     * alpha, from 0 (invisible) to 1 (opaque, -1).
     */
    public final void setAlpha(float alpha) {
        // Expects alpha from 0 to 1. Example: 0.5 gives (int)127.5 = 127, so the colour is
        // 0x7FFFFFFF.
        imageColor = ((int) (alpha * 255) << 24) | 0x00FFFFFF;
    }

    /**
     * Counts recorded draw calls in every layer; triangles not yet flushed into a draw call are
     * not counted.
     */
    public final int countShapes() {
        int count = 0;
        for (int i = 0; i < layers.size(); i++) {
            final RenderBatch layer = (RenderBatch) layers.get(i);
            count += layer.drawCalls.size();
        }
        return count;
    }
}
