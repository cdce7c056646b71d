/*
 * Text input component that, when props[51] is 1, replaces the game display with a text screen
 * holding one TextField and confirm and cancel commands, then shows the entered text wrapped to
 * its inner width. paint opens that screen once, guarded by screenOpen. onItemChosen copies the
 * field's string back on confirm, sets props[51] to 2 or 3 and returns to the game thread's
 * screen. Later paints draw the stored wrapped lines over the base decoration.
 */
package com.tordetix.ui;

import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.script.MovieInstance;
import com.tordetix.util.TextLayout;
import com.tordetix.util.TextPainter;

import javax.game.ui.GameCanvas;
import javax.game.ui.ItemListener;
import javax.game.ui.MenuItem;
import javax.game.ui.TextField;
import javax.game.ui.TextScreen;

public final class InputBox extends Component implements ItemListener {
    String[] wrappedLines;
    protected boolean screenOpen;
    protected TextField editField;
    protected TextScreen inputScreen;
    protected String text;

    public InputBox(MovieInstance mi, int[] props) {
        super(mi, props);
        this.text = "";
        this.inputScreen = new TextScreen("输入框");
        this.screenOpen = false;
        this.editField = null;
        // Type code 23 overwrites the 0 set by the Component constructor.
        props[2] = 23;
        MenuItem confirm = new MenuItem("确认", 6, 0);
        MenuItem cancel = new MenuItem("取消", 1, 0);
        this.editField = new TextField("请在下面输入", "", 1000, 0);
        this.inputScreen.addItem(this.editField);
        this.inputScreen.addItem(confirm);
        this.inputScreen.addItem(cancel);
        // Commands chosen on this screen are delivered to onItemChosen.
        this.inputScreen.setCallback(this);
    }

    public final void setMaxSize(int maxSize) {
        if (this.editField != null) {
            this.editField.setMaxSize(maxSize);
        }
    }

    public final void setText(String text) {
        this.text = text;
        if (this.editField != null) {
            this.editField.setString(text);
            // Lines are wrapped here once, against the inner width at this moment; paint only
            // draws the stored lines.
            getInnerRect(Component.tempRect);
            this.wrappedLines = TextLayout.wrapLines(this.text, Component.tempRect.width, TextPainter.largeFont);
        }
    }

    // props[51]: 2 after the confirm command (type 6), 3 after any other command
    @Override
    public final void onItemChosen(MenuItem item) {
        if (item.getCommandType() == 6) {
            // The cast expects the TextField added first in the constructor to be item 0.
            this.text = ((TextField) this.inputScreen.getItem(0)).getString();
            getInnerRect(Component.tempRect);
            this.wrappedLines = TextLayout.wrapLines(this.text, Component.tempRect.width, TextPainter.largeFont);
            this.props[51] = 2;
        } else {
            this.props[51] = 3;
        }
        // The game thread's screen is restored whichever command was chosen, and screenOpen is
        // cleared so a later props[51] of 1 can open the screen again.
        GameController.sessionManager.showScreen(GameThread.instance);
        this.screenOpen = false;
    }

    @Override
    public final void paint(GameCanvas g) {
        if (this.props[51] != 1) {
            super.paint(g);
            if (this.wrappedLines != null) {
                getAbsolutePos(Component.scratchPoint);
                getInnerRect(Component.tempRect);
                Component.tempRect.left += Component.scratchPoint.originX;
                Component.tempRect.top += Component.scratchPoint.originY;
                for (int i = 0; i < this.wrappedLines.length; i++) {
                    TextPainter.drawTextLines(g, this.wrappedLines[i], Component.tempRect.left, Component.tempRect.top, this.props[26], 0, false, 20);
                    // Each line sits one font height below the previous one, starting at the top
                    // of the content area.
                    Component.tempRect.top += TextPainter.currentFontHeight();
                }
            }
        } else if (!this.screenOpen) {
            // props[51] == 1: open the input screen once
            attach();
            this.screenOpen = true;
            if (this.inputScreen != null) {
                // The field is reloaded from text, so an edit that was cancelled earlier starts
                // again from the last confirmed value.
                this.editField.setString(this.text);
                GameController.sessionManager.showScreen(this.inputScreen);
            }
        }
    }

    public final String getText() {
        return this.text;
    }
}
