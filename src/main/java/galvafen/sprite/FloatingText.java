package galvafen.sprite;

import javax.game.ui.z;

/**
 * 漂浮文本
 */
public final class FloatingText extends Sprite {

	public boolean persistent = false;

	private FloatingText(int serial) {
		super(8, serial);
		setPart("body", "exit.ctn");
	}

	/**
	 * 创建一个漂浮文字
	 */
	public static FloatingText create(
			String text, int x, int y, int serial, byte iconIndex) {
		FloatingText sprite = new FloatingText(serial);
		sprite.setLabel(text);
		sprite.posX = x;
		sprite.posY = y;
		sprite.setLabelled(true);
		sprite.addLabel(text, 0xFFFF00, null, null);
		// Any nonzero iconIndex gets duration 5; only 0 gets 2.
		if (iconIndex == 0) {
			sprite.duration = 2;
		} else {
			sprite.duration = 5;
		}
		return sprite;
	}

	/**
	 * 漂浮文字不剪切
	 */
	@Override
	public final void drawContent(z g, int x, int y) {

		g.b(0, 0, com.tordetix.map.MapView.viewWidth,
				com.tordetix.map.MapView.viewHeight);
		// Effects are painted in two passes around the body: the true pass first, the false pass
		// last.
		paintEffects(g, x, y, true);
		drawSimple(g, x, y);
		paintEffects(g, x, y, false);
	}

	@Override
	public final void tick() {
		super.tick();
		update();
	}
}
