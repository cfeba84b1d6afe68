package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The fighting rules with the game's data, every chance set to 0 or 100 so the rolls are fixed:
 * Enemy.attack (an enemy hits the hero), Hero.attackTarget (the hero hits), Sprite.attack (a shot
 * hits), and the skills' cost, cooldown and energy shield.
 */
@RunWith(MidletRunner.class)
public class CombatTest {
	/** An enemy of template sortId out of the world, at its first attack, that never misses or rolls. */
	static Enemy enemy(GameCanvas canvas, int sortId) {
		Enemy enemy = new Enemy(70, canvas.levelData[sortId - 200], 100, 200);
		enemy.loadLevelStats(0);
		enemy.hitChance = 100;
		enemy.blockChance = enemy.bonusChance = enemy.lifestealChance = enemy.stunChance = enemy.counterChance = 0;
		return enemy;
	}

	/** The hero of the given type, out of the world, that never blocks or rolls. */
	static Hero hero(GameCanvas canvas, int type) {
		Hero hero = new Hero((byte) type, canvas.levelData[type]);
		hero.resetFromStage();
		hero.blockChance = hero.bonusChance = hero.lifestealChance = hero.stunChance = hero.counterChance = 0;
		return hero;
	}

	@Test
	public void anEnemyHitsForItsDamageLessDefenceAtLeastOneUnlessBlockedAndACounterHurtsIt() throws Exception {
		GameCanvas canvas = Arena.quiet();
		Hero hero = hero(canvas, 0);
		Enemy boss = enemy(canvas, 204);
		// 5 against defence 2; the hit knocks the hero into action 2 and makes it invulnerable
		boss.attack(hero);
		assertEquals(30 - 3, hero.hp);
		assertEquals(2, hero.actionId);
		assertEquals(10, hero.invulnTicks);
		// the bonus-hit roll adds 2 (3 + 2), no more than the attack's own damage (5)
		hero.reset();
		boss.bonusChance = 100;
		boss.attack(hero);
		assertEquals(27 - 5, hero.hp);
		assertEquals(3, boss.statusTimers[1]);
		boss.bonusChance = 0;
		// a defence above the damage still loses 1
		hero.defense = 10;
		boss.attack(hero);
		assertEquals(21, hero.hp);
		// the hero's block roll, or the enemy's miss roll, cancels the hit
		hero.blockChance = 100;
		boss.attack(hero);
		hero.blockChance = 0;
		boss.hitChance = 0;
		boss.attack(hero);
		assertEquals(21, hero.hp);
		assertEquals(3, boss.statusTimers[0]);
		// the hero's counter roll hurts the enemy by the hero's counter damage
		boss.hitChance = 100;
		hero.counterChance = 100;
		hero.counterDamage = 4;
		boss.attack(hero);
		assertEquals(60 - 4, boss.hp);
		assertEquals(3, hero.statusTimers[2]);
		// the poison roll stuns the hero for the attack's ticks instead of knocking it back
		hero.reset();
		hero.counterChance = 0;
		boss.stunChance = 100;
		boss.attack(hero);
		assertEquals(4, hero.actionId);
		assertEquals(canvas.levelData[4].stunDurations[0], hero.channelTicks);
	}

	@Test
	public void theHerosBlowsAndSkillsHitForPowerLessDefenceAndCanStun() throws Exception {
		GameCanvas canvas = Arena.quiet();
		Hero hero = hero(canvas, 0);
		Enemy soldier = enemy(canvas, 203);
		// a combo blow: melee 6 against defence 1, the soldier recoils (action 2)
		hero.setAction((byte) 5);
		hero.attackTarget(soldier);
		assertEquals(20 - 5, soldier.hp);
		assertEquals(2, soldier.actionId);
		// the bonus roll adds 3 but never past the melee damage; the poison roll stuns
		hero.bonusChance = 100;
		hero.stunChance = 100;
		soldier.reset();
		hero.attackTarget(soldier);
		assertEquals(15 - 6, soldier.hp);
		assertEquals(4, soldier.actionId);
		assertEquals(hero.stunDuration, soldier.channelTicks);
		// a blow against a defence above the melee damage does nothing
		hero.bonusChance = hero.stunChance = 0;
		soldier.defense = 9;
		soldier.reset();
		hero.attackTarget(soldier);
		assertEquals(9, soldier.hp);
		// the round strike (skill 0, action 8): power 10 less defence, stuns for 2 x 10 ticks
		soldier.defense = 1;
		hero.learnSkill(0);
		hero.useSkill(0);
		assertEquals(8, hero.actionId);
		hero.attackTarget(soldier);
		assertEquals(0, soldier.hp);
		assertEquals(20, soldier.channelTicks);
		// the target's counter roll hurts the hero by the target's counter damage
		Enemy boss = enemy(canvas, 204);
		boss.counterChance = 100;
		int hp = hero.hp;
		hero.attackTarget(boss);
		assertEquals(hp - boss.counterDamage, hero.hp);
	}

	/** A shot of owner appears on target and the world takes one step (the game's tryHitEnemies). */
	static void shoot(GameCanvas canvas, Enemy owner, int shot, Enemy target) throws Exception {
		target.reset();
		target.invulnTicks = 0;
		owner.spawnProjectile(owner, shot, target.posX + 8, target.posY - 10, (byte) 1, (byte) 1, false, false);
		canvas.rebuildLists();
		Arena.call(canvas, "updateWorld");
	}

	@Test
	public void aShotHitsForDamageLessDefenceUnlessBlockedAndTheHeroCountersTheShooter() throws Exception {
		GameCanvas canvas = Arena.quiet();
		Hero hero = canvas.player;
		hero.posX = 100;
		hero.posY = 200;
		hero.blockChance = hero.bonusChance = hero.lifestealChance = hero.stunChance = hero.counterChance = 0;
		Enemy gunner = enemy(canvas, 206);
		// the gunner's shot: damage 3 against defence 2
		shoot(canvas, gunner, 41, hero);
		assertEquals(29, hero.hp);
		assertEquals(2, hero.actionId);
		assertTrue(hero.invulnTicks > 0);
		// blocked by the hero's roll
		hero.blockChance = 100;
		shoot(canvas, gunner, 41, hero);
		assertEquals(29, hero.hp);
		assertEquals(3, hero.statusTimers[0]);
		// the hero's counter roll hurts the gunner
		hero.blockChance = 0;
		hero.counterChance = 100;
		hero.counterDamage = 2;
		shoot(canvas, gunner, 41, hero);
		assertEquals(28, hero.hp);
		assertEquals(16 - 2, gunner.hp);

		// a beam of hero 1 hurts an enemy with the hero's hit effect
		canvas.switchHero(1);
		Hero beamer = canvas.player;
		beamer.blockChance = beamer.bonusChance = beamer.lifestealChance = beamer.stunChance = beamer.counterChance = beamer.curseChance = 0;
		Enemy soldier = enemy(canvas, 203);
		soldier.posX = 150;
		canvas.addSprite(soldier);
		shoot(canvas, canvas.player, 37, soldier);
		assertEquals(20 - (canvas.player.meleeDamage - 1), soldier.hp);
		assertEquals(1, soldier.effectType);
	}

	@Test
	public void skillsCostHpRestartTheirCooldownAndTheShieldTakesMeleeHits() throws Exception {
		GameCanvas canvas = Arena.quiet();
		Hero hero = hero(canvas, 1);
		for (int i = 4; i < 8; i++) {
			hero.learnSkill(i);
		}
		assertEquals(hero.skillCooldownMax[1], hero.skillCooldown[1]);
		// the volley (slot 1) costs 3 hp and starts its cooldown of 4 x 10 updates
		hero.useSkill(1);
		assertEquals(26 - 3, hero.hp);
		assertEquals(7, hero.actionId);
		assertEquals(0, hero.skillCooldown[1]);
		for (int i = 0; i < 5; i++) {
			hero.update();
		}
		assertEquals(5, hero.skillCooldown[1]);
		// with hp at the cost or below (but above 2) a skill is refused
		hero.reset();
		hero.hp = 3;
		hero.useSkill(3);
		assertEquals(3, hero.hp);
		assertFalse(hero.isEnergyActive());
		// at 2 hp or less it is free
		hero.hp = 2;
		hero.useSkill(3);
		assertEquals(2, hero.hp);
		// the energy shield (skill 7): 10 energy for 8 x 10 updates takes melee damage first
		assertTrue(hero.isEnergyActive());
		assertEquals(10, hero.energyLeft);
		hero.hp = 20;
		Enemy boss = enemy(canvas, 204);
		boss.attack(hero);
		assertEquals(20, hero.hp);
		assertEquals(10 - (5 - hero.defense), hero.energyLeft);
		hero.energyLeft = 1;
		boss.attack(hero);
		assertEquals(20 - (5 - hero.defense - 1), hero.hp);
		assertFalse(hero.isEnergyActive());

		// a skill a script made the hero use (code 57) was free; the next one costs again
		canvas.castHeroSkill(0);
		int hp = canvas.player.hp;
		canvas.player.reset();
		canvas.player.useSkill(1);
		assertEquals(hp - canvas.player.skills[1].energyCost, canvas.player.hp);
		// a free (scripted) use of a slot the hero has not learned does nothing
		Hero fresh = hero(canvas, 0);
		fresh.unlimitedEnergy = true;
		fresh.useSkill(1);
		assertEquals(0, fresh.actionId);
	}
}
