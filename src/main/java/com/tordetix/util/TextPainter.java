/*
 * Static helpers that draw text and sprite frames on a GameCanvas: font measurement, plain,
 * outlined and rich text, digit and glyph strings from sprite frames, bordered and tiled
 * rectangles, and repeated sprite strips. The static block builds two fonts once, and most methods
 * use the large one when GameConfig.isHighResolution() is true and the small one otherwise. Rich
 * text goes from drawTextLines or drawTextLinesWithFont through TextLayout.layoutText into
 * drawRichText, which walks Object[] segments, advances x and hands off to drawItemRow for
 * underlines, drawOutlinedText for outlines and drawGlyphString for <i> sections. Methods that
 * narrow the clip restore the earlier clip before returning.
 */
package com.tordetix.util;

import java.util.Hashtable;
import java.util.Vector;

import com.tordetix.a.c.geometry.Rect;
import com.tordetix.a.resource.Sprite;
import com.tordetix.cache2.GameConfig;
import com.tordetix.droid.atlas.ClipCanvas;
import javax.game.ui.Font;
import javax.game.ui.GameCanvas;
import javax.game.ui.GameView;
import javax.game.ui.Image;

public final class TextPainter {
	// 文字绘制类
	public static GameCanvas canvas; // 绘图源

	public static Font largeFont;

	public static Font smallFont;

	public static int smallFontHeight;

	public static int offsetX = 0; // 画对象的偏移量

	public static int smallBaseHeight;

	public static int smallCjkWidth;

	public static int largeFontHeight;

	/**
	 * drawTextAboveLine subtracts this from y, so every copy drawOutlinedText draws is raised by
	 * it; 0 leaves y as given.
	 */
	public static int lineSpacing = 0; // 行距

	/**
	 * Read by drawRichText to centre <i> glyph strings vertically, in low resolution as well.
	 */
	public static int largeBaseHeight;

	public static int largeCjkWidth;

	// 静态初始化
	static {
		// Sizes 20 and 12 are passed to Font.getFont; the large font serves high resolution and
		// the small one everything else.
		largeFont = Font.getFont(0, 0, 20);
		smallFont = Font.getFont(0, 0, 12);

		smallFontHeight = smallFont.getHeight();
		// Base heights start equal to the font heights, and the CJK widths are the width of one
		// CJK character in each font.
		smallBaseHeight = smallFontHeight;
		smallCjkWidth = smallFont.stringWidth("国");

		largeFontHeight = largeFont.getHeight();
		largeBaseHeight = largeFontHeight;
		largeCjkWidth = largeFont.stringWidth("国");
	}
	
	public static int currentFontHeight() {
		// Same font choice as measureText, so heights and widths agree for one resolution.
		return (GameConfig.isHighResolution() ? largeFont : smallFont).getHeight();
	}
	
	// 方向取反
	public static int rotateOrientation(int orientation) {
		// Swaps 0 with 2, 1 with 3, 4 with 5 and 6 with 7; any other value comes back unchanged,
		// and applying it twice returns the input.
		switch (orientation) {
		case 0:
			orientation = 2;
			break;
		case 1:
			orientation = 3;
			break;
		case 2:
			orientation = 0;
			break;
		case 3:
			orientation = 1;
			break;
		case 4:
			orientation = 5;
			break;
		case 5:
			orientation = 4;
			break;
		case 6:
			orientation = 7;
			break;
		case 7:
			orientation = 6;
			break;
		}
		return orientation;
	}

	// 文本处理
	public static int measureText(String text) {
		// Null counts as zero width rather than throwing.
		if (text == null) {
			return 0;
		}
		if (GameConfig.isHighResolution()) {
			return largeFont.stringWidth(text);
		} else {
			return smallFont.stringWidth(text);
		}
	}

	// ******************************************************
	// **************** MARK: 基本绘图函数 ****************
	// ******************************************************

	// 按序列帧绘制字符串
	public static int drawGlyphString(GameCanvas canvas, Sprite sprite,
			int frameBase, String text, int x, int y, int spaceX, int anchor) {
		// Each character becomes sprite frame frameBase + value: digits 0–9 at 0–9, then + - / ( )
		// % at 10–15; other characters keep value -1 and use frame frameBase - 1. Every character
		// advances by the width of frame frameBase plus spaceX, and the total includes spaceX
		// after the last one, so "12%" with 8 px frames and spaceX 1 returns 27. A null sprite
		// draws nothing and returns 0.
		int widthAccum = 0;
		int value, frameIndex;
		if (sprite != null) {
			// 获取单个数字或字母帧的宽度和高度
			int singleWidth = sprite.getFrameWidth(frameBase);
			int singleHeight = sprite.getFrameHeight(frameBase);
			// 获取需要绘制字符串的长度
			int strLen = text.length();
			// 计算字符串显示区域范围大小
			int textWidth = strLen * singleWidth;
			// 获取绘制源的X轴坐标
			if ((anchor & 1) > 0) {
				// Bit 1 centres and bit 8 right-aligns on textWidth, which leaves out spaceX;
				// three 8 px frames centred on x 100 start at 88.
				x -= textWidth / 2; // 将Sprite与中心点对准
			} else if ((anchor & 8) > 0) {
				x -= textWidth; // 计算右端顶对齐所造成的偏移量
			}
			// 获取绘制源的Y轴坐标
			if ((anchor & 2) > 0) {
				// Bit 2 centres on y and bit 0x20 puts y at the bottom edge; with neither, y is
				// the top.
				y -= singleHeight / 2; // 将Sprite与中心点对准
			} else if (((anchor & 0x20) > 0)) {
				y -= singleHeight; // 计算底部顶对齐所造成的偏移量
			}

			for (int i = 0; i < strLen; i++) {
				char ch = text.charAt(i);
				value = -1;
				if (ch >= 0x30 && ch <= 0x39) { // "0" ~ "9"
					value = ch - 0x30;
				} else if (ch == '+') { // "+"
					value = 10;
				} else if (ch == '-') { // "-"
					value = 11;
				} else if (ch == '/') { // "/"
					value = 12;
				} else if (ch == '(') { // "("
					value = 13;
				} else if (ch == ')') { // ")"
					value = 14;
				} else if (ch == '%') { // "%"
					value = 15;
				}
				frameIndex = frameBase + value;
				// A null canvas still advances x and the total, so the call can measure without
				// drawing.
				if (canvas != null) {
					sprite.draw(canvas, frameIndex, x, y);
				}
				x += (singleWidth + spaceX); // 计算x轴坐标
				widthAccum += (singleWidth + spaceX); // 计算字符串总长度
			}
		}
		return widthAccum;
	}

	// 绘制文本
	public static int drawTextLines(GameCanvas g, String text, int x, int y,
			int defaultColor , int outlineColor , boolean hasStroke , int anchor) {
		// Layout picks the resolution font. drawRichText measures with the canvas's font, the one
		// drawn with, or with the resolution font when there is no canvas.
		Vector segments = TextLayout.layoutText(text, 100000, GameConfig
				.isHighResolution() ? largeFont : smallFont, true);
		// The 100000 width passed to layoutText is far wider than anything drawn here.
		// drawRichText returns the x after the last segment, that is x plus the drawn width.
		return drawRichText(g, segments, x, y, defaultColor, outlineColor, hasStroke,
				anchor);
	}

	// 绘制文本，并且设定要使用的font对象
	public static int drawTextLinesWithFont(GameCanvas g, String text, int x,
			int y, int defaultColor, int outlineColor, boolean hasStroke, Font font) {
		// Anchor 20 is used whatever the caller wants, and g must not be null here because its
		// font is read and set. The result is drawRichText's end x, not a pure width.
		Vector segments = TextLayout.layoutText(text, 100000, font, true);
		// The font is drawn and measured with, then the canvas gets its own font back.
		Font old = g.getFont();
		g.setFont(font);
		int width = drawRichText(g, segments, x, y, defaultColor, outlineColor, hasStroke,
				20);
		g.setFont(old);
		return width;
	}

	/**
	 * Draws only the underline of each text segment, 3 px above the bottom of the line height, in
	 * the segment colour or defaultColor. Text segments do not advance x; only image segments do
	 * (colour -1, Sprite at [2], frame at [4]). For the single text segment drawRichText passes,
	 * the returned x equals the input, and the text is then drawn over the line.
	 */
	private static int drawItemRow(GameCanvas canvas, Vector lineVector, int x,
			int y, int defaultColor) {
		int paramsLen = lineVector.size();
		for (int j = 0; j < paramsLen; j++) {
			Object[] rowParams = (Object[]) lineVector.elementAt(j);
			int tmpRgb = 0;
			if (rowParams[1] != null) {
				tmpRgb = ((Integer) rowParams[1]).intValue(); // 分解颜色值
				if (tmpRgb == -1) {
					// 是图片
					if (canvas != null) {
						((Sprite) rowParams[2])
								.draw(
										canvas,
										((Integer) rowParams[4]).intValue(),
										x,y + largeFont.getHeight() / 2,
										0, 6);
					}
					// 刷新X轴坐标偏移量
					x += ((Sprite) rowParams[2])
							.getFrameWidth(((Integer) rowParams[4])
									.intValue());
					continue;
				}
			} else {
				tmpRgb = defaultColor;
			}
			String itemString = (String) rowParams[2];
			// Null strings and a null canvas skip the segment without moving x.
			if (itemString == null) {
				continue;
			}
			if (canvas == null) {
				continue;
			}
			// 选择颜色
			canvas.setColor(tmpRgb);

			// 绘制下划线
			if (GameConfig.isHighResolution()) {
				canvas.drawLine(x, y + largeFont.getHeight() - 3, x
					+ largeFont.stringWidth(itemString) , y
					+ largeFont.getHeight() - 3);
			} else {
				canvas.drawLine(x, y + smallFont.getHeight() - 3, x
						+ smallFont.stringWidth(itemString) , y
						+ smallFont.getHeight() - 3);
			}
		}
		return x;
	}

	// 文本绘制总入口
	public static int drawRichText(GameCanvas canvas, Vector segments, int startX,
			int y, int defaultColor, int outlineColor, boolean hasStroke, int anchor) {
		// Segments are Object[]: [1] is a colour Integer, or null for defaultColor, with -1
		// meaning an image. Text puts the string at [2], a stroke mode at [5] and "u" at [6] for
		// underline; images put a Sprite at [2] and its frame at [4], and, when longer than 7, a
		// second Sprite at [5] drawn [6] px right with frame [7]. Returns the x after the last
		// segment.
		int x = startX;
		Font fontNow;
		// The canvas's font, which the text is drawn in; without a canvas, the resolution font.
		if (canvas != null) {
			fontNow = canvas.getFont();
		} else if (GameConfig.isHighResolution()) {
			fontNow = largeFont;
		} else {
			fontNow = smallFont;
		}
		int paramsLen = segments.size();
		for (int j = 0; j < paramsLen; j++) {
			Object[] rowParams = (Object[]) segments.elementAt(j);
			int tmpRgb = 0;
			if (rowParams[1] != null) {
				tmpRgb = ((Integer) rowParams[1]).intValue(); // 分解颜色值
				if (tmpRgb == -1) {
					// 是图片
					if (canvas != null) {
						((Sprite) rowParams[2])
								.draw(
										canvas,
										((Integer) rowParams[4]).intValue(),
										x,y + fontNow.getHeight() / 2,
										0, 6);
						// The second image is drawn over the first and does not widen the advance;
						// x moves by the first frame's width only.
						if (rowParams.length > 7) {
							((Sprite) rowParams[5])
									.draw(
											canvas,
											((Integer) rowParams[7]).intValue(),
											x
													+ ((Integer) rowParams[6])
															.intValue(),
											y + fontNow.getHeight() / 2,
											0, 6);
						}
					}
					// 刷新X轴坐标偏移量
					x += ((Sprite) rowParams[2])
							.getFrameWidth(((Integer) rowParams[4])
									.intValue());
					continue;
				}
			} else {
				tmpRgb = defaultColor;
			}
			String itemString = (String) rowParams[2];

			// 先画下划线
			if (rowParams[6] != null && rowParams[6].equals("u")) {
				// The underline goes first so the text covers it; drawItemRow gets the segment
				// colour and hands x back unchanged for text.
				Vector row = new Vector();
				row.addElement(rowParams);
				x = drawItemRow(canvas, row, x, y, tmpRgb);
			}

			// 再画带颜色和描边的普通文本
			boolean outlined = false;
			// Mode 1 forces no outline, mode 2 forces one, and null or any other mode follows
			// hasStroke.
			if (rowParams[5] != null && ((Integer) rowParams[5]).intValue() == 1) {
				outlined = false;
			} else if (rowParams[5] != null
					&& ((Integer) rowParams[5]).intValue() == 2) {
				outlined = true;
			} else {
				outlined = hasStroke;
			}
			int titleEnd = 0;
			int titleStart = 0;
			String title = null;
			// <i></i>之间的内容按序列帧绘制
			if ((titleStart = itemString.indexOf("<i>")) != -1
					&& ((titleEnd = itemString.indexOf("</i>")) != -1)) {
				// Only the part between the first <i> and the first </i> is drawn, as glyph
				// frames; the rest of that segment's text is not drawn.
				title = itemString.substring(titleStart + 3, titleEnd);
			}

			if (title == null) { // 普通文本描边
				int contentWidth = 0;
				if (canvas != null) {
					// 普通文本，普通颜色
					if (outlined) { // 描边，进行多色显示
						drawOutlinedText(canvas, itemString, x, y, tmpRgb, outlineColor,
								anchor);
					} else { // 不描边
						// 选择颜色
						canvas.setColor(tmpRgb);
						canvas.drawString(itemString, x, y, anchor);

					}
				}
				// Width comes from fontNow even with a null canvas, so layout still advances x
				// without drawing.
				contentWidth = fontNow.stringWidth(itemString);
				// 刷新X轴坐标偏移量
				x += contentWidth;

			} else {
				// Glyph frames start at GameConfig.glyphFrameStart in GameConfig.resources. Anchor 6
				// centres them vertically on y + largeBaseHeight / 2, also in low resolution, and
				// keeps them left-aligned at x. A 2 px gap follows.
				x += drawGlyphString(canvas, GameConfig.resources,
						GameConfig.glyphFrameStart, title, x, y + (largeBaseHeight)
								/ 2, 0, 6)+ 2;
			}
		}
		return x;
	}

	// 文本对齐设置
	private static void alignText(Rect rect, String text, int hAlign, int vAlign) {
		// Moves rect.left and rect.top in place, so calling twice on one Rect shifts it twice.
		// hAlign 1 centres and 8 right-aligns; vAlign 2 centres and 32 bottom-aligns; other values
		// leave that edge. Example: width 100 with text 40 wide, centred, adds 30 to left. Null or
		// empty text leaves rect untouched.
		int textWidth = 0;
		int textHeight =0;
		// 如果字符串为空则直接返回
		if (text == null || text.length() <= 0) {
			return;
		}
		// 获取String的宽度和高度
		if (GameConfig.isHighResolution()) {
			textWidth = largeFont.stringWidth(text);
			textHeight = largeFont.getHeight();
		} else {
			textWidth = smallFont.stringWidth(text);
			textHeight = smallFont.getHeight();
		}
		// 进行X轴方向的校正
		switch (hAlign) {
		// 文本居中
		case 1:
			rect.left += (rect.width - textWidth) / 2;
			break;
		// 文本右对齐
		case 8:
			rect.left += rect.width - textWidth;
			break;
		default:
			break;
		}
		// 进行Y轴方向的校正
		switch (vAlign) {
		// 文本居中
		case 2:
			rect.top += (rect.height - textHeight) / 2;
			break;
		case 32:
			rect.top += rect.height - textHeight;
			break;
		default:
			break;
		}
	}

	// 图像绘制
	public static void drawBorder(GameCanvas canvas, int x, int y, int width,
			int height) {
		// Fills with the first colour, then draws four outlines, each 1 px further in and 2 px
		// smaller per side pair, in the next colour.
		int[] colors = { 0xf9d597, 0xc07425, 0xe2a45c, 0xe3b366, 0xe8c590 };
		canvas.setColor(colors[0]);
		canvas.fillRect(x, y, width, height);

		// 绘制边框
		canvas.setColor(colors[1]);
		canvas.drawRect(x, y, width, height);
		canvas.setColor(colors[2]);
		canvas.drawRect(x + 1, y + 1, width - 2, height - 2);
		canvas.setColor(colors[3]);
		canvas.drawRect(x + 2, y + 2, width - 4, height - 4);
		canvas.setColor(colors[4]);
		canvas.drawRect(x + 3, y + 3, width - 6, height - 6);
	}

	private static Image cachedTile = null; // 最近一次使用的图块
	private static Hashtable tileCache = new Hashtable(); // 按颜色缓存的图块

	// 绘制平铺矩形,可能带Alpha,半透明时用缓存的16x16图块平铺
	public static void drawTiledRect(GameCanvas canvas, int argb, int x,
			int y, int width, int height) {
		// Alpha 0 draws nothing and alpha 0xFF fills with the plain RGB. Any other alpha goes
		// whole to a GL canvas, or else is drawn by tiling a cached 16×16 image of that ARGB
		// colour.
		int alpha = (argb & 0xFF000000);
		if (alpha == 0) {
			return; // 是透明的
		} else if (alpha == 0xFF000000) {
			canvas.setColor(argb & 0x00FFFFFF);
			canvas.fillRect(x, y, width, height);
		} else {
			if (GameView.useGL) {
				canvas.setColor(argb);
				canvas.fillRect(x, y, width, height);
			} else {
				// Tiles stay in tileCache per ARGB value; cachedTile only holds the one in use
				// now.
				cachedTile = (Image)tileCache.get(new Integer(argb));
					if (cachedTile == null) {
						cachedTile = createTile(argb);
					}
					
				int cx, cy, cw, ch;// 旧clip区域
				cx = canvas.getClipX();
				cy = canvas.getClipY();
				cw = canvas.getClipWidth();
				ch = canvas.getClipHeight();
				canvas.clipRect(x, y, width, height);
				int blockW, blockH;// 横向和纵向的块数
				// Counts round up to whole 16 px tiles, so width 40 gives 3 columns; the clip
				// trims the overhang.
				blockW = ((width + 0xf) >> 4);
				blockH = ((height + 0xf) >> 4);
				int px = x, py = y;//每一块左上角坐标
				// The loop update resets px to x after each row while py moves down 16.
				for (int h = 0; h < blockH; h++, px = x) {
					for (int w = 0; w < blockW; w++, px += 0x10) {
						canvas.drawImage(cachedTile, px, py, 20);
					}
					py += 0x10;
				}
				canvas.setClip(cx, cy, cw, ch);// 恢复clip区域
			}
		}
	}

	// 绘制带偏移的数值
	public static void drawNumberWithOffset(GameCanvas canvas, int x, int y,
			int value, int type, int addHeight, int perc) {
		// The frame block starts at GameConfig.digitFrameStart + GameConfig.digitSetSize × type.
		// Digits are centred on x using the base frame width for every character, then advanced by
		// each frame's own width. The sign is always drawn. y rises by addHeight × perc / 100; for
		// example, 40 and 50 give 20 px.
		int[] chars = toDigitArray(value, true);
		int frameNo = GameConfig.digitFrameStart + GameConfig.digitSetSize * type;
		// The offset is negative, so x moves left by half the base width times the character
		// count; 3 characters 10 px wide shift x by 15.
		int widthAccum = -GameConfig.resources.getFrameWidth(frameNo)
				* chars.length / 2; // 数值总长度
		x += widthAccum;
		y -= (addHeight * perc / 100);
		for (int i = 0; i < chars.length; i++) {
			frameNo = chars[i] + GameConfig.digitFrameStart + GameConfig.digitSetSize
					* type;
			GameConfig.resources.draw(canvas, frameNo, x, y);
			x += GameConfig.resources.getFrameWidth(frameNo);
		}
	}

	// 绘制数字
	public static void drawNumberAligned(GameCanvas canvas, int x, int y,
			int value, int offset, int type, int addHeight, int perc) {
		// Same layout as drawNumberWithOffset, but the frame block starts at offset + digitSetSize ×
		// type.
		int[] chars = toDigitArray(value, true);
		int frameNo = (offset + GameConfig.digitSetSize * type);
		int widthAccum = chars.length * GameConfig.resources.getFrameWidth(frameNo);
		int xNow = x - widthAccum / 2;
		int yNow = y - (addHeight * perc / 100);
		for (int i = 0; i < chars.length; i++) {
			// chars holds 0–9 for digits, 10 for + and 11 for -, so the frame block needs frames
			// at those offsets.
			int frame = chars[i] + frameNo;
			GameConfig.resources.draw(canvas, frame,
					xNow, yNow);
			xNow += GameConfig.resources.getFrameWidth(frame);
		}
	}

	// 绘制4个角的图片
	public static void drawCornerImages(GameCanvas canvas, int x, int y, int width,
			int height, Sprite sprite, int frame, int corners) {
		// Corner bits 1, 2, 4 and 8 choose top-left, top-right, bottom-left and bottom-right, each
		// drawn with its own fourth argument to draw. Every corner is placed using the
		// untransformed frame size w × h.
		int w = sprite.getFrameWidth(frame);
		int h = sprite.getFrameHeight(frame);
		// top, left
		if ((corners & 0x001) != 0) {
			sprite.draw(canvas, frame, x, y, 0);
		}
		// top, right
		if ((corners & 0x002) != 0) {
			sprite.draw(canvas, frame, x + width - w, y, 2);
		}
		// bottom, left
		if ((corners & 0x004) != 0) {
			sprite.draw(canvas, frame, x, y + height - h, 1);
		}
		// bottom, right
		if ((corners & 0x008) != 0) {
			sprite.draw(canvas, frame, x + width - w, y + height - h, 3);
		}
	}

	public static void drawDigits(GameCanvas g, int value, int x, int y,
			int baseFrame, boolean isShowSymbol) {
		// Left-aligned at x. isShowSymbol only adds + before zero and positive values; negatives
		// always get -.
		int[] chars = toDigitArray(value, isShowSymbol);
		// 绘制每一个数字
		for (int i = 0; i < chars.length; i++) {
			// 获取当前绘制数字的帧号
			int frame = chars[i] + baseFrame;
			// 绘制
			GameConfig.resources.draw(g, frame, x, y);
			// 计算下一个绘制数字的x坐标
			x = x + GameConfig.resources.getFrameWidth(frame);
		}
	}

	// 画框
	public static void drawFrame(GameCanvas g, int x, int y, int width, int height,
			int[] rgb, boolean isFill) {
		// With isFill, rgb[0] is the fill colour and outlines start at rgb[1]. Each further colour
		// draws one rect 1 px further in and 2 px smaller; width 20 gives a first rect 19 wide at
		// x and a second 17 wide at x + 1.
		int index = 0;
		int length = rgb.length;
		if (isFill) {
			index = 1;
			g.setColor(rgb[0]);
			g.fillRect(x, y, width - 1, height - 1);
		}
		for (int i = x - 1, j = y - 1, l = width + 1, h = height + 1; index < length; index++) {
			g.setColor(rgb[index]);
			g.drawRect(++i, ++j, l -= 2, h -= 2);
		}
	}

	// 图像重复
	public static void drawTiledImage(GameCanvas g, int x, int y, int width,
			Sprite sprite, int frame, int mode) {
		// 获取绘制前的裁剪区域
		int tx = g.getClipX();
		int ty = g.getClipY();
		int tw = g.getClipWidth();
		int th = g.getClipHeight();
		// 获取图片的宽度和高度
		int w = sprite.getFrameWidth(frame);
		int h = sprite.getFrameHeight(frame);
		// 校正绘图的宽度和高度
		int distance;
		// Modes 4–7 step by frame height and use frame width as the strip height; other modes step
		// by width and use height. The strip runs horizontally either way.
		switch (mode) {
		case 4:
		case 5:
		case 6:
		case 7:
			distance = h;
			break;
		default:
			distance = w;
			w = h;
			break;
		}
		// 计算绘图次数
		int times = width / distance;
		// 余数是否为零,若否,需要加一次
		if (width % distance > 0) {
			// The count rounds up, so width 50 with 16 px steps draws 4 copies and the clip cuts
			// the last.
			times++;
		}

		// 设置绘图区域
		g.clipRect(x, y, width, w);

		// 进行图像的重复绘制
		for (int i = 0; i < times; i++) {
			sprite.draw(g, frame, x, y, mode);
			x += distance;
		}
		// 恢复裁剪区域
		g.setClip(tx, ty, tw, th);
	}

	// 对齐绘制文本
	public static void drawTextAligned(GameCanvas canvas, int x, int y, String text,
			int color, int addHeight, int perc, boolean hasStroke) {
		// y rises by addHeight × perc / 100; for example, 50 and 20 give 10 px. The outlined path
		// uses 0 as the outline colour.
		y -= (addHeight * perc / 100);
		if (hasStroke) {
			// Anchor 33 is fixed on both paths; callers choose only the position.
			drawOutlinedText(canvas, text, x, y, color, 0, 33);
		} else {
			canvas.setColor(color);
			canvas.drawString(text, x, y, 33);
		}
	}

	// 按行距偏移绘制文本
	public static void drawTextAboveLine(GameCanvas canvas, String message, int x,
			int y, int anchor) {
		// Every copy drawOutlinedText draws goes through here, so lineSpacing lifts them all
		// together.
		canvas.drawString(message, x, y - lineSpacing, anchor);

	}

	// 绘制带描边的文字
	public static void drawOutlinedText(GameCanvas canvas, String message, int x,
			int y, int rgb, int outlineColor, int anchor) {

		// GL模式下的绘制
		if (GameView.useGL) {
			// With GameView.useGL set, the canvas must be a ClipCanvas or this cast fails.
			ClipCanvas glCanvas = (ClipCanvas) (canvas);
			// Quality 0 and 1 hand the outline to the canvas's own outlined drawing; 2 draws a
			// shadow 1 px down-right before the text; other values draw only the text at x + 1, y
			// + 1.
			switch (GameConfig.quality) {
			case 0:
			case 1: {
				glCanvas.setColor(rgb);
				// Here outlineColor is passed on, not set on the canvas.
				glCanvas.drawOutlinedString(message, x, y, anchor, outlineColor);
				break;
			}

			case 2: {
				canvas.setColor(outlineColor);
				TextPainter.drawTextAboveLine(canvas, message, x+1, y+1,
						anchor);
				canvas.setColor(rgb);
				TextPainter.drawTextAboveLine(canvas, message, x, y, anchor);

				break;
			}

			default: {
				canvas.setColor(rgb);
				// x + 1, y + 1 is the spot the text takes in non-GL quality 0 and 1 below.
				TextPainter.drawTextAboveLine(canvas, message, x+1, y+1, anchor);
			}
			}
			return;
		}
		// Outline copies are drawn before the text so the text stays on top.
		switch (GameConfig.quality) {
		// Quality 0 draws eight outline copies in the ring around x + 1, y + 1 and quality 1 only
		// its four edge neighbours, with the text at x + 1, y + 1 in both. Quality 2 draws one
		// shadow at x + 1, y + 1 and the text at x, y.
		case 0: {
			canvas.setColor(outlineColor);
			TextPainter.drawTextAboveLine(canvas, message, x + 2, y, anchor);
			TextPainter.drawTextAboveLine(canvas, message, x, y + 2, anchor);
			TextPainter.drawTextAboveLine(canvas, message, x, y, anchor);
			TextPainter.drawTextAboveLine(canvas, message, x + 2, y + 2, anchor);
			TextPainter.drawTextAboveLine(canvas, message, x + 1, y, anchor);
			TextPainter.drawTextAboveLine(canvas, message, x + 1, y + 2,
					anchor);
			TextPainter.drawTextAboveLine(canvas, message, x, y + 1, anchor);
			TextPainter.drawTextAboveLine(canvas, message, x + 2, y + 1,
					anchor);
			canvas.setColor(rgb);
			TextPainter.drawTextAboveLine(canvas, message, x + 1, y + 1, anchor);
			break;
		}

		case 1: {
			canvas.setColor(outlineColor);
			TextPainter.drawTextAboveLine(canvas, message, x + 1, y, anchor);
			TextPainter.drawTextAboveLine(canvas, message, x + 1, y + 2,
					anchor);
			TextPainter.drawTextAboveLine(canvas, message, x, y + 1, anchor);
			TextPainter.drawTextAboveLine(canvas, message, x + 2, y + 1,
					anchor);
			canvas.setColor(rgb);
			TextPainter.drawTextAboveLine(canvas, message, x + 1, y + 1, anchor);
			break;
		}

		case 2: {
			canvas.setColor(outlineColor);
			TextPainter.drawTextAboveLine(canvas, message, x + 1, y + 1, anchor);
			canvas.setColor(rgb);
			TextPainter.drawTextAboveLine(canvas, message, x, y, anchor);
			break;
		}

		default:
			canvas.setColor(rgb);
			TextPainter.drawTextAboveLine(canvas, message, x + 1, y + 1, anchor);
		}
	}

	// 按对齐方式在矩形内显示文本
	public static void drawTextInRect(GameCanvas canvas, String text, Rect rect,
			int hAlign, int vAlign) {
		// alignText changes rect in place before the text is drawn with anchor 0 at its adjusted
		// left and top.
		alignText(rect, text, hAlign, vAlign);
		canvas.drawString(text, rect.left, rect.top, 0);
	}

	// 文本显示有描边
	public static void drawTextInRectAligned(GameCanvas canvas, String text,
			Rect rect, int color, int outlineColor, int hAlign, int vAlign) {
		// Same alignment as drawTextInRect, but drawn through drawOutlinedText, whose quality
		// setting may shift the text by 1 px.
		alignText(rect, text, hAlign, vAlign);
		drawOutlinedText(canvas, text, rect.left, rect.top, color, outlineColor, 0);
	}

	// 数字的显示,和字符映射
	private static int[] toDigitArray(int value, boolean isShowSymbol) {
		// Returns frame offsets: 11 for - on negatives, or 10 for + when isShowSymbol is set, then
		// each decimal digit 0–9. For example -42 gives [11, 4, 2], and 7 with the symbol gives
		// [10, 7]; zero counts as non-negative.
		int index = 0;
		Vector digits = new Vector();

		if (value < 0) {
			// 负数,显示减号
			digits.addElement(new Integer(11));
			value = -value;
		} else {
			if (isShowSymbol) {
				// 正数显示加号
				digits.addElement(new Integer(10));
			}
		}

		String str = "" + value;
		for (int i = 0; i < str.length(); i++) {
			digits.addElement(new Integer(str.charAt(i) - 0x30));
		}

		int[] nums = new int[digits.size()];

		for (; index < nums.length; index++) {
			nums[index] = ((Integer) digits.elementAt(index)).intValue();
		}

		return nums;
	}

	// 取menu选项的高
	public static int getMenuItemHeight() {
		// Adds 2 px for quality 0 and 1 and 1 px for quality 2, the extra pixels
		// drawOutlinedText's non-GL copies reach in those modes.
		int height = 0;
		if (GameConfig.isHighResolution()) {
			height = largeFont.getHeight();
		} else {
			height = smallFont.getHeight();
		}
		switch (GameConfig.quality) {
		case 0:
		case 1:
			height += 2;
			break;
		case 2:
			height += 1;
			break;
		default:
			break;
		}
		return height;
	}

	// 取menu选项的宽
	public static int getMenuItemWidth(String str) {
		// Null gives 0 with no padding; padding follows the same quality rule as
		// getMenuItemHeight.
		if (str == null) {
			return 0;
		}
		int width = 0;
		if (GameConfig.isHighResolution()) {
			width = largeFont.stringWidth(str);
		} else {
			width = smallFont.stringWidth(str);
		}
		switch (GameConfig.quality) {
		case 0:
		case 1:
			width += 2;
			break;
		case 2:
			width += 1;
			break;
		default:
			break;
		}
		return width;
	}

	// 创建16x16的纯色图块并缓存
	private static Image createTile(int argb) {
		// Fills all 256 pixels with the ARGB value and stores the tile under that value; nothing
		// in this class removes entries.
		int[] rgbData = new int[16 * 16];
		for (int j = 0; j < rgbData.length; j++) {
			rgbData[j] = argb;
		}
		Image tile = Image.createFromPixels(rgbData, 16, 16);
		tileCache.put(new Integer(argb), tile);
		return tile;
	}

	// 图像平铺
	public static void tileImage(GameCanvas g, int x, int y, int width, int height,
			Sprite sprite, int frame, int trans) {
		int cx, cy, cw, ch;// 旧clip区域
		cx = g.getClipX();
		cy = g.getClipY();
		cw = g.getClipWidth();
		ch = g.getClipHeight();

		// Frame counts round up on both axes, so 100 × 30 with 32 × 16 frames draws 4 × 2 copies,
		// and the clip cuts the last row and column. trans does not change the step sizes.
		int sprite_width = sprite.getFrameWidth(frame);
		int sprite_height = sprite.getFrameHeight(frame);

		int xSize = width / sprite_width;
		if (width %sprite_width > 0) {
			xSize++;
		}

		int ySize = height / sprite_height;
		if (height % sprite_height > 0) {
			ySize++;
		}
		g.clipRect(x, y, width, height);
		for (int row = 0; row < ySize; ++row) {
			int x2 = x;
			for (int colm = 0; colm < xSize; ++colm) {
				sprite.draw(g, frame, x2, y, trans);
				x2 += sprite_width;
			}
			y += sprite_height;
		}
		//恢复
		g.setClip(cx, cy, cw, ch);
	}

	// 图像纵向重复
	public static void drawRepeatedImage(GameCanvas g, int x, int y, int size,
			Sprite sprite, int frame, int trans) {
		int cx, cy, cw, ch;// 旧clip区域
		cx = g.getClipX();
		cy = g.getClipY();
		cw = g.getClipWidth();
		ch = g.getClipHeight();
		int sprite_width,distance;
		// Modes 0–3 step down by frame height with frame width as the strip width; 4–7 swap the
		// two. trans must be 0–7: other values leave distance 0 and the division below throws.
		switch (trans) {
		case 0:
		case 1:
		case 2:
		case 3:
			sprite_width = sprite.getFrameWidth(frame);
			distance = sprite.getFrameHeight(frame);// distance 缩小图片规定的高
			break;

		case 4:
		case 5:
		case 6:
		case 7:
			sprite_width = sprite.getFrameHeight(frame);
			distance = sprite.getFrameWidth(frame);
			break;
		default:
			sprite_width = 0;
			distance = 0;
			break;
		}

		// The count rounds up, so size 50 with 16 px steps draws 4 copies and the clip cuts the
		// last.
		int times = size / distance;
		if (size % distance > 0) {
			times++;
		}
		g.clipRect(x, y, sprite_width, size);
		for (int k = 0; k < times; k++) {
			sprite.draw(g, frame, x, y, trans);
			y += distance;
		}
		//恢复
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * 判断字符串是否是数字
	 * 
	 * @param s
	 *            需要判断的字符串
	 * @return 如果返回0则不是数字，返回1则是数字
	 */
	public static int isNumeric(String s) {
		// Accepts an optional leading + or - followed by at least one ASCII digit, with no decimal
		// point, spaces or length limit, so the value may not fit in an int. "-12" gives 1, while
		// "+" and "1.5" give 0.
		int result = 0;
		if (s == null || s.length() == 0) {
			return result;
		}
		int length = s.length();
		int start = 0;
		if (length > 0) {
			if (s.startsWith("-") || s.startsWith("+")) {
				start = 1;
			} else {
				start = 0;
			}
		}
		if (start == length) {
			return result;
		}
		for (int i = start; i < length; i++) {
			char ch = s.charAt(i);
			if (ch < 48 || ch > 57) {
				return result;
			}
		}
		result = 1;
		return result;
	}

}
