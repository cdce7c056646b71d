/*
 * Draws the tile map, then draws map items and sprites on top of it in depth order.
 * rebuildDrawList fills drawBuffer with four-short entries: layers 0 and 1 first in stored order,
 * then sprites overlapping the view and layers 2 and up, with that later part sorted by depth.
 * drawOverlay walks the buffer and records a dirty rectangle for each sprite. While
 * MapScene.inputLocked is set, sprites are skipped and the map is covered with the shadow color.
 */
package galvafen.effect2;

import com.tordetix.cache2.GameConfig;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.map.MapView;
import com.tordetix.map.level.MapData;
import com.tordetix.util.MathUtil;
import com.tordetix.util.TextPainter;
import galvafen.sprite.Sprite;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;
import javax.game.ui.Image;

/**
    地图绘制层
    地图,效果,精灵在这个类中显示
 */
public final class MapLayer extends MapView {

    public static Image cachedImage;

    public MapLayer(MapData mapState) {

        super(mapState);

        setScale(Float.parseFloat(GameConfig.getScreenScaleText()));
    }

    @Override
    public final void draw(GameCanvas g, int offsetX, int offsetY) {

        if (!MapScene.inputLocked) {
            super.draw(g, offsetX, offsetY);
        }
        else {
            // 锁定时在地图上覆盖一层遮罩
            if (GameView.useGL) {
                super.draw(g, offsetX, offsetY);

                TextPainter.drawTiledRect(g, UiConfig.shadowColor, 0, 0, viewWidth, viewHeight);
            }
            else {
                // Without GL the shaded map is rendered once into the static cachedImage and
                // blitted on later locked frames; map changes are not shown until cachedImage is
                // set back to null.
                if (cachedImage == null) {
                    cachedImage = Image.createBlank(viewWidth, viewHeight);

                    super.draw(cachedImage.getGraphics(), offsetX, offsetY);

                    TextPainter.drawTiledRect(cachedImage.getGraphics(), UiConfig.shadowColor, 0, 0, viewWidth, viewHeight);
                }

                g.drawImage(cachedImage, 0, 0, 0);
            }
        }
    }

    /**
        绘制精灵,效果等
     */
    @Override
    protected final void drawOverlay(GameCanvas g, int offsetX, int offsetY) {

        // Resets the dirty rectangle count before this pass adds sprite rectangles.
        dirtyCount = 0;

        short[] group;
        // Entries are four shorts wide; drawBuffer[i] is 0 for a sprite or 100 plus a layer index
        // for a map item, as written by rebuildDrawList.
        for (int i = 0; i < drawCount; i += 4) {

            int type = drawBuffer[i];
            short index = drawBuffer[i + 1];
            switch (type) {
                default:
                    // 绘制地图工件
                    type -= 100; // 100~grid.length+100

                    // 分组绘制
                    group = model.source.attributes[type];
                    // A first short of -1 marks a tile bundle; the fourth short indexes
                    // model.source.overlays.
                    if(group[index << 2] == -1) {
                        short[][] tiles = (short[][])model.source.overlays.elementAt(group[(index << 2) + 3]);

                        drawItems(i, tiles, g, offsetX, offsetY);
                    }
                    else {
                        // index << 2 is the start of the item's four-short record, so index 3
                        // reads group[12] onward.
                        drawItem(i, group, index, g, offsetX, offsetY);
                    }
                    break;
                case 0:

                    // Sprites are skipped while input is locked, matching the shaded map that draw
                    // shows then.
                    if (MapScene.inputLocked) {
                        break;
                    }

                    // 绘制精灵
                    Sprite sprite = null;

                    // index is the sprite's index at rebuild time, so activeSprites must not change
                    // between rebuild and draw.
                    sprite = (Sprite) SpriteRegistry.activeSprites.elementAt(index);

                    // Sprite coordinates are shifted by the scroll offset into view coordinates,
                    // and the remapped bounds are recorded as a dirty rectangle.
                    sprite.drawContent(g, sprite.getX() - offsetX, sprite.getY() - offsetY);

                    bounds = sprite.remap(bounds);

                    addDirtyRect(bounds[0], bounds[1], bounds[2], bounds[3], offsetX, offsetY);
                    break;
            }
        }
    }

    /**
        重建绘制列表
     */
    @Override
    protected final void rebuildDrawList() {
            int count = 0;

            short[] group;
            int len;

            //首先复制前两层物件
            for (int layerIndex = 0; layerIndex < 2; layerIndex++) {
                group = model.source.attributes[layerIndex];
                len = group.length;
                for (int i = 0; i < len; i += 4) {
                    if (isInView(group, i)) {
                        int itemIndex = group[i + 1];
                        int splitAddOffset = group[i + 2];

                        //开始复制到绘制列表
                        drawBuffer[count] = (short) (layerIndex + 100);
                        drawBuffer[count + 1] = (short) (i >> 2);
                        // Each layer above 2 adds one more map height to the key; for layers 0 and
                        // 1 the key is unused because these entries stay out of the sort.
                        drawBuffer[count + 2] = (short) (splitAddOffset + model.source.height * (layerIndex - 2));
                        drawBuffer[count + 3] = (short) itemIndex;

                        // Found an active item.
                        count += 4;
                    }
                }

            }

            // 此后的条目参与深度排序
            int backCount = count;

            // 复制可见的精灵
            int playerCount = 0;
            int spriteCount = SpriteRegistry.activeSprites.size();
            for (int i = 0; i < spriteCount; i++) {
                Sprite sprite = (Sprite) SpriteRegistry.activeSprites.elementAt(i);

                // Kind-1 sprites beyond GameConfig.pageSize are left out only when invisible,
                // marked dirty and not counted: with pageSize 4 a fifth invisible one is skipped
                // while a fifth visible one is drawn.
                if (sprite.getKind() == 1) {
                    playerCount ++;
                    if (playerCount > GameConfig.pageSize && sprite.visible == false) {
                        sprite.dirty = true;

                        playerCount --;
                        continue;
                    }
                    else {
                        sprite.dirty = false;
                    }
                }
                else if (sprite.getKind() == 33) {
                    // A kind-33 sprite is dropped along with a parent that is dirty and invisible.
                    if (sprite.parent != null && sprite.parent.dirty == true && sprite.parent.visible == false) {
                        sprite.dirty = true;
                        continue;
                    }
                    else {
                        sprite.dirty = false;
                    }
                }

                bounds = sprite.remap(bounds);

                // Only sprites whose remapped bounds overlap the scrolled view rectangle enter the
                // list, keyed by y in the same layer scheme as map items.
                if (MathUtil.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], scrollX, scrollY, scaledWidth, scaledHeight)) {

                    drawBuffer[count] = 0;
                    drawBuffer[count + 1] = (short) i;
                    drawBuffer[count + 2] = (short) (sprite.getY() + model.source.height * (sprite.getLayer() - 2));
                    drawBuffer[count + 3] = (short) sprite.getX();

                    count += 4;
                }
            }

        //然后复制其余各层物件
        for (int layerIndex = 2, layerCount = model.source.attributes.length; layerIndex < layerCount; layerIndex++) {
            group = model.source.attributes[layerIndex];
            len = group.length;
            for (int i = 0; i < len; i += 4) {
                if (isInView(group, i)) {
                    int itemIndex = group[i + 1];
                    int splitAddOffset = group[i + 2];

                    //开始复制到绘制列表
                    drawBuffer[count] = (short) (layerIndex + 100);
                    drawBuffer[count + 1] = (short) (i >> 2);
                    drawBuffer[count + 2] = (short) (splitAddOffset + model.source.height * (layerIndex - 2));
                    drawBuffer[count + 3] = (short) itemIndex;

                    count += 4;
                }
            }
        }

        drawCount = count;
        // drawCount - backCount >> 2 parses as (drawCount - backCount) >> 2, so both arguments
        // count entries: backCount 40 and drawCount 100 sort 15 entries starting at entry 10.
        sortByDepth(drawBuffer, backCount >> 2, drawCount - backCount >> 2);
    }
}
