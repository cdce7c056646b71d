/*
 * Runs two text effects: a one-line ticker (type 12) and a multi-row box whose rows slide upward
 * (type 13). Callers build each box with createText and createScroll, feed messages with addText
 * and addScrollText, advance time with nextFrame and paint every frame with draw. Each item keeps
 * three parallel vectors (laid-out text, colour, key) plus an OrderedMap from key to the original
 * text. Drawing consumes the head entries of those vectors as their animation finishes. The
 * ticker's vertical position follows the scroll box: it sits above the box while the box has rows,
 * and inside its bottom edge when it has none.
 */
package galvafen.effect2;

import com.tordetix.cache.Pose;
import com.tordetix.game.loop.GameController;
import com.tordetix.util.IdCounter;
import com.tordetix.util.KeyValueStore;
import com.tordetix.util.OrderedMap;
import com.tordetix.util.TextLayout;
import com.tordetix.util.TextPainter;

import java.util.Hashtable;
import java.util.Vector;

import javax.game.ui.GameCanvas;

public final class EffectManager implements Pose {

   /**
    * Static, so it is shared by every manager. It becomes true when a scroll box is drawn with
    * rows and false when one is drawn empty; isScrolling reports it.
    */
   private static boolean scrolling;
   /**
    * A static counter shared by all managers; it supplies item ids and the low part of message
    * keys.
    */
   private static IdCounter idCounter = new IdCounter();
   public byte kind;
   public EffectItem textItem;
   public EffectItem scrollItem;
   /**
    * The frame counter, advanced only by nextFrame; every animation measures elapsed ticks as tick
    * minus the item's startFrame.
    */
   private int tick;
   private int scrollId;
   private int textId;
   private int scrollY;
   private Hashtable itemsById = new Hashtable();
   private Vector itemList = new Vector();
   private Vector queue = new Vector();
   private Vector spare = new Vector();
   private boolean dirty = true;


   /**
    * Draws the item only when its layer lies between minLayer and maxLayer inclusive; a null item
    * draws nothing. Each box saves the canvas clip, clips to itself, paints its tiled background
    * and puts the saved clip back before the break.
    */
   private void drawItem(GameCanvas canvas, EffectItem item, int minLayer, int maxLayer) {
      if(item == null || item.layer > maxLayer || item.layer < minLayer) {
         return;
      }
      switch(item.type) {
      case 12:
         // single line that moves 4 pixels left per tick
         Vector tickerTexts = (Vector)item.texts;
         Vector tickerColors = (Vector)item.textColors;
         if(tickerTexts.size() > 0) {
            int clipX = canvas.getClipX();
            int clipY = canvas.getClipY();
            int clipWidth = canvas.getClipWidth();
            int clipHeight = canvas.getClipHeight();
            canvas.setClip(item.left, item.top, item.width, item.height);
            TextPainter.drawTiledRect(canvas, item.color, item.left, item.top, item.width, item.height);
            // The head entry stays a String until it is first drawn. It is then laid out once with
            // a very wide limit so it stays on one line, and that layout replaces the String so
            // later frames reuse it.
            Object textData = tickerTexts.elementAt(0);
            Vector lines;
            if(textData instanceof String) {
               lines = TextLayout.layoutText((String)textData, 100000, TextPainter.largeFont, true);
               tickerTexts.setElementAt(lines, 0);
            } else {
               lines = (Vector)textData;
            }

            int lineColor = ((Integer)tickerColors.elementAt(0)).intValue();
            canvas.setClip(item.left, item.top, item.width, item.height);
            // With left 0 and width 200, ten elapsed ticks put the text at x 160; the y value
            // centres one font height in the box.
            TextPainter.drawRichText(canvas, lines, item.left + item.width - 4 * (this.tick - item.startFrame), item.top + (item.height >> 1) - (TextPainter.largeFont.getHeight() >> 1), lineColor, 0, false, 20);
            String lastLine = (String)((Object[])lines.elementAt(lines.size() - 1))[2];
            int lineWidth = TextPainter.largeFont.stringWidth(lastLine);
            // The head message is dropped once its travel exceeds its last line's width plus the
            // box width minus 25. With width 200 and a 300-pixel line, that happens at 119 ticks
            // (476 > 475). All three vectors lose their head together so they stay aligned, the
            // key leaves the holder, and resetting startFrame brings the next message in from the
            // right edge.
            if(4 * (this.tick - item.startFrame) > lineWidth + item.width - 25) {
               tickerTexts.removeElementAt(0);
               tickerColors.removeElementAt(0);
               Long key = (Long)((Vector)item.ids).elementAt(0);
               ((Vector)item.ids).removeElementAt(0);
               ((OrderedMap)item.holder).remove(key);
               item.startFrame = this.tick;
            }

            canvas.setClip(clipX, clipY, clipWidth, clipHeight);
            break;
         }
         break;
      case 13:
         // lines rest for 20 ticks, then move up 2 pixels per tick until the first one is gone
         Vector textList = (Vector)item.texts;
         Vector colorList = (Vector)item.textColors;
         if(textList.size() > 0) {
            int savedX = canvas.getClipX();
            int savedY = canvas.getClipY();
            int savedWidth = canvas.getClipWidth();
            int savedHeight = canvas.getClipHeight();
            canvas.setClip(item.left, item.top, item.width, item.height);
            TextPainter.drawTiledRect(canvas, item.color, item.left, item.top, item.width, item.height);
            canvas.setClip(item.left, item.top, item.width, item.height);
            // This is set on every frame in which the box has rows; only the empty branch further
            // down clears it.
            scrolling = true;
            Vector firstLines = (Vector)textList.elementAt(0);
            int firstColor = ((Integer)colorList.elementAt(0)).intValue();
            if(item.state == 0) {
               int fontSize = TextPainter.largeFont.getHeight();
               TextPainter.drawRichText(canvas, firstLines, item.left, item.top + (item.height >> this.scrollItem.visibleLines) - (fontSize >> 1) + this.scrollItem.visibleLines, firstColor, 0, false, 20);
               if(this.scrollItem.visibleLines > 1 && textList.size() >= 2) {
                  int size = textList.size();
                  // At rest, at most visibleLines rows are drawn, with row j placed
                  // height*j/visibleLines below the top. For example, a height of 60 with 3
                  // visible lines puts the rows 20 pixels apart.
                  int shown = this.scrollItem.visibleLines <= textList.size()?this.scrollItem.visibleLines:size;

                  for(int j = 1; j < shown; ++j) {
                     Vector rowLines = (Vector)textList.elementAt(j);
                     int rowColor = ((Integer)colorList.elementAt(j)).intValue();
                     int drawY = item.top + item.height * j / this.scrollItem.visibleLines + (item.height >> this.scrollItem.visibleLines) - (TextPainter.largeFont.getHeight() >> 1);
                     TextPainter.drawRichText(canvas, rowLines, item.left, drawY + this.scrollItem.visibleLines, rowColor, 0, false, 20);
                  }
               }

               // The test is strictly greater, so the rest ends on the 21st tick after startFrame.
               if(this.tick - item.startFrame > 20) {
                  item.state = 1;
                  item.startFrame = this.tick;
               }
            } else {
               int fontSize = TextPainter.largeFont.getHeight();
               TextPainter.drawRichText(canvas, firstLines, item.left, item.top - 2 * (this.tick - item.startFrame) + (item.height >> this.scrollItem.visibleLines) - (fontSize >> 1) + this.scrollItem.visibleLines, firstColor, 0, false, 20);
               if(this.scrollItem.visibleLines > 0 && textList.size() >= 2) {
                  int size = textList.size();
                  // While sliding, one row more than visibleLines is drawn, so the next row is
                  // already in view as the others move up.
                  int shown = this.scrollItem.visibleLines + 1 <= textList.size()?this.scrollItem.visibleLines + 1:size;

                  for(int row = 1; row < shown; ++row) {
                     Vector rowLines = (Vector)textList.elementAt(row);
                     int rowColor = ((Integer)colorList.elementAt(row)).intValue();
                     int rowY = item.top + item.height * row / this.scrollItem.visibleLines - 2 * (this.tick - item.startFrame) + (item.height >> this.scrollItem.visibleLines) - (TextPainter.largeFont.getHeight() >> 1);
                     TextPainter.drawRichText(canvas, rowLines, item.left, rowY + this.scrollItem.visibleLines, rowColor, 0, false, 20);
                  }
               }

               // Once the head row has moved more than one font height, it is removed and the box
               // rests again; with a 16-pixel font that takes 9 ticks. startFrame is not reset
               // here, so the next rest ends 21 ticks after the slide began unless addScrollText
               // resets it first.
               if(2 * (this.tick - item.startFrame) > TextPainter.largeFont.getHeight()) {
                  item.state = 0;
                  // With one row left, the holder is emptied. Otherwise the head row's key leaves
                  // the holder only when it differs from the holder's second key; all rows wrapped
                  // from one message share a single key in ids.
                  if(textList.size() <= 1) {
                     ((OrderedMap)item.holder).clear();
                  } else if(((OrderedMap)item.holder).size() > 1) {
                     Long id = (Long)((Vector)item.ids).elementAt(0);
                     if(!id.equals(((OrderedMap)item.holder).keyAt(1))) {
                        ((OrderedMap)item.holder).remove(id);
                     }
                  }

                  ((Vector)item.ids).removeElementAt(0);
                  textList.removeElementAt(0);
                  colorList.removeElementAt(0);
                  // When the box empties, the ticker drops back against the scroll box's bottom
                  // edge, the same place addText uses when no scroll rows are pending.
                  if(textList.size() == 0) {
                     this.textItem.top = (short)(this.scrollItem.top + this.scrollItem.height - this.textItem.height);
                  }
               }
            }

            canvas.setClip(savedX, savedY, savedWidth, savedHeight);
            break;
         }

         // This is reached only when the scroll box has no rows.
         scrolling = false;
         break;
      }
   }



   /**
    * Registers the item under its id in both the map and the list.
    */
   private void addItem(EffectItem item) {
      this.itemsById.put(new Integer(item.id), item);
      this.itemList.addElement(item);
      this.dirty = true;
   }

   public static boolean isScrolling() {
      return scrolling;
   }

   /**
    * Builds the scroll box and makes it the current scrollItem. visibleLines counts the whole
    * font-height rows that fit in the height; for example, 60 / 16 gives 3. This must run before
    * draw, setVisible or addText, because they read scrollItem.
    */
   public final int createScroll(int left, int top, int width, int height, int layer, int maxLines, int backgroundColor) {
      this.scrollItem = new EffectItem(this, idCounter.next(), (byte)13);
      this.scrollItem.layer = layer;
      this.scrollItem.left = (short)left;
      this.scrollItem.top = (short)top;
      this.scrollItem.width = (short)width;
      this.scrollItem.height = (short)height;
      this.scrollItem.visibleLines = this.scrollItem.height / TextPainter.largeFont.getHeight();
      this.scrollItem.maxLines = maxLines;
      this.scrollItem.color = backgroundColor;
      this.scrollItem.texts = new Vector();
      this.scrollItem.textColors = new Vector();
      this.scrollItem.ids = new Vector();
      this.scrollItem.holder = new OrderedMap();
      this.scrollItem.visible = true;
      this.addItem(this.scrollItem);
      this.scrollId = this.scrollItem.id;
      this.scrollY = this.scrollItem.top;
      return this.scrollItem.id;
   }

   @Override
   public final KeyValueStore getMatrix() {
      return null;
   }

   /**
    * Clamped to at least 1 because drawItem divides by visibleLines when placing rows; only the
    * current scrollItem changes.
    */
   public final void setScrollHeight(int newHeight) {
      this.scrollItem.height = (short)newHeight;
      this.scrollItem.visibleLines = this.scrollItem.height / TextPainter.largeFont.getHeight();
      if(this.scrollItem.visibleLines <= 0) {
         this.scrollItem.visibleLines = 1;
      }

   }

   public final void addScrollText(int id, String text, int colour, int limit) {
      // The text is dropped unless the scene's count is below limit.
      if(((MapScene)GameController.instance.getRootScreen()).countSecondList() < limit) {
         // The id lookup replaces the current scrollItem, so later calls act on that box.
         this.scrollItem = (EffectItem)this.itemsById.get(new Integer(id));
         // The key ORs the counter value with the colour shifted above bit 32; for example,
         // counter 5 with colour 1 gives 4294967301. The holder stores the whole unwrapped text
         // under this key.
         Long key = new Long(idCounter.next() | (long)colour << 32);
         ((OrderedMap)this.scrollItem.holder).put(key, text);
         String[] lines = TextLayout.wrapLines(text, this.scrollItem.width, TextPainter.largeFont);
         Vector[] cachedLines = new Vector[lines.length];

         int j;
         for(j = 0; j < cachedLines.length; ++j) {
            cachedLines[j] = TextLayout.layoutText(lines[j], 100000, TextPainter.largeFont, true);
         }

         // Every wrapped row is appended with the same colour and key, which keeps texts,
         // textColors and ids the same length.
         for(j = 0; j < lines.length; ++j) {
            ((Vector)this.scrollItem.texts).addElement(cachedLines[j]);
            ((Vector)this.scrollItem.textColors).addElement(new Integer(colour));
            ((Vector)this.scrollItem.ids).addElement(key);
         }

         // Adding text restarts the head row's rest period and moves the ticker to sit just above
         // the scroll box; textItem must already exist.
         this.scrollItem.startFrame = this.tick;
         this.textItem.top = (short)(this.scrollItem.top - this.textItem.height);
      }
   }

   /**
    * The ticker is drawn before the scroll box, and each is drawn only if it is visible; both
    * boxes must have been created first.
    */
   public final void draw(GameCanvas canvas, int minLayer, int maxLayer) {
      if(this.textItem.visible) {
         this.drawItem(canvas, this.textItem, minLayer, maxLayer);
      }

      if(this.scrollItem.visible) {
         this.drawItem(canvas, this.scrollItem, minLayer, maxLayer);
      }

   }

   public final void setVisible(boolean visible) {
      this.textItem.visible = visible;
      this.scrollItem.visible = visible;
   }

   @Override
   public final void setCoords(int[] newPosition) {
   }

   /**
    * Builds the ticker and makes it the current textItem; it needs no row count because it shows
    * one message at a time.
    */
   public final int createText(int left, int top, int width, int height, int layer, int maxLines, int backgroundColor) {
      this.textItem = new EffectItem(this, idCounter.next(), (byte)12);
      this.textItem.layer = layer;
      this.textItem.left = (short)left;
      this.textItem.top = (short)top;
      this.textItem.width = (short)width;
      this.textItem.height = (short)height;
      this.textItem.maxLines = maxLines;
      this.textItem.color = backgroundColor;
      this.textItem.texts = new Vector();
      this.textItem.textColors = new Vector();
      this.textItem.ids = new Vector();
      this.textItem.holder = new OrderedMap();
      this.textItem.visible = true;
      this.addItem(this.textItem);
      this.textId = this.textItem.id;
      return this.textItem.id;
   }

   public final void setTextColor(int colour) {
      this.textItem.color = colour;
   }

   /**
    * The text is dropped unless the scene's count is below limit; the id lookup replaces the
    * current textItem.
    */
   public final void addText(int id, String text, int colour, int limit) {
      if(((MapScene)GameController.instance.getRootScreen()).countFirstList() < limit) {
         this.textItem = (EffectItem)this.itemsById.get(new Integer(id));
         Vector texts = (Vector)this.textItem.texts;
         int count = texts.size();

         // Only entries still held as a String can match. The head entry becomes a layout Vector
         // once drawn, and equals against it is false.
         for(int index = 0; index < count; ++index) {
            if(text.equals(texts.elementAt(index))) {
               return;
            }
         }

         // startFrame is set only when the queue is empty, so a message already moving is not
         // restarted.
         if(((Vector)this.textItem.texts).size() == 0) {
            this.textItem.startFrame = this.tick;
         }

         Long key = new Long(idCounter.next() | (long)colour << 32);
         ((OrderedMap)this.textItem.holder).put(key, text);
         ((Vector)this.textItem.ids).addElement(key);
         ((Vector)this.textItem.texts).addElement(text);
         ((Vector)this.textItem.textColors).addElement(new Integer(colour));
         // This needs scrollItem to exist; it places the ticker above a busy scroll box or inside
         // the bottom of an empty one.
         if(((Vector)this.scrollItem.texts).size() > 0) {
            this.textItem.top = (short)(this.scrollItem.top - this.textItem.height);
         } else {
            this.textItem.top = (short)(this.scrollItem.top + this.scrollItem.height - this.textItem.height);
         }
      }

   }

   @Override
   public final int[] getCoords() {
      return null;
   }

   public final void nextFrame() {
      ++this.tick;
   }

   public final void setScrollColor(int colour) {
      this.scrollItem.color = colour;
   }

   /**
    * Removes the id from the map and the first matching list entry. The textItem and scrollItem
    * fields are not cleared, and draw uses those fields, so a removed current box is still drawn.
    */
   public final void removeItem(int id) {
      this.itemsById.remove(new Integer(id));

      for(int i = 0; i < this.itemList.size(); ++i) {
         if(((EffectItem)this.itemList.elementAt(i)).id == id) {
            this.itemList.removeElementAt(i);
            break;
         }
      }

      this.dirty = true;
   }
}
