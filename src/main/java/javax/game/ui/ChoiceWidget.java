/*
 * A form item that offers a list of choices and hands all its work to a delegate. The delegate is
 * a RadioChoice or a CheckBoxChoice, chosen by the mode given at construction. Rendering, size,
 * selection and view calls all pass to that delegate unchanged.
 */
package javax.game.ui;

import android.view.View;
import android.view.ViewGroup;

import javax.game.app.Display;

public final class ChoiceWidget extends Item implements Choice {
  private com.tordetix.droid.ui.ChoiceItem impl;

  public ChoiceWidget(String caption, int mode, String[] choices) {
    this(caption, mode, choices, (byte) 0);
  }

  private ChoiceWidget(String caption, int mode, String[] choices, byte unused) {
    super(caption);

    // Only modes 1, 2 and 4 are accepted. Any other mode throws before a delegate is created, so
    // impl is never left null.
    if (mode != 4 && mode != 2 && mode != 1) {
      throw new IllegalArgumentException("Illegal choice type");
    }

    this.choiceType = mode;

    // Modes 1 and 4 both get a radio delegate, and mode 2 gets a check-box delegate.
    switch (mode) {
      case 1:
      case 4:
        this.impl = new com.tordetix.droid.ui.RadioChoice(caption, choices);
        break;
      case 2:
        this.impl = new com.tordetix.droid.ui.CheckBoxChoice(caption, choices);
      default:
    }
  }

  @Override
  public final void render(Display host, ViewGroup parent) {
    this.impl.render(host, parent);
  }

  @Override
  public final int size() {
    return this.impl.size();
  }

  @Override
  public final void setSelectedFlags(boolean[] flags) {
    this.impl.setSelectedFlags(flags);
  }

  @Override
  public final int getSelectedIndex() {
    return this.impl.getSelectedIndex();
  }

  @Override
  public final int getSelectedFlags(boolean[] flags) {
    return this.impl.getSelectedFlags(flags);
  }

  @Override
  public final View getView() {
    return this.impl.getView();
  }

  /**
   * Holds the validated mode, which is always 1, 2 or 4.
   */
  int choiceType;
}
