package com.tordetix.ui;

import com.tordetix.script.MovieInstance;
import com.tordetix.util.TextLayout;
import com.tordetix.util.TextPainter;

import javax.game.ui.Font;
import javax.game.ui.GameCanvas;

/**
 * Draws text wrapped to its inner width, one page of props[56] rows starting at row props[57].
 */
public final class TextBlock extends Component
{
    protected String[] lines;
    protected String text;
    private Font style;

    public TextBlock(MovieInstance ref, int[] nodeItem) {
        super(ref, nodeItem);
    }

    // Re-wraps the text and fits the height to the wrapped lines, capped by props[59]
    private void updateLines() {
        // Wrapping measures with the shared TextPainter.largeFont, so the block's style is swapped
        // in for the duration and the previous font is put back at the end.
        Font oldFont = TextPainter.largeFont;
        if (this.style != null) {
            TextPainter.largeFont = this.style;
        }
        getInnerRect(Component.tempRect);
        this.lines = TextLayout.wrapLines(this.text, Component.tempRect.width, TextPainter.largeFont);
        // Rows step by the font height plus the gap props[53], with no gap after the last row. For
        // example, 3 rows with height 12 and gap 2 give 3*14-2=40 before the insets are added.
        int h = ((((this.lines.length * (TextPainter.largeFont.getHeight() + this.props[53])) - this.props[53]) + this.props[16]) + this.props[18]) + this.props[21] + this.props[22];
        this.props[6] = h;
        if (this.props[59] < h) {
            this.props[6] = this.props[59];
        }
        resetCache();
        // The inner rect depends on props[6], so it is read again after the height is set.
        getInnerRect(Component.tempRect);
        this.props[54] = this.lines.length;
        // This counts the rows that fit. The gap is added once to cancel the missing trailing gap:
        // inner height 40 with font height 12 and gap 2 gives 42/14=3.
        this.props[56] = (Component.tempRect.height + this.props[53]) / (TextPainter.largeFont.getHeight() + this.props[53]);
        if (this.props[56] > 0) {
            // The page count rounds up, so 7 rows at 3 per page give 3 pages.
            this.props[55] = ((this.props[54] + this.props[56]) - 1) / this.props[56];
        } else {
            this.props[55] = 1;
        }
        if (this.props[54] > this.props[54]) {
            this.props[54] = this.props[54];
        }
        if (oldFont != null) {
            TextPainter.largeFont = oldFont;
        }
    }

    public final void setText(String txt) {
        // A null text is ignored, and the previous text and wrapping stay.
        if (txt != null) {
            this.text = txt;
            updateLines();
        }
    }

    public final void setStyle(Font font) {
        this.style = font;
    }

    @Override
    public final void paint(GameCanvas g) {
        Font oldFont = TextPainter.largeFont;
        if (this.style != null) {
            TextPainter.largeFont = this.style;
        }
        super.paint(g);
        getAbsolutePos(Component.scratchPoint);
        int y = (Component.scratchPoint.originY + this.props[16]) + this.props[21];
        Component.scratchPoint.originX += this.props[15] + this.props[19];
        int endRow = this.props[56] + this.props[57];
        if (endRow >= this.props[54]) {
            endRow = this.props[54];
        }
        for (int i = this.props[57]; i < endRow; i++) {
            TextPainter.drawTextLinesWithFont(g, this.lines[i], Component.scratchPoint.originX, y, this.props[26], this.props[25], this.props[51] != 0, TextPainter.largeFont);
            y += this.props[53] + TextPainter.largeFont.getHeight();
        }
        if (oldFont != null) {
            TextPainter.largeFont = oldFont;
        }
    }

    public final String getText() {
        return this.text;
    }

    public final void refresh() {
        if (this.text != null) {
            updateLines();
        }
    }

    public final Font getStyle() {
        return this.style;
    }
}
