/*
 * Draws one line of text clipped to a fixed width. Text that fits is drawn in place. Longer text
 * moves left by speed pixels for each tick after start, and once it has fully passed out it
 * restarts from just beyond the right edge. tick only advances the offset; draw detects the end
 * and rewinds.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 滚动文本
public class ScrollingText {
	
	private String text;
	private int scrollOffset;	// 滚动偏移
    private int width;	
    private int speed;
    private boolean running;
    private boolean finished;
    
    // 初始化滚动文本
    public ScrollingText(String text, int width, int speed) {
        this.text = text;		// 输入滚动文本
        scrollOffset = 0;		// 滚动文本偏移
        this.width = width;
        this.speed = speed;
        running = false;
        finished = false;
    }

    public void start() {
        running = true;
    }

    public void reset() {
        scrollOffset = 0;
        running = false;
        finished = false;
    }

    // 循环随时间滚动
    public void tick() {
        if(text == null) {
            return;
        }
        if(running) {
            ++scrollOffset;
        }
    }

    public void draw(Graphics g, int x, int y, int color, int shadow, byte shadowType) {
        if(text == null) {
            return;
        }
        Font font = g.getFont();
        g.setClip(x, y, width, font.getHeight());
        int actualWidth = font.stringWidth(text);
        if(actualWidth <= width) {
            GraphicsUtil.drawOutlinedString(g, text, x, y, color, shadow, shadowType);
        } else {
            // The text's shift is offset × speed; once the shift reaches the text width, the
            // offset becomes -(width/speed+1). For example, width 60 and speed 4 give -16, a shift
            // of -64, so the text re-enters from the right. finished stays true until reset.
            int curX = scrollOffset * speed;
            if(curX >= actualWidth) {
                finished = true;
                scrollOffset = -(width / speed + 1);	// 负数表示重新开始滚动
            }
            GraphicsUtil.drawOutlinedString(g, text, x - curX, y, color, shadow, shadowType);
        }
    }
}
