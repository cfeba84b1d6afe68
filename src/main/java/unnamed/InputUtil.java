/*
 * Static input and drawing helper. Key codes are mapped to action numbers and kept in two slots,
 * pressedAction for the latest press and heldAction for the held key, with -1 meaning none.
 * Direction queries such as isUp test and clear the pressed slot, accepting either a direction
 * action or a second numeric action. It also holds two fonts, a stored clip rectangle and an image
 * cache keyed by lowercased names.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InputUtil {
    /**
     * -1 while nothing is pending; consume resets it to -1 when asked.
     */
    public static int pressedAction = -1;
    public static int heldAction = -1;

    public static final int ACTION_FIRE = 4;
    public static final int ACTION_UP = 0;
    public static final int ACTION_DOWN = 1;
    public static final int ACTION_LEFT = 2;
    public static final int ACTION_RIGHT = 3;

    public static final Font smallFont;
    public static final Font largeFont;
    public static int clipX, clipY, clipW, clipH;
    public static Hashtable imageCache;
    public static Display display;
    public static Canvas canvas;

    public static boolean isSupported() { return true; }
    public static boolean isSupportedAlt() { return true; }

    public static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    static {
        // Arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; 16 below is SIZE_LARGE.
        smallFont = Font.getFont(0, 0, 8);
        largeFont = Font.getFont(0, 0, 16);
        imageCache = new Hashtable();
    }

    public static void init(Display display, Canvas canvas) {
        InputUtil.display = display;
        InputUtil.canvas = canvas;
    }

    /**
     * Codes 1 to 5 map to actions 0 to 4, and any other code gives -1 so callers fall back to
     * mapOtherKey.
     */
    public static int mapDirectionKey(int keyCode) {
        switch (keyCode) {
            case 1: return ACTION_UP;
            case 2: return ACTION_DOWN;
            case 3: return ACTION_LEFT;
            case 4: return ACTION_RIGHT;
            case 5: return ACTION_FIRE;
            default: return -1;
        }
    }

    public static int mapOtherKey(int keyCode) {
        switch (keyCode) {
            case 6: return 9;
            case 7: return 10;
            // '#' (35) and '*' (42) map to 21 and 22.
            case 35: return 21;
            case 42: return 22;
            default: {
                // Digit characters '0'..'9' (48..57) map to 11..20, so '5' (53) gives 16.
                if (keyCode >= 48 && keyCode <= 57) return 11 + (keyCode - 48);
                return -1;
            }
        }
    }

    public static void setPressed(int keyCode) {
        // The sign is dropped first, so -3 and 3 map to the same action.
        keyCode = Math.abs(keyCode);
        pressedAction = mapDirectionKey(keyCode);
        if (pressedAction < 0) pressedAction = mapOtherKey(keyCode);
    }

    public static void setHeld(int keyCode) {
        keyCode = Math.abs(keyCode);
        heldAction = mapDirectionKey(keyCode);
        if (heldAction < 0) heldAction = mapOtherKey(keyCode);
    }

    public static final boolean hasPressed() { return pressedAction >= 0; }
    public static final boolean hasHeld() { return heldAction >= 0; }

    /**
     * Checks only pressedAction, never heldAction; with clear set, a match is consumed so a second
     * call returns false.
     */
    public static final boolean consume(int action, boolean clear) {
        boolean result = pressedAction == action;
        if (clear && result) pressedAction = -1;
        return result;
    }

    public static void clearAll() {
        pressedAction = -1;
        heldAction = -1;
    }

    public static void clearPressed() { pressedAction = -1; }
    public static void clearHeld() { heldAction = -1; }

    public static boolean isFire(boolean clear) {
        // 16 is what mapOtherKey gives for '5'; because of the short-circuit, only the check that
        // matched consumes the slot.
        return consume(ACTION_FIRE, clear) || consume(16, clear);
    }

    /**
     * 13, 19, 15 and 17 are what mapOtherKey gives for '2', '8', '4' and '6', and these four
     * queries always consume.
     */
    public static boolean isUp() {
        return consume(ACTION_UP, true) || consume(13, true);
    }

    public static boolean isDown() {
        return consume(ACTION_DOWN, true) || consume(19, true);
    }

    public static boolean isLeft() {
        return consume(ACTION_LEFT, true) || consume(15, true);
    }

    public static boolean isRight() {
        return consume(ACTION_RIGHT, true) || consume(17, true);
    }

    /**
     * Uses the rectangle last stored by setClip, which is all zeros before any call.
     */
    public static void applyClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void fillClip(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(clipX, clipY, clipW, clipH);
    }

    public static Image loadImage(String name) {
        // The cache key and the load both use the lowercased name, so names differing only in case
        // share one entry.
        if (imageCache.containsKey(name.toLowerCase())) {
            return (Image) imageCache.get(name.toLowerCase());
        }
        try {
            Image img = GraphicsUtil.loadCompressedImage(name.toLowerCase());
            imageCache.put(name.toLowerCase(), img);
            return img;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image loadImageVariant(String name, String paletteName) {
        // Key is the two lowercased names joined with no separator.
        String cacheKey = name.toLowerCase() + paletteName.toLowerCase();
        if (imageCache.containsKey(cacheKey)) {
            return (Image) imageCache.get(cacheKey);
        }
        try {
            Image img = GraphicsUtil.loadImageWithPalette(name.toLowerCase(), paletteName.toLowerCase());
            imageCache.put(cacheKey, img);
            return img;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Called before a new map is loaded. The image cache is cleared selectively by its users, so
     * this only asks the VM to collect what the old map left behind.
     */
    public static void freeMemory() {
        System.gc();
    }
}
