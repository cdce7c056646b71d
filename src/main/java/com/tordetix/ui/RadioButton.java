/*
 * A component that draws a square box at the left of its inner rect, fills it when props[66] is
 * nonzero, and draws its text inside the same rect; it starts unchecked and sized to its text.
 */
package com.tordetix.ui;

import com.tordetix.script.MovieInstance;
import com.tordetix.util.TextPainter;

import javax.game.ui.GameCanvas;

/**
 * Radio button class.
 */
public final class RadioButton extends Component {
	/**
	 * The radio button is sized to fit its text: the width comes from the text and the height from
	 * the current font.
	 */
	protected String text;
	
	public RadioButton(MovieInstance mi, int[] props, String text)
	{
		super(mi, props);
		this.props[2] = 5;
		// props[66] is cleared before markDirty, so a new button always starts unchecked.
		this.props[66] = 0;
		markDirty();
		this.text = text;
		setSize(TextPainter.measureText(this.text), TextPainter.currentFontHeight());
	}

	@Override
	public final void paint(GameCanvas g)
	{
		super.paint(g);
		
		// The inner rect is shifted by the absolute origin, so all drawing below uses canvas
		// coordinates.
		getAbsolutePos(scratchPoint);

		getInnerRect(tempRect);
		tempRect.left += scratchPoint.originX;
		tempRect.top += scratchPoint.originY;
		
		// props[25] colours the outline, the mark and, unless drawTextInRect changes it, the text.
		g.setColor(props[25]);
		// Both boxes use the rect height for their width as well, so they stay square whatever the
		// text width. The filled mark sits 2 px inside the outline and is drawn only when
		// props[66] is nonzero.
		g.drawRect(tempRect.left + 1, tempRect.top + 1, tempRect.height - 2, tempRect.height - 2);
		
		if (props[66] != 0)
			g.fillRect(tempRect.left + 3, tempRect.top + 3, tempRect.height - 5, tempRect.height - 5);
			
		
		if (text != null && text.length() > 0)
			TextPainter.drawTextInRect(g, text, tempRect, 0x01, 0x10);
	}
}
