package com.tordetix.ui;

import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.script.MovieInstance;
import com.tordetix.util.TextLayout;
import com.tordetix.util.TextPainter;
import com.tordetix.a.c.geometry.Rect;

import javax.game.ui.ae;
import javax.game.ui.l;
import javax.game.ui.m;
import javax.game.ui.w;
import javax.game.ui.z;

/**
 * Shows wrapped text in place. When props[51] is 1, the next paint opens a separate input screen,
 * and the chosen command then sets props[51] to 2 or 3.
 */
public final class InputBox extends Component implements m {
    String[] wrappedLines;
    protected boolean confirmed;
    protected ae editField;
    protected w inputField;
    protected String text;

    public InputBox(MovieInstance self, int[] data) {
        super(self, data);
        this.text = "";
        this.inputField = new w("输入框");
        this.confirmed = false;
        this.editField = null;
        // Written after super(), which sets the type slot to 0.
        data[2] = 23;
        l confirm = new l("确认", 6, 0);
        l cancel = new l("取消", 1, 0);
        this.editField = new ae("请在下面输入", "", 1000, 0);
        this.inputField.a(this.editField);
        this.inputField.a(confirm);
        this.inputField.a(cancel);
        this.inputField.a(this);
    }

    public final void setMaxSize(int maxSize) {
        if (this.editField != null) {
            this.editField.a(maxSize);
        }
    }

    public final void setText(String text) {
        this.text = text;
        if (this.editField != null) {
            this.editField.b(text);
            getInnerRect(Component.tempRect);
            // wrappedLines is rebuilt only here and after confirm, so a cancel keeps the previous
            // text and lines.
            this.wrappedLines = TextLayout.wrapLines(this.text, Component.tempRect.width, TextPainter.largeFont);
        }
    }

    // props[51]: 2 after the confirm command (type 6), 3 after any other command
    @Override
    public final void a(l item) {
        if (item.a() == 6) {
            // The cast expects the ae added first in the constructor to be item 0.
            this.text = ((ae) this.inputField.a(0)).b();
            getInnerRect(Component.tempRect);
            this.wrappedLines = TextLayout.wrapLines(this.text, Component.tempRect.width, TextPainter.largeFont);
            this.props[51] = 2;
        } else {
            this.props[51] = 3;
        }
        GameController.sessionManager.a(GameThread.instance);
        // Cleared so that setting props[51] back to 1 opens the input screen again.
        this.confirmed = false;
    }

    @Override
    public final void paint(z g) {
        if (this.props[51] != 1) {
            super.paint(g);
            if (this.wrappedLines != null) {
                getAbsolutePos(Component.scratchPoint);
                getInnerRect(Component.tempRect);
                Rect rect = Component.tempRect;
                rect.left += Component.scratchPoint.originX;
                rect = Component.tempRect;
                rect.top += Component.scratchPoint.originY;
                for (int i = 0; i < this.wrappedLines.length; i++) {
                    TextPainter.drawTextLines(g, this.wrappedLines[i], Component.tempRect.left, Component.tempRect.top, this.props[26], 0, false, 20);
                    // Rows advance by TextPainter.currentFontHeight() with no extra gap.
                    Component.tempRect.top += TextPainter.currentFontHeight();
                }
            }
        } else if (!this.confirmed) {
            // props[51] == 1: open the input screen once
            attach();
            // Set before opening, so further paints while props[51] stays 1 do not open the screen
            // again.
            this.confirmed = true;
            if (this.inputField != null) {
                this.editField.b(this.text);
                GameController.sessionManager.a(this.inputField);
            }
        }
    }

    public final String getText() {
        return this.text;
    }
}
