/*
 * Manages a group of named animated sprites that share one origin, along with text labels, timed
 * effects and screen shakes. Children are kept twice: in a Vector that sets draw order and in a
 * Hashtable by name, and addChild and removeChild keep the two in step. Resources requested
 * through setValue arrive in onResourceReady. There they become new child sprites, or Sections
 * attached to an existing child; a Section whose owner child does not exist yet is buffered in
 * pendingItems. update moves the origin over terrain and advances sprites, effects, the effect
 * queue and the freeze countdown. paintAll then draws shake-offset children, labels and effects in
 * an order chosen by layout[5].
 */
package com.tordetix.gui.widget;

import com.tordetix.cache.AnimationListener;
import com.tordetix.cache.ComponentHost;
import com.tordetix.cache.ResourceCache;
import com.tordetix.cache.AnimatedSprite;
import com.tordetix.cache2.BaseScreen;
import com.tordetix.cache2.GameConfig;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.map.Sprite;
import com.tordetix.map.MapView;
import com.tordetix.a.resource.Section;
import com.tordetix.a.resource.SpriteSheet;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.util.MathUtil;
import com.tordetix.util.TextLayout;
import com.tordetix.util.TextPainter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

public class Panel implements ComponentHost {
	/**
	 * Draw order list. It holds the same sprite objects as the values of childrenByName.
	 */
	public Vector children;
	protected Hashtable childrenByName;
	/**
	 * Flat triples of owner name, section type and Section, for Sections whose owner child has not
	 * arrived. Loops walk it in steps of 3.
	 */
	protected Vector pendingItems;
	/**
	 * Maps a slot key to the resource name requested for it, until onResourceReady consumes the entry.
	 */
	protected Hashtable pendingValues;
	/**
	 * Each entry is Object[] {text, Integer color, sprite sheet or null, int[] frames}, as built
	 * by addLabel.
	 */
	protected Vector labels;
	public Vector effects;
	public int originX;
	public int originY;
	/**
	 * Direction code passed to MathUtil lookups. Values 0 to 3 also pick the sidestep directions
	 * in the fit methods.
	 */
	protected byte align;
	public byte layer;
	/**
	 * Speed in hundredths of a step, scaled by frame time in update.
	 */
	protected short rate;
	protected boolean active;
	protected boolean enabled;
	protected boolean updating;
	public byte transition;
	/**
	 * {x, y, width, height}: the union of the visible children's frame rectangles relative to the
	 * origin. It is valid only while layoutDirty is false.
	 */
	protected int[] padding;
	protected boolean layoutDirty;
	protected boolean animated;
	protected boolean labelled;
	protected int labelStackHeight;
	/**
	 * Distance moved this tick. It is derived in update from timer, which keeps the leftover
	 * hundredths.
	 */
	protected int step;
	protected int timer;
	public Mover mover;
	/**
	 * Six ints: [0] horizontal label placement mode, [1] extra gap between label lines, [2] text
	 * style, [3] and [4] x and y label offsets, [5] when labels paint relative to children.
	 */
	protected int[] layout;
	/**
	 * Remaining update ticks during which enabled is held false.
	 */
	protected int freeze;
	/**
	 * Queue of int[4] shake entries; only the first entry plays at a time.
	 */
	protected Vector shakes;
	public int index;
	/**
	 * Recomputed each update: true when any child reports isRepeating.
	 */
	private boolean animating;
	/**
	 * Entries {Sprite, Integer ticks left} waiting to move into effects.
	 */
	private Vector queue;
	protected int cursor;
	protected int drawLayer;
	/**
	 * Reused buffer for getHitBox in the fit methods, so no array is allocated per tick.
	 */
	private int[] bounds;
	int[] spare;

	/**
	 * Clears layoutDirty, then rebuilds padding from zero by unioning the frame data of each
	 * visible child. With no visible child, padding stays {0, 0, 0, 0}.
	 */
	private void updatePadding() {
		this.layoutDirty = false;
		int count = this.children.size();
		this.padding[0] = 0;
		this.padding[1] = 0;
		this.padding[2] = 0;
		this.padding[3] = 0;
		for (int i = 0; i < count; i++) {
			AnimatedSprite sprite = (AnimatedSprite) this.children.elementAt(i);
			if (sprite.isVisible()) {
				MathUtil.unionRectArray(this.padding, sprite.getFrameData());
			}
		}
	}

	// Moves toward the given direction; when blocked, tries sidestepping to either side.
	private void fitTo(byte target) {
		GameController.instance.getRootScreen();
		if (this.animated) {
			int[] box = this.getHitBox(this.bounds);
			int x = box[0];
			int y = box[1];
			int width = box[2];
			int height = box[3];
			MathUtil.lookupScaled((byte) 0, target, this.step);
			MathUtil.lookupScaled((byte) 1, target, this.step);
			// clear is the distance used for a direct move along target. Zero sends control into
			// the sidestep search below.
			int clear = BaseScreen.measureClearRun(width, height, target, this.step, x, y, this.mover.owner.getTerrain());
			if (clear == 0) {
				// Probes sidesteps at offsets step * i, for i from 1 up to GameConfig.maxLevel in
				// increments of GameConfig.speed. Aligns 0 and 3 probe directions 2 and 1; aligns
				// 1 and 2 probe 3 and 0; any other align probes target on both sides.
				for (int i = 1; i <= GameConfig.maxLevel; i += GameConfig.speed) {
					int stepped = this.step * i;
					byte posAlign;
					switch (this.align) {
						case 0:
						case 3: {
							posAlign = 2;
							break;
						}
						case 1:
						case 2: {
							posAlign = 3;
							break;
						}
						default: {
							posAlign = target;
							break;
						}
					}
					MathUtil.lookupScaled((byte) 0, posAlign, stepped);
					MathUtil.lookupScaled((byte) 1, posAlign, stepped);
					int posClear = BaseScreen.measureClearRun(width, height, posAlign, stepped, x, y, this.mover.owner.getTerrain());
					byte negAlign;
					switch (this.align) {
						case 0:
						case 3: {
							negAlign = 1;
							break;
						}
						case 1:
						case 2: {
							negAlign = 0;
							break;
						}
						default: {
							negAlign = target;
							break;
						}
					}
					MathUtil.lookupScaled((byte) 0, negAlign, stepped);
					MathUtil.lookupScaled((byte) 1, negAlign, stepped);
					int negClear = BaseScreen.measureClearRun(width, height, negAlign, stepped, x, y, this.mover.owner.getTerrain());
					// The side with more room wins and moves at most half a step. With step 10,
					// posClear 7 and negClear 3, the panel moves 5 along posAlign. Equal nonzero
					// values try the next, wider offset; equal zeros give up for this tick.
					if (posClear != negClear) {
						if (posClear > negClear) {
							this.moveBy(posAlign, Math.min(posClear, this.step >> 1));
							return;
						}
						this.moveBy(negAlign, Math.min(negClear, this.step >> 1));
						return;
					} else {
						if (posClear == 0) {
							return;
						}
					}
				}
				return;
			}
			this.moveBy(target, clear);
		} else {
			this.moveBy(target, this.step);
		}
	}

	/**
	 * Performs the same search as fitTo but heads along align. For an align outside 0 to 3, both
	 * probes keep align itself, because neither switch matches.
	 */
	private void fitToAlign() {
		GameController.instance.getRootScreen();
		if (this.animated) {
			int[] box = this.getHitBox(this.bounds);
			int x = box[0];
			int y = box[1];
			int width = box[2];
			int height = box[3];
			MathUtil.lookupScaled((byte) 0, this.align, this.step);
			MathUtil.lookupScaled((byte) 1, this.align, this.step);
			int clear = BaseScreen.measureClearRun(width, height, this.align, this.step, x, y, this.mover.owner.getTerrain());
			if (clear == 0) {
				for (int i = 1; i <= GameConfig.maxLevel; i += GameConfig.speed) {
					byte posAlign = this.align;
					byte negAlign = this.align;
					int stepped = this.step * i;
					switch (this.align) {
						case 0:
						case 3: {
							posAlign = 2;
							break;
						}
						case 1:
						case 2: {
							posAlign = 3;
							break;
						}
					}
					MathUtil.lookupScaled((byte) 0, posAlign, stepped);
					MathUtil.lookupScaled((byte) 1, posAlign, stepped);
					int posClear = BaseScreen.measureClearRun(width, height, posAlign, stepped, x, y, this.mover.owner.getTerrain());
					switch (this.align) {
						case 0:
						case 3: {
							negAlign = 1;
							break;
						}
						case 1:
						case 2: {
							negAlign = 0;
							break;
						}
					}
					MathUtil.lookupScaled((byte) 0, negAlign, stepped);
					MathUtil.lookupScaled((byte) 1, negAlign, stepped);
					int negClear = BaseScreen.measureClearRun(width, height, negAlign, stepped, x, y, this.mover.owner.getTerrain());
					if (posClear != negClear) {
						if (posClear > negClear) {
							this.moveBy(posAlign, Math.min(posClear, this.step >> 1));
							return;
						}
						this.moveBy(negAlign, Math.min(negClear, this.step >> 1));
						return;
					} else {
						if (posClear == 0) {
							return;
						}
					}
				}
				return;
			}
			this.moveBy(this.align, clear);
		} else {
			this.moveBy(this.align, this.step);
		}
	}

	/**
	 * Adds the x and y components of direction, scaled by distance, to the origin.
	 */
	private void moveBy(int direction, int distance) {
		this.originX += MathUtil.lookupScaled((byte) 0, direction, distance);
		this.originY += MathUtil.lookupScaled((byte) 1, direction, distance);
	}

	/**
	 * Draws each effect whose startDelay has reached 0. When queued is true, only pass 2 effects
	 * qualify. Passes 0 and 3 are handed to MapView.painter; every other pass draws straight to
	 * gc.
	 */
	protected void paintEffects(GameCanvas gc, int cx, int cy, boolean queued) {
		int count = this.effects.size();
		for (int i = 0; i < count; i++) {
			Sprite effect = (Sprite) this.effects.elementAt(i);
			if (effect.startDelay <= 0 && (!queued || effect.pass == 2)) {
				int drawX;
				// In GL mode, x is multiplied by the screen scale parsed from GameConfig's text
				// value; y is left unscaled.
				if (GameView.useGL) {
					drawX = (int) (cx * Float.valueOf(GameConfig.getScreenScaleText()));
				} else {
					drawX = cx;
				}
				if (effect.pass == 0) {
					MapView.painter.addSprite(effect, drawX, cy);
				} else if (effect.pass == 3) {
					MapView.painter.addSprite(effect, drawX, cy);
				} else {
					if (effect.moving) {
						// rising phase, hold phase, then falling phase
						if (effect.frameIndex <= effect.frameCount) {
							// Rising: with stepCount 2, frameIndex 3 and stepX 1, the effect is
							// drawn at (drawX + 6, cy - 6).
							int x = drawX + effect.stepCount * effect.frameIndex * effect.stepX;
							int y = cy - effect.stepCount * effect.frameIndex;
							effect.draw(gc, x, y, effect.value, 0, 0);
							continue;
						}
						if (effect.frameIndex - effect.frameCount < effect.delay) {
							int x = drawX + effect.stepCount * effect.frameCount * effect.stepX;
							int y = cy - effect.stepCount * effect.frameCount;
							effect.draw(gc, x, y, effect.value, 0, 0);
							continue;
						}
						// Falling: with frameCount 4, delay 3 and frameIndex 9, fallFrames is 2. y
						// then sits 2 * stepY below the peak of cy - 4 * stepCount.
						int fallFrames = effect.frameIndex - effect.frameCount - effect.delay;
						int x = drawX + effect.stepCount * effect.frameCount * effect.stepX;
						int y = cy - effect.stepCount * effect.frameCount - fallFrames * effect.stepY;
						effect.draw(gc, x, y, effect.value, 0, 0);
					} else {
						// Progress as a percentage of duration: frameIndex 3 of 12 gives 25.
						int percent = effect.frameIndex * 100 / effect.duration;
						effect.draw(gc, drawX, cy, effect.value, effect.rise, percent);
					}
				}
			}
		}
	}

	/**
	 * Lines are stacked upward from baseY, each centered on x by subtracting half its text width.
	 * When labels are off, nothing is drawn.
	 */
	protected void paintLabels(GameCanvas gc, int x, int y, boolean queued, boolean clipTop) {
		if (!this.labelled) {
			this.labelStackHeight = 0;
			return;
		}
		int count = this.labels.size();
		if (this.layoutDirty) {
			this.updatePadding();
		}
		int baseY;
		// Mode 0 centers on the padding box and starts at its top. With padding {-8, -30, 16, 30}
		// and zero offsets, x is unchanged and baseY is y - 30. Mode 2 uses the padding top
		// without centering, mode 1 ignores padding, and any other mode starts at y.
		switch (this.layout[0]) {
			case 0: {
				x = x + this.padding[2] / 2 + this.padding[0] + this.layout[3];
				baseY = y + this.padding[1] + this.layout[4];
				break;
			}
			case 2: {
				x += this.layout[3];
				baseY = y + this.padding[1] + this.layout[4];
				break;
			}
			case 1: {
				x += this.layout[3];
				baseY = y + this.layout[4];
				break;
			}
			default: {
				baseY = y;
				break;
			}
		}
		for (int i = 0; i < count; i++) {
			int lineH;
			int lineY;
			int drawX;
			Object[] entry = (Object[]) this.labels.elementAt(i);
			String label = (String) entry[0];
			int color = (Integer) entry[1];
			com.tordetix.a.resource.Sprite spriteSheet = (com.tordetix.a.resource.Sprite) entry[2];
			int[] frames = (int[]) entry[3];
			// GL mode measures with the small font and uses its height; otherwise it uses the
			// large font.
			if (GameView.useGL) {
				drawX = x - TextPainter.smallFont.measureText(label) / 2;
				lineH = TextPainter.smallFontHeight;
			} else {
				drawX = x - TextPainter.largeFont.measureText(label) / 2;
				lineH = TextPainter.largeFontHeight;
			}
			lineY = baseY;
			if (spriteSheet != null) {
				// each entry packs an optional decoration frame in the high 16 bits
				for (int j = 0; j < frames.length; j++) {
					// An arithmetic shift keeps the sign, so a negative high half means the frame
					// has no decoration. The low 16 bits select the frame.
					int decor = frames[j] >> 16;
					int frame = frames[j] & 0xFFFF;
					int frameW = spriteSheet.getFrameWidth(frame);
					// Each icon steps left by its own width from the text start. After the loop,
					// drawX is reset to the large-font centered text position.
					drawX -= frameW;
					// The line height ends up taken from the last frame processed, but is never
					// less than the large font height.
					lineH = Math.max(TextPainter.largeFontHeight, spriteSheet.getFrameHeight(frame));
					if (queued) {
						if (decor >= 0) {
							MapView.painter.addItem(spriteSheet, decor, drawX, lineY - lineH / 2, clipTop);
						}
						MapView.painter.addItem(spriteSheet, frame, drawX, lineY - lineH / 2, clipTop);
					} else {
						if (decor >= 0) {
							spriteSheet.draw(gc, decor, drawX, lineY - lineH / 2, 0, 6);
						}
						spriteSheet.draw(gc, frame, drawX, lineY - lineH / 2, 0, 6);
					}
				}
				drawX = x - TextPainter.largeFont.measureText(label) / 2;
			}
			// Style 0 draws outlined text, and style 1 draws plain text in color. Any other style
			// draws no text, but the stack still advances.
			switch (this.layout[2]) {
				case 0: {
					if (queued) {
						MapView.painter.addText(label, drawX, lineY, color, true, clipTop, this.drawLayer);
					} else {
						TextPainter.drawOutlinedText(gc, label, drawX, lineY, color, 0, 36);
					}
					break;
				}
				case 1: {
					if (queued) {
						MapView.painter.addText(label, drawX, lineY, color, false, clipTop, this.drawLayer);
					} else {
						gc.setColor(color);
						TextPainter.drawTextAboveLine(gc, label, drawX, lineY, 36);
					}
					break;
				}
			}
			// With lineY 100, layout[1] 2 and lineH 12, the next line's baseY is 86.
			baseY = lineY - (this.layout[1] + lineH);
		}
		// labelStackHeight records how far the stack rises above the top padding. It is 0 when
		// labels are off.
		this.labelStackHeight = y + this.padding[1] - baseY;
	}

	/**
	 * Returns the child registered under "body", or null. getBodyName requires hasBody to be true.
	 */
	public AnimatedSprite getBody() {
		return (AnimatedSprite) this.childrenByName.get("body");
	}

	public final String getBodyName() {
		return this.getBody().getName();
	}

	public final boolean hasBody() {
		return this.getBody() != null;
	}

	/**
	 * Exchange sort by ascending getAnchor. s1 always tracks the element currently at slot i, and
	 * any later child with a smaller anchor is swapped into slot i.
	 */
	public final void sortByOrder() {
		int count = this.children.size();
		for (int i = 0; i < count - 1; i++) {
			AnimatedSprite s1 = (AnimatedSprite) this.children.elementAt(i);
			for (int j = i + 1; j < count; j++) {
				AnimatedSprite s2 = (AnimatedSprite) this.children.elementAt(j);
				if (s1.getAnchor() > s2.getAnchor()) {
					this.children.setElementAt(s1, j);
					this.children.setElementAt(s2, i);
				} else {
					s2 = s1;
				}
				s1 = s2;
			}
		}
	}

	public final byte getLayer() {
		return this.layer;
	}

	public final boolean isActive() {
		return this.active;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void markUpdating() {
		this.updating = true;
	}

	public final void clearLabels() {
		this.labels.removeAllElements();
	}

	public final void update() {
		// Movement needs updating plus either active or a moving mover, which then updates
		// itself. Sprites, effects, the queue and freeze advance on every call.
		if (this.updating && (this.active || this.mover.moving)) {
			if (this.mover.moving) {
				this.mover.update();
			} else {
				// Speed builds up in hundredths. step takes the whole part and the remainder stays
				// in timer for the next tick. With rate 30 and averageFrameTime 10, each tick adds 30, so
				// timer runs 30, 60, 90, 120. That gives a step of 1 on the fourth tick and leaves
				// 20.
				this.timer += this.rate * GameConfig.averageFrameTime / 10;
				this.step = this.timer / 100;
				this.timer -= this.step * 100;
				GameThread.pendingTimeSample = true;
				// A transition of -1, the constructor default, moves only along align.
				if (this.transition == -1) {
					this.fitToAlign();
				} else {
					// Otherwise the panel moves twice per tick: along align and then along
					// transition, with steps scaled by 8 and 6 through roundToTen. Aligns 1 and 2
					// give align the factor 8; other aligns give transition the factor 8. step is
					// then restored to the unscaled value.
					int normalStep = this.step;
					if (this.align == 2 || this.align == 1) {
						this.step = MathUtil.roundToTen(normalStep * 8);
						this.fitToAlign();
						this.step = MathUtil.roundToTen(normalStep * 6);
						this.fitTo(this.transition);
						this.step = normalStep;
					} else {
						this.step = MathUtil.roundToTen(normalStep * 6);
						this.fitToAlign();
						this.step = MathUtil.roundToTen(normalStep * 8);
						this.fitTo(this.transition);
						this.step = normalStep;
					}
				}
			}
		}
		this.animating = false;
		int count = this.children.size();
		for (int i = 0; i < count; i++) {
			AnimatedSprite sprite = (AnimatedSprite) this.children.elementAt(i);
			sprite.advance();
			if (sprite.isRepeating()) {
				this.animating = true;
			}
		}
		int effectCount = this.effects.size();
		if (effectCount > 0) {
			for (int i = 0; i < effectCount; i++) {
				Sprite effect = (Sprite) this.effects.elementAt(i);
				boolean finished;
				// A positive startDelay is a countdown before the effect starts. Frames advance
				// only once it reaches 0, and paintEffects skips the effect until then.
				if (effect.startDelay > 0) {
					effect.startDelay--;
					finished = false;
				} else {
					effect.frameIndex++;
					if (effect.offsets != null) {
						// With offsets, the effect ends once frameIndex passes offsets.length / 2,
						// so 8 offsets end after frameIndex 4. Without offsets it ends when
						// frameIndex reaches duration.
						finished = (effect.frameIndex > effect.offsets.length / 2);
					} else {
						finished = (effect.frameIndex >= effect.duration);
					}
					if (finished && effect.event > 0 && effect.script != null) {
						effect.script.run(effect.event, new int[]{-1, ScriptInterpreter.addHeapObject(effect.payload)});
					}
				}
				if (!finished) {
					continue;
				}
				// Removing in place: i and effectCount step back so the element shifted into slot i
				// is not skipped.
				this.effects.removeElementAt(i);
				i--;
				--effectCount;
			}
		}
		// Only the head entry counts down. Queued with retryCount 3, an effect moves into effects
		// on the third update; entries behind it wait until it leaves.
		if (this.queue.size() > 0) {
			Object[] head = (Object[]) this.queue.firstElement();
			int remain = (Integer) head[1] - 1;
			if (remain <= 0) {
				this.queue.removeElementAt(0);
				Sprite queued = (Sprite) head[0];
				queued.timestamp = System.currentTimeMillis();
				this.effects.addElement(queued);
			} else {
				head[1] = new Integer(remain);
			}
		}
		// After setFreeze(3), the panel stays disabled through two updates and is re-enabled on
		// the third, when freeze reaches 0.
		if (this.freeze > 0) {
			this.enabled = false;
			--this.freeze;
			if (this.freeze <= 0) {
				this.enabled = true;
			}
		}
	}

	/**
	 * True while any child animation repeats or any effect is playing. Queued effects and shakes
	 * do not count.
	 */
	public final boolean isBusy() {
		return this.animating || this.effects.size() != 0;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	/**
	 * Does nothing if this exact sprite is already registered under its name. Otherwise any
	 * same-named child is removed and detached, and the new sprite is appended at the end of the
	 * draw order.
	 */
	public final void addChild(AnimatedSprite sprite) {
		if (this.childrenByName.get(sprite.getName()) != sprite) {
			this.removeChild(sprite.getName());
			this.children.addElement(sprite);
			this.childrenByName.put(sprite.getName(), sprite);
			this.onChanged();
			this.layoutDirty = true;
		}
	}

	/**
	 * An effect equal to one already playing or queued is ignored. New entries wait
	 * GameConfig.retryCount updates.
	 */
	protected final void queueEffect(Sprite effect) {
		int count = this.effects.size();
		for (int i = 0; i < count; i++) {
			if (this.effects.elementAt(i).equals(effect)) {
				return;
			}
		}
		int queueCount = this.queue.size();
		for (int i = 0; i < queueCount; i++) {
			if (((Object[]) this.queue.elementAt(i))[0].equals(effect)) {
				return;
			}
		}
		this.queue.addElement(new Object[]{effect, new Integer(GameConfig.retryCount)});
	}

	public final void updateChild(String name, int sequence, int frame, int limit, Object callback) {
		this.updateChildFull(name, sequence, frame, limit, callback, null, null);
	}

	/**
	 * Unknown names are ignored. layoutDirty is set only when the sequence changes, since padding
	 * is built from frame data. callback must be an AnimationListener or null to pass the cast.
	 */
	public final void updateChildFull(String name, int sequence, int frame, int limit, Object callback, Object data, MovieInstance instance) {
		AnimatedSprite sprite = (AnimatedSprite) this.childrenByName.get(name);
		if (sprite != null) {
			int prior = sprite.getSequence();
			sprite.play(sequence, frame, limit, (AnimationListener) callback, data);
			sprite.scene = instance;
			if (prior != sequence) {
				this.layoutDirty = true;
			}
		}
	}

	/**
	 * frames is read only when spriteSheet is non-null.
	 */
	public final void addLabel(String text, int color, com.tordetix.a.resource.Sprite spriteSheet, int[] frames) {
		this.labels.addElement(new Object[]{text, new Integer(color), spriteSheet, frames});
	}

	@Override
	public final void onResourceReady(String slot, Object value) {
		// Searches for the pendingValues key whose stored name equals the first argument and
		// removes only that first match. An unmatched delivery is released straight back to
		// ResourceCache.
		Enumeration e = this.pendingValues.keys();
		boolean found = false;
		String name = null;
		while (e.hasMoreElements()) {
			name = (String) e.nextElement();
			if (((String) this.pendingValues.get(name)).equals(slot)) {
				this.pendingValues.remove(name);
				found = true;
				break;
			}
		}
		if (!found) {
			ResourceCache.release(this, slot, false);
			return;
		}
		if (value instanceof Section) {
			// key is either "type" (on the body) or "owner_type"
			String[] pair = TextLayout.split(name, '_');
			String owner = (pair.length == 1) ? "body" : pair[0];
			String type = (pair.length == 1) ? pair[0] : pair[1];
			AnimatedSprite sprite = (AnimatedSprite) this.childrenByName.get(owner);
			if (sprite != null) {
				// A Section replaced by attach is released so its cache reference is dropped.
				Section old = sprite.attach(type, (Section) value);
				if (old != null) {
					ResourceCache.release(this, old.name, false);
				}
				this.onChanged();
				this.layoutDirty = true;
			} else {
				this.pendingItems.addElement(owner);
				this.pendingItems.addElement(type);
				this.pendingItems.addElement(value);
			}
		} else {
			// Any other value is cast to SpriteSheet and becomes a new child named by the key.
			// Buffered Sections for that name are attached only when the sheet is loaded.
			SpriteSheet res = (SpriteSheet) value;
			AnimatedSprite sprite = new AnimatedSprite(name);
			sprite.setAnimation(res);
			if (res.loaded && this.pendingItems != null) {
				for (int i = 0; i < this.pendingItems.size(); i += 3) {
					if (name.equals(this.pendingItems.elementAt(i))) {
						sprite.attach((String) this.pendingItems.elementAt(i + 1), (Section) this.pendingItems.elementAt(i + 2));
						this.pendingItems.removeElementAt(i);
						this.pendingItems.removeElementAt(i);
						this.pendingItems.removeElementAt(i);
						// Steps back after removing a triple so the entries shifted into slot i
						// are checked.
						i -= 3;
					}
				}
			}
			sprite.setVisible(true);
			this.addChild(sprite);
			this.onItemAdded(name);
		}
	}

	/**
	 * Recording the entry before the request means a delivery that arrives during the request
	 * still finds it.
	 */
	public void setValue(String slot, String name) {
		this.pendingValues.put(slot, name);
		ResourceCache.request(this, name, false);
	}

	public final void setValueWith(String slot, String name, boolean sync) {
		this.pendingValues.put(slot, name);
		ResourceCache.request(this, name, sync);
	}

	public final void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public final void setRate(int rate) {
		this.rate = (short) rate;
	}

	protected void onItemAdded(String name) {
	}

	public final void setValueDefault(String slot, String name) {
		this.setValueWith(slot, name, false);
	}

	public final void paint(GameCanvas gc, int x, int y) {
		this.paintAll(gc, x, y, false);
	}

	/**
	 * Converts padding to world coordinates. With origin (100, 200) and padding {-8, -30, 16, 30},
	 * rect becomes {92, 170, 16, 30}.
	 */
	public final int[] remap(int[] rect) {
		if (this.layoutDirty) {
			this.updatePadding();
		}
		rect[0] = this.padding[0] + this.originX;
		rect[1] = this.padding[1] + this.originY;
		rect[2] = this.padding[2];
		rect[3] = this.padding[3];
		return rect;
	}

	public final int getX() {
		return this.originX;
	}

	public final void paintAll(GameCanvas gc, int x, int y, boolean queued) {
		if (!this.enabled) {
			return;
		}
		// Unless queued, x and y are taken as the view position and turned into screen coordinates
		// relative to the origin.
		if (!queued) {
			x = this.originX - x;
			y = this.originY - y;
		}
		int cxBase;
		int cyBase;
		// shake offset: {direction, length, amplitude, position}
		if (this.shakes.size() > 0) {
			int[] shake = (int[]) this.shakes.firstElement();
			// The first shake advances one position per paint and is dropped once position reaches
			// its length; a length of 4 lasts four paints. Only the children receive the offset;
			// labels and effects use the unshaken x and y.
			int shakeX = MathUtil.lookupIndexed((byte) 0, shake[0], shake[3]) * shake[2];
			int shakeY = MathUtil.lookupIndexed((byte) 1, shake[0], shake[3]) * shake[2];
			cxBase = x + shakeX;
			cyBase = y + shakeY;
			++shake[3];
			if (shake[3] >= shake[1]) {
				this.shakes.removeElementAt(0);
			}
		} else {
			cxBase = x;
			cyBase = y;
		}
		// Mode 1 paints labels directly after the children, and mode 0 queues them. Mode 2 and any
		// other mode queue them with clipTop; mode 2 also paints them directly before the
		// children.
		if (this.layout[5] == 2) {
			this.paintLabels(gc, x, y, false, false);
		}
		if (this.effects.size() > 0) {
			// This pass draws only pass 2 effects, beneath the children. The call after the
			// children handles every ready effect.
			this.paintEffects(gc, x, y, true);
		}
		int count = this.children.size();
		for (int i = 0; i < count; i++) {
			AnimatedSprite sprite = (AnimatedSprite) this.children.elementAt(i);
			sprite.draw(gc, cxBase, cyBase);
		}
		if (this.layout[5] == 1) {
			this.paintLabels(gc, x, y, false, false);
		} else if (this.layout[5] == 0) {
			this.paintLabels(gc, x, y, true, false);
		} else {
			this.paintLabels(gc, x, y, true, true);
		}
		// In high-resolution double-scale mode, effects shift 40 left when x exceeds half of
		// MapView.scrollX, and 40 right otherwise.
		if (GameConfig.isHighResolution() && GameConfig.doubleScale) {
			if (x > MapView.scrollX / 2) {
				this.paintEffects(gc, x - 40, y, false);
			} else {
				this.paintEffects(gc, x + 40, y, false);
			}
		} else {
			this.paintEffects(gc, x, y, false);
		}
	}

	public final void setLayout(int[] layout) {
		this.layout = layout;
	}

	public final int getY() {
		return this.originY;
	}

	public final AnimatedSprite getChild(String name) {
		return (AnimatedSprite) this.childrenByName.get(name);
	}

	public final void setAlign(int align) {
		this.align = (byte) align;
	}

	public final void setLabelled(boolean label) {
		this.labelled = label;
	}

	/**
	 * A fixed 16 by 8 box, independent of the children. Origin (50, 60) gives {42, 56, 16, 8}.
	 */
	public final int[] getHitBox(int[] out) {
		out[0] = this.originX - 8;
		out[1] = this.originY - 4;
		out[2] = 16;
		out[3] = 8;
		return out;
	}

	public final int getDrawLayer() {
		return this.drawLayer;
	}

	public final void setTransition(int transition) {
		this.transition = (byte) transition;
	}

	/**
	 * Unknown names are a no-op. The child is removed from the draw list by identity, detached
	 * from this host, and the layout is marked dirty.
	 */
	public final void removeChild(String name) {
		AnimatedSprite target = (AnimatedSprite) this.childrenByName.remove(name);
		if (target == null) {
			return;
		}
		int count = this.children.size();
		for (int i = 0; i < count; i++) {
			if (this.children.elementAt(i) == target) {
				this.children.removeElementAt(i);
				break;
			}
		}
		target.detach(this);
		this.onChanged();
		this.layoutDirty = true;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public void setLayer(int layer) {
		this.layer = (byte) layer;
	}

	public final void enableChild(String name) {
		AnimatedSprite sprite = (AnimatedSprite) this.childrenByName.get(name);
		if (sprite != null) {
			sprite.setVisible(true);
		}
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDrawLayer(int drawLayer) {
		this.drawLayer = drawLayer;
	}

	public final void disableChild(String name) {
		AnimatedSprite sprite = (AnimatedSprite) this.childrenByName.get(name);
		if (sprite != null) {
			sprite.setVisible(false);
		}
	}

	public final void setAnimated(boolean animated) {
		this.animated = animated;
		this.layoutDirty = true;
	}

	/**
	 * A positive value disables the panel at once. Zero or a negative value is stored without
	 * touching enabled.
	 */
	public final void setFreeze(int freeze) {
		if ((this.freeze = freeze) > 0) {
			this.enabled = false;
		}
	}

	public final boolean hasChild(String name) {
		return this.childrenByName.containsKey(name);
	}

	/**
	 * Drops the pending request for slot. If the owner child exists, its Section of that type is
	 * released and its name returned. Otherwise matching buffered triples are removed and null is
	 * returned.
	 */
	public final String removeValue(String slot) {
		this.pendingValues.remove(slot);
		String[] pair = TextLayout.split(slot, '_');
		String owner = (pair.length == 1) ? "body" : pair[0];
		String type = (pair.length == 1) ? pair[0] : pair[1];
		AnimatedSprite sprite = (AnimatedSprite) this.childrenByName.get(owner);
		String name = null;
		if (sprite != null) {
			Section section = sprite.getAttachment(type);
			if (section != null) {
				ResourceCache.release(this, section.name, false);
				name = section.name;
			}
			this.onChanged();
			this.layoutDirty = true;
		} else {
			for (int i = 0; i < this.pendingItems.size(); i += 3) {
				if (this.pendingItems.elementAt(i).equals(owner) && this.pendingItems.elementAt(i + 1).equals(type)) {
					this.pendingItems.removeElementAt(i);
					this.pendingItems.removeElementAt(i);
					this.pendingItems.removeElementAt(i);
					i -= 3;
				}
			}
		}
		return name;
	}

	/**
	 * Detaches each child, then replaces the collections with new ones, so any Vector taken
	 * earlier keeps its old contents. Each buffered Section, at index 2 of every triple, is
	 * released.
	 */
	public void clearChildren() {
		for (int i = 0; i < this.children.size(); i++) {
			AnimatedSprite c = (AnimatedSprite) this.children.elementAt(i);
			c.detach(this);
		}
		this.children = new Vector();
		this.childrenByName = new Hashtable();
		this.pendingValues.clear();
		if (this.pendingItems != null) {
			for (int i = 2; i < this.pendingItems.size(); i += 3) {
				ResourceCache.release(this, ((Section) this.pendingItems.elementAt(i)).name, false);
			}
			this.pendingItems = new Vector();
		}
	}

	protected void onChanged() {
	}

	public final int getIndex() {
		return this.index;
	}

	public final int getCursor() {
		return this.cursor;
	}

	public final byte getAlign() {
		return this.align;
	}

	public final int getRate() {
		return this.rate;
	}

	/**
	 * The panel starts at x -1000, y 0 until setOrigin. transition -1 makes update move along
	 * align only. drawLayer 2 is passed with queued text. layoutDirty is true, so the first use
	 * computes padding.
	 */
	public Panel() {
		this.children = new Vector();
		this.childrenByName = new Hashtable();
		this.pendingItems = new Vector();
		this.pendingValues = new Hashtable();
		this.originX = -1000;
		this.transition = -1;
		this.padding = new int[4];
		this.layoutDirty = true;
		this.labels = new Vector();
		this.layout = new int[6];
		this.effects = new Vector();
		this.queue = new Vector();
		this.shakes = new Vector();
		this.index = -1;
		this.cursor = -1;
		this.drawLayer = 2;
		this.bounds = new int[4];
		this.spare = new int[3];
	}
}
