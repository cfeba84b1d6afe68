package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.DoMidlet;

/**
 * Scripts from src/test/resources/script/ queued with setText, as the game queues them, and run by
 * the game loop through the real canvas.
 */
@RunWith(MidletRunner.class)
public class ScriptTest {
	/** The running canvas with no script running; atPrompt: also wait for the music prompt. */
	private static GameCanvas canvas(boolean atPrompt) throws Exception {
		for (int i = 0; i < 100 && (DoMidlet.display == null || DoMidlet.display.getCurrent() == null); i++) {
			Thread.sleep(50);
		}
		GameCanvas canvas = DoMidlet.instance.canvas;
		if (atPrompt)
			MidletRunner.await(canvas, "state", new Byte((byte) 6));
		MidletRunner.await(canvas, "actionMode", new Byte((byte) 0));
		return canvas;
	}

	/** Presses a key, waits until the game has taken the press, then lets the key go. */
	private static void press(GameCanvas canvas, int key) throws Exception {
		canvas.keyPressed(key);
		for (int i = 0; i < 200 && InputUtil.hasPressed(); i++) {
			Thread.sleep(20);
		}
		canvas.keyReleased(key);
	}

	private static int var(String name) {
		return Registry.getVariable(name).getValue();
	}

	@Test
	public void aScriptSetsAndTestsVariablesCallsFunctionsWaitsForADialogAndBranchesOnAChoice() throws Exception {
		GameCanvas canvas = canvas(true);
		canvas.setText("test_flow.s");

		// The dialog is up and the script waits for it (run flag 2), past the calls before it.
		MidletRunner.await(canvas, "state", new Byte((byte) 50));
		MidletRunner.await(canvas, "actionMode", new Byte((byte) 2));
		assertEquals(3, var("count"));
		assertEquals(7, var("roll"));
		assertEquals("Quest title", MidletRunner.get(canvas, "questTitle"));
		assertEquals("text", MidletRunner.get(canvas, "questText"));
		assertEquals(Boolean.TRUE, MidletRunner.get(canvas, "hudHidden"));
		Thread.sleep(300);
		assertEquals(0, var("afterDialog"));

		// A key closes the dialog; the script goes on to the choice menu and waits again.
		press(canvas, Canvas.KEY_NUM5);
		MidletRunner.await(canvas, "state", new Byte((byte) 25));
		MidletRunner.await(canvas, "actionMode", new Byte((byte) 2));
		assertEquals(1, var("afterDialog"));
		assertEquals(0, var("picked"));

		// Down to the second entry and pick it: the script branches on the answer and ends.
		press(canvas, Canvas.KEY_NUM8);
		press(canvas, Canvas.KEY_NUM5);
		MidletRunner.await(canvas, "state", new Byte((byte) 25));
		assertEquals(1, var("answer"));
		assertEquals(200, var("picked"));

		// A choice with no entries shows and takes keys; down leaves nothing picked (-1).
		press(canvas, Canvas.KEY_NUM8);
		press(canvas, Canvas.KEY_NUM5);
		MidletRunner.await(canvas, "actionMode", new Byte((byte) 0));
		assertEquals(-1, var("none"));
	}

	@Test
	public void anUnknownFunctionCodeEndsTheScriptAndReleasesTheRunFlag() throws Exception {
		GameCanvas canvas = canvas(false);
		canvas.setText("test_error.s");
		for (int i = 0; i < 200 && var("beforeError") != 1; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, var("beforeError"));
		// The script stops at the bad call, and the game loop takes the flag back from 3 to 0.
		MidletRunner.await(canvas, "actionMode", new Byte((byte) 0));
		assertEquals(0, var("afterError"));
	}
}
