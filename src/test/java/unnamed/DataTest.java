/*
 * Checks that a new game fills the hero, enemy, item and skill data from the tables, and that
 * equipping, drops, a skill's range check and every hero model behave as that data needs. All
 * tests share one canvas made by newGame, which waits for the MIDlet's canvas and calls its
 * private initGame only once. Later tests reuse it, so spawned entities and queued actions from
 * earlier tests may still be there. Private canvas methods are reached through reflection with
 * call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.DoMidlet;

/**
 * The tables (/npc.tbd, /enemy.tbd, /item.tbd, /skill.tbd) loaded as a new game loads them, and the
 * models and rules the data has to meet. Values are those of the data (README, "Game data").
 */
@RunWith(MidletRunner.class)
public class DataTest {
	/**
	 * Shared by all tests of the class; null until the first newGame call.
	 */
	static GameCanvas canvas;

	/**
	 * Synchronized so two callers cannot both run initGame; it waits up to 100 × 50 ms (about 5 s)
	 * for DoMidlet's canvas, and only the first call starts the game.
	 */
	static synchronized GameCanvas newGame() throws Exception {
		if (canvas == null) {
			for (int i = 0; i < 100 && (DoMidlet.instance == null || DoMidlet.instance.canvas == null); i++) {
				Thread.sleep(50);
			}
			// If the wait runs out while DoMidlet.instance is still null, this line throws
			// NullPointerException.
			canvas = DoMidlet.instance.canvas;
			call(canvas, "initGame", new Class[0], new Object[0]);
		}
		return canvas;
	}

	/**
	 * Looks the method up on GameCanvas itself, so only methods declared there are found;
	 * exceptions the method throws arrive wrapped in InvocationTargetException.
	 */
	static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target, args);
	}

	@Test
	public void newGameBuildsHeroZeroFromTheTables() throws Exception {
		GameCanvas c = newGame();
		Hero hero = c.player;
		assertEquals(0, hero.type);
		assertEquals(200, hero.sortId);
		assertSame(c.levelData[0], hero.unitDef);
		assertEquals(30, hero.maxHp);
		assertEquals(30, hero.hp);
		assertEquals(2, hero.defense);
		assertEquals(1, hero.rangedDefense);
		assertEquals(6, hero.meleeDamage);
		assertEquals(20, hero.stunDuration);
		assertEquals(10, hero.bonusChance);
		assertEquals(3, hero.bonusDamage);
		// the twelve skills, four per hero type (id = type * 4 + slot)
		assertEquals(12, hero.skills.length);
		assertEquals("\u77ac\u79fb", hero.skills[3].name);
		assertEquals(10, hero.skills[3].cooldown);
		assertEquals(12, hero.skills[3].power);
		assertEquals(10, hero.skills[7].power);
		assertEquals(8, hero.skills[7].duration);
		assertEquals(1, hero.skills[10].targetMode);
		// Learning skill 3 on a fresh hero puts it in slot 0: its table cooldown of 10 becomes
		// skillCooldownMax 100 (10 × 10 updates), and its icon holds 26 × 26 pixels.
		Hero other = new Hero((byte) 0, c.levelData[0]);
		other.learnSkill(3);
		assertEquals(100, other.skillCooldownMax[0]);
		assertEquals(26 * 26, other.iconPixels[0].length);
		// the shop offers every item, and start.s is asked for
		assertEquals(8, ((Vector) MidletRunner.get(c, "shopItems")).size());
		Object script = MidletRunner.get(c, "currentScript");
		// Depending on how far the loop has run, start.s is either already taken up as
		// currentScript or still waiting in loadName.
		assertEquals("start.s", script != null ? script : MidletRunner.get(c, "loadName"));
	}

	@Test
	public void enemiesGetTheirTableValues() throws Exception {
		GameCanvas c = newGame();
		// Spawns id 901 of template 204; findEntity takes an int, so Integer.TYPE is needed for
		// the lookup to match.
		c.spawnEntity(901, 204, (byte) 1, 100, 100);
		Enemy boss = (Enemy) call(c, "findEntity", new Class[] { Integer.TYPE }, new Object[] { new Integer(901) });
		assertEquals(6, boss.kind);
		assertEquals("\u5251\u9f7f\u864e", boss.unitDef.name);
		assertEquals(60, boss.maxHp);
		assertEquals(2, boss.defense);
		assertEquals(85, boss.hitChance);
		assertEquals(2, boss.unitDef.ranges.length);
		assertEquals(60, boss.unitDef.ranges[1]);
		// Row 1 of the level stats gives melee 4 and row 0 gives 5; row 0 is loaded last so the
		// remaining checks see its values.
		boss.loadLevelStats(1);
		assertEquals(4, boss.meleeDamage);
		boss.loadLevelStats(0);
		assertEquals(5, boss.meleeDamage);
		assertEquals(100, boss.stunDuration);
		assertEquals(20, boss.bonusChance);
		// levelData index 4 is template 204 (sortId minus 200), the same boss as above.
		assertEquals(3, c.levelData[4].dropCounts[1]);
	}

	@Test
	public void itemsGetTheirTableValues() throws Exception {
		newGame();
		// itemTypes is static and filled by the table load, so newGame's return value is not
		// needed here.
		CardData[] items = GameCanvas.itemTypes;
		assertEquals(8, items.length);
		CardData mask = items[2];
		assertEquals(2, mask.itemId);
		assertEquals("\u706b\u7130\u9762\u5177", mask.name);
		assertEquals(0, mask.heroType);
		assertEquals(1, mask.slot);
		assertEquals(3, mask.category);
		assertEquals(3, mask.imageIndex);
		assertEquals(120, mask.price);
		assertEquals(4, mask.hpBonus);
		assertEquals(5, mask.blockChanceBonus);
		assertEquals(10, mask.counterChanceBonus);
		assertEquals(2, mask.counterDamageBonus);
		// the shop's level rule needs the byte read after category
		assertEquals(1, items[0].requiredLevel);
		assertEquals(3, items[3].requiredLevel);
	}

	@Test
	public void equippingRebuildsTheStatsFromTheBaseAndOneItem() throws Exception {
		GameCanvas c = newGame();
		Hero hero = new Hero((byte) 0, c.levelData[0]);
		hero.resetFromStage();
		hero.hp = 7;
		Equipment mask = new Equipment(GameCanvas.itemTypes[2]);
		// The category's model is loaded before equip. With the mask, hp stays at 7 while maxHp
		// goes from 30 to 34 (hpBonus 4), and blockChance 10 is a base of 5 plus the mask's 5.
		hero.loadSkillEffects(mask.info.category);
		hero.equip((byte) 1, mask);
		assertSame(mask, hero.equips[1]);
		assertEquals(7, hero.hp);
		assertEquals(34, hero.maxHp);
		assertEquals(3, hero.defense);
		assertEquals(2, hero.rangedDefense);
		assertEquals(10, hero.blockChance);
		assertEquals(10, hero.counterChance);
		assertEquals(2, hero.counterDamage);
		// another item: only it adds to the base, and chances stop at 100
		Equipment gloves = new Equipment(GameCanvas.itemTypes[0]);
		hero.loadSkillEffects(gloves.info.category);
		hero.equip((byte) 0, gloves);
		assertEquals(30, hero.maxHp);
		assertEquals(2, hero.defense);
		assertEquals(8, hero.meleeDamage);
		assertEquals(100, hero.hitChance);
		assertEquals(10, hero.lifestealChance);
		assertEquals(1, hero.lifestealAmount);
		// Clearing slot 0 rebuilds from the base alone, giving melee 6 and hit 95 again, so the
		// gloves added 2 melee and at least 5 hit before the cap of 100.
		hero.equip((byte) 0, null);
		assertEquals(6, hero.meleeDamage);
		assertEquals(95, hero.hitChance);
	}

	@Test
	public void anEnemysCrystalDropIsTemplate18() throws Exception {
		GameCanvas c = newGame();
		c.spawnEntity(902, 203, (byte) 0, 60, 80);
		Enemy soldier = (Enemy) call(c, "findEntity", new Class[] { Integer.TYPE }, new Object[] { new Integer(902) });
		// Counts first because the shared canvas may already hold queued actions; spawnItems then
		// queues one drop at the soldier's x of 60.
		int before = ((Vector) MidletRunner.get(c, "actionQueue")).size();
		c.spawnItems(soldier);
		Vector queue = (Vector) MidletRunner.get(c, "actionQueue");
		assertEquals(before + 1, queue.size());
		CharacterSprite drop = (CharacterSprite) queue.lastElement();
		assertEquals(9, drop.kind);
		assertEquals(18, drop.sortId);
		assertEquals(60, drop.posX);
	}

	@Test
	public void teleportStrikeHitsMarkedEnemiesInItsAttackFrame() throws Exception {
		GameCanvas c = newGame();
		Hero hero = new Hero((byte) 0, c.levelData[0]);
		Enemy target = new Enemy(903, c.levelData[3], 0, 0);
		target.marked = true;
		hero.setAction((byte) 13);
		boolean hit = false;
		// Whether the teleport strike (action 13) reaches the target depends on the current frame,
		// so every frame is loaded and a hit in any one of them passes.
		for (int i = 0; i < hero.frames.frameCount; i++) {
			hero.frameIndex = i;
			hero.loadFrame();
			hit |= hero.inSkillRange(target);
		}
		assertTrue(hit);
		target.marked = false;
		assertFalse(hero.inSkillRange(target));
	}

	@Test
	public void everyHeroModelHasTheAnimationsItsActionsUse() throws Exception {
		GameCanvas c = newGame();
		CardData[] items = GameCanvas.itemTypes;
		// each hero type's own model (category 0), then the model each item's category brings in
		for (int i = -3; i < items.length; i++) {
			byte type = i < 0 ? (byte) (i + 3) : items[i].heroType;
			Hero hero = new Hero(type, c.levelData[type]);
			hero.loadSkillEffects(i < 0 ? 0 : items[i].category);
			assertEquals(50, hero.animation.animations.length);
			// Each action from 0 to 13, in each of the four directions, has to leave boxes
			// non-null.
			for (byte action = 0; action <= 13; action++) {
				for (byte dir = 0; dir < 4; dir++) {
					hero.direction = dir;
					hero.setActionAndReset(action, true);
					assertNotNull(hero.boxes);
				}
			}
		}
	}
}
