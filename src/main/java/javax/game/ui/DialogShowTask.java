/*
 * A Runnable queued when an Alert is shown. It builds the alert's view against the manager's
 * display and then shows its dialog.
 */
package javax.game.ui;

final class DialogShowTask implements Runnable {
  DialogShowTask(ScreenManager screenManager, Alert alert) {
    this.manager = screenManager;
    this.alert = alert;
  }

  @Override
  public final void run() {
    this.alert.createView(this.manager.host);
    this.alert.getDialog().show();
  }

  final ScreenManager manager;

  final Alert alert;
}
