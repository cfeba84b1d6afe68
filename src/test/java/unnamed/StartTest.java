/*
 * Checks that starting the MIDlet makes the game canvas the current screen, loads a splash image
 * for each logo step 1 and 2, and then reaches the music prompt (state 6).
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;


import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.DoMidlet;

@RunWith(MidletRunner.class)
public class StartTest {
	@Test
	public void startShowsTheCanvasAndRunsTheLogos() throws Exception {
		// Polls at most 100 times, 50 ms apart, so it gives up after about five seconds.
		for (int i = 0; i < 100 && (DoMidlet.display == null || DoMidlet.display.getCurrent() == null); i++) {
			Thread.sleep(50);
		}
		GameCanvas canvas = DoMidlet.instance.canvas;
		assertSame(canvas, DoMidlet.display.getCurrent());
		// logo_0, logo_1 and logo_2 are each loaded in turn.
		assertNotNull(MidletRunner.get(canvas, "splashImage"));
		for (int step = 1; step <= 2; step++) {
			MidletRunner.await(canvas, "logoStep", new Integer(step));
			Thread.sleep(200);
			assertNotNull(MidletRunner.get(canvas, "splashImage"));
		}
		MidletRunner.await(canvas, "state", new Byte((byte) 6));
	}
}
