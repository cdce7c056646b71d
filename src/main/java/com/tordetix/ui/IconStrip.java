package com.tordetix.ui;

import com.tordetix.cache.AnimatedSprite;
import com.tordetix.script.MovieInstance;

import javax.game.ui.GameCanvas;

public final class IconStrip extends Component
{
	protected Object[] items;
	
	public IconStrip(MovieInstance mi, int[] props, Object[] items)
	{
		super(mi, props);
		this.props[2] = 12;
		markDirty();
		this.items = items;
	}

	@Override
	public final Component copy(MovieInstance mi)
	{
		IconStrip copy = new IconStrip(mi, copyProps(), items);
		
		copyTo(copy);
		
		return copy;
	}
	
	@Override
	public final void paint(GameCanvas g)
	{		
		if (items != null){
			int size = items.length;

			getAbsolutePos(Component.scratchPoint);

			getInnerRect(scratchRect);
			
			for (int index = 0; index < size; index++){
				AnimatedSprite sprite = (AnimatedSprite)items[index]; 

				int offsetLeft = 0;
				// Every icon is drawn at the same point: centred horizontally on the bottom edge
				// of the inner rect. Each item must be an AnimatedSprite, or the cast throws.
				int offsetTop = scratchRect.top + scratchRect.height;
	
				// This is the absolute horizontal centre. For example, with originX+left = 10 and
				// width = 30 it gives (20+30)/2 = 25.
				offsetLeft = (2 * (Component.scratchPoint.originX + scratchRect.left) + scratchRect.width) / 2;
				
				offsetTop += Component.scratchPoint.originY;
				
				sprite.draw(g, offsetLeft, offsetTop);
			}
		}
	}
	
	public final void	setItems(Object[] newItems)
	{
		if (items != newItems)
			items = newItems;
	}

	@Override
	public final void copyTo(Component c)
	{
		super.copyTo(c);

		/* IconStrip class specific copying */
		((IconStrip)c).items = items;
		
	}

}
