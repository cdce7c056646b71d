/*
 * Renders a tile map and its sprites, and finds walking paths across its tile grid. Under GL, draw
 * cuts the map once into canvases of 10 by 10 tiles and adds the visible ones each frame. In
 * software with a tile buffer, it keeps a wrapping off-screen buffer, paints only tile rows and
 * columns that scrolled in, and blits the buffer in up to four pieces; otherwise it paints visible
 * tiles directly. rebuildDrawList fills drawBuffer with depth-keyed records of visible layer tiles
 * and active sprites, and drawItem paints one record while tracking dirty rectangles so static
 * parts under animated ones get repainted. findPath runs a weighted search over flagGrid, then
 * thins the route to turning points and line-of-sight shortcuts.
 */
package com.tordetix.map;

import java.util.Vector;

import com.tordetix.cache2.GameConfig;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.droid.atlas.ClipCanvas;
import com.tordetix.game.loop.GameController;
import com.tordetix.gui.widget.Actor;
import com.tordetix.map.level.MapData;
import com.tordetix.util.MathUtil;
import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

/**
 * The constructor publishes the new view in instance; scroll, view size and scale are static, so
 * every view reads the same values.
 */
public abstract class MapView
{
   /**
    * Top-left corner of the visible area in map pixels; centerView keeps it inside the map, or
    * makes it negative to center a map smaller than the view.
    */
   public static int scrollX;
   public static int scrollY;
   /**
    * Screen size of the view in pixels; scaledWidth and scaledHeight give the map pixels it covers
    * at the current scale.
    */
   public static int viewWidth;
   public static int viewHeight;
   /**
    * Map pixels visible at the current scale, rounded up by setScale; they size the view rectangle
    * in isInView, rebuildDrawList and the GL slice range.
    */
   public static int scaledWidth;
   public static int scaledHeight;
   /**
    * Last constructed view; each constructor call overwrites it.
    */
   public static MapView instance;
   /**
    * When true, parts with more than one frame are left out of cached tile drawing and are painted
    * on each call of drawItem instead.
    */
   public static boolean cacheEnabled = true;
   /** Map display mode set by the scene; changing it marks the model dirty. */
   public static boolean highlightMode;
   /** Scroll limits set by the script. */
   public static int limitX;
   public static int limitY;
   /** The actor the view follows, if any. */
   public static Actor target;
   /**
    * sortByDepth starts no lower than index 7 of this sequence and reads no higher than index 17.
    */
   public static int[] gapSequence = new int[] {
      1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349
   }; // Shell sort gap sequence
   /**
    * Map-to-screen zoom; only setScale under GL changes it, and draw applies it to the canvas for
    * the map and sets the canvas back to 1 afterwards.
    */
   public static float scale = 1.0F;
   public static DrawQueue painter = new DrawQueue();
   /**
    * Eight moves as {dx, dy, cost}: the four straight moves cost 2 and the four diagonals cost 3,
    * so a diagonal weighs 1.5 straight steps. Straight moves come first, so findPath's
    * backtracking tries them first.
    */
   private static final byte[][] NEIGHBOURS = new byte[][] {{-1,0,2},{1,0,2},{0,-1,2},{0,1,2},{-1,-1,3},{1,-1,3},{-1,1,3},{1,1,3}};

   /**
    * Edge length in pixels of one GL slice, ten tile widths; the same value splits both axes.
    */
   private int tileGroupSize; 
   /**
    * GL slices indexed [row][column], built on the first GL draw and disposed by releaseResources.
    */
   private ClipCanvas[][] tileGroups;
   /**
    * Screen offset added to every blit of the wrapping buffer.
    */
   public int offsetX;
   public int offsetY;
   /**
    * Draw records of four shorts each: kind (0 for an active sprite, 100 plus the layer for a
    * layer tile), index within its source, depth key and x.
    */
   protected short[] drawBuffer;
   /**
    * Holds a capacity in records after allocBuffers, then the number of shorts filled after
    * rebuildDrawList.
    */
   protected int drawCount;
   /**
    * Tile window last painted into the wrapping buffer, inclusive; draw compares it with the new
    * window to paint only what scrolled in.
    */
   private int visibleLeft;
   private int visibleTop;
   private int visibleRight;
   private int visibleBottom;
   /**
    * Scratch rectangle reused for each sprite's remapped bounds in rebuildDrawList.
    */
   protected int[] bounds = new int[4];
   /**
    * Screen-space dirty rectangles as {x, y, w, h}, up to 100 of them; dirtyCount counts ints, not
    * rectangles.
    */
   protected int[] dirtyRects = new int[400];
   protected int dirtyCount = 0;
   /**
    * Dirty rectangles overlapping the sprite drawItem is repainting; holds up to 25.
    */
   private int[] copyBuffer = new int[100];
   protected int copyCount = 0;
   private boolean ready = false;

   /**
    * One record held aside during an insertion step of sortByDepth.
    */
   short[] pivot = new short[4];

   public TileGrid model;
   /**
    * Per-tile search state for findPath: 0 unreached, -1 blocked, otherwise one plus the cheapest
    * known cost from the start.
    */
   private short[][] distances;
   /**
    * All zeros, copied over each row of distances to clear it before a search.
    */
   private short[]   emptyRow;
   /**
    * Ring deque of packed tile positions; findPath replaces it with a larger array when it fills,
    * and the larger one stays for later searches.
    */
   private short[]   searchQueue;

   /**
    * The tile model is built first because the buffer and search sizes come from it; the queue
    * starts at 16 entries per row plus column, e.g. 48 by 32 tiles gives 1280.
    */
   public MapView(MapData level)
   {
      instance = this;
      model = new TileGrid(level);
      allocBuffers();
      distances = new short[model.tileAreaH][model.tileAreaW];
      emptyRow = new short[model.tileAreaW]; 
      searchQueue = new short[(model.tileAreaH + model.tileAreaW) << 4];
   }

   /**
    * Under GL, stores the zoom, derives the map area it shows and recenters; e.g. a 480 by 320
    * view at scale 2 shows 240 by 160 map pixels. Without GL the call changes nothing.
    */
   public static void setScale(float newScale)
   {
      if(GameView.useGL)
      {
         scale = newScale;
         scaledWidth = (int)Math.ceil(viewWidth / scale);
         scaledHeight = (int)Math.ceil(viewHeight / scale);
         centerView();
      }
   }

   /**
    * Adds one freshly painted tile to the repaint rectangles, each {bufferX, bufferY, w, h, mapX,
    * mapY, w, h}: the first four place it in the wrapping buffer, the last four in the map. A tile
    * overlapping a rectangle adds nothing; otherwise the first rectangle it continues to the right
    * or below grows by one tile, both halves together, and failing that a new one-tile rectangle
    * is appended.
    */
   private void mergeRect(Vector rects, int tileX, int tileY, int col, int row)
   {
      boolean merged = false;
      // check for overlapping rectangles
      for(int j = 0, count = rects.size(); j < count; j++)
      {
         int[] rect = (int[])rects.elementAt(j);
         if(MathUtil.rectsOverlap(rect[0], rect[1], rect[2], rect[3],
                              tileX, tileY, model.tileW, model.tileH))
         {
            merged = true;
            break;
         }
      }

      if(!merged)
      {
         // extend an adjacent rectangle
         for(int j = 0, count = rects.size(); j < count; j++)
         {
            int[] rect = (int[])rects.elementAt(j);
            // Only the touching edge and one other coordinate are compared, so the tile joins the
            // first rectangle whose right or bottom edge it meets.
            if((rect[0] + rect[2]) == tileX && rect[1] <= tileY)
            {
               rect[2] += model.tileW;
               rect[6] += model.tileW;
               merged = true;
            }
            else if((rect[1] + rect[3]) == tileY && rect[0] <= tileX)
            {
               rect[3] += model.tileH;
               rect[7] += model.tileH;
               merged = true;
            }
            if(merged) break;
         }
         if(!merged)
         {
            rects.addElement(new int[] {tileX, tileY, model.tileW, model.tileH,
                                    model.tileW * col, model.tileH * row,
                                    model.tileW, model.tileH});
         }
      }
   }

   /**
    * Paints the packed cell at column col of the row array at (x, y) on canvas; nothing is painted
    * while the model is dirty.
    */
   private void drawTile(GameCanvas canvas, int x, int y, int col, Object row)
   {
      if(!model.dirty)
      {
         // each cell packs up to three layered tile references
         int cell = ((int[])row)[col];
         // Each cell packs up to three layered tiles into one int, in bits 22-31, 11-21 and 0-10.
         // In each field the top bits pick the entry of model.layers, the next two go as the last
         // draw argument, and the low five hold the frame plus one. A lower field is read
         // only when the field above it is non-zero. Example: 0x20C00000 has layer 1 and frame
         // field 3, so it draws frame 2 of model.layers[1] and nothing else.
         if((cell &(~0x3fffff)) != 0)
         {
            // The arithmetic shift may carry the sign bit, so the & 7 mask keeps the layer index
            // in 0 to 7.
            model.layers[(cell >> 29) & 7].draw(canvas, ((cell >> 22) & 0x1f) - 1,
                                              x, y, (cell >> 27) & 3);
            if((cell & 0x3ff800) != 0)
            {
               model.layers[(cell >> 18) & 0xf].draw(canvas, ((cell >> 11) & 0x1f) - 1,
                                                   x, y, (cell >> 16) & 3);
               if((cell & 0x7ff) != 0)
               {
                   model.layers[(cell >> 7) & 0xf].draw(canvas, (cell & 0x1f) - 1,
                                                      x, y, (cell >> 5) & 3);
               }
            }
         }
      }
   }

   /**
    * Paints the record {part, x, y, frame} at index, with x and y subtracted from its map
    * position. With updateFrame the stored frame advances and wraps to 0 on reaching the part's
    * duration; e.g. duration 4 takes frame 3 back to 0.
    */
   private static void drawTileSprite(GameCanvas canvas, int x, int y, short[] sprites,
                                      int index, boolean updateFrame)
   {
      int part = sprites[index];
      int dx = sprites[index + 1] - x;
      int dy = sprites[index + 2] - y;
      short frame = sprites[index + 3];
      TileGrid.tileSets[0].paintPart(canvas, part, frame, dx, dy);
      if(updateFrame)
      {
         int nextFrame = frame + 1; 
         sprites[index + 3] = (short)((nextFrame >= TileGrid.tileSets[0].getPartDuration(part)) ? 0 : nextFrame);
      }
   }

   /**
    * Repaints the static parts of one attribute layer that overlap the map-space area (tileX,
    * tileY, tileW, tileH), shifted by (x, y) onto the canvas. collectTiles passes a merged
    * rectangle's map half as the area and its buffer-minus-map offset as the shift, so parts land
    * at their wrapped buffer positions.
    */
   private void drawSprites(GameCanvas canvas, short[] sprites,
                            int tileX, int tileY, int tileW, int tileH,
                            int x, int y)
   {
      // Software canvases clip to the area's place on the canvas, so parts overlapping its edge
      // are cut off there.
      if(!GameView.useGL) canvas.setClip(tileX + x, tileY + y, tileW, tileH);
      int length = sprites.length;
      for(int i = 0; i < length; i += 4)
      {
         int part = sprites[i + 0];
         if(part == -1)
         {
            // An entry with part == -1 names an overlay group. Element 3 indexes
            // model.source.overlays, whose images are {sprite, x, y}.
            short[][] images = (short[][])model.source.overlays.elementAt(sprites[i + 3]);
            for(int j = 0; j < images.length; j++)
            {
               part = images[j][0];
               // Multi-frame parts are skipped while caching, since drawItem paints them on each
               // call.
               if(TileGrid.tileSets[0].getPartCount(part) > 1 && cacheEnabled) continue;
               int[] bounds = TileGrid.tileSets[0].getOffsets(part);
               if(MathUtil.rectsOverlap(bounds[0] + images[j][1],
                                    bounds[1] + images[j][2],
                                    bounds[2], bounds[3],
                                    tileX, tileY, tileW, tileH))
               {
                  TileGrid.tileSets[0].paintPart(canvas, part, 0, images[j][1] + x, images[j][2] + y);
               }
            }
         }
         else
         {
            // Same skip as for overlay images: drawItem paints multi-frame parts on each call
            // while caching.
            if(TileGrid.tileSets[0].getPartCount(part) > 1 && cacheEnabled) continue;
            int[] bounds = TileGrid.tileSets[0].getOffsets(part);
            if(MathUtil.rectsOverlap(bounds[0] + sprites[i + 1],
                                 bounds[1] + sprites[i + 2],
                                 bounds[2], bounds[3],
                                 tileX, tileY, tileW, tileH))
            {
               TileGrid.tileSets[0].paintPart(canvas, part, 0, sprites[i + 1] + x, sprites[i + 2] + y);
            }
         }
      }
      // Restores a clip over the whole buffer when drawing into it, else over the whole view.
      if(model.useBuffer)
      {
         if(!GameView.useGL) canvas.setClip(0, 0, model.pixelW, model.pixelH);
      }
      else
      {
         if(!GameView.useGL) canvas.setClip(0, 0, viewWidth, viewHeight);
      }
   }

   /**
    * Paints record index of sprites, four shorts per record, with (x, y) as the map offset of the
    * screen. Under GL it simply paints and advances the frame.
    */
   protected final void drawItem(int clip, short[] sprites, int index, GameCanvas canvas,
                         int x, int y)
   {
      int i = index << 2;
      if(GameView.useGL)
      {
         drawTileSprite(canvas, x, y, sprites, i, true);
      }
      else
      {
         int part = sprites[i + 0];
         int[] bounds = TileGrid.tileSets[0].getOffsets(part);
         // With the cache on, animated sprites, or every sprite when useBuffer is off, are drawn on
         // each call. Their area is recorded so that static sprites under it get repainted below.
         if(cacheEnabled && (TileGrid.tileSets[0].getPartCount(part) > 1 || !model.useBuffer))
         {
            addDirtyRect(bounds[0] + sprites[i + 1],
                         bounds[1] + sprites[i + 2],
                         bounds[2], bounds[3], x, y);
            drawTileSprite(canvas, x, y, sprites, i, true);
         }
         else if(clip != 0)
         {
            // Reached for a static part with caching and buffering on, or any part with caching
            // off, when clip is non-zero: the part is repainted only inside the dirty rectangles
            // it overlaps, and its frame is not advanced.
            int tx = bounds[0] + sprites[i + 1];
            int ty = bounds[1] + sprites[i + 2];
            int tw = bounds[2]; 
            int th = bounds[3]; 
            // Sprite bounds moved to screen space, matching how addDirtyRect stored the
            // rectangles.
            int rx = tx - x;
            int ry = ty - y;
            copyCount = 0;
            // At most 25 overlapping rectangles are gathered; copyCount, like dirtyCount, counts
            // ints.
            for(int j = 0; j < dirtyCount && copyCount < copyBuffer.length; j += 4)
            {
               if(MathUtil.rectsOverlap(rx, ry, tw, th,
                                    dirtyRects[j], dirtyRects[j + 1],
                                    dirtyRects[j + 2], dirtyRects[j + 3]))
               {
                  System.arraycopy(dirtyRects, j, copyBuffer, copyCount, 4);
                  copyCount += 4;
               }
            }
            if(copyCount > 0)
            {
               for(int j = 0; j < copyCount; j += 4)
               {
                  // A clip running past the bottom of the view is cut to end at viewHeight.
                  if((copyBuffer[j + 1] + copyBuffer[j + 3]) > viewHeight)
                     copyBuffer[j + 3] = viewHeight - copyBuffer[j + 1];
                  canvas.setClip(copyBuffer[j + 0], copyBuffer[j + 1],
                           copyBuffer[j + 2], copyBuffer[j + 3]);
                  drawTileSprite(canvas, x, y, sprites, i, false);
               }
               canvas.setClip(0, 0, viewWidth, viewHeight);
            }
         }
      }
   }

   /**
    * Paints the first record of each array in turn through drawItem.
    */
   protected final void drawItems(int clip, short[][] sprites, GameCanvas canvas,
                          int x, int y)
   {
      for(int i = 0; i < sprites.length; i++)
      {
         drawItem(clip, sprites[i], 0, canvas, x, y);
      }
   }

   /**
    * Paints the inclusive tile range into the wrapping buffer, each tile at its column and row
    * modulo the buffer's grid, then repaints static attribute-layer parts over the merged
    * rectangles so parts spanning several tiles reappear over the new tiles. Indices outside the
    * map are skipped. E.g. with gridCols 16 and 32-pixel tiles, column 20 lands at buffer x 128.
    */
   private void collectTiles(int left, int top, int right, int bottom)
   {
      Vector rects = new Vector();
      for(int j = top; j <= bottom; j++)
      {
         if(j < 0 || j >= model.rows) continue;
         if(model.dirty) continue;
         Object row = model.tileIndex[j];
         int ty = (j % model.gridRows) * model.tileH;
         for(int i = left; i <= right; i++)
         {
            if(i < 0 || i >= model.cols) continue;
            int tx = (i % model.gridCols) * model.tileW;
            drawTile(model.canvas, tx, ty, i, row);
            mergeRect(rects, tx, ty, i, j);
         }
      }
      for(int r = 0; r < rects.size(); r++)
      {
         int[] rect = (int[])rects.elementAt(r);
         // Layers are repainted in index order, 0 up to GameConfig.attributeLayers minus one.
         for(int lr = 0; lr < GameConfig.attributeLayers; lr++)
         {
           drawSprites(model.canvas, model.source.attributes[lr],
                       rect[4], rect[5], rect[6], rect[7],
                       rect[0] - rect[4], rect[1] - rect[5]);
         }
      }
   }

   public static void centerView()
   {
      // The scroll stays unchanged until both the player and the root screen's map exist.
      if(GameController.instance.getPlayer() == null ||
         GameController.instance.getRootScreen().getState() == null) return;
      // center the scroll position and keep it inside the map
      scrollX = (short)(GameController.instance.getPlayer().getX() - scaledWidth / 2);
      scrollY = (short)(GameController.instance.getPlayer().getY() - scaledHeight / 2);
      // The low clamp comes first, so the upper clamp below wins when both apply. E.g. map width
      // 1000, scaledWidth 240 and a player at x 950 give 830, clamped to 760.
      if(scrollX < 0) scrollX = 0;
      if(scrollY < 0) scrollY = 0;
      // Masking and casting to short keeps a negative difference negative when the map is narrower
      // than the view.
      short maxX = (short)(
         (GameController.instance.getRootScreen().getState().width -
          scaledWidth) & 0xffff);
      short maxY = (short)(
         (GameController.instance.getRootScreen().getState().height -
          scaledHeight) & 0xffff);
      if(scrollX > maxX) scrollX = maxX;
      if(scrollY > maxY) scrollY = maxY;
      // A map smaller than the view gets a negative scroll of half the difference, centering it;
      // e.g. map width 200 in a 240-pixel view gives scroll -20.
      if(maxX < 0) scrollX = (short)(maxX / 2);
      if(maxY < 0) scrollY = (short)(maxY / 2);
   }

   /**
    * Samples one tile per column, from the smaller x up to but not including the larger x, with
    * integer division for the row; a line with more rows than columns also samples one tile per
    * row the same way. The line is clear when every sampled tile shares a bit with flags.
    */
   private boolean isClearLine(int x1, int y1, int x2, int y2, byte flags)
   {
       int sx = Math.min(x1, x2);
       int ex = Math.max(x1, x2);
       int dy = y2 - y1;
       int dx = x2 - x1;
       // Neither division can be by zero: the row loop runs only when |dy| exceeds |dx|, and the
       // column loop runs only when the x values differ.
       if(Math.abs(dy) > Math.abs(dx))
       {
           for(int y = Math.min(y1, y2); y < Math.max(y1, y2); y++)
           {
               if((model.flagGrid[y][x1 + (y - y1) * dx / dy] & flags) == 0) return false;
           }
       }
       for(; sx < ex; sx++)
       {
           int y = y1 + (sx - x1) * dy / dx;
           if((model.flagGrid[y][sx] & flags) == 0) return false;
       }
       return true;
   }

   /**
    * Sizes drawBuffer for every attribute record, every active sprite and 100 spare records, four
    * shorts each; e.g. layers of 40 and 80 shorts with 5 active sprites give 10 + 20 + 5 + 100 =
    * 135 records, 540 shorts.
    */
   private void allocBuffers()
   {
      int l = model.source.attributes.length;
      drawCount = 0;
      for(int i = 0; i < l; i++)
      {
         drawCount += model.source.attributes[i].length / 4;
      }
      drawCount += SpriteRegistry.activeSprites.size() + 100;
      drawBuffer = new short[drawCount << 2];
   }      

   /**
    * Under GL, disposes every slice canvas and releases the current tile loader; without GL it
    * does nothing. tileGroups is not cleared, so a later draw does not rebuild the slices.
    */
   public final void releaseResources()
   {
      if(GameView.useGL)
      {
         if(tileGroups != null)
         {
            for(int y = 0; y < tileGroups.length; y++)
            {
               for(int x = 0; x < tileGroups[y].length; x++)
               {
                  tileGroups[y][x].dispose();
               }
            }
         }
         if(model != null && TileGrid.currentLoader != null)
         {
            TileGrid.currentLoader.release();
         }
      }
   }

   /**
    * Takes a rectangle in map space, moves it to screen space by subtracting the origin and widens
    * it by 8 pixels on every side. It is merged into the first overlapping stored rectangle;
    * otherwise it is appended, or ignored when all 100 slots are used. E.g. a 16 by 16 part at
    * (100, 50) with origin (80, 40) becomes (12, 2, 32, 32).
    */
   protected final void addDirtyRect(int x, int y, int width, int height, int originX, int originY)
   {
       x -= originX; x -= 8;
       y -= originY; y -= 8;
       width += 16; height += 16;
       for(int i = 0; i < dirtyCount; i += 4)
       {
           if(MathUtil.rectsOverlap(dirtyRects[i], dirtyRects[i + 1],
                                dirtyRects[i + 2], dirtyRects[i + 3],
                                x, y, width, height))
           {
               MathUtil.unionRect(dirtyRects, i, x, y, width, height);
               return;
           }
       }
       if(dirtyCount < dirtyRects.length)
       {
           dirtyRects[dirtyCount] = x;
           dirtyRects[dirtyCount + 1] = y;
           dirtyRects[dirtyCount + 2] = width;
           dirtyRects[dirtyCount + 3] = height;
           dirtyCount += 4;
       }
   }

   /**
    * Shell-sorts length records of four shorts, starting at record offset, ascending by element 2
    * and then element 3; equal keys may change order. offset + i << 2 parses as (offset + i) << 2,
    * the short index of a record.
    */
   protected final void sortByDepth(short[] buffer, int offset, int length)
   {
       int gapIndex;
       // The start gap is the first entry from index 7 onward that exceeds length / 9, capped at
       // index 17; gaps not below length do no work. E.g. 100 records start at 701, and only 57,
       // 23, 10, 4 and 1 move anything.
       for(gapIndex = 7; gapIndex < 17 && gapSequence[gapIndex] <= (length / 9); ) gapIndex++;
       for(; gapIndex >= 0; gapIndex--)
       {
           int gap = gapSequence[gapIndex];
           for (int i = gap; i < length; i++)
           {
               System.arraycopy(buffer, offset + i << 2, pivot, 0, 4);
               int diff;
               int j = i - gap;
               // Earlier records in the gap chain shift up while their key is greater than the
               // pivot's, as in insertion sort.
               while((j >= 0) &&
                     ((diff =
                       (buffer[(offset + j << 2) + 2] - pivot[2])) == 0 ?
                      (buffer[(offset + j << 2) + 3] - pivot[3]) :
                      diff) > 0)
               {
                   System.arraycopy(buffer, offset + j << 2,
                                    buffer, offset + j + gap << 2, 4);
                   j -= gap;
               }
               int dest = offset + j + gap << 2;
               System.arraycopy(pivot, 0, buffer, dest, 4);
           }
       }
   }

   /**
    * Tests a record against the view rectangle at the scroll position in map pixels; an overlay
    * group record (part -1) is in view when any of its images is.
    */
   protected final boolean isInView(short[] sprite, int i)
   {
      if(sprite[i + 0] == -1)
      {
         short[][] images = (short[][])model.source.overlays.elementAt(sprite[i + 3]);
         boolean inView = false;
         for(int j = 0; j < images.length; j++)
         {
            int[] bounds = TileGrid.tileSets[0].getOffsets(images[j][0]);
            inView =
                MathUtil.rectsOverlap(bounds[0] + images[j][1],
                                  bounds[1] + images[j][2],
                                  bounds[2], bounds[3], 
                                  scrollX, scrollY, scaledWidth, scaledHeight);
             if(inView) return true;
         }
         return inView;
      }
      else
      {
         int[] bounds = TileGrid.tileSets[0].getOffsets(sprite[i + 0]);
         return MathUtil.rectsOverlap(bounds[0] + sprite[i + 1],
                                  bounds[1] + sprite[i + 2],
                                  bounds[2], bounds[3],
                                  scrollX, scrollY, scaledWidth, scaledHeight);
      }
   }

   /**
    * Returns waypoints {x, y} from the first step to the end tile, excluding the start, or null
    * when a point lies outside the tile area, start equals end, the end tile shares no bit with
    * flags, or the queue empties first. The distance grid and queue are instance fields reused by
    * every call, and the method is synchronized over them.
    */
   public final synchronized short[][] findPath(int startX, int startY, int endX, int endY, byte flags)
   {
      if((startX < 0) || (startX >= model.tileAreaW) ||
         (startY < 0) || (startY >= model.tileAreaH) ||
         (endX < 0) || (endX >= model.tileAreaW) ||
         (endY < 0) || (endY >= model.tileAreaH) ||
         (startX == endX && startY == endY)) return null;
      if((model.flagGrid[endY][endX] & flags) != 0)
      {
          // clear tile grid
          for(int i = 0; i < model.tileAreaH; i++)
          {
             System.arraycopy(emptyRow, 0, distances[i], 0, model.tileAreaW);
          }

          // initialize queue & distance grid
          int queueLength = searchQueue.length;
          // head indexes the next entry to take and tail the next free slot; head == tail means
          // empty.
          int head = 0, tail = 1;
          distances[startY][startX] = 1;
          // Positions are packed as x << 8 | y, so both coordinates must lie in 0 to 255; x above
          // 127 makes the short negative, which the & 0xff masks undo when unpacking.
          searchQueue[0] = (short)((startX << 8) | startY);

          // propagate distance grid
          boolean pathAvailable = false;
          while(true)
          {
              // check to see if queue is empty
              if(head == tail) break;
              int x = (searchQueue[head] >> 8) & 0xff;
              int y = searchQueue[head] & 0xff;
              short dist = distances[y][x];
              head++; if(head >= queueLength) head = 0;

              // check if solution found
              if(x == endX && y == endY)
              {
                  pathAvailable = true;
                  break;
              }

              for(int d = 0; d < 8; d++)
              {
                  int nx = NEIGHBOURS[d][0] + x;
                  int ny = NEIGHBOURS[d][1] + y;
                  byte cost = NEIGHBOURS[d][2];

                  // skip cells outside the grid or already reached more cheaply
                  if(nx < 0 || nx >= model.tileAreaW ||
                     ny < 0 || ny >= model.tileAreaH) continue;
                  short known = distances[ny][nx];
                  // A reached cell is revisited only if this route is strictly cheaper; blocked
                  // cells hold -1 and are always skipped here.
                  if(known != 0 && known <= (dist + cost)) continue;

                  // mark blocked cells as unreachable
                  if(known == 0 && (model.flagGrid[ny][nx] & flags) == 0)
                  {
                      distances[ny][nx] = -1;
                      continue;
                  }

                  // reached new location, update distance grid
                  distances[ny][nx] = (short)(cost + dist); 

                  // towards the destination: push to the front of the queue
                  if(((ny - y) * (endY - y)) >= 0 &&
                     ((nx - x) * (endX - x)) >= 0)
                  {
                      // Cells toward the end on both axes, counting sideways moves along an axis
                      // the end shares, are taken next, so the search runs at the goal first; it
                      // stops when the end is taken from the queue, not when it is first reached.
                      head--; if(head < 0) head = queueLength - 1;
                      searchQueue[head] = (short)((nx << 8) | ny);
                  }
                  else
                  {
                      // away from the destination: append to the back of the queue
                      searchQueue[tail] = (short)((nx << 8) | ny);
                      tail++; if(tail >= queueLength) tail = 0;
                  }
                  // Either push can fill the ring. On growth, entries [0, tail) stay at the start
                  // and [head, old end) move to the end of the larger array, which keeps the ring
                  // order. Example: 800 entries grow to 1200.
                  if(tail == head)
                  {
                      // expand queue
                      int length = queueLength * 3 / 2;
                      short[] queue = new short[length];
                      System.arraycopy(searchQueue, 0, queue, 0, tail);
                      int leftover = queueLength - head;
                      System.arraycopy(searchQueue, head, queue, length - leftover, leftover);
                      head = length - leftover;
                      searchQueue = queue;
                      queueLength = length;
                  }
              }
          }

          // backtrack to compute optimal path
          short[][] path = null;
          if(pathAvailable)
          {
              // prepare backtracking
              int dist = distances[endY][endX];
              // The array is sized by the end's distance value, more than the step count, and
              // trimmed after backtracking. E.g. start (0,0), end (2,0) in a corridor: distances
              // 1, 3, 5; slots 4 and 3 get (2,0) and (1,0), step ends at 2, and the trimmed path
              // is [(1,0), (2,0)].
              path = new short[dist][2];
              int step = dist - 1;

              // find path backward
              while(endX != startX || endY != startY)
              {
                  path[step][0] = (short)endX;
                  path[step][1] = (short)endY;
                  step--;

                  // step back to a neighbour one move closer to the start
                  for(int d = 0; d < 8; d++)
                  {
                      int nx = endX + NEIGHBOURS[d][0];
                      int ny = endY + NEIGHBOURS[d][1];
                      byte cost = NEIGHBOURS[d][2];
                      if(nx < 0 || nx >= model.tileAreaW ||
                         ny < 0 || ny >= model.tileAreaH) continue;
                      // A neighbour whose value is exactly this cell's minus the move cost lies on
                      // a cheapest route.
                      if(distances[ny][nx] == (dist - cost))
                      {
                          // new position found
                          dist -= cost;
                          endX = nx; endY = ny;
                          break;
                      }
                  }
              }

              // replace path with array tailored to its size
              short[][] oldPath = path;
              // Entries from step + 1 onward are the filled ones; the start tile is never stored.
              path = new short[path.length - step - 1][2];
              System.arraycopy(oldPath, step + 1, path, 0, path.length); 

              // clean up the path result
              Vector cleanedPath = new Vector();

              // sieve unneeded intermediate waypoints
              int prevDX = 0;
              int prevDY = 0;
              // Keeps a waypoint whenever the step leaving it differs from the one before, so a
              // straight run keeps only its first tile; the first waypoint always differs from the
              // initial 0, 0, and the end tile is always kept.
              for(int i = 0; i < path.length - 1; i++)
              {
                  int dx = path[i][0] - path[i + 1][0];
                  int dy = path[i][1] - path[i + 1][1];
                  if(dx != prevDX || dy != prevDY)
                  {
                      cleanedPath.addElement(path[i]);
                      prevDX = dx;
                      prevDY = dy;
                  }
              }
              cleanedPath.addElement(path[path.length - 1]);

              // drop waypoints that a clear straight line can skip
              for(int i = 0; i < cleanedPath.size() - 2; i++)
              {
                  // Point i + 1 is removed while the straight line from point i to point j is
                  // clear, so point i is tested against ever later points; after j-- and the
                  // loop's j++, j names the point after the one just tested. The first blocked
                  // line ends the inner loop.
                  for(int j = i + 2; j < cleanedPath.size(); j++)
                  {
                      short[] a = (short[])cleanedPath.elementAt(i);
                      short[] b = (short[])cleanedPath.elementAt(j);
                      if(isClearLine(a[0], a[1], b[0], b[1], flags))
                      {
                          cleanedPath.removeElementAt(i + 1);
                          j--;
                      }
                      else
                      {
                          break;
                      }
                  }
              }

              // convert integer path to coordinates
              path = new short[cleanedPath.size()][];
              cleanedPath.copyInto(path);
          }
          return path;
      }
      return null;
   }

   /**
    * Implemented by subclasses; draw calls it with the scroll offsets after the map tiles and
    * before the queued draws are flushed.
    */
   protected abstract void drawOverlay(GameCanvas canvas, int offsetX, int offsetY);

   /**
    * Resets MapLoader, then rebuilds the draw list for the current scroll position.
    */
   public final void refresh()
   {
      MapLoader.reset();
      rebuildDrawList();
   }

   /**
    * Rebuilds drawBuffer in painting order: layers 0 and 1, then active sprites and layer 2 sorted
    * together by depth, then layers 3 and 4, then layer 5 sorted, then layer 6 when present. The
    * key is y plus (layer - 2) map heights, so a sprite's drawLayer picks its band; a layer-2
    * sprite at y 300 sorts between layer-2 tiles at y 290 and 310. Attributes 0 to 5 are read
    * unconditionally.
    */
   protected void rebuildDrawList()
   {
      // add visible tiles of layers 0 and 1 to the draw buffer
      int j = 0;
      int height = model.source.height;
      int layers = model.source.attributes.length;
      for(int l = 0; l < 2; l++)
      {
         short[] attributes = model.source.attributes[l];
         int len = attributes.length;
         for(int i = 0; i < len; i += 4)
         {
            if(isInView(attributes, i))
            {
               short x = attributes[i + 1];
               short y = attributes[i + 2];
               drawBuffer[j++] = (short)(100 + l);
               drawBuffer[j++] = (short)(i / 4);
               // Keys of layers 0 and 1 sit two and one map heights below layer 2; these records
               // stay unsorted in source order.
               drawBuffer[j++] = (short)(y + (l - 2) * height);
               drawBuffer[j++] = x;
            }
         }

      }
      int offset = j;
      // add all visible sprites to the draw buffer
      int count = SpriteRegistry.activeSprites.size();
      for(int i = 0; i < count; i++)
      {
         MapInfo map = (MapInfo)SpriteRegistry.activeSprites.elementAt(i);
         // The returned array replaces the scratch bounds field.
         bounds = map.remap(bounds);
         if(MathUtil.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3],
                                scrollX, scrollY, scaledWidth, scaledHeight))
         {
            // Kind 0 marks an active sprite, with its index in SpriteRegistry.activeSprites.
            drawBuffer[j++] = (short)0;
            drawBuffer[j++] = (short)i;
            drawBuffer[j++] = (short)(map.getY() + (map.getDrawLayer() - 2) * height);
            drawBuffer[j++] = (short)map.getX();
         }
      }
      // add visible tiles of layer 2
      {
         short[] attributes = model.source.attributes[2];
         int len = attributes.length;
         for(int i = 0; i < len; i += 4)
         {
            if(isInView(attributes, i))
            {
               short x = attributes[i + 1];
               short y = attributes[i + 2];
               drawBuffer[j++] = (short)(102);
               drawBuffer[j++] = (short)(i / 4);
               drawBuffer[j++] = (short)(y + 0 * height);
               drawBuffer[j++] = x;
           }
        }
      }
      // sort sprites and layer 2 tiles by depth
      drawCount = j;
      // Offset and length are converted from shorts to records; - binds tighter than >>, so this
      // is (drawCount - offset) / 4 records.
      sortByDepth(drawBuffer, offset >> 2, drawCount - offset >> 2);
      // add visible tiles of layers 3 and 4
      for(int l = 3; l < 5; l++)
      {
         short[] attributes = model.source.attributes[l];
         int len = attributes.length;
         for(int i = 0; i < len; i += 4)
         {
            if(isInView(attributes, i))
            {
               short x = attributes[i + 1];
               short y = attributes[i + 2];
               drawBuffer[j++] = (short)(100 + l);
               drawBuffer[j++] = (short)(i / 4);
               drawBuffer[j++] = (short)(y + (l - 2) * height);
               drawBuffer[j++] = x;
            }
         }

      }
      // k continues from j so layer 5 is sorted as its own run, leaving layers 3 and 4 in source
      // order.
      int k = j;
      // add visible tiles of layer 5 and sort them by depth
      {
         short[] attributes = model.source.attributes[5];
         int len = attributes.length;
         for(int i = 0; i < len; i += 4)
         {
               if(!isInView(attributes, i)) continue;
               short x = attributes[i + 1];
               short y = attributes[i + 2];
               drawBuffer[k++] = (short)105;
               drawBuffer[k++] = (short)(i / 4);
               drawBuffer[k++] = (short)(y + 3*height);
               drawBuffer[k++] = x;
        }
         drawCount = k;
         sortByDepth(drawBuffer, j >> 2, drawCount - j >> 2);
      }

      if(layers > 6)
      {
         // add visible tiles of layer 6
         {
            short[] attributes = model.source.attributes[6];
            int len = attributes.length;
            for(int i = 0; i < len; i += 4)
            {
                if(isInView(attributes, i))
                {
                  short x = attributes[i + 1];
                  short y = attributes[i + 2];
                  drawBuffer[k++] = (short)(106);
                  drawBuffer[k++] = (short)(i / 4);
                  drawBuffer[k++] = (short)(y + 4*height);
                  drawBuffer[k++] = x;
                }
            }
         }
         drawCount = k;
      }
   }

   /**
    * Paints the map at scroll (x, y), then the overlay, the player's queued draws and the loader's
    * output; GameController's player is read without a null check, so one is expected to exist.
    */
   public void draw(GameCanvas canvas, int x, int y)
   {
      int offX = 0, offY = 0;
      int width = viewWidth, height = viewHeight;
      // A map narrower than the view is clipped to its own width, placed at -x on the canvas.
      if(viewWidth > model.getWidth())
      {
         offX = -x;
         width = model.getWidth();
      }
      if(viewHeight > model.getHeight())
      {
         offY = -y;
         height = model.getHeight();
      }
      if(!GameView.useGL) canvas.setClip(offX, offY, width, height);
      if(GameView.useGL) ((ClipCanvas)canvas).setScale(scale);
      if(model.source != null)
      {
         if(GameView.useGL)
         {
            // slice the map if needed
            if(tileGroups == null)
            {
               // slice the map into areas of 10 by 10 tiles
               tileGroupSize = 10 * model.tileW;
               // Slice counts per axis round up, e.g. a 1000-pixel-high map with 320-pixel slices
               // gives 4 rows. Each slice receives its tiles at absolute map positions, so slices
               // need no offset when added.
               tileGroups = new
                  ClipCanvas[(model.source.height + tileGroupSize - 1) / tileGroupSize][];
               for(int y1 = 0, yy = tileGroups.length; y1 < yy; y1++)
               {
                  tileGroups[y1] =
                     new ClipCanvas[(model.source.width + tileGroupSize - 1) / tileGroupSize];
                  for(int x1 = 0, xx = tileGroups[y1].length; x1 < xx; x1++)
                  {
                     ClipCanvas sliceCanvas = new ClipCanvas();
                     for(int j = y1 * 10; j < y1 * 10 + 10 && j < model.rows; j++)
                     {
                        Object row = model.tileIndex[j];
                        for(int i = x1 * 10; i < x1 * 10 + 10 && i < model.cols; i++)
                        {
                           int tx = i * model.tileW;
                           int ty = j * model.tileH;
                           drawTile(sliceCanvas, tx, ty, i, row);
                        }
                     }
                     tileGroups[y1][x1] = sliceCanvas;
                  }
               }
            }
            // draw the visible slices
            ClipCanvas clipCanvas = (ClipCanvas)canvas;
            // Translating by -x, -y lets slices drawn in map coordinates land in view coordinates;
            // the translation is undone after painting.
            clipCanvas.translate(-x, -y);
            // Visible slice range, end exclusive and rounded up; e.g. slice 320, x 500 and
            // scaledWidth 480 give columns 1 to 3, covering pixels 320 to 1279.
            int firstCol = x / tileGroupSize;
            int firstRow = y / tileGroupSize;
            int endCol = (tileGroupSize + scaledWidth + x - 1) / tileGroupSize;
            int endRow = (tileGroupSize + scaledHeight + y - 1) / tileGroupSize;

            // clip slices to visible region
            if(firstCol < 0) firstCol = 0;
            if(firstRow < 0) firstRow = 0;
            if(endCol > tileGroups[0].length) endCol = tileGroups[0].length;
            if(endRow > tileGroups.length) endRow = tileGroups.length;

            // paint the slices onto canvas
            for(int y1 = firstRow; y1 < endRow; y1++)
            {
               for(int x1 = firstCol; x1 < endCol; x1++)
               {
                  clipCanvas.addLayersFrom(tileGroups[y1][x1]);
               }
            }
            clipCanvas.translate(x, y);
         }
         else if(model.useBuffer && model.buffer != null)
         {
            // Tile window that fits in the wrapping buffer: gridCols by gridRows tiles starting at
            // the scroll tile.
            int tx0 = (x / model.tileW);
            int tx1 = (x / model.tileW) +
                (model.gridCols) - 1;
            int ty0 = (y / model.tileH);
            int ty1 = (y / model.tileH) +
                (model.gridRows) - 1;
            // repaintBuffer requests a full repaint of the buffer and resets the tracked window.
            if(model.repaintBuffer)
            {
               model.repaintBuffer = false;
               model.canvas.setColor(0);
               model.canvas.setClip(0, 0, model.pixelW, model.pixelH);
               model.canvas.fillRect(0, 0, model.pixelW, model.pixelH);
               collectTiles(tx0, ty0, tx1, ty1);
               visibleLeft = tx0;
               visibleRight = tx1;
               visibleTop = ty0;
               visibleBottom = ty1;
            }

            // Only columns that scrolled in are painted, over the old vertical window; a jump
            // wider than the window repaints it whole. E.g. window 10 to 24 moving to 12 to 26
            // paints 25 and 26; moving to 40 to 54 paints 40 to 54.
            if(visibleLeft != tx0)
            {
               int left, right;
               if(tx0 < visibleLeft)
               {
                  left = tx0;
                  right = visibleLeft - 1;
                  if(right > tx1)
                  {
                     right = tx1;
                     left = tx0;
                  }
               }
               else
               {
                  left = visibleRight + 1;
                  right = tx1;
                  if(left < tx0)
                  {
                     left = tx0;
                     right = tx1;
                  }
               }
                collectTiles(left, visibleTop, right,
                             visibleBottom);
               visibleLeft = tx0;
               visibleRight = tx1;
            }
            // Rows are filled the same way, over the horizontal window already updated above.
            if(visibleTop != ty0)
            {
               int top, bottom;
               if(ty0 < visibleTop)
               {
                  top = ty0;
                  bottom = visibleTop - 1;
                  if(bottom > ty1)
                  {
                     top = ty0;
                     bottom = ty1;
                  }
               }
               else
               {
                  top = visibleBottom + 1;
                  bottom = ty1;
                  if(top < ty0)
                  {
                     top = ty0;
                     bottom = ty1;
                  }
               }
               collectTiles(visibleLeft, top, visibleRight, bottom);
               visibleTop = ty0;
               visibleBottom = ty1;
            }
            // blit the wrapping buffer in up to four pieces
            int x0 = x % model.pixelW;
            int x1 = (viewWidth + x) % model.pixelW;
            int y0 = y % model.pixelH;
            int y1 = (viewHeight + y) % model.pixelH;
            // The incoming clip is saved so each piece intersects it afresh, and it is restored at
            // the end.
            int clipX = canvas.getClipX();
            int clipY = canvas.getClipY();
            int clipWidth = canvas.getClipWidth();
            int clipHeight = canvas.getClipHeight();
            // x1 > x0 means the view does not cross the buffer's right edge.
            if(x1 > x0)
            {
                if(y1 > y0)
                {
                  canvas.drawImage(model.buffer, -x0 + offsetX, -y0 + offsetY, 0);
                }
                else
               {
                  canvas.clipRect(offsetX, offsetY, viewWidth, model.pixelH - y0);
                  canvas.drawImage(model.buffer, -x0 + offsetX, -y0 + offsetY, 0);
                  canvas.setClip(clipX, clipY, clipWidth, clipHeight);
                  canvas.clipRect(offsetX, model.pixelH - y0 + offsetY, viewWidth, y1);
                  canvas.drawImage(model.buffer, -x0 + offsetX, model.pixelH - y0 + offsetY, 0);
               }
            }
            else
            {
                if(y1 > y0)
                {
                  canvas.clipRect(offsetX, offsetY, model.pixelW - x0, viewHeight);
                  canvas.drawImage(model.buffer, -x0 + offsetX, -y0 + offsetY, 0);
                  canvas.setClip(clipX, clipY, clipWidth, clipHeight);
                  canvas.clipRect(model.pixelW - x0 + offsetX, offsetY, x1, viewHeight);
                  canvas.drawImage(model.buffer, model.pixelW - x0 + offsetX, -y0 + offsetY, 0);
                }
                else
                {
                  canvas.clipRect(offsetX, offsetY, model.pixelW - x0, model.pixelH - y0);
                  canvas.drawImage(model.buffer, -x0 + offsetX, -y0 + offsetY, 0);
                  canvas.setClip(clipX, clipY, clipWidth, clipHeight);
                  canvas.clipRect(model.pixelW - x0 + offsetX, offsetY, x1, model.pixelH - y0);
                  canvas.drawImage(model.buffer, model.pixelW - x0 + offsetX, -y0 + offsetY, 0);
                  canvas.setClip(clipX, clipY, clipWidth, clipHeight);
                  canvas.clipRect(offsetX, model.pixelH - y0 + offsetY, model.pixelW - x0, y1);
                  canvas.drawImage(model.buffer, -x0 + offsetX, model.pixelH - y0 + offsetY, 0);
                  canvas.setClip(clipX, clipY, clipWidth, clipHeight);
                  canvas.clipRect(model.pixelW - x0 + offsetX, model.pixelH - y0 + offsetY, x1, y1);
                  canvas.drawImage(model.buffer, model.pixelW - x0 + offsetX, model.pixelH - y0 + offsetY, 0);
                }
            }
            canvas.setClip(clipX, clipY, clipWidth, clipHeight);
         }
         else
         {
            // Without a buffer, visible tiles are painted straight onto the canvas, clamped to the
            // map's rows and columns.
            int x0 = model.toTileX(x);
            int y0 = model.toTileY(y);
            if(x0 < 0) x0 = 0;
            int x1 = Math.min(model.cols, model.toTileX(viewWidth + x) + 1);
            if(y0 < 0) y0 = 0;
            int y1 = Math.min(model.rows, model.toTileY(viewHeight + y) + 1);
            for(int j = y0; j < y1; j++)
            {
                if(j < 0 || j >= model.rows) continue;
                if(model.dirty) continue;
                Object row = model.tileIndex[j];
                for(int i = x0; i < x1; i++)
                {
                    if(i < 0 || i >= model.cols) continue;
                    int tx = (i * model.tileW) - x;
                    int ty = (j * model.tileH) - y;
                    drawTile(canvas, tx, ty, i, row);
                }
            }
         }
      }
      drawOverlay(canvas, x, y);
      if(!GameView.useGL) canvas.setClip(0, 0, viewWidth, viewHeight);
      // The clip is widened to the whole view before the player's queued draws are flushed.
      DrawQueue.flush(
         canvas, GameController.instance.getPlayer().getDrawList());
      // Scale goes back to 1 before the loader renders, so the loader draws unscaled.
      if(GameView.useGL) ((ClipCanvas)canvas).setScale(1.0f);
      TileGrid.currentLoader.render(canvas);
   }
}
