package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class IntroTest {
	/**
	 * New game (menu entry 0) shows the first intro page (state 5) typing its text, several lines to
	 * the page; L completes the typing, the next L finishes the page and the second page follows.
	 */
	@Test
	public void introPagesTypeAndLFinishesAndTurnsThem() throws Exception {
		GameCanvas canvas = StartScreens.toMenu(StartScreens.SOFT_R);
		StartScreens.pick(canvas, 0);
		MidletRunner.await(canvas, "state", new Byte((byte) 5));
		TextBox page = (TextBox) MidletRunner.get(canvas, "activeTextBox");
		assertTrue(((Integer) MidletRunner.get(page, "rows")).intValue() > 1);
		Thread.sleep(600);
		assertTrue(page.playing);

		StartScreens.press(canvas, StartScreens.SOFT_L);
		assertFalse(page.playing);
		assertFalse(page.finished);
		StartScreens.press(canvas, StartScreens.SOFT_L);
		assertTrue(page.finished);
		for (int i = 0; i < 200 && MidletRunner.get(canvas, "activeTextBox") == page; i++) {
			Thread.sleep(50);
		}
		assertNotSame(page, MidletRunner.get(canvas, "activeTextBox"));
		assertEquals(new Integer(1), MidletRunner.get(canvas, "introPage"));
		assertEquals(new Byte((byte) 5), MidletRunner.get(canvas, "state"));
	}
}
