/*
 * Steps a ping-pong sprite through a one-step animation played with a limit of 2, and checks on
 * every tick that its frame index stays below the frame count.
 */
package com.tordetix.cache;

import static org.junit.Assert.assertTrue;

import com.tordetix.a.resource.Sprite;
import com.tordetix.a.resource.SpriteSheet;
import com.tordetix.net.MidpRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class AnimatedSpriteTest {
	@Test
	public void pingPongPlayWithALimitStaysInsideThePart() throws IOException {
		// A sheet with no cells and one part: a single step of 5 ticks, no images.
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		// Header: 0 cells, 1 part, 1 step lasting 5 ticks, 0 images.
		h.writeShort(0);
		h.writeByte(1);
		h.writeByte(1);
		h.writeInt(5);
		h.writeByte(0);
		AnimatedSprite sprite = new AnimatedSprite("s");
		sprite.setAnimation(new SpriteSheet(new Sprite[0], header.toByteArray()));
		sprite.setVisible(true);
		sprite.setPingPong(true);
		sprite.play(0, 0, 1, (reason, serial, data) -> { }, null, 2);
		for (int i = 0; i < 10; i++) {
			sprite.advance();
			// Ten ticks cover both the step's 5-tick length and the ping-pong turn, so the bound
			// is checked across the reversal.
			assertTrue(sprite.frame < sprite.getFrameCount());
		}
	}
}
