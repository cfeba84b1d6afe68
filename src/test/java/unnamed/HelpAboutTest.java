package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class HelpAboutTest {
	/** Help (entry 2, state 1) and about (entry 4, state 2) open their text; fire leaves them open, R goes back to the menu. */
	@Test
	public void helpAndAboutOpenAndRCloses() throws Exception {
		GameCanvas canvas = StartScreens.toMenu(StartScreens.SOFT_R);
		int[] entries = { 2, 4 };
		for (int i = 0; i < entries.length; i++) {
			StartScreens.pick(canvas, entries[i]);
			MidletRunner.await(canvas, "state", new Byte((byte) (i + 1)));
			assertNotNull(MidletRunner.get(canvas, "caption2"));
			StartScreens.press(canvas, StartScreens.FIRE);
			assertEquals(new Byte((byte) (i + 1)), MidletRunner.get(canvas, "state"));
			StartScreens.press(canvas, StartScreens.SOFT_R);
			MidletRunner.await(canvas, "state", new Byte((byte) 10));
			assertNull(MidletRunner.get(canvas, "caption2"));
		}
	}
}
