/*
 * Creates and draws player characters as sprites of kind 1, with a body child loaded from a file
 * and, when clt_ani.ctn loads, a shadow child whose animation depends on the starting state.
 * updateState chooses body or transform animations from direction state, weapon attachment, riding
 * and movement. drawOverlay paints the body inside a clip sized from its bounds under GL or from
 * fixed boxes otherwise. Drawing and ticking are skipped unless the sprite is ready, not removed,
 * and matches the id of any GameAssets.current.
 */
package galvafen.sprite;

import com.tordetix.droid.atlas.ClipCanvas;
import com.tordetix.cache.ResourceCache;
import com.tordetix.cache.AnimatedSprite;
import com.tordetix.a.resource.SpriteSheet;
import com.tordetix.game.loop.GameController;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.cache2.GameConfig;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

import galvafen.effect2.UiConfig;

/**
 * 人物
 */
public final class PlayerSprite extends Sprite {

	/**
	 * Wall-clock milliseconds at creation, set by create.
	 */
	public long createTime;

	private PlayerSprite(int serial) {
		super(1, serial);
	}

	/**
	 * 人物
	 */
	public static PlayerSprite create(
			int serial, String name, String bodyFile, byte state) {

		PlayerSprite sprite = new PlayerSprite(serial);
		sprite.setLabel(name);
		sprite.setKind(state);

		SpriteSheet shadowTexture =
			(SpriteSheet) ResourceCache.load("clt_ani.ctn", true);

		if (shadowTexture != null) {

			AnimatedSprite shadow = new AnimatedSprite("shadow");
			shadow.setVisible(true);
			shadow.setAnimation(shadowTexture);

			int seq;
			// Shadow sequence by state: 3 gives 24, 4 gives 22, 1 and 2 give 23, and 0 or any
			// other value gives 7.
			switch (state) {

			case 3:
				seq = 24;
				break;

			case 4:
				seq = 22;
				break;
				
			case 2:
			case 1:
				seq = 23;
				break;

			case 0:

			default:
				seq = 7;
				break;
			}

			shadow.play(seq, 0, 0, null, null);
			sprite.addChild(shadow);
		}

		sprite.setValueDefault("body", bodyFile);
		// Posts event 10005 carrying the heap index of a one-element array holding the serial.
		sprite.postEvent(10005,new Integer(ScriptInterpreter.addHeapObject(new Object[] {new Integer(serial)})));
		sprite.createTime = System.currentTimeMillis();
		return sprite;
	}

	/**
	 * 下坐骑
	 */
	@Override
	public final void resetPose() {

		super.resetPose();

		// Runs after the base reset; dropping the "ride" child and clearing riding put the sprite
		// back into its unmounted state.
		removeChild("ride");
		riding = false;

		// In state 3 the unmounted body stays raised by 10, matching onItemAdded.
		if (mode == 3) {

			AnimatedSprite body = getChild("body");

			if (body != null) {
				body.setOffset(0, -10);
			}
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
			if (GameAssets.current.getId() != id)
			{
				return;
			}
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

	/**
	 * 更新状态
	 */
	@Override
	public final boolean updateState(int state, boolean moved, boolean forced) {
		boolean render = super.updateState(state, moved, forced);

		// 是否需要强制渲染
		if (forced) {
			render = true;
		}

		// While MapScene.inputLocked is set, animations are left untouched and true is returned
		// regardless of the base result.
		if (!galvafen.effect2.MapScene.inputLocked) {

			if (render) {

				// While transforming, only the "trans" child animates: sequence 0 when riding,
				// otherwise 1 when moving and 0 when standing.
				if (transforming) {

					if (isRiding()) {
						AnimatedSprite effect = getChild("trans");

						if (effect != null) {
							effect.play(0, 0, 0, null, null);
						}
					} else {
						AnimatedSprite effect = getChild("trans");

						if (effect != null) {

							if (moved) {
								effect.play(1, 0, 0, null, null);
							} else {
								effect.play(0, 0, 0, null, null);
							}
						}
					}
				} else {

					// 移动
					if (isRiding()) {
						AnimatedSprite body = getChild("body");

						if (body != null) {

							// 设定朝向
							switch (state) {
							case 1:

								body.setMirrored(true);
								break;

							case 2:

								body.setMirrored(false);
								break;

							default:
								break;
							}

							// Riding uses sequence 2 with a weapon and 0 without, whatever the
							// movement; state 1 mirrors the body and state 2 unmirrors it.
							int seq = body.hasAttachment("weapon") ? 2 : 0;

							// 序列目标
							if (body.getSequence() != seq) {
								body.play(seq, 0, 0, null, null);
							}
						}
					} else {
						AnimatedSprite body = getChild("body");

						if (body != null) {

							int seq;

							// States 0 to 3 start at 1, a weapon adds 2 and standing still
							// subtracts 1. For example, state 1 with a weapon while moving gives
							// 3, mirrored.
							switch (state) {
							case 1:
								seq = 1;
								body.setMirrored(true);
								break;

							case 2:
								seq = 1;
								body.setMirrored(false);
								break;

							case 3:
								seq = 1;
								break;

							case 0:
								seq = 1;
								break;

							default:
								seq = 0;
								break;
							}

							if (body.hasAttachment("weapon")) {
								seq += 2;
							}

							// 原地
							if (!moved) {
								seq--;
							}

							// 序列目标
							if (body.getSequence() != seq) {
								body.play(seq, 0, 0, null, null);
							}
						}
					}
				}
			}

		} else {
			// 输入锁定时总是返回true
			return true;
		}

		return render;
	}

	@Override
	public final void onItemAdded(String part) {
		super.onItemAdded(part);

		if (mode == 3 && "body".equals(part)) {

			AnimatedSprite body = getChild("body");

			// In mode 3 a mounted body is raised by a full UiConfig.tileSize and an unmounted one
			// by 10.
			if (riding) {
				body.setOffset(0, -UiConfig.tileSize);
			} else {
				body.setOffset(0, -10);
			}
		}
	}

	/**
	 * 绘制覆盖层
	 */
	@Override
	public final void drawOverlay(GameCanvas g, int x, int y, boolean flush) {

		AnimatedSprite body = getChild("body");

		if (body == null) {
			return;
		}
		int dstW, dstH;
		if (GameView.useGL) {
			float scaleOld = ((ClipCanvas) g).getScale();

			float scale = 0;
			scale = Float.parseFloat(GameConfig.getScreenScaleText());
			int[] bounds = body.transformPoint(new int[4], 0);
			// Clip size comes from the body's bounds: with width 20, height 40 and scale 1.5, dstW
			// is 60 and dstH is 30, giving a clip from x - 30, y - 90 that is 60 wide and
			// clipExtra + 90 tall.
			dstW = (int) (bounds[2] * scale) * 2;
			dstH = (int) (bounds[3] * scale / 2);

			boolean mirrored = body.isMirrored();
			body.setMirrored(flush);

			int clipExtra;
			// The clip reaches 20 below y at high resolution and 12 below otherwise.
			if (GameConfig.isHighResolution()) {
				clipExtra = 20;
			} else {
				clipExtra = 12;
			}

			if (GameAssets.current != null
					&& GameAssets.current.selection != null
					&& GameAssets.current.selection.getSerial() == getSerial()) {
				// 选中的是自己时，裁剪区域向左扩大
				((ClipCanvas) g).setClip(x - (dstW / 2) - 75, y - (dstH * 3),
						dstW + 75, clipExtra + dstH * 3);
			} else {
				((ClipCanvas) g).setClip(x - (dstW / 2), y - (dstH * 3), dstW,
						clipExtra + dstH * 3);
			}

			// The position is divided by the scale because the canvas is then scaled up by it; the
			// body is drawn 33 below that point.
			int dstXX = (int) (x / scale);
			int dstYY = (int) (y / scale);

			((ClipCanvas) g).setScale(scale);
			body.drawSimple(g, dstXX, dstYY + 33);
			((ClipCanvas) g).setScale(scaleOld);

			// Mirroring, canvas scale and the full-view setClip call are all restored so later sprites
			// start from the same state.
			body.setMirrored(mirrored);
			((ClipCanvas) g).setClip(0, 0,
					com.tordetix.map.MapView.viewWidth, com.tordetix.map.MapView.viewHeight);
		} else {
			boolean mirrored = body.isMirrored();
			body.setMirrored(flush);

			if (GameConfig.isHighResolution()) {
				// 高分辨率
				if (GameConfig.doubleScale) {
					// Both high-resolution branches use the same 48 by 48 box from x - 20, y - 32;
					// standard resolution uses 18 by 15 from x - 9, y - 9.
					g.setClip(x - 9 - 11, y - 9 - 23, 18 + 30, 15 + 33);
				} else {
					g.setClip(x - 9 - 11, y - 9 - 23, 18 + 30, 15 + 33);
				}
			} else {
				// 标准分辨率
				g.setClip(x - 9, y - 9, 18, 15);

			}

			body.setMirrored(flush);
			// High resolution draws 30 lower, or 60 with doubleScale. Standard resolution
			// draws 30 lower.
			if (GameConfig.isHighResolution()) {
				if (GameConfig.doubleScale) {

					body.drawSimple(g, x, y + 30 + 30);
				} else {
					body.drawSimple(g, x, y + 30);
				}
			} else {
				body.drawSimple(g, x, y + 30);
			}

			body.setMirrored(mirrored);
			g.setClip(0, 0, com.tordetix.map.MapView.viewWidth,
					com.tordetix.map.MapView.viewHeight);
		}
	}

	/**
	 * 焦点特效
	 */
	@Override
	public final void setInteractive(boolean enabled) {
		super.setInteractive(enabled);

		// Event 10100 fires only when this sprite is the player's selection.
		if (((GameAssets) GameController.instance.getPlayer()).selection == this) {
			postEvent(10100, new Integer(1));
		}
	}

	/**
	 * A player is online while it is live on the map, the same test that drawContent and tick use.
	 */
	public final boolean isOnline() {
		return ready && !isRemoved();
	}

	@Override
	public final void tick() {
		// Same gate as drawContent, so super.tick, update and relayoutChildren are skipped for
		// sprites that are not live or do not match GameAssets.current.
		if (!ready || isRemoved()) {
			return;
		}

		if (GameAssets.current != null) {
			if (GameAssets.current.getId() != getId())
			{
				return;
			}
		}
		super.tick();
		update();
		relayoutChildren();
	}

}
