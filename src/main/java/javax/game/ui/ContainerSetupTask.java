/*
 * A Runnable handed to the display's execute by the ScreenManager constructor. It creates a
 * FrameLayout, stores it as the manager's container and makes it the activity's content view.
 */
package javax.game.ui;

import android.widget.FrameLayout;

final class ContainerSetupTask implements Runnable {
  ContainerSetupTask(ScreenManager screenManager) {
    this.manager = screenManager;
  }

  @Override
  public final void run() {
    this.manager.container = new FrameLayout(this.manager.host.getActivity());
    this.manager.host.getActivity().setContentView(this.manager.container);
  }

  final ScreenManager manager;
}
