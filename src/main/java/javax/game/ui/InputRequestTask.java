/*
 * Runs on the host's handler as a self-reposting poll. The first run creates the field and
 * registers it as the manager's editText, and each later run only checks whether it was dismissed.
 * The final run hides the keyboard, removes the field, clears the manager's reference and passes
 * the text on. One instance serves one request, since its field is made only once.
 */
package javax.game.ui;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * Puts an edit field over the screens and shows the keyboard. The task then checks the field again
 * every 100 ms; once Done or Back closed it, the text goes to the manager's callback and the field
 * is removed.
 */
final class InputRequestTask implements Runnable {
  InputRequestTask(ScreenManager screenManager, int type, String description) {
    this.manager = screenManager;
    this.type = type;
    this.description = description;
  }

  @Override
  public final void run() {
    InputMethodManager imm = (InputMethodManager) this.manager.host.getActivity()
            .getSystemService(Context.INPUT_METHOD_SERVICE);

    if (this.editText == null) {
      this.editText = new DismissableEditText(this.manager.host.getActivity());
      this.manager.editText = this.editText;
      this.editText.setSingleLine(true);
      this.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
      // 65536 marks a password field, as in TextField
      if ((this.type & 65536) != 0) {
        // Only the password bit changes the input type; other type values keep the default text
        // field.
        this.editText.setInputType(129);
      }
      this.editText.setHint(this.description);
      this.manager.container.addView(this.editText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      // The field takes focus first so that showSoftInput opens the keyboard for it.
      this.editText.requestFocus();
      imm.showSoftInput(this.editText, InputMethodManager.SHOW_IMPLICIT);
    } else if (this.editText.isDismissed()) {
      imm.hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
      this.manager.container.removeView(this.editText);
      this.manager.editText = null;
      this.manager.callback.setMessage(this.editText.getText().toString());
      // Returning without reposting ends the polling.
      return;
    }
    // Both the first run and every check that finds the field still open come here, so the task
    // repeats every 100 ms until the field is dismissed.
    this.manager.host.getHandler().postDelayed(this, 100);
  }

  final ScreenManager manager;

  final int type;

  final String description;

  private DismissableEditText editText;
}
