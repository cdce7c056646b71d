/*
 * Checks how TextLayout handles inline markup. It covers <c...>...</c> and {u...}...{/u} colour
 * spans, the {x} and {d} markers, newlines inside a span when wrapping, and {#name,...} image
 * commands. layoutText returns a Vector of Object[] entries, and the tests read slots 1, 2 and 5.
 * A 1000 pixel width keeps plain text from wrapping, so only markup splits entries.
 */
package com.tordetix.util;

import static galvafen.sprite.GameTestSupport.square;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tordetix.a.resource.Sprite;
import com.tordetix.net.MidpRunner;
import com.tordetix.script.ScriptInterpreter2;

import java.util.Vector;

import javax.game.ui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayoutTest {
	private static final Font FONT = Font.getFont(0, 0, 12);

	/** Slot 5 of each laid-out entry: 1 for {x}, 2 for {d}. */
	private static Object[] flags(String content) {
		Vector entries = TextLayout.layoutText(content, 1000, FONT, true);
		Object[] flags = new Object[entries.size()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = ((Object[]) entries.elementAt(i))[5];
		}
		return flags;
	}

	@Test
	public void spanMarkersHoldForTheirOwnSpanOnly() {
		// The {d} in the first span sets 2 on that span's entry only; the second span has no
		// marker, so its slot 5 stays null.
		assertArrayEquals(new Object[] {2, null}, flags("<cff0000>{d}ab</c><c00ff00>cd</c>"));
		assertArrayEquals(new Object[] {1, 2}, flags("<cff0000>{x}ab</c><c00ff00>{d}cd</c>"));
		assertArrayEquals(new Object[] {2, null}, flags("{uff0000}{d}ab{/u}{u00ff00}cd{/u}"));
	}

	@Test
	public void wrapLinesKeepsMarkersAndNewlinesInColouredSpans() {
		assertArrayEquals(new String[] {"<cff0000>{d}ab</c>"}, TextLayout.wrapLines("<cff0000>{d}ab</c>", 1000, FONT));
		// The newline splits the span into two lines, and each line is wrapped again in the same
		// colour tag so both keep the colour.
		assertArrayEquals(new String[] {"<cff0000>a</c>", "<cff0000>b</c>"},
				TextLayout.wrapLines("<cff0000>a\nb</c>", 1000, FONT));
	}

	@Test
	public void imageCommandWithThreeFieldsKeepsTheTextBeforeIt() throws Exception {
		// Registers the image under "icon" so the {#icon,0,x} command can find it.
		ScriptInterpreter2.putObject("icon", new Sprite(square()));
		Vector entries = TextLayout.layoutText("ab{#icon,0,x}", 1000, FONT, true);
		assertEquals(2, entries.size());
		Object[] text = (Object[]) entries.elementAt(0);
		// The text before the command becomes its own entry with slot 1 null and slot 2 "ab",
		// while the image entry has -1 in slot 1.
		assertNull(text[1]);
		assertEquals("ab", text[2]);
		assertEquals(-1, ((Object[]) entries.elementAt(1))[1]);
	}
}
