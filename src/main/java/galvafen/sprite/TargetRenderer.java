/*
 * Redraws a target Actor at its own position minus an offset, hiding the target's labels and
 * shadow for that draw and showing them again afterwards. Nothing is drawn until a target is set
 * and setActive(true) is called.
 */
package galvafen.sprite;

import com.tordetix.droid.atlas.ClipCanvas;
import com.tordetix.cache2.GameConfig;
import com.tordetix.gui.widget.Actor;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

/**
 * 目标渲染器，在偏移位置重新绘制目标
 */
public final class TargetRenderer {

	/**
	 * False by default, so draw does nothing until setActive(true).
	 */
	private boolean active;
	private boolean updateOnDraw = true;
	private int offsetX, offsetY;
	private Actor target;

	public final Actor getTarget() {
		return target;
	}

	/**
	 * When GameView.useGL is set, the offsets are divided by the parsed screen scale and truncated,
	 * so 30 at scale 1.5 becomes 20. Non-numeric scale text throws NumberFormatException.
	 */
	public final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;

		if (GameView.useGL) {
			float scale = 0;
			scale = Float.parseFloat(GameConfig.getScreenScaleText());

			offsetX = (int) (offsetX / scale);
			offsetY = (int) (offsetY / scale);
		}
	}

	public final void setTarget(Actor target) {
		this.target = target;
	}

	public final void draw(GameCanvas g) {

		if (target == null || !active) {
			return;
		}

		// Under GL the offsets were already divided by the screen scale in setOffset; for example,
		// target x 200 minus offset 20 draws at 180.
		int x = target.getX() - offsetX;
		int y = target.getY() - offsetY;

		target.setLabelled(false);

		if (target.getChild("shadow") != null) {
			target.getChild("shadow").setVisible(false);
		}

		float scaleOld = 0;

		if (GameView.useGL) {

			scaleOld = ((ClipCanvas) g).getScale();

			float scale = 0;
			scale = Float.parseFloat(GameConfig.getScreenScaleText());

			((ClipCanvas) g).setScale(scale);
		}

		target.drawSimple(g, x, y);

		if (GameView.useGL) {

			((ClipCanvas) g).setScale(scaleOld);
		}

		// With updateOnDraw, which defaults to true, each draw also advances the target through
		// update.
		if (updateOnDraw) {
			target.update();
		}

		// Label and shadow are turned back on after the draw, whatever they were before.
		target.setLabelled(true);

		if (target.getChild("shadow") != null) {
			target.getChild("shadow").setVisible(true);
		}
	}

	public final void setUpdateOnDraw(boolean updateOnDraw) {
		this.updateOnDraw = updateOnDraw;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}
}
