/*
 * Records drawing calls on a CommandRecorder and checks its getters and the untouched bitmap
 * before replay. It then replays onto the canvas and reads the pixels back.
 */
package javax.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.net.MidpRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommandRecorderTest {
	@Test
	public void replayDrawsWhatWasRecorded() {
		Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		GameCanvas target = new GameCanvas(bmp);
		CommandRecorder rec = new CommandRecorder(target);
		Font font = Font.getFont(0, 1, 14);

		rec.setFont(font);
		rec.translate(2, 2);
		rec.setColor(0x00FF00);
		rec.clipRect(0, 0, 5, 5);
		rec.fillRect(0, 0, 10, 10);
		// The getters answer for the recorded state before anything is replayed.
		assertSame(font, rec.getFont());
		assertEquals(2, rec.getTranslateX());
		// Still white, because recording alone draws nothing.
		assertEquals(Color.WHITE, bmp.getPixel(3, 3));

		// The translate of 2 plus the 5 by 5 clip limit the 10 by 10 fill to x and y 2 to 6. So
		// (2,2) and (6,6) turn green while (7,6) and (1,2) stay white.
		rec.replay(target);
		assertEquals(Color.GREEN, bmp.getPixel(2, 2));
		assertEquals(Color.GREEN, bmp.getPixel(6, 6));
		assertEquals(Color.WHITE, bmp.getPixel(7, 6));
		assertEquals(Color.WHITE, bmp.getPixel(1, 2));
		assertSame(font, target.getFont());
	}
}
