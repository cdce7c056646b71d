/*
 * Root of a component tree (type 17) that owns the shared FocusManager and turns raw key and
 * pointer events into Element objects for the focused node or the node under the pointer. It also
 * keeps four node lists, one each for layers 1, 2, 4 and 5, built lazily by walking the tree for
 * nodes with props[29], props[32], props[31] or props[33] set. buildLayer fills a list only after
 * resetLayers has marked it stale, and Component.setVisible calls resetLayers. pressedNode links a
 * press to the later moves and release, so a node with an anchor mode keeps receiving the gesture.
 */
package com.tordetix.ui;

import com.tordetix.script.MovieInstance;
import com.tordetix.layout.element.ClickAction;
import com.tordetix.layout.element.ControlEvent;
import com.tordetix.layout.element.Element;
import com.tordetix.layout.element.FocusManager;
import com.tordetix.midi.event.ControlChangeEvent;
import com.tordetix.midi.event.MidiEvent;
import com.tordetix.midi.event.NoteEvent;
import com.tordetix.a.c.geometry.Point;

import java.util.Vector;

public final class LayerRoot extends Container {
    /**
     * Each flag tells buildLayer that the matching list is current; resetLayers clears all of
     * them.
     */
    boolean layer1Done;
    boolean layer2Done;
    boolean layer4Done;
    boolean layer5Done;
    private Vector layer1Nodes;
    private Vector layer2Nodes;
    private Vector layer4Nodes;
    private Vector layer5Nodes;
    /**
     * Node hit by the last press (type 144), kept until release so that an anchored node keeps
     * receiving moves and the release.
     */
    private Component pressedNode;

    public LayerRoot(MovieInstance ref, int[] props) {
        super(ref, props);
        // The root owns the focus manager that processEvent arms and reads the focused node from.
        this.state = new FocusManager();
        // Type 17 is what Component.getRoot tests to recognise this node as the root.
        this.props[2] = 17;
        this.layer1Done = false;
        this.layer4Done = false;
        this.layer2Done = false;
        this.layer5Done = false;
        this.layer2Nodes = new Vector();
        this.layer1Nodes = new Vector();
        this.layer4Nodes = new Vector();
        this.layer5Nodes = new Vector();
        this.pressedNode = null;
    }

    /**
     * Collects shown nodes with props[29] set, children before their parent, and skips the whole
     * subtree of a node that is not shown.
     */
    private void collectLayer1(Component node) {
        if (node.isShown()) {
            if (node.isContainer()) {
                Container container = (Container) node;
                int childCount = container.getChildCount();
                if (childCount > 0) {
                    for (int i = 0; i < childCount; i++) {
                        collectLayer1(container.getChild(i));
                    }
                }
            }
            if (node.props[29] != 0) {
                this.layer1Nodes.addElement(node);
            }
        }
    }

    /**
     * Works like collectLayer1 but for props[31], and adds a parent before its children.
     */
    private void collectLayer4(Component node) {
        if (node.isShown()) {
            if (node.props[31] != 0) {
                this.layer4Nodes.addElement(node);
            }
            if (node.isContainer()) {
                Container container = (Container) node;
                int childCount = container.getChildCount();
                if (childCount > 0) {
                    for (int i = 0; i < childCount; i++) {
                        collectLayer4(container.getChild(i));
                    }
                }
            }
        }
    }

    /**
     * Collects nodes with props[32] set, children first, without checking whether they are shown.
     */
    private void collectLayer2(Component node) {
        if (node.isContainer()) {
            Container c = (Container) node;
            int len = c.getChildCount();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    collectLayer2(c.getChild(i));
                }
            }
        }
        if (node.props[32] != 0) {
            this.layer2Nodes.addElement(node);
        }
    }

    /**
     * Collects nodes with props[33], the slot Component reads as Z, children first and regardless
     * of visibility.
     */
    private void collectLayer5(Component node) {
        if (node.isContainer()) {
            Container c = (Container) node;
            int len = c.getChildCount();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    collectLayer5(c.getChild(i));
                }
            }
        }
        if (node.props[33] != 0) {
            this.layer5Nodes.addElement(node);
        }
    }

    /**
     * Returns null when no node is targeted or the event is null.
     */
    public final Element processEvent(MidiEvent event) {
        int evType;
        // Bit 8 selects the key path and bit 128 the pointer path. Types 9 and 10 carry bit 8,
        // while 144, 160 and 176 carry only bit 128, and the casts rely on this.
        boolean hasPathBit = event != null && (event.getType() & 8) != 0;
        if (hasPathBit) {
            NoteEvent noteEvent = (NoteEvent) event;
            int note = noteEvent.getNote();
            int velocity = noteEvent.getVelocity();
            // Key events need a focused node; without one they are dropped.
            Component focused = this.state.getFocused();
            if (focused == null) {
                return null;
            }
            switch (noteEvent.getType()) {
                case 9:
                    evType = 9;
                    break;
                case 10:
                    // Type 10 is reported as element type 11.
                    evType = 11;
                    break;
                default:
                    return null;
            }
            return new ClickAction(evType, focused, note, velocity);
        }
        hasPathBit = event != null && (event.getType() & 128) != 0;
        if (!hasPathBit) {
            return null;
        }
        ControlChangeEvent controlEvent = (ControlChangeEvent) event;
        Point point = controlEvent.getData();
        Element element = null;
        pointer:
        {
            Component node;
            switch (controlEvent.getType()) {
                case 144:
                    node = findNodeAt(point.originX, point.originY);
                    // The press remembers the hit node, which may be null, and arms it in the
                    // focus manager.
                    this.pressedNode = node;
                    this.state.arm(node);
                    evType = 144;
                    break;
                case 160:
                    Component target = findNodeAt(point.originX, point.originY);
                    // On release, an anchored pressed node (props[47] non-zero) gets the event
                    // even if the pointer has left it; otherwise the node now under the pointer
                    // gets it, including after a release with no recorded press.
                    if (this.pressedNode == null || this.pressedNode.props[47] == 0) {
                        node = target;
                    } else {
                        node = this.pressedNode;
                    }
                    // Release always disarms and forgets the pressed node.
                    this.state.arm(null);
                    this.pressedNode = null;
                    evType = 160;
                    break;
                case 176:
                    // A move while an anchored node is pressed becomes a drag element of type 192
                    // on that node.
                    if (this.pressedNode != null && this.pressedNode.props[47] != 0) {
                        node = this.pressedNode;
                        evType = 192;
                        break;
                    }
                    node = findNodeAt(point.originX, point.originY);
                    // Otherwise the move only re-arms whatever node is now under the pointer.
                    this.state.arm(node);
                    // A drag not bound to an anchored pressed node yields no element
                    break pointer;
                default:
                    node = null;
                    evType = 0;
                    break;
            }
            // A press or release over empty space produces no element.
            if (node != null) {
                element = new ControlEvent(evType, node, point.originX, point.originY);
            }
        }
        // Runs for every pointer event, including moves and unknown types that produce no element.
        UiManager.getInstance().handleEvent(controlEvent);
        return element;
    }

    /**
     * Rebuilds the list for layer 1, 2, 4 or 5 only if it was marked stale since the last build;
     * any other layer number does nothing.
     */
    public final void buildLayer(int layer) {
        switch (layer) {
            case 1:
                if (!this.layer1Done) {
                    // The list is emptied before the walk so that a rebuild does not append to old
                    // entries.
                    this.layer1Nodes.removeAllElements();
                    collectLayer1(this);
                    this.layer1Done = true;
                    return;
                }
                return;
            case 2:
                if (!this.layer2Done) {
                    this.layer2Nodes.removeAllElements();
                    collectLayer2(this);
                    this.layer2Done = true;
                    return;
                }
                return;
            case 4:
                if (!this.layer4Done) {
                    this.layer4Nodes.removeAllElements();
                    collectLayer4(this);
                    this.layer4Done = true;
                    return;
                }
                return;
            case 5:
                if (!this.layer5Done) {
                    this.layer5Nodes.removeAllElements();
                    collectLayer5(this);
                    this.layer5Done = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final Component findNodeAt(int x, int y) {
        // Screen coordinates are made relative to the root, for example a press at (50, 30) on a
        // root at (10, 10) is tested at (40, 20).
        getAbsolutePos(scratchPoint);
        return findChildAt(x - scratchPoint.originX, y - scratchPoint.originY);
    }

    /**
     * Returns the live list, which stays empty until buildLayer has run for that layer since the
     * last resetLayers; layers other than 1, 2, 4 and 5 give null.
     */
    public final Vector getLayerNodes(int layer) {
        switch (layer) {
            case 1:
                return this.layer1Nodes;
            case 2:
                return this.layer2Nodes;
            case 4:
                return this.layer4Nodes;
            case 5:
                return this.layer5Nodes;
            default:
                return null;
        }
    }

    public final Component getFocused() {
        return this.state.getFocused();
    }

    public final Component getPressed() {
        return this.pressedNode;
    }

    public final void clearPressed() {
        this.pressedNode = null;
    }

    public final boolean isBusy() {
        return this.props[52] != 0;
    }

    public final void resetLayers() {
        this.layer1Done = false;
        this.layer4Done = false;
        this.layer2Done = false;
        this.layer5Done = false;
        // Non-empty lists are replaced rather than cleared, so a list a caller got earlier from
        // getLayerNodes keeps its old contents.
        if (this.layer2Nodes.size() > 0) {
            this.layer2Nodes = new Vector();
        }
        if (this.layer1Nodes.size() > 0) {
            this.layer1Nodes = new Vector();
        }
        if (this.layer4Nodes.size() > 0) {
            this.layer4Nodes = new Vector();
        }
        if (this.layer5Nodes.size() > 0) {
            this.layer5Nodes = new Vector();
        }
    }
}
