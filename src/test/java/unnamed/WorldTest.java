package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules walking and the objects rest on, stepped frame by frame on map 403 (the loop paused):
 * collision, sliding along a wall, pickups, a switch's state kept per map, the role switch.
 */
@RunWith(MidletRunner.class)
public class WorldTest {
	private static Hero walk(GameCanvas canvas, int x, int y, int direction) throws Exception {
		Hero hero = canvas.player;
		hero.posX = x;
		hero.posY = y;
		hero.setDirection((byte) direction);
		hero.setAction((byte) 1);
		// a direction key is down
		MidletRunner.set(canvas, "heroActing", Boolean.TRUE);
		canvas.rebuildLists();
		return hero;
	}

	@Test
	public void pickupsHealOrPayAndTheObjectBehindStillBlocks() throws Exception {
		GameCanvas canvas = Arena.quiet();
		ItemInfo[] npcs = (ItemInfo[]) MidletRunner.get(canvas, "npcs");
		int crystals = canvas.inventory.crystals;
		// a dropped crystal lies in front of the hero and a closed door just behind it
		canvas.addSprite(new CharacterSprite(-100, npcs[18], 206, 324, 300));
		canvas.spawnEntity(50, 13, (byte) 1, 218, 324);
		Hero hero = walk(canvas, 200, 324, 3);
		Arena.frames(canvas, 2);
		assertEquals(crystals + 50, canvas.inventory.crystals);
		assertEquals("the door blocks in the same step", 200, hero.posX);
		assertEquals(2, Arena.queue(canvas).size());

		// a heal pickup (kind 8) gives 2 hp, up to maxHp
		hero.hp = hero.maxHp - 3;
		canvas.addSprite(new CharacterSprite(-101, npcs[10], 200, 312, 300));
		walk(canvas, 200, 324, 0);
		Arena.frames(canvas, 2);
		assertEquals(hero.maxHp - 1, hero.hp);

		// the soul orb a dying soldier sends out homes in on the hero and heals 1 hp
		hero.reset();
		hero.hp = 20;
		hero.regenTicks = 0;
		new Enemy(53, canvas.levelData[3], 240, 324).spawnAttackEffect(240, 324, (byte) 9, (byte) 8, (byte) 1, (byte) 0, hero);
		Sprite orb = (Sprite) Arena.queue(canvas).lastElement();
		for (int i = 0; i < 40 && !orb.expired; i++) {
			Arena.frames(canvas, 1);
		}
		assertTrue(orb.expired);
		assertEquals(21, hero.hp);
		assertEquals(0, hero.actionId);
	}

	@Test
	public void wallsEnemiesAndClosedDoorsBlockAndTheHeroSlidesRoundAWallEnd() throws Exception {
		GameCanvas canvas = Arena.quiet();
		// the left wall (column 0)
		Hero hero = walk(canvas, 18, 200, 2);
		Arena.frames(canvas, 4);
		assertEquals(18, hero.posX);
		// a soldier (blocksPlayer in enemy.tbd), kept still
		canvas.spawnEntity(51, 203, (byte) 0, 100, 186);
		Arena.entity(canvas, 51).marked = true;
		walk(canvas, 100, 200, 0);
		Arena.frames(canvas, 4);
		assertEquals(200, hero.posY);
		// a closed door, then the same door open
		canvas.spawnEntity(52, 13, (byte) 1, 200, 182);
		walk(canvas, 208, 200, 0);
		Arena.frames(canvas, 4);
		assertEquals(200, hero.posY);
		Arena.entity(canvas, 52).setAction((byte) 2);
		Arena.frames(canvas, 4);
		assertTrue(hero.posY < 200);

		// walking up into the end of the wall on row 8 (columns 0..8) the hero slides right,
		// where the tiles ahead are open, and goes on up
		walk(canvas, 136, 146, 0);
		Arena.frames(canvas, 4);
		assertEquals(144, hero.posX);
		assertTrue(hero.posY < 146);
	}

	@Test
	public void aSwitchTogglesOncePerStepAndItsStateIsKeptPerMap() throws Exception {
		GameCanvas canvas = Arena.quiet();
		canvas.spawnEntity(60, 14, (byte) 1, 100, 180);
		GameObject lever = Arena.entity(canvas, 60);
		Hero hero = walk(canvas, 100, 196, 0);
		Arena.frames(canvas, 6);
		assertEquals("toggled on and blocking", 1, lever.actionId);
		assertEquals(196, hero.posY);
		// back off and step on again: off
		walk(canvas, 100, 196, 1);
		Arena.frames(canvas, 2);
		walk(canvas, 100, 196, 0);
		Arena.frames(canvas, 6);
		assertEquals(0, lever.actionId);
		walk(canvas, 100, 196, 1);
		Arena.frames(canvas, 2);
		walk(canvas, 100, 196, 0);
		Arena.frames(canvas, 2);
		assertEquals(1, lever.actionId);

		// the same id spawned again: on, on map 403 only
		Arena.queue(canvas).removeElement(lever);
		canvas.spawnEntity(60, 14, (byte) 1, 100, 180);
		assertEquals(1, Arena.entity(canvas, 60).actionId);
		Registry.setVariable("MAP", new IntVariable(1));
		try {
			Arena.queue(canvas).removeElement(Arena.entity(canvas, 60));
			canvas.spawnEntity(60, 14, (byte) 1, 100, 180);
			assertEquals(0, Arena.entity(canvas, 60).actionId);
		} finally {
			Registry.setVariable("MAP", new IntVariable(403));
		}
	}

	@Test
	public void theRoleSwitchKeepsPositionAndHpAndPutsTheItemsInTheBag() throws Exception {
		GameCanvas canvas = Arena.quiet();
		Hero hero = canvas.player;
		hero.posX = 100;
		hero.posY = 200;
		hero.setDirection((byte) 3);
		hero.hp = 20;
		Equipment wristband = (Equipment) canvas.inventory.items.elementAt(0);
		canvas.inventory.select(wristband);
		hero.equip((byte) 0, wristband);
		int bag = canvas.inventory.items.size();

		canvas.switchHero(1);
		assertEquals(1, canvas.player.type);
		assertEquals(100, canvas.player.posX);
		assertEquals(200, canvas.player.posY);
		assertEquals(3, canvas.player.direction);
		assertEquals(20, canvas.player.hp);
		assertTrue(Arena.queue(canvas).contains(canvas.player));
		assertFalse(Arena.queue(canvas).contains(hero));
		assertEquals(bag + 1, canvas.inventory.items.size());
		assertEquals("the skills type 1 had learned", 4, canvas.player.learnedSkills.size());

		// hp above the new hero's maxHp stays at that maxHp
		canvas.player.hp = canvas.player.maxHp;
		canvas.switchHero(0);
		canvas.player.hp = 28;
		canvas.switchHero(2);
		assertEquals(canvas.levelData[2].hp, canvas.player.hp);
	}

	@Test
	public void aBeamOfHeroOneThatHitsAWallBurstsThere() throws Exception {
		GameCanvas canvas = Arena.quiet();
		canvas.switchHero(1);
		Hero hero = canvas.player;
		hero.posX = 40;
		hero.posY = 200;
		hero.setDirection((byte) 2);
		hero.spawnProjectile(hero, 39, 32, 165, (byte) 2, (byte) 12, false, false);
		Sprite beam = (Sprite) Arena.queue(canvas).lastElement();
		canvas.rebuildLists();
		for (int i = 0; i < 4 && !beam.hidden; i++) {
			Arena.frames(canvas, 1);
		}
		assertTrue("stopped at the wall", beam.hidden);
		// the burst (dead.n's animation 0) plays out before the beam goes
		Arena.frames(canvas, 4);
		assertFalse(beam.expired);
		Arena.frames(canvas, 20);
		assertTrue(beam.expired);
	}
}
