/*
 * Creates floating yellow text sprites of kind 8 with an "exit.ctn" body default, placed at a
 * given origin and drawn over the whole map view.
 */
package galvafen.sprite;

import javax.game.ui.GameCanvas;

/**
 * 漂浮文本
 */
public final class FloatingText extends Sprite {

	public boolean persistent = false;

	private FloatingText(int serial) {
		super(8, serial);
		setValueDefault("body", "exit.ctn");
	}

	/**
	 * 创建一个漂浮文字
	 */
	public static FloatingText create(
			String text, int x, int y, int serial, byte iconIndex) {
		FloatingText sprite = new FloatingText(serial);
		sprite.setLabel(text);
		sprite.originX = x;
		sprite.originY = y;
		sprite.setLabelled(true);
		sprite.addLabel(text, 0xFFFF00, null, null);
		// Any nonzero iconIndex puts the label text on draw layer 5; only 0 gets 2.
		if (iconIndex == 0) {
			sprite.drawLayer = 2;
		} else {
			sprite.drawLayer = 5;
		}
		return sprite;
	}

	/**
	 * 漂浮文字不剪切
	 */
	@Override
	public final void drawContent(GameCanvas g, int x, int y) {

		// Resetting the clip to the full view first keeps the text from being cut by any earlier
		// clip.
		g.setClip(0, 0, com.tordetix.map.MapView.viewWidth,
				com.tordetix.map.MapView.viewHeight);
		paintEffects(g, x, y, true);
		drawSimple(g, x, y);
		paintEffects(g, x, y, false);
	}

	@Override
	public final void tick() {
		// Unlike the other sprites here, it ticks without checking readiness or
		// GameAssets.current.
		super.tick();
		update();
	}
}
