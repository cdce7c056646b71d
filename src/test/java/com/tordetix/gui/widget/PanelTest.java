/*
 * Checks that queueing an effect sprite that is still queued does not add it a second time. The
 * check runs across ten panel updates.
 */
package com.tordetix.gui.widget;

import static org.junit.Assert.assertEquals;

import com.tordetix.map.Sprite;
import com.tordetix.net.MidpRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class PanelTest {
    @Test
    public void effectStillQueuedIsNotQueuedAgain() {
        Panel panel = new Panel();
        Sprite effect = new Sprite(null, 0);
        effect.type = 1;
        effect.name = "miss";
        // A duration of 100 keeps the effect alive through the ten updates, so a count of 1 shows
        // the second queueEffect added nothing.
        effect.duration = 100;
        panel.queueEffect(effect);
        panel.queueEffect(effect);
        for (int i = 0; i < 10; i++) {
            panel.update();
        }
        assertEquals(1, panel.effects.size());
    }
}
