/*
 * Draws queued text labels as a column stacked upward from near the bottom of the map view, moving
 * each one right by 7 on every drawn frame. addLabel fills the ItemStore, syncLabels attaches the
 * draw list to it, and drawLabels places, clips and paints the labels until the last one reaches
 * GameActivity.bottomLimit.
 */
package galvafen.effect2;

import com.tordetix.droid.GameActivity;
import com.tordetix.map.MapView;
import com.tordetix.util.TextPainter;

import java.util.Vector;

import javax.game.ui.GameCanvas;

/**
     从下往上排列并横向滚动显示字幕
 */
public final class LabelRenderer {
    private ItemStore store = new ItemStore(this);
    private Vector labels = null;

    /**
         同步标签
     */
    public final void syncLabels() {
        // labels only ever holds the store's own vector or null, so after this first assignment
        // new addLabel items show up without further syncing.
        if (labels == null) {
            labels = store.getItems();
        }
        else if (store.getItems().size() > labels.size()) {
            int count = store.getItems().size();
            for (int i = labels.size(); i < count; i++) {
                labels.addElement(store.getItems().elementAt(i));
            }
        }
    }

    public final void addLabel(String text, int x, int y, int color, int outlineColor, boolean outlined) {
        LabelItem item = new LabelItem(text, x, y, color, outlineColor, outlined);

        store.addItem(item);
    }

    public final void drawLabels(GameCanvas g) {
        if (labels == null || MapScene.inputLocked) {
            return;
        }

        int size = labels.size();

        // Example: viewHeight 290 and largeFontHeight 20 put label 0 at y 240, label 1 at 215 and
        // label 9 at 15.
        int baseY = MapView.viewHeight - 50;
        int wrapPeriod = 0;

        for (int i = 0; i < size && labels != null; i++) {

            if (wrapPeriod == 0) {
                ((LabelItem) labels.elementAt(i)).y = baseY - (TextPainter.largeFontHeight + 5) * i;
            }
            else {
                ((LabelItem) labels.elementAt(i)).y = baseY - (TextPainter.largeFontHeight + 5) * (i % wrapPeriod);
            }

            // With the numbers above, label 10 would get y -10, so wrapPeriod becomes 10, that
            // label restarts at 240 and label 11 lands at 215.
            if (((LabelItem) labels.elementAt(i)).y <= 0) {
                wrapPeriod = i;
                ((LabelItem) labels.elementAt(i)).y = baseY;
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            g.setClip(((LabelItem) labels.elementAt(i)).x,
                         ((LabelItem) labels.elementAt(i)).y,
                         TextPainter.largeFont.measureText(((LabelItem) labels.elementAt(i)).text),
                         TextPainter.largeFontHeight);
            TextPainter.drawTextLines(g,
                                    ((LabelItem) labels.elementAt(i)).text,
                                    ((LabelItem) labels.elementAt(i)).x,
                                    ((LabelItem) labels.elementAt(i)).y,
                                    ((LabelItem) labels.elementAt(i)).color,
                                    ((LabelItem) labels.elementAt(i)).outlineColor,
                                    ((LabelItem) labels.elementAt(i)).outlined,
                                    20);

            ((LabelItem) labels.elementAt(i)).x += 7;

            // Only the last label's x is tested; clearing the shared vector also empties the
            // store, and setting labels to null ends the loop.
            if (((LabelItem) labels.elementAt(size - 1)).x >= GameActivity.bottomLimit) {
                labels.removeAllElements();
                labels = null;
            }

            g.setClip(clipX, clipY, clipW, clipH);
        }
    }
}
