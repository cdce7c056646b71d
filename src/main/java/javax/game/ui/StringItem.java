/*
 * Shows a label above a single-line text in a vertical layout built by render, which also hands
 * both text views to Display.viewTracker. Later label changes are applied by posting this Runnable
 * to the display's handler, so view updates run on that handler's thread.
 */
package javax.game.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.game.app.Display;

public final class StringItem extends Item implements Runnable {

    private String text;
    private int flags;
    private View container;
    private TextView labelView;
    private TextView textView;
    private Display display;

    public StringItem(String label, String text) {
        this(label, text, (byte) 0);
    }

    private StringItem(String aLabel, String aText, byte unused) {
        setLabel(aLabel);
        this.text = aText;
        this.flags = 0;
    }

    @Override
    public final View getView() {
        return container;
    }

    @Override
    public final void setLabel(String aLabel) {
        // The constructor calls this before render, when labelView and display are still null. The
        // null check skips posting then, and render shows the stored label instead.
        super.setLabel(aLabel);
        if(labelView != null)
            display.getHandler().post(this);
    }

    @Override
    public final void render(Display aDisplay, final ViewGroup parent) {
        display = aDisplay;
        LinearLayout layout = new LinearLayout(Display.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.container = layout;

        this.labelView = new TextView(Display.activity);
        labelView.setSingleLine(true);
        labelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.textView = new TextView(Display.activity);
        textView.setSingleLine(true);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(labelView);
        layout.addView(textView);
        textView.setText(this.text);
        labelView.setText(getLabel());
        Display.viewTracker.track(textView);
        Display.viewTracker.track(labelView);
    }

    @Override
    public final void run() {
        // Reads the current fields when the posted run executes, so a run that executes after
        // several changes shows the latest label.
        if(textView != null)
            textView.setText(text);
        if(labelView != null)
            labelView.setText(getLabel());
    }
}
