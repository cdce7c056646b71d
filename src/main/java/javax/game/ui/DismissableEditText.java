/*
 * An EditText that remembers whether the user closed it with the keyboard's Done action or the
 * Back key. The flag only ever turns true, and callers poll isDismissed.
 */
package javax.game.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

final class DismissableEditText extends EditText {
  private boolean dismissed = false;

  public DismissableEditText(Context ctx) {
    super(ctx);
  }

  @Override
  public final void onEditorAction(int actionCode) {
    if (actionCode == EditorInfo.IME_ACTION_DONE) {
      this.dismissed = true;
    }

    super.onEditorAction(actionCode);
  }

  @Override
  public final boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      this.dismissed = true;
    }
    // Returning false lets Back continue to the input method and the usual key handling.
    return false;
  }

  public final boolean isDismissed() {
    return this.dismissed;
  }
}
