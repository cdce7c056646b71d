/*
 * Text component that can scroll or bounce its text inside a clip window on each paint. paint
 * installs this component's font in TextPainter.largeFont and on the canvas, draws an optional
 * background sprite and clips to the inner rect. When props[51] is nonzero, it reads a ten-int
 * animation record through props[52] and moves the text one step every delay+1 paints. updateSize
 * measures the text with the same font choice to refit the component. beginUpdate resets the
 * scroll state and endUpdate refits.
 */
package com.tordetix.ui;

import com.tordetix.a.resource.Sprite;
import com.tordetix.cache2.GameConfig;
import com.tordetix.script.MovieInstance;
import com.tordetix.util.TextPainter;

import javax.game.ui.Font;
import javax.game.ui.GameCanvas;

public final class ScrollText extends Component {
	protected String text;
	public Font font;
	/**
	 * Counts steps clamped at an end in modes 4 and 5. The direction flips once the count exceeds
	 * the record's hold value for that end.
	 */
	protected int bounces;
	/**
	 * Paints since the last step. Once it reaches the record's delay, the next paint steps and
	 * resets it.
	 */
	protected int stepCount;
	protected int offset;
	/**
	 * Scroll displacement in pixels along the mode's axis. Modes 0–3 wrap it by remainder, and
	 * modes 4 and 5 clamp it between 0 and range.
	 */
	protected int position;
	protected boolean firstPass;
	protected boolean forward;

	/**
	 * Used by copy. props and owner stay unset until copy assigns them.
	 */
	public ScrollText()
	{
		stepCount = 0;
		offset = 0;
		position = 0;
		firstPass = true;
		forward = true;
	}

	public ScrollText(MovieInstance mi, int[] props, String text)
	{
		super(mi, props);
		setText(text);
		stepCount = 0;
		offset = 0;
		position = 0;
		firstPass = true;
		forward = true;
		// Defaults: no menu-style measuring (props[53]), horizontal alignment props[56] 1 and
		// vertical alignment props[55] 2.
		this.props[12] = 0;
		this.props[2] = 3;
		this.props[53] = 0;
		this.props[56] = 1;
		this.props[55] = 2;
	}

	@Override
	public final Component copy(MovieInstance mi)
	{
		// Built through the no-arg constructor, so neither setText nor the default props run.
		// props come from copyProps and the remaining fields through copyTo.
		ScrollText scrollText = new ScrollText();
		scrollText.props = copyProps();
		scrollText.owner = mi;
		 
		this.copyTo(scrollText);
		
		return scrollText;
	}

	public final void	setText(String newText)
	{
		text = newText;
		
		// Resizes only when props[57] is nonzero. endUpdate resizes regardless.
		if (props[57] != 0)
			updateSize();

		visible = true;
	}

	public final void	setFont(Font newFont)
	{
		font = newFont;
	}

	@Override
	public final void paint(GameCanvas g)
	{
		// The shared font is saved and put back at the end. When it was null, the font installed
		// here stays in place.
		Font appFont = TextPainter.largeFont;

		if (font != null){
			TextPainter.largeFont = font;		
			g.setFont(font);
		}
		
		super.paint(g);

		this.getAbsolutePos(scratchPoint);
		/** 画背景	**/

		getInnerRect(tempRect);
		
		/** 子Panel界面	**/
		scratchRect.left = (scratchPoint.originX + tempRect.left);
		scratchRect.top = (scratchPoint.originY + tempRect.top);
		scratchRect.width = tempRect.width;
		scratchRect.height = tempRect.height;

		/**
		 * Draw the background image of type 4.
		 */
		if (props[2] == 4){
			Sprite canvasImage = (Sprite)owner.engine.resolveValue(props[63]);

			int canvasImageIdx = props[64];

			if (canvasImage != null)
				canvasImage.draw(g, canvasImageIdx, scratchRect.left, scratchRect.top, props[65]);
		}

		if (text != null && text.length() > 0){
			/**
			 * Paint component's text.
			 */

			int align_h = props[56];
			int align_v = props[55];
			
			int penColor = props[58];
			int backColor = props[59];
			
			/** Save old clipping area	**/
			int oldX = g.getClipX();
			int oldY = g.getClipY();
			int oldWidth = g.getClipWidth();
			int oldHeight = g.getClipHeight();
			
			/** Set new clipping area.	**/
			g.clipRect(scratchRect.left, scratchRect.top, scratchRect.width, scratchRect.height);

			// Scrolling needs props[52] to resolve to an int array of at least ten entries, passed
			// in order to AnimationFrame.
			if (props[51]!=0){
				int[] animation = (int[])owner.engine.resolveValue(props[52]);

				AnimationFrame scrollStyle = new AnimationFrame(animation[0], animation[1], animation[2], animation[3], animation[4], animation[5], animation[6], animation[7], animation[8], animation[9]);

				scratchRect.top += scrollStyle.offsetY;
				scratchRect.left += scrollStyle.offsetX;
				scratchRect.width = scrollStyle.width;
				scratchRect.height = scrollStyle.height;

				g.clipRect(scratchRect.left, scratchRect.top, scratchRect.width, scratchRect.height);

				// Between steps, the text is drawn at the held position. Modes 0, 1 and 5 shift
				// the top, and modes 2, 3 and 4 shift the left.
				if (stepCount < scrollStyle.delay){
					stepCount++;
					switch (scrollStyle.mode){
					case 0: 
					case 1: 
					case 5:
						scratchRect.top += position;
						break;

					case 2: 
					case 3: 
					case 4: 
						scratchRect.left += position;
						break;
					}
				} else{
					stepCount = 0;
					switch (scrollStyle.mode){
					case 0:
						position += scrollStyle.step;
						
						// Wraps over the inner height plus one line. A height of 40 with a
						// 12-pixel font gives a period of 52, so position 50 plus step 4 becomes
						// 2.
						position %= tempRect.height + TextPainter.currentFontHeight();

						if (firstPass){
							firstPass = false;
							offset += TextPainter.currentFontHeight() + scrollStyle.spacing;
						}

						scratchRect.top += position - scrollStyle.height;
						break;

					case 1:
						position -= scrollStyle.step;
						
						// Java's remainder keeps the sign of the dividend, so here position stays
						// between minus the period and zero.
						position %= tempRect.height + TextPainter.currentFontHeight();

						if (firstPass){
							firstPass = false;
							offset += scrollStyle.spacing - scrollStyle.height;
						}

						scratchRect.top += position + scrollStyle.height;
						break;

					case 2:
						position += scrollStyle.step;

						if (props[54] != 0){
							// The period's text width uses the same choice as updateSize:
							// multi-line width when props[54] is set, menu width when props[53] is
							// set, otherwise plain text width.
							position %= tempRect.width + TextPainter.drawTextLines(null, text, 0, 0, 0, 0, true, 0);
						}
						else if (props[53] != 0)
							position %= tempRect.width + TextPainter.getMenuItemWidth(text);
						else
							position %= tempRect.width + TextPainter.measureText(text);

						if (firstPass){
							firstPass = false;
							offset += scrollStyle.spacing + TextPainter.measureText(text);
						}
						scratchRect.left += position - scrollStyle.width;
						break;

					case 3:
						position -= scrollStyle.step;

						if (props[54] != 0){
							position %= tempRect.width + TextPainter.drawTextLines(null, text, 0, 0, 0, 0, true, 0);
						}
						else if (props[53] != 0)
							position %= tempRect.width + TextPainter.getMenuItemWidth(text);
						else
							position %= tempRect.width + TextPainter.measureText(text);

						if (firstPass){
							firstPass = false;
							offset += scrollStyle.spacing - scrollStyle.width;
						}
						scratchRect.left += position + scrollStyle.width;
						break;

					case 4:
					case 5:
						// range is the free space along the axis. It is negative when the text is
						// larger than the window, so forward then moves position down toward range
						// and back up to 0. A 60-wide window with 80-wide text gives range -20.
						int range;
						if (scrollStyle.mode != 5)
							range = scrollStyle.width - TextPainter.measureText(text);
						else
							range = scrollStyle.height - TextPainter.currentFontHeight();

						if (forward){
							if (range > 0){
								position += scrollStyle.step;
								if (position > range){
									position = range;
									bounces++;
									// With holdAtEnd 2, the text stays clamped for three steps
									// before it turns, because bounces must reach 3.
									if (bounces > scrollStyle.holdAtEnd){
										bounces = 0;
										forward = false;
									}
								}
							}
							else{
								position -= scrollStyle.step;
								if (position < range){
									position = range;
									bounces++;
									if (bounces > scrollStyle.holdAtStart){
										bounces = 0;
										forward = false;
									}
								}
							}
						}
						else if (range > 0){
							position -= scrollStyle.step;
							if (position < 0){
								position = 0;
								bounces++;
								if (bounces > scrollStyle.holdAtStart){
									bounces = 0;
									forward = true;
								}
							}
						}
						else{
							position += scrollStyle.step;
							if (position > 0){
								position = 0;
								bounces++;
								if (bounces > scrollStyle.holdAtEnd){
									bounces = 0;
									forward = true;
								}
							}
						}
						if (scrollStyle.mode != 5)
							scratchRect.left += position;
						else
							scratchRect.top += position;
						break;
					}
				}
				focused = true;
			} else{
				focused = false;
			}
			
			// props[54] selects multi-line drawing. Otherwise props[53] selects the aligned draw
			// with a background colour, and without it the pen colour and alignments are used.
			if (props[54] != 0){
				TextPainter.drawTextLinesWithFont(g, text, scratchRect.left, scratchRect.top, penColor, backColor, props[53] != 0, TextPainter.largeFont);
			}
			else{
				if (props[53] != 0){
					TextPainter.drawTextInRectAligned(g, text, scratchRect, penColor, backColor, align_h, align_v);
				}
				else{
					g.setColor(penColor);
					TextPainter.drawTextInRect(g, text, scratchRect, align_h, align_v);
				}
			}
			/** Set old clipping area	**/
			g.setClip(oldX, oldY, oldWidth, oldHeight);
		}
		// Restores the shared font only when one was saved, undoing the override made at the start
		// of paint.
		if (appFont != null){
			TextPainter.largeFont = appFont;
			g.setFont(appFont);
		}

	}

	/**
	 * Measures with this component's font by putting it in whichever shared slot matches the
	 * resolution, then puts the old font back. The width uses the same three-way choice as paint
	 * and the height is one line or one menu item, plus padding. Text 50 wide with padding 2+2+3+3
	 * gives a width of 60.
	 */
	public final void updateSize()
	{
		Font oldFont;
		Font newFont;
		int nWidth;
		int nHeight;

		/** Save previous font.	**/
		if (GameConfig.isHighResolution()){
			oldFont = TextPainter.largeFont;
			
			newFont = TextPainter.largeFont;
			/**设置新的字体	**/
			if (font != null)
				TextPainter.largeFont = font;
			
			newFont = TextPainter.largeFont;
		}
		else{
			oldFont = TextPainter.smallFont;
			newFont = TextPainter.smallFont;
			/**设置新的字体	**/
			if (font != null)
				TextPainter.smallFont = font;
			
			newFont = TextPainter.smallFont;
		}
		/**	Update size	**/
		if (newFont != null){
			/** Gets component width.	**/
			if (props[54] != 0)
				nWidth = TextPainter.drawTextLines(null, text, 0, 0, 0, 0, true, 0);
			else if (props[53] != 0)
				nWidth = TextPainter.getMenuItemWidth(text);
			else
				nWidth = TextPainter.measureText(text);

			/** Gets component height.	**/
			if (props[53] != 0)
				nHeight = TextPainter.getMenuItemHeight();
			else
				nHeight = TextPainter.currentFontHeight();

			/** + padding.	**/
			nWidth += (props[15] + props[17] + props[19] + props[20]);
			nHeight += (props[16] + props[18] + props[22] + props[21]);
			/** Set current size.	**/
			this.setSize(nWidth, nHeight);
		}
		/**	Restore font.	**/
		if (oldFont != null){
			// When the old font was null, the override stays installed.
			if (GameConfig.isHighResolution())
				TextPainter.largeFont = oldFont;
			else
				TextPainter.smallFont = oldFont;
		}
	}

	/**
	 * Starts a batch of changes (script op 8257 registers the label inside one): the scroll
	 * state starts over.
	 */
	public final void beginUpdate()
	{
		stepCount = 0;
		offset = 0;
		position = 0;
		firstPass = true;
		forward = true;
	}

	/**
	 * Ends the batch: the size is fitted to the text whatever props[57] says.
	 */
	public final void endUpdate()
	{
		updateSize();
	}

	public final String getText()
	{
		return text;
	}
	
	public final Font getFont()
	{
		return font;
	}
	
}
