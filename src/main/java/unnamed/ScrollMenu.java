/*
 * Vertical list that shows visibleCount items starting at topIndex and keeps one selected item.
 * Each item gets a ScrollingText built from its toString, or "Null" for a null entry, and only the
 * selected view is started and ticked. update reads up and down presses from InputUtil, moves the
 * selection and the window, and switches which view runs. paint draws the window using one of two
 * color triples.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollMenu {
    private Object[] items;
    private ScrollingText[] itemViews;
    private int width, itemHeight, visibleCount, topIndex, selected;
    private Font font;
    private boolean changed;
 
    public ScrollMenu(Object[] items, int width, int itemHeight, int visibleCount, Font font) {
        this.items = items;
        this.width = width;
        this.itemHeight = itemHeight;
        this.visibleCount = visibleCount;
        this.font = font;
        topIndex = 0;
        selected = 0;
        itemViews = new ScrollingText[this.items.length];
        for (int i = 0; i < itemViews.length; i++) {
            if (this.items[i] != null) {
                itemViews[i] = new ScrollingText(this.items[i].toString(), this.width, 2);
            } else {
                itemViews[i] = new ScrollingText("Null", this.width, 2);
            }
        }
        // An empty list starts nothing, though selected still reads 0.
        if (itemViews.length > 0) itemViews[selected].start();
    }
 
    public ScrollMenu(Object[] items, int width, int itemHeight, int visibleCount, Font font, boolean fitToItems) {
        this(items, width, itemHeight, visibleCount, font);
        // Shrinks the window to the item count when asked, so getHeight fits the list; 5 visible
        // rows over 3 items become 3.
        if (fitToItems && this.visibleCount > items.length) {
            this.visibleCount = items.length;
        }
    }
 
    public int getWidth() { return width; }
    public int getHeight() { return itemHeight * visibleCount; }
    public int getItemHeight() { return itemHeight; }
    public int getSelected() { return selected; }
    /**
     * Row of the selection inside the visible window, 0 at the top.
     */
    public int getSelectedOffset() { return selected - topIndex; }
    public int getSize() { return items.length; }
 
    public void update() {
        // Reset on every call and set only when the selection actually moves.
        changed = false;
        if (InputUtil.hasPressed()) {
            int prevSelected = selected;
            // isUp and isDown consume the pressed key, so one press moves one step.
            if (InputUtil.isUp()) {
                selected--;
                if (selected < 0) selected = 0;
                if (topIndex > selected) topIndex = selected;
            } else if (InputUtil.isDown()) {
                selected++;
                if (selected >= items.length) selected = items.length - 1;
                // Scrolls so the selection becomes the bottom row; visibleCount 4 and selected 5
                // give topIndex 2.
                if (topIndex < selected - visibleCount + 1) topIndex = selected - visibleCount + 1;
            }
            // At either end the clamp leaves selected unchanged, so no view restarts; the >= 0
            // test covers an empty list, where moving down clamps selected to -1.
            if (prevSelected != selected && selected >= 0) {
                itemViews[prevSelected].reset();
                itemViews[selected].start();
                changed = true;
            }
        }
    }
 
    /**
     * Only the selected item's text advances.
     */
    public void tickSelected() {
        if (itemViews.length > 0) itemViews[selected].tick();
    }
 
    public void paint(Graphics g, int x, int y, int[] normalColors, int[] selectedColors, byte alignment) {
        g.setFont(font);
        int yOffset = 0;
        // Alignment 0 centres text in the row, 2 aligns it to the bottom and anything else to the
        // top; a row of 20 with a font of 14 centres at (20-14)>>1 = 3.
        if (alignment == 0) {
            yOffset = itemHeight - font.getHeight() >> 1;
        } else if (alignment == 2) {
            yOffset = itemHeight - font.getHeight();
        }
        for (int i = 0; i < visibleCount; i++) {
            int idx = i + topIndex;
            if (idx >= items.length) break;
            if (selected == idx) {
                // Each color array gives two colors and a third entry narrowed to a byte, passed
                // straight to ScrollingText.draw.
                itemViews[idx].draw(g, x, y + itemHeight * i + yOffset, selectedColors[0], selectedColors[1], (byte) selectedColors[2]);
            } else {
                itemViews[idx].draw(g, x, y + itemHeight * i + yOffset, normalColors[0], normalColors[1], (byte) normalColors[2]);
            }
        }
    }
}
