/*
 * Builds map effect sprites of kind 33 whose "body" resource comes from a resource id or a body
 * name, optionally tied to a parent sprite that records the effect as its owner and lends it its
 * position and id. Drawing and ticking only happen while the sprite is ready, not removed, and
 * either no GameAssets.current exists or its id matches the sprite's id. drawContent paints
 * effects around the sprite at the screen scale, while drawOverlay paints the body child in a
 * clipped region 30 pixels lower.
 */
package galvafen.sprite;

import com.tordetix.cache.AnimatedSprite;
import com.tordetix.droid.atlas.ClipCanvas;
import com.tordetix.cache2.GameConfig;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

/**
 * 任务飘浮物
 */
public final class EffectSprite extends Sprite {

	public byte offsetX;
	public byte offsetY;

	private EffectSprite(int serial) {
		super(33, serial);
	}

	/**
	 * 特效飘浮物
	 */
	public static EffectSprite create(
			int serial, String name, int resourceId, String bodyName) {

		// resourceId only chooses the resource: bodyName + ".ctn" when resourceId is 0, otherwise
		// resourceId + ".ctn".
		EffectSprite sprite = new EffectSprite(serial);

		if (resourceId == 0) {

			sprite.setLabel(name);
			sprite.setValueDefault("body", bodyName + ".ctn");
			sprite.setEnabled(true);
		} else {

			sprite.setLabel(name);
			sprite.setValueDefault("body", resourceId + ".ctn");
			sprite.setEnabled(true);
		}

		return sprite;
	}

	/**
	 * 特效飘浮物
	 */
	public static EffectSprite createAttached(
			Sprite parent, int serial, String name, int resourceId, String bodyName) {

		// 目标
		EffectSprite result = new EffectSprite(serial);

		// resourceId 0 loads the body from bodyName, any other resourceId from resourceId + ".ctn".
		if (resourceId == 0) {

			if (parent != null) {
				// Registering the effect as the parent's owner is what lets updateAttached find it
				// again by serial.
				parent.setOwner(result);
			}

			// 设置名字
			result.setLabel(name);

			// 设置模式
			result.setValueDefault("body", bodyName + ".ctn");

			// 设置启用
			result.setEnabled(true);

			if (parent != null) {
				result.setOrigin(parent.getX(), parent.getY());
			}

			result.addLabel(name,0xFFAA00,null,null);

			if (parent != null) {
				// Copying the parent's id makes the id check in drawContent and tick compare the
				// parent's id with GameAssets.current.
				result.setId(parent.getId());
				parent.addChild(result);
			}
		} else {

			if (parent != null) {
				parent.setOwner(result);
			}

			// 设置名字
			result.setLabel(name);

			// 设置模式
			result.setValueDefault("body", resourceId + ".ctn");
			result.setEnabled(true);

			if (parent != null) {
				result.setOrigin(parent.getX(), parent.getY());
			}

			result.addLabel(name, 0xFFAA00, null, null);

			if (parent != null) {
				parent.addChild(result);
				result.setId(parent.getId());
			}
		}

		return result;
	}

	/**
	 * Relabels the effect only if the parent's current owner has this serial; no owner or a
	 * different serial changes nothing. Clearing labels first leaves one yellow label instead of
	 * adding another.
	 */
	public static void updateAttached(Sprite parent, int serial, String name) {

		// 指向目标
		if (parent.owner != null
				&& parent.owner.getSerial() == serial) {

			// 设置名字
			parent.owner.setLabel(name);
			parent.owner.clearLabels();
			parent.owner.addLabel(name, 0xFFAA00, null, null);
		}
	}

	/**
	 * 可见性判断
	 */
	@Override
	public final void drawContent(GameCanvas g, int x, int y) {


		if (!ready || isRemoved()) {
			return;
		}

		if (GameAssets.current != null) {
			// When a current GameAssets exists, sprites with another id are not drawn at all.
			if(GameAssets.current.getId() != getId())
			{
				return ;
			}
		}
		float scaleOld = 0;
		if (GameView.useGL) {

			// The old canvas scale is saved so it can be put back after drawing at the screen
			// scale.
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

	/**
	 * 绘制覆盖层
	 */
	@Override
	public final void drawOverlay(GameCanvas g, int x, int y, boolean flush) {

		AnimatedSprite particle = getChild("body");

		if (particle == null) {
			return;
		}
		// scale stays 0 unless GameView.useGL is set, and the canvas scale is only changed under
		// that same flag.
		float scale = 0;
		float scaleOld = 0;
		if (GameView.useGL) {

			scaleOld = ((ClipCanvas) g).getScale();
			scale = Float.parseFloat(GameConfig.getScreenScaleText());
			// Example: 300 at scale 2 becomes 150; at scale 1.5, 100 becomes 66 after truncation.
			x = (int) (x / scale);
			y = (int) (y / scale);
		}

		// setClip is called here only at standard resolution. The full-view call at the end always
		// runs.
		if (!GameConfig.isHighResolution()) {

			// 标准分辨率
			g.setClip(x - 12, y - 19, 12 + 8, 15 + 15);
		}

		boolean mirrored = particle.isMirrored();
		// Mirroring follows flush only for this draw and is restored from the saved value
		// afterwards.
		particle.setMirrored(flush);

		if (GameConfig.isHighResolution()) {// 高分辨率

			if (GameView.useGL) {

				((ClipCanvas) g).setScale(scale);
			}

			particle.drawSimple(g, x, y + 30);

			if (GameView.useGL) {

				((ClipCanvas) g).setScale(scaleOld);
			}
		} else {
			particle.drawSimple(g, x, y + 30);
		}

		particle.setMirrored(mirrored);

		g.setClip(0, 0, com.tordetix.map.MapView.viewWidth,
				com.tordetix.map.MapView.viewHeight);
	}

	@Override
	public final void tick() {
		if (!ready || isRemoved()) {
			return;
		}

		if (GameAssets.current != null) {
			// Same gate as drawContent, so super.tick, update and relayoutChildren are all skipped
			// for a hidden effect.
			if(GameAssets.current.getId() != getId())
			{
				return ;
			}
		}
		super.tick();
		update();
		relayoutChildren();
	}

}
