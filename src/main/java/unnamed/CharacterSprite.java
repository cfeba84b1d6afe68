/*
 * A GameObject that loads and plays direction-dependent animations. The constructor copies
 * definition fields through setup, loads one image per option, then reuses or loads and caches the
 * ActionFile under its resource path. Each update calls advanceAnimation. While frameIndex is
 * inside the action, that refreshes the frame's part boxes and per-frame velocity through
 * updateFrame; once frameIndex reaches the end, it applies sortId- or kind-specific action
 * changes. frameIndex itself moves forward only through nextFrame and is zeroed by reset and
 * setAction. A pending callback is delivered to the canvas listener when the flag is set.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 角色精灵。
 */
public class CharacterSprite extends GameObject {
    public int overrideAction = -1;
    ItemInfo def;
    public byte layer;
    /**
     * Countdown read only for kinds 8 and 9 in update. It stays 0 with the four-argument
     * constructor, so such a sprite expires on its first update.
     */
    int lifeTicks;

    public CharacterSprite(int id, ItemInfo def, int posX, int posY) {
        active = true;     // 启用
        this.id = id;     // 角色的ID
        setup(def, posX, posY);

        // One image per option name, kept in the same order, handed to ActionFile.loadFromResource
        // when the file is not yet cached.
        Image[] images = new Image[this.def.optionNames.length];
        for(int i = 0; i < this.def.optionNames.length; ++i) {
            images[i] = InputUtil.loadImage("/action/" + this.def.optionNames[i] +".p");
        }
        // The key is the full resource path, so every sprite with the same iconPath shares one
        // ActionFile instance, and changes to it, such as release clearing its images, are seen by
        // all of them.
        String key = "/action/" + this.def.iconPath + ".n";
        if(InputUtil.imageCache.containsKey(key)) {
            animation = (ActionFile) InputUtil.imageCache.get(key);
            // cached records whether the ActionFile was already in InputUtil.imageCache when
            // this sprite was built.
            cached = true;
        } else {
            animation = ActionFile.loadFromResource(key, images);
            InputUtil.imageCache.put(key, animation);
            cached = false;
        }
        frames = animation.animations[0];
        // The sprite size comes from the animation file; faceToward uses it to find the sprite's
        // centre.
        width = animation.spriteWidth;
        height = animation.spriteHeight;
        reset();
    }

    // 使用生命时间
    public CharacterSprite(int id, ItemInfo def, int posX, int posY, int lifeTicks) {
        // Delegates to the main constructor, then sets the countdown that update uses for kinds 8
        // and 9.
        this(id, def, posX, posY);
        this.lifeTicks = lifeTicks;
    }

    public void setup(ItemInfo def, int posX, int posY) {
        this.def = def;
        kind = this.def.kind;
        sortId = this.def.sortId;
        this.posX = posX;
        this.posY = posY;
        // The spawn point is what isDisplaced measures distance from.
        spawnX = posX;
        spawnY = posY;
    }

    public void release() {
        // After the first release the animation is null, so a second call does nothing.
        if (animation == null) {
            return;
        }
        animation.images = null;
        animation = null;
    }

    // 重置精灵
    public void reset() {
        frameIndex = 0;
        if(callbackPending) {
            // The flag is cleared before the listener runs, so one pending request produces
            // exactly one event even if reset runs again.
            callbackPending = false;
            if(DoMidlet.instance.canvas.listener != null) {
                DoMidlet.instance.canvas.listener.onEvent();
            }
        }
        // direction is not touched, so after a reset the sprite keeps facing the same way.
        actionId = 0;
        subAction = 0;
        updateFrame();
    }

    // 平移
    public void move() {
        // velX and velY are the current frame's offsets set by updateFrame, so each move steps by
        // that frame's offset.
        posX += velX;
        posY += velY;
    }

    // 平移精灵
    public void translate(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    // 面向设置
    public void setDirection(byte dir) {
        direction = dir;
    }

    public void setLayer(byte layer) {
        this.layer = layer;
    }

    public void setOverrideAction(int action) {
        this.overrideAction = action;
    }

    public void updateFrame() {
    	// 每个动作有四个朝向
        try {
            // Animations are stored four per action, one per direction; for example, action 2
            // facing direction 3 uses animation 11.
            frames = animation.animations[actionId * 4 + direction];
            // The frame's image index selects the part boxes that paint draws and that
            // collidesWith tests against.
            boxes = animation.parts[frames.imageIndices[frameIndex]];
            velX = frames.offsetX[frameIndex];
            velY = frames.offsetY[frameIndex];
        } catch(Exception e) {
            // Any failure is printed together with the sprite's state and then swallowed. Fields
            // assigned before the failure keep their new values, and the others keep their old
            // ones.
            System.out.println("ID=" + this.id);
            System.out.println("sortID=" + this.sortId);
            System.out.println("actID=" + this.actionId);
            System.out.println("curDir=" + this.direction);
            System.out.println("curFrameIndex=" + this.frameIndex);
            System.out.println("frameNum=" + frames.frameCount);
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the frame, or handles reaching the end; nextFrame advances frameIndex.
     */
    public void advanceAnimation() {
    	// 当前播放的帧数大于当前的动画帧数
        if(frameIndex >= frames.frameCount) {
        	// 那么从第一帧开始播放动画
            frameIndex = 0;
            // For sortId 3, the end of action 1 only fires the pending callback, while the end of
            // action 2 switches to action 1 and then fires it. Other actions just restart at frame
            // 0 without calling updateFrame.
            if(sortId == 3) {
                if(actionId == 1) {
                    if(callbackPending) {
                        callbackPending = false;
                        if(DoMidlet.instance.canvas.listener != null) {
                            DoMidlet.instance.canvas.listener.onEvent();
                        }
                    }
                } else if(actionId == 2) {
                    setAction((byte) 1);
                    if(callbackPending) {
                        callbackPending = false;
                        if(DoMidlet.instance.canvas.listener != null) {
                            DoMidlet.instance.canvas.listener.onEvent();
                        }
                    }
                }
            } else if(kind == 13) {
            	// 播放完成后按当前动作切换到下一个动作
                if(actionId == 1) {
                    // Kind 13 chains action 1 into 2 and action 3 into 0. Actions 0 and 2 restart
                    // at frame 0 without refreshing the frame data.
                    setAction((byte) 2);
                } else if(actionId == 3) {
                    setAction((byte) 0);
                }
            } else {
                // Every other sprite returns to action 0, frame 0, through reset, which may fire
                // the pending callback.
                reset();	// 重置精灵的状态
            }
        	// 随机设置动画
            if(wanderRange > 0 && !invulnerable && GraphicsUtil.randomInt(0, 100) < 20) {
                // If the sprite has a wander range and is not invulnerable, about one action end
                // in five (randomInt gives 0 to 99, below 20) switches to action 1; setAction
                // ignores this when the action is already 1.
                setAction((byte) 1);
            }
        } else {
            updateFrame();
        }
    }

    public void nextFrame() {
        ++frameIndex;
        // Actions 0 and 1 wrap to frame 0 here unless kind is 13 or sortId is 3. In every other
        // case frameIndex is left at frameCount, so advanceAnimation's end-of-action branch
        // handles it.
        if(frameIndex >= frames.frameCount) {
            if(((actionId == 0) || (actionId == 1)) &&
               (kind != 13) && (sortId != 3)) {
                frameIndex = 0;
            }
        }
    }

    public void update() {
        // Hidden sprites neither animate nor count down lifeTicks.
        if(hidden) {
            return;
        }
        advanceAnimation();
        if((kind == 8) || (kind == 9)) {
            // For kinds 8 and 9 with lifeTicks 3, updates one to three decrement the count and the
            // fourth sets expired.
            if(lifeTicks > 0) {
                --lifeTicks;
            } else {
                expired = true;
            }
        }
    }

    public void setAction(byte action) {
        // Setting the current action again returns early, so the animation is not restarted from
        // frame 0.
        if(actionId == action) {
            return;
        }
        actionId = action;
        frameIndex = 0;
        updateFrame();
    }

    public void paint(Graphics g, int camX, int camY, int uiX, int uiY) {
        if(hidden) {
            return;
        }
        // World to screen: subtract the camera and add the UI origin; for example, posX 100, camX
        // 40 and uiX 8 draw at x 68.
        int screenX = posX - camX + uiX;
        int screenY = posY - camY + uiY;
        animation.paintPart(g, boxes, screenX, screenY);
    }

    public boolean collidesWith(int x, int y, int w, int h) {
        // The hit box is relative to the sprite's position and comes from the current frame's
        // boxes.
        return(GraphicsUtil.rectsOverlap(posX + boxes.hitBox.x, posY + boxes.hitBox.y,
                                          boxes.hitBox.width, boxes.hitBox.height, x, y, w, h));
    }

    // 设置朝向
    public void faceToward(int tx, int ty) {
        int centerX = posX + (width >> 1);
        int centerY = posY + (height >> 1);
        // Measured from the sprite's centre. When the horizontal distance is larger, the result is
        // 2 for a target on the left and 3 otherwise. Otherwise it is 1 for a target below and 0
        // for one above or level, and ties go to the vertical case. For example, centre (50,50)
        // and target (10,60) give 40 > 10 and the centre is right of the target, so 2.
        if(centerX > tx) {
            if(Math.abs(tx - centerX) > Math.abs(ty - centerY)) {
                setDirection((byte)2);
            } else if((ty - centerY) > 0) {
                setDirection((byte)1);
            } else {
                setDirection((byte)0);
            }
        } else {
            if(Math.abs(tx - centerX) > Math.abs(ty - centerY)) {
                setDirection((byte)3);
            } else if((ty - centerY) > 0) {
                setDirection((byte)1);
            } else {
                setDirection((byte)0);
            }
        }
    }
}
