package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas drives the game. It loads the enemy and role tables, spawns drops, and runs the logo
 * and intro sequences.
 */
public class MainCanvas extends Canvas implements Runnable, GameHandler
{
  //<editor-fold defaultstate="collapsed" desc="变量">

  private MainCanvas self;
  /**
   * These are read when the class initialises, so Assets.smallFont must already be set by then.
   */
  private static Font font = Assets.smallFont;                  // 字体
  private static int fontHeight = font.getHeight();          // 字体高度
  private byte state;
  private TextBox caption2;

  private String currentScript;
  private String loadName;
  private byte actionMode;

  private String[] saveSlotLabels =
  {
    "自动存档", "玩家存档"
  };
  private String[] labels2 =
  {
    "", ""
  };

  private byte[] codes =
  {
    -1, -1
  };
  private TextBox activeTextBox;
  private int cameraSpeedX;
  private int cameraSpeedY;

  private Sprite[] enemies2;
  private int[] actorDirections;
  private int[] actorDistances;

  // 用于储存地图信息
  public GameMap map;
  EnemyInfo[] levelData;
  private ObjectTemplate[] npcs;

  public static RoleInfo[] backgrounds2;

  public Player player;
  public boolean interactionEnabled;

  private Vector actionQueue = new Vector(100, 20);
  private Vector effectList = new Vector(20, 10);
  public Vector enemies = new Vector(20, 10);
  public Vector items = new Vector(20, 5);
  public Vector effects2 = new Vector(10, 2);
  private Vector messages;
  private TextBox[] slotIcons;
  private int cooldowns[][];

  private int timer;

  private Image introImage;
  private Image background;
  private Image backgroundImage;
  private Animation smallRenderer;

  private Vector mapScripts;
  private Sprite confirmPanel;
  long startTime;

  private int introTimer;
  private int captionStart;
  byte level;
  private int stageCounter;
  private int panelX;
  private int panelY;
  private int boxWidth;
  private int panelH;
  private Vector entries;
  boolean scrollUp;

  // 图片地址
  public static String picDirectory = "/pic/";
  public static String actionPath = "/action/";
  public static Image numberSheet;
  public static Image uiImage2;
  public static Image cloudImage;
  public static Image uiImage3;
  public static Animation txActions;
  public static Animation deadActions;
  public static Animation dlActions;
  private Image splash;
  private int stageIndex;
  private int gridOffset;
  private int gridWidth;
  private int frameWidth;
  private int gridCount;
  private Image gridBackground;
  private String[] introTexts;
  public boolean attackAllowed;
  public Animation characterSpriteA;
  public Animation characterSpriteB;
  public ActionSequence battleState;
  public AnimFrame spriteAnchor;
  public int sceneIndex;
  public int frameIndex;
  byte sceneState;
  public boolean mainMenuReady;
  boolean imagesLoaded;
  Image splashImage;
  int logoTicks;
  int logoStep;

  //</editor-fold>

  private void loadActionData(String path) throws IOException
  {
    // If no template has id 200, the base stays 0 and entries borrow graphics from the first
    // templates.
    int baseIndex = 0;
    for (int i = 0; i < this.npcs.length; i++)
    {
      if (this.npcs[i].id == 200)
      {
        baseIndex = i;
        break;
      }
    }
    InputStream input = getClass().getResourceAsStream(path);
    DataInputStream din = new DataInputStream(input);
    // The fields below are read in the exact order they were written. Reordering or skipping any
    // read shifts every later value in the file.
    int numProjectiles = din.readInt();
    this.levelData = new EnemyInfo[numProjectiles];
    for (int i = 0; i < numProjectiles; i++)
    {
      this.levelData[i] = new EnemyInfo();
      this.levelData[i].id = din.readShort();
      // The graphics come from npcs[baseIndex + i], so npcs must hold one template per entry, in
      // order, starting at the one with id 200. spawnItems relies on the same offset through
      // typeId - 200.
      this.levelData[i].image = this.npcs[baseIndex + i].image;
      this.levelData[i].animation = this.npcs[baseIndex + i].animation;
      this.levelData[i].baseFrames = this.npcs[baseIndex + i].baseFrames;
      this.levelData[i].altFrames = this.npcs[baseIndex + i].altFrames;
      this.levelData[i].extra = this.npcs[baseIndex + i].extra;
      this.levelData[i].frameCount = din.readInt();
      this.levelData[i].power = din.readShort();
      this.levelData[i].range = din.readByte();
      this.levelData[i].cost = din.readShort();
      this.levelData[i].priority = din.readByte();
      this.levelData[i].attackType = din.readByte();
      this.levelData[i].defense = din.readByte();
      this.levelData[i].speed = din.readByte();

      String abStr = din.readUTF();
      String[] ability = Tools.split(abStr, ';');
      // The number of ';' groups in this string sets the length of all ten per-entry arrays. The
      // idle, gear and attack strings below must not list more groups than this, and each group
      // here needs at least four comma-separated fields.
      this.levelData[i].skillIds = new byte[ability.length];
      this.levelData[i].skillLevels = new byte[ability.length];
      this.levelData[i].skillChances = new byte[ability.length];
      this.levelData[i].skillCosts = new byte[ability.length];
      this.levelData[i].idleFrames = new byte[ability.length];
      this.levelData[i].idleDelays = new byte[ability.length];
      this.levelData[i].attackFrames = new byte[ability.length];
      this.levelData[i].attackDelays = new byte[ability.length];
      this.levelData[i].gearIds = new byte[ability.length];
      this.levelData[i].gearCounts = new byte[ability.length];
      for (int j = 0; j < ability.length; j++)
      {
        String[] t = Tools.split(ability[j], ',');
        this.levelData[i].skillIds[j] = Byte.parseByte(t[0]);
        this.levelData[i].skillLevels[j] = Byte.parseByte(t[1]);
        this.levelData[i].skillChances[j] = Byte.parseByte(t[2]);
        this.levelData[i].skillCosts[j] = Byte.parseByte(t[3]);
      }
      this.levelData[i].hasSound = din.readByte() == 1;
      this.levelData[i].graphicMark = din.readByte();
      String freeStr = din.readUTF();
      String[] freeFrames = Tools.split(freeStr, ';');
      for (int j = 0; j < freeFrames.length; j++)
      {
        String[] t = Tools.split(freeFrames[j], ',');
        this.levelData[i].idleFrames[j] = Byte.parseByte(t[0]);
        if (t.length > 1) {
          this.levelData[i].idleDelays[j] = Byte.parseByte(t[1]);
        }
      }
      String moveStr = din.readUTF();
      String[] moveFrames = Tools.split(moveStr, ';');
      for (int j = 0; j < moveFrames.length; j++)
      {
        String[] t = Tools.split(moveFrames[j], ',');
        this.levelData[i].gearIds[j] = Byte.parseByte(t[0]);
        if (t.length > 1) {
          this.levelData[i].gearCounts[j] = Byte.parseByte(t[1]);
        }
      }
      String attackStr = din.readUTF();
      String[] attackFrames = Tools.split(attackStr, ';');
      for (int j = 0; j < attackFrames.length; j++)
      {
        String[] t = Tools.split(attackFrames[j], ',');
        this.levelData[i].attackFrames[j] = Byte.parseByte(t[0]);
        if (t.length > 1) {
          this.levelData[i].attackDelays[j] = Byte.parseByte(t[1]);
        }
      }
      String aStr = din.readUTF();
      String[] script = Tools.split(aStr, ',');
      this.levelData[i].scriptId = Byte.parseByte(script[0]);
      if (script.length > 1) {
        this.levelData[i].scriptArg = Byte.parseByte(script[1]);
      }
      //解析掉落
      for (int j = 0; j < 2; j++)
      {
        String dropStr = din.readUTF();
        String[] drop = Tools.split(dropStr, ',');
        this.levelData[i].dropChances[j] = Byte.parseByte(drop[0]);
        if (drop.length > 1) {
          this.levelData[i].dropCounts[j] = Byte.parseByte(drop[1]);
        }
      }
    }
    din.close();
    input.close();
  }

  // 读取人物数据
  private void loadRoleData(String path) throws IOException
  {
    InputStream input = getClass().getResourceAsStream(path);
    DataInputStream din = new DataInputStream(input);
    int numBackgrounds = din.readInt();
    backgrounds2 = new RoleInfo[numBackgrounds];
    for (int i = 0; i < numBackgrounds; i++)
    {
      backgrounds2[i] = new RoleInfo();
      backgrounds2[i].id = din.readShort();
      backgrounds2[i].name = din.readUTF();
      backgrounds2[i].roleType = din.readByte();
      backgrounds2[i].portrait = din.readByte();
      backgrounds2[i].headIcon = din.readByte();
      backgrounds2[i].weaponType = din.readByte();
      backgrounds2[i].description = din.readUTF();
      backgrounds2[i].exp = din.readInt();

      backgrounds2[i].strength = din.readByte();
      backgrounds2[i].intellect = din.readByte();
      backgrounds2[i].agility = din.readByte();
      backgrounds2[i].stamina = din.readByte();

      backgrounds2[i].luck = din.readByte();
      backgrounds2[i].speed = din.readByte();
      backgrounds2[i].critical = din.readByte();

      String atStr = din.readUTF();
      String[] at = Tools.split(atStr, ',');
      // Each stat string is "base" or "base,growth". When the growth part is absent, the growth
      // field is left unset.
      backgrounds2[i].hpBase = Byte.parseByte(at[0]);
      if (at.length > 1) {
        backgrounds2[i].hpGrowth = Byte.parseByte(at[1]);
      }
      atStr = din.readUTF();
      at = Tools.split(atStr, ',');
      backgrounds2[i].mpBase = Byte.parseByte(at[0]);
      if (at.length > 1) {
        backgrounds2[i].mpGrowth = Byte.parseByte(at[1]);
      }
      atStr = din.readUTF();
      at = Tools.split(atStr, ',');
      backgrounds2[i].attackBase = Byte.parseByte(at[0]);
      if (at.length > 1) {
        backgrounds2[i].attackGrowth = Byte.parseByte(at[1]);
      }
      atStr = din.readUTF();
      at = Tools.split(atStr, ',');
      backgrounds2[i].defenseBase = Byte.parseByte(at[0]);
      if (at.length > 1) {
        backgrounds2[i].defenseGrowth = Byte.parseByte(at[1]);
      }
    }
    din.close();
    input.close();
  }

  private void resetSprites()
  {
    this.mapScripts.removeAllElements();
    this.effectList.removeAllElements();
    this.enemies.removeAllElements();
    this.items.removeAllElements();
    this.actionQueue.removeAllElements();
    addSprite(this.player);
    // The queue was just cleared and then given only the player, so this loop can only reach the
    // player.
    for (int i = 0; i < this.actionQueue.size(); i++)
    {
      // Only sprites with a non-zero status are re-initialised.
      Sprite n = (Sprite) this.actionQueue.elementAt(i);
      if ((n != null) && (n.status != 0)) {
        n.init();
      }
    }
    // 清除缓存
    Assets.imageCache.clear();
  }

  private void loadButtonImages()
  {
    // The UI images and animations are loaded only once, until imagesLoaded is cleared.
    if (!this.imagesLoaded)
    {
      uiImage2 = Tools.loadCompressedImage(picDirectory + "ui_2_14.p");
      numberSheet = Tools.loadCompressedImage(picDirectory + "ui_2_17.p");
      cloudImage = Tools.loadCompressedImage(picDirectory + "yun.p");
      uiImage3 = Tools.loadCompressedImage(picDirectory + "ui_2_16.p");
      Image[] tx = {Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("tx.p").toString())};
      txActions = Animation.loadFromResource(new StringBuffer().append(actionPath).append("tx.n").toString(), tx);
      Image[] gold = {Assets.loadImage("/action/gold.p")};
      smallRenderer = Animation.loadFromResource("/action/gold.n", gold);
      Image[] dead = {Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("dead.p").toString())};
      deadActions = Animation.loadFromResource(new StringBuffer().append(actionPath).append("dead.n").toString(), dead);
      Image[] dl = {Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("dl.p").toString())};
      dlActions = Animation.loadFromResource(new StringBuffer().append(actionPath).append("dl.n").toString(), dl);
      this.imagesLoaded = true;
    }
  }

  public void addSprite(Sprite n)
  {
    this.actionQueue.addElement(n);
  }

  public void showMessage2(String message)
  {
    // This runs from the bottom up, so slot 1 moves to 2 before slot 0 moves to 1. Because the
    // boxes are swapped rather than copied, the box that was in the last slot ends up in slot 0
    // and is reused for the new message. Slots whose start time is 0 are not moved.
    for (int i = 1; i >= 0; i--) {
      if (this.cooldowns[1][i] > 0)
      {
        TextBox l = this.slotIcons[(i + 1)];
        this.slotIcons[(i + 1)] = this.slotIcons[i];
        this.slotIcons[i] = l;
        this.cooldowns[0][(i + 1)] = this.cooldowns[0][i];
        this.cooldowns[1][(i + 1)] = this.cooldowns[1][i];
      }
    }
    this.slotIcons[0].setText(message, 240, font);
    // The box's scroll offset is kept, negated, in cooldowns[0] and then reset to 0 on the box.
    // cooldowns[1] records the timer value at which the message appeared.
    this.cooldowns[0][0] = (-this.slotIcons[0].offsetY);
    this.slotIcons[0].offsetY = 0;
    this.cooldowns[1][0] = this.timer;
  }

  void spawnItems(Sprite npc)
  {
    int quantity = 0;
    Vector ids = new Vector(3 * 3);
    // 按掉落几率计算要掉落的物品数量
    for (int i = 1; i < 2; i++)
    {
      if (Tools.randomInt(0, 100) < this.levelData[(npc.typeId - 200)].dropChances[i])
      {
        quantity += this.levelData[(npc.typeId - 200)].dropCounts[i];
        for (int k = 0; k < this.levelData[(npc.typeId - 200)].dropCounts[i]; k++)
        {
          // Every drop uses template 18, whatever the enemy.
          ids.addElement(new Integer(18));
        }
      }
    }
    if (quantity > 0)
    {
      if (quantity == 1)
      {
        int id = ((Integer)ids.elementAt(0)).intValue();
        // A single drop skips the grid search and lands exactly on the enemy.
        addSprite(new DropItem(-100, this.npcs[id], npc.posX, npc.posY, 300));
        return;
      }
      // 在周围3x3的格子中随机寻找空位放置
      Vector indices = new Vector(3 * 3);
      for (int i = 0; i < 3 * 3; i++) {
        indices.addElement(new Integer(i));
      }
      for (int i = 0; i < 3 * 3; i++)
      {
        // Picking and removing a random remaining cell shuffles the nine positions without
        // repeats.
        int index = Tools.randomInt(0, indices.size());
        Integer indexObj = (Integer)indices.elementAt(index);
        indices.removeElementAt(index);

        // Grid cells 0..8 map to offsets of -1..1 cells of 30 px. For example, cell 5 gives (+30,
        // 0) and cell 0 gives (-30, -30).
        int tx = npc.posX + (indexObj.intValue() % 3 - 1) * 30;
        int ty = npc.posY + (indexObj.intValue() / 3 - 1) * 30;
        if (tx < 15) {
          tx = 15;
        }
        if (tx > this.map.width - 15) {
          tx = this.map.width - 15;
        }
        if (ty < 15) {
          ty = 15;
        }
        if (ty > this.map.height - 15) {
          ty = this.map.height - 15;
        }
        // After clamping, positions with ty below 20 are skipped.
        if (ty < 20) {
          continue;
        }
        // Passability is tested only at the top-left and bottom-right corners of the drop.
        if ((!this.map.isPassable(tx, ty)) || (!this.map.isPassable(tx + npc.width, ty + npc.height))) {
          continue;
        }
        boolean hasSprite = false;
        for (int j = 0; j < this.effectList.size(); j++)
        {
          Sprite m = (Sprite)this.effectList.elementAt(j);
          // Sprites with status 5 or 6 do not block a drop position.
          if ((m != null) && ((m.status != 6) && (m.status != 5)) && (Tools.rectsOverlap(tx, ty, npc.width, npc.height, m.posX, m.posY, m.width, m.height)))
          {
            hasSprite = true;
            break;
          }
        }
        if (!hasSprite)
        {
          quantity--;
          int id = ((Integer)ids.elementAt(quantity)).intValue();
          // Drops take ids from the back of the list and get distinct negative ids -100, -101, and
          // so on.
          addSprite(new DropItem(-100 - quantity, this.npcs[id], tx, ty, 300));
          if (quantity <= 0) {
            break;
          }
        }
      }
      // Any drops that found no free cell are stacked on the enemy's own position.
      for (int i = quantity - 1; i >= 0; i--)
      {
        int id = ((Integer)ids.elementAt(i)).intValue();
        addSprite(new DropItem(-100 - i, this.npcs[id], npc.posX, npc.posY, 300));
      }
    }
  }

  // 读取游戏结束图片
  void loadGameOver()
  {
    try
    {
      this.splash = Tools.loadCompressedImage("/pic/gameover.p");
    }
    catch (Exception localException) {}
    this.scrollUp = true;
    this.state = 21;
  }

  // 资源恢复
  void resetState()
  {
    releaseAllResources();
    loadMenuImages();
  }

  // 加载开场动画图片
  void loadStartImages()
  {
    Image[] imagesA = new Image[6];
    imagesA[0] = Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("start_0_0.p").toString());
    imagesA[1] = Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("start_0_1.p").toString());
    imagesA[2] = Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("start_0_2.p").toString());
    imagesA[3] = Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("start_0_3.p").toString());
    imagesA[4] = Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("start_2.p").toString());
    imagesA[5] = Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("start_3.p").toString());
    this.characterSpriteA = Animation.loadFromResource(new StringBuffer().append(actionPath).append("start_0.n").toString(), imagesA);
    Image[] imagesB = new Image[5];
    imagesB[0] = Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("start_1_0.p").toString());
    imagesB[1] = Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("start_1_1.p").toString());
    // Slots 2 and 3 share the same Image objects as imagesA slots 4 and 5. Release both animations
    // together.
    imagesB[2] = imagesA[4];
    imagesB[3] = imagesA[5];
    imagesB[4] = Tools.loadCompressedImage(new StringBuffer().append(actionPath).append("title.p").toString());
    this.characterSpriteB = Animation.loadFromResource(new StringBuffer().append(actionPath).append("start_1.n").toString(), imagesB);

    // setAnimation reads sceneIndex and frameIndex, so they must be reset before it is called.
    this.sceneIndex = 0;
    this.frameIndex = 0;
    this.sceneState = 0;
    this.mainMenuReady = false;

    setAnimation(this.characterSpriteA);
  }

  // 清除动画
  void releaseStartImages()
  {
    if (this.characterSpriteA != null)
    {
      this.characterSpriteA.images = null;
      this.characterSpriteA = null;
    }
    if (this.characterSpriteB != null)
    {
      this.characterSpriteB.images = null;
      this.characterSpriteB = null;
    }
  }

  public void setAnimation(Animation animation)
  {
    try
    {
      // 获取当前动画对应的帧数据
      this.battleState = animation.actions[this.sceneIndex];
      // 获取当前帧的具体显示内容
      this.spriteAnchor = animation.frames[this.battleState.frameIds[this.frameIndex]];
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void advanceStartAnimation()
  {
    this.frameIndex += 1;
    if (this.frameIndex >= this.battleState.length)
    {
      this.frameIndex = 0;
      // Playback order is action 0 of A, then action 0 of B, then action 1 of B. After that
      // mainMenuReady is set and action 1 of B repeats from frame 0.
      switch (this.sceneState)
      {
      case 0:
        // sceneIndex is still 0 here, so B starts with its action 0.
        this.sceneState = 1;
        setAnimation(this.characterSpriteB);
        break;
      case 1:
        if (this.sceneIndex == 0)
        {
          this.sceneIndex = 1;
          setAnimation(this.characterSpriteB);
        }
        else
        {
          this.mainMenuReady = true;
          setAnimation(this.characterSpriteB);
        }
        break;
      }
    }
    else
    {
      switch (this.sceneState)
      {
      case 0:
        setAnimation(this.characterSpriteA);
        break;
      case 1:
        setAnimation(this.characterSpriteB);
      }
    }
  }

  void setPaused(boolean paused)
  {
    this.attackAllowed = paused;
  }

  void tickStart()
  {
  }

  void initPlayerStats()
  {
    this.player.life = 1000;
    this.player.maxLife = 1000;
    this.player.power = 50;
    for (int i = 0; i < 4; i++) {
      // Each role owns four consecutive skill ids. For example, roleIndex 2 learns skills 8 to 11.
      this.player.learnSkill(this.player.roleIndex * 4 + i);
    }
  }

  void handleRoleSelection()
  {
    // With roleNum 1 the role never changes. With roleNum 2 roles 0 and 1 swap and any other role
    // stays. With roleNum 3 the roles cycle 0→1→2→0. Other values do nothing.
    switch (ScriptVars.getVariable("roleNum").intValue())
    {
    case 1:
      return;
    case 2:
    {
      switch (this.player.roleIndex)
      {
      case 0:
        switchRole(1);
        return;
      case 1:
        switchRole(0);
        return;
      }
      return;
    }
    case 3:
      if (this.player.roleIndex < 2)
      {
        switchRole(this.player.roleIndex + 1);
      }
      else
      {
        switchRole(0);
      }
      break;
    }
  }

  private void loadStartBackground()
  {
    try
    {
      if (this.gridBackground != null) {
        this.gridBackground = null;
      }
      // The next stage's background is preloaded unless this is the last intro text.
      if (this.stageIndex < this.introTexts.length - 1) {
        this.gridBackground = Tools.loadCompressedImage(new StringBuffer().append("/pic/startbg").append(this.stageIndex + 1).append(".p").toString());
      }
      this.introImage = Tools.loadCompressedImage(new StringBuffer().append("/pic/startbg").append(this.stageIndex).append(".p").toString());
      // The image is cut into 16 px cells. For example, a 240×160 image gives 10 rows, 15 columns
      // and 150 cells.
      this.gridWidth = (this.introImage.getHeight() / 16);
      this.frameWidth = (this.introImage.getWidth() / 16);
      this.gridCount = (this.gridWidth * this.frameWidth);
      this.gridOffset = 0;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // The text sits above the image in a 320 px tall screen. For example, a 160 px image and a 16
    // px font give y = 134.
    int y = 320 - this.introImage.getHeight() - font.getHeight() - 10;
    this.activeTextBox = new TextBox(this.introTexts[this.stageIndex], 220, y, font.getHeight() / 3, y + 20, font);
    this.state = 5;
    this.startTime = System.currentTimeMillis();
  }

  private void clearStartBackground()
  {
    this.gridBackground = null;
    this.introImage = null;
    this.activeTextBox = null;
  }

  private void initGame()
  {
    resetGameState();
    loadGameData();
    enterLevel((byte) 0);
    // One RoleEntry is added per loaded role, so backgrounds2 must be filled by the time
    // enterLevel returns.
    for (int i = 0; i < backgrounds2.length; i++) {
      this.entries.addElement(new RoleEntry(backgrounds2[i]));
    }
    runScript("start.s");
    ScriptVars.set("roleType", new Variable(0));
    this.level = 1;
    ScriptVars.set("level", new Variable(this.level));
  }

  void chasePlayer(Sprite target)
  {
    // The longer axis decides the facing, and ties go to the vertical branch. The target turns
    // toward the player and the player turns back toward the target.
    if (Math.abs(target.posX - this.player.posX) > Math.abs(target.posY - this.player.posY))
    {
      if (target.posX > this.player.posX)
      {
        setEntityStatus(target.id, parseDirection("l"));
        this.player.setDirection(parseDirection("r"));
      }
      else
      {
        setEntityStatus(target.id, parseDirection("r"));
        this.player.setDirection(parseDirection("l"));
      }
    }
    else if (target.posY > this.player.posY)
    {
      setEntityStatus(target.id, parseDirection("u"));
      this.player.setDirection(parseDirection("d"));
    }
    else
    {
      setEntityStatus(target.id, parseDirection("d"));
      this.player.setDirection(parseDirection("u"));
    }
  }

  void chaseSpriteById(int targetId)
  {
    Sprite target = findEntity(targetId);
    if (target != null) {
      chasePlayer(target);
    }
  }

  String getSpriteText(int targetId)
  {
    Sprite target = findEntity(targetId);
    if (target != null) {
      return target.text;
    }
    return null;
  }

  void setSpritePosition(int targetId, int x, int y)
  {
    Sprite target = findEntity(targetId);
    if (target != null)
    {
      target.posX = x;
      target.posY = y;
    }
  }

  int getSpriteX(int targetId)
  {
    Sprite target = findEntity(targetId);
    if (target != null) {
      return target.posX;
    }
    // -1 means no sprite with this id, but it cannot be told apart from a real coordinate of -1.
    return -1;
  }

  int getSpriteY(int targetId)
  {
    Sprite target = findEntity(targetId);
    if (target != null) {
      return target.posY;
    }
    return -1;
  }

  int getCurrentSpriteId()
  {
    if (this.confirmPanel != null) {
      return this.confirmPanel.id;
    }
    // -2 means no confirmation panel is active.
    return -2;
  }

  void initScriptVars()
  {
    ScriptVars.set("height", new Variable(1));
    ScriptVars.set("isPointer", new Variable(0));
  }

  public void paintDialog(Graphics g, TextBox text, Menu activeMenu)
  {
    paintPanel(g);
    int figureTop;
    if (text != null)
    {
      int textWidth = text.getWidth();
      int textHeight = text.getHeight();
      // Subtraction binds tighter than the shift, so this is (240 - width) / 2, which centres the
      // box on a 240 px screen. A width of 200 gives 20.
      int figureLeft = 240 - textWidth >> 1;
      int textTop = 50;
      figureTop = textTop + textHeight + 20;
      paintFrame(g, figureLeft - 5, textTop - 5, textWidth + 10, textHeight + 10);
      Assets.applyClip(g);
      text.paint(g, figureLeft, textTop);
    }
    else
    {
      // Without text, the menu starts at a fixed y of 80. Otherwise it starts 20 px below the
      // text.
      figureTop = 80;
    }
    if (activeMenu != null)
    {
      Assets.applyClip(g);
      int figureWidth = activeMenu.getWidth();
      int figureHeight = activeMenu.getHeight();
      int boxLeft = 240 - figureWidth >> 1;
      paintFrame(g, boxLeft - 20, figureTop - 10, figureWidth + 40, figureHeight + 20);
      paintScrollBar(g, activeMenu, boxLeft, figureTop, (byte) 0);
    }
  }

  public void updateLogo()
  {
    this.logoTicks += 1;
    // Each logo stays for 20 ticks. Steps 0 and 1 load logo_1 and logo_2. At step 2 the state
    // moves to 6.
    if (this.logoTicks >= 20)
    {
      this.logoTicks = 0;
      // The previous logo is dropped before the next one loads, so only one is held at a time.
      this.splashImage = null;
      switch (this.logoStep)
      {
      case 0:
      case 1:
        this.logoStep += 1;
        this.splashImage = Tools.loadCompressedImage(new StringBuffer().append(picDirectory).append("logo_").append(this.logoStep).append(".p").toString());
        break;
      case 2:
        this.state = 6;
      }
    }
  }
}
