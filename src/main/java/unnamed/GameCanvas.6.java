package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and script host. invokeFunction maps numeric function codes to the methods below.
 * All layout assumes a fixed 240x320 screen.
 */
public class GameCanvas extends Canvas
        implements Runnable, GameCallback {
    private GameCanvas self;
    private static Font font = InputUtil.smallFont;
    /**
     * The static font is reached through a null-typed expression. Java resolves static fields by
     * type, so nothing is dereferenced. The font declaration must stay above this line, because
     * static initializers run in source order.
     */
    private static int fontHeight = ((GameCanvas) null).font.getHeight();
    private byte state;
    private byte prevState;
    private TextBox caption2;
    private int mapId;
    private boolean alignRight;
    private int border;
    Registry listener;
    private String currentScript;
    private String loadName;
    private byte actionMode;
    private String[] labels2 = {"", ""};
    private byte[] codes = {-1, -1};
    String[] labels = {"Auto", "player"};
    private byte menuType;
    private TextBox activeTextBox;
    private Vector dialogQueue = new Vector();
    private Vector dialogQueueTypes = new Vector();
    private int cameraOffsetX;
    private int cameraOffsetY;
    private GameObject[] enemies2;
    private int[] actorSpeeds;
    private int[] actorDistances;
    private int[] actorProgress;
    public FadeEffect map;
    public int viewX;
    public int viewY;
    UnitDef[] levelData;
    public static CardData[] entityTypes;
    public Hero player;
    public boolean interactionEnabled;
    public boolean autoPlay;
    private Vector actionQueue = new Vector(100, 20);
    private Vector effectList = new Vector(20, 10);
    public Vector effects2 = new Vector(10, 2);
    public Vector eventQueue = new Vector(2);
    Vector triggerIds;
    private int elapsed;
    boolean ready;
    public boolean levelOver;
    private Vector messages;
    private int timer;
    private Image background;
    private Image[] frames;
    private Image backgroundImage;
    private String speakerName;
    private String chapterName;
    private Image bottomImage;
    static MusicPlayer bgmPlayer;
    static String bgmName = "/x_main.mid";
    static byte musicFlag;
    private int lastTileX;
    private int lastTileY;
    long startTime;
    long elapsedTime;
    long messageTime;
    long messageStart;
    boolean timerRunning;
    TextBox confirmDialog;
    ScrollMenu messageBox;
    int minigameResult;
    boolean canSkipMinigame;
    TextBox dialogBox;
    String dialogTitle;
    private Image exitImage;
    ActionDrawer menuPanel;
    private String caption3;
    private int captionWidth;
    private int captionX;
    private int captionStart;
    private short listCursor;
    byte level;
    private int stageCounter;
    private int boxWidth;
    DetailState inventory;
    private boolean isDetailMode;
    private Vector entries;
    int stripeOffsetA;
    int stripeOffsetB;
    boolean scrollUp;
    private Image splash;
    private int frameWidth;
    public boolean autoRepaint;
    int fadeLevel;
    int menuX;

    void paintDialog(Graphics graphics) {
        if (dialogBox != null) {
            // The tab height is rounded up to an even number so that i / 2 splits it exactly. With
            // fontHeight 13: 13 + 4 = 17, rounded to 18, half 9.
            int i = fontHeight + 4;
            if ((i & 1) != 0)
                i++;
            int j = dialogBox.getHeight() + 8 + i / 2;
            // k is the top edge of the dialog, measured up from the bottom of the screen. When
            // alignRight is set, the dialog is lifted further by border.
            int k = alignRight ? 320 - j - border : 320 - j;
            paintFrame(graphics, 5, k + 5, 230, j - 10);
            // A speaker with no known portrait leaves exitImage null, and the dialog is then drawn
            // without one.
            if (exitImage != null) {
                int i1 = 240 - exitImage.getWidth() - 5;
                drawClippedImage(graphics, exitImage, i1, k - exitImage.getHeight() + 5, 0, 0, exitImage.getWidth(), exitImage.getHeight());
            }
            InputUtil.applyClip(graphics);
            graphics.setColor(269643);
            int j1 = font.stringWidth(dialogTitle) + 2;
            graphics.fillRect(5, k - i / 2 + 1, j1, i - 1);
            // The arc runs from -90 to +90 degrees, which is the right half of a circle. Its
            // centre is at 5 + j1, the right edge of the rectangle, so together they form a title
            // tab with a rounded end.
            graphics.fillArc(j1 - i / 2 + 5, k - i / 2, i, i, -90, 180);
            GraphicsUtil.drawOutlinedString(graphics, dialogTitle, 8, k - fontHeight / 2 + 1, 0xffffff, 0, (byte) 2);
            dialogBox.draw(graphics, 10, k + 4 + fontHeight / 2);
        }
    }

    void paintMenu(Graphics graphics) {
        if (activeTextBox != null) {
            int i = 0;
            int j = 0;
            InputUtil.applyClip(graphics);
            // Type 0 clears the whole clip area and draws the text at a fixed spot. Type 1 draws a
            // centred frame whose width is fadeLevel.
            if (menuType == 0) {
                InputUtil.fillClip(graphics, 0);
                activeTextBox.draw(graphics, 10, 25);
            } else if (menuType == 1) {
                int k = 10;
                int l = (320 - activeTextBox.getHeight()) / 2 - 10;
                // The frame is centred horizontally. fadeLevel 40 gives menuX 100, and 230 gives
                // menuX 5.
                menuX = (240 - fadeLevel) >> 1;
                paintFrame(graphics, menuX, l - k, fadeLevel, activeTextBox.getHeight() + 2 * k);
                // The text is drawn only once the frame reaches full width.
                if (fadeLevel == 230)
                    activeTextBox.draw(graphics, k, l);
            }
        }
        // The full-screen clip is restored even when there is no active box, so later painting is
        // not cut off.
        graphics.setClip(0, 0, 240, 320);
    }

    private void paintSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(splash, 120, 160, 3);
        if (InputUtil.isSupported()) {
            // The image shifts left by 0 to 2 pixels. The offset changes every 4 frames and
            // repeats every 12 frames.
            graphics.drawImage(bottomImage, (240 - bottomImage.getWidth()) - 8 - GraphicsUtil.frameCount / 4 % 3, (320 - bottomImage.getHeight()) - 8, GraphicsUtil.anchorTopLeft);
        } else {
            GraphicsUtil.drawRotatedRegion(graphics, bottomImage,
                    0, 0,
                    bottomImage.getWidth(), bottomImage.getHeight(),
                    2, 8 + GraphicsUtil.frameCount / 4 % 3,
                    (320 - bottomImage.getHeight()) - 8);
        }
    }

    public void paintScrollBar(Graphics graphics, ScrollMenu menulist, int x, int y, byte flag) {
        // An empty menu returns early. This also keeps paintScrollThumb from dividing by a size of
        // zero.
        if (menulist.getSize() <= 0)
            return;
        InputUtil.applyClip(graphics);
        int color[] = {0xD4D24C, 0x000000, 0x000002};
        int color1[] = {0xFFFFFF, 0x000000, 0x000002};
        int width = menulist.getWidth();
        int height = menulist.getHeight();
        int x2 = x;
        int y2 = y;
        graphics.setColor(0x83699F);
        int y3 = menulist.getItemHeight();
        // The highlight row is placed by the selected item's offset multiplied by the item height.
        y2 += menulist.getSelectedOffset() * y3;
        graphics.drawRect(x2 - 5, y2, width + 9, y3 - 1);
        graphics.fillRect(x2 - 3, y2 + 2, width + 6, y3 - 4);
        menulist.paint(graphics, x2, y, color, color1, flag);
        paintScrollThumb(graphics, menulist, x2, y, width, height);
    }

    /**
     * Only paintScrollBar calls this, and only when the menu size is positive.
     */
    private void paintScrollThumb(Graphics graphics, ScrollMenu menulist, int x, int y, int w, int h) {
        InputUtil.applyClip(graphics);
        int left = x + w + 7;
        int top = y;
        int width = 6;
        int height = h;
        GraphicsUtil.fillBox(graphics, left, top, width, height, 0xD2D6CD, -1, true);
        int thumbWidth = 4;
        int track = height - 2;
        // The thumb height is the track height divided by the item count, with a minimum of 3.
        // Example: height 60 gives track 58; with 20 items, 58 / 20 = 2, so the thumb is raised to
        // 3.
        int thumbHeight = track / menulist.getSize();
        if (thumbHeight < 3)
            thumbHeight = 3;
        int inset = 1;
        // Example: the last of 20 items gives 19 * 58 / 20 = 55. Then 55 + 3 = 58, which fits the
        // track exactly, so no clamp is needed.
        int offset = menulist.getSelected() * track / menulist.getSize();
        // keep the thumb inside the track
        if (offset + thumbHeight > track)
            offset = track - thumbHeight;
        GraphicsUtil.fillBox(graphics, left + inset, top + offset + 1, thumbWidth, thumbHeight, 0x575C65, -1, true);
    }

    /**
     * Arguments are read from the vector in order. Java evaluates call arguments left to right, so
     * the order of the Registry.read calls in each case must match the parameter order.
     * Value-returning codes yield an IntVariable; all others yield null.
     */
    public Variable invokeFunction(Vector vector, int i) {
        try {
            switch (i) {
                case 53: // '5'
                    setSoundEnabled(Registry.readBoolean(vector));
                    return null;

                case 37: // '%'
                    return new IntVariable(randomRange(Registry.readInt(vector), Registry.readInt(vector)));

                case 33: // '!'
                    showCaption(Registry.readString(vector));
                    return null;

                case 49: // '1'
                    removeItem(Registry.readInt(vector));
                    return null;

                case 38: // '&'
                    showDialog(Registry.readString(vector), Registry.readString(vector));
                    return null;

                case 48: // '0'
                    addCrystal(Registry.readInt(vector), Registry.readBoolean(vector));
                    return null;

                case 46: // '.'
                    setLabels(Registry.readString(vector), Registry.readString(vector));
                    return null;

                case 135:
                    return new IntVariable(getActorStatus(Registry.readInt(vector)));

                case 134:
                    setSpritePosition(Registry.readInt(vector), Registry.readInt(vector), Registry.readInt(vector));
                    return null;

                case 133:
                    setPaused(Registry.readBoolean(vector));
                    return null;

                case 87:
                    setUnitState(Registry.readInt(vector), Registry.readInt(vector));
                    return null;

                case 139:
                    return new IntVariable(getCurrentSpriteId());

                case 138:
                    return new IntVariable(getSpriteY(Registry.readInt(vector)));

                case 137:
                    return new IntVariable(getSpriteX(Registry.readInt(vector)));

                case 136:
                    chaseSpriteById(Registry.readInt(vector));
                    return null;

                case 108:
                    setEntityFlag(Registry.readInt(vector), Registry.readBoolean(vector));
                    return null;

                case 107:
                    setMapScript(Registry.readInt(vector), Registry.readInt(vector), Registry.readString(vector));
                    return null;

                case 140:
                    player.reset();
                    return null;

                case 35: // '#'
                    showPage(Registry.readString(vector));
                    return null;

                case 34: // '"'
                    loadMap();
                    return null;

                case 111:
                    resetState();
                    return null;

                case 57:
                    startHeroAction(Registry.readInt(vector));
                    break;

                case 54:
                    stopActor(Registry.readInt(vector));
                    break;

                case 55:
                    setActorActive(Registry.readInt(vector), Registry.readBoolean(vector));
                    break;

                case 40:
                    showInfo(Registry.readString(vector), Registry.readInt(vector));
                    break;

                case 41: {
                    String name = Registry.readString(vector);
                    // The track is restarted only when the name changes, so repeating the same
                    // track keeps it playing.
                    if (!(name + ".mid").equals(bgmName)) {
                        bgmName = name + ".mid";
                        playMusic();
                    }
                    break;
                }

                case 42:
                    stopMusic();
                    break;

                case 43:
                    updatePage(Registry.readInt(vector), Registry.readInt(vector), Registry.readBoolean(vector));
                    break;

                case 60:
                    autoPlay = Registry.readBoolean(vector);
                    break;

                case 56:
                    setActorDirection(Registry.readInt(vector), Registry.readInt(vector));
                    break;

                case 44:
                    showOptions(Registry.readString(vector), (Banner) Registry.readObject(vector), Registry.readBoolean(vector));
                    break;

                case 51: // '3'
                    onDrag(Registry.readInt(vector), Registry.readInt(vector), Registry.readBoolean(vector));
                    break;

                case 63:
                    // Level 7 is skipped, so 6 goes to 8. The new value is written back to
                    // "level", which loadMap reads.
                    level++;
                    if (level == 7)
                        level++;
                    Registry.setVariable("level", new IntVariable(level));
                    break;

                case 50: // '2'
                    addExperience(Registry.readInt(vector), Registry.readBoolean(vector));
                    break;

                case 112:
                    return new IntVariable(currentYear());

                case 113:
                    return new IntVariable(currentMonth());

                case 114:
                    return new IntVariable(currentDay());

                case 115:
                    return new IntVariable(currentHour());

                case 45: // '-'
                    return new IntVariable(getSelectedIndex());

                case 116:
                    return new IntVariable(currentMinute());

                case 69:
                    clearDialog();
                    break;

                case 32: // ' '
                    setText(Registry.readString(vector));
                    break;

                case 36: // '$'
                    onHide(Registry.readInt(vector), Registry.readInt(vector));
                    break;

                case 101:
                    queueMovesFromLists((Banner) Registry.readObject(vector),
                            (Banner) Registry.readObject(vector),
                            (Banner) Registry.readObject(vector),
                            (Banner) Registry.readObject(vector));
                    break;

                case 100:
                    startSelfMove(parseDirection(Registry.readString(vector)),
                            Registry.readInt(vector),
                            Registry.readInt(vector),
                            Registry.readBoolean(vector));
                    break;

                case 58:
                    // Codes 58 and 59 show the same list view with the cursor at the top. They
                    // differ only in the source list: entries or inventory.entries.
                    isDetailMode = false;
                    listCursor = 0;
                    showListTooltip(entries);
                    state = 51;
                    break;

                case 59:
                    isDetailMode = true;
                    listCursor = 0;
                    showListTooltip(inventory.entries);
                    state = 51;
                    break;

                case 52:
                    showHint(Registry.readString(vector));
                    break;

                case 96:
                    spawnEntity(Registry.readInt(vector),
                            Registry.readInt(vector),
                            parseDirection(Registry.readString(vector)),
                            Registry.readInt(vector),
                            Registry.readInt(vector));
                    break;

                case 97:
                    applyLevelView(parseDirection(Registry.readString(vector)),
                            Registry.readInt(vector),
                            Registry.readInt(vector));
                    break;

                case 98:
                    setEntityStatus(Registry.readInt(vector),
                            parseDirection(Registry.readString(vector)));
                    break;

                case 103:
                    queueMove(Registry.readInt(vector),
                            parseDirection(Registry.readString(vector)),
                            Registry.readInt(vector),
                            Registry.readInt(vector));
                    break;

                case 102:
                    queueMoves((Banner) Registry.readObject(vector),
                            parseDirection(Registry.readString(vector)),
                            Registry.readInt(vector),
                            Registry.readInt(vector));
                    break;

                case 104:
                    setEntityText(Registry.readInt(vector),
                            Registry.readString(vector),
                            Registry.readInt(vector));
                    break;

                case 39:
                    showMessage(Registry.readString(vector));
                    break;

                case 61:
                    loadScript(Registry.readString(vector));
                    break;

                case 62:
                    setHeroState(Registry.readInt(vector));
                    break;

                case 141:
                    player.setAction((byte) Registry.readInt(vector));
                    break;

                case 109:
                    removeEntity(Registry.readInt(vector));
                    break;

                case 65:
                    restoreView(Registry.readInt(vector),
                            Registry.readBoolean(vector));
                    break;

                case 99:
                    ignoreEvent(Registry.readInt(vector),
                            Registry.readBoolean(vector));
                    break;


                case 130:
                    switchWorld(Registry.readInt(vector));
                    break;

                case 64:
                    scrollTo(Registry.readInt(vector),
                            Registry.readInt(vector),
                            Registry.readInt(vector),
                            Registry.readBoolean(vector));
                    break;

                case 66:
                    scrollBy(Registry.readInt(vector),
                            Registry.readInt(vector),
                            Registry.readInt(vector),
                            Registry.readBoolean(vector));
                    break;

                case 70:
                    resetTimer();
                    break;

                case 67:
                    openMenuIfIdle(Registry.readInt(vector));
                    break;

                case 72:
                    setViewPosition(Registry.readInt(vector), Registry.readInt(vector));
                    break;

                case 74:
                    setSelecting(Registry.readBoolean(vector));
                    break;

                case 68:
                    sendAction(Registry.readInt(vector));
                    break;

                case 88:
                    // The player type and the current caption fill slot 0 before both save calls.
                    codes[0] = player.type;
                    labels2[0] = caption3;
                    saveSaveHeader("x_men box");
                    saveGame("X_men box" + labels[0]);
                    break;

                case 75:
                    setEntityValue(Registry.readInt(vector),
                            Registry.readInt(vector));
                    break;

                case 129:
                    unmarkVisited(Registry.readInt(vector));
                    break;

                case 128:
                    markVisited(Registry.readInt(vector));
                    break;

                case 89:
                    removeMapScript(Registry.readString(vector));
                    break;

                case 76:
                    setAutoScroll(Registry.readBoolean(vector),
                            Registry.readInt(vector));
                    break;

                case 73:
                    enterTimedState(Registry.readInt(vector));
                    break;

                case 131:
                    adjustLevelOffset(Registry.readInt(vector));
                    break;

                case 132:
                    refreshScene();
                    break;

                // Code 110 is accepted but does nothing.
                case 110:
                    return null;

                default:
                    // Any unknown code ends up in the catch block below, like every other failure
                    // here, and is handed to sneakyThrow.
                    throw new Exception("No Such Func In Lib: " + i);
            }
            return null;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Matching is case-insensitive: "u" gives 0, "l" gives 2, "r" gives 3. Any other string,
     * including an empty one, gives 1. A null string throws.
     */
    private byte parseDirection(String directionString) {
        String string = directionString.toLowerCase();
        if (string.compareTo("u") == 0)
            return 0;
        if (string.compareTo("l") == 0)
            return 2;
        return string.compareTo("r") == 0 ? (byte) 3 : (byte) 1;
    }

    void paintStripes(Graphics graphics) {
        graphics.setColor(0);
        int i = 20;
        // This gives 16 stripes, each 18 pixels high, spaced 21 pixels apart. Even rows use
        // stripeOffsetA and odd rows use stripeOffsetB, so the two sets slide in opposite
        // directions.
        int j = 320 / i;
        for (int k = 0; k < j; k++) {
            graphics.setClip(k % 2 == 0 ? stripeOffsetA : stripeOffsetB,
                    k * (i + 1), 240, i - 2);
            graphics.fillRect(k % 2 == 0 ? stripeOffsetA : stripeOffsetB,
                    k * (i + 1), 240, i - 2);
        }

    }

    void updateTransition() {
        // Closing: both offsets move 20 pixels per step toward 0. When stripeOffsetB lands on 0,
        // the state becomes 126.
        if (scrollUp) {
            if (stripeOffsetA < -20)
                stripeOffsetA += 20;
            else
                stripeOffsetA = 0;
            if (stripeOffsetB > 20)
                stripeOffsetB -= 20;
            else {
                stripeOffsetB = 0;
                state = 126;
            }
        } else {
            // Opening: both offsets move 60 pixels per step toward -240 and +240. From 0,
            // stripeOffsetB goes 60, 120, 180, then snaps to 240, at which point the state becomes
            // 30 and the listener is finished.
            if (stripeOffsetA > -180)
                stripeOffsetA -= 60;
            else
                stripeOffsetA = -240;
            if (stripeOffsetB < 180)
                stripeOffsetB += 60;
            else {
                stripeOffsetB = 240;
                state = 30;
                if (listener != null)
                    listener.finish();
            }
        }
    }

    public void setText(String text) {
        this.currentScript = text;
    }

    public void showCaption(String caption) {
        captionX = 0;
        this.caption3 = caption;
        captionWidth = font.stringWidth(caption);
        // The caption starts one full text width to the left of 0.
        captionStart = -captionWidth;
        // A failure in prepareCaption is only printed. The caption state is still entered below.
        try {
            prepareCaption();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        lastTileX = -1;
        lastTileY = -1;
        elapsed = 0;
        ready = false;
        stripeOffsetB = 0;
        stripeOffsetA = 0;
        autoRepaint = true;
        state = 20;
    }

    public void loadMap() {
        // Memory is freed and the old frames are dropped before setupMap loads the new map.
        InputUtil.freeMemory();
        if (frames != null)
            frames = null;
        // The map and level are taken from script variables, so a script must set "MAP" and
        // "level" before calling this.
        mapId = Registry.getVariable("MAP").toInt();
        level = (byte) Registry.getVariable("level").toInt();
        interactionEnabled = true;
        setupMap();
        levelOver = false;
        ready = true;
        scrollUp = false;
        stageCounter = 0;
        autoRepaint = false;
        // Only in action mode 1 is the script listener paused after loading.
        if (actionMode == 1)
            listener.pause();
    }

    public void showPage(String name) {
        map = new FadeEffect(240, 320);
        map.open(name, true);
        // listener must already be set here. Of the methods shown, only showDialog checks it for
        // null.
        listener.pause();
    }

    public void onHide(int x, int y) {
    }

    public int randomRange(int min, int max) {
        return GraphicsUtil.randomInt(min, max);
    }

    /**
     * Returns null for an unlisted speaker or when loading fails. Callers draw no portrait in
     * either case.
     */
    private Image loadHeadImage(String speaker) {
        String fileName = null;
        if (speaker.equals("\u84dd\u9b54\u4eba"))
            fileName = "head0.p";
        else if (speaker.equals("\u956d\u5c04\u773c"))
            fileName = "head1.p";
        else if (speaker.equals("\u66b4\u98ce\u5973"))
            fileName = "head2.p";
        else if (speaker.equals("X\u6559\u6388"))
            fileName = "head3.p";
        else if (speaker.equals("\u6495\u88c2\u8005"))
            fileName = "head4.p";
        else if (speaker.equals("\u5c0f\u6dd8\u6c14"))
            fileName = "head5.p";
        else if (speaker.equals("\u8bb0\u8005"))
            fileName = "head6.p";
        else if (speaker.equals("\u4e07\u78c1\u738b"))
            fileName = "head7.p";
        else if (speaker.equals("\u9b54\u578b\u5973"))
            fileName = "head8.p";
        else if (speaker.equals("\u6ce2\u6ce2\u5c14\u00b7\u4e4c"))
            fileName = "head9.p";
        else if (speaker.equals("\u9ed1\u51e4\u51f0"))
            fileName = "head10.p";
        else if (speaker.equals("\u5251\u9f7f\u864e"))
            fileName = "head11.p";
        Image image = null;
        if (fileName != null) {
            try {
                image = GraphicsUtil.loadImage("/pic/" + fileName);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            image = null;
        }
        return image;
    }

    public void showDialog(String title, String text) {
        this.dialogTitle = title;
        exitImage = loadHeadImage(title);
        // The text box is 210 pixels wide and uses the small font for both glyphs and line height.
        dialogBox = new TextBox(text, 210, 2, font, font.getHeight(), menuPanel);
        state = 50;
        if (listener != null)
            listener.pause();
    }

    public void showMessage(String text) {
        queueMessage(text, 0, (byte) 0);
        listener.pause();
    }

    public void showInfo(String text, int duration) {
        queueMessage(text, duration, (byte) 1);
        listener.pause();
    }

    public void setLabels(String speaker, String chapter) {
        this.speakerName = speaker;
        this.chapterName = chapter;
    }

    public void showOptions(String title, Banner options, boolean canSkip) {
        String[] items = new String[options.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = ((TextItem) options.get(i)).getText();
        showChoiceMenu(title, items, canSkip);
        listener.pause();
    }

    public int getSelectedIndex() {
        return minigameResult;
    }

    /**
     * A null or empty title means no header box is shown. minigameResult is reset to -1 until a
     * choice is made, and getSelectedIndex returns it.
     */
    public void showChoiceMenu(String title, String[] items, boolean canSkip) {
        if (title == null)
            confirmDialog = null;
        else if (title.length() == 0)
            confirmDialog = null;
        else
            confirmDialog = new TextBox(title, 180, 80, font.getHeight() / 3, font.getHeight(), font);
        int top = fontHeight + 5;
        messageBox = new ScrollMenu(items, 120, top, 3, font, true);
        this.canSkipMinigame = canSkip;
        minigameResult = -1;
        state = 25;
    }

    void queueMessage(String text, int duration, byte type) {
        // A duration of 0 is what showMessage and the crystal and experience notices pass.
        messageTime = duration;
        messageStart = 0L;
        TextBox box = null;
        if (type == 0) {
            box = new TextBox(text, 220, 270, font.getHeight() / 3, font.getHeight(), font);
        } else if (type == 1) {
            box = new TextBox(text, 220, 106, font.getHeight() / 3, font.getHeight(), font);
            // Info boxes are laid out at once, and their frame starts 40 pixels wide so that
            // paintMenu can grow it up to 230.
            box.prepare();
            menuX = 120;
            fadeLevel = 40;
        }
        // Only one box is active at a time; later ones wait. dialogQueue and dialogQueueTypes are
        // filled together, so an index in one always matches the same message in the other.
        if (activeTextBox == null) {
            activeTextBox = box;
            menuType = type;
        } else {
            dialogQueue.addElement(box);
            dialogQueueTypes.addElement(new Byte(type));
        }
        // The state to return to is saved only on first entry into state 70. Queuing a second
        // message must not overwrite it with 70.
        if (state != 70)
            prevState = state;
        state = 70;
    }

    public void resetTimer() {
        startTime = System.currentTimeMillis();
        elapsedTime = 0L;
        timerRunning = true;
    }

    public void stopMusic() {
        // Playback is stopped only when musicFlag is positive. Clearing the player means the next
        // start creates a fresh one.
        if (musicFlag > 0 && bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer = null;
        }
    }

    public void updatePage(int x, int y, boolean flag) {
        if (map != null)
            map.update(x, y, flag);
    }

    public void addCrystal(int amount, boolean notify) {
        inventory.crystals += amount;
        // The total is clamped to 0..99999999 after adding. Example: 99999990 + 50 is stored as
        // 99999999.
        if (inventory.crystals > 99999999)
            inventory.crystals = 99999999;
        if (inventory.crystals < 0)
            inventory.crystals = 0;
        if (notify) {
            // An amount of 0 takes the loss branch. A negative amount is shown with its minus
            // sign.
            if (amount > 0)
                queueMessage("{fc=s0,bc=-1}\u5f97\u5230  {fc=s3,bc=0}" + amount
                        + "{fc=s6,bc=0}\u6c34\u6676", 0, (byte) 1);
            else
                queueMessage("{fc=s0,bc=-1}\u5931\u53bb  {fc=s3,bc=0}" + amount
                        + "{fc=s6,bc=0}\u6c34\u6676", 0, (byte) 1);
            listener.pause();
        }
    }

    public void removeItem(int index) {
        // The type moves from entries to inventory. Removal drops the first element equal to a
        // fresh ItemEntry for the same type.
        inventory.addItem(new ItemEntry(entityTypes[index]));
        entries.removeElement(new ItemEntry(entityTypes[index]));
    }

    public void onDrag(int x, int y, boolean flag) {
    }

    public void addExperience(int amount, boolean notify) {
        if (notify) {
            queueMessage("{fc=s0,bc=-1}\u5f97\u5230  {fc=s3,bc=0}" + amount
                    + "{fc=s6,bc=0}\u70b9{fc=s0,bc=s6}\u7ecf\u9a8c!", 0, (byte) 1);
            listener.pause();
        }
    }

    public void showHint(String text) {
        showHintText(text);
    }

    public void markVisited(int index) {
        GameObject object = findEntity(index);
        object.setState((byte) 1);
        // trigger ids are unique per map: object id plus map number * 1000
        int key = object.id + Registry.getVariable("MAP").toInt() * 1000;
        // A key already in the list is not added again, but the object's state is still set to 1.
        for (int i = 0; i < triggerIds.size(); i++) {
            if (object.id + Registry.getVariable("MAP").toInt() * 1000 == ((Integer) triggerIds.elementAt(i)).intValue())
                return;
        }
        triggerIds.addElement(new Integer(key));
    }

    public void unmarkVisited(int index) {
        GameObject object = findEntity(index);
        object.setState((byte) 3);
        int key = object.id + Registry.getVariable("MAP").toInt() * 1000;
        // Only the first match is removed. markVisited never adds duplicates, so at most one match
        // exists.
        for (int i = 0; i < triggerIds.size(); i++) {
            if (key == ((Integer) triggerIds.elementAt(i)).intValue()) {
                triggerIds.removeElementAt(i);
                return;
            }
        }
    }
}
