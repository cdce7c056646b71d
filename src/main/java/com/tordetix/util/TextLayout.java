/*
 * Measures and lays out text containing inline markup. layoutText walks the string once, character
 * by character, and turns plain text, image commands, number tags and coloured or underlined spans
 * into positioned entries. It wraps to a new line whenever the next character or item would pass
 * maxWidth. wrapLines runs it with the markup kept raw and joins the entries of each line back
 * into marked-up strings, while split, splitLines, join and maxWidth are helpers for breaking,
 * concatenating and measuring rows.
 */
package com.tordetix.util;

import com.tordetix.a.resource.Sprite;
import com.tordetix.cache2.GameConfig;
import com.tordetix.script.ScriptInterpreter2;
import java.util.Vector;
import javax.game.ui.Font;

public final class TextLayout {



	/**
	 * Returns 0 for null or empty input. Frameable rows are measured by calling
	 * TextPainter.drawTextLines with null as its target and using the width it returns; other rows
	 * are measured with the large font's stringWidth.
	 */
	public static int maxWidth(String[] rows, boolean frameable) {
		int largestWidth = 0;
		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				int tempWidth = frameable ? TextPainter.drawTextLines(null,
						rows[i], 0, 0, 0, 0, true, 0) : TextPainter.largeFont
						.stringWidth(rows[i]);
				if (largestWidth < tempWidth) {
					largestWidth = tempWidth;
				}
			}
		}
		return largestWidth;
	}

	/**
	 * Concatenates the rows with no separator, and every element must be a String for the cast to
	 * succeed.
	 */
	public static String join(Vector rows) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0, k = rows.size(); i < k; i++) {
			buf.append((String) rows.elementAt(i));
		}
		return buf.toString();
	}


	// Splits content into positioned runs of text, images ({#...}),
	// numbers (<i>...</i>) and coloured or underlined spans (<c..>, {u..}).
	// Each entry holds line, color, text or image, x offset and flags.
	public static Vector layoutText(String content, int maxWidth, Font f,
			boolean parseCmd) {
		// Entry slots are 0 line, 1 colour (null for none, -1 for images), 2 text, sprite or raw
		// markup, and 3 x offset. For text, slot 4 is 1 when a '|' preceded the run, slot 5 is 1
		// or 2 for {x} or {d}, and slot 6 is "u" for underline. For images, slot 4 is the frame,
		// slots 5 and 7 hold a second sprite and frame, and slot 6 a centring offset.
		Vector entries = new Vector();
		int line = 0;
		// curWidth is the width of curString, the run not yet emitted, and lastUsed is where that
		// run starts on the current line, so the run's right edge is lastUsed + curWidth.
		int curWidth = 0;
		String curString = "";
		int lastUsed = 0;
		Integer color = null;
		Object[] entry = null;
		boolean hasX = false;
		// Set by '|' and carried onto the next emitted text entry as slot 4, then reset by most
		// emitting branches.
		boolean breakLine = false;
		boolean hasD = false;
		int i = 0;
		int limit = content.length();
		char tempChar;
		String lineLabel = null;
		while (i < limit) {
			tempChar = content.charAt(i);
			if ((tempChar == '{') && (content.charAt(i + 1) == '#')) {
				// An image command has the form {#name,frame} or {#name,frame,name2,frame2}. With
				// fewer than two fields, or when the lookup fails, control falls through and the
				// characters are laid out as plain text.
				int imageCmdEnd = content.indexOf('}', i + 2);
				if (imageCmdEnd != -1) {
					String[] fields = split(content.substring(i + 2, imageCmdEnd),
							',');
					if ((fields.length >= 2)) {
						// The pending text run is emitted first, so the image starts at that run's
						// right edge.
						if (curWidth > 0) {
							entry = new Object[7];
							entry[0] = new Integer(line);
							entry[1] = color;
							entry[2] = curString;
							entry[3] = new Integer(lastUsed);
							if (breakLine) {
								entry[4] = new Integer(1);
							}
							lastUsed += curWidth;
							curString = "";
							entries.addElement(entry);
						}
						if (fields.length != 4) {
							entry = new Object[7];
						} else if (fields.length == 4) {
							entry = new Object[8];
						}
						entry[0] = new Integer(line);
						entry[1] = new Integer(-1);
						boolean hasError = false;
						try {
							entry[2] = fields[0];
							entry[3] = new Integer(lastUsed);
							entry[4] = new Integer(Integer.parseInt(fields[1]));
							// Sprites are looked up by name through ScriptInterpreter2; a frame
							// field that is not a number throws into the catch, which marks the
							// command as failed.
							entry[2] = ScriptInterpreter2
									.getObject((String) entry[2]);

							if (fields.length == 4 && Integer.parseInt(fields[3]) >= 0) {
								entry[5] = fields[2];
								entry[7] = new Integer(Integer.parseInt(fields[3]));
								entry[5] = ScriptInterpreter2
										.getObject((String) entry[5]);

								int spriteWidth = ((Sprite) entry[2])
										.getFrameWidth(((Integer) entry[4])
												.intValue());
								int width = ((Sprite) entry[5])
										.getFrameWidth(((Integer) entry[7])
												.intValue());
								// The offset is half the width difference whichever frame is
								// wider; for example, frame widths 40 and 24 give 8.
								if (spriteWidth > width) {
									entry[6] = new Integer(
											(spriteWidth - width) / 2);
								} else {
									entry[6] = new Integer(
											(width - spriteWidth) / 2);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							hasError = true;
						}
						if (!hasError && entry[2] != null) {
							int spriteWidth = ((Sprite) entry[2])
									.getFrameWidth(((Integer) entry[4])
											.intValue());
							// An image that would pass maxWidth moves to x 0 of the next line,
							// because an image is never split.
							if (lastUsed + spriteWidth > maxWidth) {
								lastUsed = 0;
								line++;
							}

							// Without parseCmd, the entry keeps the raw command text, so wrapLines
							// can emit it unchanged.
							if (!parseCmd) {
								entry[2] = content.substring(i,
										imageCmdEnd + 1);
							}
							entry[0] = new Integer(line);
							entry[3] = new Integer(lastUsed);
							entries.addElement(entry);
							lastUsed += spriteWidth;
							curWidth = 0;
							i = imageCmdEnd + 1;
							continue;
						}
					}
				}
			}
			if (tempChar == '<') {
				if (content.charAt(i + 1) == 'i') {
					if (content.charAt(i + 2) == '>') {
						// The tag is accepted only when the next '<' starts "</i>" and the
						// enclosed text parses as an int, as in "<i>25</i>"; otherwise the '<' is
						// laid out as ordinary text.
						int begin = content.indexOf('<', i + 3);
						int end = content.indexOf("</i>", i + 3);
						if (begin != -1 && begin == end) {
							String numberText = "";
							int index = 0;
							while ((content.charAt(i + 3 + index)) != '<') {
								numberText = "" + numberText + ((content.charAt(i + 3 + index)));
								index++;
							}
							boolean isNum = true;
							try {
								Integer.parseInt(numberText);
							} catch (Exception e) {
								isNum = false;
							}
							if (isNum) {
								if (curWidth > 0) {
									entry = new Object[7];
									entry[0] = new Integer(line);
									entry[1] = color;
									entry[2] = curString;
									entry[3] = new Integer(lastUsed);
									if (breakLine) {
										entry[4] = new Integer(1);
									}
									lastUsed += curWidth;
									curWidth = 0;
									curString = "";
									entries.addElement(entry);
								}
								// The width comes from drawing the digits with glyph frames from
								// GameConfig.resources, called with null as its target and using
								// the returned width, plus 2 pixels.
								int width = TextPainter.drawGlyphString(
										null, GameConfig.resources,
										GameConfig.glyphFrameStart, numberText, 0, 0, 0,
										20 );
								width += 2;
								entry = new Object[7];
								entry[1] = null;
								// The whole tag, including "</i>", is stored as the text, and i
								// then jumps past the four characters of the closing tag.
								entry[2] = content.substring(i, end + 4);
								if ((lastUsed + width) > maxWidth) {
									lastUsed = 0;
									line++;
								}
								entry[0] = new Integer(line);
								entry[3] = new Integer(lastUsed);
								entries.addElement(entry);
								lastUsed += width;
								i = end + 4;
								curWidth = 0;
								continue;
							}
						}
					}
				} else if (content.charAt(i + 1) == 'c') {
					// Reads the hex colour up to '>', so "<cff0000>" gives 0xff0000. A {x} or {d}
					// directly after '>' is consumed and remembered for the closing entry.
					int index = i + 2;
					String code = "";
					while ((content.charAt(index)) != '>') {
						code = "" + code + ((content.charAt(index)));
						index++;
					}
					if (curWidth > 0) {
						entry = new Object[7];
						entry[0] = new Integer(line);
						entry[1] = color;
						entry[2] = curString;
						entry[3] = new Integer(lastUsed);
						if (breakLine) {
							entry[4] = new Integer(1);
							breakLine = false;
						}
						lastUsed += curWidth;
						entries.addElement(entry);
					}
					if ("{x}".equals(content.substring(index + 1,
							index + 1 + 3))) {
						hasX = true;
						index += 3;
					} else if ("{d}".equals(content.substring(index + 1,
							index + 1 + 3))) {
						index += 3;
						hasD = true;
						hasX = false;
					} else {
						hasX = false;
						hasD = false;
					}
					// Text that is not hex makes parseInt throw NumberFormatException, which
					// leaves layoutText uncaught.
					color = new Integer(Integer.parseInt(code, 16));
					curWidth = 0;
					curString = "";
					i = index + 1;
					continue;
				} else if (content.charAt(i + 1) == '/') {
					// Skips any four-character closing tag such as "</c>" without checking its
					// name, emits the coloured run and clears the colour. hasX and hasD stay set
					// until the next opening tag.
					i += 4;
					if (curWidth > 0) {
						entry = new Object[7];
						entry[0] = new Integer(line);
						entry[1] = color;
						entry[2] = curString;
						entry[3] = new Integer(lastUsed);
						if (breakLine) {
							entry[4] = new Integer(1);
							breakLine = false;
						}
						if (hasX)
							entry[5] = new Integer(1);
						else if (hasD)
						    entry[5] = new Integer(2);
						lastUsed += curWidth;
						entries.addElement(entry);
						curWidth = 0;
						curString = "";
					}
					color = null;
					continue;
				}
			} else if (tempChar == '{') {
					if (content.charAt(i + 1) == 'u') {
						// Handled the same way as <c...>, except that '}' ends the code and
						// lineLabel marks the span as underlined.
						int index = i + 2;
						String code = "";
						while ((content.charAt(index)) != '}') {
							code = "" + code + ((content.charAt(index)));
							index++;
						}
						if (curWidth > 0) {
							entry = new Object[7];
							entry[0] = new Integer(line);
							entry[1] = color;
							entry[2] = curString;
							entry[3] = new Integer(lastUsed);
							if (breakLine) {
								entry[4] = new Integer(1);
								breakLine = false;
							}
							lastUsed += curWidth;
							entries.addElement(entry);
						}

						if ("{x}".equals(content.substring(index + 1,
								index + 1 + 3))) {
							hasX = true;
							index += 3;
						} else if ("{d}".equals(content.substring(index + 1,
								index + 1 + 3))) {
							index += 3;
							hasD = true;
							hasX = false;
						} else {
							hasX = false;
							hasD = false;
						}

						color = new Integer(Integer.parseInt(code, 16));
						curWidth = 0;
						curString = "";
						i = index + 1;
						lineLabel = "u";
						
						continue;
					} else if (content.charAt(i + 1) == '/') {
						// Closes a span such as "{/u}". The emitted run gets slot 6 from
						// lineLabel, so wrapLines rebuilds the {u...} form.
						i += 4;
						if (curWidth > 0) {
							entry = new Object[7];
							entry[0] = new Integer(line);
							entry[1] = color;
							entry[2] = curString;
							entry[3] = new Integer(lastUsed);
							if (breakLine) {
								entry[4] = new Integer(1);
								breakLine = false;
							}
							if (hasX)
								entry[5] = new Integer(1);
							else if (hasD)
							    entry[5] = new Integer(2);
							if(lineLabel!=null){
								entry[6] = lineLabel;
							}
							lastUsed += curWidth;
							entries.addElement(entry);
							curWidth = 0;
							curString = "";
						}
						color = null;
						continue;
					}
				}
			
				else if (tempChar == '|') {
					// A '|' only flags the next entry: below, it is measured but added to
					// curString only when it forces a wrap.
					breakLine = true;
				}

				tempChar = content.charAt(i);
				// Carriage returns are dropped entirely and take no width.
				if (tempChar == '\r') {
				} else if (tempChar == '\n') {
					// A newline always emits the current run, even when it is empty, so blank
					// lines still produce an entry for wrapLines.
					entry = new Object[] { new Integer(line), color, curString,
							new Integer(lastUsed), null, null, null };
					entries.addElement(entry);
					line++;
					lastUsed = 0;
					curString = "";
					curWidth = 0;
				} else {
					int width = f.charWidth(tempChar);
					if ((lastUsed + curWidth + width) > maxWidth) {
						entry = new Object[7];
						entry[0] = new Integer(line);
						entry[1] = color;
						entry[2] = curString;
						entry[3] = new Integer(lastUsed);
						if (breakLine) {
							entry[4] = new Integer(1);
							breakLine = false;
						}
						curString = "" + tempChar;
						entries.addElement(entry);
						line++;
						lastUsed = 0;
						curWidth = width;
					} else {
						if (tempChar != '\n' && tempChar != '|') {
							curString += tempChar;
							curWidth += width;
						}
					}
					// At the last character the pending run is emitted, because no later tag or
					// newline would flush it.
					if (tempChar == '\n' || i == (content.length() - 1)) {
						entry = new Object[7];
						entry[0] = new Integer(line);
						entry[1] = color;
						entry[2] = curString;
						entry[3] = new Integer(lastUsed);
						if (breakLine) {
							entry[4] = new Integer(1);
							breakLine = false;
						}
						entries.addElement(entry);
						line++;
						lastUsed = 0;
						curString = "";
						curWidth = 0;
					}
				}
				i++;
			}
			return entries;
		}

		public static String[] splitLines(String str) {
			// Splits on '\n' only, so a '\r' before it stays at the end of a piece.
			return split(str, '\n');
		}

		/**
		 * Empty pieces are kept: "a,,b" gives ["a", "", "b"], "a," gives ["a", ""], and "" gives
		 * [""].
		 */
		public static String[] split(String str, char ch) {
			int lastPos = 0;
			Vector result = new Vector();
			int i = 0;
			while (true) {
				if ((i = str.indexOf(ch, lastPos)) == -1) {
					result.addElement(str.substring(lastPos));
					break;
				}
				result.addElement(str.substring(lastPos, i));
				lastPos = i + 1;
			}
			String[] rows = new String[result.size()];
			result.copyInto(rows);
			return rows;
		}

		public static String[] wrapLines(String content, int maxWidth, Font f) {
			// With parseCmd false, image and number markup stays as raw text in slot 2, so every
			// entry can be turned back into a string.
			Vector entries = layoutText(content, maxWidth, f, false);
			Object[] entry;
			Vector lineV = new Vector();
			int line = 0;
			String buff = "";
			for (int i = 0, entryCount = entries.size(); i < entryCount; i++) {
				entry = (Object[]) entries.elementAt(i);
				int lineNo = ((Integer) entry[0]).intValue();
				String tempStr = "";
				// A colour of -1 marks an image and null marks plain text, and both are copied as
				// they are. This means the sprite held in an image's slot 5 is never cast to
				// Integer.
				if (entry[1] != null) {
					// toHexString drops leading zeros, so 0x00ff00 is written as "<cff00>" or
					// "{uff00}", which parses back to the same colour.
					int color = ((Integer) entry[1]).intValue();
					if (color != -1) {
						if (entry[6] != null) {
							tempStr = "{u"
									+ Integer.toHexString(color).toString()
									+ "}";
							tempStr = tempStr + entry[2];
							tempStr = tempStr + "{/u}";
						} else if (entry[5] != null) {
							tempStr = "<c" + Integer.toHexString(color).toString()
									+ (((Integer) entry[5]).intValue() == 2 ? ">{d}" : ">{x}");
							tempStr = tempStr + entry[2];
							tempStr = tempStr + "</c>";
						} else {
							tempStr = "<c"
									+ Integer.toHexString(color).toString() + ">";
							tempStr = tempStr + entry[2];
							tempStr = tempStr + "</c>";
						}
					} else {
						tempStr = (String) entry[2];
					}
				} else {
					tempStr = (String) entry[2];
				}
				// When the line number changes, the finished buffer is stored even if it is empty;
				// entries that share a line are concatenated in their original order.
				if (lineNo != line) {
					lineV.addElement(buff);
					buff = tempStr;
					line = lineNo;
				} else {
					buff = buff + tempStr;
				}
			}
			// A trailing empty buffer is dropped unless the result would otherwise be empty, so
			// empty content gives a single empty string.
			if (buff.length() > 0 || lineV.size() == 0) {
				lineV.addElement(buff);
			}
			String[] result = new String[lineV.size()];
			lineV.copyInto(result);
			return result;
		}
	}
