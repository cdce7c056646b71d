/*
 * Draws a component's decorations through TextPainter, either straight onto the canvas on every
 * apply call or once into a cached image that is then blitted. The three setters store their
 * settings and discard the cached image, so the next apply rebuilds it from the new values. The
 * cache is used only when the layer was built with useBuffer and GameView.useGL is off. It is
 * recreated whenever the component's size no longer matches the image.
 */
package galvafen.effect;

import com.tordetix.a.resource.Sprite;
import com.tordetix.ui.Component;
import com.tordetix.a.c.dispatch.Action;
import com.tordetix.a.c.geometry.Point;
import com.tordetix.util.TextPainter;

import javax.game.ui.Image;
import javax.game.ui.GameView;
import javax.game.ui.GameCanvas;

/**
 * Paints a component's decoration layers in a fixed order: background, tiled frame, colour frame,
 * edge icons, then corner overlay. Each later layer is drawn over the earlier ones.
 */
public final class EffectLayer extends Action {

    /**
     * When GameView.useGL is off, true makes apply render the layers once into buffer and reuse
     * that image until a setter or a size change discards it.
     */
    private boolean useBuffer;
    private boolean addBackground;
    private int backgroundColor;
    /**
     * Cached render of every layer at component size; null means the next buffered apply must
     * rebuild it.
     */
    private Image buffer;
    private Sprite frame;
    private int frameIndex;
    private int colors[];
    private boolean filled;
    private Sprite overlay;
    private int overlayFrame;
    private int overlayCorners;
    private Sprite icon;
    private int iconFrame;
    /**
     * Edge mask for the icon layer, tested bit by bit in drawLayers.
     */
    private int iconFlags;
    /**
     * Reused by apply to receive the component's absolute position, so no Point is allocated per
     * call.
     */
    private Point pen = new Point();

    public EffectLayer(boolean useBuffer) {
        this.useBuffer = useBuffer;
    }

    /**
     * dx and dy are the top-left corner. The component's getWidth() and getHeight() are passed
     * wherever a width and height are taken.
     */
    private void drawLayers(Component comp, GameCanvas g, int dx, int dy) {
        if (addBackground) {
            TextPainter.drawTiledRect(g, backgroundColor, dx, dy, comp.getWidth(), comp.getHeight());
        }
        if (frame != null) {
            TextPainter.tileImage(g, dx, dy, comp.getWidth(), comp.getHeight(), frame, frameIndex, 0);
        }
        if (colors != null) {
            TextPainter.drawFrame(g, dx, dy, comp.getWidth(), comp.getHeight(), colors, filled);
        }
        if (icon != null) {
            short targetW = comp.getWidth();
            short targetH = comp.getHeight();
            Sprite s = icon;
            int ico = iconFrame;
            int mode = iconFlags;
            // p is the icon frame's width and insets the right and bottom strips from the far
            // edges; with width 100 and p 8 the right strip starts at dx + 92.
            int p = s.getFrameWidth(ico);
            s.getFrameHeight(ico);
            // Bits 1, 2, 4 and 8 select the left, top, right and bottom edges
            if ((mode & 1) != 0) {
                TextPainter.drawRepeatedImage(g, dx, dy, targetH, s, ico, 0);
            }
            if ((mode & 2) != 0) {
                TextPainter.drawTiledImage(g, dx, dy, targetW, s, ico, 5);
            }
            if ((mode & 4) != 0) {
                TextPainter.drawRepeatedImage(g, (dx + targetW) - p, dy, targetH, s, ico, 2);
            }
            if ((mode & 8) != 0) {
                TextPainter.drawTiledImage(g, dx, (dy + targetH) - p, targetW, s, ico, 6);
            }
        }
        if (overlay != null) {
            TextPainter.drawCornerImages(g, dx, dy, comp.getWidth(), comp.getHeight(),
                    overlay, overlayFrame, overlayCorners);
        }
    }

    @Override
    public final void apply(Component comp, GameCanvas g) {
        // Buffered path: the layers go into buffer at 0,0, its own coordinate space, and the
        // finished image is placed at the component's absolute position.
        if (useBuffer && !GameView.useGL) {
            if (buffer == null) {
                short bufW = comp.getWidth();
                short bufH = comp.getHeight();
                // With a zero or negative size, apply returns before creating an image, so nothing
                // is drawn this call and buffer stays null for the next try.
                if (bufW <= 0 || bufH <= 0) {
                    return;
                }
                buffer = Image.createBlank(bufW, bufH);
                drawLayers(comp, buffer.getGraphics(), 0, 0);
            } else if (buffer != null && (buffer.getWidth() != comp.getWidth() || buffer.getHeight() != comp.getHeight())) {
                short bufW = comp.getWidth();
                short bufH = comp.getHeight();
                // In this case the older, differently sized buffer is kept and nothing is drawn.
                if (bufW <= 0 || bufH <= 0) {
                    return;
                }
                buffer = Image.createBlank(bufW, bufH);
                drawLayers(comp, buffer.getGraphics(), 0, 0);
            }
            comp.getAbsolutePos(pen);
            g.drawImage(buffer, pen.originX, pen.originY, 0);
            return;
        }
        // Unbuffered path, always taken under GL: every layer is redrawn onto g at the absolute
        // position on each call.
        comp.getAbsolutePos(pen);
        drawLayers(comp, g, pen.originX, pen.originY);
    }

    public final void setFrames(Sprite tile, int tileFrame, int pal[], boolean fill,
                                Sprite corner, int cornerFrame, int corners) {
        frame = tile;
        frameIndex = tileFrame;
        colors = pal;
        filled = fill;
        overlay = corner;
        overlayFrame = cornerFrame;
        overlayCorners = corners;
        // Clearing buffer makes the next buffered apply redraw with the new settings; the other
        // two setters do the same.
        buffer = null;
    }

    public final void setIcon(Sprite icon, int icoFrame, int iconFlags) {
        this.icon = icon;
        iconFrame = icoFrame;
        this.iconFlags = iconFlags;
        buffer = null;
    }

    public final void setBackground(boolean addBackground, int backgroundColor) {
        this.addBackground = addBackground;
        this.backgroundColor = backgroundColor;
        buffer = null;
    }
}
