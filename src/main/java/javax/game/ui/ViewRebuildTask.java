/*
 * Runs after GL is dropped. It clears the view, builds a new one on the current path and puts it
 * into the emptied container. It also clears the shared render canvas, so render then creates one
 * of the matching type.
 */
package javax.game.ui;

final class ViewRebuildTask implements Runnable {
  ViewRebuildTask(GameView gameView) {
    this.owner = gameView;
  }

  @Override
  public final void run() {
    this.owner.view = null;
    this.owner.createView(this.owner.manager.getHost());
    this.owner.manager.container.removeAllViews();
    this.owner.manager.container.addView(this.owner.getView());

    GameView.renderCanvas = null;
  }

  final GameView owner;
}
