/*
 * Draws one sprite frame inside a component. props[53] resolves through the script engine to a
 * Sprite and props[54] picks the frame. A missing sprite or a negative frame draws nothing.
 */
package com.tordetix.ui;

import com.tordetix.a.resource.Sprite;
import com.tordetix.script.MovieInstance;

import javax.game.ui.GameCanvas;

public final class AnimatedSprite extends Component {
	public AnimatedSprite(MovieInstance mi, int[] props)
	{
		super(mi, props);
		this.props[2] = 11;
	}

	@Override
	public final void paint(GameCanvas g)
	{
		super.paint(g);
		getInnerRect(scratchRect);
		
		getAbsolutePos(scratchPoint);
		
		Sprite animation = (Sprite)owner.engine.resolveValue(props[53]);
		int animationIndex = props[54];
		if (animation != null && animationIndex >= 0)
			animation.draw(g, animationIndex, scratchRect.left + scratchPoint.originX, scratchRect.top + scratchPoint.originY);
	}
}
