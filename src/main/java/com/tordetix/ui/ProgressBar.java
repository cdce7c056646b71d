/*
 * Draws a bar whose filled length maps the position props[54] over the range props[52] (start) to
 * props[51] (end). When both sprites are given they draw the bar, and otherwise plain rectangles
 * do. Style 16 or 32 selects the look, and any other style draws no bar. When props[55] is 1, an
 * integer percentage is also drawn in the colour props[26], centred horizontally at the bar's top
 * edge.
 */
package com.tordetix.ui;

import com.tordetix.a.resource.Sprite;
import com.tordetix.script.MovieInstance;
import com.tordetix.util.TextPainter;

import javax.game.ui.GameCanvas;

/**
 * Simple progress bar.
 */
public final class ProgressBar extends Component {
	/**
	 * With sprites, 16 draws the frame plus the tiled fill and 32 draws only the frame. Without
	 * sprites, both styles draw the same track and fill.
	 */
	protected int style;
	
	/**
	 * Frame index of maxBar, which is also the sprite whose frame-1 width scales the fill.
	 */
	protected int frame;
	
	/**
	 * Frame of fillBar that is tiled across the filled length.
	 */
	protected int fillFrame;
	
	protected Sprite maxBar;
	protected Sprite fillBar;
	
	public ProgressBar(MovieInstance mi, int[] props, Sprite maxBar, Sprite fillBar, int frame, int fillFrame, int rangeEnd, int rangeStart, int style, int percentFlag)
	{
		super(mi, props);
		
		this.maxBar = null;
		this.fillBar = null;

		this.props[51] = rangeEnd;
		this.props[52] = rangeStart;
		setShowPercent(false);
		setShowPercent(percentFlag != 0);

		this.style = style;
		this.maxBar = maxBar;
		this.fillBar = fillBar;
		this.frame = frame;
		this.fillFrame = fillFrame;
	
		/* ProgressBar class specific data */
		this.props[2] = 13;
	}

	private void setShowPercent(boolean flag)
	{
		props[55] = !flag ? 0 : 1;
	}

	@Override
	public final void paint(GameCanvas g)
	{
		super.paint(g);
		getInnerRect(tempRect);

		getAbsolutePos(scratchPoint);

		int nMinPos = props[52];
		int nMaxPos = props[51];
		int nPos = props[54];
		int color = props[26];
		tempRect.left += scratchPoint.originX;
		tempRect.top += scratchPoint.originY;
		

		if (maxBar != null && fillBar != null){
			// rangeEnd must differ from rangeStart, or the integer division throws
			// ArithmeticException.
			int nEndPos = (nPos - nMinPos) * maxBar.getFrameWidth(1) / (nMaxPos - nMinPos);
			switch (style){
			
			case 16:
				maxBar.draw(g, frame, tempRect.left, tempRect.top, 0, 20);
				// The fill tiles start 2 pixels in from the frame's top-left.
				TextPainter.drawTiledImage(g, tempRect.left + 2, tempRect.top + 2, nEndPos, fillBar, fillFrame, 0);
				break;
			case 32:
				maxBar.draw(g, frame, tempRect.left, tempRect.top, 7, 20);
				break;
			default:
				break;
			}
		} else{
			// Without sprites the inner rect width is the scale. The track is painted 0x00ffffff
			// first, then the fill in props[25].
			int nEndPos = (nPos - nMinPos) * tempRect.width / (nMaxPos - nMinPos);
			switch (style)
			{
			
			case 16:
				g.setColor(0x00ffffff);
				g.fillRect(tempRect.left, tempRect.top, tempRect.width, tempRect.height);
				g.setColor(props[25]);
				g.fillRect(tempRect.left, tempRect.top, nEndPos, tempRect.height);
				break;
				
			case 32:
				g.setColor(0x00ffffff);
				g.fillRect(tempRect.left, tempRect.top, tempRect.width, tempRect.height);
				g.setColor(props[25]);
				g.fillRect(tempRect.left, tempRect.top, nEndPos, tempRect.height);
				break;
			default:
				break;
			}
		}
		int showPercent;
		showPercent = props[55] == 1 ? 1 : 0;
		if (showPercent != 0){
			// The percentage is integer arithmetic. For example, position 30, start 10 and end 80
			// give 20×100/70 = 28. rangeEnd must differ from rangeStart.
			String percentText = String.valueOf((nPos - props[52]) * 100 / (props[51] - props[52]));
			g.setColor(color);
			int w = TextPainter.largeFont.stringWidth(percentText);

			TextPainter.drawTextAboveLine(g, percentText, tempRect.left + tempRect.width / 2 - w / 2, tempRect.top, 0x14);
		}
	}
}
