/*
 * Plays one part of a sprite sheet as a frame-counted animation and paints the current frame with
 * its offset, mirroring and attachment painter. play or seek selects a part and its playback
 * rules. advance steps the frame once per call and reports notices and part ends, either to a
 * listener or, when a scene is set, to that scene's script engine. Children made by createChild
 * share the sheet and attachments and paint their parent's part and frame instead of advancing
 * their own.
 */
package com.tordetix.cache;

import com.tordetix.a.resource.Registry;
import com.tordetix.a.resource.Section;
import com.tordetix.a.resource.SpriteSheet;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.util.IdCounter;

import javax.game.ui.GameCanvas;

public final class AnimatedSprite {
    /**
     * Shared by all instances; every constructor call takes its serial from this counter.
     */
    private static IdCounter idGenerator = new IdCounter();
    /**
     * sequence is the index of the sheet part being played. loops is passed as the notice reason
     * and is never counted down in this class.
     */
    private int anchor, sequence, loops, serial, noticeFrames, speed, opacity;
    private String name;
    private SpriteSheet animation;
    private int playMode;
    private boolean mirrored;
    private AnimationListener callback;
    private Object callbackData;
    private Registry attachments;
    private int trailingFrames;
    public int frame, offsetX, offsetY;
    public AnimatedSprite parent;
    /**
     * False until setVisible(true), so a new or copied sprite neither draws nor advances.
     */
    protected boolean visible;
    public MovieInstance scene;
    private boolean finished, pingPong;
    /**
     * Reused by getFrameData, which returns this same array on every call.
     */
    private int[] transformBuffer = new int[4];

    public AnimatedSprite(String name) {
        this.name = name;
        this.parent = null;
        this.opacity = 192;
        this.speed = 1;
        this.serial = idGenerator.next();
    }

    /**
     * Without a scene, the listener is called directly with the reason and serial. With a scene,
     * the listener is bypassed, and the scene's engine runs only for a positive reason, receiving
     * the serial and a heap handle for the data.
     */
    private void notifyListener(int reason, AnimationListener listener, Object data) {
        if (scene == null) {
            listener.onAnimationEvent(reason, this.serial, data);
        } else if (reason > 0 && scene.engine != null) {
            scene.engine.run(reason, new int[] { this.serial, ScriptInterpreter.addHeapObject(data) });
        }
    }

    /**
     * The clone gets a fresh serial and default state: invisible, not mirrored, zero offsets and
     * no listener. It shares the same sheet and attachment registry references, so once a registry
     * exists, attaching through either sprite affects both.
     */
    public final AnimatedSprite copy() {
        AnimatedSprite clone = new AnimatedSprite(name);
        clone.frame = frame;
        clone.sequence = sequence;
        clone.animation = animation;
        clone.attachments = attachments;
        return clone;
    }

    public final Section getAttachment(String key) {
        return attachments == null ? null : attachments.remove(key);
    }

    public final Section attach(String key, Section section) {
        if (attachments == null) {
            // The registry is built lazily around the current sheet, so setAnimation must be
            // called before the first attach.
            attachments = new Registry(animation);
        }
        return attachments.replace(key, section);
    }

    public final void setMirrored(boolean flipped) {
        mirrored = flipped;
    }

    /**
     * Drops the attachment registry, then makes an unforced release of the sheet under its format
     * name, so animation must be non-null here.
     */
    public final synchronized void detach(ComponentHost owner) {
        if (attachments != null) {
            attachments.release(owner);
            attachments = null;
        }
        ResourceCache.release(owner, animation.format, false);
    }

    public final void setAnimation(SpriteSheet sheet) {
        animation = sheet;
    }

    public final void setOpacity(int level) {
        opacity = level;
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void play(int sequence, int mode, int repeats, AnimationListener listener, Object data) {
        play(sequence, mode, repeats, listener, data, 0);
    }

    /**
     * The check uses the raw argument before wrapping. A part change or a negative repeats wraps
     * the index and restarts at frame 0: with 5 parts, -1 becomes 4 and 5 becomes 0. Asking again
     * for the current part with repeats >= 0 keeps the current frame. Every call clears finished
     * and replaces all playback settings.
     */
    public final void play(int sequence, int mode, int repeats, AnimationListener listener, Object data, int noticeFrames) {
        if (sequence != this.sequence || repeats < 0) {
            if (sequence < 0) {
                sequence = animation.getPartTotal() - 1;
            } else if (sequence >= animation.getPartTotal()) {
                sequence = 0;
            }

            this.sequence = sequence;
            frame = 0;
        }

        finished = false;
        this.noticeFrames = noticeFrames;
        playMode = mode;
        loops = repeats;
        callback = listener;
        callbackData = data;
    }

    /**
     * A negative sequence means the current part. When mirrored, x becomes -(x + destination[2]):
     * x 3 with destination[2] 10 gives -13, and offsetX and offsetY are added after that.
     */
    public final int[] transformPoint(int[] destination, int sequence) {
        if (sequence < 0) {
            animation.fillOffsets(destination, this.sequence);
        } else {
            animation.fillOffsets(destination, sequence);
        }

        if (mirrored) {
            destination[0] = -(destination[0] + destination[2]);
        }

        destination[0] += offsetX;
        destination[1] += offsetY;

        return destination;
    }

    public final void draw(GameCanvas canvas) {
        draw(canvas, 0, 0);
    }

    /**
     * Mirror flag and painter are pushed into the sheet right before each paint because copies and
     * children share the same sheet object. A child paints its parent's part and frame at its own
     * offset.
     */
    public final void draw(GameCanvas canvas, int x, int y) {
        if (visible) {
            animation.setMirrored(mirrored);
            animation.setPainter(attachments);

            if (parent == null) {
                animation.paintPart(canvas, sequence, frame, offsetX + x, offsetY + y);
            } else {
                animation.paintPart(canvas, parent.sequence, parent.frame, offsetX + x, offsetY + y);
            }
        }
    }

    public final AnimatedSprite createChild() {
        AnimatedSprite child = this.copy();
        child.parent = this;
        return child;
    }

    public final boolean hasAttachment(String key) {
        return attachments == null ? false : attachments.contains(key);
    }

    public final void setVisible(boolean state) {
        visible = state;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Paints cell 0 at the given point without adding offsetX or offsetY.
     */
    public final void drawSimple(GameCanvas canvas, int x, int y) {
        if (visible) {
            animation.setMirrored(mirrored);
            animation.setPainter(attachments);
            animation.paintCell(canvas, 0, x, y);
        }
    }

    public final String getName() {
        return name;
    }

    public final void setPingPong(boolean enabled) {
        pingPong = enabled;
    }

    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public final int getSerial() {
        return serial;
    }

    public final void setPlayMode(int mode) {
        playMode = mode;
    }

    public final int getOpacity() {
        return opacity;
    }

    /**
     * Goes through the five-argument play, so any noticeFrames value is reset to 0.
     */
    public final void seek(int sequence) {
        this.play(sequence, playMode, loops, callback, callbackData);
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setTrailingFrames(int frames) {
        trailingFrames = frames;
    }

    public final int getAnchor() {
        return anchor;
    }

    /**
     * Only a visible sprite with no parent moves; children follow their parent's frame when drawn.
     */
    public final void advance() {
        if (parent == null && visible) {
            frame++;

            // Fires when exactly noticeFrames frames remain, so with duration 10 and noticeFrames 3
            // that is frame 7.
            if (noticeFrames > 0 && !pingPong && animation.getPartDuration(sequence) - frame == noticeFrames) {
                notifyListener(loops, callback, callbackData);
            } else if (noticeFrames > 0 && pingPong && animation.getPartDuration(sequence) - frame <= noticeFrames && frame < animation.getPartDuration(sequence)) {
                notifyListener(loops, callback, callbackData);
            } else if (frame >= animation.getPartDuration(sequence)) {
                // Mode 0 wraps to frame 0 and modes 1 and 2 hold the last frame. Any other mode
                // leaves frame at the duration, so later calls keep counting past it.
                switch (playMode) {
                    case 0:
                        frame = 0;
                        break;
                    case 1:
                    case 2:
                        frame--;
                        break;
                }

                // finished makes the end notice fire once per play; only play or seek clears it
                // again.
                if (loops > 0 && !finished) {
                    finished = true;
                    notifyListener(loops, callback, callbackData);
                } else {
                    finished = true;
                }
            }
        }
    }

    public final boolean isAtEnd() {
        // With duration 8 and 2 trailing frames this is true at frame 5.
        return frame == animation.getPartDuration(sequence) - 1 - trailingFrames;
    }

    public final boolean isFinished() {
        return finished;
    }

    /** Ends the playback: no further notices, and isFinished is true. */
    public final void stop() {
        loops = 0;
        finished = true;
        callback = null;
    }

    public final boolean isLoop() {
        return pingPong;
    }

    public final SpriteSheet getData() {
        return animation;
    }

    /** Whether an attachment is bound under the action name. */
    public final boolean hasAction(String name) {
        return hasAttachment(name);
    }

    /**
     * True only for a non-zero mode with a positive loop count that is not yet finished and is
     * visible.
     */
    public final boolean isRepeating() {
        return playMode != 0 && loops > 0 && !finished && visible;
    }

    public final boolean isMirrored() {
        return mirrored;
    }

    public final int getSequence() {
        return sequence;
    }

    public final boolean isVisible() {
        return visible;
    }

    /**
     * Applies the same transform as transformPoint to the current part, but writes into the shared
     * buffer, so callers must copy the result before the next call.
     */
    public final int[] getFrameData() {
        System.arraycopy(animation.getOffsets(sequence), 0, transformBuffer, 0, 4);

        if (mirrored) transformBuffer[0] = -(transformBuffer[0] + transformBuffer[2]);

        transformBuffer[0] += offsetX;
        transformBuffer[1] += offsetY;

        return transformBuffer;
    }

    public final int getFrameCount() {
        return animation.getPartDuration(sequence);
    }
}
