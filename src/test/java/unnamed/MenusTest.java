package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.DoMidlet;

/**
 * The pause menu, saving and loading, the shop and the MIDlet's pause, played with the keys. Each
 * test starts a new game from the main menu, presses through the opening story and then queues
 * the test scene /script/menus_scene.s (map 90: a switch, object 60, right of the hero and the
 * merchant, object 61, left of him; 90.s builds it again when a game saved there is loaded).
 */
@RunWith(MidletRunner.class)
public class MenusTest {
	static final int L = StartScreens.SOFT_L, R = StartScreens.SOFT_R, F = StartScreens.FIRE;

	static int state(GameCanvas c) throws Exception {
		return ((Number) MidletRunner.get(c, "state")).intValue();
	}

	static int num(GameCanvas c, String name) throws Exception {
		return ((Number) MidletRunner.get(c, name)).intValue();
	}

	static boolean flag(GameCanvas c, String name) throws Exception {
		return ((Boolean) MidletRunner.get(c, name)).booleanValue();
	}

	/** The shop's list. */
	static Vector shopItems(GameCanvas c) throws Exception {
		return (Vector) MidletRunner.get(c, "shopItems");
	}

	static void press(GameCanvas c, int code) throws Exception {
		StartScreens.press(c, code);
	}

	/** Waits until the game is in play (state 30) with no script running or queued, for a second on end. */
	static void awaitPlay(GameCanvas c, boolean pressThrough) throws Exception {
		int calm = 0;
		for (int i = 0; i < 600 && calm < 10; i++) {
			int s = state(c);
			if (s == 30 && c.getRunFlag() == 0 && MidletRunner.get(c, "currentScript") == null) {
				calm++;
			} else {
				calm = 0;
				// Dialogs, choices and messages of the opening story.
				if (pressThrough && (s == 50 || s == 25 || s == 70)) {
					press(c, F);
				}
			}
			Thread.sleep(100);
		}
		assertEquals("in play", 10, calm);
	}

	/** A new game from the main menu, then the test scene. */
	static GameCanvas toScene() throws Exception {
		GameCanvas c = StartScreens.canvas();
		// Out of a list or menu a test left open (R goes back).
		for (int i = 0; i < 3 && (state(c) == 13 || state(c) == 51 || state(c) == 81); i++) {
			press(c, R);
		}
		if (state(c) == 30) {
			// The pause menu's last entry: up from the first one wraps to it.
			press(c, L);
			press(c, StartScreens.UP);
			press(c, F);
		}
		if (state(c) < 10) {
			StartScreens.toMenu(F);
		}
		MidletRunner.await(c, "state", new Byte((byte) 10));
		MidletRunner.await(c, "mainMenuReady", Boolean.TRUE);
		StartScreens.pick(c, 0);
		MidletRunner.await(c, "state", new Byte((byte) 5));
		for (int i = 0; i < 40 && state(c) == 5; i++) {
			press(c, R);
			Thread.sleep(100);
		}
		awaitPlay(c, true);
		c.setText("menus_scene.s");
		for (int i = 0; i < 100 && Registry.getVariable("MAP").getValue() != 90; i++) {
			Thread.sleep(50);
		}
		awaitPlay(c, false);
		assertEquals(90, Registry.getVariable("MAP").getValue());
		return c;
	}

	/** The map's object with this id (as findEntity finds it). */
	static GameObject entity(GameCanvas c, int id) throws Exception {
		Vector queue = (Vector) MidletRunner.get(c, "actionQueue");
		for (int i = queue.size() - 1; i >= 0; i--) {
			GameObject o = (GameObject) queue.elementAt(i);
			if (o != null && o.id == id) {
				return o;
			}
		}
		return null;
	}

	/** Walks right (the key held) until the switch has turned to action. */
	static void walkIntoSwitch(GameCanvas c, int action) throws Exception {
		c.keyPressed(StartScreens.RIGHT);
		for (int i = 0; i < 100 && entity(c, 60).actionId != action; i++) {
			Thread.sleep(50);
		}
		c.keyReleased(StartScreens.RIGHT);
		Thread.sleep(200);
		assertEquals("switch", action, entity(c, 60).actionId);
	}

	/** Walks for half a second. */
	static void walk(GameCanvas c, int key) throws Exception {
		c.keyPressed(key);
		Thread.sleep(500);
		c.keyReleased(key);
		Thread.sleep(200);
	}

	/** The pause menu (L in play): back to play, save, load, music, main menu, in a ring. */
	@Test
	public void pauseMenuOffersItsEntries() throws Exception {
		GameCanvas c = toScene();
		press(c, L);
		assertEquals(81, state(c));
		assertEquals(0, num(c, "focusIndex"));
		// Entry 0 (and R) return to play.
		press(c, F);
		assertEquals(30, state(c));
		press(c, L);
		press(c, R);
		assertEquals(30, state(c));
		// Entry 3, music: its screen, then back to the pause menu.
		press(c, L);
		for (int i = 0; i < 3; i++) {
			press(c, StartScreens.DOWN);
		}
		assertEquals(3, num(c, "focusIndex"));
		press(c, F);
		assertEquals(3, state(c));
		press(c, R);
		assertEquals(81, state(c));
		assertEquals(0, GameCanvas.musicFlag);
		press(c, F);
		press(c, F);
		// The track starts before the menu comes back.
		MidletRunner.await(c, "state", new Byte((byte) 81));
		assertEquals(2, GameCanvas.musicFlag);
		// Down past the last entry wraps to the first; up from the first to the last, the main menu.
		press(c, StartScreens.DOWN);
		press(c, StartScreens.DOWN);
		assertEquals(0, num(c, "focusIndex"));
		press(c, StartScreens.UP);
		assertEquals(4, num(c, "focusIndex"));
		press(c, F);
		MidletRunner.await(c, "state", new Byte((byte) 10));
		assertNull(MidletRunner.get(c, "map"));
	}

	/**
	 * Save in the pause menu (slot "player"; the autosave, code 88, fills "Auto"), change the game,
	 * then load through the pause menu's list: hero place and hp, bag, crystals, shop, variables and
	 * the switch come back.
	 */
	@Test
	public void saveThenLoadRestoresTheGame() throws Exception {
		GameCanvas c = toScene();
		Hero hero = c.player;
		walkIntoSwitch(c, 1);
		hero.hp = 5;
		c.inventory.crystals = 300;
		c.inventory.addItem(new Equipment(GameCanvas.itemTypes[2]));
		int shop = shopItems(c).size();
		int x = hero.posX, y = hero.posY;
		c.setText("menus_autosave.s");
		awaitPlay(c, false);
		// As in a later run of the MIDlet, which has not read the slots' header yet: saving must
		// keep the Auto slot listed.
		MidletRunner.set(c, "slotHeroTypes", new byte[] { -1, -1 });

		press(c, L);
		press(c, StartScreens.DOWN);
		press(c, F);
		assertEquals(30, state(c));

		// Changed after the save: the switch back off, the hero's place, hp, bag, crystals, shop, a
		// variable.
		walk(c, StartScreens.LEFT);
		walkIntoSwitch(c, 0);
		walk(c, StartScreens.LEFT);
		assertTrue(hero.posX < x);
		hero.hp = 9;
		c.inventory.crystals = 0;
		c.inventory.removeItem(0);
		shopItems(c).removeElementAt(0);
		Registry.setVariable("menusMark", new IntVariable(8));

		press(c, L);
		press(c, StartScreens.DOWN);
		press(c, StartScreens.DOWN);
		press(c, F);
		assertEquals(13, state(c));
		byte[] codes = (byte[]) MidletRunner.get(c, "slotHeroTypes");
		assertEquals("Auto slot filled", hero.type, codes[0]);
		assertEquals("player slot filled", hero.type, codes[1]);
		for (int i = 0; i < 3 && ((Number) MidletRunner.get(c, "selectedSlot")).intValue() != 1; i++) {
			press(c, StartScreens.DOWN);
		}
		press(c, F);
		for (int i = 0; i < 100 && c.player == hero; i++) {
			Thread.sleep(50);
		}
		awaitPlay(c, false);

		assertNotSame(hero, c.player);
		assertEquals(x, c.player.posX);
		assertEquals(y, c.player.posY);
		assertEquals(5, c.player.hp);
		assertEquals(300, c.inventory.crystals);
		assertEquals(1, c.inventory.items.size());
		assertEquals(2, ((Equipment) c.inventory.items.elementAt(0)).info.itemId);
		assertEquals(shop, shopItems(c).size());
		assertEquals(7, Registry.getVariable("menusMark").getValue());
		assertEquals("switch as saved", 1, entity(c, 60).actionId);
	}

	/** The shop (code 58): the level, then the money; the bag (code 59): selling pays half. */
	@Test
	public void shopBuysWithLevelAndMoneyAndSellsForHalf() throws Exception {
		GameCanvas c = toScene();
		c.inventory.crystals = 50;
		int bag = c.inventory.items.size();
		// Talk to the merchant: shop.s asks, the first answer opens the shop.
		press(c, F);
		MidletRunner.await(c, "state", new Byte((byte) 25));
		press(c, F);
		MidletRunner.await(c, "state", new Byte((byte) 51));
		assertFalse(flag(c, "sellMode"));

		// An item above the level: no notice, nothing bought.
		Equipment locked = moveTo(c, true);
		press(c, F);
		assertFalse(flag(c, "hasNotice"));
		assertTrue(shopItems(c).contains(locked));

		// An item of the level, price 100, with 50 crystals: the notice comes, yes buys nothing.
		Equipment item = moveTo(c, false);
		assertEquals(100, item.info.price);
		press(c, F);
		assertTrue(flag(c, "hasNotice"));
		press(c, F);
		assertFalse(flag(c, "hasNotice"));
		assertEquals(50, c.inventory.crystals);
		assertTrue(shopItems(c).contains(item));
		assertEquals(bag, c.inventory.items.size());

		c.inventory.crystals = 150;
		press(c, F);
		press(c, F);
		assertEquals(50, c.inventory.crystals);
		assertFalse(shopItems(c).contains(item));
		assertTrue(c.inventory.items.contains(item));
		c.inventory.addItem(new Equipment(GameCanvas.itemTypes[item.info.itemId == 4 ? 6 : 4]));
		press(c, R);
		assertEquals(30, state(c));

		// Sell it: the second answer opens the bag.
		press(c, F);
		MidletRunner.await(c, "state", new Byte((byte) 25));
		press(c, StartScreens.DOWN);
		press(c, F);
		MidletRunner.await(c, "state", new Byte((byte) 51));
		assertTrue(flag(c, "sellMode"));
		while (c.inventory.items.elementAt(num(c, "listCursor")) != item) {
			press(c, StartScreens.RIGHT);
		}
		press(c, F);
		press(c, F);
		assertEquals(100, c.inventory.crystals);
		assertFalse(c.inventory.items.contains(item));
		assertTrue(shopItems(c).contains(item));

		// Selling near the cap: the crystals stop at 99999999, as every other gain does.
		c.inventory.crystals = 99999990;
		press(c, F);
		press(c, F);
		assertEquals(99999999, c.inventory.crystals);
		press(c, R);
		assertEquals(30, state(c));
	}

	/** Moves the shop's cursor right to the first item above (or within) the level. */
	private static Equipment moveTo(GameCanvas c, boolean aboveLevel) throws Exception {
		for (int i = 0; i < shopItems(c).size(); i++) {
			Equipment e = (Equipment) shopItems(c).elementAt(num(c, "listCursor"));
			if ((e.info.requiredLevel > c.level) == aboveLevel && (aboveLevel || e.info.price == 100)) {
				return e;
			}
			press(c, StartScreens.RIGHT);
		}
		throw new AssertionError("no such item in the shop");
	}

	/** Calls DoMidlet's pauseApp or startApp, as MicroEmulator does when its window is iconified or restored. */
	private static void midlet(String name) throws Exception {
		Method m = DoMidlet.class.getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		m.invoke(DoMidlet.instance, new Object[0]);
	}

	/** The runtime pauses the MIDlet (a call): the paused screen, no music; R resumes both. */
	@Test
	public void pausingTheMidletShowsThePausedScreenAndR_Resumes() throws Exception {
		GameCanvas c = toScene();
		assertTrue(GameCanvas.musicFlag != 0);
		assertNotNull(MidletRunner.get(c, "bgmPlayer"));
		midlet("pauseApp");
		assertEquals(102, state(c));
		assertNull(MidletRunner.get(c, "bgmPlayer"));
		midlet("startApp");
		press(c, F);
		assertEquals(102, state(c));
		press(c, R);
		// The track starts again, then play goes on.
		MidletRunner.await(c, "state", new Byte((byte) 30));
		assertNotNull(MidletRunner.get(c, "bgmPlayer"));
	}
}
