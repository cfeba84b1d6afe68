package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Load in the main menu on a phone with no saves: both slots are listed empty and picking one does nothing. */
@RunWith(MidletRunner.class)
public class EmptySlotTest {
	@Test
	public void anEmptySlotDoesNothing() throws Exception {
		GameCanvas c = StartScreens.toMenu(StartScreens.SOFT_R);
		StartScreens.pick(c, 1);
		assertEquals(13, MenusTest.state(c));
		byte[] codes = (byte[]) MidletRunner.get(c, "slotHeroTypes");
		assertEquals(-1, codes[0]);
		assertEquals(-1, codes[1]);
		for (int slot = 0; slot < 2; slot++) {
			StartScreens.press(c, StartScreens.FIRE);
			Thread.sleep(300);
			assertEquals(13, MenusTest.state(c));
			assertNull(MidletRunner.get(c, "currentScript"));
			assertNull(c.player);
			StartScreens.press(c, StartScreens.DOWN);
		}
		StartScreens.press(c, StartScreens.SOFT_R);
		assertEquals(10, MenusTest.state(c));
	}
}
