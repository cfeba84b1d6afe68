/*
 * Draws one frame of a chosen action from an ActionFile at a given point. drawAction stores the
 * action, then drawFrame picks the frame from the global tick counter, so playback loops without
 * any per-instance timer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 动作绘制实例

public class ActionDrawer {
	
	ActionFile animation; // 模型以及动作

    public int actionId;	// 当前动作编号
    public ActionFrames frames;	// 当前动作的帧序列
    public FrameBoxes boxes;	
    public int frameIndex;

    public int getAnimCount() {
        return animation.animCount;
    }

    public void drawAction(Graphics g, int action, int x, int y) {
        actionId = action;
        drawFrame(g, x, y);
    }

    // 绘制当前动作的当前帧
    public void drawFrame(Graphics g, int x, int y) {
        frames = animation.animations[actionId];
        // The frame follows GraphicsUtil.tickCount modulo the frame count; for example, tick 7
        // with 3 frames shows frame 1.
        frameIndex = GraphicsUtil.tickCount % frames.frameCount;
        boxes = animation.parts[frames.imageIndices[frameIndex]];
        animation.paintPart(g, boxes, x + frames.offsetX[frameIndex],
                             y + frames.offsetY[frameIndex]);
    }
}
