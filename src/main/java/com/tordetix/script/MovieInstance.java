/*
 * Runs one loaded script together with the stack of screens it owns, and drives them through
 * numbered passes: enterFrame (1), advance (2, driven by a network packet), processEvents (3),
 * runPostFrame (4) and dispose (5). Each screen pass calls activateTrack to build a screen's node
 * list into activeObjects, then dispatchActions runs each node's script handler for that pass, and
 * the engine's own function with the pass number is run as well. Input reaches scripts through
 * pendingActions: processEvents turns queued UI events into actions, and dispatchActions(3) drains
 * them, bubbling each one to parent handlers until one reports it handled. Once dispose has set
 * engine to null, every pass returns early and callScript returns -1.
 */
package com.tordetix.script;

import com.tordetix.game.loop.GameController;
import com.tordetix.net.Packet;
import com.tordetix.util.TextPainter;
import com.tordetix.cache2.CommandQueue;
import com.tordetix.cache2.GameConfig;
import com.tordetix.ui.Component;
import com.tordetix.ui.Container;
import com.tordetix.ui.LayerRoot;
import com.tordetix.ui.UiManager;
import com.tordetix.layout.element.ControlEvent;
import com.tordetix.layout.element.Element;
import com.tordetix.layout.element.LabelElement;
import com.tordetix.layout.element.Marker;
import com.tordetix.layout.element.ClickAction;
import com.tordetix.a.c.geometry.Point;
import com.tordetix.midi.event.EventSequence;
import com.tordetix.midi.event.MidiEvent;
import com.tordetix.droid.atlas.ClipCanvas;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.game.ui.CommandRecorder;
import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;

/**
 * The type byte sets three kinds of instance: 0 only runs its engine functions, 1 owns screens and
 * takes input, and 2 is registered as a named module, starts disabled and deferred, is skipped by
 * advance and gets no pass 5 function on dispose.
 */
public final class MovieInstance {
    private static final byte CFG = 0;
    private static final byte CFG_SCR = 1;
    private static final byte CFG_SCR_GPS = 2;
    /**
     * Created in the constructor and set to null by dispose; every pass checks it so that a
     * disposed instance does no more work.
     */
    public ScriptInterpreter2 engine;
    //variables of the movie
    public Hashtable variables = new Hashtable();
    //stage level elements
    public Vector displayList = new Vector();
    //action list
    public Vector pendingActions = new Vector();
    //nodes of the screen currently being processed
    public Vector activeObjects = null;
    /**
     * Key under which dispose removes this instance from ResourceCache.
     */
    public Integer instanceId;
    protected byte type = CFG;
    public String sourceName;
    /**
     * Set true in the constructor before the script data is loaded, so it is already true if load
     * throws; afterwards it changes only through setReady.
     */
    public boolean ready;
    /**
     * Set by markReleased; it stops all frame passes but does not block dispose.
     */
    public boolean released;
    /**
     * Read only by isInteractive, where it lets a deferred type 1 instance count as interactive
     * under the strict check.
     */
    private boolean looping;
    /**
     * When false, runPostFrame skips its whole pass; type 2 instances start with it false.
     */
    private boolean enabled = true;
    private boolean deferred;
    /**
     * Reused for every call, so it holds one handle at a time, and that handle is released as soon
     * as the handler returns.
     */
    private int[] argBuffer = new int[1]; // arguments of frame handlers
    private int[] emptyArgs = new int[0];
    /**
     * Holds handle, slot and the two coordinates in that order; index 0 is reset to 0 after each
     * bubbling handler so a released handle is not left in place.
     */
    private int[] eventArgs = new int[4]; // arguments of input handlers

    /**
     * Sets the flags from type before the engine exists, then wraps this instance in an engine; a
     * type 2 engine is named and registered as a module before its data is loaded, and imports are
     * linked only after load.
     */
    public MovieInstance(String name, byte[] data, byte type)
            throws IOException {
        sourceName = name;
        this.type = type;
        if (type == CFG_SCR) {
            looping = true;
        } else if (type == CFG_SCR_GPS) {
            this.enabled = false;
            deferred = true;
        }
        engine = GameController.instance.wrap(this);
        if (type == CFG_SCR_GPS) {
            engine.moduleName = name;
            ScriptInterpreter.registerModule(engine);
        }
        ready = true;
        engine.load(data);
        engine.linkImports();
    }

    /**
     * Finds the lowest screen that takes part in the given pass.
     * For input events (3) a shown busy screen hides the screens below it;
     * the other passes start from the bottom screen.
     *
     * @param eventType the pass (1 to 5)
     * @return the index of the lowest screen to process, -1 if there are
     *         no screens or the pass is unknown
     */
    private int findStartIndex(int eventType) {
        // Example: with four screens where index 3 is shown and index 2 is shown and busy, pass 3
        // stops at 2 and returns 2, so only screens 2 and 3 get input; passes 1 and 4 never break,
        // walk down to -1 and are clamped to 0.
        int startIndex = -1;
        if (displayList.size() > 0) {
            switch (eventType) {
                case 1:
                case 3:
                case 4:
                    int index = displayList.size() - 1;
                    while (index >= 0) {
                        LayerRoot screen =
                                (LayerRoot) displayList.elementAt(index);
                        if (screen.isShown()) {
                            if (eventType == 3 && screen.isBusy()) {
                                break;
                            }
                        }
                        --index;
                    }
                    if (index < 0) {
                        index = 0;
                    }
                    startIndex = index;
                    break;
                case 2:
                case 5:
                    startIndex = 0;
                    break;
                default:
                    return startIndex;
            }
        }
        return startIndex;
    }

    /**
     * Must run before dispatchActions for any pass other than 3, because that method reads
     * activeObjects and clears it when done.
     */
    private void activateTrack(LayerRoot target, int event) {
        target.buildLayer(event);
        activeObjects = target.getLayerNodes(event);
    }

    /**
     * Looks the instance up in ResourceCache by module name and calls its exported GameNotify,
     * with the position boxed as an Integer so callScript passes it as a plain int; does nothing
     * if no instance is found.
     */
    public static void notifyGame(String module, int pos, Object args) {
        MovieInstance movie = ResourceCache.findEntry(module);
        if (movie != null) {
            movie.
                    callScript("GameNotify",
                            new Object[]{new Integer(pos), args});
        }
    }

    /**
     * Pass 3 drains pendingActions oldest first and routes each action by its slot code to the
     * handler index kept in the node's props; every other pass calls that pass's handler on each
     * node in activeObjects.
     */
    private void dispatchActions(int pass) {
        if (pass == 3) {
            Element action = pollAction();
            while (action != null) {
                switch (action.getSlot()) {
                    case 144:
                    case 160:
                    case 192:
                    case 240:
                        ControlEvent event = (ControlEvent) action;
                        // A handler's result is read as a flag: zero means unhandled, so bubbling
                        // continues up getParentNode until some ancestor's handler returns
                        // non-zero or the walk passes the root.
                        int handlerFlag = 0;
                        Component eventNode = event.getNode();
                        if (eventNode != null) {
                            eventArgs[1] = event.getSlot();
                            eventArgs[2] = event.getPoint().originX;
                            eventArgs[3] = event.getPoint().originY;
                            // local handler
                            if (eventNode.props[39] > 0) {
                                // The props array gets a handle only for the duration of the
                                // handler and is released right after, so scripts reach the node
                                // only during the call.
                                int handle = engine.storeObject(eventNode.props);
                                eventArgs[0] = handle;
                                handlerFlag =
                                        engine.run(eventNode.props[39], eventArgs);
                                engine.releaseHandle(handle);
                                eventArgs[0] = 0;
                            }
                            // Issue parental handlers when the local handler
                            // did not process the event.
                            if (handlerFlag == 0) {
                                Component ctrl = eventNode.getParentNode();
                                while (ctrl != null && handlerFlag == 0) {
                                    if (ctrl.props[39] > 0) {
                                        int handle = engine.storeObject(ctrl.props);
                                        eventArgs[0] = handle;
                                        handlerFlag = engine.run(
                                                ctrl.props[39], eventArgs);
                                        engine.releaseHandle(handle);
                                        eventArgs[0] = 0;
                                    }
                                    ctrl = ctrl.getParentNode();
                                }
                            }
                        }
                        break;
                    case 9:
                    case 11:
                        ClickAction click = (ClickAction) action;
                        Component clickNode = click.getNode();
                        if (clickNode != null) {
                            eventArgs[1] = click.getSlot();
                            eventArgs[2] = click.getClickX();
                            eventArgs[3] = click.getClickY();
                            // Uses props[38] with the same bubbling rule that control events apply
                            // to props[39].
                            int clickHandlerFlag = 0;
                            // Issue local mouse events
                            if (clickNode.props[38] > 0) {
                                int handle = engine.storeObject(clickNode.props);
                                eventArgs[0] = handle;
                                clickHandlerFlag = engine.run(clickNode.props[38], eventArgs);
                                engine.releaseHandle(handle);
                                eventArgs[0] = 0;
                            }
                            // Issue parental mouse events when no processing 
                            // take place in the local mouse event.
                            if (clickHandlerFlag == 0) {
                                Component ctrl = clickNode.getParentNode();
                                while (ctrl != null && clickHandlerFlag == 0) {
                                    if (ctrl.props[38] > 0) {
                                        int handle = engine.storeObject(ctrl.props);
                                        eventArgs[0] = handle;
                                        clickHandlerFlag = engine.run(ctrl.props[38], eventArgs);
                                        engine.releaseHandle(handle);
                                        eventArgs[0] = 0;
                                    }
                                    ctrl = ctrl.getParentNode();
                                }
                            }
                            // Sets focus on scroll bars
                            if (clickHandlerFlag == 0 && eventArgs[1] == 9) {
                                Component newFocus = null;
                                // Here eventArgs[2] holds the click X value; values 0 to 3 pick
                                // the node id from props[34] to props[37] (for example 2 selects
                                // props[36]), and any other value leaves focus unchanged.
                                switch (eventArgs[2]) {
                                    case 0:
                                        newFocus = UiManager.
                                                getInstance().findNode(this, clickNode.props[34]);
                                        break;
                                    case 1:
                                        newFocus = UiManager.
                                                getInstance().findNode(this, clickNode.props[35]);
                                        break;
                                    case 2:
                                        newFocus = UiManager.
                                                getInstance().findNode(this, clickNode.props[36]);
                                        break;
                                    case 3:
                                        newFocus = UiManager.
                                                getInstance().findNode(this, clickNode.props[37]);
                                        break;
                                }
                                // findNode may return null, in which case nothing is attached.
                                if (newFocus != null) {
                                    newFocus.attach();
                                }
                            }
                        }
                        break;
                    case 589824:
                        // Label actions carry two objects, so the node's props and the source's
                        // props both get handles, and both are released after the props[41]
                        // handler; its result is not used.
                        LabelElement label = (LabelElement) action;
                        Component labelNode = label.getNode();
                        if (labelNode.props[41] > 0) {
                            int nodeHandle = engine.storeObject(labelNode.props);
                            int sourceHandle = engine.storeObject(label.getSourceProps());
                            eventArgs[0] = nodeHandle;
                            eventArgs[1] = label.getSlot();
                            eventArgs[2] = sourceHandle;
                            engine.run(labelNode.props[41], eventArgs);
                            engine.releaseHandle(nodeHandle);
                            engine.releaseHandle(sourceHandle);
                        }
                        break;
                    case 2304:
                    case 2560:
                        // Marker actions run props[40] with the handle and the slot; the result is
                        // ignored and there is no bubbling to parents.
                        Marker marker = (Marker) action;
                        Component markerNode = marker.getNode();
                        if (markerNode.props[40] > 0) {
                            int handle = engine.storeObject(markerNode.props);
                            eventArgs[0] = handle;
                            eventArgs[1] = marker.getSlot();
                            engine.run(markerNode.props[40], eventArgs);
                            engine.releaseHandle(handle);
                        }
                        break;
                }
                action = pollAction();
            }
        } else {
            // Maps the pass to the props index of its per-node handler (1 to 29, 2 to 32, 4 to 31,
            // 5 to 33); unknown passes return before activeObjects is touched.
            int handlerSlot = 0;
            switch (pass) {
                case 1:
                    handlerSlot = 29;
                    break;
                case 2:
                    handlerSlot = 32;
                    break;
                case 4:
                    handlerSlot = 31;
                    break;
                case 5:
                    handlerSlot = 33;
                    break;
                default:
                    return;
            }
            Container parent = null;
            int count = activeObjects.size();
            int clipX = 0;
            int clipY = 0;
            int clipW = 0;
            int clipH = 0;
            GameCanvas canvas = null;
            // Only pass 4 draws, so only pass 4 fetches the canvas; for other passes canvas stays
            // null and is used only under pass 4 checks.
            if (pass == 4) {
                // save the clip: x, y, width, height
                canvas = UiManager.getInstance().getGraphics();
                clipX = canvas.getClipX();
                clipY = canvas.getClipY();
                clipW = canvas.getClipWidth();
                clipH = canvas.getClipHeight();
            }
            Point pos = new Point();
            for (int i = 0; i < count; ++i) {
                Component component =
                        (Component) activeObjects.elementAt(i);
                // The clip changes only when a node's parent differs from the previous node's, so
                // consecutive siblings share one setClip; a node with no parent gets the saved
                // clip back.
                if (pass == 4 &&
                        component.getParentNode() != parent) {
                    parent = component.getParentNode();
                    if (parent == null) {
                        canvas.setClip(clipX, clipY, clipW, clipH);
                    } else {
                        parent.getAbsBounds(Component.scratchRect);
                        canvas.setClip(Component.scratchRect.left,
                                Component.scratchRect.top,
                                Component.scratchRect.width,
                                Component.scratchRect.height);
                    }
                }
                // cached drawing: redraw only when the component changed
                if (GameView.useGL && GameConfig.cacheDrawing && 
                        (component.isFocusable() == false)) {
                    // Retrieving absolute Position of this component
                    component.getAbsolutePos(pos);
                    // A cached picture is reused only when the visible flag is false and the
                    // absolute position equals the one stored at caching time; for example, a node
                    // that moved from (10,20) to (12,20) is redrawn even though its flag is clear.
                    if (component.isVisibleProp() != true && component.gapX == pos.originX && component.gapY == pos.originY) {
                        ((ClipCanvas) TextPainter.canvas).mergeLayers(component.graphics);
                        continue;
                    }
                    // Everything drawn during the handler goes into newCanvas, because both
                    // TextPainter.canvas and the UiManager graphics point to it until the old
                    // canvas is put back below.
                    ClipCanvas oldCanvas = (ClipCanvas) TextPainter.canvas;
                    ClipCanvas newCanvas = new ClipCanvas(oldCanvas);
                    newCanvas.permanent = true;
                    // Switch to new ClipCanvas globally
                    TextPainter.canvas = newCanvas;
                    UiManager.instance.setGraphics(newCanvas);
                    // A handler slot of -1 means there is no script handler; pass 4 then falls
                    // back to paintAll, and other passes do nothing for the node.
                    if (component.props[handlerSlot] != -1) {
                        argBuffer[0] = engine.storeObject(component.props);
                        engine.run(component.props[handlerSlot],
                                argBuffer);
                        engine.releaseHandle(argBuffer[0]);
                    } else {
                        if (pass == 4) {
                            GameCanvas gcPart = UiManager.getInstance().getGraphics();
                            component.paintAll(gcPart);
                        }
                    }
                    // assign the new ClipCanvas to the current component,
                    // merging this component into old ClipCanvas
                    if (component.graphics != null) {
                        component.graphics.dispose();
                    }
                    // Clearing the flag and storing the position send later frames down the reuse
                    // path above, until the flag is set again or the node moves.
                    component.setVisibleProp(false, false);
                    component.graphics = newCanvas;
                    component.gapX = pos.originX;
                    component.gapY = pos.originY;
                    // The old canvas is restored before the merge, so the new layer is merged into
                    // the surrounding canvas and not into itself.
                    TextPainter.canvas = oldCanvas;
                    UiManager.instance.setGraphics(oldCanvas);
                    ((ClipCanvas) TextPainter.canvas).mergeLayers(component.graphics);
                } else if (GameConfig.cacheDrawing && (component.isFocusable() == false)) {
                    // calculate absolute position of this component
                    component.getAbsolutePos(pos);
                    // Same reuse rule as the GL branch, but here the cache is a recorded command
                    // list that is replayed onto the current canvas.
                    if (component.isVisibleProp() != true && component.gapX == pos.originX && component.gapY == pos.originY) {
                        component.canvasGraphics.replay(TextPainter.canvas);
                        continue;
                    }
                    GameCanvas oldCanvas = TextPainter.canvas;
                    CommandRecorder newCanvas = new CommandRecorder(oldCanvas);
                    // Switch to the recording canvas globally
                    TextPainter.canvas = newCanvas;
                    UiManager.instance.setGraphics(newCanvas);
                    if (component.props[handlerSlot] != -1) {
                        argBuffer[0] = engine.storeObject(component.props);
                        engine.run(component.props[handlerSlot],
                                argBuffer);
                        engine.releaseHandle(argBuffer[0]);
                    } else {
                        if (pass == 4) {
                            GameCanvas gcPart = UiManager.getInstance().getGraphics();
                            component.paintAll(gcPart);
                        }
                    }
                    component.setVisibleProp(false, false);
                    component.canvasGraphics = newCanvas;
                    component.gapX = pos.originX;
                    component.gapY = pos.originY;
                    TextPainter.canvas = oldCanvas;
                    UiManager.instance.setGraphics(oldCanvas);
                    component.canvasGraphics.replay(TextPainter.canvas);
                } else if (component.props[handlerSlot] != -1) {
                    argBuffer[0] = engine.storeObject(component.props);
                    engine.run(component.props[handlerSlot],
                            argBuffer);
                    engine.releaseHandle(argBuffer[0]);
                } else {
                    if (pass == 4) {
                        GameCanvas gcPart = UiManager.getInstance().getGraphics();
                        component.paintAll(gcPart);
                    }
                }
            }
            // Restores the clip saved before the loop, since the loop may have left a parent's
            // bounds as the clip.
            if (pass == 4) {
                canvas.setClip(clipX, clipY, clipW, clipH);
            }
            // Cleared so that the next pass has to call activateTrack again.
            activeObjects = null;
        }
    }

    public final byte getType() {
        return type;
    }

    /**
     * Converts each argument to an int: Integer values pass through unchanged, and any other
     * object is added to the interpreter heap and replaced by the returned index, so {5, "a"}
     * becomes {5, heap index}. The interpreter's lock is held so the call does not interleave with
     * other code synchronized on it; returns -1 when the engine is gone.
     */
    public final int callScript(String funcName, Object[] args) {
        int result = -1;
        // Read once into a local, so the null check and the later use see the same reference even
        // if dispose clears the field meanwhile.
        ScriptInterpreter interpreter = engine;
        if (interpreter != null) {
            synchronized (interpreter) {
                int[] intArgs;
                if (args != null) {
                    intArgs = new int[args.length];
                    for (int i = 0; i < args.length; ++i) {
                        if (args[i] instanceof Integer) {
                            intArgs[i] = ((Integer) args[i]).intValue();
                        } else {
                            intArgs[i] = ScriptInterpreter.addHeapObject(args[i]);
                        }
                    }
                } else {
                    intArgs = null;
                }
                result = interpreter.callExport(funcName, intArgs);
            }
        }
        return result;
    }

    /**
     * Queues the Action in question to action list so it can be progressed
     * in the next processEvents() call as event
     *
     * @param action Acting Event that should be queued
     */
    public final void queueAction(Element action) {
        // Only type 1 instances collect actions; other types, and null actions, are dropped
        // without notice.
        if (type == CFG_SCR && action != null) {
            pendingActions.addElement(action);
        }
    }

    /**
     * Runs the engine's function 2 first; then, only when the packet is marked done, runs the pass
     * 2 handlers of every screen from the top one down to index 0, whether shown or not.
     */
    public final void advance(Packet packet) {
        // Type 2 instances and released or disposed instances never take part in this pass.
        if (type == CFG_SCR_GPS || released || engine == null) {
            return;
        }
        // Rewinds the packet so the script reads it from the start.
        packet.resetReadPos(); // reset
        engine.runFunction(2);
        if (!packet.done || displayList == null || displayList.size() <= 0) {
            return;
        }
        int startIndex = findStartIndex(2);
        if (startIndex != -1) {
            for (int i = displayList.size() - 1; i >= startIndex; --i) {
                LayerRoot screen = (LayerRoot) displayList.elementAt(i);
                // tracks used by event dispatcher
                activateTrack(screen, 2);
                dispatchActions(2);
            }
        }
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    /**
     * True only for type 1; a deferred instance qualifies only when strict is true and it is
     * looping, so deferred and looping gives true for strict and false otherwise.
     */
    public final boolean isInteractive(boolean strict) {
        return type == CFG_SCR &&
                (deferred == false || strict && looping);
    }

    public final String getSourceName() {
        return this.sourceName;
    }

    public final void setDeferred(boolean value) {
        deferred = value;
    }

    /**
     * Screen handlers run first, from the top screen down and only for shown screens, and the
     * engine's function 1 runs last; a screen is laid out after its pass 1 handlers, and only if
     * it is not already laid out.
     */
    final void enterFrame() {
        if (released || engine == null) {
            return;
        }
        if (type == CFG_SCR && displayList != null &&
                displayList.size() > 0) {
            int startIndex = findStartIndex(1);
            if (startIndex != -1) {
                for (int i = displayList.size() - 1; i >= startIndex; --i) {
                    LayerRoot screen =
                            (LayerRoot) displayList.elementAt(i);
                    // Only if the screen
                    // is active processing takes place
                    if (screen.isShown()) {
                        activateTrack(screen, 1);
                        dispatchActions(1);
                        if (!screen.isLayouted()) {
                            screen.layout();
                        }
                    }
                }
            }
        }
        // always execute enter frame handler
        engine.runFunction(1);
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Feeds each queued UI event to the shown screens from the top down, stopping at the first
     * busy one, collects the resulting actions and dispatches them, then repeats while handlers
     * have queued new events; the engine's function 3 runs once at the end.
     */
    public final void processEvents() {
        if (released || engine == null) {
            return;
        }
        while (displayList != null && displayList.size() > 0) {
            // Recomputed each round because the handlers dispatched below can change which screens
            // exist, are shown or are busy.
            int startIndex = findStartIndex(3);
            EventSequence events = UiManager.getInstance().getEventQueue();
            if (startIndex == -1) {
                break;
            }
            int eventCount = events.getEventCount();

            // Snapshot of the screen count for this round; screens added during dispatch are seen
            // only in the next round.
            int screenCount = displayList.size();
            int eventIndex = 0;
            Element action;
            while (eventIndex < eventCount) {
                MidiEvent event = events.getEvent(eventIndex);
                for (int i = screenCount - 1; i >= startIndex; --i) {
                    LayerRoot screen = (LayerRoot) displayList.elementAt(i);
                    // Only if the screen is active processing takes place
                    if (screen.isShown()) {
                        action = screen.processEvent(event);
                        if (action != null) {
                            pendingActions.addElement(action);
                        }
                        // A busy screen takes the event for itself, so lower screens in the range
                        // do not see it.
                        if (screen.isBusy()) {
                            break;
                        }
                    }
                }
                ++eventIndex; // bump up the item pointer
            }
            // Cleared before dispatch so the only events left are those queued by handlers, which
            // is what the check below tests.
            events.clear();
            // dispatch local and global actions
            if (!pendingActions.isEmpty()) {
                dispatchActions(3);
            }
            // repeat while new events were queued
            if (events.getEventCount() <= 0) {
                // The loop ends only when a round leaves the queue empty, so handlers that keep
                // queuing events keep it running.
                break;
            }
        }
        engine.runFunction(3);
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Draw pass, skipped when disabled: screens go bottom up so upper screens are drawn after
     * lower ones, each is laid out before its pass 4 handlers run, and the engine's function 4
     * runs last.
     */
    public final void runPostFrame() {
        if (released || engine == null || !enabled) {
            return;
        }
        if (displayList != null && displayList.size() > 0) {
            int index = findStartIndex(4);
            if (index != -1) {
                int screenCount = displayList.size();
                while (index < screenCount) {
                    LayerRoot screen =
                            (LayerRoot) displayList.elementAt(index);
                    // Only if the screen
                    // is active processing takes place
                    if (screen.isShown()) {
                        activateTrack(screen, 4);
                        if (!screen.isLayouted()) {
                            screen.layout();
                        }
                        dispatchActions(4);

                    }
                    ++index;
                }
            }
        }
        engine.runFunction(4);
    }

    /**
     * Only sets the flag; the engine and screens remain until dispose.
     */
    public final void markReleased() {
        this.released = true;
    }

    public final boolean getDeferred() {
        return this.deferred;
    }

    public final boolean getReady() {
        return this.ready;
    }

    public final boolean getLooping() {
        return this.looping;
    }

    /**
     * Tears down once: type 1 unregisters its screens, runs function 5 and replaces its
     * collections; type 0 only runs function 5; type 2 skips it. The engine is then reset and
     * dropped, the instance leaves ResourceCache and command 1 is posted; later calls do nothing
     * because engine is null.
     */
    public final void dispose() {
        if (engine != null) {
            if (type == CFG_SCR) {
                if (displayList != null) {
                    // findStartIndex(5) returns 0 for any non-empty list, so this check only tests
                    // whether there are screens.
                    if (displayList.size() > 0 &&
                            findStartIndex(5) != -1) {
                        // Always takes element 0 and never removes it itself, so the loop ends
                        // only once unregister has taken that screen out of displayList.
                        while (displayList.size() > 0) {
                            LayerRoot screen =
                                    (LayerRoot) displayList.elementAt(0);
                            if (screen != null) {
                                UiManager.getInstance().unregister(this, screen);
                            }
                        }
                    }
                }
                engine.runFunction(5);
                displayList = new Vector();
                pendingActions = new Vector();
                activeObjects = null;
                variables = new Hashtable();
            } else {
                if (type != CFG_SCR_GPS) {
                    engine.runFunction(5);
                }
            }
            engine.reset();
            engine = null;
            ResourceCache.removeEntry(instanceId);
            CommandQueue.post(1, 0);
        }
    }

    /**
     * Removes and returns the oldest queued action, or null when none are left, which is what ends
     * the drain loop in dispatchActions.
     */
    final Element pollAction() {
        Element action = null;
        if (pendingActions.size() > 0) {
            action = (Element) pendingActions.elementAt(0);
            pendingActions.removeElementAt(0);
        }
        return action;
    }

    @Override
    public final String toString() {
        return sourceName;
    }
}
