package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The story as a player goes through it, in one running game (the methods run in name order):
 * a new game from the main menu through the intro pages into start.s and map 1, talking to
 * X教授, his choice, and the story's end.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	private static GameCanvas canvas;

	private static void press(int key) throws Exception {
		StartScreens.press(canvas, key);
	}

	private static void awaitState(int state) throws Exception {
		MidletRunner.await(canvas, "state", new Byte((byte) state));
	}

	private static int var(String name) {
		return Registry.getVariable(name).getValue();
	}

	/** Closes dialogs and messages until the game is back in play with no script running. */
	private static void toPlay() throws Exception {
		for (int i = 0; i < 20 && !(((Byte) MidletRunner.get(canvas, "state")).byteValue() == 30
				&& ((Byte) MidletRunner.get(canvas, "actionMode")).byteValue() == 0); i++) {
			Thread.sleep(400);
			press(StartScreens.FIRE);
		}
		awaitState(30);
		MidletRunner.await(canvas, "actionMode", new Byte((byte) 0));
	}

	@Test
	public void a_newGameGoesThroughTheIntroPagesIntoStartSAndMap1() throws Exception {
		canvas = StartScreens.toMenu(StartScreens.SOFT_R);
		StartScreens.pick(canvas, 0);
		awaitState(5);
		// L completes a page's typing, then turns it; past the last page the game starts.
		for (int i = 0; i < 40 && ((Byte) MidletRunner.get(canvas, "state")).byteValue() == 5; i++) {
			Thread.sleep(300);
			press(StartScreens.SOFT_L);
		}
		// start.s: the caption, map 1 behind the stripes, X教授's first dialog with his portrait.
		awaitState(50);
		assertEquals(new Integer(1), MidletRunner.get(canvas, "mapId"));
		assertNotNull(canvas.map);
		assertEquals("X教授", MidletRunner.get(canvas, "dialogTitle"));
		assertNotNull(MidletRunner.get(canvas, "speakerHead"));
		assertEquals(120, canvas.player.posX);
		assertEquals("prof.s", canvas.getSpriteText(1));
		toPlay();
	}

	@Test
	public void b_talkingToXProfessorTurnsHimToTheHeroAndRunsHisScript() throws Exception {
		canvas.setEntityDirection(1, (byte) 0);
		// Up until the hero stands just below him, then fire.
		canvas.keyPressed(StartScreens.UP);
		for (int i = 0; i < 100 && canvas.player.posY > 132; i++) {
			Thread.sleep(20);
		}
		canvas.keyReleased(StartScreens.UP);
		Thread.sleep(200);
		press(StartScreens.FIRE);
		awaitState(50);
		assertEquals("X教授", MidletRunner.get(canvas, "dialogTitle"));
		MidletRunner.await(canvas, "actionMode", new Byte((byte) 2));
		GameObject professor = (GameObject) MidletRunner.get(canvas, "talkTarget");
		assertEquals(1, professor.id);
		assertEquals("facing down, to the hero", 1, professor.direction);
	}

	@Test
	public void c_theProfessorsChoiceBranchesTheScript() throws Exception {
		press(StartScreens.FIRE);
		awaitState(25);
		// The second answer: he only says to come back; the training has not begun.
		press(StartScreens.DOWN);
		press(StartScreens.FIRE);
		awaitState(50);
		assertEquals(1, var("answer"));
		toPlay();
		assertEquals(0, var("ST"));
		// Again, with the first answer: the training begins and its soldier is there.
		press(StartScreens.FIRE);
		awaitState(50);
		press(StartScreens.FIRE);
		awaitState(25);
		press(StartScreens.FIRE);
		awaitState(40);
		assertEquals(0, var("answer"));
		assertEquals(1, var("ST"));
		assertNotNull("the soldier", findEntity(5));
		// The camera pans to it (state 40), it walks in (100), then a second's wait (60).
		awaitState(60);
		assertEquals("walked in its whole 32 pixels, 2 a step", 416 - 32, findEntity(5).posY);
		toPlay();
	}

	@Test
	public void d_theBossFallingEndsTheStoryOnTheEndScreen() throws Exception {
		canvas.setText("story_boss.s");
		for (int i = 0; i < 100 && findEntity(9) == null; i++) {
			Thread.sleep(50);
		}
		MidletRunner.await(canvas, "actionMode", new Byte((byte) 0));
		Enemy boss = (Enemy) findEntity(9);
		boss.receiveDamage(1000, (byte) 0);
		// end.s: the boss's last words, then the end screen (state 127) with its text typed out.
		awaitState(50);
		assertEquals("剑齿虎", MidletRunner.get(canvas, "dialogTitle"));
		press(StartScreens.FIRE);
		awaitState(127);
		assertNotNull(MidletRunner.get(canvas, "background"));
		assertEquals(4, var("ST"));
		Thread.sleep(800);
		TextBox text = (TextBox) MidletRunner.get(canvas, "activeTextBox");
		assertTrue("typed out by the game's ticks", text.playing && ((Integer) MidletRunner.get(text, "shown")).intValue() > 0);
		press(StartScreens.SOFT_L);
		assertTrue(!text.playing);
		// R leaves it for play, with the closing message.
		press(StartScreens.SOFT_R);
		awaitState(70);
		assertEquals(30, ((Byte) MidletRunner.get(canvas, "prevState")).byteValue());
	}

	private static GameObject findEntity(int id) throws Exception {
		java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("findEntity", new Class[] { int.class });
		m.setAccessible(true);
		return (GameObject) m.invoke(canvas, new Object[] { new Integer(id) });
	}
}
