package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类，负责游戏的状态管理、用户输入处理和界面渲染。
 *
 * <p>游戏采用状态机模式进行界面切换，每个状态对应特定的游戏场景和交互方式。</p>
 */
public class GameCanvas extends Canvas implements Runnable, GameCallback {

    /** 主画布实例引用 */
    private GameCanvas self;

    /** 字体实例 */
    private static Font font = InputUtil.smallFont;

    /** 字体高度 */
    private static int fontHeight = font.getHeight();

    /** 当前界面状态 */
    private byte state;

    /** 上一个界面状态 */
    private byte prevState;

    /** 菜单界面上的文本框 */
    private TextBox caption2;

    /** 脚本监听器，对话结束后继续执行 */
    ScriptListener listener;

    private String currentText;

    private String nextText;

    /** 当前动作模式，为 2 时对话结束后通知监听器 */
    private byte actionMode;

    /** 存档界面当前选中的槽位 */
    private byte pendingPhase;

    /** 存档槽位名称数组 */
    private String[] saveSlotLabels = {"\u81ea\u52a8\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863"};

    /** 存档槽位显示的角色名 */
    private String[] labels2 = {"", ""};

    /** 存档槽位的角色类型，-1 表示空槽 */
    private byte[] codes = {-1, -1};

    /** 存档槽位的记录名后缀 */
    String[] labels = {"Auto", "player"};

    /** 当前消息的类型 */
    private byte menuType;

    /** 当前显示的消息框 */
    private TextBox activeTextBox;

    /** 消息队列 */
    private Vector dialogQueue = new Vector();

    /** 消息队列类型 */
    private Vector dialogQueueTypes = new Vector();

    /** 摄像机X速度 */
    private int cameraSpeedX;

    /** 摄像机Y速度 */
    private int cameraSpeedY;

    /** 框体X坐标 */
    private int frameX;

    /** 框体Y坐标 */
    private int frameY;

    /** 框体宽度 */
    private int frameW;

    /** 框体高度 */
    private int frameH;

    /** 帧计数 */
    private int frameCount;

    /** 待处理ID */
    private int pendingId;

    /** 当前地图 */
    public GameMap map;

    public int sceneId;

    /** 当前玩家角色 */
    public Hero player;

    private Vector objectList = new Vector(100, 20);

    private Vector effectList = new Vector(20, 10);

    /** 载入进度计数 */
    private int elapsed;

    private final int screenWidth;

    private final int screenHeight;

    private int offsetX;

    private int offsetY;

    private Vector eventList;

    private Image characterBody;

    private Image characterArm;

    private Image characterShadow;

    private Image introImage;

    /** 结局界面背景 */
    private Image background;

    private byte bodyFrame;

    private byte armFrame;

    private boolean frameReverse;

    /** 存档槽位的角色图 */
    private Image[] frames;

    private Image[] arrowImages;

    private Image hudImage;

    Image gameBackground;

    /** 是否显示可更换装备面板 */
    private boolean inPanel;

    /** 说明面板标题 */
    private String panelTitle;

    /** 说明面板文本框 */
    private TextBox tooltip;

    private String speakerName;

    private String chapterName;

    private Image bottomImage;

    private GameObject confirmPanel;

    long elapsedMillis;

    long startTime;

    long messageTime;

    TextBox confirmDialog;

    ChoiceBox messageBox;

    /** 选择框的结果，取消时为 -1 */
    int minigameResult;

    /** 是否允许用返回键取消选择框 */
    boolean canSkipMinigame;

    TextBox dialogBox;

    private Image exitImage;

    /** 存档时记录的名称 */
    private String caption3;

    /** 当前装备部位 */
    byte equipSlot;

    /** 当前技能索引 */
    private byte spriteIndex;

    /** 游戏菜单当前选项 */
    private byte focusIndex;

    /** 列表光标 */
    private short listCursor;

    /** 确认提示中的当前选项 */
    private byte blinkPhase;

    /** 玩家等级 */
    byte level;

    /** 说明框宽度 */
    private int boxWidth;

    /** 可更换装备列表 */
    private Vector itemList;

    /** 是否显示买卖确认提示 */
    private boolean hasNotice;

    /** 玩家背包 */
    Inventory inventory;

    /** true 为出售背包物品，false 为购买商店物品 */
    private boolean isDetailMode;

    /** 商店物品列表 */
    private Vector entries;

    /**
     * Pixels trimmed from each side of every 16-pixel cell in the intro grid.
     */
    private int gridOffset;

    /** 网格列数 */
    private int frameWidth;

    /**
     * Number of 16-pixel cells drawn in the intro grid.
     */
    private int gridCount;

    private Image gridBackground;

    public SpriteAnimation characterSpriteA;

    public SpriteAnimation characterSpriteB;

    public SpriteAnchor spriteAnchor;

    /** 角色选择界面当前角色 */
    byte heroChoice;

    public boolean mainMenuReady;

    int fadeLevel;

    Image splashImage;

    /**
     * 游戏内菜单的按键处理
     * <p>上下切换选项，确认键执行所选操作，返回键回到游戏。</p>
     *
     * <p>菜单选项包括：</p>
     * <ul>
     *   <li>返回游戏</li>
     *   <li>保存游戏</li>
     *   <li>读取存档</li>
     *   <li>音乐设置</li>
     *   <li>返回主菜单</li>
     * </ul>
     */
    void updateMenu() {
        if (InputUtil.isUp()) {
            focusIndex--;
            // focusIndex wraps around the five options, 0 to 4, in both directions.
            if (focusIndex < 0) {
                focusIndex = 4;
            }

        } else if (InputUtil.isDown()) {

            focusIndex++;
            if (focusIndex > 4) {
                focusIndex = 0;
            }

        } else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {

            switch (focusIndex) {

                case 0:
                    // 返回游戏
                    state = 30;
                    break;

                case 1:
                    // 保存游戏：记录角色类型和名称，并写入存档
                    codes[1] = player.type;
                    labels2[1] = caption3;

                    saveSaveHeader("x_men box");

                    // The record name is "X_men box" plus the slot suffix, giving "X_men
                    // boxplayer". The header uses the separate lower-case name "x_men box".
                    saveGame(new StringBuffer().append("X_men box").append(labels[1]).toString());

                    state = 30;

                    queueText("\u4fdd\u5b58\u6210\u529f");

                    break;

                case 2:
                    // 读取存档
                    loadSaveHeader("x_men box");

                    // Remember the current state so screen 13 knows what to draw behind the slots.
                    // It draws the sprite for 10 and the scene for 81.
                    prevState = state;

                    state = 13;

                    break;
                case 3:
                    // 音乐设置
                    prevState = state;
                    state = 3;

                    break;
                case 4:
                    // 返回主菜单
                    releaseAllResources();
                    loadMenuImages();
                    break;
                default:
                    break;

            }

        } else if (InputUtil.consume(10, true)) {

            state = 30;
        }

    }

    /**
     * 商店买卖列表的按键处理
     * <p>在列表中移动光标；确认后出售背包物品（得到一半价格）或购买商店物品（需要足够的金钱和等级）。</p>
     */
    private void updateSlotList() {
        if (hasNotice) {
            if (InputUtil.isLeft() || InputUtil.isRight()) {
                // The notice has two options, 0 and 1. Left or right flips between them. Only 0
                // carries out the trade.
                blinkPhase = (byte) (blinkPhase == 0 ? 1 : 0);
            } else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
                if (isDetailMode) {
                    Equipment em = (Equipment) inventory.items.elementAt(listCursor);
                    if (blinkPhase == 0) {
                        if (inventory.money < 99999999) {
                            // Selling pays half the price; price 150 gives 75. Money only grows
                            // while below 99999999, but the item is removed either way.
                            inventory.money += em.info.price >> 1;
                        }
                        inventory.removeItem(listCursor);
                        // The sold item goes into the shop list, so it can be bought back in the
                        // same visit.
                        entries.addElement(em);
                        // Clamp the cursor after removal. With 5 items and the cursor on index 4,
                        // the list shrinks to 4 and the cursor moves to 3. An empty list resets it
                        // to 0.
                        if (inventory.items.size() > 0) {
                            if (listCursor > inventory.items.size() - 1) {
                                listCursor--;
                            }
                        } else {
                            listCursor = 0;
                        }
                        showListTooltip(inventory.items);
                    }
                } else {
                    if (blinkPhase == 0) {
                        Equipment em = (Equipment) entries.elementAt(listCursor);
                        // The level check already ran when the notice opened. Here only money is
                        // checked. If the player can't afford the item, nothing changes, but the
                        // notice still closes below.
                        if (inventory.money >= em.info.price) {
                            inventory.money -= em.info.price;
                            inventory.addItem(em);
                            entries.removeElementAt(listCursor);
                            // Same clamp as in selling. The cursor must stay a valid index because
                            // showListTooltip reads entries at listCursor.
                            if (entries.size() > 0) {
                                if (listCursor > entries.size() - 1) {
                                    listCursor--;
                                }
                            } else {
                                listCursor = 0;
                            }
                            showListTooltip(entries);
                        }
                    }
                }
                hasNotice = false;
            } else if (InputUtil.consume(10, true)) {
                hasNotice = false;
            }
        } else {
            if (InputUtil.isUp()) {
                // The list is a grid of 4 columns. Up moves one row, and only from row 1 or below
                // (index 4 and above).
                if (listCursor > 3) {
                    listCursor -= 4;
                    if (isDetailMode) {
                        showListTooltip(inventory.items);
                    } else {
                        showListTooltip(entries);
                    }
                }
            } else if (InputUtil.isDown()) {
                if (isDetailMode) {
                    // Move down only if a lower row exists. With 10 items the rows are 0 to 2.
                    // Cursor 5 goes to 9. Cursor 6 also goes to 9, because the next row holds
                    // fewer than 4 items and the cursor clamps to the last one.
                    if (listCursor / 4 < (inventory.items.size() - 1) / 4) {
                        if (listCursor < inventory.items.size() - 4) {
                            listCursor += 4;
                        } else {
                            listCursor = (byte) (inventory.items.size() - 1);
                        }
                        showListTooltip(inventory.items);
                    }
                } else {
                    if (listCursor / 4 < (entries.size() - 1) / 4) {
                        if (listCursor < entries.size() - 4) {
                            listCursor += 4;
                        } else {
                            listCursor = (byte) (entries.size() - 1);
                        }
                        showListTooltip(entries);
                    }
                }
            } else if (InputUtil.isLeft()) {
                if (listCursor > 0) {
                    listCursor--;
                    if (isDetailMode) {
                        showListTooltip(inventory.items);
                    } else {
                        showListTooltip(entries);
                    }
                }
            } else if (InputUtil.isRight()) {
                if (isDetailMode) {
                    if (listCursor < inventory.items.size() - 1) {
                        listCursor++;
                        showListTooltip(inventory.items);
                    }
                } else {
                    if (listCursor < entries.size() - 1) {
                        listCursor++;
                        showListTooltip(entries);
                    }
                }
            } else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
                if (!isDetailMode) {
                    if (entries.size() > 0) {
                        Equipment em = (Equipment) entries.elementAt(listCursor);
                        // Buying needs the required level before the notice even appears. Selling
                        // needs only a non-empty bag.
                        if (level >= em.info.requiredLevel) {
                            hasNotice = true;
                            blinkPhase = 0;
                        }
                    }
                } else {
                    if (inventory.items.size() > 0) {
                        hasNotice = true;
                        blinkPhase = 0;
                    }
                }
            } else if (InputUtil.consume(10, true)) {
                state = 30;
            }
        }
    }

    /**
     * 显示当前装备部位的装备说明
     * <p>该部位没有装备时显示默认文字。</p>
     */
    void showItemTooltip() {
        if (player.equips[equipSlot] != null) {
            panelTitle = player.equips[equipSlot].info.name;
            tooltip = new TextBox(
                    "{fc=s6,bc=0}" +
                    player.equips[equipSlot].info.description,
                    boxWidth - 20, 50,
                    font.getHeight() >> 2, font.getHeight(), font);
        } else {
            panelTitle = "\u7687\u5e1d\u7684\u65b0\u88c5";
            tooltip = new TextBox("{fc=s6,bc=0}\u770b\u8d77\u6765\u597d\u50cf\u4ec0\u4e48\u90fd\u6ca1\u7a7f\u7684\u6837\u5b50",
                    boxWidth - 20, 50, font.getHeight() >> 2, font.getHeight(), font);
        }
    }

    /**
     * 显示可更换装备列表中选中装备的说明
     */
    void showPlayerItemTooltip() {
        if (itemList.size() > 0) {
            panelTitle = ((Equipment) itemList.elementAt(listCursor)).info.name;
            tooltip = new TextBox(
                    "{fc=s6,bc=0}" +
                    ((Equipment) itemList.elementAt(listCursor)).info.description, boxWidth - 20, 100, font.getHeight() / 3, font.getHeight(), font);
        } else {
            panelTitle = null;
            tooltip = null;
        }
    }

    /**
     * 显示当前角色的名称与介绍
     */
    void showWeaponTooltip() {
        panelTitle = Hero.heroNames[player.type];
        if (player != null) {
            tooltip = new TextBox(
                    "{fc=s6,bc=0}" + Hero.heroDescriptions[player.type]
                    , boxWidth - 20, 47, font.getHeight() / 4, font.getHeight(), font);
        } else {
            tooltip = null;
        }
    }

    /**
     * 显示所选技能的名称与说明
     */
    void showEquipTooltip() {
        panelTitle = player.getSkillName(spriteIndex);
        if (player.getSkillDescription(spriteIndex) != null) {
            tooltip = new TextBox("{fc=s6,bc=0}" + player.getSkillDescription(spriteIndex)
                    , boxWidth - 20, 72, font.getHeight() / 3, font.getHeight(), font);
        } else {
            tooltip = null;
        }
    }

    /**
     * 显示当前设置的标题与说明文字
     */
    void showTitleTooltip() {
        panelTitle = speakerName;
        if (chapterName != null) {
            tooltip = new TextBox("{fc=s6,bc=0}" + chapterName
                    , boxWidth - 20, 130, font.getHeight() / 3, font.getHeight(), font);
        } else {
            tooltip = null;
        }
    }

    /**
     * 显示指定物品列表中选中物品的说明
     */
    void showListTooltip(Vector em) {
        // The cursor must be a valid index into em when the list is not empty. An empty list
        // clears both title and tooltip.
        if (em.size() > 0) {
            panelTitle = ((Equipment) em.elementAt(listCursor)).info.name;
            tooltip = new TextBox(
                    "{fc=s6,bc=0}" +
                    ((Equipment) em.elementAt(listCursor)).info.description, boxWidth - 20, 70, font.getHeight() / 3, font.getHeight(), font);
        } else {
            panelTitle = null;
            tooltip = null;
        }
    }

    /**
     * 收集可替换物品列表
     * <p>从背包中找出属于当前装备部位且适合当前角色的装备。
     * 如果找到，则显示装备面板；否则显示提示信息。</p>
     */
    void collectReplaceableItems() {
        // Only equipment matching the current slot and the player's hero type can be swapped in.
        itemList = new Vector();
        for (int i = 0; i < inventory.items.size(); i++) {
            if (inventory.items.elementAt(i) instanceof Equipment) {
                Equipment em = (Equipment) inventory.items.elementAt(i);
                if (em.info.slot == equipSlot && em.info.heroType == player.type) {
                    itemList.addElement(em);
                }
            }
        }
        if (itemList.size() > 0) {
            inPanel = true;
            // Reset the cursor before building the tooltip, since showPlayerItemTooltip reads
            // itemList at listCursor.
            listCursor = 0;
            blinkPhase = 0;
            showPlayerItemTooltip();
        } else {
            inPanel = false;
            showTextBox("\u65e0\u53ef\u66f4\u6362\u88c5\u5907", 0, (byte) 1);
        }
    }

    /**
     * 更新对话框
     * <p>对话框结束后清理相关资源，返回游戏并通知监听器。</p>
     */
    void updateConfirmDialog() {
        if (dialogBox != null) {
            dialogBox.update();
            if (dialogBox.finished) {
                dialogBox = null;
                exitImage = null;
                // Clear input so the key that ended the dialog is not read again by the game in
                // the same frame.
                InputUtil.clearAll();
                if (confirmPanel != null) {
                    if (confirmPanel.invulnerable) {
                        confirmPanel.invulnerable = false;
                    }
                }

                // The panel object loses invulnerability before the reference is dropped. The
                // state is set to 30 before the listener resumes, so script code sees the game
                // state.
                confirmPanel = null;
                state = 30;
                if (listener != null) {
                    listener.resume();
                }
            }
        }
    }

    /**
     * 更新消息框状态
     * <p>按键后关闭当前消息，当有多个消息排队时显示下一个消息。</p>
     */
    void updateMessageBox() {
        if (activeTextBox != null) {
            // While messageTime is positive the box ignores input, so one press can't skip a
            // message the moment it appears.
            if (messageTime > 0L) {
                return;
            }
            if (InputUtil.hasPressed()) {
                // A press closes the message only once fadeLevel has reached 230. Earlier presses
                // are left unconsumed.
                if (fadeLevel == 230) {

                    InputUtil.clearAll();
                    activeTextBox = null;
                    // The two queues are filled and drained in step: index 0 of dialogQueue pairs
                    // with index 0 of dialogQueueTypes. Remove from both together, or later
                    // messages get the wrong type.
                    if (dialogQueue.isEmpty()) {
                        // When the queue runs empty, control goes back to the state saved before
                        // the message. The script resumes only in action mode 2.
                        state = prevState;
                        if (listener != null) {
                            if (actionMode == 2) {
                                listener.resume();
                            }
                        }
                    } else {
                        activeTextBox = (TextBox) dialogQueue.firstElement();
                        dialogQueue.removeElementAt(0);

                        menuType = ((Byte) dialogQueueTypes.firstElement()).byteValue();

                        dialogQueueTypes.removeElementAt(0);
                    }
                }
            }
        }
    }

    /**
     * 更新选择框
     * <p>确认键记录所选结果；允许时返回键取消，结果为 -1。之后返回游戏。</p>
     */
    public void updateMinigame() {
        if (messageBox != null) {
            messageBox.update();
        }
        // Both confirm and cancel end the box the same way. Only minigameResult differs: the
        // selection, or -1 on cancel when canSkipMinigame allows it.
        boolean flag = false;
        if (InputUtil.isFire(true) || InputUtil.consume(9, true)) {
            minigameResult = messageBox.getSelection();
            flag = true;
        } else if (canSkipMinigame && InputUtil.consume(10, true)) {
            minigameResult = -1;
            flag = true;
        }
        if (flag) {
            confirmDialog = null;
            messageBox = null;
            state = 30;
            if (listener != null) {
                if (actionMode == 2) {
                    listener.resume();
                }
            }
        }
    }

    /**
     * 按返回键时释放所有资源并重新加载菜单资源
     */
    private void handleConfirm() {
        // Only this key leaves. Other keys are ignored here.
        if (InputUtil.consume(10, true)) {
            releaseAllResources();
            loadMenuImages();
        }
    }

    /**
     * 设置字体后绘制当前界面，并输出可用内存。
     */
    protected void paint(Graphics g) {

        // Set the font before drawing so stringWidth-based centring matches the drawn text.
        g.setFont(font);

        drawCurrentScreen(g);

        // This runs on every repaint, so memory is logged once per frame.
        printFreeMemory();

    }

    /**
     * 打印可用内存信息
     * <p>用于调试目的，输出当前可用的内存大小。</p>
     */
    public static void printFreeMemory() {
        System.out.println(new StringBuffer().append("\u53ef\u7528\u5185\u5b58\uff1a")
                .append(Runtime.getRuntime().freeMemory()).toString());
    }

    /**
     * 绘制当前屏幕内容
     * <p>根据当前界面状态绘制对应内容。</p>
     *
     * @param g 绘制图形对象
     */
    public void drawCurrentScreen(Graphics g) {

        // All layout assumes a fixed 240 by 320 screen.
        InputUtil.applyClip(g);
        switch (state) {
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                if (splashImage != null) {
                    // Anchor 20 is TOP|LEFT, so this centres the image: a 200-pixel-wide image
                    // starts at x 20.
                    g.drawImage(splashImage, (240 - splashImage.getWidth()) / 2, (320 - splashImage.getHeight()) / 2, 20);
                }
                break;
            case 1:
            case 2: {
                if (prevState == 10) {
                    characterSpriteB.paintPart(g, spriteAnchor, 114, 160);
                }
                paintFrame(g, 0, 0, 240, 320);

                if (InputUtil.isSupported()) {
                    // frameCount / 4 % 3 nudges the image by 0 to 2 pixels, changing every 4
                    // frames. isSupported picks the right corner with transform 0 or the left
                    // corner with transform 2.
                    GraphicsUtil.drawRotatedRegion(g, bottomImage, 0, 0, bottomImage.getWidth(), bottomImage.getHeight(),
                            0, 240 - bottomImage.getWidth() - 8 - GraphicsUtil.frameCount / 4 % 3, 320 - bottomImage.getHeight() - 8);
                } else {
                    GraphicsUtil.drawRotatedRegion(g, bottomImage, 0, 0, bottomImage.getWidth(), bottomImage.getHeight(),
                            2, 8 + GraphicsUtil.frameCount / 4 % 3, 320 - bottomImage.getHeight() - 8);
                }

                caption2.paint(g, 20, 20);

            }
            break;
            case 3:
                if (prevState == 10) {
                    characterSpriteB.paintPart(g, spriteAnchor, 114, 160);
                }
                drawMusicScreen(g);
                break;
            case 5:
                drawIntroScreen(g);
                break;
            case 6:
                drawMusicConfirm(g);
                break;
            case 10:
                drawCharacterPreview(g);
                break;
            case 13:// 存档界面
                if (prevState == 10) {
                    if (characterSpriteB != null)
                        characterSpriteB.paintPart(g, spriteAnchor, 114, 160);
                } else if (prevState == 81 && map != null) {
                    paintScene(g);
                }
                drawSaveSlots(g);
                break;
            case 20:
                drawLoadingScreen(g);
                break;
            case 21:
                paintScene(g);
                paintStripes(g);
                break;
            case 25:
                paintChoiceDialog(g, confirmDialog, messageBox);
                break;
            case 30:
            case 40:
            case 50:
            case 51:
            case 60:
            case 70:
            case 80:
            case 81:
            case 90:
            case 100:
                paintScene(g);
                // States 30 to 100 share the scene underneath. Only 50, 51, 70, 80 and 81 add an
                // overlay on top.
                if (state == 80) {
                    paintPanel(g);
                } else if (state == 81) {
                    paintSelectionFrame(g);
                } else if (state == 51) {
                    paintDetailPanel(g);
                } else if (state == 50) {
                    paintDialog(g);
                } else if (state == 70) {
                    paintMenu(g);
                }
                // At 2 hp or less, border tiles animate over the scene. tickCount % 8 / 2 cycles
                // through frames 0 to 3, each held for 2 ticks.
                if (player.hp <= 2) {
                    paintBorderTiles(g, gameBackground, 0, 0, 240, 320, GraphicsUtil.tickCount % 8 / 2);
                }
                break;
            case 102:
                drawExitConfirm(g);
                break;
            case 126:
                drawStoryScreen(g);
                break;
            case 127:
                drawEndScreen(g);
                break;
            default:
                break;
        }

    }

    /**
     * 绘制返回游戏的提示界面
     *
     * @param g 绘制图形对象
     */
    private void drawExitConfirm(Graphics g) {
            String s = "\u8fd4\u56de\u6e38\u620f\uff1f";

            InputUtil.fillClip(g, 0);

            g.setColor(16777215);

            int actY = 320 - fontHeight;
            g.drawString(s, (240 - font.stringWidth(s)) >> 1, 128, GraphicsUtil.textAnchor);

            // The label goes to the right or left corner depending on isSupported, as in the other
            // screens.
            if (InputUtil.isSupported()) {
                GraphicsUtil.drawString(g, "\u8fd4\u56de", 240 - font.stringWidth("\u8fd4\u56de") - 5, actY - 5, 0, 16777215);
            } else {
                GraphicsUtil.drawString(g, "\u8fd4\u56de", 5, actY - 5, 0, 16777215);
            }
    }

    /**
     * 绘制音乐确认界面
     * <p>显示是否开启音乐的提示，选项位置随设备按键布局而定。</p>
     *
     * @param g 绘制图形对象
     */
    private void drawMusicConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);

        String s = "\u5f00\u542f\u97f3\u4e50\uff1f";

        InputUtil.fillClip(g, 0);

        g.setColor(16777215);

        g.drawString(s, (240 - font.stringWidth(s)) >> 1, 128, GraphicsUtil.textAnchor);

        if (InputUtil.isSupported()) {
            // Which side holds each answer depends on isSupported. The two branches swap the
            // sides.
            g.drawString("\u662f", 5, 320 - font.getHeight() - 5, GraphicsUtil.textAnchor);
            g.drawString("\u5426", 240 - font.stringWidth("\u5426") - 5, 320 - font.getHeight() - 5, GraphicsUtil.textAnchor);
        } else {
            g.drawString("\u662f", 240 - font.stringWidth("\u5426") - 5, 320 - font.getHeight() - 5, GraphicsUtil.textAnchor);
            g.drawString("\u5426", 5, 320 - font.getHeight() - 5, GraphicsUtil.textAnchor);
        }
    }

    /**
     * 绘制角色预览界面
     * <p>显示选中角色的动画预览，就绪后再绘制角色本体、箭头等元素。</p>
     *
     * @param g 绘制图形对象
     */
    private void drawCharacterPreview(Graphics g) {
        g.setClip(0, 0, 240, 320);

        InputUtil.fillClip(g, 0);

        if (heroChoice == 0) {
            characterSpriteA.paintPart(g, spriteAnchor, 114, 160);
        } else {
            characterSpriteB.paintPart(g, spriteAnchor, 114, 160);
        }

        if (mainMenuReady) {

            int spriteBodyW = characterBody.getWidth();
            // The body sheet stacks 6 frames vertically and the arm sheet 3, so each frame is that
            // fraction of the image height.
            int spriteBodyH = characterBody.getHeight() / 6;
            int spriteArmW = characterArm.getWidth();
            int spriteArmH = characterArm.getHeight() / 3;
            int spriteShadowW = characterShadow.getWidth();
            int spriteShadowH = characterShadow.getHeight();
            int actX = (240 - spriteBodyW) >> 1;
            int actY = 320 - spriteBodyH - 25;

            // The arrows sit 10 pixels outside the body on each side, vertically centred on it,
            // with a 1-pixel inward nudge.
            int arrowX1 = actX - arrowImages[1].getWidth() - 10;
            int arrowX2 = actX + spriteBodyW + 10;
            // 每 4 帧切换一次手臂帧，在两端反向
            if (GraphicsUtil.frameCount % 4 == 0) {
                if (armFrame == 0 || armFrame == 2) {
                    frameReverse = !frameReverse;
                }

                if (frameReverse) {
                    armFrame--;
                } else {
                    armFrame++;
                }
            }

            GraphicsUtil.drawRotatedRegion(g, characterArm, 0, armFrame
                    * spriteArmH, spriteArmW, spriteArmH, 0, (240 - spriteArmW) >> 1, actY - ((spriteArmH - spriteBodyH) >> 1));

            GraphicsUtil.drawRotatedRegion(g, characterBody, 0, bodyFrame
                    * spriteBodyH, spriteBodyW, spriteBodyH, 0, (240 - spriteBodyW) >> 1, actY);

            // The shadow is drawn twice, meeting at x 120. The second copy uses transform 2 and
            // starts where the first ends.
            GraphicsUtil.drawRotatedRegion(g, characterShadow, 0, 0, spriteShadowW, spriteShadowH, 0, 120 - spriteShadowW, actY - ((spriteShadowH - spriteBodyH) >> 1));

            GraphicsUtil.drawRotatedRegion(g, characterShadow, 0, 0, spriteShadowW, spriteShadowH, 2, 120, actY - ((spriteShadowH - spriteBodyH) >> 1));

            GraphicsUtil.drawRotatedRegion(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(),
                    0, arrowX1 + 1, actY + ((spriteBodyH - arrowImages[1].getHeight()) >> 1) + 1);

            GraphicsUtil.drawRotatedRegion(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(),
                    2, arrowX2 - 1, actY + ((spriteBodyH - arrowImages[1].getHeight()) >> 1) + 1);

        }
    }

    /**
     * 绘制存档槽界面
     * <p>显示两个存档槽，包含槽位名称、角色图和角色名，选中的槽位闪烁显示。</p>
     *
     * @param g 绘制图形对象
     */
    void drawSaveSlots(Graphics g) {
        int slotY = 20;
        int boxX = 10;
        int boxY = 10;
        // Each slot is (320 - 40 - 10) / 2 = 135 pixels high. Slots start at y 20 and 165, with a
        // 10-pixel gap between them.
        int bodyHeight = (320 - (slotY << 1) - boxY) >> 1;

        for (int s = 0; s < 2; s++) {
            int x = slotY + s * (bodyHeight + boxY);
            paintFrame(g, boxX, x, 240 - (boxX << 1), bodyHeight);

            g.setClip(boxX, x, 240 - (boxX << 1), bodyHeight);

            GraphicsUtil.drawString(g, saveSlotLabels[s], (240 - font.stringWidth(saveSlotLabels[s])) >> 1, x + 4, 16776960, -1);

            if (codes[s] != -1) {
                g.drawImage(frames[s], boxX + 5, x + 8 + font.getHeight() + ((bodyHeight - frames[s].getHeight() - 8 - font.getHeight()) >> 1), 0);
                GraphicsUtil.drawString(g, labels2[s], boxX + 5 + frames[s].getWidth() + ((240 - (boxX << 1) - 5 - frames[s].getWidth() - font.stringWidth(labels2[s])) >> 1),
                        x + 8 + font.getHeight() + ((bodyHeight - 8 - (font.getHeight() << 1)) >> 1), pendingPhase == s ? ((GraphicsUtil.frameCount % 10) > 5 ? 16711680 : 65280) : -1,
                        pendingPhase == s ? 16777215 : 0);
            } else {
                GraphicsUtil.drawString(g, "\u6682\u65e0\u5b58\u6863", (240 - font.stringWidth("\u6682\u65e0\u5b58\u6863")) >> 1, x + 8 + font.getHeight() + ((bodyHeight - 8 - (font.getHeight() << 1)) >> 1),
                        pendingPhase == s ? ((GraphicsUtil.frameCount % 10) > 5 ? 16711680 : 65280) : -1, pendingPhase == s ? 16777215 : 0);
            }
        }
    }

    /**
     * 绘制介绍界面
     * <p>显示介绍图片和文本框，延时后显示跳过及暂停/继续按钮。</p>
     *
     * @param g 绘制图形对象
     */
    private void drawIntroScreen(Graphics g) {

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        int actX = 0;
        int actY = 0;
        if (!activeTextBox.finished) {
            g.drawImage(introImage, actX, actY, 0);
        } else {
            if (gridBackground != null) {
                g.drawImage(gridBackground, actX, actY, 0);
            }
            for (int i = 0; i < gridCount; i++) {
                // The picture is split into 16-pixel cells, frameWidth to a row. Each cell shows
                // only its middle 16 - 2 * gridOffset columns: with gridOffset 3, a 10-pixel strip
                // starting 3 in.
                drawGridFrame(g, introImage, actX + (i % frameWidth) * 16 + gridOffset, actY + (i / frameWidth) * 16,
                        (i % frameWidth) * 16 + gridOffset, (i / frameWidth) * 16,
                        16 - gridOffset * 2, 16);
            }
        }

        elapsedMillis = System.currentTimeMillis() - startTime;

        // Text and buttons appear only 500 ms after startTime, so a key press from the previous
        // screen can't be mistaken for skip.
        if (activeTextBox != null && elapsedMillis > 500L) {
            activeTextBox.paint(g, 10, actY + introImage.getHeight() + 10);

            int tw = font.stringWidth("\u8df3\u8fc7");
            int th = font.getHeight();

            g.setClip(0, 320 - th - 5, 240, th);
            GraphicsUtil.drawString(g, "\u8df3\u8fc7", 240 - tw - 5, 320 - th - 5, -1, 0);

            // The left label shows the action a key would take: pause while the text plays,
            // continue while it is paused.
            if (activeTextBox.playing) {
                GraphicsUtil.drawString(g, "\u6682\u505c", 5, 320 - th - 5, -1, 0);
            } else {
                GraphicsUtil.drawString(g, "\u7ee7\u7eed", 5, 320 - th - 5, -1, 0);
            }
        }

    }

    /**
     * 绘制结束界面
     * <p>显示背景图片和文本框，延时后显示跳过及暂停/继续按钮。</p>
     *
     * @param g 绘制图形对象
     */
    private void drawEndScreen(Graphics g) {

        g.drawImage(background, 0, 0, 0);

        elapsedMillis = System.currentTimeMillis() - startTime;

        if (activeTextBox != null && elapsedMillis > 500L) {
            activeTextBox.paint(g, 10, 25);

            int tw = font.stringWidth("\u8df3\u8fc7");
            int th = font.getHeight();
            g.setClip(3, 320 - th - 3, 240, th);
            GraphicsUtil.drawString(g, "\u8df3\u8fc7", 240 - tw - 3, 320 - th - 3, -1, 0);
            if (activeTextBox.playing) {
                GraphicsUtil.drawString(g, "\u6682\u505c", 3, 320 - th - 3, -1, 0);
            } else {
                GraphicsUtil.drawString(g, "\u7ee7\u7eed", 3, 320 - th - 3, -1, 0);
            }
        }

    }

    /**
     * 绘制音乐屏幕
     * <p>显示音乐确认界面，用于音乐开关设置。</p>
     *
     * @param g 绘制图形对象
     */
    private void drawMusicScreen(Graphics g) {
        drawMusicConfirm(g);
    }

    /**
     * 绘制加载界面
     * <p>显示加载文字（末尾的点随进度增加）和进度条。</p>
     *
     * @param g 绘制图形对象
     */
    void drawLoadingScreen(Graphics g) {
        InputUtil.fillClip(g, 0);

        g.setColor(-1);

        String s = "\u8f7d\u5165\u4e2d";
        // Dots follow elapsed % 10: 0–2 none, 3–5 one, 6–8 two, 9 three.
        if (elapsed % 10 > 2) {
            s = new StringBuffer().append(s).append(".").toString();
        }
        if (elapsed % 10 > 5) {
            s = new StringBuffer().append(s).append(".").toString();
        }
        if (elapsed % 10 > 8) {
            s = new StringBuffer().append(s).append(".").toString();
        }

        // The x position uses the width without dots, so the text does not shift as dots are
        // added.
        g.drawString(s, (240 - font.stringWidth("\u8f7d\u5165\u4e2d") - 10) >> 1,
                210, 0);

        g.setColor(3359317);
        g.fillRect(1, 237, 238, 5);

        g.setColor(7176089);
        // The bar is full at elapsed 20. Multiplying before dividing keeps small values: elapsed 5
        // gives 238 * 5 / 20 = 59 pixels.
        g.fillRect(1, 237, 238 * elapsed / 20, 5);
    }

}
