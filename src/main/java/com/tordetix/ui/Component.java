package com.tordetix.ui;

import com.tordetix.droid.atlas.ClipCanvas;
import com.tordetix.script.MovieInstance;
import com.tordetix.util.TextPainter;
import com.tordetix.a.c.dispatch.Action;
import com.tordetix.a.c.dispatch.Slot;
import com.tordetix.layout.element.FocusManager;
import com.tordetix.a.c.geometry.Point;
import com.tordetix.a.c.geometry.Rect;
import com.tordetix.a.c.geometry.Size;

import javax.game.ui.CommandRecorder;
import javax.game.ui.GameCanvas;

/**
 * Node state lives in props, the array passed to the constructor, so writes here change the
 * caller's array. Slots used here: 3/4 position, 5/6 size, 10 laid out, 11 shown, 12 dirty, 13
 * visible flag, 15-22 insets, 23/24 preferred size, 43/44 cached absolute position, 45/46 extra
 * offset, 47 anchor mode.
 */
public class Component {
    public static boolean debugMode = false;

    // Scratch objects shared by the layout and paint code
    public static Rect scratchRect = new Rect(0, 0, 0, 0);
    /**
     * Shared by every component. getAbsolutePos, getAbsBounds and paint overwrite scratchPoint, so
     * read it before the next such call.
     */
    public static Point scratchPoint = new Point((byte) 0);
    public static Rect tempRect = new Rect(0, 0, 0, 0);

    public static int lastX = 0;
    public static int lastY = 0;
    public static int lastW = 0;
    public static int lastH = 0;

    public int gapX;
    public int gapY;

    protected FocusManager state;

    protected Slot anchor;

    public MovieInstance owner;

    protected Container parent;

    public ClipCanvas graphics;

    public CommandRecorder canvasGraphics;

    protected boolean visible = true;
    protected boolean focused = false;
    protected boolean enabled = true;

    protected Action listener;

    // Node property array
    public int[] props;

    public Component() {
    }

    public Component(MovieInstance ref, int[] nodeItem) {
        this.owner = ref;
        this.props = nodeItem;

        // Clear index
        this.props[1] = -1;

        // -1 marks the preferred size as unset, and getPreferredSize tests for it.
        setPreferredHeight(-1);
        setPreferredWidth(-1);

        resetCache();

        this.props[12] = 1;
        this.props[11] = 1;
        this.props[13] = 1;
        this.props[47] = 0;

        // No focus manager, parent or anchor by default
        this.state = null;
        this.parent = null;
        this.anchor = null;

        // Subclasses set their type after super(), because this line writes 0.
        this.props[2] = 0;
    }

    private void setPreferredWidth(int value) {
        this.props[23] = value;
    }

    private void setPreferredHeight(int value) {
        this.props[24] = value;
    }

    /**
     * Both values are cut to 16 bits, so a size of 70000 becomes 4464.
     */
    private Size getSize() {
        return new Size((short) this.props[5], getHeight());
    }

    private boolean isHidden() {
        return this.props[7] != 0;
    }

    private boolean isLocked() {
        return this.props[9] != 0;
    }

    private boolean isBordered() {
        return this.props[8] != 0;
    }

    public final boolean isArmed() {
        return this.state != null ? this.state.isArmed(this) : false;
    }

    public final boolean isEditing() {
        return this.state != null ? this.state.isFocused(this) : false;
    }

    public final boolean isVisibleFlag() {
        return this.props[13] != 0;
    }

    /**
     * Returns true when this component and all of its ancestors are shown.
     */
    public final boolean isShown() {
        boolean visible = true;
        // A node is shown only if props[11] is set on it and on every ancestor. A node with no
        // parent uses its own flag alone.
        if (this.parent == null) {
            visible = this.props[11] != 0;
        } else if (this.props[11] == 0 || !this.parent.isShown()) {
            visible = false;
        }
        return visible;
    }

    /**
     * Walks up to the topmost ancestor and returns it if it is a LayerRoot (type 17).
     */
    public final LayerRoot getRoot() {
        if (17 == this.props[2]) {
            return (LayerRoot) this;
        }
        // Only the topmost ancestor is tested, so a LayerRoot part-way up the chain is not
        // returned.
        Component current = null;
        Container ancestor = this.parent;
        while (ancestor != null) {
            Container next = ancestor.parent;
            current = ancestor;
            ancestor = next;
        }
        if (current != null && 17 == current.props[2]) {
            return (LayerRoot) current;
        }
        return null;
    }

    /**
     * Clears the cached absolute position so it is recomputed on the next access.
     */
    public final void resetCache() {
        this.props[43] = -1;
        this.props[44] = -1;
    }

    public final int getIndex() {
        return this.props[1];
    }

    public final void markAsLeaf() {
        this.props[2] = 4;
    }

    public final int getType() {
        return this.props[2];
    }

    public final void attach() {
        // Focus is taken only when the dirty flag, the shown state and props[13] all hold.
        if (this.state != null && needsPaint() && isVisibleFlag()) {
            this.state.setFocused(this);
        }
    }

    public final void detach() {
        if (isEditing()) {
            this.state.clearFocus();
        }
    }

    public final void notifyAdded() {
        if (this.parent != null) {
            this.parent.bringToFront(this);
        }
    }

    public final void notifyRemoved() {
        if (this.parent != null) {
            this.parent.sendToBack(this);
        }
    }

    public final short getWidth() {
        return (short) this.props[5];
    }

    public final short getHeight() {
        return (short) this.props[6];
    }

    public final int getLeft() {
        return this.props[3];
    }

    public final int getTop() {
        return this.props[4];
    }

    public final void clearZ() {
        this.props[33] = 0;
    }

    public final int getZ() {
        return this.props[33];
    }

    protected final short getPreferredWidth() {
        return (short) this.props[23];
    }

    protected final short getPreferredHeight() {
        return (short) this.props[24];
    }

    final int[] copyProps() {
        int[] dst = new int[this.props.length];
        System.arraycopy(this.props, 0, dst, 0, this.props.length);
        return dst;
    }

    public final Action getListener() {
        return this.listener;
    }

    /**
     * The style slot that UiManager.register looked up for this component's type.
     */
    public final Slot getHolder() {
        return this.anchor;
    }

    public final boolean isVisibleProp() {
        return this.visible;
    }

    public final boolean isFocusable() {
        return this.focused;
    }

    /**
     * Creates a plain Component with a copy of the props, owned by the given instance,
     * sharing this component's references.
     */
    public Component copy(MovieInstance ref) {
        // The copy is a plain Component whatever subclass this is.
        Component copy = new Component();
        copy.props = copyProps();
        copy.owner = ref;
        copyTo(copy);
        return copy;
    }

    public boolean isContainer() {
        return false;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.props[5] = w;
        this.props[6] = h;
        this.props[3] = x;
        this.props[4] = y;
        invalidate();
    }

    public final void setListener(Action listener) {
        this.listener = listener;
    }

    public final void setParent(Container parent) {
        if (parent != this) {
            this.parent = parent;
        }
    }

    /**
     * Sets the FocusManager reference. When clearing (null),
     * also calls detach() to remove focus.
     */
    public void setState(FocusManager manager) {
        if (this.state != manager) {
            // detach() runs before the field changes, because it clears focus through the old
            // manager.
            if (manager == null) {
                detach();
            }
            this.state = manager;
        }
    }

    public final void setAnchor(Slot slot) {
        if (this.anchor != slot) {
            this.anchor = slot;
            invalidate();
        }
    }

    public final void setAnchorMode(int mode) {
        this.props[47] = mode;
    }

    public final void setIndex(int index) {
        this.props[1] = index;
    }

    public final void setPreferredSize(int width, int height) {
        setPreferredWidth(width);
        setPreferredHeight(height);
    }

    public final void setSize(int width, int height) {
        short oldW = (short) this.props[5];
        short oldH = getHeight();
        // Sizes are compared after the 16-bit cut, and an unchanged size leaves the layout flag
        // alone.
        if (oldW != width || oldH != height) {
            this.props[5] = width;
            this.props[6] = height;
            invalidate();
        }
    }

    public final boolean isLayouted() {
        return this.props[10] != 0;
    }

    public final Container getParentNode() {
        return this.parent;
    }

    /**
     * Clears the layout flag (props[10]) on this component and on each ancestor
     * for as long as the ancestors are still laid out.
     */
    public final void invalidate() {
        Component n = this;
        // Nothing happens if this node is already marked not laid out. Otherwise the walk stops at
        // the first ancestor whose flag is already 0 and leaves anything above it as it is.
        while (n.props[10] != 0) {
            n.props[10] = 0;
            if (n.parent == null || n.parent.props[10] == 0) {
                break;
            }
            n = n.parent;
        }
    }

    public final int getPaddingLeft() {
        return this.props[15];
    }

    public final int getPaddingTop() {
        return this.props[16];
    }

    public final int getBorderLeft() {
        return this.props[17];
    }

    public final int getBorderTop() {
        return this.props[18];
    }

    public final int getPaddingRight() {
        return this.props[19];
    }

    public final int getBorderRight() {
        return this.props[21];
    }

    public final int getBorderBottom() {
        return this.props[20];
    }

    public final int getPaddingBottom() {
        return this.props[22];
    }

    public final void markDirty() {
        this.props[12] = 1;
    }

    public final boolean needsPaint() {
        return this.props[12] != 0 && isShown() && isVisibleFlag();
    }

    /**
     * Returns the preferred size from props[23]/props[24] once laid out;
     * otherwise records and returns (props[5], props[6]).
     */
    public Size getPreferredSize() {
        if (isLayouted() && getPreferredWidth() != -1 && getPreferredHeight() != -1) {
            return new Size(getPreferredWidth(), getPreferredHeight());
        }
        if (this.anchor != null) {
            Size result = new Size((short) -1, (short) -1);
            if (result.width != -1 && result.height != -1) {
                setPreferredSize(result.width, result.height);
                return result;
            }
        }
        setPreferredSize(this.props[5], this.props[6]);
        return new Size((short) this.props[5], (short) this.props[6]);
    }

    /**
     * Adds the content offset of this component and all of its ancestors to the point.
     */
    protected final void addAbsOffset(Point point) {
        // Ancestors are added first, outermost down, each adding its position, its left or top
        // insets and its extra offset. For example, a parent at x 10 with props[15]=2 and
        // props[19]=1 moves a child's x by 13, plus that parent's props[45] and any outer
        // ancestors.
        if (this.parent != null) {
            this.parent.addAbsOffset(point);
        }
        point.originX += this.props[3] + this.props[15] + this.props[19] + this.props[45];
        point.originY += this.props[4] + this.props[16] + this.props[21] + this.props[46];
    }

    /**
     * Clips this component's bounds by the bounds of every ancestor
     * (their inner area unless debugMode is set) and stores the result in out.
     */
    public final void getAbsBounds(Rect out) {
        // Refreshes the cached props[43]/[44] before they are read. Each ancestor is refreshed the
        // same way inside the loop.
        getAbsolutePos(scratchPoint);
        out.left = this.props[43];
        out.top = this.props[44];
        out.width = this.props[5];
        out.height = this.props[6];
        if (this.parent != null) {
            Component node = this.parent;
            while (true) {
                node.getAbsolutePos(scratchPoint);
                if (debugMode) {
                    out.intersect(node.props[43], node.props[44], node.props[5], node.props[6]);
                } else {
                    // Uses the ancestor's content area, with the same arithmetic as getInnerRect.
                    out.intersect(
                            node.props[43] + node.props[15] + node.props[19],
                            node.props[44] + node.props[16] + node.props[21],
                            node.props[5] - (node.props[15] + node.props[19] + node.props[17] + node.props[20]),
                            node.props[6] - (node.props[16] + node.props[21] + node.props[18] + node.props[22]));
                }
                if (node.parent == null) {
                    return;
                }
                node = node.parent;
            }
        }
    }

    /**
     * Shows or hides this component and invalidates cached layouts.
     * When hiding a focused component, also clears its focus.
     */
    public final void setVisible(boolean visible) {
        if (!visible && isEditing()) {
            this.state.clearFocus();
        }
        // Compares with the own flag, so hiding under a hidden ancestor still clears props[11].
        if ((this.props[11] != 0) != visible) {
            this.props[11] = visible ? 1 : 0;
            invalidate();
        }
        // Layer lists depend on what is shown, so the root's caches are dropped on every call,
        // whether or not anything changed.
        LayerRoot root = getRoot();
        if (root != null) {
            root.resetLayers();
        }
    }

    public void setVisibleProp(boolean visible, boolean recursive) {
        this.visible = visible;
    }

    public void layout() {
        // The position is recomputed before props[10] is set, because getAbsolutePos trusts the
        // cache once the node counts as laid out.
        if (this.props[43] == -1 || this.props[44] == -1 || !isLayouted()) {
            getAbsolutePos(scratchPoint);
        }
        this.props[10] = 1;
        this.visible = true;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Script function run when the component is unregistered; 0 means none.
     */
    public final int getRemoveHandler() {
        return this.props[42];
    }

    /**
     * Sets the selection mark (props[66]) that RadioButton and CircleLabel draw.
     */
    public final void select(int selected) {
        this.props[66] = selected;
        markDirty();
    }

    /**
     * Uses the cached absolute position once laid out; otherwise computes it
     * from the ancestors and caches it in props[43]/props[44].
     */
    public final void getAbsolutePos(Point out) {
        // -1 also means "not cached", so a real absolute coordinate of -1 is recomputed on every
        // call.
        if (isLayouted() && this.props[43] != -1 && this.props[44] != -1) {
            out.originX = this.props[43];
            out.originY = this.props[44];
        } else {
            out.originX = this.props[3];
            out.originY = this.props[4];
            if (this.parent != null) {
                this.parent.addAbsOffset(out);
            }
            out.originX += this.props[45];
            out.originY += this.props[46];
            this.props[43] = out.originX;
            this.props[44] = out.originY;
        }
    }

    /**
     * Fills a Rect with the content area relative to this component.
     */
    public final void getInnerRect(Rect out) {
        // For example, width 100 with props[15]=4, props[19]=1, props[17]=3 and props[20]=2 gives
        // left 5 and width 100-(5+3+2)=90.
        out.left = this.props[15] + this.props[19];
        out.top = this.props[16] + this.props[21];
        out.width = this.props[5] - (out.left + this.props[17] + this.props[20]);
        out.height = this.props[6] - (out.top + this.props[18] + this.props[22]);
    }

    public void paint(GameCanvas canvas) {
        scratchPoint.originX = 0;
        scratchPoint.originY = 0;
        getAbsolutePos(scratchPoint);

        Size size = getSize();
        int leftBar = this.props[15];
        int topBar = this.props[16];
        int rightBar = this.props[17];
        int bottomBar = this.props[18];

        if (isBordered()) {
            TextPainter.drawTiledRect(canvas, this.props[25], scratchPoint.originX, scratchPoint.originY, size.width, size.height);
        }

        // Determine if a color fill overlay is needed
        int overlayColor = 0;
        boolean needsOverlay = false;

        if (isHidden()) {
            overlayColor = this.props[27];
            needsOverlay = true;
        }

        // Assigned after the hidden colour, so a locked component that is focused or armed gets
        // props[28].
        if (isLocked() && (isEditing() || isArmed())) {
            overlayColor = this.props[28];
            needsOverlay = true;
        }

        if (needsOverlay) {
            canvas.setColor(overlayColor);
            // Top bar
            canvas.fillRect(scratchPoint.originX, scratchPoint.originY, size.width, topBar);
            // Left bar
            canvas.fillRect(scratchPoint.originX, scratchPoint.originY, leftBar, size.height);
            // Bottom bar
            canvas.fillRect(scratchPoint.originX, scratchPoint.originY + size.height - bottomBar,
                     size.width, bottomBar);
            // Right bar
            canvas.fillRect(scratchPoint.originX + (size.width - rightBar),
                     scratchPoint.originY, rightBar, size.height);
        }
    }

    /**
     * Lays out if needed, runs the listener, then paints the overlay itself
     * when an anchor is set or falls back to paint(canvas).
     */
    public final void paintAll(GameCanvas canvas) {
        if (!isShown()) {
            return;
        }
        if (this.props[10] == 0) {
            layout();
        }
        // Layout runs first so that the listener sees current positions.
        if (this.listener != null) {
            this.listener.apply(this, canvas);
        }
        // With an anchor set, paint() is never called, so subclass drawing such as text is
        // skipped. Here an armed node gets the overlay even when it is not locked.
        if (this.anchor != null) {
            getAbsolutePos(scratchPoint);
            Size size = getSize();
            int leftBar = this.props[15];
            int topBar = this.props[16];
            int rightBar = this.props[17];
            int bottomBar = this.props[18];
            if (isBordered()) {
                TextPainter.drawTiledRect(canvas, this.props[25], scratchPoint.originX, scratchPoint.originY, size.width, size.height);
            }
            int overlayColor = 0;
            boolean needsOverlay = false;
            if (isHidden()) {
                overlayColor = this.props[27];
                needsOverlay = true;
            }
            if (isLocked() && isEditing()) {
                overlayColor = this.props[28];
                needsOverlay = true;
            }
            if (isArmed()) {
                needsOverlay = true;
                overlayColor = this.props[28];
            }
            if (needsOverlay) {
                canvas.setColor(overlayColor);
                canvas.fillRect(scratchPoint.originX, scratchPoint.originY, size.width, topBar);
                canvas.fillRect(scratchPoint.originX, scratchPoint.originY, leftBar, size.height);
                canvas.fillRect(scratchPoint.originX, scratchPoint.originY + size.height - bottomBar, size.width, bottomBar);
                canvas.fillRect(scratchPoint.originX + size.width - rightBar, scratchPoint.originY, rightBar, size.height);
                return;
            }
            return;
        }
        paint(canvas);
    }

    /**
     * Copies the state manager, parent, anchor and listener
     * from this component into the given destination.
     */
    public void copyTo(Component dst) {
        dst.state = this.state;
        dst.parent = this.parent;
        dst.anchor = this.anchor;
        dst.listener = this.listener;
    }
}
