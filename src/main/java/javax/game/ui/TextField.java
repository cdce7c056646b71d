/*
 * Builds a labelled single-line text editor in render, optionally sharing its row with a button,
 * and keeps the text in a field until then. Before render, getString and setString work on that
 * field; after it, getString reads the live EditText and setString writes to both. The constraints
 * value can select a password editor. Label changes after render are applied by posting this
 * Runnable to the display's handler.
 */
package javax.game.ui;

import android.app.Activity;
import android.text.InputFilter;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordetix.droid.GameActivity;

import javax.game.app.Display;

/**
 * Keeps its own label and overrides getLabel, so the label stored in Item is never set.
 */
public final class TextField extends Item implements Runnable {

    private String label;
    private String text;
    private int maxSize;
    private int constraints;
    private View container;
    private TextView labelView;
    private EditText editor;
    private Display display;
    /**
     * Decides whether render puts a button labelled with buttonText on the editor's row.
     */
    private boolean hasButton;
    private Button button;
    private String buttonText;

    public TextField(String label, String text, int maxSize, int constraints) {
        this.label = label;
        this.text = text;
        this.maxSize = maxSize;
        this.constraints = constraints;
    }

    @Override
    public final View getView() {
        return container;
    }

    /**
     * Changes only the limit used by the next render; an editor already built keeps its old length
     * filter.
     */
    public final void setMaxSize(int size) {
        this.maxSize = size;
    }

    @Override
    public final void setLabel(String aLabel) {
        this.label = aLabel;
        // Before render, labelView and display are null, so nothing is posted and render shows the
        // new label.
        if(this.labelView != null)
            display.getHandler().post(this);
    }

    @Override
    public final void render(Display aDisplay, final ViewGroup parent) {
        display = aDisplay;
        final Activity activity = aDisplay.getActivity();
        aDisplay.prepareLayout();
        LinearLayout layout = new LinearLayout(Display.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.labelView = new TextView(activity);
        Display.viewTracker.track(this.labelView);
        // The same flag 65536 also masks the value in setString's log output.
        final int constraints = this.constraints;


        final ArrowKeyMovementMethod movementMethod = new ArrowKeyMovementMethod();
        // 65536 marks a password field
        final TransformationMethod transformation = ((constraints & 65536) != 0)?
            new PasswordTransformationMethod() :
            new SingleLineTransformationMethod();

        EditText edit = new EditText(activity);
        edit.setMovementMethod(movementMethod);
        edit.setTransformationMethod(transformation);
        if((constraints & 65536) != 0)
            edit.setInputType(129);
        this.editor = edit;

        Display.viewTracker.track(this.editor);
        this.editor.setFocusable(true);
        // Integer arithmetic: with screenWidth 480 the editor gets 480*7/8-10 = 410 and the button
        // 480/8 = 60, so both fit on one 480-wide row.
        this.editor.setWidth(GameActivity.screenWidth * 7 / 8 - 10);
        // The length filter is set before setText, so initial text longer than maxSize is cut to
        // maxSize characters, and typing cannot go past it either.
        this.editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxSize)});
        labelView.setText(this.label);
        editor.setText(this.text);
        layout.addView(this.labelView);
        if(this.hasButton) {
            this.button = new Button(aDisplay.getActivity());
            this.button.setText(this.buttonText);
            this.button.setWidth(GameActivity.screenWidth / 8);
            Display.viewTracker.track(this.button);
            RelativeLayout editorRow = new RelativeLayout(Display.activity);
            RelativeLayout.LayoutParams editorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The editor is pinned left and the button right within one RelativeLayout row.
            editorParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            this.editor.setLayoutParams(editorParams);
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            this.button.setLayoutParams(buttonParams);
            editorRow.addView(this.editor);
            editorRow.addView(this.button);
            layout.addView(editorRow);
        } else {
            layout.addView(this.editor);
        }
        this.container = layout;
        // Adds 10 pixels of bottom padding below the editor.
        layout.setPadding(0, 0, 0, 10);
    }

    public final String getString() {
        // After render the editor holds the current value, since typed text is never copied back
        // into text.
        if(editor != null)
            return editor.getText().toString();
        else
            return this.text;
    }

    public final void setString(String value) {
        this.text = value;
        // Sets the editor directly without posting to the display handler, so after render this
        // must run on the UI thread.
        if(editor != null) editor.setText(this.text);
        Log.d("", "TextField.setString(" + ((this.constraints & 65536) != 0 ? "***" : value) + ")");
        return;
    }

    @Override
    public final String getLabel() { return this.label; }

    /**
     * editor exists only after render; the selection start is the caret position when no text is
     * selected.
     */
    public final int getCaretPosition() { return editor.getSelectionStart(); }

    public final Button getButton() {
        button.getText();
        return this.button;
    }

    public final boolean hasButtonEnabled() { return this.hasButton; }

    @Override
    public final void run() {
        // Posted by setLabel only once labelView exists, so labelView is not null here.
        labelView.setText(this.label);
    }
}
