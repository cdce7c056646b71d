package galvafen.sprite;

import com.tordetix.cache.AnimatedSprite;
import com.tordetix.droid.atlas.ClipCanvas;
import com.tordetix.game.loop.GameController;
import com.tordetix.cache2.GameConfig;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

/**
 * NPC飘浮物
 */
public final class NpcSprite extends Sprite {

	private int npcId;
	public boolean fixed = false;
	public boolean blocked = false;
	public int taskIds[];
	public String label3 = null;

	private NpcSprite(int kind, int npcId, int serial) {
		super(kind, serial);
		this.npcId = npcId;
	}

	/**
	 * 创建NPC飘浮物
	 */
	public static NpcSprite create(byte kind, int npcId, int serial, int objId) {

		NpcSprite sprite = new NpcSprite(kind, npcId, serial);

		// The body is loaded from "<objId>.ctn" only for a nonzero objId. With 0 no body part is
		// set.
		if (objId != 0) {
			sprite.setValueWith("body", objId + ".ctn", true);
		}
		return sprite;
	}

	public final int getNpcId() {
		return npcId;
	}

	public final int[] getTaskIds() {
		return taskIds;
	}

	public final String getLabel2() {
		return label3;
	}

	@Override
	public final void drawContent(GameCanvas g, int x, int y) {

		if (!ready) {
			return;
		}

		float scaleOld = 0;
		if (GameView.useGL) {

			scaleOld = ((ClipCanvas) g).getScale();

			((ClipCanvas) g).setScale(GameConfig.getScreenScale());
		}

		paintEffects(g, x, y, true);
		drawSimple(g, x, y);
		paintEffects(g, x, y, false);

		if (GameView.useGL) {

			((ClipCanvas) g).setScale(scaleOld);
		}
	}

	@Override
	public final boolean updateState(int state, boolean moved, boolean forced) {
		// With no children, super is not called and false is returned.
		boolean render = false;

		if (children.size() != 0) {
			render = super.updateState(state, moved, forced);

			if (forced) {
				render = true;
			}

			// A body plays sequence 1 when moved and 0 when standing, on every render, not only on
			// change.
			if (render) {
				AnimatedSprite body = getChild("body");

				if (body != null) {

					if (moved) {
						body.play(1, 0, 0, null, null);
					} else {
						body.play(0, 0, 0, null, null);
					}
				}
			}
		}

		return render;
	}

	@Override
	public final void drawOverlay(GameCanvas g, int x, int y, boolean flush) {
		AnimatedSprite body = getChild("body");

		if (body == null) {
			return;
		}

		float scale = 0;

		// Under GameView.useGL, x and y are divided by the scale before use, so 300 at scale 2
		// becomes 150.
		if (GameView.useGL) {
			scale = Float.parseFloat(GameConfig.getScreenScaleText());

			x = (int) (x / scale);
			y = (int) (y / scale);
		}
		// The draw point is shifted by offsetX and offsetY, then 9 more. For example, x 100
		// with offsetX 4 gives 87.
		int xx = x - offsetX;

		int yy = y - offsetY;

		xx -= 9;

		yy -= 9;

		if (GameConfig.isHighResolution()) {// 高分辨率
			// With doubleScale the body draws at the current canvas scale. Without it the
			// screen scale is applied just for the draw and then restored.
			if (GameConfig.doubleScale) {
				g.setClip(x - 20, y - 32, 48, 48 + 12);

				// Mirroring is set to flush only for the draw and restored afterwards.
				boolean mirrored = body.isMirrored();
				body.setMirrored(flush);

				body.drawSimple(g, xx, yy);

				body.setMirrored(mirrored);
			} else {
				g.setClip(x - 50, y - 10, 100 + 100, 50);
				boolean mirrored = body.isMirrored();
				body.setMirrored(flush);

				float scaleOld = 0;
				if (GameView.useGL) {

					scaleOld = ((ClipCanvas) g).getScale();

					scale = Float.parseFloat(GameConfig.getScreenScaleText());

					((ClipCanvas) g).setScale(scale);
				}
				body.drawSimple(g, xx, yy);

				body.setMirrored(mirrored);

				if (GameView.useGL) {

					((ClipCanvas) g).setScale(scaleOld);
				}
			}
		} else {// 标准分辨率
			g.setClip(x - 12, y - 18, 12 + 11, 15 + 12);
			boolean mirrored = body.isMirrored();
			body.setMirrored(flush);

			body.drawSimple(g, xx, yy);
			body.setMirrored(mirrored);
		}
		// Ends with the full-view setClip call so later drawing is not limited to this sprite's
		// region.
		g.setClip(0, 0, com.tordetix.map.MapView.viewWidth,
				com.tordetix.map.MapView.viewHeight);
	}

	/**
	 * 焦点
	 */
	@Override
	public final void setInteractive(boolean enabled) {
		super.setInteractive(enabled);

		if (((GameAssets) GameController.instance.getPlayer()).selection == this) {
			postEvent(10100, new Integer(1));
		}
	}

	public final void setTaskIds(int[] taskIds) {
		this.taskIds = taskIds;
	}

	/**
	 * 设置固定
	 */
	public final void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	@Override
	public final void tick() {
		super.tick();
		update();
	}

}
