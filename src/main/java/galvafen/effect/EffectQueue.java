/*
 * Keeps an ordered list of Command entries that draw sprites, tiled or repeated images,
 * rectangles, numbers and text, plus invisible hotspots that can be hit-tested. Entries are
 * appended by addEntry and addressed afterwards by the index it returns; updateEntry edits one
 * field at a time, with sprites and text resolved from ScriptInterpreter's heap. draw walks the
 * list in insertion order, so later entries paint over earlier ones, while findTriggered scans the
 * same list for hotspots containing a point. setEnabled only gates draw; entries and hit-testing
 * are unaffected.
 */
package galvafen.effect;

import com.tordetix.a.resource.Sprite;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.util.MathUtil;
import com.tordetix.util.TextPainter;

import java.util.Vector;

import javax.game.ui.GameCanvas;

public final class EffectQueue {

    /**
     * Commands in insertion order; a position here is the index addEntry returned, valid until
     * property 3 empties the list.
     */
    private Vector entries = new Vector();
    private boolean enabled = true;

    public final int findTriggered(int packedXY, int requestedType) {
        // Only requestedType 100 is handled; any other type returns the -123456789 sentinel at
        // once.
        switch (requestedType) {
            case 100:
                // X is the high 16 bits, sign-extended by >>, and Y the low 16 bits unsigned;
                // 0x00320014 gives 50, 20.
                int triggerX = packedXY >> 16;
                int triggerY = packedXY & 0xffff;
                int count = entries.size();

                for (int i = 0; i < count; i++) {
                    Command cmd = (Command) entries.elementAt(i);
                    // Type 6 entries are hotspots whose rectangle is x, y, param, extra; value is
                    // returned for the first visible one in list order that contains the point.
                    if (cmd.type == 6 && cmd.visible
                            && MathUtil.containsPoint(
                            cmd.x, cmd.y, cmd.param, cmd.extra,
                            triggerX, triggerY)) {
                        return cmd.value;
                    }
                }
                return -123456789;
        }
        return -123456789;
    }

    public final int addEntry(int type, int x, int y, int param,
                              Sprite sprite, int value, int extra) {
        // Type 7 is not stored itself: it adds a type 6 hotspot at the last entry's position,
        // sized to that entry's current sprite frame, with value as its trigger result. The list
        // must not be empty and the last entry needs a sprite, since lastElement and the frame
        // lookups are used directly.
        if (type == 7) {
            Command last = (Command) entries.lastElement();
            int w = last.sprite.getFrameWidth(last.value);
            int h = last.sprite.getFrameHeight(last.value);
            Command hotspot = new Command(this, null, value, last.x, last.y, w, 6, h);
            entries.addElement(hotspot);
            // The returned index is what updateEntry takes to change this entry later.
            return entries.size() - 1;
        } else {
            Command cmd = new Command(this, sprite, value, x, y, param, type, extra);
            entries.addElement(cmd);
            return entries.size() - 1;
        }
    }

    public final void updateEntry(int index, int property, int value) {
        Command cmd = null;
        if (entries.size() > index) {
            cmd = (Command) entries.elementAt(index);
        }

        // Properties: 0 and 4 set param, 1 visibility, 5 value, 6 the sprite and 7 the text (both
        // looked up from the script heap handle in value); 2 blanks the entry and 3 empties the
        // whole queue. Other codes change nothing.
        switch (property) {
            case 0:
            case 4:
                cmd.param = value;
                return;
            case 1:
                cmd.visible = value != 0;
                return;
            case 2:
                cmd.sprite = null;
                // Type -1 matches no draw case and the sprite is gone, so the entry stays in
                // place, keeping later indices valid, but draws nothing.
                cmd.type = -1;
                return;
            case 3:
                // Every stored index becomes stale after this; index plays no part here.
                entries.removeAllElements();
                return;
            case 5:
                cmd.value = value;
                return;
            case 6:
                cmd.sprite = (Sprite) ScriptInterpreter.getHeapObject(value);
                return;
            case 7:
                // The TextState is created on first use and then reused, so the scroll position
                // survives a text change.
                if (cmd.data == null) {
                    cmd.data = new TextState(this);
                }
                TextState state = (TextState) cmd.data;
                state.text = (String) ScriptInterpreter.getHeapObject(value);
                return;
        }
    }

    public final void addSprite(Sprite sprite, int frame, int x, int y) {
        // Type 0 with param 0 fails draw's param test, so this entry is drawn as one plain sprite
        // frame with extra 0.
        addEntry(0, x, y, 0, sprite, frame, 0);
    }

    public final void draw(GameCanvas canvas) {
        // While disabled nothing is drawn, but entries are kept.
        if (!enabled) {
            return;
        }

        int count = entries.size();
        for (int i = 0; i < count; i++) {
            Command cmd = (Command) entries.elementAt(i);

            // Hidden entries and type 6 hotspots are never painted.
            if (!cmd.visible || cmd.type == 6) {
                continue;
            }

            // Entries with a positive param, and every type 4 entry, go through the typed switch;
            // the rest fall through to a single sprite frame below.
            if (cmd.param > 0 || cmd.type == 4 || cmd.param == 5) {
                switch (cmd.type) {
                    default:
                        break;

                    // Types 0 and 1 draw a strip of length param from frame value; types 2 and 3
                    // use value as the colour and param by extra as the rectangle size.
                    case 0:
                        TextPainter.drawTiledImage(
                                canvas, cmd.x, cmd.y, cmd.param,
                                cmd.sprite, cmd.value, cmd.extra);
                        break;

                    case 1:
                        TextPainter.drawRepeatedImage(
                                canvas, cmd.x, cmd.y, cmd.param,
                                cmd.sprite, cmd.value, cmd.extra);
                        break;

                    case 2:
                        canvas.setColor(cmd.value);
                        canvas.fillRect(cmd.x, cmd.y, cmd.param, cmd.extra);
                        break;

                    case 3:
                        canvas.setColor(cmd.value);
                        canvas.drawRect(cmd.x, cmd.y, cmd.param, cmd.extra);
                        break;

                    case 4:
                        // param is drawn as decimal digits, so property 0 or 4 updates the number
                        // a type 4 entry shows.
                        TextPainter.drawGlyphString(
                                canvas, cmd.sprite, cmd.value,
                                String.valueOf(cmd.param),
                                cmd.x, cmd.y, 0, cmd.extra);
                        break;

                    case 5:
                        cmd.sprite.draw(canvas, cmd.value, cmd.x, cmd.y, cmd.extra, cmd.param);
                        break;

                    case 8:
                    case 9:
                        TextState ts = (TextState) cmd.data;

                        // Type 9 moves the text left 2 px per draw call; once scroll + width drops
                        // below 0 it restarts at param, the box's right edge. With param 120 and
                        // width 80, scroll goes -2, -4, down to -80, and the next call sets it
                        // back to 120.
                        if (cmd.type == 9) {
                            ts.scroll -= 2;
                            if (ts.scroll + ts.width < 0) {
                                ts.scroll = cmd.param;
                            }
                        }

                        // The clip is the entry's box, param wide and one large-font line high, so
                        // scrolled text outside it is cut off.
                        canvas.setClip(cmd.x, cmd.y, cmd.param, TextPainter.largeFontHeight);
                        TextPainter.drawTextLines(
                                canvas, ts.text,
                                cmd.x + ts.scroll, cmd.y,
                                cmd.value, cmd.extra, true, 20);
                        break;
                }
                continue;
            }

            // Fallback for entries that skipped the switch: a missing sprite or negative frame
            // index draws nothing.
            if (cmd.sprite != null && cmd.value >= 0) {
                cmd.sprite.draw(canvas, cmd.value, cmd.x, cmd.y, cmd.extra);
            }
        }
    }

    public final void setEnabled(boolean flag) {
        enabled = flag;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
