/*
 * The base for actors on a map, built on Panel. The constructor takes a Mover from GameController,
 * points its owner back at this actor, wraps the actor in a PathWalker and creates every
 * collection. Tile and screen coordinates come from Panel's origin, using MapView's tile size and
 * scroll. tick advances either the waypoint route or the touch path. Floating numbers and texts
 * are built as Sprite effects and queued on the actor. Script events reach eventSink with this
 * actor and an argument as heap handles.
 */
package com.tordetix.gui.widget;

import com.tordetix.cache.AnimatedSprite;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.game.loop.GameController;
import com.tordetix.map.MapInfo;
import com.tordetix.map.MapView;
import com.tordetix.map.Sprite;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.script.ScriptInterpreter2;
import com.tordetix.util.MathUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.game.ui.GameCanvas;

/**
 * A thing on the map: the Panel body (parts, labels, floating effects, step movement) plus its
 * identity, its Mover and PathWalker, the child actors that follow it and the script events it
 * posts. Position, facing, speed and parts are Panel's members.
 */
public abstract class Actor extends Panel implements MapInfo {
	/**
	 * The registry key: SpriteHelper.faceTo looks actors up by it, and findPathTo hands it to the
	 * walker as the target to follow.
	 */
	public int serial;
	public byte kind;
	/** Group id; 0 until setId. */
	public int id;
	public String label;
	/**
	 * Set and cleared only together with the parent's members list, by addChild, removeChild and
	 * removeAllChildren.
	 */
	public Actor parent;
	/** Child actors (effects, pets) kept on this actor by relayoutChildren. */
	protected Vector members;
	public PathWalker pathFollower;
	/**
	 * While null, postEvent does nothing.
	 */
	public ScriptInterpreter eventSink;
	/** Live gate: false until the actor is (re)activated after a map reload. */
	public boolean ready;
	public boolean modal;
	public boolean locked;
	/** Set while a touch path (routeQueue) is being walked. */
	public boolean walkingTouchPath;
	public boolean visible;
	public boolean shown;
	public boolean selectable;
	public boolean blocking;
	public boolean hidden;
	public boolean interactive;
	public boolean dead;
	public boolean removed;
	public boolean dirty;
	public boolean moving;
	/** Speed of the touch path steps. */
	public int touchPathSpeed;
	/** Touch path: int[]{x, y} steps. */
	public Vector routeQueue;
	/** Last touch path step sent to the Mover. */
	public int[] lastTouchStep;
	public Hashtable keyMap;
	public Vector route;
	/** Script data set through setData. */
	public Hashtable extra;
	public Object target;
	public int offsetX;
	public int offsetY;
	public byte anchorX;
	public byte anchorY;
	public int frame;
	public int state;
	public int flags;
	public byte lastDirection;
	public byte speedMode;
	/**
	 * Holds {left, top, width, height, dx, dy} exactly as setMoveArea received them.
	 */
	public int[] moveArea;
	/** Animations attached by key (Integer). */
	public Hashtable animations;
	/** Decorations by name, drawn under the parts. */
	public Hashtable commands;
	public Vector team;
	public AnimatedSprite animation;

	/**
	 * touchPathSpeed starts at getDefaultStep, which is Panel's getRate; SpriteHelper.walk
	 * overwrites it.
	 */
	public Actor(int kind, int serial) {
		this.kind = (byte) kind;
		this.serial = serial;
		this.mover = GameController.instance.createMover();
		this.mover.owner = this;
		this.pathFollower = new PathWalker(this);
		this.markUpdating();
		this.members = new Vector();
		// Only ready, visible, shown and selectable start true; dead, hidden, blocking and the
		// other flags start false.
		this.ready = true;
		this.visible = true;
		this.shown = true;
		this.selectable = true;
		this.routeQueue = new Vector();
		this.keyMap = new Hashtable();
		this.route = new Vector();
		this.extra = new Hashtable();
		this.animations = new Hashtable();
		this.commands = new Hashtable();
		this.team = new Vector();
		this.touchPathSpeed = this.getDefaultStep();
	}

	public final int getSerial() {
		return this.serial;
	}

	public final int getId() {
		return this.id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final byte getKind() {
		return this.kind;
	}

	public final String getLabel() {
		return this.label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	/** The name and the title line shown above the actor. */
	public final void setLabel(String label, String title) {
		this.label = label;
		this.setTitle(title);
	}

	public final void setTitle(String title) {
		// Old labels are cleared first, so repeated calls leave at most one title line.
		this.clearLabels();
		if (title != null) {
			this.addLabel(title, 0xFFFFFF, null, null);
		}
		// A null title clears the labels and turns labelling off.
		this.setLabelled(title != null);
	}

	/** The part slots and the resource names requested for them. */
	public final Hashtable getInfo() {
		return this.pendingValues;
	}

	public final int[] getPath() {
		return this.pathFollower.routePoints;
	}

	public final int getTeamSize() {
		return this.team.size();
	}

	public final void addTeammate(Actor other) {
		if (!this.team.contains(other)) {
			this.team.addElement(other);
		}
	}

	public final boolean isTeammate(Actor other) {
		return this.team.contains(other);
	}

	public final int getTileX() {
		// Integer division by the current map's tile width: origin 70 with tileW 32 gives tile 2.
		// MapView.instance must already hold a model.
		return this.originX / MapView.instance.model.tileW;
	}

	public final int getTileY() {
		return this.originY / MapView.instance.model.tileH;
	}

	public final int getCellX() {
		return this.getTileX();
	}

	public final int getCellY() {
		return this.getTileY();
	}

	public final int getScreenX() {
		// The map position minus the current scroll: origin 300 with scrollX 120 gives 180. The
		// result is not clamped to the screen.
		return this.originX - MapView.scrollX;
	}

	public final int getScreenY() {
		return this.originY - MapView.scrollY;
	}

	public final int getSafeX() {
		return this.getScreenX();
	}

	public final int getSafeY() {
		return this.getScreenY();
	}

	/** A new array with the padding box on the map. */
	public final int[] getBounds() {
		return this.remap(new int[4]);
	}

	/** The feet box used for collisions. */
	public final int[] getCollisionBox() {
		return this.getHitBox(new int[4]);
	}

	public final void setLastDirection(int direction) {
		this.lastDirection = (byte) direction;
	}

	/**
	 * Stores the facing and the moving flag and tells whether either changed. Subclasses choose
	 * the sequence to play.
	 */
	public boolean updateState(int direction, boolean moving, boolean force) {
		// force makes the call report a change even when facing and movement are the same; the new
		// values are stored in every case. For example, align 2, direction 2, same moving flag and
		// force false returns false.
		boolean changed = force || this.align != direction || this.moving != moving;
		this.setAlign(direction);
		this.moving = moving;
		// Panel's active state follows the moving flag.
		this.setActive(moving);
		return changed;
	}

	public final void moveTo(int x, int y, int speed) {
		this.mover.moveTo(x, y, speed);
	}

	public final boolean isMoving() {
		// True while the Mover is stepping or the walker still has a route to follow.
		return this.mover.moving || this.pathFollower.moving;
	}

	public final void stopMoving() {
		// Only the walker's route is stopped; a move already handed to the Mover is not cancelled
		// here.
		this.pathFollower.stopRoute();
	}

	public final void resetPath() {
		this.pathFollower.clearTouchPath();
	}

	public final void setMoveArea(int left, int top, int width, int height, int dx, int dy) {
		this.moveArea = new int[]{left, top, width, height, dx, dy};
	}

	public final int getDefaultStep() {
		return this.getRate();
	}

	/** The dead use the passability mask 4 instead of 2. */
	public final boolean getTerrain() {
		return this.dead;
	}

	/**
	 * Returns false for a child that is already present. Otherwise the child is first detached
	 * from its previous parent, so it sits in only one parent's list.
	 */
	public boolean addChild(Actor child) {
		if (this.members.contains(child)) {
			return false;
		}
		if (child.parent != null) {
			child.parent.removeChild(child);
		}
		child.parent = this;
		this.members.addElement(child);
		return true;
	}

	public final void removeChild(Actor child) {
		// parent is cleared only when the child was actually listed, so calling this with another
		// actor's child leaves that child's link alone.
		if (this.members.removeElement(child)) {
			child.parent = null;
		}
	}

	public final void removeAllChildren() {
		// Parent links are cleared before the list is emptied, because after removeAllElements the
		// children can no longer be reached.
		for (int i = 0; i < this.members.size(); i++) {
			((Actor) this.members.elementAt(i)).parent = null;
		}
		this.members.removeAllElements();
	}

	/** Keeps the child actors on this actor's position. */
	protected void relayoutChildren() {
		// Children take this actor's origin exactly, with no offset.
		for (int i = 0; i < this.members.size(); i++) {
			((Actor) this.members.elementAt(i)).setOrigin(this.originX, this.originY);
		}
	}

	/** Releases the parts when the actor leaves the registry. */
	public final void clearTransient() {
		this.clearChildren();
		// isRemoved reports this flag from now on.
		this.removed = true;
	}

	public static byte[] emptyBytes() {
		return new byte[0];
	}

	public final void remove() {
		SpriteRegistry.removeSprite(this);
	}

	public final boolean isRemoved() {
		return this.removed;
	}

	/** Draws the decorations, the parts, the attached animations and the labels at x, y. */
	public void drawSimple(GameCanvas g, int x, int y) {
		// setShown(false) disables the panel, and then nothing at all is drawn, labels included.
		if (!this.enabled) {
			return;
		}
		// Decorations go first, then the parts, then the attached animations, then the labels on
		// top. Within each Hashtable group the order is not fixed.
		for (Enumeration e = this.commands.elements(); e.hasMoreElements();) {
			((AnimatedSprite) e.nextElement()).draw(g, x, y);
		}
		for (int i = 0; i < this.children.size(); i++) {
			((AnimatedSprite) this.children.elementAt(i)).draw(g, x, y);
		}
		for (Enumeration e = this.animations.elements(); e.hasMoreElements();) {
			((AnimatedSprite) e.nextElement()).draw(g, x, y);
		}
		// layout[5] equal to 1 turns both label flags off, 0 turns only the first on, and any
		// other value turns both on.
		this.paintLabels(g, x, y, this.layout[5] != 1, this.layout[5] != 1 && this.layout[5] != 0);
	}

	/** The per-frame draw at screen position x, y. */
	public abstract void drawContent(GameCanvas g, int x, int y);

	/** The portrait draw, mirrored by flip; none by default. */
	public void drawOverlay(GameCanvas g, int x, int y, boolean flip) {
	}

	/** Advances the route or the touch path. */
	public void tick() {
		// An active waypoint route takes priority; the touch path advances only when no route is
		// being followed.
		if (this.pathFollower.moving) {
			this.pathFollower.followWaypoints();
		} else if (this.walkingTouchPath) {
			this.pathFollower.advanceTouchPath();
		}
	}

	/** Whether the layer 4 and above draw queue is flushed with this actor. */
	public final boolean getDrawList() {
		return this.layer >= 4;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final void setShown(boolean shown) {
		this.shown = shown;
		// Unlike setVisible, which only stores its flag, this also toggles the Panel's enabled
		// state, which drawSimple checks.
		this.setEnabled(shown);
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public final void setFrozen(boolean frozen) {
		// The frozen state is kept in the modal field.
		this.modal = frozen;
	}

	public final void setFlipped(boolean flipped) {
		// Only the parts are mirrored; decorations and attached animations keep their orientation.
		for (int i = 0; i < this.children.size(); i++) {
			((AnimatedSprite) this.children.elementAt(i)).setMirrored(flipped);
		}
	}

	public final void setShadow(boolean shadow) {
		if (shadow) {
			this.enableChild("shadow");
		} else {
			this.disableChild("shadow");
		}
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	/**
	 * Does nothing by default.
	 */
	public void setMode(int mode) {
	}

	/** Mode 1 mirrors every part, any other mode unmirrors them. */
	public void setLayerMode(int mode) {
		this.setFlipped(mode == 1);
	}

	public final void setFlags(int flags) {
		this.flags = flags;
	}

	public final boolean isDead() {
		return this.dead;
	}

	public final boolean isOnScreen() {
		// The bounds box is compared against the visible rectangle, which starts at the scroll
		// position and has the scaled view size.
		int[] box = this.getBounds();
		return MathUtil.rectsOverlap(box[0], box[1], box[2], box[3], MapView.scrollX, MapView.scrollY, MapView.scaledWidth, MapView.scaledHeight);
	}

	public final int getState() {
		return this.state;
	}

	/** The sequence the body plays, or -1 without a body. */
	public final int getAction() {
		AnimatedSprite body = this.getBody();
		return body == null ? -1 : body.getSequence();
	}

	public final boolean hasAction(String part) {
		return this.hasChild(part);
	}

	public final void setData(int key, Object value) {
		// Keys are boxed as Integer, and a second value under the same key replaces the first.
		this.extra.put(new Integer(key), value);
	}

	public final AnimatedSprite getAnimation() {
		return this.animation;
	}

	public final void setAnimation(AnimatedSprite animation) {
		this.animation = animation;
		this.addChild(animation);
	}

	/** Runs event id on the event sink with this actor and arg. */
	public final void postEvent(int id, Object arg) {
		if (this.eventSink != null) {
			// Both this actor and arg are put on the interpreter heap, and the event receives
			// their two handles as its int arguments.
			this.eventSink.run(id, new int[]{ScriptInterpreter.addHeapObject(this), ScriptInterpreter.addHeapObject(arg)});
		}
	}

	/**
	 * Holds the fields every effect shares; the effect's owner is this actor.
	 */
	private Sprite createEffect(byte type, String name, int value, int color, int transform, int duration, int delay, int pass) {
		Sprite effect = new Sprite(this, transform);
		effect.type = type;
		effect.name = name;
		effect.value = value;
		effect.color = color;
		effect.duration = duration;
		effect.startDelay = delay;
		effect.pass = pass;
		return effect;
	}

	/** A number (type 0) or a text (1 plain, 2 outlined) rising rise pixels over duration frames. */
	public final void addEffect(byte type, String name, int value, int color, int rise, int duration, int delay, int pass) {
		// Plain effects always use transform 0.
		Sprite effect = this.createEffect(type, name, value, color, 0, duration, delay, pass);
		effect.rise = rise;
		this.queueEffect(effect);
	}

	/** Rises riseStep pixels for riseFrames frames, holds hold frames, then rises fallStep a frame. */
	public final void addMovingEffect(byte type, String name, int value, int color, int transform, int riseFrames, int riseStep, int stepX, int hold, int fallStep, int duration, int delay, int pass) {
		Sprite effect = this.createEffect(type, name, value, color, transform, duration, delay, pass);
		effect.moving = true;
		effect.frameCount = riseFrames;
		effect.stepCount = riseStep;
		effect.stepX = stepX;
		// The hold time goes into the effect's delay, while the start delay was already put in
		// startDelay.
		effect.delay = hold;
		effect.stepY = fallStep;
		this.queueEffect(effect);
	}

	/**
	 * Like addEffect; when it ends, event (if positive) runs on script with payload. offsets, when
	 * given, moves it by a byte pair per frame from offsetX, offsetY.
	 */
	public final void addScriptedEffect(byte type, String name, int value, int color, int transform, int rise, int duration, int delay, int pass, int event, Object payload, ScriptInterpreter2 script, byte[] offsets, int offsetX, int offsetY) {
		Sprite effect = this.createEffect(type, name, value, color, transform, duration, delay, pass);
		effect.rise = rise;
		effect.event = event;
		effect.payload = payload;
		effect.script = script;
		effect.offsets = offsets;
		effect.offsetX = offsetX;
		effect.offsetY = offsetY;
		this.queueEffect(effect);
	}

	/** Outlined text of owner shown over this actor for duration frames. */
	public final void showText(String text, int color, int duration, int event, Actor owner) {
		this.queueEffect(this.createText(text, color, duration, event, owner));
	}

	/** showText whose end runs event on the movie's engine with data. */
	public final void showTextWithCallback(String text, int color, int duration, int event, Actor owner, Object data, MovieInstance movie) {
		Sprite effect = this.createText(text, color, duration, event, owner);
		effect.payload = data;
		// The movie's engine must be a ScriptInterpreter2, otherwise the cast throws.
		effect.script = (ScriptInterpreter2) movie.engine;
		this.queueEffect(effect);
	}

	private Sprite createText(String text, int color, int duration, int event, Actor owner) {
		// The effect belongs to owner, which may be another actor, even though it is queued on
		// this one. Type 2 gives outlined text with transform 0.
		Sprite effect = new Sprite(owner, 0);
		effect.type = 2;
		effect.name = text;
		effect.color = color;
		effect.duration = duration;
		effect.event = event;
		return effect;
	}
}
