package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameCallback {

    private GameCanvas self;
    private static Font font = InputUtil.smallFont;
    private static int fontHeight = font.getHeight();
    private byte state;
    private byte prevState;
    private boolean alignRight;
    private int border;      // Height of the black top/bottom bars.
    Registry listener;
    private String currentScript;
    private String[] labels2 = {"", ""};
    private byte[] codes = {-1, -1};
    String[] labels = {"Auto", "player"};
    private int cameraSpeedX;
    private int cameraSpeedY;
    private boolean scrollLocked;
    private boolean finished;
    public FadeEffect map;
    public int viewX;
    public int viewY;
    public static CardData[] entityTypes;
    public Hero player;
    private Vector effectList = new Vector(20, 10);
    public Vector effects2 = new Vector(10, 2);
    public boolean levelOver;
    public String caption;
    public int maxProgress;
    public int progress;
    public int barY = font.getHeight();
    public int barX = 182;
    private byte overlayMode;
    private final int baseY;
    private int scrollPos;
    private int scrollIndex;
    private String currentMessage;
    private Vector messages;
    private TextBox[] slotIcons;
    private int[][] cooldowns;
    private Image[] frames2;
    private Image[] portraits;
    private Image cornerImage;
    public Image menuBackground;
    Image digitsImage;
    Image iconImage;
    Image pipImage;
    private ActionFile panelRenderer;
    private ActionFile smallRenderer;
    private boolean inPanel;
    private String panelTitle;
    private TextBox tooltip;
    private String caption3;
    private int captionStart;
    private byte slideOffset;
    private byte menuOption;
    byte equipSlot;
    private byte cursorIndex;
    private byte focusIndex;
    private short listCursor;
    private byte blinkPhase;
    byte level;
    private int panelX;
    private int panelY;
    private int boxWidth;
    private int panelH;
    private Vector itemList;
    private boolean cursorShown;
    private boolean hasNotice;
    private boolean musicEnabled;
    DetailState inventory;
    private boolean isDetailMode;
    private Vector entries;
    public static Image numberSheet;
    private int frameWidth;
    private boolean hudHidden;

    /**
     * Paints one frame of play on the fixed 240x320 screen. Back layer, objects and front layer
     * come first, so the front layer hides objects behind it. Effects and the HUD follow. Nothing
     * is drawn until a map is set.
     */
    void paintScene(Graphics g) {
        if (map == null) {
            return;
        }

        map.paintBack(g, 0, 0);
        paintObjects(g);
        map.paintFront(g, 0, 0);

        for (int i = 0; i < effects2.size(); i++) {
            ((Sprite) effects2.elementAt(i)).paint(g, viewX, viewY, 0, 0);
        }

        paintSlotIcons(g);
        InputUtil.applyClip(g);

        // Only one top overlay shows at a time: the countdown first, then the level-end bar, then
        // the scrolling caption.
        if (overlayMode > 0) {
            paintCountdown(g);
        } else if (levelOver) {
            paintProgressBar(g);
        } else {
            GraphicsUtil.drawString(g, caption3, 240 + captionStart, 0, 0, 16777215);
        }

        if (!hudHidden) {
            paintTopBar(g, 5);
        }

        if (state != 70) {
            // The bottom bar slides down while musicEnabled is set and back up otherwise.
            if (musicEnabled) {
                // Slides out at 4 px per frame and back at 2 px per frame, so it stays within 0 to
                // 40.
                if (slideOffset < 40) {
                    slideOffset += 4;
                } else {
                    slideOffset = 40;
                }
            } else if (slideOffset > 0) {
                slideOffset -= 2;
            } else {
                slideOffset = 0;
            }
            // The bar's resting top sits 2 px above the bottom bar image's height, and slideOffset
            // pushes it further down.
            paintBottomBar(g, 320 - menuBackground.getHeight() - 2 + slideOffset);
        }

        // The letterbox bars are drawn last so they cover scene and HUD alike. The clip is left at
        // the bottom bar.
        if (alignRight) {
            g.setColor(0);
            g.setClip(0, 0, 240, border);
            g.fillRect(0, 0, 240, border);
            g.setClip(0, 320 - border, 240, border);
            g.fillRect(0, 320 - border, 240, border);
        }
    }

    private void paintCountdown(Graphics g) {
        g.setClip(90, 10, 146, baseY);
        // The frame is scrollPos * 2 wide and centred on x = 163.
        paintFrame(g, 163 - scrollPos, 10, scrollPos << 1, baseY);
        g.setClip(94, 10, 138, baseY);
        // The text scrolls in from the right by scrollIndex, clipped 4 px inside the frame.
        // Vertical centring: baseY 20 with a 12 px font gives y = 14.
        GraphicsUtil.drawString(g, currentMessage, 236 - scrollIndex, 10 + (baseY - font.getHeight() >> 1), -1, 0);
    }

    private void paintProgressBar(Graphics g) {
        GraphicsUtil.drawString(g, caption, 240 - font.stringWidth(caption), 1, 0, 16777215);

        g.setClip(barX, barY, 57, 9);
        g.setColor(4013368);
        g.fillRect(barX + 1, barY + 1, 55, 7);
        g.setColor(16776960);
        // Fill width scales progress to the 55 px interior, so maxProgress must not be zero.
        // Progress 30 of 60 gives 27 px.
        g.fillRect(barX + 1, barY + 1, progress * 55 / maxProgress, 7);
        g.setColor(15976556);
        g.drawLine(barX + 1, barY + 1, barX + progress * 55 / maxProgress, barY + 1);
        g.drawLine(barX + 1, barY + 8 - 1, barX + progress * 55 / maxProgress, barY + 8 - 1);
        g.setColor(15960172);
        g.drawLine(barX + 1, barY, barX + 56 - 1, barY);
        g.drawLine(barX + 1, barY + 8, barX + 56 - 1, barY + 8);
        g.drawLine(barX, barY + 1, barX, barY + 8 - 1);
        g.drawLine(barX + 56, barY + 1, barX + 56, barY + 8 - 1);
    }

    private void paintSlotIcons(Graphics g) {
        // Up to three icons, stopping at the first slot whose cooldowns[1] entry is not positive.
        // cooldowns[0] holds each icon's x, and icons stack upward from the bottom bar.
        for (int i = 0; i < 3 && cooldowns[1][i] > 0; i++) {
            slotIcons[i].paint(g, cooldowns[0][i], 320 - (i + 1) * font.getHeight() - menuBackground.getHeight() - 14);
        }
    }

    /**
     * Layering: kinds 11 and 3 go beneath everything. Then all other kinds except 7 are drawn
     * depth-sorted, then summoned riders, and kind 7 goes last on top. Null slots are skipped in
     * every pass.
     */
    private void paintObjects(Graphics g) {
        int count = effectList.size();

        for (int i = 0; i < count; i++) {
            GameObject obj = (GameObject) effectList.elementAt(i);

            if (obj != null && (obj.kind == 11 || obj.kind == 3)) {
                obj.paint(g, viewX, viewY, 0, 0);
            }
        }

        // This pass reorders effectList in place, so the sorted order carries over to the next
        // frame. count is read once, so the list must not grow or shrink while painting.
        for (int i = 0; i < count; i++) {
            GameObject obj = (GameObject) effectList.elementAt(i);

            if (obj != null) {
                // Selection sort by bottom edge so that lower objects are drawn over higher ones.
                int baseline = obj.posY + obj.height;
                int nextIndex = i;

                if (i < count - 1) {
                    for (int j = i + 1; j < count; j++) {
                        GameObject rival = (GameObject) effectList.elementAt(j);

                        if (rival != null) {
                            int rivalLine = rival.posY + rival.height;

                            if (rivalLine < baseline) {
                                baseline = rivalLine;
                                nextIndex = j;
                            }
                        }
                    }

                    Object swap = effectList.elementAt(nextIndex);
                    effectList.setElementAt(swap, i);
                    effectList.setElementAt(obj, nextIndex);
                }

                // Re-read after the swap, since slot i now holds the object with the lowest bottom
                // edge.
                obj = (GameObject) effectList.elementAt(i);

                switch (obj.kind) {
                    case 3:
                    case 7:
                    case 11:
                        continue;

                    case 8:
                    case 9:
                        // Blinks out while its life is running low.
                        if (((CharacterSprite) obj).lifeTicks < 16 && GraphicsUtil.tickCount % 4 >= 2) {
                            continue;
                        }

                        obj.paint(g, viewX, viewY, 0, 0);
                        continue;

                    default:
                        // While the player is in action state 12 or 13, marked objects are skipped
                        // here. The summons pass below draws the riders it finds.
                        if (player.actionState != 12 && player.actionState != 13) {
                            obj.paint(g, viewX, viewY, 0, 0);
                        } else if (!obj.marked) {
                            obj.paint(g, viewX, viewY, 0, 0);
                        }

                        continue;
                }
            }
        }

        if (player.actionState == 12 || player.actionState == 13) {
            Object carried = null;

            for (int i = 0; i < player.summons.size(); i++) {
                int[] slot = (int[]) player.summons.elementAt(i);
                // Each summons entry holds a position in [0] and [1] and an entity id in [2].
                // Direction 0 paints the rider under the animation, any other direction paints it
                // over.
                GameObject rider = findEntity(slot[2]);

                if (rider != null) {
                    if (rider.direction == 0) {
                        rider.paint(g, viewX, viewY, 0, 0);
                        player.animation.paintAnim(g, player.spare, player.frameIndex, slot[0], slot[1]);
                    } else {
                        player.animation.paintAnim(g, player.spare, player.frameIndex, slot[0] - viewX, slot[1] - viewY);
                        rider.paint(g, viewX, viewY, 0, 0);
                    }
                }
            }
        }

        for (int i = 0; i < count; i++) {
            GameObject obj = (GameObject) effectList.elementAt(i);

            if (obj != null && obj.kind == 7) {
                obj.paint(g, viewX, viewY, 0, 0);
            }
        }
    }

    /**
     * Clips to the target rectangle and offsets the whole image so that only the source region
     * shows at x, y. The clip stays set for whatever is drawn next.
     */
    public static void drawClippedImage(Graphics g, Image img, int x, int y, int srcX, int srcY, int srcW, int srcH) {
        g.setClip(x, y, srcW, srcH);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a non-negative number from a sheet of ten equal-width digit cells, with row choosing
     * one of `rows` horizontal strips. Align 0 puts x at the left edge, 1 at the right edge and 2
     * at the centre. Negative values draw as 0. The return is always digits * charWidth, even when
     * the overflow strip is drawn instead.
     */
    int drawNumber(Graphics g, Image img, long value, int x, int y, int rows, int row, int maxDigits, int align) {
        int stringSize = 0;
        int startX = 0;
        int charWidth = img.getWidth() / 10;
        int charHeight = img.getHeight() / rows;

        if (value < 0L) {
            value = 0L;
        }

        int digits = 1;
        long[] params = new long[2];
        params[0] = value;
        params[1] = 1L;

        // params[0] ends as the leading digit, params[1] as the matching power of ten.
        while (params[0] > 9L) {
            digits++;
            params[0] /= 10L;
            params[1] *= 10L;
        }

        // Numbers longer than maxDigits show frame 3 of the five-frame strip frames2[2] in place
        // of any digits.
        if (digits > maxDigits) {
            for (int i = 0; i < maxDigits; i++) {
                drawImageStrip(g, frames2[2], x, y, 5, 3, align);
            }
        } else {
            for (int i = 0; i < digits; i++) {
                if (i == 0) {
                    switch (align) {
                        case 0:
                            startX = x;
                            break;

                        case 1:
                            startX = x - charWidth * digits;
                            break;

                        case 2:
                            // Centred example: charWidth 8 and three digits start 12 px left of x.
                            startX = x - (charWidth * digits >> 1);
                            break;
                    }

                    drawClippedImage(g, img, startX, y, (int) (params[0] * charWidth), row * charHeight, charWidth, charHeight);
                } else {
                    params[1] /= 10L;

                    switch (align) {
                        case 0:
                            startX = x + charWidth * i;
                            break;

                        case 1:
                            startX = x + charWidth * (i - digits);
                            break;

                        case 2:
                            startX = x - (charWidth * digits >> 1) + charWidth * i;
                            break;
                    }

                    // Digits after the first come from value / power % 10, with the power cut by
                    // ten each step. For 3047 the powers 100, 10 and 1 give 0, 4 and 7 after the
                    // leading 3.
                    drawClippedImage(g, img, startX, y, (int) (value / params[1] % 10L * charWidth), row * charHeight, charWidth, charHeight);
                }
            }
        }

        return digits * charWidth;
    }

    /**
     * Draws cell `index` of a horizontal strip cut into `frames` equal widths, aligned as in
     * drawNumber. Returns the cell width.
     */
    int drawImageStrip(Graphics g, Image img, int x, int y, int frames, int index, int align) {
        int frameWidth = img.getWidth() / frames;
        int frameHeight = img.getHeight();
        int alignedX = 0;

        switch (align) {
            case 0:
                alignedX = x;
                break;

            case 1:
                alignedX = x - frameWidth;
                break;

            case 2:
                alignedX = x - (frameWidth >> 1);
                break;
        }

        drawClippedImage(g, img, alignedX, y, index * frameWidth, 0, frameWidth, frameHeight);
        return frameWidth;
    }

    public void paintTopBar(Graphics g, int top) {
        g.setClip(0, 0, 100, 100);
        g.drawImage(player.headBackground, 5, top, 0);
        g.drawImage(player.headIcon, 10, top, 0);
        paintMeter(g, 40, 16);

        if (player.energyStage > 0) {
            // numberSheet is cut into eleven equal cells.
            int digitWidth = numberSheet.getWidth() / 11;
            int numberX = 5;
            String maxLabel = new StringBuffer().append("/").append(player.energyMax).toString();
            // Each energy stage below 3 lifts the text 5 px, so stage 1 draws at y = 11 and stage
            // 3 at y = 21.
            int textTop = 21 - (3 - player.energyStage) * 5;
            GraphicsUtil.drawImageText(g, numberSheet, maxLabel, numberX, textTop, digitWidth, 0);
        }
    }

    public void paintBottomBar(Graphics g, int top) {
        int spacing = 2 + pipImage.getHeight();
        // Reads as (240 - 4 * height - 6) / 2. Pips 20 px high start at x = 77. Spacing uses the
        // pip height for the horizontal step as well.
        int startX = 240 - (pipImage.getHeight() << 2) - 6 >> 1;

        for (int i = 0; i < 4; i++) {
            drawClippedImage(g, pipImage, startX + i * spacing, top - 5, 0, 0, pipImage.getWidth(), pipImage.getHeight());
        }

        int iconLead = startX + 5;

        for (int i = 0; i < player.learnedSkills.size(); i++) {
            // The skill sheet has four icons per player type, so type t uses columns 4t to 4t + 3.
            drawClippedImage(g, player.skillIcons, iconLead + i * spacing, top, (4 * player.type + i) * player.iconWidth, 0, player.iconWidth, player.iconHeight);
        }

        for (int i = 0; i < 4; i++) {
            drawImageStrip(g, iconImage, iconLead + i * spacing, top, 6, i, 0);
        }
    }

    public void paintFrame(Graphics g, int x, int y, int width, int height) {
        int imgWidth = menuBackground.getWidth();
        int imgHeight = menuBackground.getHeight();
        // Tile counts round up so partial tiles reach the edge, and the clip trims them. Width 50
        // with 16 px tiles needs 4 columns.
        int tileCountX = width / imgWidth;
        int tileCountY = height / imgHeight;

        if (width > tileCountX * imgWidth) {
            tileCountX++;
        }

        if (height > tileCountY * imgHeight) {
            tileCountY++;
        }

        g.setClip(x, y, width, height);

        for (int ix = 0; ix < tileCountX; ix++) {
            for (int iy = 0; iy < tileCountY; iy++) {
                g.drawImage(menuBackground, x + ix * imgWidth, y + iy * imgHeight, 0);
            }
        }

        GraphicsUtil.drawRotatedRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 0, x - 5, y - 5);
        GraphicsUtil.drawRotatedRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2, x + width - cornerImage.getWidth() + 5, y - 5);
        GraphicsUtil.drawRotatedRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 1, x - 5, y + height - cornerImage.getHeight() + 5);
        GraphicsUtil.drawRotatedRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 3, x + width - cornerImage.getWidth() + 5, y + height - cornerImage.getHeight() + 5);
    }

    public void paintBorderTiles(Graphics g, Image img, int x, int y, int width, int height, int col) {
        // The image holds four patches side by side, and col picks one. The top and bottom edges
        // are fixed at 0 and 320 - patch width, and the sides at 0 and 240 - patch width.
        int tilePatchWidth = img.getWidth() >> 2;
        int tilePatchHeight = img.getHeight();
        int cols = width / tilePatchHeight;
        int rows = (height - (tilePatchWidth << 1)) / tilePatchHeight;

        for (int i = 0; i < cols; i++) {
            GraphicsUtil.drawRotatedRegion(g, img, tilePatchWidth * col, 0, tilePatchWidth, tilePatchHeight, 5, x + i * tilePatchHeight, 0);
            GraphicsUtil.drawRotatedRegion(g, img, tilePatchWidth * col, 0, tilePatchWidth, tilePatchHeight, 6, x + i * tilePatchHeight, 320 - tilePatchWidth);
        }

        for (int i = 0; i < rows; i++) {
            GraphicsUtil.drawRotatedRegion(g, img, tilePatchWidth * col, 0, tilePatchWidth, tilePatchHeight, 0, 0, y + tilePatchWidth + i * tilePatchHeight);
            GraphicsUtil.drawRotatedRegion(g, img, tilePatchWidth * col, 0, tilePatchWidth, tilePatchHeight, 2, 240 - tilePatchWidth, y + tilePatchWidth + i * tilePatchHeight);
        }

        GraphicsUtil.drawRotatedRegion(g, img, tilePatchWidth * col, 0, tilePatchWidth, tilePatchHeight, 5, x + cols * tilePatchHeight, 0);
        GraphicsUtil.drawRotatedRegion(g, img, tilePatchWidth * col, 0, tilePatchWidth, tilePatchHeight, 6, x + cols * tilePatchHeight, 320 - tilePatchWidth);
        GraphicsUtil.drawRotatedRegion(g, img, tilePatchWidth * col, 0, tilePatchWidth, tilePatchHeight, 0, 0, y + tilePatchWidth + rows * tilePatchHeight);
        GraphicsUtil.drawRotatedRegion(g, img, tilePatchWidth * col, 0, tilePatchWidth, tilePatchHeight, 0, width - tilePatchWidth, y + tilePatchWidth + rows * tilePatchHeight);
    }

    void paintMeter(Graphics g, int x, int y) {
        int cellWidth = digitsImage.getWidth() / 5;
        int cellHeight = digitsImage.getHeight();

        // Two rows of five cells; energy / 10 picks the cell colour, energy % 10 the count of filled cells.
        for (int i = 0; i < 5; i++) {
            // Example: energy 27 uses frame 1 for filled and frame 2 for empty cells. The top row
            // is fully filled and the bottom row fills its first two. Frame indices stay within 0
            // to 4 only for energy 0 to 40.
            int frameIndex = (player.energy % 10 > i) ? (3 - player.energy / 10) : (4 - player.energy / 10);
            drawClippedImage(g, digitsImage, x + i * (cellWidth + 2), y, frameIndex * cellWidth, 0, cellWidth, cellHeight);
        }

        for (int i = 0; i < 5; i++) {
            int frameIndex = (player.energy % 10 > i + 5) ? (3 - player.energy / 10) : (4 - player.energy / 10);
            drawClippedImage(g, digitsImage, x + i * (cellWidth + 2), y + 2 + cellHeight, frameIndex * cellWidth, 0, cellWidth, cellHeight);
        }
    }

    public void paintPanel(Graphics g) {
        paintFrame(g, panelX + 5, panelY + 5, boxWidth - 10, panelH - 10);
        int titleY = 0;
        int tipY = 0;

        if (inPanel) {
            int listTitleY = 75;
            int listTipY = 96;
            panelRenderer.paintAction(g, 3 + equipSlot, 120, 160);

            if (itemList.size() < 4) {
                for (int i = 0; i < itemList.size(); i++) {
                    Equipment obj = (Equipment) itemList.elementAt(i);
                    g.setClip(panelX + 23 + i * 33, panelY + 45, 32, 32);
                    g.drawImage(portraits[obj.card.imageIndex], panelX + 23 + i * 33, panelY + 45, 0);
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    // With four or more items, the window of four scrolls so that the cursor stays
                    // in the last slot once it passes 3. Cursor 6 shows items 3 to 6. itemList
                    // must hold at least listCursor + 1 entries.
                    Equipment obj = (Equipment) itemList.elementAt(listCursor < 4 ? i : listCursor - 3 + i);
                    g.setClip(panelX + 23 + i * 33, panelY + 45, 32, 32);
                    g.drawImage(portraits[obj.card.imageIndex], panelX + 23 + i * 33, panelY + 45, 0);
                }
            }

            if (listCursor < 4) {
                panelRenderer.paintAction(g, 17 + GraphicsUtil.tickCount % 3, panelX + 39 + listCursor * 33, panelY + 63);
            } else {
                // 99 is three cells of 33, the last visible slot.
                panelRenderer.paintAction(g, 17 + GraphicsUtil.tickCount % 3, panelX + 39 + 99, panelY + 63);
            }

            if (panelTitle != null) {
                g.setColor(16776960);
                g.setClip(panelX + 10, panelY + listTitleY, boxWidth, font.getHeight());
                g.drawString(panelTitle, panelX + 10, panelY + listTitleY, 0);
            }

            if (tooltip != null) {
                tooltip.paint(g, panelX + 10, panelY + listTipY);
            }

            if (hasNotice) {
                // blinkPhase alternates between the two notice frames.
                panelRenderer.paintAction(g, blinkPhase == 0 ? 5 : 6, 120, 160);
            }
        } else {
            switch (menuOption) {
                case 0:
                    titleY = 124;
                    tipY = 146;
                    panelRenderer.paintAction(g, menuOption, 120, 160);

                    for (int i = 0; i < 2; i++) {
                        if (player.equips[i] != null) {
                            g.setClip(panelX + 28 + i * 88, panelY + 94, 32, 32);
                            g.drawImage(portraits[player.equips[i].card.imageIndex], panelX + 33 + i * 78, panelY + 94, 0);
                        }
                    }

                    player.animation.paintAnim(g, 1, GraphicsUtil.tickCount, panelX + 38, panelY + (player.type == 2 ? 90 : 74));

                    if (cursorShown) {
                        panelRenderer.paintAction(g, 17 + GraphicsUtil.tickCount % 3, panelX + 49 + equipSlot * 78, panelY + 112);
                    }

                    paintMeter(g, panelX + 108, panelY + 41);
                    drawNumber(g, frames2[0], player.gold, panelX + 125, panelY + 60, 1, 0, 4, 2);
                    drawNumber(g, frames2[0], player.defense, panelX + 125, panelY + 76, 1, 0, 4, 2);
                    break;

                case 1:
                    titleY = 35;
                    tipY = 60;
                    panelRenderer.paintAction(g, menuOption, 120, 160);
                    break;

                case 2:
                    titleY = 104;
                    tipY = 126;
                    panelRenderer.paintAction(g, 2, 120, 160);
                    player.animation.paintAnim(g, 1, GraphicsUtil.tickCount, panelX + 83, panelY + (player.type == 2 ? 90 : 74));

                    if (player.learnedSkills.size() > 0) {
                        for (int i = 0; i < player.learnedSkills.size(); i++) {
                            GraphicsUtil.drawRotatedRegion(g, player.skillIcons, player.getSkillIndex(i) * player.skillIcons.getHeight(), 0, player.skillIcons.getHeight(), player.skillIcons.getHeight(), 0, panelX + 26 + i * (player.skillIcons.getHeight() + 7), panelY + 76);
                        }
                    }

                    if (cursorShown) {
                        panelRenderer.paintAction(g, 20 + GraphicsUtil.tickCount % 3, panelX + 39 + cursorIndex * (player.skillIcons.getHeight() + 7), panelY + 89);
                    }

                    break;
            }

            if (panelTitle != null) {
                g.setColor(16776960);
                g.setClip(panelX + 10, panelY + titleY, boxWidth, font.getHeight());
                g.drawString(panelTitle, panelX + 10, panelY + titleY, 0);
            }

            if (tooltip != null) {
                tooltip.paint(g, panelX + 10, panelY + tipY);
            }
        }
    }

    void paintSelectionFrame(Graphics g) {
        paintFrame(g, panelX + 5, panelY + 5, boxWidth - 10, panelH - 10);

        // Only focusIndex values 0 to 4 draw anything.
        for (int i = 0; i < 5; i++) {
            if (i == focusIndex) {
                panelRenderer.paintAction(g, i + 12, 120, 160);
            }
        }
    }

    void paintDetailPanel(Graphics g) {
        paintFrame(g, panelX + 5, panelY + 5, boxWidth - 10, panelH - 10);
        panelRenderer.paintAction(g, 7, 120, 160);
        // The cursor grid is four columns wide. Indices 0 to 3 use the top row and all later ones
        // the lower row, matching paintUnitGrid.
        panelRenderer.paintAction(g, 17 + GraphicsUtil.tickCount % 3, panelX + 39 + listCursor % 4 * 33, listCursor > 3 ? (panelY + 93) : (panelY + 63));
        drawNumber(g, frames2[0], inventory.value, panelX + 51, panelY + 22, 1, 0, 8, 0);

        if (!isDetailMode) {
            if (panelTitle != null) {
                g.setColor(16776960);
                g.setClip(panelX + 5, panelY + 102, boxWidth, font.getHeight());
                g.drawString(panelTitle, panelX + 5, panelY + 102, 0);
                Equipment obj = (Equipment) entries.elementAt(listCursor);

                // Entries above the current level show the red label in place of the number.
                if (obj.card.requiredLevel <= level || isDetailMode) {
                    int frame = obj.card.iconIndex;
                    smallRenderer.paintAnim(g, 0, GraphicsUtil.tickCount, panelX + 118, panelY + 110);
                    drawNumber(g, frames2[0], frame, panelX + 130, panelY + 112, 1, 0, 8, 0);
                } else {
                    g.setColor(16711680);
                    g.drawString("\u672a\u5f00\u542f", panelX + 110, panelY + 102, 0);
                }
            }

            if (tooltip != null) {
                tooltip.paint(g, panelX + 10, panelY + 128);
            }

            paintUnitGrid(g, entries);

            if (hasNotice) {
                panelRenderer.paintAction(g, blinkPhase == 0 ? 8 : 9, 120, 160);
            }
        } else {
            if (panelTitle != null) {
                g.setColor(16776960);
                g.setClip(panelX + 5, panelY + 102, boxWidth, font.getHeight());
                g.drawString(panelTitle, panelX + 5, panelY + 102, 0);
                Equipment obj = (Equipment) inventory.items.elementAt(listCursor);
                // Detail mode shows half of iconIndex.
                int frame = obj.card.iconIndex >> 1;
                smallRenderer.paintAnim(g, 0, GraphicsUtil.tickCount, panelX + 120, panelY + 120);
                drawNumber(g, frames2[0], frame, panelX + 130, panelY + 112, 1, 0, 8, 0);
            }

            if (tooltip != null) {
                tooltip.paint(g, panelX + 10, panelY + 128);
            }

            paintUnitGrid(g, inventory.items);

            if (hasNotice) {
                panelRenderer.paintAction(g, blinkPhase == 0 ? 10 : 11, 120, 160);
            }
        }
    }

    void paintUnitGrid(Graphics g, Vector list) {
        // Shows two rows of four; past the first eight, the rows around the cursor are shown.
        for (int idx = 0; idx < list.size(); idx++) {
            Equipment obj = (Equipment) list.elementAt(idx);
            // Entries above the current level are drawn with portrait 0.
            byte index = obj.card.requiredLevel <= level ? obj.card.imageIndex : 0;

            if (idx < 8 && listCursor < 8) {
                GraphicsUtil.drawRotatedRegion(g, portraits[index], 0, 0, 32, 32, 0, panelX + 23 + idx % 4 * 33, idx > 3 ? (panelY + 76) : (panelY + 44));
            } else if (idx / 4 == listCursor / 4 || idx / 4 == listCursor / 4 - 1) {
                GraphicsUtil.drawRotatedRegion(g, portraits[index], 0, 0, 32, 32, 0, panelX + 23 + idx % 4 * 33, idx / 4 == listCursor / 4 ? (panelY + 76) : (panelY + 44));
            }
        }
    }
}
