package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.DoMidlet;

@RunWith(MidletRunner.class)
public class ExitTest {
	/** The last entry stops the loop and ends the MIDlet; the runtime's hideNotify on the way out runs through with music on. */
	@Test
	public void exitEntryEndsTheMidlet() throws Exception {
		GameCanvas canvas = StartScreens.toMenu(StartScreens.FIRE);
		DoMidlet midlet = DoMidlet.instance;
		StartScreens.press(canvas, StartScreens.LEFT);
		StartScreens.press(canvas, StartScreens.FIRE);
		for (int i = 0; i < 100 && DoMidlet.instance != null; i++) {
			Thread.sleep(50);
		}
		assertNull(DoMidlet.instance);
		assertFalse(midlet.started);
		assertNull(GameCanvas.bgmPlayer);
		assertEquals(new Byte((byte) 102), MidletRunner.get(canvas, "state"));
	}
}
