/*
 * Draws one line of text with a sprite font at the absolute top-left of the inner rect. setText
 * refits the width from the character count, and paint draws only when a font, text and a positive
 * props[51] are all present.
 */
package com.tordetix.ui;

import com.tordetix.a.resource.Sprite;
import com.tordetix.script.MovieInstance;
import com.tordetix.util.TextPainter;

import javax.game.ui.GameCanvas;

public final class Label extends Component {
	protected Sprite font;
	String text;
	
	public Label(MovieInstance mi, int[] props, Sprite font)
	{
		super(mi, props);
		this.font = font;
		text = null;
		this.props[2] = 7;
	}
	
	@Override
	public final void paint(GameCanvas g)
	{
		super.paint(g);

		getAbsolutePos(scratchPoint);
		
		getInnerRect(tempRect);

		if (font != null && text != null && props[51] > 0)
			TextPainter.drawGlyphString(g, font, props[51], text, scratchPoint.originX + tempRect.left, scratchPoint.originY + tempRect.top, 0, 0);
	}
	
	public final void	setText(String newText)
	{
		text = newText;
		/* Compute the width from the text length and the padding */
		if (text != null){
			int labelLength = text.length();
			// The width assumes a fixed advance of props[52] per character. Five characters at 8
			// give 40, and the four padding props are added on top.
			int width = props[52] * labelLength;
			width += props[15] + props[17] + props[19] + props[20];
			props[5] = width;


		}

		// This also runs when the text is null, in which case it reuses the existing props[5] as
		// the width.
		setPreferredSize((short)props[5], getHeight());

	}
	
}
