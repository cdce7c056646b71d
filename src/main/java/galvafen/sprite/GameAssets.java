/*
 * Controls the local player's sprite. createPlayer builds the single instance kept in current,
 * gives it a shadow and prepares the shared selectTargetAnim marker. Each tick reads key state or
 * forcedState to pick a direction, picks targets through TargetFinder, reports newly touched
 * sprites to the script engine, then calls updateMove to send throttled positions to MapSync and
 * updateState to choose the body or transform animation. Every selection change goes through
 * setSelected, which moves the marker and posts 10100 events to the old and new target. Path
 * drawing works only after setPathMode(true) has created the PathDrawer.
 */
package galvafen.sprite;

import com.tordetix.droid.atlas.ClipCanvas;
import com.tordetix.gui.widget.Actor;
import com.tordetix.cache.ResourceCache;
import com.tordetix.cache.AnimatedSprite;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.a.resource.SpriteSheet;
import com.tordetix.map.TileGrid;
import com.tordetix.map.MapView;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.util.KeyState;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.cache2.GameTimer;
import com.tordetix.cache2.GameConfig;
import com.tordetix.cache2.BaseScreen;

import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

import galvafen.effect2.UiConfig;
import galvafen.effect2.PathDrawer;
import galvafen.map.MapSync;
import galvafen.minimap.TargetFinder;

public final class GameAssets extends Sprite {

    /**
     * Replaced by every createPlayer call. Sprite.findSpriteAt and Sprite.removeDead read it, so
     * it must be set before they run.
     */
    public static GameAssets current;
    /**
     * When set, tick reports a touched sprite only if its kind is 8.
     */
    public static boolean pathDrawerEnabled;
    /**
     * A single marker shared by all players. setSelected puts it in the selected actor's commands
     * under "selectTarget".
     */
    public static AnimatedSprite selectTargetAnim;
    /**
     * The last touched sprite passed to the script export. A sprite is reported again only after
     * another sprite, or nothing, has been touched. onMapEntered also clears it.
     */
    private static Sprite lastCollision;

    /**
     * Copied from selection after selectById, selectFromId and the automatic pick in tick.
     */
    public Sprite lastTarget;
    private PathDrawer pathDrawer;
    /**
     * GameTimer time of the last position report. updateMove compares it with moveDelay.
     */
    public int lastReportTime;
    /**
     * While true, tick selects the nearest living target whenever the player is active or
     * following a path. clearSelected sets it, and selectNextTarget and selectById clear it.
     */
    public boolean needsSelect;
    public boolean fastMode;
    /**
     * Holds the moving flag from the last accepted position report.
     */
    public boolean pendingSkill;
    /**
     * Set by tick when a direction input moves the player. Cleared by selectNextTarget.
     */
    public boolean autoTurn;
    public int lastReportX;
    public int lastReportY;
    /**
     * Only setSelected writes this.
     */
    public Sprite selection;
    public int hp;
    public int mp;
    public String nickname;
    /**
     * Measured in GameTimer.getCurrentTime units. Stays 2000 until setFast replaces it with one of
     * the two GameConfig delays.
     */
    public int moveDelay = 2000;
    /**
     * -1 forces nothing. Values 0 to 3 act like holding the matching direction, but only while
     * autoAttack is on. tick turns forcedState 2 into dir 2, for example.
     */
    private int forcedState = -1;
    public final boolean visibleFlag = true;
    public final boolean debugFlag = false;
    /**
     * Enables the alternate direction codes 19, 15, 17 and 13 and the forcedState directions in
     * tick.
     */
    private boolean autoAttack = false;
    /**
     * When false, tick handles no direction keys at all.
     */
    private boolean autoMoveX = true;
    /**
     * When false, key 4 posts nothing to the selection.
     */
    private boolean autoMoveY = true;
    private boolean pathMode = false;
    public TargetFinder targetFinder = new TargetFinder();
    /**
     * The actor that currently holds selectTargetAnim in its commands. It is removed from that
     * actor before the marker moves on.
     */
    private Actor selectedActor = null;

    /**
     * Passes type 0 to Sprite, which posts the creation event.
     */
    private GameAssets(int serial) {
        super(0, serial);
    }

    public static Sprite getLastCollision() {
        return lastCollision;
    }

    /**
     * Any exception during label, kind, shadow or body setup is discarded, so the player is still
     * returned, possibly without parts. kind is stored as the sprite's mode. It picks the shadow
     * action: for example kind 2 plays 23, and an unlisted kind such as 0 plays 7.
     */
    public static GameAssets createPlayer(int serial, String name, String bodyFile, byte kind) {
        current = new GameAssets(serial);
        try {
            current.setLabel(name);
            current.setAnimated(true);
            current.setKind(kind);

            // If the sheet cannot be loaded, the player gets no shadow child.
            SpriteSheet anim = (SpriteSheet) ResourceCache.load("clt_ani.ctn", true);
            if (anim != null) {
                AnimatedSprite shadow = new AnimatedSprite("shadow");
                shadow.setVisible(true);
                shadow.setAnimation(anim);
                // shadow action depends on the kind
                int action = 7;
                if (kind == 3) {
                    action = 24;
                } else if (kind == 2 || kind == 1) {
                    action = 23;
                } else if (kind == 4) {
                    action = 22;
                }
                shadow.play(action, 0, 0, null, null);
                current.addChild(shadow);
            }

            // Requests the body part. Sprite.onItemAdded and this class's onItemAdded position it
            // once it arrives.
            current.setValueDefault("body", bodyFile);
        } catch (Exception ex) {
        }

        // While GameView.useGL is set, the shared selectTargetAnim is rebuilt on every
        // createPlayer. Otherwise the first one is reused by later players.
        if (GameView.useGL && selectTargetAnim != null) {
            selectTargetAnim = null;
        }
        if (selectTargetAnim == null) {
            selectTargetAnim = new AnimatedSprite("selectTarget");
            SpriteSheet anim = (SpriteSheet) ResourceCache.load("clt_ani.ctn", true);
            selectTargetAnim.setAnimation(anim);
        }
        return current;
    }

    // ---- Configuration ----

    public static void setConfig(int p1, int p2, int p3, int p4, int p5, int p6,
            int p7, int p8, int p9, int p10) {
        // Copies the ten arguments, in order, into UiConfig.configValue1 to configValue10.
        UiConfig.configValue1 = p1;
        UiConfig.configValue2 = p2;
        UiConfig.configValue3 = p3;
        UiConfig.configValue4 = p4;
        UiConfig.configValue5 = p5;
        UiConfig.configValue6 = p6;
        UiConfig.configValue7 = p7;
        UiConfig.configValue8 = p8;
        UiConfig.configValue9 = p9;
        UiConfig.configValue10 = p10;
    }

    /**
     * Registers the NPC once if its id appears in either id list of any tracker session. The loop
     * stops at the first match. A session is skipped entirely when either of its lists is null.
     * With no match, the NPC is registered only if it carries a taskIds array.
     */
    public static void trackNpc(NpcSprite npc) {
        for (int i = 0; i < NpcTracker.instances.size(); ++i) {
            NpcTracker session = (NpcTracker) NpcTracker.instances.elementAt(i);
            if (session.getNpcIds() == null || session.getTargetNpcIds() == null) {
                continue;
            }
            for (int j = 0; j < session.getNpcIds().length; ++j) {
                if (session.getNpcIds()[j] == npc.getNpcId()) {
                    NpcTracker.register(npc.getNpcId(), npc.getSerial());
                    return;
                }
            }
            for (int j = 0; j < session.getTargetNpcIds().length; ++j) {
                if (session.getTargetNpcIds()[j] == npc.getNpcId()) {
                    NpcTracker.register(npc.getNpcId(), npc.getSerial());
                    return;
                }
            }
        }
        // Fallback when no session lists the NPC.
        if (npc.taskIds != null) {
            NpcTracker.register(npc.getNpcId(), npc.getSerial());
        }
    }

    /**
     * Does nothing if target is already the selection. Otherwise it detaches the marker from the
     * previous holder, attaches it to the new target unless that target already holds it, and
     * notifies both sides. A null target only removes the marker.
     */
    private void setSelected(Sprite target) {
        if (target != selection) {
            if (target == null) {
                if (selectedActor != null) {
                    selectedActor.commands.remove("selectTarget");
                    selectedActor = null;
                }
            } else if (target != selectedActor) {
                // interactive is recomputed on each selection and is true only for mode 5. It
                // picks the marker frame, and selectById refuses to replace an interactive
                // selection.
                target.setInteractive(target.getMode() == 5);
                if (selectedActor != null) {
                    selectedActor.commands.remove("selectTarget");
                }
                selectedActor = target;
                if (target.interactive) {
                    GameAssets.selectTargetAnim.seek(5);
                } else {
                    GameAssets.selectTargetAnim.seek(6);
                }
                GameAssets.selectTargetAnim.setOpacity(192);
                GameAssets.selectTargetAnim.setSpeed(2);
                GameAssets.selectTargetAnim.setVisible(true);
                target.commands.put("selectTarget", GameAssets.selectTargetAnim);
            }
            if (selection != null) {
                // The previous selection receives 0 and the new one receives 1 under the same
                // event id.
                selection.postEvent(10100, new Integer(0));
            }
            if (target != null) {
                target.postEvent(10100, new Integer(1));
            }
            selection = target;
        }
    }

    /**
     * Sends the position only after a movement larger than UiConfig.moveThreshold on either
     * axis, and only once moveDelay has passed since the last report. lastReportX and
     * lastReportY hold originX and originY as of that report. Example: with threshold 8 and delay
     * 2000, a step from x=100 to x=109 is sent once now - lastReportTime exceeds 2000.
     */
    private void updateMove(boolean moving, int dir) {
        int dx = Math.abs(originX - lastReportX);
        int dy = Math.abs(originY - lastReportY);
        // Bit 0 of flags follows moving. It is only rewritten when moving differs from active.
        if (moving != active) {
            if (moving) {
                flags |= 1;
            } else {
                flags &= 0xfffe;
            }
        }
        int now = GameTimer.getCurrentTime();
        // report the position once it moved far enough and the send delay has passed
        boolean moved = (dx > UiConfig.moveThreshold || dy > UiConfig.moveThreshold)
                && now - lastReportTime > moveDelay;
        // pendingSkill records the moving flag of the report being made.
        if (moved) {
            if (moving) {
                pendingSkill = true;
            } else {
                pendingSkill = false;
            }
            // A sprite with a parent sends its position only while its tile lies inside the
            // current map grid. A sprite without a parent sends unconditionally. Either way
            // nothing is sent while input is locked.
            if (parent != null) {
                if (!BaseScreen.inputLocked) {
                    TileGrid map = MapView.instance.model;
                    int tileX = getTileX();
                    int tileY = getTileY();
                    isRiding();
                    if (tileX >= 0 && tileX < map.cols && tileY >= 0 && tileY < map.rows) {
                        MapSync.sendPosition(originX, originY, dir, flags);
                    }
                }
            } else {
                if (!BaseScreen.inputLocked) {
                    MapSync.sendPosition(originX, originY, dir, flags);
                }
            }
            // The report time and position are updated even when input was locked and nothing was
            // sent, so the next report again waits for the threshold and delay.
            NpcTracker.refresh(2);
            lastReportTime = now;
            lastReportX = originX;
            lastReportY = originY;
        }
    }

    /**
     * Prefetches "<id>.pkg" through the asset loader. Loader errors are discarded.
     */
    public static void loadPackage(int id, int flags) {
        try {
            GameThread.assetLoader.prefetch(String.valueOf(id)
                    + ".pkg");
        } catch (Exception e) {
        }
    }

    public static void unloadPackage(int id) {
        try {
            // Removes the same "<id>.pkg" name that loadPackage prefetched. Errors are discarded.
            GameThread.assetLoader.remove(id + ".pkg");
        } catch (Exception e) {
        }
    }

    @Override
    public final void resetPose() {

        // The base version zeroes the body offset. Mode 3 bodies are then raised back by 10 pixels
        // to match onItemAdded.
        super.resetPose();

        removeChild("ride");

        this.riding = false;
        if (mode == 3) {
            AnimatedSprite body = getChild("body");
            if (body != null) {
                body.setOffset(0,
                        -10);
            }

        }
    }

    /**
     * After a map change the previous map's target and touched sprite are gone.
     */
    public final void onMapEntered() {
        lastTarget = null;
        lastCollision = null;
    }

    public final void setHp(int hp) {
        this.hp = hp;
    }

    public final int getHp() {
        return hp;
    }

    public final void setMp(int mp) {
        this.mp = mp;
    }

    public final int getMp() {
        return mp;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final String getNickname() {
        return nickname;
    }

    public final Actor getSelected() {
        return selection;
    }

    public final boolean isPathMode() {
        return pathMode;
    }

    public final void selectNextTarget() {

        // Clears needsSelect so tick's nearest-target pick does not override this choice.
        needsSelect = false;
        if (MapView.instance != null) {
            // targetFinder chooses the next target after the current selection. Without a MapView
            // the selection is cleared.
            setSelected(targetFinder
                    .findNextTarget(selection));
        } else {
            setSelected(null);
        }
        autoTurn = false;
    }

    public final int getSelectedKind() {
        return selection != null ? selection
                .getKind() : -1;
    }

    public final int getSelectedIndex() {
        return selection != null ? selection.index : -1;
    }

    /**
     * Returns the NPC id for an NpcSprite, the serial for any other sprite, and -1 when nothing is
     * selected.
     */
    public final int getSelectedType() {

        if (selection != null) {
            if (selection instanceof NpcSprite) {
                return ((NpcSprite) selection).getNpcId();
            }
            return selection.getSerial();
        } else {
            return -1;
        }
    }

    public final String getSelectedName() {
        return selection != null ? selection.getLabel()
                : null;
    }

    public final Actor getSelectedActor() {
        return selection;
    }

    public final int getSelectedSerial() {
        return selection != null ? selection
                .getSerial() : -1;
    }

    public final boolean isAutoMoveX() {
        return autoMoveX;
    }

    public final boolean isAutoMoveY() {
        return autoMoveY;
    }

    public final void clearSelectionNow() {
        clearSelected();
    }

    public final void clearSelected() {
        setSelected(null);
        // Makes the next eligible tick choose the nearest target.
        needsSelect = true;
    }

    @Override
    public final void drawContent(GameCanvas g, int x, int y) {

        // Nothing is drawn until the sprite is ready. The path is drawn first, so it lies beneath
        // the figure.
        if (ready) {
            if (pathMode) {
                pathDrawer.draw(g);
            }

            // 画人物
            paintEffects(g, x, y, true);
            // The figure is drawn between two paintEffects passes, the first with true and the
            // second with false.
            drawSimple(g, x, y);
            paintEffects(g, x, y, false);
        }
    }

    @Override
    public final boolean updateState(int dir, boolean moving, boolean forceUpdate) {

        // A change reported by the base counts as forceUpdate. Animations are chosen only when the
        // merged flag is true, and that flag is the return value.
        boolean changed = super.updateState(dir, moving, forceUpdate);
        forceUpdate = changed ? true : forceUpdate;

        // while input is locked the state always counts as changed
        if (BaseScreen.inputLocked) {
            return true;
        }

        if (forceUpdate) {
            // A transform part restarts its action on every forced update. It plays 0 when riding
            // or standing and 1 when walking, and never mirrors.
            if (transforming) {
                if (isRiding()) {
                    AnimatedSprite trans = this.getChild("trans");
                    if (trans != null) {
                        trans.play(0, 0, 0,
                                null, null);
                    }
                } else {
                    AnimatedSprite trans = this.getChild("trans");
                    if (trans != null) {
                        if (moving) {
                            trans.play(1, 0, 0, null, null);
                        } else {
                            trans.play(0, 0, 0,
                                    null, null);
                        }
                    }
                }
            } else {
                // When riding, dir 1 mirrors the body and dir 2 unmirrors it. The action is 0, or
                // 2 with a weapon, whether or not the player is moving.
                if (isRiding()) {
                    AnimatedSprite body = this.getChild("body");
                    if (body == null) {
                        // With no body loaded there is nothing to animate, but the change is still
                        // reported.
                        return forceUpdate;
                    }

                    switch (dir) {
                        case 1:
                            body.setMirrored(true);
                            break;
                        case 2:
                            body.setMirrored(false);
                            break;
                        default:
                            break;
                    }

                    int action = 0;
                    if (body.hasAttachment("weapon")) {
                        action = 2;
                    }

                    // play is skipped when getSequence() already equals the chosen action, so
                    // repeated calls with the same inputs do not restart it.
                    if (body.getSequence() != action) {
                        body.play(action, 0, 0,
                                null, null);
                    }
                } else {
                    AnimatedSprite body = this.getChild("body");
                    if (body == null) {
                        return forceUpdate;
                    }

                    // Walking starts at action 1. Directions 0 and 3 keep the current mirroring,
                    // and an unlisted direction drops to 0. A weapon adds 2 and standing subtracts
                    // 1. Example: dir 2, with a weapon, standing gives 1+2-1=2, unmirrored.
                    int action = 1;
                    switch (dir) {
                        case 0:
                        case 3:
                            break;
                        case 1:
                            body.setMirrored(true);
                            break;
                        case 2:
                            body.setMirrored(false);
                            break;
                        default:
                            action = 0;
                            break;
                    }

                    if (body.hasAttachment("weapon")) {
                        action += 2;
                    }

                    if (!moving) {
                        --action;
                    }

                    if (body.getSequence() != action) {
                        body.play(action, 0, 0,
                                null, null);
                    }
                }
            }
        }

        return forceUpdate;
    }

    @Override
    public final void onItemAdded(String name) {

        // The base call sets the body anchor first, then this override applies the mode 3 offset.
        super.onItemAdded(name);
        // Mode 3 bodies sit tileSize above the anchor when riding and 10 pixels above it
        // otherwise, matching resetPose.
        if (mode == 3 && "body".equals(name)) {

            AnimatedSprite body = getChild("body");
            if (riding) {
                body.setOffset(0, -UiConfig.tileSize);
            } else {
                body.setOffset(0,
                        -10);
            }
        }
    }

    /**
     * Draws a clipped copy of the transform or body part, mirrored by flip, at x,y. The part's own
     * mirroring is restored afterward and the clip is reset to the full map view.
     */
    @Override
    public final void drawOverlay(GameCanvas g, int x, int y,
            boolean flip) {

        if (transforming) {
            AnimatedSprite trans = getChild("trans");
            if (trans != null) {
                boolean mirroredRestore = trans.isMirrored();
                // The transform is drawn inside an 18 by 18 box centered on x,y and shifted by the
                // sprite's offset.
                int drawX = x - offsetX - 9;
                int drawY = y - offsetY - 9;
                g.setClip(x - 9, y - 9, 18, 18);
                trans.setMirrored(flip);
                trans.draw(g, drawX, drawY);
                trans.setMirrored(mirroredRestore);
                g.setClip(0, 0, MapView.viewWidth, MapView.viewHeight);
            }
        } else {
            AnimatedSprite body = getChild("body");
            if (body == null) {
                return;
            }

            boolean restoreMirrored = body.isMirrored();

            if (GameConfig.isHighResolution()) {
                if (GameConfig.doubleScale) {
                    // x and y move to the clip corner and then back. In double scale the clip is
                    // 48 by 48, starting 20 left and 32 up, and the body is drawn 60 below y.
                    x -= 20;
                    y -= 32;
                    int drawX = 48;
                    int drawY = 48;
                    g.setClip(x, y, drawX, drawY);
                    x += 20;
                    y += 32;
                    body.setMirrored(flip);
                    body.draw(g, x, y + 60);
                } else {
                    float previousScale = 1.0F;

                    // Without GL the clip is 48 by 38, starting 20 left and 29 up, and the body is
                    // drawn 30 below y. The low resolution branch uses the same numbers.
                    x -= 20;
                    y -= 29;
                    int clipWidth = 48;
                    int clipHeight = 38;
                    g.setClip(x, y, clipWidth, clipHeight);
                    x += 20;
                    y += 29;
                    body.setMirrored(flip);

                    // Requires g to be a ClipCanvas and GameConfig.getScreenScaleText() to parse as
                    // a float. Example: a 40 by 60 hit box with scale 1.5 at x=100 gives h=30. The
                    // rectangle then has left edge 150-60=90, width 80, and height 210/4+5=57.
                    if (GameView.useGL) {
                        // The canvas scale is saved here and restored right after the body is
                        // drawn.
                        previousScale = ((ClipCanvas) g).getScale();
                        float scale = Float.parseFloat(GameConfig
                                .getScreenScaleText());
                        int[] hitBox = getCollisionBox();
                        int width = hitBox[2];
                        int height = hitBox[3] / 2;
                        g.setClip((int) (x * scale)
                                - (width * 3) / 2,
                                (int) (y * scale)
                                - (height * 3) / 2,
                                width * 2,
                                ((height * 7) / 4)
                                        + 5);
                        ((ClipCanvas) g).setScale(scale);
                    }
                    body.draw(g, x, 30
                            + y);
                    if (GameView.useGL) {
                        ((ClipCanvas) g).setScale(previousScale);
                    }
                }
            } else {
                x -= 20;
                y -= 29;
                int clipWidth = 48;
                int clipHeight = 38;
                g.setClip(x, y, clipWidth, clipHeight);
                x += 20;
                y += 29;
                body.setMirrored(flip);
                body.draw(g, x, y + 30);
            }
            body.setMirrored(restoreMirrored);
            g.setClip(0, 0, MapView.viewWidth, MapView.viewHeight);
        }
    }

    public final void setPathWith(String path, String method) {
        // Path calls are ignored unless pathMode is on, which also guarantees pathDrawer exists.
        if (pathMode) {
            pathDrawer.setPathWithMethod(path, method);
        }
    }

    public final void setPathMode(boolean flag) {
        this.pathMode = flag;
        // The drawer is created on the first enable. Disabling clears it but keeps it for the next
        // enable.
        if (this.pathMode && pathDrawer == null) {
            pathDrawer = new PathDrawer();
        } else if (!this.pathMode && pathDrawer != null) {
            pathDrawer.clear();
        }
    }

    public final void selectById(int serial) {
        Sprite target = (Sprite) SpriteRegistry.findById(serial);
        // Ignores unknown ids and the player itself. An interactive current selection also keeps
        // its place. On success the automatic nearest pick is turned off.
        if (target != null && target != this && (selection == null || !selection.interactive)) {
            setSelected(target);
            needsSelect = false;
            lastTarget = selection;
        }
    }

    public final void setNeedsSelect(boolean val) {
        needsSelect = val;
    }

    public final void selectFromId(int id) {
        Sprite sprite = (Sprite) SpriteRegistry.findById(id);
        if (MapView.instance != null) {
            // Unlike selectById this always applies. An unknown id, or a target that
            // validateTarget rejects, clears the selection. needsSelect is left as it is.
            sprite = TargetFinder.validateTarget(sprite);
        }
        setSelected(sprite);

        lastTarget = selection;
    }

    public final void setPath(String path) {
        if (pathMode) {
            pathDrawer.setPath(path);
        }
    }

    public final void setAutoAttack(boolean flag) {
        autoAttack = flag;
    }

    public final void setForcedState(int state) {
        forcedState = state;
    }

    public final void setAutoMoveX(boolean flag) {
        autoMoveX = flag;
    }

    public final void setAutoMoveY(boolean flag) {
        autoMoveY = flag;
    }

    public final void setFast(boolean flag) {
        this.fastMode = flag;
        // The new delay takes effect at the next updateMove throttle check.
        if (this.fastMode) {
            moveDelay = UiConfig.fastMoveDelay;
        } else {
            moveDelay = UiConfig.normalMoveDelay;
        }
    }

    @Override
    public final void tick() {

        // Runs the base tick, update and child layout before reading input, and only once the
        // sprite is ready.
        if (ready) {
            super.tick();
            update();
            relayoutChildren();

            if (BaseScreen.inputLocked) {
                mover.moving = false;
            }
            // Input is read only when no touch path is being walked and the script loadState is
            // -1. Otherwise only the position report runs, using the current active flag and
            // align.
            if (!walkingTouchPath && com.tordetix.script.ResourceCache.loadState == -1) {
                boolean moving = false;
                // Without direction input, the report and state use the current facing.
                byte dir = align;
                if (autoMoveX != false) {
                    // Directions are tried in a fixed order, and the first match wins. Codes 19
                    // and 1 give dir 0, 15 and 2 give dir 2, 17 and 3 give dir 1, and 13 and 0
                    // give dir 3. The first code of each pair, like forcedState, needs autoAttack.
                    // Each match stops the mover.
                    if ((KeyState.checkAndClear(19,
                            false) || forcedState == 0) && autoAttack) {
                        mover.moving = false;
                        dir = 0;
                        moving = true;
                    } else if (KeyState.checkAndClear(1, false)) {
                        mover.moving = false;
                        dir = 0;
                        moving = true;
                    } else if ((KeyState.checkAndClear(15,
                            false) || forcedState == 2) && autoAttack) {
                        mover.moving = false;
                        dir = 2;
                        moving = true;
                    } else if (KeyState.checkAndClear(2, false)) {
                        mover.moving = false;
                        dir = 2;
                        moving = true;
                    } else if ((KeyState.checkAndClear(17,
                            false) || forcedState == 1) && autoAttack) {
                        mover.moving = false;
                        dir = 1;
                        moving = true;
                    } else if (KeyState.checkAndClear(3, false)) {
                        mover.moving = false;
                        dir = 1;
                        moving = true;
                    } else if ((KeyState.checkAndClear(13,
                            false) || forcedState == 3) && autoAttack) {
                        mover.moving = false;
                        dir = 3;
                        moving = true;
                    } else if (KeyState.checkAndClear(0, false)) {
                        mover.moving = false;
                        dir = 3;
                        moving = true;
                    }
                }

                // Key 4 posts event 10140 to the current selection, if there is one.
                if (autoMoveY != false && KeyState.checkAndClear(4, true)) {
                    if (selection != null) {
                        selection.postEvent(10140, null);
                    }
                }
                if (moving) {
                    autoTurn = true;
                }

                if (!BaseScreen.inputLocked && (active || pathFollower.moving)) {
                    getTileY();

                    if (needsSelect) {
                        Sprite sprite = null;
                        if (MapView.instance != null) {
                            sprite = TargetFinder.findNearestTarget();
                            // A dead nearest target counts as none, so the selection is cleared.
                            if (sprite != null && !sprite.alive) {
                                sprite = null;
                            }
                        }

                        setSelected(sprite);
                        lastTarget = selection;
                    }
                }

                if (!BaseScreen.inputLocked) {
                    Sprite collision = TargetFinder.findTouchedSprite();
                    // Reporting is skipped only when pathDrawerEnabled is set and the touched
                    // sprite's kind is not 8.
                    if (collision == null || collision.getKind() == 8 || !pathDrawerEnabled) {
                        try {
                            // lastCollision is set before the script call. If the call throws, the
                            // exception is discarded and the same sprite is not reported again.
                            if (collision != null && collision != lastCollision) {
                                lastCollision = collision;
                                GameController.instance
                                        .getRootScreen()
                                        .listener
                                        .engine
                                        .callExport(
                                                "ConllisionGameSprite",
                                                new int[]{
                                                    ScriptInterpreter.addHeapObject(lastCollision),
                                                    lastCollision.getKind(),
                                                    lastCollision.getMode(),
                                                    lastCollision.getSerial(),
                                                    lastCollision.getSerial()});

                                lastCollision.postEvent(
                                        10900,
                                        null);
                            }
                        } catch (Exception e) {
                        }
                        // Forgetting the sprite when nothing is touched lets the same sprite be
                        // reported on its next touch.
                        if (collision == null) {
                            lastCollision = null;
                        }
                    }

                }

                // 停止自动寻路
                if (moving && pathFollower.moving) {
                    // A direction input stops automatic path following. The route points are
                    // captured before stopRoute and posted with event 10121 when present.
                    int path[] = pathFollower.routePoints;
                    pathFollower.stopRoute();

                    if (path != null) {
                        postEvent(10121, path);
                    }
                }

                // A move still in flight at this point counts as moving for the position report.
                moving = mover.moving ? true : moving;
                updateMove(moving, dir);

                // The animation state is refreshed here only for a sprite without a parent.
                if (parent == null) {
                    updateState(dir, moving, false);
                }
            } else {
                updateMove(active, align);
            }
        }

    }
}
