/*
 * Models one animated combat unit: it ties a UnitDef's stats and a cached ActionFile animation to
 * a map position, steps timers and action state each tick, fires attacks on fixed animation
 * frames, and draws the sprite with its health bar, status icons and floating damage numbers.
 * Shared lists for spawned sprites, effects and events live on the canvas reached through
 * DoMidlet.instance. A UnitDef-built object needs setStage before resetFromStage and reset, then
 * loadLevelStats for its per-level offense. Outside the dying state, update ends with updateState
 * and then performActions, so frame-triggered spawns see the frame just loaded.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy extends GameObject {

    /**
     * Supplies base stats, per-level tables and model paths. It stays null for objects built by
     * the ActionFile or no-argument constructors until setStage runs.
     */
    public UnitDef unitDef;
    /**
     * loadFrame copies attacking from the frame's visibleFlags and defending from its mirrorFlags.
     * canAttack needs the attacker's attacking and the target's defending both true.
     */
    public boolean attacking;
    public boolean defending;
    /**
     * performActions clears this on every call. It is set again only for kinds 5 and 6 once
     * idleTicks reaches unitDef.idleMax.
     */
    public boolean shouldAttack;

    /**
     * Grows only while subAction is 0. The UnitDef constructor starts it at a random value below
     * idleMax, so units made together reach the threshold on different ticks.
     */
    public int idleTicks;
    public int moveTicks;
    /**
     * The point that wander last picked around its goal. It decides direction only and is never
     * moved toward directly.
     */
    public int wanderX;
    public int wanderY;

    /**
     * When positive, update counts lifeCounter up to this value and then sets expired. For kind
     * 18, paint also uses lifeCounter as the overlay frame.
     */
    short lifeTicks;
    short lifeCounter;

    /**
     * Three-slot queue of floating damage numbers, with slot 0 the newest. Each timer starts at 5
     * in receiveDamage and loses 1 per update. paint raises the text 5 pixels for each elapsed
     * tick.
     */
    public int[] damageTimers;
    public int textOffsetY;
    public int[] damageValues = new int[]{0, 0, 0};
    public int stunTicks;
    /**
     * Count-up for the kind 6 heal in update. receiveDamage resets it, which restarts the wait.
     */
    public int regenTicks;

    /**
     * Index into GameCanvas.effectAnimations, so it must be in range of that array. startEffect
     * reads it to get the effect length.
     */
    public byte effectType;

    /**
     * effectFrame runs from 0 until it reaches effectDuration in update, and then both go back to
     * 0.
     */
    public int effectDuration;
    public int effectFrame;
    /**
     * Three icon countdowns. applyStatus sets slot idx to 3. attack uses slot 0 on a block or
     * miss, slot 1 on a bonus hit, and slot 2 on the hero when it counters.
     */
    public int[] statusTimers;

    /**
     * While positive, canAttack against this object returns false, so its attack boxes are
     * ignored.
     */
    public int invulnTicks;
    public int flashTicks;
    
    /**
     * Stored as a byte, so amounts outside -128..127 wrap here, although addHp gets the full int.
     */
    public byte lastGain;

    /**
     * Shared by two sequences: the death wait while subAction is 2, and the hidden-then-revive
     * wait of kind 16. Each counts animCounter up to animDuration.
     */
    public int animDuration;
    public int animCounter;

    /**
     * Scratch value. attack, spawnProjectile and spawnEffect each overwrite it before use.
     */
    int damage;
    int hp;
    int maxHp;

    /**
     * loadLevelStats writes only one of meleeDamage and rangedDamage for a level, picked by
     * attackTypes. The other keeps its earlier value.
     */
    int meleeDamage;
    int defense;

    int rangedDamage;
    int rangedDefense;

    /**
     * Held in ticks: loadLevelStats stores stunDurations[level] times 10.
     */
    int stunDuration;

    /**
     * Countdown while in action 4. update returns to action 0 when it reaches 0.
     */
    int channelTicks;

    int levelIndex;

    /**
     * Percent chances. Each roll method compares one of them with GraphicsUtil.randomInt(0, 100).
     */
    byte hitChance;
    byte blockChance;
    byte lifestealChance;
    byte lifestealAmount;
    byte bonusChance;
    byte bonusDamage;
    byte stunChance;
    byte curseChance;
    byte curseAmount;

    byte counterChance;
    byte counterDamage;

    /**
     * Leaves unitDef, animation and frames unset. Any call that reaches loadFrame or reads unitDef
     * needs them assigned first.
     */
    public Enemy() {
        this.damageTimers = new int[]{0, 0, 0};
        this.statusTimers = new int[3];
        this.active = true;
    }

    /**
     * Reuses the given ActionFile rather than loading one. reset here already calls loadFrame,
     * which reads animations[direction] for action 0; with dir 2 that is animations[2], so dir
     * must index a loaded slot.
     */
    public Enemy(ActionFile actionFile, byte kindId, int startX, int startY, byte dir) {
        this.damageTimers = new int[]{0, 0, 0};
        this.statusTimers = new int[3];
        this.kind = kindId;
        this.direction = dir;
        this.spawnX = startX;
        this.posX = startX;
        this.spawnY = startY;
        this.posY = startY;
        // This object starts inactive with a shared animation and no unitDef. Stage-based methods
        // such as resetFromStage and performActions need a unitDef first.
        this.active = false;
        this.animation = actionFile;
        this.reset();
    }

    public Enemy(int id, UnitDef unitDef, int startX, int startY) {
        this.damageTimers = new int[]{0, 0, 0};
        this.statusTimers = new int[3];
        // setStage has to come before resetFromStage and reset. It sets unitDef, which those read,
        // and loads the animation that loadFrame indexes into.
        this.id = id;
        this.kind = unitDef.kind;
        this.setStage(unitDef);
        this.spawnX = startX;
        this.posX = startX;
        this.spawnY = startY;
        this.posY = startY;
        this.active = true;
        // Starting at moveInterval makes the first wander call pick a target at once instead of
        // waiting a full interval.
        this.moveTicks = unitDef.moveInterval;
        this.idleTicks = GraphicsUtil.randomInt(0, unitDef.idleMax);
        this.resetFromStage();
        this.reset();
    }

    /**
     * Restores hp to full and re-copies the defensive stats from unitDef. Per-level offense stays
     * as loadLevelStats left it.
     */
    public void resetFromStage() {
        // maxHp comes from unitDef.hp. Curse values always restart at 0 here.
        this.maxHp = this.unitDef.hp;
        this.hp = this.maxHp;
        this.defense = this.unitDef.defense;
        this.rangedDefense = this.unitDef.rangedDefense;
        this.blockChance = this.unitDef.blockChance;
        this.hitChance = this.unitDef.hitChance;
        this.counterChance = this.unitDef.counterChance;
        this.counterDamage = this.unitDef.counterDamage;
        this.curseChance = 0;
        this.curseAmount = 0;
    }

    /**
     * level indexes every per-level array of unitDef, so it must be in range of all of them.
     * Example: stunDurations[level] of 3 gives stunDuration 30. A melee level (attackTypes 0)
     * writes meleeDamage and leaves rangedDamage unchanged.
     */
    public void loadLevelStats(int level) {
        this.levelIndex = level;
        this.lifestealChance = this.unitDef.lifestealChances[level];
        this.lifestealAmount = this.unitDef.lifestealAmounts[level];
        this.bonusChance = this.unitDef.bonusChances[level];
        this.bonusDamage = this.unitDef.bonusDamages[level];
        this.stunChance = this.unitDef.stunChances[level];
        this.stunDuration = this.unitDef.stunDurations[level] * 10;
        if (this.unitDef.attackTypes[level] == 0) {
            this.meleeDamage = this.unitDef.damages[level];
        } else {
            this.rangedDamage = this.unitDef.damages[level];
        }
    }

    /**
     * Copies sortId and loads or reuses the cached model. loadModel also sets frames to slot 0 and
     * sets width and height from the animation.
     */
    public void setStage(UnitDef def) {
        this.unitDef = def;
        this.sortId = this.unitDef.sortId;
        this.loadModel(this.unitDef.iconPath, this.unitDef.optionNames, this.unitDef.optionValues);
    }

    /**
     * Clearing images acts on the ActionFile object itself, which loadModel may also have handed
     * from the cache to other objects with the same key.
     */
    public void release() {
        // releaseAllResources nulls player.animation before it calls player.release().
        if (this.animation == null) {
            return;
        }
        this.animation.images = null;
        this.animation = null;
    }

    /**
     * Setting the current action again does nothing, so a running animation is not restarted.
     * Actions 0 and 1 map to subAction 0 and all others to 1, and any call that changes the action
     * also ends a dying state of 2.
     */
    public void setAction(byte actId) {
        if (this.actionId == actId) {
            return;
        }
        this.actionId = actId;
        this.frameIndex = 0;
        if (this.actionId == 0 || this.actionId == 1) {
            this.subAction = 0;
        } else {
            this.subAction = 1;
        }
        this.loadFrame();
    }

    /**
     * reset puts the action at 0 first, so a later setAction with a non-zero id always sees a
     * change and starts at frame 0.
     */
    public void setActionAndReset(byte actId, boolean reset) {
        if (reset) {
            this.reset();
        }
        this.setAction(actId);
    }

    /**
     * Caps spawning by sortId: 203 refuses when the canvas eventQueue holds more than 2 entries or
     * spawnPoints more than 4. 206 refuses when more than 15 projectiles exist. Every other sortId
     * gets true.
     */
    public boolean canSpawn(byte category) {
        if (this.sortId == 203) {
            if (DoMidlet.instance.canvas.eventQueue.size() > 2) {
                return false;
            }
            if (DoMidlet.instance.canvas.spawnPoints.size() > 4) {
                return false;
            }
        } else {
            if (this.sortId == 206 && DoMidlet.instance.canvas.projectiles.size() > 15) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps direction to a clock hour: 0 gives 12, 1 gives 6, 2 gives 9, 3 and any other value give
     * 3. wander uses 3 for a target to the right, 2 for left, 1 for larger y and 0 for smaller y.
     */
    public byte getClockFacing() {
        switch (this.direction) {
            case 0: {
                return 12;
            }
            case 1: {
                return 6;
            }
            case 2: {
                return 9;
            }
            case 3: {
                return 3;
            }
            default: {
                return 3;
            }
        }
    }

    /**
     * Handles the point where frameIndex has run past the last frame. Otherwise it just loads the
     * current frame.
     */
    public void updateState() {
        if (this.frameIndex >= this.frames.frameCount) {
            switch (this.actionId) {
                // Kind 11 moves from action 2 into action 3 and makes the canvas player visible
                // again with autoPlay off. Other kinds go back to action 0.
                case 2: {
                    if (this.kind == 11) {
                        this.setAction((byte) 3);
                        DoMidlet.instance.canvas.player.hidden = false;
                        DoMidlet.instance.canvas.autoPlay = false;
                        break;
                    }
                    this.reset();
                    break;
                }
                case 3: {
                    // Kinds 12 and 11 hold on the last frame of action 3. Other kinds loop it, and
                    // kinds 5 and 6 also begin dying when it wraps.
                    if (this.kind == 12 || this.kind == 11) {
                        this.frameIndex = this.frames.frameCount - 1;
                        break;
                    }
                    this.frameIndex = 0;
                    if (this.kind != 5 && this.kind != 6) {
                        break;
                    }
                    this.startDeath();
                    break;
                }
                // Action 4 loops here. update ends it when channelTicks runs out.
                case 4: {
                    this.frameIndex = 0;
                    break;
                }
                default: {
                    this.reset();
                    break;
                }
            }
        } else {
            this.loadFrame();
        }
    }

    /**
     * Does nothing while dying. After the last frame, kinds 15, 16 and 17 loop action 0 and end
     * action 1 by expiring, hiding with a 20-tick revive wait, or starting death. Other kinds loop
     * only actions 0 and 1 and leave other actions past the end for updateState.
     */
    public void nextFrame() {
        if (this.subAction == 2) {
            return;
        }
        ++this.frameIndex;
        if (this.frameIndex >= this.frames.frameCount) {
            if (this.kind == 15) {
                if (this.actionId == 0) {
                    this.frameIndex = 0;
                } else if (this.actionId == 1) {
                    this.expired = true;
                }
            } else if (this.kind == 16) {
                if (this.actionId == 0) {
                    this.frameIndex = 0;
                } else if (this.actionId == 1) {
                    this.returnToStart();
                    this.animDuration = 20;
                }
            } else if (this.kind == 17) {
                if (this.actionId == 0) {
                    this.frameIndex = 0;
                } else if (this.actionId == 1) {
                    this.startDeath();
                }
            } else if (this.actionId == 0 || this.actionId == 1) {
                this.frameIndex = 0;
            }
        }
    }

    /**
     * The slot index is actionId times 4 plus direction. For example, action 5 facing 2 reads
     * animations[22]. The frame then supplies the part boxes, per-frame velocity and the attack
     * and defend flags.
     */
    public void loadFrame() {
        try {
            // kind 18 always uses the fixed animation slot 32
            if (kind == 18) {
                this.frames = this.animation.animations[32];
            } else {
                this.frames = this.animation.animations[(this.actionId << 2) + this.direction];
            }
            this.boxes = this.animation.parts[this.frames.imageIndices[this.frameIndex]];
            this.velX = this.frames.offsetX[this.frameIndex];
            this.velY = this.frames.offsetY[this.frameIndex];
            this.attacking = this.frames.visibleFlags[this.frameIndex];
            this.defending = this.frames.mirrorFlags[this.frameIndex];
        } catch (Exception error) {
            System.out.println(new StringBuffer().append("ID=").append(this.id).toString());
            System.out.println(new StringBuffer().append("sortID=").append(this.sortId).toString());
            System.out.println(new StringBuffer().append("actID=").append(this.actionId).toString());
            System.out.println(new StringBuffer().append("curDir=").append(this.direction).toString());
            System.out.println(new StringBuffer().append("curFrameIndex=").append(this.frameIndex).toString());
            System.out.println(new StringBuffer().append("frameNum=").append(this.frames.frameCount).toString());
            error.printStackTrace();
        }
    }

    /**
     * The triggers below test frameIndex, not a change of frame, so each one fires on every call
     * made while its frame is current.
     */
    public void performActions() {

        if (this.kind == 7) {
            return;
        }

        if (this.kind == 15) {
            return;
        }

        if (this.kind == 18) {
            return;
        }

        this.shouldAttack = false;
        if (this.subAction == 0) {
            ++this.idleTicks;
            // Only kinds 5 and 6 raise shouldAttack. Other kinds still count idleTicks.
            if (this.idleTicks >= this.unitDef.idleMax && (this.kind == 5 || this.kind == 6)) {
                this.shouldAttack = true;
            }
        }

        switch (this.sortId) {
            case 203: {
                // For sortId 203, action 5 frame 7 spawns a canvas entity at this position. Action
                // 7 frame 2 adds a kind 18 object 50 pixels higher that shares this animation and
                // expires after 60 updates.
                if (this.actionId == 5) {
                    if (this.frameIndex == 7) {
                        try {
                            DoMidlet.instance.canvas.spawnEntity(-30, 213, this.direction, this.posX, this.posY);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                } else if (this.actionId == 7 && this.frameIndex == 2) {
                    Enemy summoned = new Enemy(this.animation, (byte) 5, this.posX, this.posY - 50, this.direction);
                    // The constructor's reset ran while kind was 5. The fixed slot 32 of kind 18
                    // takes effect from the next loadFrame.
                    summoned.kind = 18;
                    summoned.lifeTicks = 60;
                    DoMidlet.instance.canvas.addSprite(summoned);
                }
                break;
            }
            // Both actions fire one projectile on frame 3, with an id offset by direction. Facing
            // 3 gives id 39 for action 5 and 43 for action 7. Both shots are ranged and piercing
            // at speed 10.
            case 226:
            case 230: {
                switch (this.actionId) {
                    case 5: {
                        switch (this.frameIndex) {
                            case 3: {
                                this.spawnProjectile(this, 36 + this.direction, this.posX, this.posY, this.direction, (byte) 10, true, true);
                                break;
                            }
                        }
                        break;
                    }
                    case 7: {
                        switch (this.frameIndex) {
                            case 3: {
                                this.spawnProjectile(this, 40 + this.direction, this.posX, this.posY, this.direction, (byte) 10, true, true);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            // Action 5 frame 2 fires a spread of three id-41 shots. Horizontal facings stack them
            // at y-32, y-42 and y-52 on the facing side. Vertical facings spread them at x-4, x+6
            // and x+16.
            case 206:
            case 228: {
                if (this.actionId != 5 || this.frameIndex != 2) {
                    break;
                }
                switch (this.direction) {
                    case 3: {
                        this.spawnProjectile(this, 41, this.posX + 16, this.posY - 42, this.direction, (byte) 8, false, false);
                        this.spawnProjectile(this, 41, this.posX + 16, this.posY - 52, this.direction, (byte) 8, false, false);
                        this.spawnProjectile(this, 41, this.posX + 16, this.posY - 32, this.direction, (byte) 8, false, false);
                        break;
                    }
                    case 0: {
                        this.spawnProjectile(this, 41, this.posX + 16, this.posY - 50, this.direction, (byte) 8, false, false);
                        this.spawnProjectile(this, 41, this.posX - 4, this.posY - 50, this.direction, (byte) 8, false, false);
                        this.spawnProjectile(this, 41, this.posX + 6, this.posY - 50, this.direction, (byte) 8, false, false);
                        break;
                    }
                    case 1: {
                        this.spawnProjectile(this, 41, this.posX + 16, this.posY - 36, this.direction, (byte) 8, false, false);
                        this.spawnProjectile(this, 41, this.posX - 4, this.posY - 36, this.direction, (byte) 8, false, false);
                        this.spawnProjectile(this, 41, this.posX + 6, this.posY - 36, this.direction, (byte) 8, false, false);
                        break;
                    }
                    case 2: {
                        this.spawnProjectile(this, 41, this.posX - 16, this.posY - 42, this.direction, (byte) 8, false, false);
                        this.spawnProjectile(this, 41, this.posX - 16, this.posY - 52, this.direction, (byte) 8, false, false);
                        this.spawnProjectile(this, 41, this.posX - 16, this.posY - 32, this.direction, (byte) 8, false, false);
                        break;
                    }
                }
                break;
            }
            // Frames 1, 3 and 5 of action 5 each fire one id-28 shot, so one pass of the action
            // gives three shots. sortId 208 below uses the same offsets.
            case 216:
            case 218:
            case 220: {
                if (this.actionId != 5) {
                    break;
                }
                switch (this.frameIndex) {
                    case 1:
                    case 3:
                    case 5:
                        switch (this.direction) {
                            case 3: {
                                this.spawnProjectile(this, 28, this.posX + 8, this.posY - 15, this.direction, (byte) 8, false, false);
                                break;
                            }
                            case 0: {
                                this.spawnProjectile(this, 28, this.posX, this.posY - 16, this.direction, (byte) 8, false, false);
                                break;
                            }
                            case 1: {
                                this.spawnProjectile(this, 28, this.posX, this.posY + 6, this.direction, (byte) 8, false, false);
                                break;
                            }
                            case 2: {
                                this.spawnProjectile(this, 28, this.posX - 8, this.posY - 15, this.direction, (byte) 8, false, false);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            break;
            case 208: {
                if (this.actionId != 5) {
                    break;
                }
                switch (this.frameIndex) {
                    case 1:
                    case 3:
                    case 5:
                        switch (this.direction) {
                            case 3: {
                                this.spawnProjectile(this, 28, this.posX + 8, this.posY - 15, this.direction, (byte) 8, false, false);
                                break;
                            }
                            case 0: {
                                this.spawnProjectile(this, 28, this.posX, this.posY - 16, this.direction, (byte) 8, false, false);
                                break;
                            }
                            case 1: {
                                this.spawnProjectile(this, 28, this.posX, this.posY + 6, this.direction, (byte) 8, false, false);
                                break;
                            }
                            case 2: {
                                this.spawnProjectile(this, 28, this.posX - 8, this.posY - 15, this.direction, (byte) 8, false, false);
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Fires during action 0 at frame 8. spawnProjectile gives sortId 214 shots damages[0]
            // times the canvas level.
            case 214: {
                if (this.actionId != 0 || this.frameIndex != 8) {
                    break;
                }
                switch (this.direction) {
                    case 3: {
                        this.spawnProjectile(this, 4, this.posX + 8, this.posY - 15, this.direction, (byte) 8, false, false);
                        break;
                    }
                    case 0: {
                        this.spawnProjectile(this, 4, this.posX, this.posY - 16, this.direction, (byte) 8, false, false);
                        break;
                    }
                    case 1: {
                        this.spawnProjectile(this, 4, this.posX, this.posY + 6, this.direction, (byte) 8, false, false);
                        break;
                    }
                    case 2: {
                        this.spawnProjectile(this, 4, this.posX - 8, this.posY - 15, this.direction, (byte) 8, false, false);
                        break;
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Only chooses a facing. move applies the frame's velocity separately. Kinds 11 and 12 never
     * turn.
     */
    public void wander(int goalX, int goalY) {

        if (this.kind == 11 || this.kind == 12) {
            return;
        }

        ++this.moveTicks;

        if (this.moveTicks >= this.unitDef.moveInterval) {
            this.moveTicks = 0;
            int centerX = this.posX + (this.width >> 1);
            int centerY = this.posY + (this.height >> 1);
            // (-r) >> 1 binds first, so with ranges[0] of 40 the offset comes from randomInt(-20,
            // 40). That range leans past the goal rather than centering on it.
            this.wanderX = goalX + GraphicsUtil.randomInt(-this.unitDef.ranges[0] >> 1, this.unitDef.ranges[0]);
            this.wanderY = goalY + GraphicsUtil.randomInt(-this.unitDef.ranges[0] >> 1, this.unitDef.ranges[0]);

            // A coin flip decides which axis is tried first. An axis is used only when the
            // distance to the target on it is at least that axis's current speed. If neither axis
            // qualifies, the direction stays as it was.
            if (GraphicsUtil.randomInt(0, 100) < 50) {
                if (Math.abs(this.wanderX - centerX) >= Math.abs(this.velX)) {
                    if (this.wanderX > centerX) {
                        this.setDirection((byte) 3);
                    } else {
                        this.setDirection((byte) 2);
                    }
                } else if (Math.abs(this.wanderY - centerY) >= Math.abs(this.velY)) {
                    if (this.wanderY > centerY) {
                        this.setDirection((byte) 1);
                    } else {
                        this.setDirection((byte) 0);
                    }
                }
            } else if (Math.abs(this.wanderY - centerY) >= Math.abs(this.velY)) {
                if (this.wanderY > centerY) {
                    this.setDirection((byte) 1);
                } else {
                    this.setDirection((byte) 0);
                }
            } else if (Math.abs(this.wanderX - centerX) >= Math.abs(this.velX)) {
                if (this.wanderX > centerX) {
                    this.setDirection((byte) 3);
                } else {
                    this.setDirection((byte) 2);
                }
            }
        }
    }

    /**
     * velX and velY come from the current frame's offsets, so speed changes frame by frame.
     */
    public void move() {
        this.posX += this.velX;
        this.posY += this.velY;
    }

    public void translate(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    /**
     * Does not reload the frame. The new facing appears at the next loadFrame.
     */
    public void setDirection(byte direction) {
        this.direction = direction;
    }

    /**
     * A target that is invulnerable or dying is never hittable. Otherwise this frame must be
     * flagged attacking and the target's frame defending.
     */
    boolean canAttack(Enemy enemy) {
        if (enemy.invulnTicks > 0) {
            return false;
        }
        if (enemy.subAction == 2) {
            return false;
        }

        if (this.attacking && enemy.defending) {
            return true;
        }
        return false;
    }

    /**
     * Tests this object's bodyBox against the other's attackBox, each shifted by its own position,
     * and only after canAttack passes.
     */
    public boolean collidesWith(Enemy enemy) {
        if ((this.canAttack(enemy)) && GraphicsUtil.boxesOverlap(this.posX, this.posY, this.boxes.bodyBox, enemy.posX, enemy.posY, enemy.boxes.attackBox)) {
            return true;
        }
        return false;
    }

    public boolean rollMiss() {
        // This roll is the reverse of the others: it is true when the roll is at least hitChance.
        // A higher hitChance makes true less likely, and above 99 it is false without rolling. In
        // attack, true cancels the hit.
        if (this.hitChance > 99) {
            return false;
        }

        // Example: hitChance 80 gives true, which means a miss, for rolls of 80 and up.
        if (GraphicsUtil.randomInt(0, 100) >= this.hitChance) {
            return true;
        }
        return false;
    }

    /**
     * Shared pattern of the chance rolls: a chance below 1 returns false without drawing a random
     * number. Otherwise the result is true when the roll is below the chance, so 30 succeeds on
     * rolls 0 to 29.
     */
    public boolean rollBlock() {
        if (this.blockChance < 1) {
            return false;
        }
        if (GraphicsUtil.randomInt(0, 100) < this.blockChance) {
            return true;
        }
        return false;
    }

    public boolean rollBonus() {
        if (this.bonusChance < 1) {
            return false;
        }
        if (GraphicsUtil.randomInt(0, 100) < this.bonusChance) {
            return true;
        }
        return false;
    }

    public boolean rollLifesteal() {
        if (this.lifestealChance < 1) {
            return false;
        }
        if (GraphicsUtil.randomInt(0, 100) < this.lifestealChance) {
            return true;
        }
        return false;
    }

    public boolean rollStun() {
        if (this.stunChance < 1) {
            return false;
        }
        if (GraphicsUtil.randomInt(0, 100) < this.stunChance) {
            return true;
        }
        return false;
    }

    /**
     * curseChance is zeroed by resetFromStage, and no method of this class sets it to anything
     * else.
     */
    public boolean rollCurse() {
        if (this.curseChance < 1) {
            return false;
        }
        if (GraphicsUtil.randomInt(0, 100) < this.curseChance) {
            return true;
        }
        return false;
    }

    public boolean rollCounter() {
        if (this.counterChance < 1) {
            return false;
        }
        if (GraphicsUtil.randomInt(0, 100) < this.counterChance) {
            return true;
        }
        return false;
    }

    /**
     * Only kinds 5 and 6 use the stat-based path. Other kinds deal a fixed 1 or 2. A hidden hero
     * takes nothing and gets no invulnerability.
     */
    public void attack(Hero hero) {
        if (hero.hidden) {
            return;
        }
        
        boolean ranged = false;
        if (this.kind == 5 || this.kind == 6) {
            // The hero's block is rolled first, and this object's miss roll runs only when the
            // block fails. Either one ends the attack with the miss icon on this object.
            if (hero.rollBlock() || this.rollMiss()) {
                applyStatus(0);
                return;
            }
            
            // Subtracts the hero's defense for the matching attack type and floors the result at
            // 1. Example: melee 12 against defense 15 gives 1.
            if (this.unitDef.attackTypes[this.levelIndex] == 0) {
                this.damage = this.meleeDamage - hero.defense;
            } else {
                this.damage = this.rangedDamage - hero.rangedDefense;
                ranged = true;
            }
            
            if (this.damage <= 0) {
                this.damage = 1;
            }
            
            if (this.rollBonus()) {
                this.damage += this.bonusDamage;
                // The bonus cannot push damage past the level's listed damage. Example: 8 plus a
                // bonus of 5 with a listed 10 gives 10.
                if (this.damage > this.unitDef.damages[this.levelIndex]) {
                    this.damage = this.unitDef.damages[this.levelIndex];
                }
                this.applyStatus(1);
            }
            
            // gainHp adds to this enemy's own hp through addHp, capped at maxHp.
            if (this.rollLifesteal()) {
                gainHp(this.lifestealAmount);
            }
            
            // On the hero's counter roll, this enemy takes hero.counterDamage, and its hit effect is drawn
            // with the hero's type as the effect index.
            if (hero.rollCounter()) {
                hero.applyStatus(2);
                receiveDamage(hero.counterDamage, hero.type);
                this.startEffect();
            }
            
        } else {
            if (this.kind == 17) {
                this.damage = 1;
                this.setAction((byte) 1);
                ranged = true;
            } else        if (this.kind == 18) {
                this.damage = 1;
                ranged = true;
            } else        if (this.kind == 12) {
                this.damage = 1;
            } else        if (this.kind == 10) {
                this.damage = 2;
                ranged = true;
            } else        if (this.kind == 16) {
                this.damage = 1;
                this.setAction((byte) 1);
            }
        }

        // While the hero's energy is active, hero type 1 pays melee damage from energyLeft. For
        // example, 3 energy against 5 damage leaves 2 damage and 0 energy. Ranged hits pass
        // through in full, and other hero types take nothing.
        boolean didBlock = false;
        if (hero.isEnergyActive()) {
            if (hero.type == 1) {
                if (!ranged) {
                    if (hero.energyLeft >= this.damage) {
                        hero.energyLeft -= this.damage;
                        didBlock = true;
                    } else {
                        hero.receiveDamage(this.damage - hero.energyLeft, (byte) 0);
                        hero.energyLeft = 0;
                        hero.startEffect();
                    }
                } else {
                    hero.receiveDamage(this.damage, (byte) 0);
                    hero.startEffect();
                }
            } else {
                didBlock = true;
            }
        } else {
            hero.receiveDamage(this.damage, (byte) 0);
            hero.startEffect();
        }


        // The stun length is the raw unitDef.stunDurations value, not the value times ten kept in
        // stunDuration. A hero already in action 4 is not stunned again, and a blocked hit never
        // knocks the hero into action 2.
        if (this.rollStun() && hero.actionId != 4) {
            hero.stun(this.unitDef.stunDurations[this.levelIndex]);
        } else if (hero.isIdle() && !didBlock) {
            hero.setActionAndReset((byte) 2, true);
        }

        // Any attack that gets this far gives the hero 10 ticks in which canAttack against it
        // fails.
        hero.setInvulnTicks(10);
    }

    /**
     * Works even on a dead target: the damage number still shows, but hp drops only while alive.
     * Clearing defending makes canAttack fail against this object until the next loadFrame.
     */
    public void receiveDamage(int amount, byte damageType) {
        this.regenTicks = 0;
        this.defending = false;
        // Older numbers move down one slot only while still showing. An expired slot 1 leaves slot
        // 2 untouched, and the number already in slot 2 is dropped.
        if (this.damageTimers[1] > 0) {
            this.damageTimers[2] = this.damageTimers[1];
            this.damageValues[2] = this.damageValues[1];
        }
        if (this.damageTimers[0] > 0) {
            this.damageTimers[1] = this.damageTimers[0];
            this.damageValues[1] = this.damageValues[0];
        }

        this.damageTimers[0] = 5;
        this.damageValues[0] = amount;

        this.effectType = damageType;
        this.textOffsetY = this.boxes.hitBox.y - 20;

        if (!this.isDead()) {
            this.hp -= amount;
            // Example: hp 7 taking 10 reaches -3. removeFromGame then pins hp to 0 and tells the
            // canvas.
            if (this.hp <= 0) {
                this.removeFromGame();
            }
        }
    }

    boolean isDead() {
        if (this.hp <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Restarts at action 4 frame 0. update counts channelTicks down and calls reset at 0. A dead
     * object is ignored.
     */
    public void stun(int ticks) {
        if (!this.isDead()) {
            this.setActionAndReset((byte) 4, true);
            this.channelTicks = ticks;
        }
    }

    /**
     * idx must be 0, 1 or 2. Each paint draws the icon 3, 2, then 1 pixel lower as the timer
     * falls.
     */
    public void applyStatus(int idx) {
        this.statusTimers[idx] = 3;
    }

    public void setInvulnerable() {
        this.invulnTicks = 5;
    }

    public void setInvulnTicks(int ticks) {
        this.invulnTicks = ticks;
    }

    public void startEffect() {
        // effectType must be a valid index into GameCanvas.effectAnimations. receiveDamage sets it before
        // startEffect is called.
        this.effectDuration = GameCanvas.effectAnimations.animations[this.effectType].frameCount;
        this.effectFrame = 0;
    }

    /**
     * Picks the death length from the model's slot 43 for sortIds 206 and 202, slot 49 for 201, or
     * the shared death animation otherwise. subAction 2 then freezes nextFrame, makes canAttack
     * fail, and makes update wait for the drops.
     */
    public void startDeath() {
        if (this.sortId == 206 || this.sortId == 202) {
            this.animDuration = this.animation.animations[43].frameCount;
        } else if (this.sortId == 201) {
            this.animDuration = this.animation.animations[49].frameCount;
        } else {
            this.animDuration = GameCanvas.deathAnimation.animations[0].frameCount;
        }
        this.animCounter = 0;
        this.subAction = 2;
    }

    /**
     * Forcing hp to exactly 0 keeps isDead true and the health bar width at 0 before the canvas
     * handles the event.
     */
    public void removeFromGame() {
        this.hp = 0;
        DoMidlet.instance.canvas.handleEvent(this);
    }

    /**
     * Hidden objects skip paint entirely. Kind 16 relies on this with the 20-tick animDuration
     * that nextFrame sets, after which update calls revive.
     */
    public void returnToStart() {
        this.hidden = true;
        this.marked = false;
        this.posX = this.spawnX;
        this.posY = this.spawnY;
    }

    /**
     * Goes back to action 0 at full hp. Damage, status and effect timers keep running.
     */
    public void revive() {
        this.reset();
        this.hp = this.maxHp;
        this.hidden = false;
    }

    /**
     * Zeroes every countdown, but lifeTicks stays, so a timed object starts its lifetime over.
     */
    public void clearTimers() {
        for(int i = 0; i < this.damageTimers.length; i++) {
            this.damageTimers[i] = 0;
        }
        
        for(int i = 0; i < this.statusTimers.length; i++) {
            this.statusTimers[i] = 0;
        }
        
        this.regenTicks = 0;
        this.effectDuration = 0;
        this.invulnTicks = 0;
        this.flashTicks = 0;
        this.lifeCounter = 0;
    }

    /**
     * levelData is indexed by sortId minus 200, so sortId 206 reads entry 6. Example: a successful
     * roll with dropCounts[0] of 2 gives 3 drops at speeds 8, 10 and 12.
     */
    public void spawnDrops() {

        int count = 1;

        if (GraphicsUtil.randomInt(0, 100) < DoMidlet.instance.canvas.levelData[this.sortId - 200].dropChances[0]) {
            count += DoMidlet.instance.canvas.levelData[this.sortId - 200].dropCounts[0];
        }

        for (int i = 0; i < count; ++i) {
            // getClockFacing is passed as the direction argument. Each drop after the first gets a
            // speed 2 higher than the one before, and its position is scattered in steps
            // of 3 pixels.
            this.spawnAttackEffect(this.posX + GraphicsUtil.randomInt(-4, 5) * 3, this.posY + GraphicsUtil.randomInt(-4, 5) * 3, this.getClockFacing(), (byte) (8 + i * 2), (byte) 1, (byte) 0, DoMidlet.instance.canvas.player);
        }
    }

    @Override
    public void update() {
        // While dying, every other timer stops. When animCounter reaches the length set by
        // startDeath, items and drops spawn once and the object expires. With an animDuration of 0
        // it never expires here.
        if (this.subAction == 2) {
            if (this.animDuration > 0) {
                ++this.animCounter;
                if (this.animCounter >= this.animDuration) {
                    this.animDuration = 0;
                    this.animCounter = 0;
                    DoMidlet.instance.canvas.spawnItems(this);
                    this.spawnDrops();
                    this.expired = true;
                }
            }
            return;
        }
        // regenTicks counts up to 30 and the heal happens on the following tick, so one hit point
        // comes back every 31 updates. receiveDamage sets regenTicks to 0, which delays the next
        // heal.
        if (this.kind == 6) {
            if (this.regenTicks < 30) {
                ++this.regenTicks;
            } else if (this.hp > 0) {
                this.regenTicks = 0;
                this.addHp(1);
            }
        } else if (this.kind == 16 && this.hidden) {
            if (this.animDuration > 0) {
                ++this.animCounter;
                if (this.animCounter >= this.animDuration) {
                    this.animDuration = 0;
                    this.animCounter = 0;
                    this.revive();
                }
            }
        }
        for (int i = 0; i < this.damageTimers.length; ++i) {
            if (this.damageTimers[i] > 0) {
                --this.damageTimers[i];
            }
        }
        // A live object leaves action 4 when channelTicks is used up. A dead one clears both stun
        // counters and returns to action 0 at once.
        if (this.actionId == 4) {
            if (!this.isDead()) {
                if (this.channelTicks > 0) {
                    --this.channelTicks;
                } else {
                    this.reset();
                }
            } else {
                this.channelTicks = 0;
                this.stunTicks = 0;
                this.reset();
            }
        }
        if (this.invulnTicks > 0) {
            --this.invulnTicks;
        }
        if (this.flashTicks > 0) {
            --this.flashTicks;
        }
        for (int i = 0; i < this.statusTimers.length; ++i) {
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

        if (this.lifeTicks > 0) {
            ++this.lifeCounter;
            if (this.lifeCounter >= this.lifeTicks) {
                this.lifeCounter = 0;
                this.lifeTicks = 0;
                this.expired = true;
            }
        }

        // updateState runs before performActions, so the frame checks in performActions use the
        // frame loaded this tick.
        this.updateState();
        this.performActions();
    }

    /**
     * Screen position is the world position minus the camera plus the given offset. A hidden
     * object draws nothing, damage numbers included.
     */
    @Override
    public void paint(Graphics graphics, int cameraX, int cameraY, int offsetX, int offsetY) {
        if (this.hidden) {
            return;
        }
        int drawX = this.posX - cameraX + offsetX;
        int drawY = this.posY - cameraY + offsetY;
        // While dying, only sortId 206 draws its own slot 43. Every other unit draws the shared
        // death animation, each frame indexed by animCounter.
        if (this.subAction == 2) {
            if (this.sortId != 206) {
                if (this.animDuration > 0) {
                    GameCanvas.deathAnimation.paintAnim(graphics, 0, this.animCounter, drawX, drawY);
                }
            } else if (this.animDuration > 0) {
                this.animation.paintAnim(graphics, 43, this.animCounter, drawX, drawY);
            }
        } else {
            if (this.kind == 18) {
                this.animation.paintAnim(graphics, 33, this.lifeCounter, drawX, drawY - 50);
            }
            this.animation.paintPart(graphics, this.boxes, drawX, drawY);
            // && binds tighter than ||, so the bar shows for kind 5 in action 2, or in action 4
            // while stunTicks or channelTicks is positive.
            if (this.kind == 5 && (this.actionId == 2 || this.actionId == 4 && (this.stunTicks > 0 || this.channelTicks > 0))) {
                // health bar above the sprite
                int barX = drawX + (this.width - 20) / 2;
                int barY = drawY + this.boxes.hitBox.y - 8;
                graphics.setClip(barX, barY, 21, 5);
                graphics.setColor(4013368);
                graphics.fillRect(barX + 1, barY + 1, 19, 3);
                graphics.setColor(16776960);
                // The fill width scales hp to 19 pixels. For example, hp 30 of 60 gives 9 pixels.
                // Integer division rounds down, and a maxHp of 0 would divide by zero.
                graphics.fillRect(barX + 1, barY + 1, this.hp * 19 / this.maxHp, 3);
                graphics.setColor(15976556);
                graphics.drawLine(barX + 1, barY + 1, barX + this.hp * 19 / this.maxHp, barY + 1);
                graphics.drawLine(barX + 1, barY + 4 - 1, barX + this.hp * 19 / this.maxHp, barY + 4 - 1);
                graphics.setColor(15960172);
                graphics.drawLine(barX + 1, barY, barX + 20 - 1, barY);
                graphics.drawLine(barX + 1, barY + 4, barX + 20 - 1, barY + 4);
                graphics.drawLine(barX, barY + 1, barX, barY + 4 - 1);
                graphics.drawLine(barX + 20, barY + 1, barX + 20, barY + 4 - 1);
            }
            if (this.actionId == 4) {
                if (this.channelTicks > 0) {
                    // The icon sheet holds three frames side by side. tickCount % 3 cycles through
                    // them, centered above the sprite at the hitBox height.
                    int frameWidth = GameCanvas.iconSheet.getWidth() / 3;
                    GraphicsUtil.drawGridFrame(graphics, GameCanvas.iconSheet, GraphicsUtil.tickCount % 3, frameWidth, GameCanvas.iconSheet.getHeight(), 0, drawX + (this.width >> 1) - (frameWidth >> 1), drawY - this.boxes.hitBox.height);
                }
            }
            for (int i = 0; i < this.statusTimers.length; ++i) {
                if (this.statusTimers[i] > 0) {
                    int frameWidth = GameCanvas.statusSheet.getWidth() / 3;
                    GraphicsUtil.drawGridFrame(graphics, GameCanvas.statusSheet, i, frameWidth, GameCanvas.statusSheet.getHeight(), 0, drawX + (this.width >> 1) - GameCanvas.statusSheet.getWidth() / 6, drawY - this.boxes.hitBox.height - GameCanvas.statusSheet.getHeight() - 3 + this.statusTimers[i]);
                }
            }
            if (this.effectDuration > 0) {
                GameCanvas.effectAnimations.paintAnim(graphics, this.effectType, this.effectFrame, drawX, drawY + this.boxes.hitBox.y + this.boxes.hitBox.height / 3);
            }
        }
        // The loop runs from the oldest slot to the newest, so the newest number is drawn on top.
        // Slots with no time left or a value of 0 or less are skipped.
        for (int i = this.damageTimers.length - 1; i >= 0; --i) {
            if (this.damageTimers[i] <= 0 || this.damageValues[i] <= 0) continue;
            int glyphWidth = GameCanvas.numberSheet.getWidth() / 11;
            String text = new StringBuffer().append("/").append(this.damageValues[i]).toString();
            // The text is centered using one glyph width per character. Example: timer 5 draws at
            // textOffsetY, and timer 1 draws 20 pixels higher.
            GraphicsUtil.drawImageText(graphics, GameCanvas.numberSheet, text, drawX + (this.width - glyphWidth * text.length()) / 2, drawY + this.textOffsetY - (5 - this.damageTimers[i]) * 5, glyphWidth, 0);
        }
    }

    /**
     * True if the rectangle touches either the hitBox or the whole sprite bounds. The hitBox is
     * tested first.
     */
    public boolean collidesWith(int rectX, int rectY, int rectWidth, int rectHeight) {
        boolean overlap = GraphicsUtil.rectsOverlap(this.posX + this.boxes.hitBox.x, this.posY + this.boxes.hitBox.y, this.boxes.hitBox.width, this.boxes.hitBox.height, rectX, rectY, rectWidth, rectHeight);
        if (overlap) {
            return overlap;
        }
        return GraphicsUtil.rectsOverlap(this.posX, this.posY, this.width, this.height, rectX, rectY, rectWidth, rectHeight);
    }

    /**
     * Compares center distances with the half sizes plus a margin of 15 on x and 10 on y. Example:
     * widths 20 and 30 need dx below 15 + 10 + 15 = 40.
     */
    public boolean overlaps(GameObject object) {
        int centerX = this.posX + (this.width >> 1);
        int centerY = this.posY + (this.height >> 1);
        int otherCenterX = object.posX + (object.width >> 1);
        int otherCenterY = object.posY + (object.height >> 1);
        int dx = Math.abs(otherCenterX - centerX);
        int dy = Math.abs(otherCenterY - centerY);
        if (dx < 15 + (this.width >> 1) + (object.width >> 1) && dy < 10 + (this.height >> 1) + (object.height >> 1)) {
            return true;
        }
        return false;
    }

    /**
     * Clamps to the range 0 to maxHp, so negative amounts work as damage without going below 0.
     */
    public void addHp(int amount) {
        this.hp += amount;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        } else if (this.hp < 0) {
            this.hp = 0;
        }
    }

    /**
     * flashTicks of 3 is counted down by update.
     */
    public void gainHp(int amount) {

        this.lastGain = (byte) amount;

        this.addHp(amount);

        this.flashTicks = 3;
    }
    
    /**
     * The damage source comes first: sortId 214 scales damages[0] by the canvas level, melee uses
     * meleeDamage, and ranged uses a Hero owner's current skill power or rangedDamage. For
     * non-heroes, ranged defense follows attackTypes at levelIndex, not the ranged argument.
     */
    public void spawnProjectile(Enemy owner, int projectileId, int startX, int startY, byte direction, byte speed, boolean ranged, boolean piercing) {
        Sprite sprite = new Sprite(owner, startX, startY, direction, speed, projectileId);
        if (this.sortId == 214) {
            this.damage = this.unitDef.damages[0] * DoMidlet.instance.canvas.level;
        } else if (!ranged) {
            this.damage = this.meleeDamage;
        } else if (owner instanceof Hero) {
            this.damage = ((Hero)owner).skills[((Hero)owner).currentSkill].power;
        } else {
            this.damage = this.rangedDamage;
        }
        boolean useRangedDefense = false;
        if (owner instanceof Hero) {
            if (((Hero)owner).skills[((Hero)owner).currentSkill].targetMode == 1) {
                useRangedDefense = true;
            }
        } else if (this.unitDef.attackTypes[this.levelIndex] == 1) {
            useRangedDefense = true;
        }
        
        // Each projectile rolls its bonus-hit, lifesteal, curse and stun chances on its own, so three
        // projectiles fired together can carry different bonuses.
        byte bonus = 0;
        if (this.rollBonus()) {
            bonus = this.bonusDamage;
        }
        
        byte lifesteal = 0;
        if (this.rollLifesteal()) {
            lifesteal = this.lifestealAmount;
        }
        
        byte extraDamage = 0;
        if (this.rollCurse()) {
            extraDamage = this.curseAmount;
        }
        
        // A successful stun roll uses stunDuration in ticks. Otherwise a Hero on skill 10 gets
        // that skill's duration times 10.
        int hitStun = 0;
        if (this.rollStun()) {
            hitStun = this.stunDuration;
        } else if (owner instanceof Hero && ((Hero)owner).currentSkill == 10) {
            hitStun = ((Hero)owner).skills[10].duration * 10;
        }

        sprite.setStats(this.damage, bonus, lifesteal, extraDamage, hitStun, ranged, useRangedDefense);
        sprite.setPiercing(piercing);
        DoMidlet.instance.canvas.addSprite(sprite);
    }

    /**
     * Builds a sprite that uses a target and aim and turn intervals. Unlike spawnProjectile, it
     * has no sortId 214 scaling, and for non-heroes ranged defense follows the ranged argument. A
     * Hero on skill 11 gets lifesteal 1 when the roll fails.
     */
    public void spawnEffect(Enemy owner, int projectileId, int startX, int startY, byte direction, byte speed, byte aimInterval, byte turnInterval, GameObject target, boolean ranged) {

        Sprite sprite = new Sprite(owner, startX, startY, direction, speed, aimInterval, turnInterval, projectileId, target, false);

        if (!ranged) {
            this.damage = this.meleeDamage;
        } else if (owner instanceof Hero) {
            this.damage = ((Hero)owner).skills[((Hero)owner).currentSkill].power;
        } else {
            this.damage = this.rangedDamage;
        }
        
        boolean useRangedDefense = false;
        if (owner instanceof Hero) {
            if (((Hero)owner).skills[((Hero)owner).currentSkill].targetMode == 1) {
                useRangedDefense = true;
            }
        } else if (ranged) {
            useRangedDefense = true;
        }
        
        byte bonus = 0;
        if (this.rollBonus()) {
            bonus = this.bonusDamage;
        }
        
        byte lifesteal = 0;
        if (this.rollLifesteal()) {
            lifesteal = this.lifestealAmount;
        } else if(owner instanceof Hero && ((Hero)owner).currentSkill == 11) {
            lifesteal = 1;
        }
        
        byte extraDamage = 0;
        if (this.rollCurse()) {
            extraDamage = this.curseAmount;
        }
        
        int hitStun = 0;
        if (this.rollStun()) {
            hitStun = this.stunDuration;
        }
        
        sprite.setStats(this.damage, bonus, lifesteal, extraDamage, hitStun, ranged, useRangedDefense);
        
        // Unlike spawnProjectile, this adds the sprite to effectSprites rather than through addSprite.
        DoMidlet.instance.canvas.effectSprites.addElement(sprite);
    }

    /**
     * Each drop is owned by this object and aimed at the given target with an aim interval and a
     * turn interval. The callers shown pass the canvas player.
     */
    public void spawnAttackEffect(int startX, int startY, byte direction, byte speed, byte aimInterval, byte turnInterval, GameObject target) {
        // Drops use projectile id 0, and locked is set on them.
        Sprite sprite = new Sprite(this, startX, startY, direction, speed, aimInterval, turnInterval, 0, target, true);
        sprite.locked = true;
        DoMidlet.instance.canvas.addSprite(sprite);
    }

    /**
     * A variant name of "0" or a null variantNames loads the plain image and adds nothing to the
     * key. Objects whose keys match share one ActionFile from InputUtil.imageCache, and cached
     * records whether it came from there.
     */
    public void loadModel(String modelName, String[] imageNames, String[] variantNames) {
        // the cache key is the model path followed by all variant names in use
        String variantKey = "";
        // The images are loaded before the cache lookup, so they are built even on a cache hit.
        // variantNames, when not null, needs at least as many entries as imageNames.
        Image[] images = new Image[imageNames.length];
        for (int i = 0; i < imageNames.length; ++i) {
            if (variantNames == null || variantNames[i].equals("0")) {
                images[i] = InputUtil.loadImage(new StringBuffer().append("/action/").append(imageNames[i]).append(".p").toString());
                continue;
            }
            variantKey = variantKey + variantNames[i];
            images[i] = InputUtil.loadImageVariant(new StringBuffer().append("/action/").append(imageNames[i]).append(".p").toString(), new StringBuffer().append("/action/").append(variantNames[i]).append(".pt").toString());
        }
        String modelPath = new StringBuffer().append("/action/").append(modelName).append(".n").toString();
        if (InputUtil.imageCache.containsKey(new StringBuffer().append(modelPath).append(variantKey).toString())) {
            this.animation = (ActionFile) InputUtil.imageCache.get(new StringBuffer().append(modelPath).append(variantKey).toString());
            this.cached = true;
        } else {
            this.animation = ActionFile.loadFromResource(modelPath, images);
            InputUtil.imageCache.put(new StringBuffer().append(modelPath).append(variantKey).toString(), this.animation);
            this.cached = false;
        }
        this.frames = this.animation.animations[0];
        this.width = this.animation.spriteWidth;
        this.height = this.animation.spriteHeight;
    }

    /**
     * Returns to action 0 frame 0 with subAction 0, which also ends any dying state, and then
     * loads that frame for the current direction.
     */
    public void reset() {
        this.frameIndex = 0;
        this.actionId = 0;
        this.subAction = 0;
        this.loadFrame();
    }
}
