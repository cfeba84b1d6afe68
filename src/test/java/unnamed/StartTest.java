package unnamed;

import static org.junit.Assert.assertSame;


import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.DoMidlet;

@RunWith(MidletRunner.class)
public class StartTest {
	@Test
	public void startShowsTheCanvasAndRunsTheLogos() throws Exception {
		for (int i = 0; i < 100 && (DoMidlet.display == null || DoMidlet.display.getCurrent() == null); i++) {
			Thread.sleep(50);
		}
		GameCanvas canvas = DoMidlet.instance.canvas;
		assertSame(canvas, DoMidlet.display.getCurrent());
		MidletRunner.await(canvas, "logoStep", new Integer(1));
		MidletRunner.await(canvas, "state", new Byte((byte) 6));
	}
}
