/*
 * Draws the map image in a fixed-size box right-aligned to the view, scrolled so the player sits
 * near its centre, then paints a coloured square for each flagged active sprite, edge markers for
 * sprites of kind 8 and script-supplied hint icons for NPCs. Shared static state holds the box
 * origin, inner size and the reference marker, refreshed on every render; viewData[12] comes from
 * updateViewData and viewData[13] gives the top. Fields not declared here, such as loaded, image,
 * batch, mapWidth and mapHeight, come from MapLoader.
 */
package galvafen.minimap;

import com.tordetix.cache2.GameConfig;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.game.loop.GameThread;
import com.tordetix.map.MapLoader;
import com.tordetix.map.MapView;
import com.tordetix.script.ScriptInterpreter2;
import com.tordetix.util.TextPainter;
import com.tordetix.gui.widget.Actor;
import com.tordetix.droid.atlas.ClipCanvas;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

import galvafen.effect2.MapScene;
import galvafen.sprite.GameAssets;
import galvafen.sprite.NpcSprite;
import galvafen.sprite.Sprite;

public final class MiniMap extends MapLoader {

    public static int lastX = 0;
    public static int lastY = 0;
    private static int boxX = 0;
    private static int boxY = 0;
    /**
     * Drawable area inside the border, miniW - 3 by miniH - 3; a 60 px box gives 57.
     */
    public static int innerWidth = 0;
    public static int innerHeight = 0;
    /**
     * Only index 12, the view width copied by updateViewData, and index 13, the box top, are read
     * here.
     */
    public static int[] viewData = new int[14];
    private static int[] lut = new int[16];
    private static boolean hintsEnabled = true;

    /**
     * Where the map image's top-left is drawn; kept between frames and recomputed only while the
     * player moves or a layout is pending.
     */
    protected int offsetX;
    protected int offsetY;
    /**
     * True until the first render has placed the map, so the offsets are set even before the
     * player moves.
     */
    boolean needsLayout;
    private int width;
    private int height;

    public MiniMap() {
        lut[0] = 0x000000; // black
        lut[1] = 0x808080; // grey
        lut[2] = 0xc0c0c0; // silver
        lut[3] = 0xffffff; // white
        lut[4] = 0xff0000; // red
        lut[5] = 0xffff00; // yellow
        lut[6] = 0x00ff00; // lime
        lut[7] = 0x00ffff; // cyan
        lut[8] = 0x0000ff; // blue
        lut[9] = 0xff00ff; // magenta
        lut[10] = 0xffff80; // pale yellow
        lut[11] = 0x00ff80; // spring green
        lut[12] = 0x80ffff; // light cyan
        lut[13] = 0x8080ff; // lavender
        lut[14] = 0xff0080; // rose
        lut[15] = 0xff8040; // salmon
        needsLayout = true;

        if (GameConfig.isHighResolution()) {
            width = 100;
            height = 100;
            return;
        }

        width = 60;
        height = 58;
    }

    /**
     * A 4 px square with x, y as its top-left, used for the kind 8 edge markers.
     */
    private static void drawMarker(GameCanvas canvas, int x, int y) {
        canvas.setColor(0xffff0000); // ARGB red
        canvas.fillRect(x, y, 4, 4);
    }

    public static void setShown(boolean displayed) {
        // Sets the inherited loaded flag, which render checks first.
        loaded = displayed;
    }

    public static void setHints(boolean enabled) {
        hintsEnabled = enabled;
    }

    public static boolean isShown() {
        return loaded;
    }

    public static void updateViewData() {
        viewData[12] = MapView.viewWidth;
    }

    public static int getOriginX() {
        return boxX;
    }

    public static int getOriginY() {
        return boxY;
    }

    @Override
    public final void render(GameCanvas canvas) {
        if (!loaded) {
            return;
        }
        if (image == null) {
            return;
        }
        // The minimap is hidden while a MapScene overlay is open.
        if (MapScene.overlayOpen) {
            return;
        }
        if (viewData == null) {
            return;
        }

        // miniW and miniH, not width and height, set the origin and inner size, so a map narrower
        // than the box moves the origin to the right.
        int miniW = Math.min(width, mapWidth);
        int miniH = Math.min(height, mapHeight);
        int originX = (viewData[12] - miniW) + 0 - 1;
        int originY = viewData[13];

        // The origin is stored before the two 1 px shifts. It serves as the left edge for edge
        // markers and is what getOriginX and getOriginY return. For example, viewData[12] 240 with
        // miniW 60 gives boxX 179 and originX 181.
        boxX = originX;
        boxY = originY;

        originX += 1;
        originY += 1;

        int borderHalf = 1;
        originX += borderHalf;
        originY += borderHalf;

        // Inner size drops the border on both sides and one more pixel; miniW 60 gives innerWidth
        // 57.
        innerWidth = miniW - borderHalf * 2 - 1;
        innerHeight = miniH - borderHalf * 2 - 1;

        // Offsets are recomputed only while the current actor is moving or on the first layout;
        // otherwise last frame's offsets are reused.
        if ((GameAssets.current != null && GameAssets.current.moving) || needsLayout) {
            Actor player = GameAssets.current;
            if (player != null) {
                // World coordinates are divided by 8 to get minimap pixels.
                int playerMiniX = player.getX() >> 3;
                int playerMiniY = player.getY() >> 3;

                int halfW = Math.min(width, mapWidth) >> 1;
                int halfH = Math.min(height, mapHeight) >> 1;

                // Centres the player: with halfW 30, player x 800 (mini 100) and originX 181,
                // offsetX is 111.
                int x = halfW - playerMiniX + originX;
                int y = halfH - playerMiniY + originY;

                offsetX = x;
                offsetY = y;

                // Clamps so the map's left and top edges never come inside the box.
                if (offsetX > originX) {
                    offsetX = originX;
                }
                if (offsetY > originY) {
                    offsetY = originY;
                }
                // When the map's far edge would end short of the box, the map is centred in the
                // box instead.
                if (offsetX + mapWidth < width + originX + 4) {
                    offsetX = originX + (width - mapWidth - 3) / 2;
                }
                if (offsetY + mapHeight < width + originY + 4) {
                    offsetY = originY + (height - mapHeight - 4) / 2;
                }
            }
        }

        if (needsLayout) {
            needsLayout = false;
        }

        // Draw minimap frame on canvas
        TextPainter.drawTiledRect(canvas, 0x80000000, originX, originY, width, height);
        // The map and every marker below are clipped to the box until the clip is reset at the
        // end.
        canvas.setClip(originX, originY, width, height);

        if (GameView.useGL) {
            ((ClipCanvas) canvas).drawImage(
                    batch, 0, 0, offsetX, offsetY, 0x80ffffff);
        } else {
            canvas.drawImage(image, offsetX, offsetY, 20);
        }

        // Set from an NPC's MiniMap_Key_Hint entry and used at the end of the same iteration.
        int hintSpriteId = 0;
        int activeCount = SpriteRegistry.activeSprites.size();

        for (int i = 0; i < activeCount; i++) {
            Sprite sprite = (Sprite) SpriteRegistry.activeSprites.elementAt(i);

            int markerX;
            int markerY;

            // High resolution with double scale divides by 16 instead of 8; the -2 centres the 4
            // px marker on the position.
            if (GameConfig.isHighResolution()) {
                if (!GameConfig.doubleScale) {
                    markerX = (sprite.getX() >> 3) + offsetX - 2;
                    markerY = (sprite.getY() >> 3) + offsetY - 2;
                } else {
                    markerX = (sprite.getX() >> 4) + offsetX - 2;
                    markerY = (sprite.getY() >> 4) + offsetY - 2;
                }
            } else {
                markerX = (sprite.getX() >> 3) + offsetX - 2;
                markerY = (sprite.getY() >> 3) + offsetY - 2;
            }

            // Sprites without flags, or with flags disabled, get no coloured square but still take
            // part in the kind 0 and kind 8 logic below.
            MapFlags flags = sprite.mapFlags;
            if (flags != null && flags.enabled) {
                if (flags.blinking) {
                    // A blinking marker alternates: color while frameCounter % 8 is 5, 6 or 7, and
                    // blinkColor while it is 0 to 4.
                    if (GameThread.frameCounter % 8 > 4) {
                        canvas.setColor(flags.color);
                        canvas.fillRect(markerX, markerY, 4, 4);
                    } else {
                        canvas.setColor(flags.blinkColor);
                        canvas.fillRect(markerX, markerY, 4, 4);
                    }
                } else {
                    canvas.setColor(flags.color);
                    canvas.fillRect(markerX, markerY, 4, 4);
                }
            }

            // Type 0 sets the reference point used by the type 8 edge markers
            if (sprite.getKind() == 0) {
                lastX = markerX;
                lastY = markerY;
            } else if (sprite.getKind() == 8) {
                // Draw a marker on the minimap edge along the line to the reference point
                if (markerX == lastX) {
                    // Stays 0 when markerY is already within 0..innerHeight.
                    int edgeY = 0;
                    if (markerY < 0) {
                        edgeY = 0;
                    } else if (markerY > innerHeight) {
                        edgeY = innerHeight;
                    }
                    drawMarker(canvas, markerX, edgeY);
                } else if (markerY == lastY) {
                    // Stays 0 when markerX is already within boxX..boxX + innerWidth.
                    int edgeX = 0;
                    if (markerX < boxX) {
                        edgeX = boxX;
                    } else if (markerX > boxX + innerWidth) {
                        edgeX = boxX + innerWidth;
                    }
                    drawMarker(canvas, edgeX, markerY);
                } else {
                    // Slope is scaled by 100 to stay in integer arithmetic
                    int slope = ((lastY - markerY) * 100) / (lastX - markerX);
                    // A zero slope is forced to 1 because xAtT and xAtB divide by it.
                    if (slope == 0) {
                        slope = 1;
                    }
                    // offset is the line's y-intercept times 100, so y = (x * slope + offset) /
                    // 100. Reference 200,30 and marker 150,80 give slope -100 and offset 23000;
                    // with boxX 179, yAtL is 51, so a marker left of the box is drawn at 179,51.
                    int offset = lastY * 100 - lastX * slope;
                    int xL = boxX;
                    int yAtL = (xL * slope + offset) / 100;

                    // Edges are tried left, right, top, then bottom; the first one the marker lies
                    // beyond and whose crossing falls inside that edge gets the marker, and none
                    // is drawn if no edge fits.
                    if (markerX < boxX && yAtL > 0 && yAtL < innerHeight) {
                        drawMarker(canvas, xL, yAtL);
                    } else {
                        int xR = boxX + innerWidth;
                        int yAtR = (xR * slope + offset) / 100;
                        if (markerX > xR && yAtR > 0 && yAtR < innerHeight) {
                            drawMarker(canvas, xR, yAtR);
                        } else {
                            int yT = 0;
                            int xAtT = (yT * 100 - offset) / slope;

                            if (markerY < 0 && xAtT > boxX && xAtT < boxX + innerWidth) {
                                drawMarker(canvas, xAtT, yT);
                            } else {
                                int yB = innerHeight;
                                int xAtB = (yB * 100 - offset) / slope;

                                if (markerY > yB && xAtB > boxX && xAtB < boxX + innerWidth) {
                                    drawMarker(canvas, xAtB, yB);
                                }
                            }
                        }
                    }
                }
            } else if (sprite instanceof NpcSprite) {
                // NPC: read the hint icon id
                NpcSprite npc = (NpcSprite) sprite;
                // The Integer under MiniMap_Key_Hint is the icon frame; an absent key leaves
                // hintSpriteId unchanged.
                Integer hintValue = (Integer) npc.getMatrix()
                        .get("MiniMap_Key_Hint");

                if (hintValue != null) {
                    hintSpriteId = hintValue.intValue();
                }
            }

            // Draw NPC hint icon
            if (hintSpriteId > 0 && hintsEnabled) {
                // The icon is frame hintSpriteId of the script object VarUIRes, drawn at the
                // sprite's marker position; a failure is swallowed and recorded in
                // GameThread.lastError only in debug mode.
                com.tordetix.a.resource.Sprite hintRes =
                        (com.tordetix.a.resource.Sprite) ScriptInterpreter2.getObject("VarUIRes");

                if (hintRes != null) {
                    try {
                        hintRes.draw(canvas, hintSpriteId, markerX, markerY, 0, 0);
                    } catch (Exception e) {
                        if (GameThread.debugMode) {
                            GameThread.lastError = "res_ui.drawFrame:e=" + e.toString();
                        }
                    }
                }

                // Cleared so a later sprite without its own hint does not reuse this icon.
                hintSpriteId = 0;
            }
        }

        // Restores the clip to the whole view after the box clip set above.
        canvas.setClip(0, 0, MapView.viewWidth, MapView.viewHeight);
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
