/*
 * Implements a player-controlled fighter, one of three types (0, 1, 2), on top of the Enemy unit,
 * adding combo attacks, learned skills with cooldowns, timed skill effects and projectile
 * spawning. The constructor fixes the combo length per type, loads the skill table and images,
 * applies the stage data and shows the first idle frame. Each game tick update() counts down
 * timers, calls updateState() to end or chain actions, and then spawns projectiles on set frames
 * of the current action. canUseSkill() must run before a skill's effect, because it sets
 * currentSkill, which useSkill(), attackTarget() and update() all read. save() and load() write
 * and read the same field sequence, so they must be changed together.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Enemy, so hp, actionId, frameIndex, the damage-number arrays and the roll methods come
 * from the base class. resetFromStage and clearTimers call the inherited versions first and then
 * set the hero-only values.
 */
public class Hero extends Enemy {
    /**
     * Three entries, the same number as the hero types handled by the switches in this class.
     */
    public static final String[] heroNames = {"\u84dd\u9b54\u4eba\uff08Nightcrawler\uff09",
            "\u956d\u5c04\u773c\uff08Cyclops\uff09", "\u66b4\u98ce\u5973\uff08Storm\uff09"};
    /**
     * Holds one entry per position in heroNames, in the same order.
     */
    public static final String[] heroDescriptions = {"\u8654\u8bda\u7684\u6559\u5f92\uff0c\u8eab\u4e0a\u90fd\u662f\u5929\u4f7f\u9001\u4ed6\u7684\u4eba\u7c7b\u7f6a\u884d\u7684\u6587\u8eab\u56fe\u817e\u3002\u4ed6\u53ef\u4ee5\u77ac\u95f4\u79fb\u52a8\uff0c\u5177\u6709\u91ce\u517d\u672c\u80fd\uff08\u7c7b\u4f3c\u4e8e\u8759\u8760\uff09\uff0c\u800c\u4e14\u5185\u5fc3\u9187\u548c\u5584\u826f\u3002",
            "\u62e5\u6709\u901a\u8fc7\u5438\u6536\u592a\u9633\u80fd\u4ece\u773c\u4e2d\u653e\u5c04\u51fa\u9ad8\u80fd\u5c04\u7ebf\uff08\u5e94\u8be5\u662f\u7ea2\u5916\u4e00\u7c7b\u7684\u5c04\u7ebf\uff09\u7684\u80fd\u529b\uff0c\u5c04\u7ebf\u548c\u6fc0\u5149\u65e0\u5173\u3002",
            "\u53ef\u4ee5\u64cd\u7eb5\u5929\u6c14\uff0c\u53ec\u5524\u51b0\u96ea\u548c\u66b4\u98ce\u548c\u96f7\u7535\uff0c\u53ef\u4ee5\u817e\u7a7a\u3002"};
    /**
     * Chooses combo length, skill actions, animation indices and projectiles in every per-type
     * switch. Values other than 0 to 2 match no case, so comboLength stays 0.
     */
    public byte type;
    /**
     * Actions 5 up to 4 + comboLength are the basic combo attacks. For type 0 (length 3) these are
     * actions 5, 6 and 7. Type 2 (length 1) has only action 5.
     */
    public byte comboLength;
    /**
     * Drops by one per update until it reaches zero, and clearTimers zeroes it. Nothing in this
     * class raises it.
     */
    public int delayTimer;
    /**
     * Two equipment slots. equip() fills one slot, and save/load write a present flag for each
     * slot.
     */
    public Equipment[] equips;
    /**
     * Slot index where learnSkill puts the next new skill. It also indexes the per-slot arrays,
     * which loadResources sizes to 4.
     */
    byte skillCount;
    /**
     * Holds an index into the skills table, not a slot number. It is set only by a successful
     * canUseSkill.
     */
    byte currentSkill;
    /**
     * Skill table read from /skill.tbd and indexed by skill index. learnedSkills maps slots to
     * these indices.
     */
    public SkillInfo[] skills;
    /**
     * Boxed skill indices in the order they were learned. The position in the Vector is the slot
     * number used by getSkillIndex, the cooldown arrays and iconPixels.
     */
    Vector learnedSkills;
    /**
     * Ticks left on a timed skill (skills 2, 7, 9), set to duration * 10. While it is above zero,
     * attackTarget heals the hero, paint draws an overlay, and isEnergyActive can report true.
     */
    int effectTimer;
    /**
     * Shield points taken from skill 7's power. For type 1 they absorb counter damage in
     * attackTarget.
     */
    int energyLeft;
    final byte tier;
    /**
     * Number of extra plays of type 1's action 7. useSkill sets it to 1, so that action runs
     * twice.
     */
    byte chargeCount;
    /**
     * Emptied when action 13 ends. Nothing else in this class adds to it.
     */
    Vector enemyMarks;
    public byte[] skillLevels;
    /**
     * Per-slot cooldown length in ticks: the table cooldown times 10.
     */
    public short[] skillCooldownMax;
    /**
     * Per-slot cooldown progress. update() raises it by one each tick until it reaches
     * skillCooldownMax, and useSkill sets it back to 0.
     */
    public short[] skillCooldown;
    /**
     * Horizontal strip of square skill icons, one cell per skill index.
     */
    Image skillIcons;
    int iconWidth;
    int iconHeight;
    /**
     * Per-slot ARGB copies of an icon cell. tintIcons fades these copies, not the sheet.
     */
    int[][] iconPixels;
    /**
     * Type 0's current step in its combo, from 0 to comboLength - 1. triggerSkill turns it into
     * action 5 + formIndex.
     */
    byte formIndex;
    public int maxHp2;
    public int maxMp;
    /**
     * When true, canUseSkill lets any learned skill fire without taking its cost from hp.
     */
    public boolean unlimitedEnergy;
    boolean locked2;
    /**
     * The constructor sets it true only for type 2.
     */
    boolean autoFire;
    Image frameImage;
    Image headIcon;
    Image headBackground;
    /**
     * Twelve rows of {x offset, y offset, direction} around the hero. Type 2's action 9 picks a
     * row with GraphicsUtil.randomInt(0, 12) to place each of its six shots.
     */
    final int[][] effectOffsets;

    /**
     * Order matters here. type must be set before loadResources, which builds the head image path
     * from it. reset must come last, because loadFrame reads comboLength, direction and the
     * animation data.
     */
    public Hero(byte heroType, UnitDef levelData) {
        this.equips = new Equipment[2];
        this.learnedSkills = new Vector(4);
        this.tier = 1;
        this.enemyMarks = new Vector(10);
        this.maxHp2 = 120;
        this.maxMp = 100;
        this.effectOffsets = new int[][]{{6, -50, 0}, {10, -40, 1}, {14, -30, 2}, {18, -20, 3}, {14, -10, 4}, {10, 0, 5}, {6, 10, 6}, {2, 0, 7}, {-2, -10, 8}, {-6, -20, 9}, {-2, -30, 10}, {2, -40, 11}};
        this.type = heroType;
        
        // Type 0 gets a 3-step combo, type 1 a 2-step combo and type 2 a single attack. Any other
        // value leaves comboLength at 0 and autoFire false.
        switch (heroType) {
            case 0:
                this.comboLength = 3;
                this.autoFire = false;
                break;
            case 1:
                this.comboLength = 2;
                this.autoFire = false;
                break;
            case 2:
                this.comboLength = 1;
                this.autoFire = true;
                break;
        }
        
        // The sort id depends on the hero type: type 2 gives 0xC8 + 2 = 202.
        this.sortId = (0xC8 + heroType);
        this.kind = 0;
        this.loadResources();
        this.setStage(levelData);
        this.reset();
    }

    /**
     * Loads the skill table, builds the four per-slot arrays and loads the icon images. If the
     * table cannot be read, the empty catch ignores the exception and skills keeps its earlier
     * value, which is null for a new hero.
     */
    public void loadResources() {
        int slotCount = 4;
        try {
            skills = loadSkillFile("/skill.tbd");
        } catch (Exception ex) {
        }
        
        // Four skill slots. Each call creates fresh arrays, so any slot cooldowns or icon copies
        // made before are discarded.
        this.skillLevels = new byte[slotCount];
        this.skillCooldownMax = new short[slotCount];
        this.skillCooldown = new short[slotCount];
        
        // Head images are loaded only when missing, so calling this again reuses them. The skill
        // icon sheet below is reloaded on every call.
        if (this.headIcon == null) {
            // The path carries the type number, for example "/pic/ui_head1.p" for type 1.
            this.headIcon = GraphicsUtil.loadCompressedImage(new StringBuffer().append("/pic/ui_head").append(this.type).append(".p").toString());
        }
        
        if (this.headBackground == null) {
            this.headBackground = GraphicsUtil.loadCompressedImage("/pic/ui_head_bg.p");
        }
        
        this.skillIcons = GraphicsUtil.loadCompressedImage("/pic/skillicon.p");
        // Width and height both come from the sheet height, so each icon cell is a square with
        // side equal to the sheet height. learnSkill cuts cell n at x = n * iconWidth; with a
        // 24-pixel-high sheet, skill 3 starts at x = 72.
        this.iconWidth = this.skillIcons.getHeight();
        this.iconHeight = this.skillIcons.getHeight();
        // Filled slot by slot in learnSkill and load.
        this.iconPixels = new int[slotCount][];
    }

    /**
     * Fades every pixel of one slot's icon copy when useSkill fires that slot. Repeated calls
     * leave the same result because the alpha is replaced, not reduced, and nothing in this class
     * restores full alpha.
     */
    void tintIcons(int skillSlot) {
        for (int y = 0; y < iconHeight; ++y) {
            for (int x = 0; x < iconWidth; ++x) {
                tintPixel(this.iconPixels[skillSlot], x, y, this.iconHeight);
            }
        }
    }

    // replaces the pixel's alpha with 0x50, making it semi-transparent
    static void tintPixel(int[] pixels, int x, int y, int height) {
        setPixelColor(pixels, x, y, height, 1342177280);
    }

    /**
     * Keeps the low 24 RGB bits and ORs in color, so 0xFF123456 with 0x50000000 becomes
     * 0x50123456. The height argument serves as the row stride, which matches the square icon
     * cells.
     */
    static void setPixelColor(int[] pixels, int x, int y, int height, int color) {
        pixels[y * height + x] = ((pixels[y * height + x] & 16777215) | color);
    }

    /**
     * Rebuilds the stats from the first entry of each stage array. Chance values are percentages,
     * capped at 100: a stage stun chance of 120 becomes 100.
     */
    public void resetFromStage() {
        super.resetFromStage();
        this.meleeDamage = this.unitDef.damages[0];
        this.stunChance = ((this.unitDef.stunChances[0] > 100) ? 100 : this.unitDef.stunChances[0]);
        // Multiplied by 10 so it is counted in update ticks, the same scale as skill durations and
        // cooldowns. A stage value of 3 gives 30 ticks.
        this.stunDuration = (this.unitDef.stunDurations[0] * 10);
        this.lifestealChance = ((this.unitDef.lifestealChances[0] > 100) ? 100 : this.unitDef.lifestealChances[0]);
        this.lifestealAmount = this.unitDef.lifestealAmounts[0];
        this.bonusChance = ((this.unitDef.bonusChances[0] > 100) ? 100 : this.unitDef.bonusChances[0]);
        this.bonusDamage = this.unitDef.bonusDamages[0];
    }

    /**
     * Adds a skill index to the next free slot, unless it is already learned, in which case
     * nothing changes and skillCount stays the same.
     */
    void learnSkill(int skillIndex) {
        boolean alreadyLearned = false;
        for (int i = 0; i < this.learnedSkills.size(); ++i) {
            // Unboxes the stored Integer to compare it with the requested index.
            if ((int) (Integer) this.learnedSkills.elementAt(i) == skillIndex) {
                alreadyLearned = true;
                break;
            }
        }
        
        if (!alreadyLearned) {
            this.learnedSkills.addElement(new Integer(skillIndex));
            // The slot cooldown starts full: a table cooldown of 5 gives 50 ticks, and
            // skillCooldown begins at 50.
            this.skillCooldownMax[skillCount] = (short) (this.skills[skillIndex].cooldown * 10);
            this.skillCooldown[skillCount] = this.skillCooldownMax[skillCount];
            // Copies the icon cell for this skill index into the slot, so tintIcons can fade it
            // later without changing the shared sheet.
            this.iconPixels[skillCount] = GraphicsUtil.getPixels(this.skillIcons, skillIndex * this.iconWidth, 0, this.iconWidth, this.iconHeight);
            ++skillCount;
        }
    }

    /**
     * Returns to idle action 0 at frame 0 and always reloads the frame. Unlike setAction, it also
     * restarts the action when action 0 is already playing.
     */
    public void reset() {
        this.actionId = 0;
        this.subAction = 0;
        this.frameIndex = 0;
        this.loadFrame();
    }

    /**
     * Starts the basic attack. Type 0 cycles through actions 5, 6 and 7 as formIndex goes 0, 1, 2.
     * updateState advances formIndex when each of those actions ends, and types 1 and 2 always use
     * action 5.
     */
    public void triggerSkill() {
        switch (this.type) {
            case 0:
                this.setAction((byte) (5 + this.formIndex));
                break;
            case 1:
                this.setAction((byte) 5);
                break;
            case 2:
                this.setAction((byte) 5);
                break;
        }
    }

    /**
     * Resolves one hit on target. A combo action uses the melee stats. Otherwise the current
     * skill's power is used, and only skills 0, 1, 3, 4 and 8 set damage. Any other skill keeps
     * the damage value from the previous hit.
     */
    public void attackTarget(Enemy target) {
        // Tests whether the current action is a combo step. For type 0 that is actions 5 to 7, and
        // for type 2 only action 5.
        if (this.actionId > 4 && this.actionId <= 4 + comboLength) {
            // Worked example: meleeDamage 20 against defense 5 gives 15. A bonus damage of 10 would
            // make 25, which is then capped back to 20. The curse amount below is added after that
            // cap, so it can push the total past meleeDamage.
            this.damage = this.meleeDamage - target.defense;
            
            if (this.damage < 0) {
                this.damage = 0;
            }
            
            // rollBonus and the other roll methods come from Enemy. applyStatus(1) is called on
            // the hero itself, not on the target.
            if (this.rollBonus()) {
                this.damage += this.bonusDamage;
                if (this.damage > this.meleeDamage) {
                    this.damage = this.meleeDamage;
                }
                
                this.applyStatus(1);
            }
            
            if (this.rollCurse()) {
                this.damage += this.curseAmount;
            }
            
            // Hit reaction 2 is used unless the stun roll succeeds. A target that is channelling
            // (action 4) or is unit 231 always gets the hit reaction instead of a stun. The stun
            // length is stunDuration, which resetFromStage sets to ten times the stage value.
            if (!this.rollStun() || target.actionId == 4 || target.sortId == 231) {
                target.setActionAndReset((byte) 2, true);
            } else {
                target.stun(this.stunDuration);
            }
        } else {
            // The switch uses the skill index held in currentSkill, so the same skill acts the
            // same way whichever slot it sits in.
            switch (this.currentSkill) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 8:
                    if (this.skills[this.currentSkill].targetMode == 0) {
                        // Mode 0 subtracts melee defense. Mode 1 subtracts ranged defense and adds
                        // 1: power 30 against ranged defense 10 gives 21. Any other mode leaves
                        // damage unchanged.
                        this.damage = this.skills[this.currentSkill].power - target.defense;
                    } else if (this.skills[this.currentSkill].targetMode == 1) {
                        this.damage = this.skills[this.currentSkill].power - target.rangedDefense + 1;
                    }
                    
                    // Only skill 0 can stun here, for duration * 10 ticks (duration 2 gives 20).
                    // The other listed skills, and any hit on unit 231, play hit reaction 2.
                    // Unlike the melee branch, this test does not look at whether the target is in
                    // action 4.
                    if (this.currentSkill != 0 && this.currentSkill != 10 || target.sortId == 231) {
                        target.setActionAndReset((byte) 2, true);
                    } else {
                        target.stun(this.skills[this.currentSkill].duration * 10);
                    }
                    break;
            }
        }
        
        // The mark is cleared before the damage is applied, so a marked target that still had hp
        // loses its mark on this hit even if the hit kills it.
        if (target.marked && target.hp > 0) {
            target.marked = false;
        }
        
        // The hero's type is passed as the damage type.
        target.receiveDamage(this.damage, this.type);
        target.startEffect();
        
        if (this.effectTimer > 0) {
            // While a timed skill effect is running, gainHp adds its power to the hero's hp;
            // otherwise a successful lifesteal roll adds lifestealAmount.
            this.gainHp(this.skills[this.currentSkill].power);
        } else if (this.rollLifesteal()) {
            this.gainHp(this.lifestealAmount);
        }
        
        // A successful counter roll reflects target.counterDamage back onto the hero. Type 1 absorbs it
        // with energyLeft first: with 5 energy and a counterDamage of 8, the hero takes 3 and the
        // energy drops to 0. Type 2 takes nothing while its effect is running, and type 0 always
        // takes the full amount.
        if (target.rollCounter()) {
            // The target applies status 2 to itself when its counter roll succeeds, before any
            // damage reaches the hero.
            target.applyStatus(2);
            if (this.isEnergyActive()) {
                if (this.type == 1) {
                    if (this.energyLeft >= target.counterDamage) {
                        this.energyLeft -= target.counterDamage;
                    } else {
                        this.receiveDamage(target.counterDamage - this.energyLeft, this.type);
                        this.energyLeft = 0;
                        this.startEffect();
                    }
                }
            } else {
                this.receiveDamage(target.counterDamage, this.type);
                this.startEffect();
            }
        }
    }

    /**
     * Always uses skill table entry 6, whether or not it is learned, and tests it against ranged
     * defense plus 1: power 20 against 5 gives 16. The damage type passed is 0.
     */
    void counterAttack(Enemy target) {
        this.damage = this.skills[6].power - target.rangedDefense + 1;
        target.receiveDamage(this.damage, (byte) 0);
        target.startEffect();
    }

    /**
     * While action 13 plays, an enemy that markEnemies marked is hit in the attack frames.
     */
    boolean inSkillRange(Enemy target) {
        return target.marked && this.attacking;
    }

    /**
     * Records a floating damage number, clears defending and takes hp away unless the hero is
     * already dead. When hp reaches 0 or below, action 3 starts, and at its end updateState calls
     * startDeath.
     */
    public void receiveDamage(int damage, byte damageType) {
        // Resetting regenTicks restarts the passive regeneration counter, so regeneration waits
        // after each hit.
        this.regenTicks = 0;
        this.defending = false;
        
        // The three number slots shift from the oldest end first, 1 into 2 and then 0 into 1, so
        // slot 1 is copied before slot 0 overwrites it. An expired slot, with a timer of 0, is not
        // shifted forward.
        if (this.damageTimers[1] > 0) {
            this.damageTimers[2] = this.damageTimers[1];
            this.damageValues[2] = this.damageValues[1];
        }
        
        if (this.damageTimers[0] > 0) {
            this.damageTimers[1] = this.damageTimers[0];
            this.damageValues[1] = this.damageValues[0];
        }
        
        // Five ticks matches paint's rise of (5 - timer) * 5 pixels, so a number climbs from 0 to
        // 20 pixels over timers 5 down to 1.
        this.damageTimers[0] = 5;
        this.damageValues[0] = damage;
        // paint uses this as the index of the hit effect animation.
        this.effectType = damageType;
        // The number starts at the top of the current frame's hit box.
        this.textOffsetY = this.boxes.hitBox.y;
        
        if (!this.isDead()) {
            this.hp -= damage;
            if (this.hp <= 0) {
                this.setAction((byte) 3);
            }
        }
    }

    /**
     * Does nothing when the action is already active, so restarting the same action needs reset()
     * or a direct frameIndex = 0. Actions 0 and 1 set subAction 0, which isIdle reports as idle;
     * every other action sets subAction 1.
     */
    public void setAction(byte action) {
        if (this.actionId == action) {
            return;
        }
        
        this.actionId = action;
        this.frameIndex = 0;
        
        if (this.actionId != 0 && this.actionId != 1) {
            this.subAction = 1;
        } else {
            this.subAction = 0;
        }
        
        this.loadFrame();
    }

    /**
     * Only actions 0 and 1 wrap around. Other actions run past the last frame so updateState can
     * see that they ended: with frameCount 4, action 0 goes from 3 to 0, and action 5 goes from 3
     * to 4.
     */
    public void nextFrame() {
        ++this.frameIndex;
        if (this.frameIndex >= this.frames.frameCount && (this.actionId == 0 || this.actionId == 1)) {
            this.frameIndex = 0;
        }
    }

    /**
     * While frames remain, it just reloads the current frame's data. Once frameIndex passes the
     * end, the per-type switch decides what follows: action 3 starts death, action 4 loops, skill
     * actions notify the canvas listener, and anything else falls back to idle.
     */
    public void updateState() {
        if (this.frameIndex < this.frames.frameCount) {
            this.loadFrame();
            return;
        }
        
        switch (this.type) {
            case 0:
                switch (this.actionId) {
                    case 3:
                        this.startDeath();
                        break;
                    case 4:
                        // Action 4 loops in place. update() ends it when channelTicks runs out.
                        this.frameIndex = 0;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        // Moves to the next combo step and wraps: with comboLength 3, formIndex
                        // goes 0, 1, 2, 0.
                        ++this.formIndex;
                        if (this.formIndex >= comboLength) {
                            this.formIndex = 0;
                        }
                        this.reset();
                        break;
                    case 8:
                    case 9:
                        // The canvas listener is optional, so each notification checks it for null
                        // first.
                        if (DoMidlet.instance.canvas.listener != null) {
                            DoMidlet.instance.canvas.listener.onEvent();
                        }
                        this.reset();
                        break;
                    default:
                        this.reset();
                        break;
                    case 11:
                        // Actions 11, 12 and 13 play as a chain. The hero stays hidden from the
                        // end of 11 until 13 finishes, and enemies are marked only once on entry.
                        if (!this.hidden) {
                            this.hidden = true;
                            DoMidlet.instance.canvas.markEnemies();
                        }
                        this.setAction((byte) 12);
                        break;
                    case 12:
                        this.setAction((byte) 13);
                        break;
                    case 13:
                        this.hidden = false;
                        this.enemyMarks.removeAllElements();
                        if (DoMidlet.instance.canvas.listener != null) {
                            DoMidlet.instance.canvas.listener.onEvent();
                        }
                        this.reset();
                        break;
                }
                break;
            case 1:
                switch (this.actionId) {
                    case 3:
                        this.startDeath();
                        break;
                    case 4:
                        this.frameIndex = 0;
                        break;
                    case 5:
                        this.reset();
                        break;
                    case 6:
                    case 8:
                        if (DoMidlet.instance.canvas.listener != null) {
                            DoMidlet.instance.canvas.listener.onEvent();
                        }
                        this.reset();
                        break;
                    case 7:
                        // With chargeCount 1 from useSkill, the first end of action 7 lowers it to
                        // 0 and rewinds to frame 0 directly, because setAction(7) would return
                        // early. The second end sends the event and goes back to idle.
                        if (this.chargeCount > 0) {
                            --this.chargeCount;
                            this.frameIndex = 0;
                        } else {
                            if (DoMidlet.instance.canvas.listener != null) {
                                DoMidlet.instance.canvas.listener.onEvent();
                            }
                            this.reset();
                        }
                        break;
                    default:
                        this.reset();
                        break;
                }
                break;
            case 2:
                switch (this.actionId) {
                    case 3:
                        this.startDeath();
                        break;
                    case 4:
                        this.frameIndex = 0;
                        break;
                    case 6:
                    case 8:
                    case 9:
                        if (DoMidlet.instance.canvas.listener != null) {
                            DoMidlet.instance.canvas.listener.onEvent();
                        }
                        this.reset();
                        break;
                    default:
                        this.reset();
                        break;
                }
                break;
        }
    }

    /**
     * Loads the current frame's data for actionId, direction and frameIndex. The caller must keep
     * frameIndex below frameCount, because it indexes the per-frame arrays.
     */
    public void loadFrame() {
        if (this.actionId <= 4 + comboLength) {
            // Four directions per action: action 6 facing direction 2 gives animIndex 6 * 4 + 2 =
            // 26. This covers actions 0 to 4 (idle, move, hit, death, channel) as well as the
            // combo steps.
            this.animIndex = (this.actionId << 2) + this.direction;
        } else {
            // Actions above the combo range map to fixed entries per hero type. An action that is
            // not listed keeps the previous animIndex value.
            switch (this.type) {
                case 0:
                    switch (this.actionId) {
                        case 8:
                            this.animIndex = 32;
                            break;
                        case 9:
                            this.animIndex = 33 + this.direction;
                            break;
                        case 11:
                            this.animIndex = 38;
                            break;
                        case 12:
                            this.animIndex = 39;
                            break;
                        case 13:
                            this.animIndex = 40;
                            break;
                    }
                    break;
                case 1:
                    switch (this.actionId) {
                        case 6:
                            this.animIndex = 24 + this.direction;
                            break;
                        case 7:
                            this.animIndex = 20 + this.direction;
                            break;
                        case 8:
                            this.animIndex = 28 + this.direction;
                            break;
                        case 9:
                            this.animIndex = 32;
                            break;
                        case 10:
                            this.animIndex = 33 + this.direction;
                            break;
                    }
                    break;
                case 2:
                    switch (this.actionId) {
                        case 6:
                            this.animIndex = 24 + this.direction;
                            break;
                        case 8:
                            this.animIndex = 29 + this.direction;
                            break;
                        case 9:
                            this.animIndex = 20 + this.direction;
                            break;
                    }
                    break;
            }
        }
        
        // Each frame supplies its part image and hit boxes, a movement step (velX, velY), whether
        // it deals hits (attacking, which inSkillRange reads) and whether the hero is defending.
        this.frames = this.animation.animations[this.animIndex];
        this.boxes = this.animation.parts[this.frames.imageIndices[this.frameIndex]];
        this.velX = this.frames.offsetX[this.frameIndex];
        this.velY = this.frames.offsetY[this.frameIndex];
        this.attacking = this.frames.visibleFlags[this.frameIndex];
        this.defending = this.frames.mirrorFlags[this.frameIndex];
    }

    /**
     * Runs once per tick. In the dying state (subAction 2), it only advances the death animation
     * counter and opens the game-over screen when it finishes. Otherwise it handles regeneration,
     * cooldowns, all countdown timers, the end of actions and frame-timed projectile spawns.
     */
    public void update() {
        if (this.subAction == 2) {
            if (this.animDuration > 0) {
                ++this.animCounter;
                if (this.animCounter >= this.animDuration) {
                    this.animDuration = 0;
                    this.animCounter = 0;
                    this.expired = true;
                    this.clearTimers();
                    DoMidlet.instance.canvas.loadGameOver();
                }
            }
        } else {
            // Regeneration gives 1 hp every 31 ticks: 30 ticks to count up to 30, then one tick to
            // reset and heal. At 0 hp the counter waits at 30.
            if (this.regenTicks < 30) {
                ++this.regenTicks;
            } else if (this.hp > 0) {
                this.regenTicks = 0;
                this.addHp(1);
            }
            
            // Fixed at four slots, matching the arrays built in loadResources, including slots
            // with no learned skill.
            for (int i = 0; i < 4; ++i) {
                if (this.skillCooldown[i] < this.skillCooldownMax[i]) {
                    ++this.skillCooldown[i];
                }
            }
            
            for (int i = 0; i < this.damageTimers.length; ++i) {
                if (this.damageTimers[i] > 0) {
                    --this.damageTimers[i];
                }
            }
            
            // Action 4 (stunned or channelling) ends when channelTicks runs out. If the hero died
            // meanwhile, both channel and stun ticks are cleared at once before returning to idle.
            if (this.actionId == 4) {
                if (!this.isDead()) {
                    if (this.channelTicks > 0) {
                        --this.channelTicks;
                    } else {
                        this.reset();
                    }
                } else {
                    this.channelTicks = (this.stunTicks = 0);
                    this.reset();
                }
            }
            
            if (this.invulnTicks > 0) {
                --this.invulnTicks;
            }
            if (this.delayTimer > 0) {
                --this.delayTimer;
            }
            if (this.flashTicks > 0) {
                --this.flashTicks;
            }
            
            for (int i = 0; i < 3; ++i) {
                if (this.statusTimers[i] > 0) {
                    --this.statusTimers[i];
                }
            }
            
            if (this.effectDuration > 0) {
                ++this.effectFrame;
                if (this.effectFrame >= this.effectDuration) {
                    this.effectDuration = 0;
                    this.effectFrame = 0;
                }
            }
            
            if (this.effectTimer > 0) {
                --this.effectTimer;
            }
            
            // updateState runs before the spawn checks below, so an action that has just ended and
            // reset to idle spawns nothing on this tick.
            this.updateState();
            
            switch (this.type) {
                case 1:
                    switch (this.actionId) {
                        case 5:
                            // Type 1's basic shot fires on frame 2 of action 5. The direction
                            // chooses projectile kind 37 to 40 and its starting offset from the
                            // hero.
                            if (this.frameIndex == 2) {
                                switch (this.direction) {
                                    case 0:
                                        spawnProjectile(this, 37, super.posX, super.posY - 36, this.direction, (byte) 12, false, false);
                                        break;
                                    case 1:
                                        spawnProjectile(this, 38, super.posX, super.posY, this.direction, (byte) 12, false, false);
                                        break;
                                    case 2:
                                        spawnProjectile(this, 39, super.posX - 8, super.posY - 35, this.direction, (byte) 12, false, false);
                                        break;
                                    case 3:
                                        spawnProjectile(this, 40, super.posX + 8, super.posY - 35, this.direction, (byte) 12, false, false);
                                        break;
                                }
                            }
                            break;
                        case 7:
                            // Both target modes store the bare skill power in damage, before the
                            // projectiles below are spawned.
                            if (this.skills[this.currentSkill].targetMode == 0) {
                                this.damage = this.skills[this.currentSkill].power;
                            } else if (this.skills[this.currentSkill].targetMode == 1) {
                                this.damage = this.skills[this.currentSkill].power;
                            }
                            
                            // Fires a volley on frames 2 and 4: one straight projectile plus two
                            // side ones. The tens digit of each side direction is the facing
                            // direction plus 1 (11/12 for direction 0, up to 41/42 for direction
                            // 3). Because action 7 plays twice, one use fires 2 × 2 × 3 = 12
                            // projectiles.
                            if (this.frameIndex == 2 || this.frameIndex == 4) {
                                switch (this.direction) {
                                    case 0:
                                        spawnProjectile(this, 37, super.posX, super.posY - 36, this.direction, (byte) 12, true, false);
                                        spawnProjectile(this, 41, super.posX, super.posY - 36, (byte) 11, (byte) 12, true, false);
                                        spawnProjectile(this, 42, super.posX, super.posY - 36, (byte) 12, (byte) 12, true, false);
                                        break;
                                    case 1:
                                        spawnProjectile(this, 38, super.posX, super.posY - 24, this.direction, (byte) 12, true, false);
                                        spawnProjectile(this, 43, super.posX, super.posY - 24, (byte) 21, (byte) 12, true, false);
                                        spawnProjectile(this, 44, super.posX, super.posY - 24, (byte) 22, (byte) 12, true, false);
                                        break;
                                    case 2:
                                        spawnProjectile(this, 39, super.posX - 16, super.posY - 35, this.direction, (byte) 12, true, false);
                                        spawnProjectile(this, 45, super.posX - 16, super.posY - 35, (byte) 31, (byte) 12, true, false);
                                        spawnProjectile(this, 46, super.posX - 16, super.posY - 35, (byte) 32, (byte) 12, true, false);
                                        break;
                                    case 3:
                                        spawnProjectile(this, 40, super.posX + 16, super.posY - 35, this.direction, (byte) 12, true, false);
                                        spawnProjectile(this, 47, super.posX + 16, super.posY - 35, (byte) 41, (byte) 12, true, false);
                                        spawnProjectile(this, 48, super.posX + 16, super.posY - 35, (byte) 42, (byte) 12, true, false);
                                        break;
                                }
                            }
                            break;
                        case 8:
                            // On frame 1 of type 1's action 8, a new unit is added to the canvas
                            // at the hero's position.
                            if (this.frameIndex == 1) {
                                this.fireProjectile();
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (this.actionId) {
                        case 5:
                            // Type 2's basic attack fires three kind-41 projectiles on frame 2.
                            // Facing up or down (directions 0 and 1) they are spread along x, and
                            // facing sideways (directions 2 and 3) along y.
                            if (this.frameIndex == 2) {
                                switch (this.direction) {
                                    case 0:
                                        spawnProjectile(this, 41, super.posX + 16, super.posY - 50, this.direction, (byte) 8, false, false);
                                        spawnProjectile(this, 41, super.posX - 4, super.posY - 50, this.direction, (byte) 8, false, false);
                                        spawnProjectile(this, 41, super.posX + 6, super.posY - 50, this.direction, (byte) 8, false, false);
                                        break;
                                    case 1:
                                        spawnProjectile(this, 41, super.posX + 16, super.posY - 10, this.direction, (byte) 8, false, false);
                                        spawnProjectile(this, 41, super.posX - 4, super.posY - 10, this.direction, (byte) 8, false, false);
                                        spawnProjectile(this, 41, super.posX + 6, super.posY - 10, this.direction, (byte) 8, false, false);
                                        break;
                                    case 2:
                                        spawnProjectile(this, 41, super.posX - 16, super.posY - 42, this.direction, (byte) 8, false, false);
                                        spawnProjectile(this, 41, super.posX - 16, super.posY - 52, this.direction, (byte) 8, false, false);
                                        spawnProjectile(this, 41, super.posX - 16, super.posY - 32, this.direction, (byte) 8, false, false);
                                        break;
                                    case 3:
                                        spawnProjectile(this, 41, super.posX + 16, super.posY - 42, this.direction, (byte) 8, false, false);
                                        spawnProjectile(this, 41, super.posX + 16, super.posY - 52, this.direction, (byte) 8, false, false);
                                        spawnProjectile(this, 41, super.posX + 16, super.posY - 32, this.direction, (byte) 8, false, false);
                                        break;
                                }
                            }
                            break;
                        case 9:
                            if (this.frameIndex == 2) {
                                // Without targets, six projectiles fly from random offset rows,
                                // each in a random direction 10 * a + b; for example, a = 2 and b
                                // = 1 give 21. With targets, six effects are spawned toward
                                // targets[0] to targets[5], so a non-null array must hold at least
                                // six entries.
                                Enemy[] targets = DoMidlet.instance.canvas.pickTargets();
                                if (targets == null) {
                                    for (int i = 0; i < 6; ++i) {
                                        byte offsetRow = (byte) GraphicsUtil.randomInt(0, 12);
                                        spawnProjectile(this, 42, super.posX + this.effectOffsets[offsetRow][0], super.posY + this.effectOffsets[offsetRow][1], (byte) (10 * GraphicsUtil.randomInt(0, 5) + GraphicsUtil.randomInt(1, 3)), (byte) 12, true, false);
                                    }
                                } else {
                                    for (int i = 0; i < 6; ++i) {
                                        byte offsetRow = (byte) GraphicsUtil.randomInt(0, 12);
                                        spawnEffect(this, 42, super.posX + this.effectOffsets[offsetRow][0], super.posY + this.effectOffsets[offsetRow][1], (byte) this.effectOffsets[offsetRow][2], (byte) 12, (byte) 1, (byte) 1, targets[i], true);
                                    }
                                }
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Converts world position to screen position: posX 300 with mapX 200 and offsetX 10 draws at x
     * 110. A hidden hero draws no body, effects or icons, but its floating damage numbers are
     * still drawn.
     */
    public void paint(Graphics g, int mapX, int mapY, int offsetX, int offsetY) {
        int px = super.posX - mapX + offsetX;
        int py = super.posY - mapY + offsetY;
        
        if (!this.hidden) {
            // While dying, type 0 keeps showing its current part. Types 1 and 2 play animation 49
            // or 43, stepped by animCounter from update().
            if (this.subAction == 2) {
                if (this.animDuration > 0) {
                    switch (this.type) {
                        case 0:
                            this.animation.paintPart(g, this.boxes, px, py);
                            break;
                        case 1:
                            this.animation.paintAnim(g, 49, this.animCounter, px, py);
                            break;
                        case 2:
                            this.animation.paintAnim(g, 43, this.animCounter, px, py);
                            break;
                    }
                }
            } else {
                this.animation.paintPart(g, this.boxes, px, py);
                // Each type's skill overlay has its own condition. Type 0 uses effectTimer, type 1
                // also needs energy left, and type 2 uses effectTimer through isChargeActive.
                switch (this.type) {
                    case 0:
                        if (this.effectTimer > 0) {
                            this.animation.paintAnim(g, 37, this.frameIndex, px, py);
                        }
                        break;
                    case 1:
                        if (this.isEffectRunning()) {
                            this.animation.paintAnim(g, 32, this.frameIndex, px, py);
                        }
                        break;
                    case 2:
                        if (this.isChargeActive()) {
                            this.animation.paintAnim(g, 28, this.frameIndex, px, py);
                        }
                        break;
                }
                
                if (this.effectDuration > 0) {
                    // The hit effect is drawn one third of the way down the hit box.
                    int ey = py + this.boxes.hitBox.y + this.boxes.hitBox.height / 3;
                    GameCanvas.effectAnimations.paintAnim(g, this.effectType, this.effectFrame, px, ey);
                }
                
                if (this.actionId == 4 && this.channelTicks > 0) {
                    // The icon sheet holds three frames side by side and cycles with tickCount %
                    // 3. It is centred above the hit box: a sheet 48 wide gives 16-pixel frames
                    // and x = px + width / 2 - 8.
                    int cx = px + (this.width >> 1) - (GameCanvas.iconSheet.getWidth() / 3 >> 1);
                    int cy = py - this.boxes.hitBox.height;
                    GraphicsUtil.drawGridFrame(g, GameCanvas.iconSheet, GraphicsUtil.tickCount % 3, GameCanvas.iconSheet.getWidth() / 3, GameCanvas.iconSheet.getHeight(), 0, cx, cy);
                }
                
                for (int si = 0; si < 3; ++si) {
                    if (this.statusTimers[si] > 0) {
                        // width / 6 of the three-frame sheet is half of one frame, which centres
                        // the icon. Adding the timer to y places the icon lower while the timer is
                        // high, so it moves up as the timer counts down.
                        int sx = px + (this.width >> 1) - GameCanvas.statusSheet.getWidth() / 6;
                        int sy = py - this.boxes.hitBox.height - GameCanvas.statusSheet.getHeight() - 3 + this.statusTimers[si];
                        GraphicsUtil.drawGridFrame(g, GameCanvas.statusSheet, si, GameCanvas.statusSheet.getWidth() / 3, GameCanvas.statusSheet.getHeight(), 0, sx, sy);
                    }
                }
            }
        }
        
        // Draws from the oldest slot to the newest, so the newest number is painted on top. Only
        // numbers above zero are drawn.
        for (int i = this.damageTimers.length - 1; i >= 0; --i) {
            if (this.damageTimers[i] > 0 && this.damageValues[i] > 0) {
                // The number sheet holds 11 equal-width glyphs.
                int charW = GameCanvas.numberSheet.getWidth() / 11;
                // The drawn text is "/" followed by the value; 25 becomes "/25". With 8-pixel
                // glyphs it is 24 pixels wide and is centred on the hero.
                String num = new StringBuffer().append("/").append(this.damageValues[i]).toString();
                GraphicsUtil.drawImageText(g, GameCanvas.numberSheet, num, px + (this.width - charW * num.length()) / 2, py + this.textOffsetY - (5 - this.damageTimers[i]) * 5, charW, 0);
            }
        }
    }

    /**
     * Rebuilds all stats from the stage data and then adds only the given equipment's bonuses,
     * keeping the current hp. Equipment in the other slot adds nothing here. With null, only the
     * base stats are restored and the slot is left unchanged.
     */
    public void equip(byte slot, Equipment equipment) {
        int oldHp = this.hp;
        this.resetFromStage();
        this.hp = oldHp;
        
        if (equipment != null) {
            this.equips[slot] = equipment;
            this.maxHp += this.equips[slot].info.hpBonus;
            this.meleeDamage += this.equips[slot].info.meleeBonus;
            this.defense += this.equips[slot].info.defenseBonus;
            this.rangedDamage += this.equips[slot].info.rangedBonus;
            this.rangedDefense += this.equips[slot].info.rangedDefenseBonus;
            this.blockChance += this.equips[slot].info.blockChanceBonus;
            
            // Chance values are capped at 100 percent: a hit chance of 90 plus a bonus of 15 ends
            // at 100. Damage, defense, durations and amounts have no cap.
            if (this.blockChance > 100) {
                this.blockChance = 100;
            }
            
            this.hitChance += this.equips[slot].info.hitChanceBonus;
            
            if (this.hitChance > 100) {
                this.hitChance = 100;
            }
            
            this.stunChance += this.equips[slot].info.stunChanceBonus;
            
            if (this.stunChance > 100) {
                this.stunChance = 100;
            }
            
            this.stunDuration += this.equips[slot].info.stunDurationBonus;
            this.lifestealChance += this.equips[slot].info.lifestealChanceBonus;
            
            if (this.lifestealChance > 100) {
                this.lifestealChance = 100;
            }
            
            this.lifestealAmount += this.equips[slot].info.lifestealAmountBonus;
            this.counterChance += this.equips[slot].info.counterChanceBonus;
            
            if (this.counterChance > 100) {
                this.counterChance = 100;
            }
            
            this.counterDamage += this.equips[slot].info.counterDamageBonus;
            this.curseChance += this.equips[slot].info.curseChanceBonus;
            
            if (this.curseChance > 100) {
                this.curseChance = 100;
            }
            
            this.curseAmount += this.equips[slot].info.curseBonus;
        }
    }

    /**
     * canUseSkill first pays the cost and sets currentSkill. The switch below then uses that skill
     * index, not the slot. Action skills notify the listener when their action ends in
     * updateState, while the timed skills 2, 7 and 9 start effectTimer and notify at once.
     */
    void useSkill(int skillSlot) {
        if (this.canUseSkill(skillSlot)) {
            // Restarts the slot cooldown from 0. update() then raises it by one per tick until it
            // reaches skillCooldownMax.
            this.skillCooldown[skillSlot] = 0;
            this.tintIcons(skillSlot);
            
            switch (this.currentSkill) {
                case 0:
                    this.setAction((byte) 8);
                    break;
                case 1:
                    this.setAction((byte) 9);
                    break;
                case 2:
                    this.effectTimer = this.skills[2].duration * 10;
                    if (DoMidlet.instance.canvas.listener != null) {
                        DoMidlet.instance.canvas.listener.onEvent();
                    }
                    break;
                case 3:
                    this.setAction((byte) 11);
                    break;
                case 4:
                    this.setAction((byte) 6);
                    break;
                case 5:
                    this.setAction((byte) 7);
                    // Makes action 7 play twice. See updateState, type 1, case 7.
                    this.chargeCount = 1;
                    break;
                case 6:
                    this.setAction((byte) 8);
                    break;
                case 7:
                    this.effectTimer = this.skills[7].duration * 10;
                    this.energyLeft = this.skills[7].power;
                    if (DoMidlet.instance.canvas.listener != null) {
                        DoMidlet.instance.canvas.listener.onEvent();
                    }
                    break;
                case 8:
                    this.setAction((byte) 6);
                    break;
                case 9:
                    this.effectTimer = this.skills[9].duration * 10;
                    if (DoMidlet.instance.canvas.listener != null) {
                        DoMidlet.instance.canvas.listener.onEvent();
                    }
                    break;
                case 10:
                    this.setAction((byte) 8);
                    // Skill 10 also spawns projectile kind 33 + direction straight away, as well
                    // as starting action 8.
                    spawnProjectile(this, 33 + this.direction, super.posX, super.posY, this.direction, (byte) 10, true, true);
                    break;
                case 11:
                    this.setAction((byte) 9);
                    break;
            }
        }
    }

    /**
     * True only while subAction is 0, which setAction and reset give only to actions 0 and 1.
     */
    public boolean isIdle() {
        if (this.subAction == 0) {
            return true;
        }
        return false;
    }

    void fireProjectile() {
        // The new unit is created with kind 15 at the hero's position and facing, and the canvas
        // takes it as a sprite.
        Enemy unit = new Enemy(GameCanvas.actionC, (byte) 15, super.posX, super.posY, this.direction);
        DoMidlet.instance.canvas.addSprite(unit);
    }

    /**
     * Type 1 needs both a running effect and shield energy. Type 2 needs only a running effect.
     * Type 0 always gets false, so attackTarget always hands it the full counter damage.
     */
    boolean isEnergyActive() {
        if (this.type == 1) {
            if (this.effectTimer > 0 && this.energyLeft > 0) {
                return true;
            }
        } else if (this.type == 2 && this.effectTimer > 0) {
            return true;
        }
        return false;
    }

    boolean isEffectRunning() {
        if (this.effectTimer > 0 && this.energyLeft > 0) {
            return true;
        }
        return false;
    }

    boolean isChargeActive() {
        if (this.effectTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the skill index held in a slot, or -1 when the slot is past the number of learned
     * skills.
     */
    public int getSkillIndex(int skillSlot) {
        int skillIndex = -1;
        if (this.learnedSkills.size() > skillSlot) {
            skillIndex = (int) (Integer) this.learnedSkills.elementAt(skillSlot);
        }
        return skillIndex;
    }

    public String getSkillName(int skillSlot) {
        String skillName = null;
        int skillIndex = this.getSkillIndex(skillSlot);
        if (skillIndex >= 0) {
            skillName = this.skills[skillIndex].name;
        }
        return skillName;
    }

    public String getSkillDescription(int skillSlot) {
        String skillDesc = null;
        int skillIndex = this.getSkillIndex(skillSlot);
        if (skillIndex >= 0) {
            skillDesc = this.skills[skillIndex].description;
        }
        return skillDesc;
    }

    /**
     * Reads an int count followed by that many records. Each record holds category, name and
     * description (both UTF), element, cooldown, energyCost, targetMode, power and duration, all
     * bytes except the two strings. The read order must match the file exactly, and byte fields
     * keep values from -128 to 127.
     */
    private SkillInfo[] loadSkillFile(String filename) throws IOException {
        InputStream is = this.getClass().getResourceAsStream(filename);
        DataInputStream dis = new DataInputStream(is);
        int count = dis.readInt();
        SkillInfo[] skills = new SkillInfo[count];
        
        for (int i = 0; i < count; ++i) {
            skills[i] = new SkillInfo();
            skills[i].category = dis.readByte();
            skills[i].name = dis.readUTF();
            skills[i].description = dis.readUTF();
            skills[i].element = dis.readByte();
            skills[i].cooldown = dis.readByte();
            skills[i].energyCost = dis.readByte();
            skills[i].targetMode = dis.readByte();
            skills[i].power = dis.readByte();
            skills[i].duration = dis.readByte();
        }
        
        dis.close();
        is.close();
        return skills;
    }

    /**
     * Checks whether a slot's skill may fire and, if so, sets currentSkill. With unlimitedEnergy
     * no cost is paid. Otherwise the cost is taken from hp when hp is strictly above it. For a
     * cost of 10: hp 15 pays and drops to 5; hp 8 shows a notice and fails; hp 2 or less fires
     * without paying.
     */
    public boolean canUseSkill(int skillSlot) {
        // getSkillIndex's -1 for an empty slot stays -1 after the byte cast, so empty slots fail
        // both index checks.
        byte skillIndex = (byte) this.getSkillIndex(skillSlot);
        if (this.unlimitedEnergy) {
            if (skillIndex >= 0) {
                this.currentSkill = skillIndex;
                return true;
            }
        }
        if (skillIndex >= 0) {
            if (this.hp > this.skills[skillIndex].energyCost) {
                this.hp -= this.skills[skillIndex].energyCost;
                this.currentSkill = skillIndex;
                return true;
            }
            
            if (this.hp <= 2) {
                this.currentSkill = skillIndex;
                return true;
            }
            
            // Shown only when a learned skill cannot be paid for. currentSkill is left unchanged.
            DoMidlet.instance.canvas.showNotice("{fc=s0,bc=0}能量不足！");
        }
        
        return false;
    }

    /**
     * The hero-only timers, delayTimer and flashTicks, are cleared after the inherited timers.
     */
    public void clearTimers() {
        super.clearTimers();
        this.delayTimer = (this.flashTicks = 0);
    }

    /**
     * Picks a model name and part list for the hero type and effect type, loads the model, and
     * then removes the cached images so they are rebuilt. Only the listed pairs set names, so
     * callers must pass one of them, because the loop reads names.length.
     */
    void loadSkillEffects(int effectType) {
        String modelName = null;
        String[] names = null;
        String[] tints = null;
        
        switch (this.type) {
            case 0:
                switch (effectType) {
                    case 0:
                        modelName = "lm";
                        names = new String[2];
                        tints = new String[2];
                        names[0] = "lm";
                        names[1] = "original_effect";
                        tints[0] = "0";
                        tints[1] = "0";
                        break;
                    case 1:
                        modelName = "lm_hand";
                        names = new String[3];
                        tints = new String[3];
                        names[0] = "lm";
                        names[2] = "fire_wrister";
                        names[1] = "fire_effect";
                        tints[0] = "0";
                        tints[1] = "0";
                        tints[2] = "0";
                        break;
                    case 2:
                        modelName = "lm_hand";
                        names = new String[3];
                        tints = new String[3];
                        names[0] = "lm";
                        names[2] = "ice_wrister";
                        names[1] = "ice_effect";
                        tints[0] = "0";
                        tints[1] = "0";
                        tints[2] = "0";
                        break;
                    case 3:
                        modelName = "lm_head";
                        names = new String[3];
                        tints = new String[3];
                        names[0] = "lm";
                        names[2] = "fire_mask";
                        names[1] = "fire_effect";
                        tints[0] = "0";
                        tints[1] = "0";
                        tints[2] = "0";
                        break;
                    case 4:
                        modelName = "lm_head";
                        names = new String[3];
                        tints = new String[3];
                        names[0] = "lm";
                        names[2] = "ice_mask";
                        names[1] = "ice_effect";
                        tints[0] = "0";
                        tints[1] = "0";
                        tints[2] = "0";
                        break;
                }
                break;
            case 1:
                switch (effectType) {
                    case 0:
                        modelName = "role_dy";
                        names = new String[3];
                        tints = new String[3];
                        names[0] = "role_dy";
                        names[1] = "dy_skill";
                        names[2] = "halo";
                        tints[0] = "0";
                        tints[1] = "0";
                        tints[2] = "0";
                        break;
                    case 5:
                        modelName = "role_dy_dp";
                        names = new String[4];
                        tints = new String[4];
                        names[0] = "role_dy";
                        names[1] = "dy_skill";
                        names[2] = "dy_dp";
                        names[3] = "halo";
                        tints[0] = "0";
                        tints[1] = "0";
                        tints[2] = "0";
                        tints[3] = "0";
                        break;
                    case 6:
                        modelName = "role_dy_cb";
                        names = new String[4];
                        tints = new String[4];
                        names[0] = "role_dy";
                        names[1] = "dy_skill";
                        names[2] = "dy_cb";
                        names[3] = "halo";
                        tints[0] = "0";
                        tints[1] = "0";
                        tints[2] = "0";
                        tints[3] = "0";
                        break;
                }
                break;
            case 2:
                switch (effectType) {
                    case 0:
                        modelName = "role_fb";
                        names = new String[3];
                        tints = new String[3];
                        names[0] = "role_fb";
                        names[1] = "fb_skill";
                        names[2] = "halo";
                        tints[0] = "0";
                        tints[1] = "0";
                        tints[2] = "0";
                        break;
                    case 7:
                        modelName = "role_fb_cb";
                        names = new String[4];
                        tints = new String[4];
                        names[0] = "role_fb";
                        names[1] = "fb_skill";
                        names[2] = "fb_cb";
                        names[3] = "halo";
                        tints[0] = "0";
                        tints[1] = "0";
                        tints[2] = "0";
                        tints[3] = "0";
                        break;
                    case 8:
                        modelName = "role_fb_mj";
                        names = new String[4];
                        tints = new String[4];
                        names[0] = "role_fb";
                        names[1] = "fb_skill";
                        names[2] = "fb_mj";
                        names[3] = "halo";
                        tints[0] = "0";
                        tints[1] = "0";
                        tints[2] = "0";
                        tints[3] = "0";
                        break;
                }
                break;
        }
        
        this.loadModel(modelName, names, tints);
        // Collects the tints that are not "0", to rebuild the cache key for the combined model.
        String tintStr = "";
        
        // drop the cached parts so they are rebuilt with the new model
        for (int i = 0; i < names.length; ++i) {
            // Clears each part image and the combined model entry from the cache so they are
            // rebuilt with the new model. Tints of "0" add nothing to the key, so an all-"0" list
            // gives the key "/action/<modelName>.n".
            InputUtil.imageCache.remove(new StringBuffer().append("/action/").append(names[i]).append(".p").toString());
            if (!tints[i].equals("0")) {
                tintStr = new StringBuffer().append(tintStr).append(tints[i]).toString();
            }
        }
        
        InputUtil.imageCache.remove(new StringBuffer().append("/action/").append(modelName).append(".n").append(tintStr).toString());
    }

    /**
     * Write order: type, skillCount, learned count and indices, a present flag and item id for
     * each slot, the selected slot or -1, position, direction and hp. load() reads the same
     * sequence. An exception is only printed, which can leave the stream half written.
     */
    void save(DataOutputStream dos) {
        try {
            dos.writeByte(this.type);
            dos.writeByte(this.skillCount);
            dos.writeInt(this.learnedSkills.size());
            
            int i;
            for (i = 0; i < this.learnedSkills.size(); ++i) {
                dos.writeInt((int) (Integer) this.learnedSkills.elementAt(i));
            }
            
            for (i = 0; i < this.equips.length; ++i) {
                if (this.equips[i] == null) {
                    dos.writeBoolean(false);
                } else {
                    dos.writeBoolean(true);
                    dos.writeShort(this.equips[i].info.itemId);
                }
            }
            
            // The canvas's selected slot is saved only when that slot holds equipment; otherwise
            // -1 is written.
            if (this.equips[DoMidlet.instance.canvas.equipSlot] != null) {
                dos.writeByte(DoMidlet.instance.canvas.equipSlot);
            } else {
                dos.writeByte(-1);
            }
            
            dos.writeInt(super.posX);
            dos.writeInt(super.posY);
            dos.writeByte(this.direction);
            dos.writeInt(this.hp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds a hero in the order save() wrote it. If an exception occurs, it returns the partly
     * restored hero, or null if the failure came before construction.
     */
    static Hero load(DataInputStream dis) {
        Hero hero = null;
        
        try {
            byte type = dis.readByte();
            // The constructor already loads resources and stage data for the saved type, so the
            // slot arrays exist before the skill loop writes into them.
            hero = new Hero(type, DoMidlet.instance.canvas.levelData[type]);
            hero.resetFromStage();
            // skillCount is restored from the stream, not counted from the loop below.
            hero.skillCount = dis.readByte();
            int learnedCount = dis.readInt();
            
            for (int i = 0; i < learnedCount; ++i) {
                int skillIndex = dis.readInt();
                hero.learnedSkills.addElement(new Integer(skillIndex));
                // Restores each slot as learnSkill would, with the cooldown full and the icon cell
                // copied. The duplicate check is skipped.
                hero.skillCooldownMax[i] = (short) (hero.skills[skillIndex].cooldown * 10);
                hero.skillCooldown[i] = hero.skillCooldownMax[i];
                hero.iconPixels[i] = GraphicsUtil.getPixels(hero.skillIcons, skillIndex * hero.iconWidth, 0, hero.iconWidth, hero.iconHeight);
            }
            
            for (int i = 0; i < hero.equips.length; ++i) {
                if (!dis.readBoolean()) {
                    hero.equips[i] = null;
                } else {
                    short itemId = dis.readShort();
                    // The saved item id is used as an index into GameCanvas.itemTypes.
                    hero.equips[i] = new Equipment(GameCanvas.itemTypes[itemId]);
                }
            }
            
            byte equipIndex = dis.readByte();
            
            if (equipIndex != -1) {
                // Loads the equipment category's model first, then applies its stat bonuses, then
                // selects the slot on the canvas.
                hero.loadSkillEffects(hero.equips[equipIndex].info.category);
                hero.equip(equipIndex, hero.equips[equipIndex]);
                DoMidlet.instance.canvas.equipSlot = equipIndex;
            }
            
            hero.posX = dis.readInt();
            hero.posY = dis.readInt();
            hero.direction = dis.readByte();
            // hp is read last, because equip() keeps the hp the hero had at that moment, not the
            // saved value.
            hero.hp = dis.readInt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return hero;
    }
}
