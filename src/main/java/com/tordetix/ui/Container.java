package com.tordetix.ui;

import com.tordetix.script.MovieInstance;
import com.tordetix.layout.element.FocusManager;
import com.tordetix.a.c.geometry.Rect;
import com.tordetix.a.c.geometry.Size;
import com.tordetix.a.c.layout.LayoutBase;

import java.util.Vector;

/**
 * Children are kept in paint order, so the last child in the Vector is the front one.
 */
public class Container extends Component {
	protected Vector children = new Vector<>();
	protected LayoutBase layoutManager = null;

	public Container(MovieInstance mi, int[] props){
		super(mi, props);
		state = null;
		this.props[2] = 1;
	}

	public final Component getChild(int index)
	{
		return (Component)children.elementAt(index);
	}

	private int indexOfChild(Component c)
	{
		return children.indexOf(c);
	}

	public final void setLayout(LayoutBase layout)
	{
		if (layout != layoutManager){
			layoutManager = layout;
			invalidate();
		}
	}

	/**
	 * Each change that alters the children ends by calling resetLayers() on the root, so layer
	 * order follows the Vector. The root is taken from the child after setParent(), so it is found
	 * through this container.
	 */
	public final void addChild(Component c, int constraintX)
	{
		children.addElement(c);

		if (state != null)
			c.setState(state);

		
		c.setParent(this);

		if (layoutManager != null)
			layoutManager.addComponent(c, constraintX);

		/* If container is layouted, invalidate it */
		if (isLayouted())
			invalidate();

		LayerRoot root = c.getRoot();
		if (root != null)
			root.resetLayers();
	}	

	public final void insertChild(Component c, int index)
	{
		// A null component is ignored. The layout manager always gets constraint 0 here, whatever
		// the index.
		if (c != null) {
			children.insertElementAt(c, index);
			if (state != null)
				c.setState(state);
			
			c.setParent(this);

			if (layoutManager != null)
				layoutManager.addComponent(c, 0);

			/* If container is layouted, invalidate it */
			if (isLayouted())
				invalidate();

			LayerRoot root = getRoot();
			if (root != null)
				root.resetLayers();
		}	
	}
	
	/**
	 * Find leaf subcomponent at (x,y)
	 */
	public final Component findChildAt(int dx, int dy)
	{
		int width;
		int height;
		
		width = (short)props[5];
		height = getHeight();

		getInnerRect(scratchRect);

		boolean inside = true;

		// dx and dy are relative to this container. Both bounds are inclusive, so a point exactly
		// on the right or bottom edge still counts as inside.
		if (dx < 0 || !(width >= dx) || dy < 0 || !(height >= dy)){
			inside = false;
		}
		else{
			inside = true;
		}

		/*******************************************************
		* Check if d is actually inside this container, if not
		* terminate this search
		 *******************************************************/
		if (!inside)
			return null;
		
		/*******************************************************/
		/* d is inside this container's area, check the contained
		/* containers with deeper 'z' order first
		/*******************************************************/
		for (int i = children.size() - 1; i >= 0; i--){
			Component child = (Component)children.elementAt(i);

			/** find subcomponent's insets	**/
			Rect subCompRect = new Rect(child.props[3], child.props[4], child.props[5], child.props[6]);
			// The child's stored position is shifted by this container's inner rect origin and by
			// the child's offsets props[45]/props[46]. These offsets are set by layoutChildren().
			subCompRect.left += scratchRect.left + child.props[45];
			subCompRect.top += scratchRect.top + child.props[46];
			
			boolean childShown = child.isShown();
			boolean childHit = false;
			if (childShown){
				if (subCompRect.left <= dx && subCompRect.left + subCompRect.width >= dx && subCompRect.top <= dy && subCompRect.top + subCompRect.height >= dy)
					childHit = true;
			}
			
			if (childHit){
				if (child.isContainer()){
					Container containerChild = (Container)child;

					// The recursive call uses coordinates relative to the child's rect.
					Component found = containerChild.findChildAt(dx - subCompRect.left, dy - subCompRect.top);
					
					/**非null 则一定为child, 否则其它child在此区域均失败*/
					if (found != null)
						return found;		
					
				}
				
				/*******************************************************
				* The point is either not in the contained container or 
				* none of the contained containers will answer true, 
				* so it should be inside the children itself
				 *******************************************************/
				return child;
			}
		}

		// No visible child contains the point, so the container answers for itself, but only if it
		// is shown.
		if (isShown())
			return this;
		
		return null;
	}

	/**
	 * Send new "state" to component and its subcomponent
	 * @param state new state
	 */
	@Override
	public final void setState(FocusManager state)
	{
		super.setState(state);
		
		for (int i = 0, size = children.size(); i < size; i++)
			((Component)children.elementAt(i)).setState(state);
	}
	
	@Override
	public final boolean isContainer()
	{
		return true;
	}

	@Override
	public final Size getPreferredSize()
	{
		Size rec=null;
		// The preferred size is used only when props[10] is nonzero and neither props[23] nor
		// props[24] is -1. A size from the layout manager is also stored through setPreferredSize().
		if (props[10] != 0 && props[24] != -1 && props[23] != -1){
			/* Preferred size is set, return that */
			rec = new Size(getPreferredWidth(), getPreferredHeight());
		} else if (layoutManager != null){
			/* Container has layout manager */
			rec = layoutManager.preferredSize(this);
			setPreferredSize(rec.width,rec.height);
		} else {
			short nWidth=(short)(props[15]
				+ props[17]
				+ props[19]
				+ props[20]);

			short nHeight=(short)(props[18]
			+ props[16]
			+ props[22]
			+ props[21]);
			
			rec = new Size(nWidth,nHeight);
			rec = super.getPreferredSize();
		}
		return rec;
	}

	
	public final void	layoutChildren(int offsetX, int offsetY)
	{
		// Every child is made visible and its props[43]/props[44] are reset to -1. Nested
		// containers are walked with offsets 0,0, so only direct children get the caller's
		// offsets.
		for (int index = 0, size = children.size(); index < size; index++){
			Component c = (Component)children.elementAt(index);

			/* Set the child's offsets and reset its layout position */
			c.props[45] = offsetX;
			c.props[46] = offsetY;

			c.props[43] = -1;
			c.props[44] = -1;

			c.visible = true;

			if (c.isContainer()){
				((Container)c).layoutChildren(0, 0);
			}
		}
	}

	/**
	 * Move given component to front. Component will be last inside
	 * the container.
	 */
	public final void	bringToFront(Component c)
	{
		int index;
		
		index = indexOfChild(c);
		// A component that is not a child is ignored, and the order is left unchanged.
		if (index >= 0){
			children.removeElementAt(index);
			children.addElement(c);

			LayerRoot root = getRoot();
			if (root != null)
				root.resetLayers();

		}	
		
	}

	public final void	sendToBack(Component c)
	{
		int index = indexOfChild(c);
		if (index >= 0){
			children.removeElementAt(index);
			children.insertElementAt(c, 0);

			LayerRoot root = getRoot();
			if (root != null)
				root.resetLayers();
		}
	}

	public final LayoutBase getLayout()
	{
		return layoutManager;
	}

	public final void removeChild(Component c)
	{
		int index = indexOfChild(c);
		if (index >= 0){
			children.removeElementAt(index);

			/* Remove this component also from manager if there is one */
			if (layoutManager != null)
				layoutManager.removeComponent(c);

			c.setState(null);
			
			c.setParent(null);

			
			if (isLayouted())
				invalidate();

			LayerRoot root = getRoot();
			if (root != null)
				root.resetLayers();
		}
	}

	public final void removeAllChildren(boolean destroy)
	{
		// Each child has its state cleared and is removed from the layout before its parent is
		// cleared. removeAllElements() then empties whatever is left.
		for (int i = 0, size = children.size(); i < size; i++){
			/* Destroying removes the child from this container, so the next one is always first */
			Component child = (Component)children.elementAt(destroy ? 0 : i);

			child.setState(null);
			
			if (layoutManager != null)
				layoutManager.removeComponent(child);

			if (destroy)
				UiManager.getInstance().unregister(owner, child);
			
			child.setParent(null);
		}
		children.removeAllElements();

		if (isLayouted())
			invalidate();

		LayerRoot root = getRoot();
		if (root != null)
			root.resetLayers();
	}

	@Override
	public final void setVisibleProp(boolean visible, boolean recursive)
	{
		// The new visibility reaches the whole subtree only when recursive is set. Otherwise only
		// this container changes.
		this.visible = visible;
		if (recursive){
			for (int index = 0, size = children.size(); index < size; index++)
				((Component)children.elementAt(index)).setVisibleProp(visible, true);
			
		}
	}
	
	@Override
	public final void layout()
	{
		// Children are arranged only when props[10] is zero. The layout manager runs first, and
		// then each child with props[10] zero lays out its own content.
		if (props[10] == 0){
			/* Let the layout manager arrange the children */
			if (layoutManager != null && !children.isEmpty()){
				doLayout();
			}

			for (int index = 0, size = children.size(); index < size; index++){
				Component c = (Component)children.elementAt(index);

				if (c.props[10] == 0)
					c.layout();
			}
		}

		super.layout();
	}

	public final boolean isAncestorOf(Component c)
	{
		if (c == null)
			return false;

		// The walk starts at c's parent, so c is never its own ancestor. Nodes are matched by
		// props[1] rather than by reference.
		for (Container ancestor = c.getParentNode(); ancestor != null; ancestor = ancestor.getParentNode())
			if (ancestor.props[1] == props[1])
				return true;
		
		return false;
	}

	public final void doLayout()
	{
		if (layoutManager != null)
			layoutManager.doLayout(this);
	}

	/**
	 * Resize the container to its preferred size.
	 */
	public final void pack()
	{
		Size rec = getPreferredSize();
		setSize(rec.width, rec.height);
	}

	public final int getChildCount()
	{
		return children.size();
	}

	public final Object[] getLayoutData()
	{
		// With no layout manager this returns null. The cast throws ClassCastException if
		// describe() returns something other than an Object[].
		Object data = null;		
		if (layoutManager != null)
			data = layoutManager.describe(this);
		
		return (Object[])data;
	}
	
}
