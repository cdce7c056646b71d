package javax.game.ui;

import com.tordetix.droid.GameActivity;

final class ScreenSwitchTask implements Runnable {
  ScreenSwitchTask(ScreenManager manager, Displayable screen) {
    this.manager = manager;
    this.screen = screen;
  }

  @Override
  public final void run() {
    // look up whether the screen is already on the stack
    int pos = this.manager.screens.indexOf(this.screen);

    if (pos == -1) {
      // Overwrites the previous screen set by showScreen with the top of the stack, or null when
      // the stack is empty.
      this.screen.previous = this.manager.screens.size() == 0 ? null
              : (Displayable)
                      this.manager.screens.get(this.manager.screens.size() - 1);
      this.screen.attach(this.manager);
      this.screen.createView(this.manager.host);
      // The view is added before the screen joins the stack, keeping the two in the same order.
      this.manager.container.addView(this.screen.getView());
      this.manager.screens.add(this.screen);

    } else {
      // remove every screen above this one; the index stays put as the list shrinks
      for (++pos; pos < this.manager.screens.size(); ) {
        this.manager.container.removeView(((Displayable) this.manager.screens.get(pos)).getView());
        this.manager.screens.remove(pos);
      }

      // A screen already on the stack keeps its existing view and is only reattached.
      this.screen.attach(this.manager);
    }

    ((GameActivity) this.manager.host.getActivity()).setCurrentScreen(this.screen);
  }

  final ScreenManager manager;

  final Displayable screen;
}
