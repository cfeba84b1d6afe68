/*
 * Drives the running game from the music prompt (state 6) to the main menu (state 10). The test
 * declines music with R and checks that the flag, the stored setting and the player are all
 * cleared. It then shows that arrow keys do nothing while the title animation plays, and that once
 * mainMenuReady is set, left and right step a ring of six entries. entry reads the private cursor
 * by reflection through MidletRunner.get.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class MainMenuTest {
	/**
	 * Goes through Number, so the check works whatever integer type mainMenuOption has.
	 */
	private static int entry(GameCanvas canvas) throws Exception {
		return ((Number) MidletRunner.get(canvas, "mainMenuOption")).intValue();
	}

	/** R at the prompt turns music off; the title plays start_0 then start_1's two actions; only then do left and right cycle six entries. */
	@Test
	public void titleAnimationThenSixEntriesCycle() throws Exception {
		GameCanvas canvas = StartScreens.canvas();
		MidletRunner.await(canvas, "state", new Byte((byte) 6));
		StartScreens.press(canvas, StartScreens.SOFT_R);
		MidletRunner.await(canvas, "state", new Byte((byte) 10));
		assertEquals(0, GameCanvas.musicFlag);
		assertEquals(0, StartScreens.storedMusic());
		assertNull(GameCanvas.bgmPlayer);

		assertEquals(new Byte((byte) 0), MidletRunner.get(canvas, "startAnimPhase"));
		assertFalse(canvas.mainMenuReady);
		StartScreens.press(canvas, StartScreens.RIGHT);
		// While mainMenuReady is false, RIGHT is ignored and the cursor stays at 0.
		assertEquals(0, entry(canvas));

		MidletRunner.await(canvas, "startAnimPhase", new Byte((byte) 1));
		MidletRunner.await(canvas, "sceneIndex", new Integer(1));
		MidletRunner.await(canvas, "mainMenuReady", Boolean.TRUE);
		StartScreens.press(canvas, StartScreens.LEFT);
		// LEFT from entry 0 wraps to the last entry, 5. The six RIGHT presses below then trace
		// 5→0, 0→1, …, 4→5.
		assertEquals(5, entry(canvas));
		for (int i = 0; i < 6; i++) {
			StartScreens.press(canvas, StartScreens.RIGHT);
			assertEquals(i, entry(canvas));
		}
		// Moving the cursor leaves sceneIndex at 1, so it does not restart the title animation.
		assertEquals(new Integer(1), MidletRunner.get(canvas, "sceneIndex"));
	}
}
