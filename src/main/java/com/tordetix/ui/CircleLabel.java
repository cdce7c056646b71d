/*
 * Paints a ring in the colour props[26] inside the component's inner rect, made absolute. When
 * props[66] is nonzero a filled dot is added, and any non-empty text is drawn over both in the
 * same colour.
 */
package com.tordetix.ui;

import com.tordetix.script.MovieInstance;
import com.tordetix.util.TextPainter;

import javax.game.ui.GameCanvas;

public final class CircleLabel extends Component
{
	protected String text;
	
    public CircleLabel(MovieInstance mi, int[] props, String text)
    {
        super(mi, props);
        this.props[2] = 14;
        this.text = null;
        this.props[66] = 0;
        markDirty();
        this.text = text;
    }

    @Override
    public final void paint(GameCanvas g)
    {
        super.paint(g);

        getInnerRect(tempRect);
		getAbsolutePos(scratchPoint);

        tempRect.left += scratchPoint.originX;
        tempRect.top += scratchPoint.originY;        
        
        // The ring spans two thirds of the height, less one, inset by a sixth. A height of 30
        // gives diameter 19 at inset 5.
        int diameter = (tempRect.height*2 / 3) - 1;
        int inset = tempRect.height / 6;
        g.setColor(props[26]);
        g.drawArc(tempRect.left + inset, tempRect.top + inset - 1, diameter, diameter, 0, 360);

        if(props[66] != 0)
        {
            g.setColor(props[26]);
            // The dot is half the height, inset by a quarter. A height of 30 gives a 15-pixel dot
            // at inset 7.
            diameter = tempRect.height / 2;
            inset = tempRect.height / 4;
            g.fillArc(tempRect.left + inset + 1, tempRect.top + inset, diameter, diameter, 0, 360);
        }
        if(text != null && text.length() > 0)
        {
            g.setColor(props[26]);
            TextPainter.drawTextInRect(g, text, tempRect, 1, 16);
        }
    }

}
