/*
 * Projectile that animates, steers and resolves hits against an Enemy target. The straight
 * constructor turns a direction code into fixed velX and velY. The homing constructor keeps a
 * clock facing and derives stepX and stepY from it, and update re-aims at homingTarget every
 * aimInterval ticks and turns one step every turnInterval ticks. setStats fills the damage fields
 * that attack reads. attack applies miss, block, defense, bonus, lifesteal and stun rules, routes
 * damage through a Hero's energy when active, and may let the target counter the owner.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * A projectile of kind 7. Mode 0 flies straight using velX and velY. Mode 1 homes on homingTarget by
 * turning its clock-face facing one step at a time.
 */
public class Sprite extends Enemy {
    /**
     * facing and aimDir are clock positions 1..12, and stepX and stepY are the per-move offsets
     * that updateSpeed derives from facing.
     */
    public byte facing, aimDir, stepX, stepY;
    /**
     * The timers count up each update and reset once they exceed their interval, so an interval of
     * 2 acts on every third tick.
     */
    public byte aimTimer, aimInterval, turnTimer, turnInterval, speed, mode;
    Enemy owner;
    /**
     * If this target expires, update expires the sprite too.
     */
    private GameObject homingTarget;
    /**
     * With loop set, the sprite expires when its animation wraps instead of repeating.
     */
    public boolean loop, piercing;

    /**
     * unblockable skips the miss and block rolls and the bonus and extra damage; useRangedDefense
     * subtracts rangedDefense instead of defense.
     */
    boolean unblockable, useRangedDefense;

    /**
     * Homing constructor. useSouls takes the animation from the canvas soulSprite instead of the
     * owner, and animIndex must be a valid index into that file's animations.
     */
    public Sprite(Enemy owner, int x, int y, byte facing, byte speed, byte aimInterval, byte turnInterval, int animIndex, GameObject homingTarget, boolean useSouls) {
        this(x, y);
        this.owner = owner;
        mode = 1;
        this.facing = facing;

        this.aimInterval = aimInterval;
        this.turnInterval = turnInterval;
        this.speed = speed;
        this.homingTarget = homingTarget;
        if (useSouls) {
            animation = DoMidlet.instance.canvas.soulSprite;
        } else {
            animation = owner.animation;
        }
        frames = animation.animations[animIndex];
        loadFrame();
        // Needed because stepX and stepY start at zero; the straight constructor sets velX and
        // velY instead.
        updateSpeed();
    }

    /**
     * Codes 0..3 move along -y, +y, -x and +x, and two-digit codes move diagonally at half speed
     * on the minor axis; speed 6 with code 12 gives velY -6 and velX 3. With an odd speed 5,
     * -speed >> 1 is -3 while speed >> 1 is 2, because the shift rounds down. Other codes set no
     * velocity.
     */
    public Sprite(Enemy owner, int x, int y, byte dirCode, byte speed, int animIndex) {
        this(x, y);
        this.owner = owner;
        mode = 0;
        direction = dirCode;
        switch (direction) {
            case 0:  velY = -speed; break;
            case 1:  velY = speed; break;
            case 2:  velX = -speed; break;
            case 3:  velX = speed; break;
            case 11: velY = -speed; velX = -speed >> 1; break;
            case 12: velY = -speed; velX = speed >> 1; break;
            case 21: velY = speed; velX = -speed >> 1; break;
            case 22: velY = speed; velX = speed >> 1; break;
            case 31: velY = -speed >> 1; velX = -speed; break;
            case 32: velY = speed >> 1; velX = -speed; break;
            case 41: velY = -speed >> 1; velX = speed; break;
            case 42: velY = speed >> 1; velX = speed; break;
        }
        animation = owner.animation;
        frames = animation.animations[animIndex];
        loadFrame();
    }

    /**
     * The values are kept under other field names: lifesteal goes to lifestealAmount, extraDamage to
     * curseAmount, and hitStun to stunDuration.
     */
    void setStats(int damage, byte bonusDamage, byte lifesteal, byte extraDamage, int hitStun,
                  boolean unblockable, boolean useRangedDefense) {
        this.damage = damage;
        this.bonusDamage = bonusDamage;
        this.lifestealAmount = lifesteal;
        this.curseAmount = extraDamage;
        this.stunDuration = hitStun;
        this.unblockable = unblockable;
        this.useRangedDefense = useRangedDefense;
    }

    /**
     * Shared start of both public constructors: sets position and kind 7.
     */
    private Sprite(int x, int y) {
        this.posX = x;
        this.posY = y;
        kind = 7;
    }

    public void setPiercing(boolean piercing) {
        this.piercing = piercing;
    }

    public void attack(Enemy target) {
        // A hidden target is ignored entirely.
        if (target.hidden) {
            return;
        }
        // A locked sprite deals no damage, and each such call instead gives the canvas player 1
        // hp.
        if (locked) {
            DoMidlet.instance.canvas.player.gainHp(1);
            return;
        }
        // Unblockable shots skip both block rolls. The owner's miss roll counts only when the
        // owner is not a Hero. A block applies status 0 and deals no damage.
        if (!unblockable && (!(owner instanceof Hero) && owner.rollMiss() || target.rollBlock())) {
            target.applyStatus(0);
            return;
        }
        int hitDamage;
        if (useRangedDefense) {
            hitDamage = this.damage - target.rangedDefense;
        } else {
            hitDamage = this.damage - target.defense;
        }
        // Owner sortId 214 cuts damage to a third plus one, so 20 becomes 7.
        if (owner.sortId == 214) {
            hitDamage = (hitDamage / 3) + 1;
        }
        // The floor of 1 holds even when defense exceeds damage, and it applies before bonus and
        // extra damage are added.
        if (hitDamage <= 0) {
            hitDamage = 1;
        }
        // Bonus and extra damage apply only to blockable shots. Lifesteal always goes to the owner's hp.
        if (this.bonusDamage > 0 && !unblockable) {
            // Status 1 goes on the owner, not the target.
            owner.applyStatus(1);
            hitDamage += this.bonusDamage;
        }
        if (this.curseAmount > 0 && !unblockable) {
            hitDamage += this.curseAmount;
        }
        if (this.lifestealAmount > 0) {
            owner.gainHp(this.lifestealAmount);
        }
        // A stun stuns the target unless its actionId is 4; with no stun, or a target of sortId
        // 231, the target is put into action 2 instead.
        if (this.stunDuration > 0 && target.sortId != 231) {
            if (target.actionId != 4) {
                target.stun(this.stunDuration);
            }
        } else {
            target.setActionAndReset((byte) 2, true);
        }
        // A Hero with energy active loses energy only when its type is 1, and takes nothing for
        // other types. A Hero without energy takes full damage, an effect and invulnerability, and
        // so does a non-Hero target.
        if (target instanceof Hero) {
            if (((Hero) target).isEnergyActive()) {
                if (((Hero) target).type == 1) {
                    if (!unblockable) {
                        // Energy pays first: with energy 5 and damage 8, energy drops to 0 and 3
                        // damage is dealt, while damage at or under the energy costs only energy.
                        if (((Hero) target).energyLeft >= hitDamage) {
                            ((Hero) target).energyLeft -= hitDamage;
                        } else {
                            target.receiveDamage(hitDamage - ((Hero) target).energyLeft, (byte) 0);
                            ((Hero) target).energyLeft = 0;
                            target.startEffect();
                        }
                    } else {
                        // Unblockable hits ignore a type 1 Hero's energy, and unlike the no-energy
                        // case they do not call setInvulnerable.
                        target.receiveDamage(hitDamage, (byte) 0);
                        target.startEffect();
                    }
                }
            } else {
                target.receiveDamage(hitDamage, (byte) 0);
                target.startEffect();
                target.setInvulnerable();
            }
        } else {
            // The cast requires a Hero owner whenever the target is not a Hero; the owner's type
            // becomes the damage source byte.
            target.receiveDamage(hitDamage, ((Hero) owner).type);
            target.startEffect();
            target.setInvulnerable();
        }
        // On a successful counter roll, target.counterDamage goes back to the owner under the same
        // energy rules.
        if (!target.rollCounter()) {
            return;
        }
        // The target strikes back at the owner
        target.applyStatus(2);
        // Counter routing follows the hit rules: a Hero owner without energy takes full
        // counterDamage, and with energy only type 1 pays, energy first unless unblockable, while
        // other types take nothing.
        if (owner instanceof Hero) {
            if (!((Hero) owner).isEnergyActive()) {
                owner.receiveDamage(target.counterDamage, ((Hero) owner).type);
                owner.startEffect();
                return;
            } else if (((Hero) owner).type != 1) {
                return;
            } else {
                if (!unblockable) {
                    if (((Hero) owner).energyLeft >= target.counterDamage) {
                        ((Hero) owner).energyLeft -= target.counterDamage;
                        return;
                    }
                    owner.receiveDamage(target.counterDamage - ((Hero) owner).energyLeft, ((Hero) owner).type);
                    ((Hero) owner).energyLeft = 0;
                    owner.startEffect();
                    return;
                }
                owner.receiveDamage(target.counterDamage, ((Hero) owner).type);
                owner.startEffect();
                return;
            }
        } else {
            // For a non-Hero owner the type comes from the target, so the cast requires a Hero
            // target here.
            owner.receiveDamage(target.counterDamage, ((Hero) target).type);
            owner.startEffect();
            return;
        }
    }

    /**
     * Moves by the steps that updateSpeed derived from facing; velX and velY are not used here.
     */
    void moveStep() {
        posX += stepX;
        posY += stepY;
    }

    private void setAimDir(byte dir) {
        aimDir = dir;
    }

    /**
     * Wraps around the clock, so 12 plus 1 gives 1 and 1 minus 1 gives 12, then refreshes the
     * steps.
     */
    public void turn(byte delta) {
        facing += delta;
        if (facing > 12) {
            facing = 1;
        } else if (facing < 1) {
            facing = 12;
        }
        updateSpeed();
    }

    /**
     * Takes the shorter way round: facing 11 with aim 2 differ by 9 > 6, so it turns +1 through
     * 12, while facing 4 with aim 2 gives -1. A gap of exactly 6 turns -1 when facing is larger
     * and +1 otherwise.
     */
    private byte computeTurnDirection() {
        if (facing == aimDir) {
            return 0;
        }
        if (facing > aimDir) {
            return (facing - aimDir > 6) ? (byte) 1 : (byte) -1;
        }
        return (aimDir - facing > 6) ? (byte) -1 : (byte) 1;
    }

    /**
     * speed/3 is integer division before scaling, so speed 7 gives 2, and facing 3 then steps 6 in
     * x; any speed from 0 to 2 gives no movement.
     */
    private void updateSpeed() {
        stepX = (byte) (speed / 3 * dirX(facing));
        stepY = (byte) (speed / 3 * dirY(facing));
    }

    // Facing values are clock positions 1..12, with 12 pointing up
    public static byte dirX(byte facing) {
        int x = 0;
        // Values outside 1..12 fall through with x = 0.
        switch (facing) {
            case 3:  x = 3; break;
            case 2: case 4: x = 2; break;
            case 1: case 5: x = 1; break;
            case 6: case 12: x = 0; break;
            case 7: case 11: x = -1; break;
            case 8: case 10: x = -2; break;
            case 9:  x = -3; break;
        }
        return (byte) x;
    }

    /**
     * y is 3 at facing 6 and -3 at facing 12, and values outside 1..12 give 0.
     */
    public static byte dirY(byte facing) {
        int y = 0;
        switch (facing) {
            case 6:  y = 3; break;
            case 5: case 7: y = 2; break;
            case 4: case 8: y = 1; break;
            case 3: case 9: y = 0; break;
            case 2: case 10: y = -1; break;
            case 1: case 11: y = -2; break;
            case 12: y = -3; break;
        }
        return (byte) y;
    }

    /**
     * Sorts the offset into a clock direction by which axis dominates. dx 10 with dy -3 gives
     * dx+dy = 7 > 0, so 2, and dx 3 with dy -10 gives -7, so 1. A target at the same position
     * gives 12.
     */
    public static byte directionTo(int srcX, int srcY, GameObject target) {
        int dx = target.posX - srcX;
        int dy = target.posY - srcY;
        if (dx == 0) {
            return (dy > 0) ? (byte) 6 : (byte) 12;
        }
        if (dy == 0) {
            return (dx > 0) ? (byte) 3 : (byte) 9;
        }
        if (dx < 0) {
            if (dy > 0) {
                return (dx + dy >= 0) ? (byte) 7 : (byte) 8;
            }
            return (dx - dy >= 0) ? (byte) 11 : (byte) 10;
        }
        if (dy > 0) {
            return (dx - dy > 0) ? (byte) 4 : (byte) 5;
        }
        return (dx + dy > 0) ? (byte) 2 : (byte) 1;
    }

    /**
     * A hidden sprite counts animCounter up to animDuration and then expires; mode 1 also re-aims
     * and turns, and mode 0 only refreshes its frame.
     */
    public void update() {
        if (expired) {
            return;
        }
        if (hidden && animDuration > 0 && ++animCounter >= animDuration) {
            animDuration = 0;
            animCounter = 0;
            expired = true;
        }
        updateState();
        switch (mode) {
            case 1:
                if (homingTarget.expired) {
                    expired = true;
                    break;
                }
                if (++aimTimer > aimInterval) {
                    aimTimer = 0;
                    setAimDir(directionTo(posX, posY, homingTarget));
                }
                if (++turnTimer > turnInterval) {
                    turnTimer = 0;
                    turn(computeTurnDirection());
                    break;
                }
                break;
        }
    }

    public void updateState() {
        loadFrame();
    }

    public void nextFrame() {
        if (expired) {
            return;
        }
        frameIndex++;
        if (frameIndex < frames.frameCount) {
            return;
        }
        frameIndex = 0;
        if (loop) {
            expired = true;
        }
    }

    /**
     * The frame's part supplies the boxes, and its two flags become attacking and defending.
     */
    public void loadFrame() {
        boxes = animation.parts[frames.imageIndices[frameIndex]];
        attacking = frames.visibleFlags[frameIndex];
        defending = frames.mirrorFlags[frameIndex];
    }

    /**
     * World position becomes screen position by subtracting the camera and adding the screen
     * offset. While hidden with a positive animDuration, it draws frame animCounter of the shared
     * death animation 8 pixels lower.
     */
    public void paint(Graphics g, int camX, int camY, int screenOffX, int screenOffY) {
        if (expired) {
            return;
        }
        int screenX = (posX - camX) + screenOffX;
        int screenY = (posY - camY) + screenOffY;
        if (hidden) {
            if (animDuration > 0) {
                GameCanvas.deathAnimation.paintAnim(g, 0, animCounter, screenX, screenY + 8);
            }
        } else {
            animation.paintPart(g, boxes, screenX, screenY);
        }
    }

}
