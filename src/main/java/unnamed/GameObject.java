/*
 * Abstract base for drawable objects. Position, spawn point, velocity, flags and animation state
 * are public fields that subclasses and callers read and write directly. Subclasses supply update,
 * painting, collision, movement and animation control. The only logic here, isDisplaced, compares
 * the current position with the spawn point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏中的可绘制物体。
 * @see CharacterSprite
 */
public abstract class GameObject {
    public int id;
    public int sortId;
    public byte kind;   // 类型
    public byte direction;  // 朝向
    public int posX;	// X坐标
    public int posY;	// Y坐标
    public int width;
    public int height;
    public int spawnX; // 起始X坐标
    public int spawnY; // 起始Y坐标
    public int velX;
    public int velY;
    /**
     * Wandering limit: isDisplaced allows half of it on each axis, and a positive value also lets
     * CharacterSprite switch to action 1 at random.
     */
    public int wanderRange;
    public boolean active;	// 当前物体是否激活        true表示当前状态是激活的
    public boolean hidden;
    public boolean marked;
    public boolean flagged;
    public boolean invulnerable;	
    public boolean callbackPending;
    public boolean expired;
    public byte actionId;
    public byte subAction;
    public ActionFile animation;
    public ActionFrames frames;
    public FrameBoxes boxes;
    public int animIndex;
    public int frameIndex;
    public String imagePath;
    public String label;
    public boolean cached;
    public boolean locked;
    
    // 更新游戏物体
    public abstract void update();
    public abstract void paint(Graphics g, int camX, int camY, int uiX, int uiY);	// 绘制
    
    public abstract boolean collidesWith(int x, int y, int w, int h);
    public abstract void setDirection(byte dir);
    public abstract void reset();	// 重置当前物体的状态和动画的状态
    public abstract void move();	// 移动当前物体
    public abstract void translate(int dx, int dy);	// 平移物体固定位置
    public abstract void setAction(byte action);// 设置当前物体的动画
    public abstract void nextFrame();	// 移动到下一帧
    public abstract void release();

    public boolean isDisplaced() {
        // True when either axis is more than half of wanderRange from spawn; for example, range
        // 20, spawnX 100 and posX 111 give 11 > 10, so true. With range 0 any movement at all
        // counts.
        return((Math.abs(posX - spawnX) > (wanderRange >> 1)) ||
                (Math.abs(posY - spawnY) > (wanderRange >> 1)));
    }

}
