package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The jobs on the map (shared/JOBS.md 8, 10 to 14, 18), played on map 403 (the arena of /script/403.s)
 * with keys into the canvas as MicroEmulator sends them.
 */
@RunWith(MidletRunner.class)
public class PlayTest {
	static final int UP = StartScreens.UP, DOWN = StartScreens.DOWN, LEFT = StartScreens.LEFT,
			RIGHT = StartScreens.RIGHT, FIRE = StartScreens.FIRE, SOFT_R = StartScreens.SOFT_R, POUND = 35;

	static Object get(GameCanvas canvas, String name) throws Exception {
		return MidletRunner.get(canvas, name);
	}

	/** The soldier (1) and the gunner (2) leave the map (the game drops expired objects). */
	static void clearEnemies(GameCanvas canvas) throws Exception {
		Arena.entity(canvas, 1).expired = true;
		Arena.entity(canvas, 2).expired = true;
		Thread.sleep(300);
	}

	/** Turns the hero towards the target with a tap of the arrow key. */
	static void face(GameCanvas canvas, GameObject target) throws Exception {
		Hero hero = canvas.player;
		int dx = target.posX - hero.posX, dy = target.posY - hero.posY;
		StartScreens.press(canvas, Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN));
	}

	/** A pixel near the top of the first skill icon in the bottom bar painted at y 280. */
	static int iconPixel(GameCanvas canvas) {
		Image screen = Image.createImage(240, 320);
		canvas.paintBottomBar(screen.getGraphics(), 280);
		int[] pixel = new int[1];
		int pip = canvas.pipImage.getHeight();
		screen.getRGB(pixel, 0, 1, (240 - (pip << 2) - 6 >> 1) + 5 + 16, 292, 1, 1);
		return pixel[0];
	}

	/**
	 * The kill-count rule (GameCanvas.handleEvent): on map 403 while ST is 403, the falls of the recruits
	 * (template 208) that 403.s spawns are counted; the third runs 403fover.s, the second does not.
	 */
	@Test
	public void job7TheThirdRecruitsFallOnMap403RunsItsScriptTheSecondDoesNot() throws Exception {
		Registry.setVariable("ST", new IntVariable(403));
		try {
			GameCanvas canvas = Arena.enter();
			clearEnemies(canvas);
			for (int id = 11; id <= 13; id++) {
				Enemy recruit = (Enemy) Arena.entity(canvas, id);
				assertEquals(208, recruit.sortId);
				if (id == 13) {
					assertNull(get(canvas, "currentScript"));
					assertEquals("403.s", get(canvas, "loadName"));
				}
				recruit.receiveDamage(1000, (byte) 0);
			}
			MidletRunner.await(canvas, "loadName", "403fover.s");
			// its first line ends the count
			for (int i = 0; i < 100 && Registry.getVariable("ST").getValue() != 3; i++) {
				Thread.sleep(50);
			}
			assertEquals(3, Registry.getVariable("ST").getValue());
			// its notice and dialog closed, 暴风女 has joined
			for (int i = 0; i < 40 && canvas.getRunFlag() != 0; i++) {
				StartScreens.press(canvas, FIRE);
				Thread.sleep(300);
			}
			Arena.settle(canvas);
			assertEquals(2, canvas.player.type);
		} finally {
			Registry.setVariable("ST", new IntVariable(0));
		}
	}

	@Test
	public void job8ArrowsWalkTheHeroThatWallsStopAndTheCameraFollows() throws Exception {
		GameCanvas canvas = Arena.enter();
		clearEnemies(canvas);
		Hero hero = canvas.player;
		int x = hero.posX;
		canvas.keyPressed(RIGHT);
		Thread.sleep(400);
		assertEquals(3, hero.direction);
		assertEquals("walking", 1, hero.actionId);
		canvas.keyReleased(RIGHT);
		Thread.sleep(200);
		assertEquals(0, hero.actionId);
		assertTrue(hero.posX > x + 16);
		assertEquals(Math.max(0, Math.min(80, hero.posX - 120)), get(canvas, "viewX"));
		// down to the bottom wall (row 23, from y 368)
		Arena.hold(canvas, DOWN, 600);
		int y = hero.posY;
		assertTrue(y + hero.height < 368);
		Arena.hold(canvas, DOWN, 300);
		assertEquals(y, hero.posY);
	}

	@Test
	public void job10BlowsKillTheSoldierWhoseCrystalTheHeroPicksUp() throws Exception {
		GameCanvas canvas = Arena.enter();
		Arena.entity(canvas, 2).expired = true;
		Enemy soldier = (Enemy) Arena.entity(canvas, 1);
		boolean numbers = false, recoiled = false;
		for (int i = 0; i < 40 && soldier.hp > 0; i++) {
			face(canvas, soldier);
			canvas.keyPressed(FIRE);
			for (int t = 0; t < 12; t++) {
				Thread.sleep(50);
				numbers |= soldier.damageTimers[0] > 0 && soldier.damageValues[0] > 0;
				recoiled |= soldier.actionId == 2 || soldier.actionId == 4;
			}
			canvas.keyReleased(FIRE);
			canvas.player.hp = canvas.player.maxHp;
		}
		MidletRunner.await(soldier, "expired", Boolean.TRUE);
		assertTrue("damage numbers showed", numbers);
		assertTrue(recoiled);
		// its drop: a crystal where it fell
		GameObject crystal = null;
		Vector queue = Arena.queue(canvas);
		for (int i = 0; i < queue.size(); i++) {
			GameObject o = (GameObject) queue.elementAt(i);
			if (o.kind == 9 && o.sortId == 18) {
				crystal = o;
			}
		}
		assertNotNull(crystal);
		int crystals = canvas.inventory.crystals;
		for (int i = 0; i < 20 && queue.contains(crystal); i++) {
			face(canvas, crystal);
		}
		assertEquals(crystals + 50, canvas.inventory.crystals);
	}

	@Test
	public void job11EachHerosSkillsCostHpRestartTheirCooldownAndAct() throws Exception {
		GameCanvas canvas = Arena.enter();
		clearEnemies(canvas);
		int[] keys = { '1', '3', '7', '9' };
		for (int type = 0; type < 3; type++) {
			Hero hero = canvas.player;
			assertEquals(type, hero.type);
			for (int slot = 0; slot < 4; slot++) {
				hero.hp = hero.maxHp;
				hero.regenTicks = 0;
				StartScreens.press(canvas, keys[slot]);
				assertEquals(hero.maxHp - hero.skills[hero.getSkillIndex(slot)].energyCost, hero.hp);
				assertTrue(hero.skillCooldown[slot] < 5);
				if (type == 0 && slot == 0) {
					// the cooling icon shows faded until it has filled up again
					int cooling = iconPixel(canvas);
					hero.skillCooldown[0] = hero.skillCooldownMax[0];
					assertTrue(cooling != iconPixel(canvas));
				}
				if (slot == 3) {
					// the fourth skill of each: teleport chain, energy shield, homing shots
					if (type == 0) {
						assertTrue(hero.actionId >= 11);
					} else if (type == 1) {
						assertTrue(hero.isEnergyActive());
					} else {
						assertEquals(9, hero.actionId);
					}
				}
				Thread.sleep(1500);
				Arena.settle(canvas);
			}
			StartScreens.press(canvas, POUND);
		}
		// hero 1's volley (its second skill) fires beams
		StartScreens.press(canvas, POUND);
		StartScreens.press(canvas, '3');
		Thread.sleep(500);
		boolean beams = false;
		Vector queue = Arena.queue(canvas);
		for (int i = 0; i < queue.size(); i++) {
			beams |= queue.elementAt(i) instanceof Sprite && ((Sprite) queue.elementAt(i)).owner == canvas.player;
		}
		assertTrue(beams);
	}

	@Test
	public void job12EnemiesAttackAndShootTheBossShowsItsBarTheSwitchOpensTheGateForGood() throws Exception {
		GameCanvas canvas = Arena.enter();
		Hero hero = canvas.player;
		MidletRunner.await(canvas, "bossBarShown", Boolean.TRUE);
		assertEquals("\u5251\u9f7f\u864e", canvas.bossName);
		assertEquals(60, canvas.bossMaxHp);
		// the gunner, brought into view, fires three shots at a time; the soldier strikes (action 5)
		Enemy gunner = (Enemy) Arena.entity(canvas, 2);
		Enemy soldier = (Enemy) Arena.entity(canvas, 1);
		boolean fired = false, struck = false;
		for (int i = 0; i < 300 && (!fired || !struck); i++) {
			if (!fired) {
				// kept in range (100) while it wanders
				gunner.posX = 100;
				gunner.posY = 340;
			}
			Thread.sleep(50);
			struck |= soldier.actionId == 5;
			Vector queue = Arena.queue(canvas);
			int shots = 0;
			for (int k = 0; k < queue.size(); k++) {
				Object o = queue.elementAt(k);
				shots += o instanceof Sprite && ((Sprite) o).owner == gunner ? 1 : 0;
			}
			fired |= shots >= 3;
			hero.hp = hero.maxHp;
		}
		assertTrue(fired);
		assertTrue(struck);

		// up onto the switch: it toggles, its script sw2.s opens (or closes) the five doors
		clearEnemies(canvas);
		GameObject lever = Arena.entity(canvas, 4);
		int was = lever.actionId;
		for (int i = 0; i < 100 && lever.actionId == was; i++) {
			// (again if a last shot stopped the hero)
			if (hero.actionId == 0) {
				canvas.keyPressed(UP);
			}
			Thread.sleep(50);
		}
		canvas.keyReleased(UP);
		int now = lever.actionId;
		assertEquals(1 - was, now);
		GameObject door = Arena.entity(canvas, 5);
		for (int i = 0; i < 100 && door.actionId != 2 * now; i++) {
			Thread.sleep(50);
		}
		assertEquals(2 * now, door.actionId);
		// back on map 403 later: the switch and the doors as they were left
		Arena.enter();
		assertEquals(now, Arena.entity(canvas, 4).actionId);
		door = Arena.entity(canvas, 5);
		assertTrue(door.actionId == now || door.actionId == 2 * now);
	}

	@Test
	public void job13PoundChangesHeroAsRoleNumAllowsKeepingPlaceAndHp() throws Exception {
		GameCanvas canvas = Arena.enter();
		clearEnemies(canvas);
		canvas.player.hp = 17;
		for (int type = 1; type <= 3; type++) {
			StartScreens.press(canvas, POUND);
			assertEquals(type % 3, canvas.player.type);
			assertEquals(40, canvas.player.posX);
			assertEquals(340, canvas.player.posY);
			assertEquals(17, canvas.player.hp);
		}
		Registry.setVariable("roleNum", new IntVariable(1));
		StartScreens.press(canvas, POUND);
		assertEquals(0, canvas.player.type);
	}

	@Test
	public void job14TheCharacterMenuShowsHeroQuestAndSkillsAndEquipsFromTheBag() throws Exception {
		GameCanvas canvas = Arena.enter();
		Hero hero = canvas.player;
		StartScreens.press(canvas, SOFT_R);
		assertEquals(new Byte((byte) 80), get(canvas, "state"));
		assertEquals(Hero.heroNames[0], get(canvas, "panelTitle"));
		StartScreens.press(canvas, DOWN);
		assertEquals("\u7ade\u6280\u573a", get(canvas, "panelTitle"));
		StartScreens.press(canvas, DOWN);
		StartScreens.press(canvas, FIRE);
		assertEquals(hero.skills[0].name, get(canvas, "panelTitle"));
		StartScreens.press(canvas, DOWN);
		assertEquals(hero.skills[1].name, get(canvas, "panelTitle"));
		StartScreens.press(canvas, SOFT_R);
		StartScreens.press(canvas, DOWN);

		// equipment: slot 0 takes the fire wristband (item 0, hero 0) from the bag
		int bag = canvas.inventory.items.size();
		StartScreens.press(canvas, FIRE);
		StartScreens.press(canvas, FIRE);
		Vector offered = (Vector) get(canvas, "itemList");
		for (int i = 0; i < offered.size(); i++) {
			assertEquals(0, ((Equipment) offered.elementAt(i)).info.itemId);
		}
		StartScreens.press(canvas, FIRE);
		StartScreens.press(canvas, FIRE);
		assertEquals(0, hero.equips[0].info.itemId);
		assertEquals(6 + 2, hero.meleeDamage);
		assertEquals(bag - 1, canvas.inventory.items.size());
		// the worn item is drawn whole in its slot box
		Image screen = Image.createImage(240, 320);
		canvas.paintPanel(screen.getGraphics());
		Image item = ((Image[]) get(canvas, "itemImages"))[hero.equips[0].info.imageIndex];
		int[] drawn = new int[1], own = new int[1];
		screen.getRGB(drawn, 0, 1, 32 + 33 + 30, 58 + 94 + 16, 1, 1);
		item.getRGB(own, 0, 1, 30, 16, 1, 1);
		assertEquals(own[0], drawn[0]);
		StartScreens.press(canvas, SOFT_R);
		StartScreens.press(canvas, SOFT_R);
		assertEquals(new Byte((byte) 30), get(canvas, "state"));
	}

	@Test
	public void job18TheBorderWarnsAtTwoHpAndDeathEndsInGameOverThenTheMenu() throws Exception {
		GameCanvas canvas = Arena.enter();
		clearEnemies(canvas);
		Hero hero = canvas.player;
		int[] calm = new int[1], alarm = new int[1];
		Image screen = Image.createImage(240, 320);
		canvas.drawCurrentScreen(screen.getGraphics());
		screen.getRGB(calm, 0, 1, 2, 100, 1, 1);
		hero.regenTicks = 0;
		hero.hp = 2;
		canvas.drawCurrentScreen(screen.getGraphics());
		screen.getRGB(alarm, 0, 1, 2, 100, 1, 1);
		assertTrue(calm[0] != alarm[0]);
		// a last blow: the death animation, the stripes close on GAME OVER, R goes to the main menu
		hero.receiveDamage(5, (byte) 0);
		assertEquals(3, hero.actionId);
		MidletRunner.await(canvas, "state", new Byte((byte) 126));
		StartScreens.press(canvas, SOFT_R);
		MidletRunner.await(canvas, "state", new Byte((byte) 10));
	}
}
