/*
 * Main screen of a 240 by 320 game. One thread runs a fixed-delay loop: it reads keys, advances
 * the screen chosen by the byte state, and repaints, while paint switches on the same state to
 * draw it. Scripts run through a Registry listener. invokeFunction maps numeric codes to methods
 * that show text, move actors, pan the camera or change items, and many of them enter a waiting
 * state whose update later calls listener.onEvent so the script goes on. During play actionQueue
 * owns every map object, and rebuildLists or refreshVisible sort it each frame into visibleObjects
 * and the per-kind lists that movement, collision and painting read. Settings, a save header and
 * full saves go to record stores, and the sort, unit and item tables are read from resources when
 * a game starts.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Graphics;

/**
 * The loop body lives in run(), started once through startThread. invokeFunction is the single
 * entry point through which scripts call into the canvas.
 */
public class GameCanvas extends Canvas implements Runnable, GameCallback {
	//<editor-fold defaultstate="collapsed" desc="变量">
	/** 主画布实例引用 */
	private GameCanvas self;
	/**
	 * Created by the first startThread call only; later calls see it non-null and start nothing.
	 */
	private Thread gameThread;

	/**
	 * These are read when the class initialises, so InputUtil.smallFont must already be set by then.
	 */
	/** 字体实例 */
	private static Font font = InputUtil.smallFont;
	/**
	 * The font declaration must stay above this line, because static initializers run in source order.
	 */
	/** 字体高度 */
	private static int fontHeight = font.getHeight();

	/** 当前界面状态 */
	// current screen state, dispatched in updateState()
	private byte state;
	/** 上一个界面状态 */
	private byte prevState;
	/**
	 * Text shown in a TextBox by main menu option 4, which enters state 2 and returns to prevState
	 * on key 10.
	 */
	private String aboutText = " \n- "
			+ "关于" + " -\n\n示例工作室代理发行\n\n客服EMAIL：\n\nsupport@mail.example\n\n客服电话：\n\n400-000-0000\n";
	/**
	 * Text shown by main menu option 2 in state 1, built into infoTextBox with the same size and
	 * line spacing as the about text.
	 */
	private String helpText = " \n- "
			+ "操作方法" + " -\n\n人物移动：\n导航键 及 2,4,6,8键 \n\n游戏菜单及取消：\n右软键\n\n系统菜单及确定：\n左软键\n\n攻击：\n5键及确定键\n\n技能：\n1、3、7、9键\n\n切换角色：\n#键\n\n注意：\n游戏中来电之后再返回游戏，存在音乐不播放的可能，但不影响游戏进行，请您放心！\n\n\n";

	/** 菜单界面上的文本框 */
	private TextBox infoTextBox;
	/**
	 * Copied from the script variable MAP by loadMap and by loading a save. rebuildLists,
	 * handleEvent and setupMap read it, and setupMap opens the map resource named by its decimal
	 * value.
	 */
	private int mapId;
	/**
	 * When set, paintScene blacks out letterboxHeight pixels at the top and bottom of the screen,
	 * and paintDialog lifts the dialog above the lower band.
	 */
	private boolean letterboxOn;

	/**
	 * Height in pixels of each black band. setLetterbox sets it together with letterboxOn.
	 */
	private int letterboxHeight;

	/** 脚本监听器，对话结束后继续执行 */
	Registry listener;
	/**
	 * Script name queued by setText. run() starts it on a later loop pass while actionMode is 0
	 * and clears it first, so each queued name runs once; a second setText before that pass
	 * replaces the first.
	 */
	private String currentScript;

	/**
	 * Name of the script most recently handed to listener.runScript, which prefixes "/script/".
	 */
	private String loadName;
	/** 当前动作模式，为 2 时对话结束后通知监听器 */
	private byte actionMode;

	private byte screenType;

	/** 存档槽位名称数组 */
	// 存档栏名录
	private String[] saveSlotLabels = { "自动存档", "玩家存档" };

	/** 存档槽位显示的地图标题 */
	private String[] slotCaptions = { "", "" };

	/** 存档槽位的角色类型，-1 表示空槽 */
	private byte[] slotHeroTypes = { -1, -1 };

	/** 存档槽位的记录名后缀 */
	String[] slotRecordSuffixes = { "Auto", "player" };

	/** 当前消息的类型 */
	private byte messageType;

	/** 当前显示的消息框 */
	private TextBox activeTextBox;
	/** 消息队列 */
	private Vector dialogQueue = new Vector();

	/** 消息队列类型 */
	private Vector dialogQueueTypes = new Vector();
	/**
	 * Chooses how updateCameraPan moves the view. scrollTo, scrollBy and restoreView always set 0.
	 */
	private byte cameraMode;

	/** 摄像机X速度 */
	private int cameraSpeedX;
	/** 摄像机Y速度 */
	private int cameraSpeedY;

	/**
	 * While true, updateCamera returns at once, so the view stays where scripts put it even as the
	 * player moves.
	 */
	private boolean cameraLocked;

	/**
	 * Pan target for cameraMode 0, already clamped to the map by clampX, so a pan never aims
	 * outside the map.
	 */
	private int cameraTargetX;

	/**
	 * Vertical pan target, clamped by clampY in the same way.
	 */
	private int cameraTargetY;

	/** 保存的视图X坐标 */
	private int savedViewX;

	/** 保存的视图Y坐标 */
	private int savedViewY;

	/**
	 * Ticks already spent in a cameraMode 1 pan. No method shown here resets it to 0.
	 */
	private int panTicks;

	/**
	 * Length in ticks of a cameraMode 1 pan.
	 */
	private int panDuration;

	/** 帧计数 */
	private int waitTicks;

	/** 等待的帧数 */
	private int waitLength;
	/**
	 * Objects moved by a scripted walk in state 100. Index idx of each of the four int arrays
	 * below describes the same actor. allocateMoves sets all five together and updateMovingActors
	 * drops them together.
	 */
	private GameObject[] movingActors;

	/**
	 * Direction codes per actor: 0 up, 1 down, 2 left, 3 right, as parseDirection produces them.
	 */
	private int[] actorDirections;
	/**
	 * Pixels per tick. A value of 0 switches that actor to counting down actorProgress ticks of
	 * its own move().
	 */
	private int[] actorSpeeds;

	/**
	 * Total pixels to walk for each actor with a nonzero speed.
	 */
	private int[] actorDistances;
	/**
	 * Pixels walked so far, or, for an actor with speed 0, the ticks left.
	 */
	private int[] actorProgress;

	/**
	 * When the moving actor is the player, true makes the camera follow each step. False leaves
	 * the view alone and only recomputes savedViewX and savedViewY for a later restoreView.
	 */
	private boolean cameraFollowsPlayer;

	// 用于储存地图信息
	/** 当前地图 */
	public FadeEffect map;

	/**
	 * Left edge of the 240 by 320 view in map pixels. updateCamera and the pan methods keep it
	 * within the map.
	 */
	public int viewX;

	/**
	 * Top edge of the view in map pixels.
	 */
	public int viewY;

	/**
	 * Unit definitions read by loadUnitTable. enterLevel and switchHero index it by hero type,
	 * spawnEntity searches it by sortId, and spawnItems indexes it by sortId - 200.
	 */
	UnitDef[] levelData;

	/**
	 * Sort table entries read by loadSortTable. spawnEntity searches it by sortId, and spawnItems
	 * builds its drops from entry 18.
	 */
	private ItemInfo[] npcs;

	/**
	 * Item types read by loadItemTable. Saves store shop items as an index into this array.
	 */
	public static CardData[] itemTypes;

	public int[] statBaseValues = { 45, 25, 15, 13, 2, 0, 0, 0, 0 };

	/** 当前玩家角色 */
	public Hero player;

	/**
	 * Set by loadMap and cleared by resetGameState. handleMapInput reads the fire and skill keys
	 * only while it is true.
	 */
	public boolean interactionEnabled;

	/**
	 * True only in frames where handleMapInput saw a direction or fire key. updateCaptionSlide and
	 * the wall-slide in updateWorld read it.
	 */
	boolean heroActing;

	/**
	 * Holds every object on the current map, the player included. Most per-frame lists are rebuilt
	 * from it, and findEntity and removeEntity search it.
	 */
	private Vector actionQueue = new Vector(100, 20);

	/**
	 * Objects inside the view, rebuilt each frame. checkCollision reads it, and paintObjects sorts
	 * it in place.
	 */
	private Vector visibleObjects = new Vector(20, 10);

	/**
	 * Kinds 5, 6, 10, 11 and 12 that overlap the view, refilled by rebuildLists.
	 */
	public Vector enemies = new Vector(20, 10);

	/**
	 * Kind 7 objects in view, plus locked ones out of view.
	 */
	public Vector projectiles = new Vector(20, 5);

	/**
	 * Kind 15 objects in view. Any enemy touching one takes the player's counterAttack in
	 * updateWorld.
	 */
	public Vector switches = new Vector(10);

	/**
	 * Kind 16 objects. They are collected whether or not they are in view.
	 */
	public Vector effects = new Vector(5);

	/**
	 * Extra sprites that updateWorld moves and hit-tests separately. rebuildLists drops the
	 * expired ones.
	 */
	public Vector effectSprites = new Vector(10, 2);

	/**
	 * Kind 18 objects in view. Touching one makes it attack the player.
	 */
	public Vector eventQueue = new Vector(2);

	public Vector pendingEvents = new Vector(2);

	/**
	 * Integer keys of kind 13 objects that markVisited switched on, each being object id + MAP *
	 * 1000. spawnEntity reads them and saves keep them.
	 */
	Vector triggerIds;

	/**
	 * int pairs of {key, actionId} for kind 14 switches, with the same key scheme. Each key
	 * appears at most once because checkCollision replaces an existing pair.
	 */
	Vector switchStates;

	/** 载入进度计数 */
	private int loadingTicks;

	/**
	 * Set by loadMap. The loading state 20 waits for it before the stripe transition starts.
	 */
	boolean mapLoaded;

	/**
	 * True while the boss bar replaces the map caption in paintScene. The first living kind 6 in
	 * view sets it, and handleEvent on a kind 6 clears it.
	 */
	public boolean bossBarShown;

	/**
	 * Name on the boss bar, taken from the unit definition when the bar first appears.
	 */
	public String bossName;

	/**
	 * Boss values copied on every rebuild from the last kind 6 seen in view. bossMaxHp divides in
	 * paintBossBar.
	 */
	public int bossMaxHp;

	public int bossHp;

	/**
	 * Top of the boss bar: one font height, which leaves room for the name drawn above it.
	 */
	public int barY = font.getHeight();

	/**
	 * Left of the 57 px boss bar frame.
	 */
	public int barX = 182;

	/**
	 * Set to 56 when a boss bar appears and lowered by 4 per updateFrame down to 0, so it lasts 14
	 * updates.
	 */
	public int warningTimer;

	/**
	 * Banner phase: 0 idle and pulling the next text from messages, 1 frame growing, 2 text
	 * scrolling.
	 */
	private byte bannerMode;

	/**
	 * Width of the clip area of the banner.
	 */
	private final int bannerWidth = 146;

	/**
	 * Banner height: one font line plus 4 px.
	 */
	private final int bannerHeight = font.getHeight() + 4;

	/**
	 * Half the banner frame width while it grows from 10 to 73.
	 */
	private int bannerHalfWidth;

	/**
	 * Pixels the banner text has scrolled left from its start at x = 236.
	 */
	private int bannerScroll;

	/**
	 * Text of the banner on screen, or null when none is shown.
	 */
	private String currentMessage;

	/**
	 * Banner texts waiting until the current one has scrolled away.
	 */
	private Vector messages = new Vector(10);

	/**
	 * Three TextBoxes reused for the stacked notices. showNotice rotates them so that slot 0
	 * always gets the newest one.
	 */
	private TextBox[] noticeBoxes = new TextBox[3];

	/**
	 * Row 0 holds each notice slot's x position, which updateNotices slides toward 3. Row 1 holds
	 * the updates it has left to live.
	 */
	private int[][] noticeSlots = new int[2][3];

	/**
	 * Life given to a new notice, counted in updateNotices calls.
	 */
	private int noticeDuration = 35;

	private Image optionImage;

	private Image optionBgImage;

	private Image optionFrameImage;

	private Image introImage;

	/** 结局界面背景 */
	private Image background;

	/**
	 * Main menu selection, 0 to 5 with wrap-around, and also the row of optionImage that is drawn.
	 */
	private byte mainMenuOption;

	/**
	 * Frame of optionBgImage, which ping-pongs between 0 and 2 in drawMainMenu.
	 */
	private byte optionBgFrame = 1;

	/**
	 * True while optionBgFrame counts down.
	 */
	private boolean optionBgReverse;

	/** 存档槽位的角色图 */
	private Image[] slotHeadImages;

	/**
	 * Cleared by resetGameState; no use is shown in this class.
	 */
	boolean helpShown;

	boolean menuOpen;

	boolean skipIntro;

	private Image[] numberImages;

	private Image[] arrowImages;

	private Image[] itemImages;

	private Image backgroundImage;

	private Image cornerImage;

	public Image menuBackground;

	Image alarmImage;

	Image hpMeterImage;

	Image skillKeyImage;

	Image pipImage;

	private ActionFile panelRenderer;

	private ActionFile goldAnimation;

	/** 是否显示可更换装备面板 */
	private boolean inPanel;

	private String helpEntry;

	/** 说明面板文本框 */
	private TextBox tooltip;

	private String questTitle = "暂无任务";

	private String questText = "";

	private Image backImage;

	/**
	 * One player shared by all instances. Each start stops and drops the previous one first, so at
	 * most one player is kept here.
	 */
	static MidiPlayer bgmPlayer;

	/**
	 * Resource name of the current music. Script code 41 and loadMenuImages change it and restart
	 * playback only when the name differs.
	 */
	static String bgmName = "/x_main.mid";
	/**
	 * Index into musicVolumeLevels. Zero means music is off, and startBgm does nothing then.
	 * Settings save it as one byte, and the default is 2.
	 */
	static byte musicFlag;
	/**
	 * Volume for each musicFlag value, so flag 2 plays at 50.
	 */
	static final byte[] musicVolumeLevels = { 0, 25, 50, 75, 100 };
	/**
	 * MapScript entries, at most one per tile, set through script code 107. When the player enters
	 * a tile that has an entry, updateWorld queues its script.
	 */
	private Vector mapScripts = new Vector(5);
	/**
	 * Tile under the player's centre in the last frame. showCaption sets both coordinates to -1 so
	 * the first tile of a new map always counts as entered.
	 */
	private int lastTileX;
	private int lastTileY;

	private GameObject pendingTarget;

	/**
	 * Milliseconds since startTime, updated by the intro and end painters. Input and updates there
	 * wait until it exceeds 500.
	 */
	long elapsedMillis;

	long startTime;
	long elapsedTime;
	long stateStartTime;

	long messageTime;
	long messageStart;

	boolean timerRunning;

	/**
	 * Optional header box of the choice dialog in state 25.
	 */
	TextBox choiceTitle;

	/**
	 * Menu of the choice dialog. updateChoiceMenu reads it when fire is pressed, so it must be
	 * non-null in state 25.
	 */
	ScrollMenu choiceMenu;

	/** 选择框的结果，取消时为 -1 */
	int choiceResult;

	/** 是否允许用返回键取消选择框 */
	boolean choiceCancelable;

	/**
	 * Dialog text in state 50. When it finishes, updateDialog returns to play and resumes the
	 * script.
	 */
	TextBox dialogBox;
	/**
	 * Speaker name shown on the dialog's rounded tab and used to pick the portrait.
	 */
	String dialogTitle;

	/**
	 * Portrait drawn above the dialog's right edge, or null for speakers without one.
	 */
	private Image speakerHead;

	/**
	 * Drawer around the menu model, passed into dialog TextBoxes.
	 */
	ActionDrawer menuPanel;

	/** 存档时记录的名称 */
	private String mapCaption;

	/**
	 * Pixel width of mapCaption, used to clamp how far the caption slides.
	 */
	private int captionWidth;

	/**
	 * Delay counter: the caption does not move until this reaches 20 after showCaption.
	 */
	private int captionX;

	private int captionY;

	/**
	 * Caption offset from the right edge: paintScene draws the caption at x = 240 + captionStart.
	 */
	private int captionStart;

	/**
	 * Labels for the bag and the store. No use is shown in this class.
	 */
	final String[] bagNames = { "背包", "仓库" };

	/**
	 * How far, 0 to 40 px, the bottom bar has slid down off its resting place.
	 */
	private byte slideOffset;

	/**
	 * Item menu top-level option: 0 equipment, 1 task, 2 skills.
	 */
	private byte menuOption;

	/** 当前装备部位 */
	byte equipSlot;

	/**
	 * Index into the player's learned skills in the skill page, from 0 to learnedSkills.size() -
	 * 1.
	 */
	private byte skillCursor;

	/** 游戏菜单当前选项 */
	private byte focusIndex;

	/** 列表光标 */
	private short listCursor;

	/** 确认提示中的当前选项 */
	private byte noticeChoice;

	byte startMode = 1;

	private int killCount;

	/**
	 * Top-left of the centred 176 by 204 panel, set by initLayout.
	 */
	private int panelX;
	private int panelY;

	/** 说明框宽度 */
	private int boxWidth;
	/**
	 * Height of the centred panel that the menus share.
	 */
	private int panelH;

	/** 可更换装备列表 */
	private Vector itemList;

	/**
	 * True once the item menu has gone past its top level.
	 */
	private boolean cursorShown;

	/** 是否显示买卖确认提示 */
	private boolean hasNotice;

	/**
	 * Pushes the bottom bar down out of view. updateWorld sets it when the player nears the bottom
	 * of the screen, and setHudHidden sets it with hudHidden.
	 */
	private boolean bottomBarHidden;

	/** 玩家背包 */
	DetailState inventory;

	/** true 为出售背包物品，false 为购买商店物品 */
	private boolean sellMode;

	/** 商店物品列表 */
	private Vector shopItems;

	/**
	 * Horizontal offsets of the even and odd rows of the black stripe transition. They move
	 * between 0, meaning the screen is covered, and ±240, meaning it is open.
	 */
	int stripeOffsetA = 0;
	int stripeOffsetB = 0;

	/**
	 * True while the stripes close before the game over screen. False while they open onto a new
	 * map.
	 */
	boolean stripesClosing;
	// 图片地址
	public static String picDirectory = "/pic/";
	/**
	 * Folder of animation resources; both .n data files and .p images are read from here.
	 */
	public static String actionPath = "/action/";

	public static Image numberSheet;
	public static Image iconSheet;
	public static Image statusSheet;

	public static Image orbSheet;

	/**
	 * Animation shared by several objects, loaded once by loadButtonImages and cleared by
	 * releaseAllResources.
	 */
	public static ActionFile effectAnimations;

	/**
	 * Its animation 0 frame count sets how long a bursting beam plays in updateWorld.
	 */
	public static ActionFile deathAnimation;

	public static ActionFile actionC;

	private Image gameOverImage;

	/**
	 * Target frame length in ms. run() sleeps the rest of it, and states 60 and 70 count 2 *
	 * frameDelay per update.
	 */
	public static int frameDelay = 50;

	/**
	 * Weights for the four probe tiles in pickSlideDirection. All four open add up to 15, and any
	 * score of 11 or more needs the weight-8 tile.
	 */
	private static final int[] bitWeights = { 8, 4, 2, 1 };

	/**
	 * Indexed by player direction, then side (0 or 1), then four probe tiles, each an {x, y} tile
	 * offset from the player's centre tile. pickSlideDirection scores each side from these probes.
	 */
	public static final int[][][][] tileOffsets = { { { { -1, 0 }, { -1, -1 },
			{ -2, 0 }, { -2, -1 } }, { { 1, 0 }, { 1, -1 }, { 2, 0 },
			{ 2, -1 } } }, { { { -1, 0 }, { -1, 1 }, { -2, 0 }, { -2, 1 } },
			{ { 1, 0 }, { 1, 1 }, { 2, 0 }, { 2, 1 } } },
			{ { { 0, -1 }, { -1, -1 }, { 0, -2 }, { -1, -2 } },
					{ { 0, 1 }, { -1, 1 }, { 0, 2 }, { -1, 2 } } },
			{ { { 0, -1 }, { 1, -1 }, { 0, -2 }, { 1, -2 } },
					{ { 0, 1 }, { 1, 1 }, { 0, 2 }, { 1, 2 } } } }; // 方向

	static int magicA = -1996496005;

	static int magicB = -2013265920;

	static int magicC = -1996496004;

	public static String lastError = null;

	private final int[] sineTable = { 0, 5236, 10453, 15643, 20791, 25882,
			30902, 35837, 40674, 45400, 50000, 54464, 58779, 62932, 66913,
			70711, 74314, 77715, 80902, 83867, 86603, 89101, 91355, 93358,
			95106, 96593, 97815, 98769, 99452, 99863, 100000 };

	/**
	 * Page of the intro that is showing. Its image and text come from startbg<introPage>.p and
	 * introTexts.
	 */
	private int introPage;

	/**
	 * Pixels cut from each side of every 16 px intro cell, from 0 to 8. At 8 no strip is left and
	 * only nextIntroImage shows.
	 */
	private int gridOffset;

	/**
	 * Row count of the 16 px cell grid over the intro image.
	 */
	private int gridRows;

	/** 网格列数 */
	private int gridColumns;

	/**
	 * Total cells, gridRows * gridColumns, that drawIntroScreen draws one by one.
	 */
	private int gridCount;

	/**
	 * Next page's picture, drawn under the shrinking cells of the current one so that it shows
	 * through.
	 */
	private Image nextIntroImage;

	/**
	 * One string per intro page. Its length sets where the intro ends and state 101 starts the
	 * game.
	 */
	private String[] introTexts = {
			"{fc=s6,bc=0}在经历了上一次失败之后，万磁王沉寂了一段时间。现在，万磁王和他的变种人大军又开始蠢蠢欲动了。\n\n",
			"觉察到万磁王的阴谋以后，X教授派镭射眼和暴风女秘密潜入万磁王的基地进行调查。\n\n",
			"经过调查，镭射眼和暴风女发现万磁王正在酝酿一个惊天的阴谋。为了世界的和平，X战警再度出击。\n\n" };

	/**
	 * Set once the cells have shrunk fully. The next intro update then loads the following page.
	 */
	private boolean introAdvancing;

	/**
	 * Lets key 22 call applyCheatStats in handleMapInput. No method shown here sets it.
	 */
	public boolean cheatKeyEnabled;

	/**
	 * While true, key 10 in play opens the system menu instead of the item menu. Saves keep it,
	 * and script code 133 sets it.
	 */
	public boolean itemMenuLocked;

	/**
	 * Hides the top bar in paintScene. Set only through setHudHidden.
	 */
	private boolean hudHidden;

	public boolean canCast;

	/**
	 * Skills learned per hero type, saved and restored so that switchHero can teach a returning
	 * hero the same number again.
	 */
	private int[] learnedSkillCounts = new int[3];

	public ActionFile soulSprite;

	public ActionFile characterSpriteA;

	public ActionFile characterSpriteB;

	public ActionFrames startAnimFrames;

	public FrameBoxes frameBoxes;

	public int menuScrollX;

	public int menuScrollY;

	/** 当前技能索引 */
	byte spriteIndex;

	/**
	 * Becomes true when the title animation reaches its loop. Until then the main menu ignores
	 * keys and draws no options.
	 */
	public boolean mainMenuReady;

	/**
	 * Width of the type 1 message frame. queueMessage starts it at 40 and state 70 grows it to
	 * 230.
	 */
	int messageFrameWidth;

	int messageFrameX;
	/**
	 * Set once loadButtonImages has loaded the shared sheets; releaseAllResources clears it so
	 * they load again.
	 */
	boolean imagesLoaded;

	/**
	 * Set when the save list is opened from the title, so that a load first swaps the title images
	 * for the game ones.
	 */
	boolean loadingFromTitle;

	Image splashImage;
	/**
	 * No use is shown in this class.
	 */
	int tickPhase;

	int startupPhase;

	/**
	 * State to return to when play resumes after hideNotify.
	 */
	private byte savedState;


	/**
	 * Sets up input, layout and script variables, then starts in state 0, where updateLogo steps
	 * through the splash pictures.
	 */
	public GameCanvas(Display display) {
		for (int i = 0; i < 3; i++) {
			// Each notice box is one line of the small font, 240 px wide, as showNotice expects.
			noticeBoxes[i] = new TextBox("", 240, 1, font, font.getHeight() + 2);
		}

		setFullScreenMode(true);

		self = this;

		// init input
		InputUtil.init(display, this);

		InputUtil.setClip(0, 0, 240, 320);

		initLayout();

		initScriptVars();

		startupPhase = 0;
		// logo_0 is loaded here because updateLogo loads only logo_1 and logo_2.
		splashImage = GraphicsUtil.loadCompressedImage(picDirectory + "logo_0.p");

		// Logo
		state = 0;
	}

	/**
	 * Centres the shared panel on the 240 by 320 screen. The minus binds before the shift, so
	 * panelX = (240 - 176) >> 1 = 32 and panelY = (320 - 204) >> 1 = 58.
	 */
	void initLayout() {
		boxWidth = 176;
		panelH = 204;
		panelX = 240 - boxWidth >> 1;
		panelY = 320 - panelH >> 1;

	}

	/**
	 * Reads musicFlag from the first byte of record 1 in the GameSet store. An empty store gives
	 * the default of 2, and an error is printed and leaves musicFlag unchanged.
	 */
	void loadSettings() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("GameSet",
					true);
			if (recordStore.getNumRecords() > 0) {
				byte[] record = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream in = new DataInputStream(bais);

				musicFlag = in.readByte();

				// Only the stream reference is cleared; the store is closed below on both paths.
				bais = null;
			} else {
				musicFlag = 2; // default
			}

			recordStore.closeRecordStore();
		} catch (Exception x) {

			GraphicsUtil.printError(x);
		}

	}

	/**
	 * Writes musicFlag as a single byte into record 1 of GameSet, adding the record when the store
	 * is empty. Errors are printed, not thrown.
	 */
	void saveSettings() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("GameSet",
					true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);

			out.writeByte(musicFlag);

			byte[] record = bos.toByteArray();

			// Record 1 is the id the first addRecord gives in a new store, so the update targets
			// the same record that loadSettings reads.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, record, 0, record.length);
			} else {
				recordStore.addRecord(record, 0, record.length);
			}

			recordStore.closeRecordStore();
			bos.close();
			out.close();
		} catch (Exception x) {

			GraphicsUtil.printError(x);
		}
	}

	/**
	 * Returns to the title: restarts the title music when another tune was playing, loads the
	 * title animation and menu images, and enters state 10 with option 0 selected.
	 */
	private void loadMenuImages() {
		if (bgmPlayer == null) {
			startBgm();
		} else {
			if (!bgmName.equals("/x_main.mid")) {
				bgmName = "/x_main.mid";
				startBgm();
			}
		}

		loadStartImages();
		// These three are always reloaded because releaseOptionImages drops them whenever the
		// title is left.
		optionImage = GraphicsUtil.loadCompressedImage(picDirectory + "option.p");
		optionBgImage = GraphicsUtil.loadCompressedImage(picDirectory + "optionbg.p");
		optionFrameImage = GraphicsUtil.loadCompressedImage(picDirectory + "optionframe.p");
		// The images below survive a return to the title, so they load only the first time.
		if (menuBackground == null) {
			menuBackground = GraphicsUtil.loadCompressedImage(picDirectory + "ui_menu_bg.p");
		}
		if (backImage == null) {
			backImage = GraphicsUtil.loadCompressedImage(picDirectory + "back.p");
		}
		if (arrowImages == null) {
			arrowImages = new Image[3];
			for (int i = 0; i < arrowImages.length; i++) {
				arrowImages[i] = GraphicsUtil.loadCompressedImage(picDirectory + "arrow_" + i + ".p");
			}
		}
		if (cornerImage == null) {
			cornerImage = GraphicsUtil.loadCompressedImage(picDirectory + "menu_corner.p");
		}
		if (alarmImage == null) {
			alarmImage = GraphicsUtil.loadCompressedImage(picDirectory + "alarm.p");
		}
		mainMenuOption = 0;
		state = 10;
	}

	/**
	 * Drops the title images so that the intro or a loaded game has the memory.
	 */
	private void releaseOptionImages() {
		optionImage = null;
		optionBgImage = null;
		optionFrameImage = null;
		releaseStartImages();
	}

	/**
	 * Drops the end picture and its text box when the end screen is left.
	 */
	private void releaseEndScreen() {
		background = null;
		activeTextBox = null;
	}

	/**
	 * Loads the images drawn during play: number and item icons, the menu model, the skill key
	 * strip, the HP meter and the skill background. Each loads only when missing, except
	 * soulSprite, which is rebuilt on every call.
	 */
	private void loadActionImages() {
		if (numberImages == null) {
			numberImages = new Image[3];
			for (int i = 0; i < numberImages.length; i++) {
				numberImages[i] = GraphicsUtil.loadCompressedImage(picDirectory + "menu_nu_" + i + ".p");
			}
		}
		if (itemImages == null) {
			itemImages = new Image[9];
			for (int i = 0; i < itemImages.length; i++) {
				itemImages[i] = GraphicsUtil.loadCompressedImage(picDirectory + "item_" + i + ".p");
			}
		}

		loadUiMenu();

		if (skillKeyImage == null) {
			skillKeyImage = GraphicsUtil.loadCompressedImage(picDirectory + "ui_num.p");
		}

		if (hpMeterImage == null) {
			hpMeterImage = GraphicsUtil.loadCompressedImage(picDirectory + "blood.p");
		}

		if (pipImage == null) {
			pipImage = GraphicsUtil.loadCompressedImage(picDirectory + "skillbg.p");
		}

		soulSprite = ActionFile.loadFromResource(actionPath + "soul.n",
				new Image[] { GraphicsUtil.loadCompressedImage(actionPath + "soul.p") });
	}

	/**
	 * Drops the play images, every object and the map before returning to the title. It
	 * dereferences player, map and panelRenderer, so it runs only while a game is loaded.
	 */
	private void releaseAllResources() {
		player.frames = null;
		player.animation = null;
		itemImages = null;
		backgroundImage = null;
		numberImages = null;

		gameOverImage = null;

		mapScripts.removeAllElements();
		visibleObjects.removeAllElements();
		enemies.removeAllElements();
		projectiles.removeAllElements();
		switches.removeAllElements();
		effectSprites.removeAllElements();
		map.release();
		map = null;

		numberSheet = null;
		iconSheet = null;
		statusSheet = null;
		orbSheet = null;

		pipImage = null;
		skillKeyImage = null;
		if (soulSprite != null) {

			soulSprite.images = null;
			soulSprite = null;
		}
		if (effectAnimations != null) {

			effectAnimations.images = null;
			effectAnimations = null;
		}
		if (deathAnimation != null) {

			deathAnimation.images = null;
			deathAnimation = null;
		}
		if (goldAnimation != null) {

			goldAnimation.images = null;
			goldAnimation = null;
		}
		if (actionC != null) {

			actionC.images = null;
			actionC = null;
		}

		releaseUiMenu();

		// Each queued object is released before the queue is emptied, so the images it holds are
		// dropped too.
		GameObject obj;
		for (int i = 0; i < actionQueue.size(); i++) {

			obj = (GameObject) actionQueue.elementAt(i);
			if (obj != null) {
				obj.release();
			}
		}
		actionQueue.removeAllElements();
		player.release();

		// Cleared so that setupMap calls loadButtonImages again after the next load.
		imagesLoaded = false;
		InputUtil.imageCache.clear();
	}

	/**
	 * Builds the menu model from ui_menu.n and its image. paintPanel, paintSystemMenu and
	 * paintShopPanel draw its numbered actions.
	 */
	void loadUiMenu() {
		panelRenderer = ActionFile.loadFromResource("/action/ui_menu.n",
				new Image[] { InputUtil.loadImage("/action/ui_menu.p") });
		// The dialog's more-pages cursor (showDialog) plays the menu model's animation 0.
		menuPanel = new ActionDrawer();
		menuPanel.animation = panelRenderer;
	}

	/**
	 * Drops the menu model and removes its image from the shared cache so the memory can be freed.
	 */
	void releaseUiMenu() {

		panelRenderer.images = null;

		InputUtil.imageCache.remove("/action/ui_menu.p");
		panelRenderer = null;
		menuPanel = null;
	}

	/**
	 * Called by openItemMenu before it changes state. It has no body.
	 */
	void onEnterState() {
	}

	/**
	 * Time is counted only in states 80 and 81, because openItemMenu and openSystemMenu stamp
	 * stateStartTime when those states are entered.
	 */
	void accumulateElapsed() {
		if (state == 81 || state == 80) {
			elapsedTime += System.currentTimeMillis() - stateStartTime;
		}
	}

	/**
	 * Opens the item menu at option 0 with the hero tooltip already built, and stamps the time
	 * that accumulateElapsed measures from.
	 */
	void openItemMenu() {
		onEnterState();
		menuOption = 0;
		showHeroTooltip();

		state = 80;
		stateStartTime = System.currentTimeMillis();
	}

	/**
	 * Opens the system menu with its first entry focused.
	 */
	void openSystemMenu() {
		focusIndex = 0;
		state = 81;

		stateStartTime = System.currentTimeMillis();
	}

	/**
	 * Starts bgmName from the beginning at the volume of the current musicFlag, after stopping any
	 * player already running. With music off it leaves things as they are.
	 */
	void startBgm() {
		if (musicFlag <= 0) {
			return;
		}
		if (bgmPlayer != null) {
			bgmPlayer.stop();
			bgmPlayer = null;
		}

		bgmPlayer = new MidiPlayer(bgmName, -1);
		bgmPlayer.setVolume(musicVolumeLevels[musicFlag]);
		bgmPlayer.play();
	}

	/**
	 * Game loop. It runs while the midlet's started flag holds and calls exit when that flag
	 * drops. A hidden canvas or actionMode 1 only sleeps 50 ms per pass. In a working pass a
	 * queued script starts and takes the whole pass; otherwise input, updates and a synchronous
	 * repaint run, and the thread sleeps the rest of frameDelay.
	 */
	public void run() {
		long frameStart = System.currentTimeMillis();
		while (DoMidlet.instance.started) {
			if (isShown()) {
				if (actionMode != 1) {
					// Mode 3 falls back to 0 inside the same pass, so a script queued during it
					// can start at once.
					if (actionMode == 3) {
						setRunFlag((byte) 0);
					}
					if (actionMode == 0 && currentScript != null) {
						System.out.println("Run Script: " + currentScript);
						if (listener == null) {
							listener = new Registry(self);
						}
						loadName = currentScript;
						currentScript = null;
						// The script runs on this thread, so no frame is processed or painted
						// until runScript returns.
						listener.runScript("/script/" + loadName);
					} else {
						try {
							frameStart = System.currentTimeMillis();

							handleInput();
							handleActionKey();

							// updateState runs only on passes where GraphicsUtil reports an
							// advanced tick, while the work in the branches below runs on every
							// pass.
							GraphicsUtil.tickFrame();

							// In play the world moves every pass. In states 50 and 40 the lists
							// are still rebuilt, so collisions and painting see current objects
							// while a dialog or a camera pan is on screen.
							if (state == 30) {
								if (GraphicsUtil.tickAdvanced()) {
									updateState();
								}

								updateWorld();
							} else if (state == 50 || state == 40) {
								if (GraphicsUtil.tickAdvanced()) {
									updateState();
								}

								rebuildLists();
							} else {
								if (GraphicsUtil.tickAdvanced()) {
									updateState();
								}
							}
							// serviceRepaints waits for paint to finish, so the next frame's
							// updates never overlap drawing.
							repaint();
							serviceRepaints();
						} catch (Throwable e) {
							e.printStackTrace();
						} finally {
							// frameStart is reused here as the sleep length, and the try block resets it
							// on the next frame. With frameDelay 50, a 30 ms frame sleeps 20 ms; a
							// frame of 50 ms or more sleeps only 1 ms.
							long time = System.currentTimeMillis() - frameStart;
							frameStart = time < frameDelay ? frameDelay - time : 1;

							try {
								Thread.sleep(frameStart);
							} catch (InterruptedException x) {
							}
						}
					}
				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException x) {
					}
				}
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException x) {
				}
			}
		}
		DoMidlet.instance.exit();
	}

	/**
	 * Starts the loop thread once.
	 */
	public void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Dropping the started flag ends run(), which then calls the midlet's exit. The music stops
	 * here at once.
	 */
	public void stopGame() {
		DoMidlet.instance.started = false;
		if (bgmPlayer != null) {
			bgmPlayer.stop();
			bgmPlayer = null;
		}
	}

	/**
	 * The sort table must load first, because loadUnitTable copies names, icons and kinds from
	 * npcs. Any failure is printed and reported, and the game state is still reset afterwards only
	 * on success.
	 */
	private void loadGameData() {
		try {
			loadSortTable("/npc.tbd");
			loadUnitTable("/enemy.tbd");
			loadItemTable("/item.tbd");

			resetGameState();
		} catch (Exception x) {
			x.printStackTrace();
			GraphicsUtil.printError(x);
		}
	}

	/**
	 * Clears the per-game flags and notices and makes a fresh inventory, shop list and trigger
	 * lists. loadGame appends into these, so it must follow this call.
	 */
	void resetGameState() {

		for (int i = 0; i < 3; i++) {
			noticeSlots[0][i] = 0;
			noticeSlots[1][i] = 0;
		}

		timerRunning = false;
		interactionEnabled = false;
		autoPlay = false;
		bossBarShown = false;
		skipIntro = false;

		helpShown = false;
		menuOpen = false;

		inventory = new DetailState();
		shopItems = new Vector(20);
		triggerIds = new Vector(5);
		switchStates = new Vector(5);
	}

	/**
	 * Builds the hero for type index from its unit definition and restores its starting stats.
	 */
	private void enterLevel(byte index) {
		player = null;
		player = new Hero(index, levelData[index]);
		player.resetFromStage();
	}

	/**
	 * Shows the text in the banner at once when none is showing, otherwise queues it. A text equal
	 * to the one on screen is dropped, but a repeat that is already queued is not.
	 */
	void queueText(String text) {
		if (currentMessage == null) {
			showText(text);
		} else {
			if (!currentMessage.equals(text)) {
				messages.addElement(text);
			}
		}
	}

	/**
	 * Restarts the banner: a narrow frame in mode 1 with the scroll at 0. updateBanner takes it
	 * from there.
	 */
	private void showText(String text) {
		bannerMode = 1;
		bannerHalfWidth = 10;
		bannerScroll = 0;
		currentMessage = new String(text);
	}

	/**
	 * Run modes as the loop reads them: 0 lets queued scripts start, 1 idles the loop, 2 makes the
	 * waiting states resume the listener when they end, and 3 turns into 0 on the next pass.
	 */
	public void setRunFlag(byte flag) {
		actionMode = flag;
	}

	public byte getRunFlag() {
		return actionMode;
	}

	/**
	 * Advances the screen named by state by one tick, then always updates the banner, the caption
	 * slide and the notices, so those keep moving on every screen.
	 */
	public void updateState() {
		switch (state) {
			case 0: // Logo
			{
				updateLogo();
				break;
			}
			case 1:
			case 2:
			{
				if (infoTextBox != null) {
					infoTextBox.update();
				}
				break;
			}
			// intro text
			case 5: {
				// The intro text waits for 500 ms of painting, counted from loadIntroPage, before
				// it types.
				if (activeTextBox == null || elapsedMillis <= 500) {
					break;
				}
				if (activeTextBox.finished == false) {
					activeTextBox.update();
					break;
				}
				// After a page's text ends, gridOffset rises by one per update up to 8, shrinking
				// the old picture's cells until nextIntroImage shows; one more update then loads
				// the next page.
				if (introPage < introTexts.length - 1) {
					if (introAdvancing) {
						++introPage;
						loadIntroPage();
						introAdvancing = false;
						break;
					}

					if (gridOffset < 8) {
						++gridOffset;
						break;
					}
					introAdvancing = true;

					break;
				}
				// The last page has no next picture, so once its text ends the intro images are
				// dropped and state 101 starts a new game.
				if (introPage == introTexts.length - 1) {
					clearStartBackground();
					state = 101;
				}
				break;
			}

			case 10: {
				advanceStartAnimation();
				break;
			}
			case 20: {
				// State 20 holds for at least 20 updates and then waits until mapLoaded is set before
				// moving to state 21.
				if (!mapLoaded && actionMode == 2) {
					listener.onEvent();
				}
				if (loadingTicks < 20) {
					++loadingTicks;
					break;
				}
				if (mapLoaded) {
					loadingTicks = 0;
					state = 21;
				}
				break;
			}
			// Loading done: the view follows the player and the stripes open or close around the
			// new scene.
			case 21: {
				updateCamera();
				refreshVisible();
				updateTransition();
				break;
			}
			// Only the header animation and the highlighted row advance here; the keys are read in
			// updateChoiceMenu.
			case 25: {
				if (choiceTitle != null) {
					choiceTitle.update();
				}
				if (choiceMenu != null) {
					choiceMenu.tickSelected();
				}
				break;
			}
			// The player's own update and the list rebuild run on ticks, while movement runs every
			// pass in run().
			case 30: {
				updateFrame();
				break;
			}
			// Scripted pan; updateCameraPan resumes the script on arrival.
			case 40: {
				updateCameraPan();
				break;
			}
			case 50: {
				refreshVisible();
				break;
			}
			case 51: {
				if (tooltip != null) {
					tooltip.update();
				}
				break;
			}
			// Timed pause from enterTimedState. It returns to the earlier state and resumes the
			// script once messageTime is used up.
			case 60: {
				refreshVisible();
				// Each update takes 2 * frameDelay off messageTime, which is 100 with frameDelay
				// 50, so a messageTime of 2000 lasts 20 updates. Unlike state 70, this path calls
				// listener.onEvent() without a null check.
				if (messageTime > 0) {
					messageTime -= frameDelay << 1;
					break;
				}
				state = prevState;
				listener.onEvent();
				break;
			}
			// The frame widens by 30 per update and snaps to 230 when it passes 200. From 40 it
			// runs 70, 100, 130, 160, 190, 220 and then 230, and only then does the text update.
			case 70: {
				if (messageFrameWidth < 200) {
					messageFrameWidth += 30;
					break;
				}
				messageFrameWidth = 230;
				if (activeTextBox != null) {
					activeTextBox.update();
				}
				// A message with a duration closes on its own once messageStart, rising by 100 per
				// update, reaches it. A duration of 0 waits for a key in updateMessageBox.
				if (messageTime > 0) {
					messageStart += frameDelay << 1;
					if (messageStart >= messageTime) {
						activeTextBox = null;
						messageTime = 0;
						state = prevState;
						if (listener != null) {
							listener.onEvent();
						}
					}
				}
				break;
			}
			case 80: {
				if (tooltip != null && tooltip.active) {
					tooltip.update();
				}
				break;
			}
			case 90:
			{
				updateWait();
				break;
			}
			case 100: {
				updateMovingActors();
				break;
			}
			case 101: {
				initGame();
				break;
			}
			// The end screen types its text out, as the intro does.
			case 127: {
				activeTextBox.update();
				break;
			}
		}
		updateBanner();
		updateCaptionSlide();
		updateNotices();
	}

	/** 存档界面当前选中的槽位 */
	private byte selectedSlot;

	/**
	 * Kind 17 objects in view. Touching one makes it attack the player.
	 */
	public Vector spawnPoints = new Vector(2);

	/**
	 * No use is shown in this class.
	 */
	private Vector pendingObjects;

	private Image screenImage;

	private Image cacheImage;

	private int captionHold;

	private int tickCount;

	/**
	 * 更新冷却计时
	 */
	void updateNotices() {
		// Each slot first slides its x toward the left margin, 10 px per update, from the negative
		// value showNotice gave it. From -25 it goes to -15 and -5, and then it is pinned at 3.
		// Only pinned slots lose life, so a notice's 35 updates start when it has arrived.
		for (int i = 0; i < 3; i++) {
			if (this.noticeSlots[0][i] < -7)
				this.noticeSlots[0][i] += 10;
			else {
				this.noticeSlots[0][i] = 3;

				if (this.noticeSlots[1][i] > 0) {
					this.noticeSlots[1][i] -= 1;
				}
			}
		}
	}

	/**
	 * 更新标题的滚动位置
	 */
	void updateCaptionSlide() {
		// For the first 20 updates after showCaption the caption does not move. After that
		// captionStart rises by 2 per update up to 2, which puts the text at x = 242, just past
		// the right edge.
		if (this.captionX < 20) {
			this.captionX += 1;
		} else {
			this.captionStart += 2;
			if (this.captionStart > 2) {
				this.captionStart = 2;
			}
		}

		// After ten idle updates the 2 px rise above and this 10 px fall combine to 8 px left per
		// update, stopping at 240 - captionWidth - 3, so an idle player sees the caption slide
		// back in.
		if (this.heroActing)
			this.captionHold = 0;
		else {
			this.captionHold += 1;
			// Ten ticks without heroActing push the caption left by 10 per tick until it sits just off
			// screen. For example, a width of 50 stops at -53.
			if (this.captionHold > 10) {
				this.captionHold = 10;
				this.captionStart -= 10;
				if (this.captionStart < -this.captionWidth - 3) {
					this.captionStart = (-this.captionWidth - 3);
				}
			}
		}
	}

	/**
	 * 更新主角并重建对象列表
	 */
	void updateFrame() {
		// The warning countdown starts at 56 and reaches 0 after 14 updates.
		if (this.bossBarShown) {
			this.warningTimer -= 4;
			if (this.warningTimer <= 0) {
				this.warningTimer = 0;
			}
		}

		updatePlayerState();
		rebuildLists();
	}

	/**
	 * 锁定种类5、6的敌人，并记录其朝向前方的位置
	 */
	public void markEnemies() {
		for (int i = 0; i < this.enemies.size(); i++) {
			Enemy enemy = (Enemy)this.enemies.elementAt(i);
			if (enemy.kind == 5 || enemy.kind == 6) {
				enemy.marked = true;
				enemy.reset();
				// Layout of each mark: {x, y, id}, a point one body length in front of the enemy's
				// facing side, with the enemy's id. Marks build up in player.enemyMarks; nothing
				// here clears old ones.
				int[] mark = new int[3];
				mark[2] = enemy.id;
				switch (enemy.direction) {
				case 0:
					mark[0] = enemy.posX;
					mark[1] = enemy.posY + enemy.height;
					break;
				case 1:
					mark[0] = enemy.posX;
					mark[1] = enemy.posY - enemy.height;
					break;
				case 2:
					mark[0] = enemy.posX + enemy.width;
					mark[1] = enemy.posY;
					break;
				case 3:
					mark[0] = enemy.posX - enemy.width;
					mark[1] = enemy.posY;
					break;
				default:
					break;
				}
				this.player.enemyMarks.addElement(mark);
			}
		}
	}

	/**
	 * Returns null when no kind 5 or 6 enemy is in the list. Otherwise it always returns six
	 * entries: the first six candidates in list order, and when there are fewer than six the rest
	 * are random picks from the candidates, so a single enemy fills all six.
	 */
	public Enemy[] pickTargets() {
		Enemy[] result = null;
		Vector candidates = new Vector(6);
		for (int i = 0; i < this.enemies.size(); i++) {
			Enemy enemy = (Enemy)this.enemies.elementAt(i);

			if (enemy.kind == 5 || enemy.kind == 6) {
				candidates.addElement(enemy);
			}
		}

		if (candidates.size() > 0) {
			result = new Enemy[6];
			int count = 0;
			for (int i = 0; i < candidates.size(); i++) {
				Enemy enemy = (Enemy)candidates.elementAt(i);

				if (count < 6) {
					result[count] = enemy;
					count++;
				}
			}

			// 不足6个时随机重复填充
			for (int i = count; i < 6; i++) {
				result[i] = ((Enemy)candidates.elementAt(GraphicsUtil.randomInt(0,
					candidates.size())));
			}
		}
		return result;
	}

	/**
	 * Once per frame in play, rebuilds every per-kind list from actionQueue: it updates each
	 * object, drops expired ones, and files the rest by kind and by whether they overlap the view.
	 */
	void rebuildLists() {
		this.visibleObjects.removeAllElements();
		this.enemies.removeAllElements();
		this.projectiles.removeAllElements();
		this.switches.removeAllElements();
		this.effects.removeAllElements();
		this.spawnPoints.removeAllElements();
		this.eventQueue.removeAllElements();
		// i is advanced by hand, because removing an expired object moves the next one into slot
		// i, and that slot must then be tested without advancing.
		for (int i = 0; i < this.actionQueue.size(); ) {
			GameObject obj = (GameObject)this.actionQueue.elementAt(i);
			if (obj == null)
				i++;
			else {
				if (obj.expired) {
					this.actionQueue.removeElement(obj);
				}
				else
				{
					// The player, kind 0, is skipped here because updatePlayerState already
					// updated it this frame.
					if (obj.kind != 0) {
						obj.update();
					}
					if (obj.kind == 16)
					{
						this.visibleObjects.addElement(obj);
						this.effects.addElement(obj);
					}

					else if (obj.collidesWith(this.viewX, this.viewY, 240, 320))
					{
						this.visibleObjects.addElement(obj);
						switch (obj.kind)
						{
						case 6:
							this.enemies.addElement(obj);

							this.bossMaxHp = ((Enemy)obj).maxHp;
							this.bossHp = ((Enemy)obj).hp;
							// bossBarShown latches after the first living kind-6 object is seen, so the caption and
							// the 56-tick warning are set only once. The bossHp values still refresh on every
							// rebuild.
							if ((this.bossHp <= 0) || (this.bossBarShown))
								break;
							this.bossName = ((Enemy)obj).unitDef.name;
							if (this.mapId == 604) {
								this.bossName = "暴风女";
							}
							this.bossBarShown = true;

							this.warningTimer = 56;

							break;
						case 5:
						case 10:
						case 11:
						case 12:
							this.enemies.addElement(obj);
							break;
						case 7:
							this.projectiles.addElement(obj);
							break;
						case 15:
							this.switches.addElement(obj);
							break;
						case 17:
							this.spawnPoints.addElement(obj);
							break;
						case 18:
							this.eventQueue.addElement(obj);
							break;
						default:
							break;
						}
					} else if (obj.kind == 7) {
						if (obj.locked) {
							this.projectiles.addElement(obj);
						} else {
							obj.expired = true;
						}
					}
					i++;
				}
			}
		}
		// The same in-place removal for effect sprites: i advances only when nothing was removed
		// at it.
		int i = 0;
		while (i < this.effectSprites.size()) {
			Sprite obj = (Sprite)this.effectSprites.elementAt(i);
			if (obj.expired) {
				this.effectSprites.removeElement(obj);
			}
			else
				i++;
		}
	}

	/**
	 * Used by the cutscene states (camera pan, wait, scripted walks, timed pause, dialog and
	 * loading) instead of rebuildLists. It updates every object and refills only visibleObjects,
	 * leaving kind 16 and hidden objects out, and no per-kind list is rebuilt.
	 */
	private void refreshVisible()
	{
		this.visibleObjects.removeAllElements();
		for (int i = 0; i < this.actionQueue.size(); i++) { //遍历动作组
			GameObject obj = (GameObject)this.actionQueue.elementAt(i);
			if (obj != null) {
				obj.update();

				if (obj.hidden) { //被隐藏
					continue;
				}

				// A wandering character that has strayed from its spawn point, or cannot take its
				// next step, turns toward its spawn point.
				if ((obj.wanderRange > 0) && ((obj instanceof CharacterSprite))) //可移动角色
				{
					if ((obj.isDisplaced()) || (!canMove(obj))) {
						((CharacterSprite)obj).faceToward(obj.spawnX, obj.spawnY);
					}
				}
				if (obj.kind != 16) {
					if (obj.collidesWith(
						this.viewX, this.viewY, 240, 320)) { //在视野内
						this.visibleObjects.addElement(obj);
					}
				}
			}
		}
		updateObjects();
	}

	/**
	 * With the player in action 13 only the skill range decides a hit. Otherwise a hidden player
	 * neither hits nor is hit, and an overlapping enemy hits back unless markEnemies has marked
	 * it.
	 */
	private void interactWithEnemy(Enemy enemy)
	{
		if (this.player.actionId == 13) {
			if (this.player.inSkillRange(enemy))
				this.player.attackTarget(enemy);
		}
		else if (!this.player.hidden) {
			if (this.player.collidesWith(enemy)) {
				this.player.attackTarget(enemy);
			}

			if ((enemy.collidesWith(this.player)) && (!enemy.marked))
				enemy.attack(this.player);
		}
	}

	/**
	 * Tests one projectile. A player-owned shot, owner kind 0, hits the first enemy it overlaps.
	 * Any other shot can hit only the player. It returns true after a hit, so updateWorld skips
	 * moving the shot that frame, and a non-piercing shot expires.
	 */
	private boolean tryHitEnemies(Sprite arrow)
	{
		if (arrow.owner.kind == 0) { //主角
			for (int j = 0; j < this.enemies.size(); j++) { //遍历所有角色
				Enemy enemy = (Enemy)this.enemies.elementAt(j);
				if (arrow.collidesWith(enemy)) { //可以攻击
					arrow.attack(enemy);
					if (!arrow.piercing) {
						arrow.expired = true;
					}
					return true;
				}
			}
		} else if (arrow.collidesWith(this.player)) { //攻击主角
			// The shot's own rules (Sprite.attack(Enemy)); a Hero argument would pick Enemy.attack(Hero).
			arrow.attack((Enemy) this.player);
			if (!arrow.piercing) {
				arrow.expired = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * The same hit rules applied to effectSprites. A true result makes updateWorld skip that
	 * sprite's move and animation for the frame.
	 */
	private boolean tryHitTargets(Sprite arrow)
	{
		if (arrow.owner.kind == 0) {
			for (int j = 0; j < this.enemies.size(); j++) //遍历所有角色
			{
				Enemy enemy = (Enemy)this.enemies.elementAt(j);
				if (arrow.collidesWith(enemy)) {
					arrow.attack(enemy);
					if (!arrow.piercing) {
						arrow.expired = true;
					}
					return true;
				}
			}
		} else if (arrow.collidesWith(this.player)) {
			arrow.attack((Enemy) this.player);

			if (!arrow.piercing) {
				arrow.expired = true;
			}

			return true;
		}

		return false;
	}

	/**
	 * Picks what an enemy does next while its subAction is 0. Each of its attack ranges is tried
	 * in order; inside a range the enemy turns to the player and, on a random roll under that
	 * range's chance, starts action 5 + i. If no attack starts, it wanders toward the player.
	 */
	private void steerEnemy(Enemy enemy)
	{
		// sortId 214 is never steered.
		if (enemy.sortId == 214)
			return;

		if (enemy.marked) {
			return;
		}

		// Centres are used so that the range test does not depend on sprite size.
		int playerCenterX = this.player.posX + (this.player.width >> 1);
		int playerCenterY = this.player.posY + (this.player.height >> 1);
		if (enemy.subAction == 0) {
			int enemyCenterX = enemy.posX + (enemy.width >> 1);
			int enemyCenterY = enemy.posY + (enemy.height >> 1);
			int distX = Math.abs(enemyCenterX - playerCenterX);
			int distY = Math.abs(enemyCenterY - playerCenterY);

			if ((enemy.shouldAttack) && (!this.player.expired)) { // 可以攻击了
				for (int i = 0; i < enemy.unitDef.ranges.length; i++) { //遍历动作编号
					if ((distX < enemy.unitDef.ranges[i]) && (distY < enemy.unitDef.ranges[i])) { //在攻击范围内
						// moveMode 0 faces along the longer axis. With distX 30 and distY 10 and
						// the enemy left of the player, it faces right (3).
						if (enemy.unitDef.moveMode == 0) {
							if (distX >= distY)
							{
								if (enemyCenterX < playerCenterX)
									enemy.setDirection((byte)3);
								else {
									enemy.setDirection((byte)2);
								}
							}
							else if (enemyCenterY < playerCenterY)
								enemy.setDirection((byte)1);
							else
								enemy.setDirection((byte)0);
						}
						else
						{
							// Other move modes pick by quadrant instead: player to the right and
							// below gives 3, right and not below gives 0, left and below gives 1,
							// left and not below gives 2.
							if (playerCenterX >= enemyCenterX)
								if (playerCenterY > enemyCenterY)
									enemy.setDirection((byte)3);
								else {
									enemy.setDirection((byte)0);
								}
							else if (playerCenterY > enemyCenterY)
								enemy.setDirection((byte)1);
							else {
								enemy.setDirection((byte)2);
							}
						}
						// canSpawn also has to allow the action before the attack starts. Then
						// shouldAttack is cleared until the enemy's own logic sets it again.
						if ((GraphicsUtil.randomInt(0, 100) < enemy.unitDef.chances[i]) &&
							(enemy.canSpawn((byte)(5 + i)))) {
							enemy.shouldAttack = false;
							enemy.idleTicks = 0;
							enemy.setAction((byte)(5 + i));
							enemy.loadLevelStats(i);
							return;
						}
					}
				}
			}
			enemy.wander(playerCenterX, playerCenterY);

			if ((enemy.kind == 5) || (enemy.kind == 6))
				enemy.setAction((byte)1);
		}
	}

	/**
	 * Moves an enemy unless it is marked. A velocity above 12 px horizontally or 6 px vertically
	 * goes through moveUnitBy in 12 or 6 px steps, so a fast enemy cannot skip over a wall; a
	 * slower one moves once if canMove allows it.
	 */
	private void moveEnemy(Enemy enemy)
	{
		if (enemy.marked) {
			return;
		}

		if ((enemy.velX > 12) || (enemy.velY > 6)) {
			moveUnitBy(enemy, 12, 6);
		} else if (canMove(enemy))
			enemy.move();
	}

	/**
	 * The player's own per-tick update; rebuildLists skips kind 0 for this reason.
	 */
	private void updatePlayerState()
	{
		this.player.update();
	}

	/**
	 * Moves everything in play for one frame: the player (sliding around corners when blocked),
	 * the camera, the enemies, contact attacks, switches, projectiles and effect sprites. It runs
	 * every pass of the loop in state 30.
	 */
	private void updateWorld()
	{
		if (canMove(this.player)) {
			this.player.move();
			int tileX = (this.player.posX + (this.player.width >> 1)) / this.map
				.tileWidth;
			int tileY = (this.player.posY + (this.player.height >> 1)) / this.map
				.tileHeight;
			// A map script fires once when the player's centre enters a tile, not on every frame
			// the player stands on it.
			if ((tileX != this.lastTileX)
				|| (tileY != this.lastTileY)) {
				this.lastTileX = tileX;
				this.lastTileY = tileY;
				String script = getMapScript(tileX, tileY);
				if (script != null) {
					setText(script);
				}
			}
		}
		else {
			// A blocked walking player is nudged 4 px sideways, toward the side pickSlideDirection
			// chose, so it can round corners. A result of 0 gives no nudge.
			int slideStep = 4;

			if ((this.heroActing) && (this.player.actionId == 1)
				&& (!canMoveBy(this.player,
				this.player.velX, this.player.velY)))
			{
				int slide = pickSlideDirection();
				switch (this.player.direction) {
				case 0:
				case 1:
					if (checkCollision(this.player, slideStep * slide, 0)) {
						this.player.translate(slideStep * slide, 0);
					}
					break;
				case 2:
				case 3:
					if (checkCollision(this.player, 0, slideStep * slide)) {
						this.player.translate(0, slideStep * slide);
					}
					break;
				}
			}

		}

		updateCamera();
		if ((this.player != null) && (this.actionMode == 0)) {
			// bottomBarHidden turns on when the player's base line is more than 275 px below the top of the
			// 320 px view. It is updated only in actionMode 0.
			if (this.player.posY + this.player.animation.spriteHeight - this.viewY > 275)
				this.bottomBarHidden = true;
			else {
				this.bottomBarHidden = false;
			}
		}
		// Enemies move every pass, but hit tests and steering run only on advanced ticks.
		for (int i = 0; i < this.enemies.size(); i++) {
			Enemy enemy = (Enemy)this.enemies.elementAt(i);
			if (GraphicsUtil.tickAdvanced()) {
				interactWithEnemy(enemy);
				steerEnemy(enemy);
			}

			moveEnemy(enemy);
		}

		for (int i = 0; i < this.eventQueue.size(); i++) {
			Enemy enemy = (Enemy)this.eventQueue.elementAt(i);
			if (enemy.collidesWith(this.player)) {
				enemy.attack(this.player);
			}
		}

		for (int i = 0; i < this.spawnPoints.size(); i++) {
			Enemy enemy = (Enemy)this.spawnPoints.elementAt(i);
			if (enemy.collidesWith(this.player)) {
				enemy.attack(this.player);
			}
		}

		for (int i = 0; i < this.effects.size(); i++) {
			Enemy enemy = (Enemy)this.effects.elementAt(i);
			if (enemy.hidden) {
				continue;
			}
			if (enemy.collidesWith(this.player)) {
				enemy.attack(this.player);
			} else if ((!enemy.isDisplaced()) && (canMove(enemy))) {
				enemy.move();
			} else {
				enemy.setAction((byte)1);
			}
		}

		// Any enemy touching a kind 15 object takes the player's counterAttack, once per pair per
		// frame.
		for (int i = 0; i < this.switches.size(); i++) {
			Enemy switchObj = (Enemy)this.switches.elementAt(i);
			for (int j = 0; j < this.enemies.size(); j++) {
				Enemy enemy = (Enemy)this.enemies.elementAt(j);
				if (switchObj.collidesWith(enemy)) {
					this.player.counterAttack(enemy);
				}

			}

		}

		for (int i = 0; i < this.projectiles.size(); i++) {
			Sprite item = (Sprite)this.projectiles.elementAt(i);
			if (tryHitEnemies(item))
				continue;
			// A locked shot follows its own path. Others step in 12 or 6 px chunks, and a failed
			// step ends them: a shot from hero type 1 hides and plays the burst animation, and any
			// other shot expires.
			if (item.locked)
				item.moveStep();
			else if (!moveUnitBy(item, 12, 6))
				if ((item.owner.kind == 0) &&
					(((Hero)item.owner).type == 1) &&
					(!item.hidden)) {
					item.hidden = true;
					item.animDuration = deathAnimation.animations[0].frameCount;

					item.animCounter = 0;
				}
				// A bursting beam (hidden) plays on; Sprite.update expires it at the end.
				else if (!item.hidden) {
					item.expired = true;
				}
		}
		// Animation frames advance after movement, on advanced ticks only.
		updateObjects();
		for (int i = 0; i < this.effectSprites.size(); i++) {
			Sprite effect = (Sprite)this.effectSprites.elementAt(i);

			if (tryHitTargets(effect))
				continue;
			effect.moveStep();
			effect.update();
			effect.nextFrame();
		}
	}

	/**
	 * Steps the animation of every visible object, but only on an advanced tick, so animation
	 * speed follows the tick rate and not the pass rate.
	 */
	public void updateObjects()
	{
		if (GraphicsUtil.tickAdvanced())
			for (int i = 0; i < this.visibleObjects.size(); i++)
				((GameObject)this.visibleObjects.elementAt(i)).nextFrame();
	}

	/**
	 * Scores the two sides of the player's facing from the four probe tiles in tileOffsets, adding
	 * bitWeights for each in-map passable one. A side counts only with 11 or more, which needs its
	 * weight-8 tile open; open, open, blocked, open gives 8 + 4 + 1 = 13. It returns 0 when
	 * neither side counts, -1 when side 0 scores at least as high, and 1 otherwise.
	 */
	private int pickSlideDirection()
	{
		int tileX = (this.player.posX + this.player.width / 2) / this.map
			.tileWidth;
		int tileY = (this.player.posY + this.player.height / 2) / this.map
			.tileHeight;

		int score1 = 0;
		int score2 = 0;

		for (int i = 0; i < tileOffsets[this.player.direction][0].length; i++) {
			int x = tileX + tileOffsets[this.player.direction][0][i][0];
			int y = tileY + tileOffsets[this.player.direction][0][i][1];
			if ((x >= 0) && (y >= 0) && (x < this.map.columns) && (y < this.map
				.rows) && (this.map.isPassable(x, y)))
			{
				score1 += bitWeights[i];
			}
		}

		for (int i = 0; i < tileOffsets[this.player.direction][1].length; i++) {
			int x = tileX + tileOffsets[this.player.direction][1][i][0];
			int y = tileY + tileOffsets[this.player.direction][1][i][1];
			if ((x >= 0) && (y >= 0) && (x < this.map.columns) && (y < this.map
				.rows) && (this.map.isPassable(x, y)))
			{
				score2 += bitWeights[i];
			}
		}

		if ((score1 < 11) && (score2 < 11))
			return 0;
		if (score1 >= score2)
			return -1;
		return 1;
	}

	/**
	 * Centres the view on the player's position, offset 120 by 160, clamped to the map edges, and
	 * moves the map origin to match. It does nothing while the camera is locked or no map is open.
	 */
	private void updateCamera()
	{
		if ((this.map == null) || (this.cameraLocked)) {
			return;
		}
		this.viewX = (this.player.posX - 120);
		if (this.viewX < 0) {
			this.viewX = 0;
		} else if (this.viewX > this.map.width - 240) {
			this.viewX = (this.map.width - 240);
		}

		this.viewY = (this.player.posY - 160);
		if (this.viewY < 0) {
			this.viewY = 0;
		} else if (this.viewY > this.map.height - 320) {
			this.viewY = (this.map.height - 320);
		}

		this.map.setOrigin(this.viewX, this.viewY);
	}

	/**
	 * Tests the map alone: false for a zero move, for leaving the map (with an 18 px margin at the
	 * top), or, for an active object, for any impassable tile under the moved box. Objects and
	 * sprites are not considered here.
	 */
	private boolean canMoveBy(GameObject obj, int dx, int dy)
	{
		if ((dx == 0) && (dy == 0))
			return false;
		int newX = obj.posX + dx;
		int newY = obj.posY + dy;

		if ((newX <= 0) || (newY - 18 <= 0) || (newX + obj.width >= this.map
			.width) || (newY + obj.height >= this.map
			.height))
		{
			return false;
		}
		if (obj.active) {
			int startX = newX / this.map.tileWidth;
			int startY = newY / this.map.tileHeight;
			int endX = (newX + obj.width) / this.map.tileWidth;
			int endY = (newY + obj.height) / this.map.tileHeight;
			for (int i = startX; i <= endX; i++) {
				for (int j = startY; j <= endY; j++) {
					if (!this.map.isPassable(i, j))
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * Tests the object's own velocity for this frame against both the map and other objects.
	 */
	private boolean canMove(GameObject obj)
	{
		return checkCollision(obj, obj.velX, obj.velY);
	}

	/**
	 * Tests a move of obj by (dx, dy) against the map and then against every other visible, shown
	 * object. The rules depend on both kinds. Contact with pickups, traps and switches also
	 * triggers their effects here, so calling this has side effects even when the move is then not
	 * made.
	 */
	private boolean checkCollision(GameObject obj, int dx, int dy)
	{
		if (!canMoveBy(obj, dx, dy)) {
			return false;
		}
		int newX = obj.posX + dx;
		int newY = obj.posY + dy;
		for (int i = 0; i < this.visibleObjects.size(); i++) {
			GameObject other = (GameObject)this.visibleObjects.elementAt(i);
			if ((other == obj) || (other.hidden)) {
				continue;
			}
			// Rules for the player, kind 0, as the mover.
			switch (obj.kind) {
			case 0:
				switch (other.kind)
				{
				// Overlapping a kind 1 character switches it to override action 4, and leaving
				// resets it. The box test below still treats it as blocking.
				case 1:
					if ((this.player.subAction == 0) && (this.player
						.overlaps(other)))
					{
						if (((CharacterSprite)other).overrideAction == -1) {
							((CharacterSprite)other).setOverrideAction(4);
						}
						break;
					}
					if (((CharacterSprite)other).overrideAction == 4) {
						((CharacterSprite)other).setOverrideAction(-1);
					}
					break;
				// Kinds the player walks through without any effect.
				case 3:
				case 7:
				case 15:
				case 17:
				case 18:
					continue;
				// Kind 5 and 6 enemies block the player only when their unit definition sets
				// blocksPlayer.
				case 5:
				case 6:
					if (!((Enemy)other).unitDef.blocksPlayer) {
						continue;
					}
					break;
				default:
					break;
				}

				if (GraphicsUtil.rectsOverlap(newX, newY, obj.width, obj.height, other.posX, other.posY, other.width, other.height))
				{
					switch (other.kind) {
					// Pickups are taken only while the player's subAction is 0: kind 8 restores 2
					// HP and kind 9 adds 50 crystals without a message. They are removed from both
					// lists at once and never block.
					case 8:
					case 9:
						if (this.player.subAction == 0) {
							this.actionQueue.removeElement(other);
							this.visibleObjects.removeElement(other);
							// the next object moved into slot i: test it in this same pass
							i--;
							if (other.kind == 8) {
								this.player.addHp(2);
								continue;
							}
							addCrystal(50, false);
						}
						continue;
					// A kind 11 trap fires once per contact: from action 0 it only starts,
					// otherwise the hero is stunned and pushed past it, and from action 1 or 3 it
					// moves to action 2 with a 10-tick shake. It never blocks.
					case 11:
						if (!((Hero)obj).autoFire && !other.flagged) {
							other.flagged = true;
							if (other.actionId == 0) {
								other.setAction((byte)1);
								continue;
							}
							moveHeroTo(newX, newY,
								other.boxes.hitBox.width, other.boxes.hitBox.height);
							if ((other.actionId != 1) && (other.actionId != 3)) {
								continue;
							}
							other.setAction((byte)2);
							startShake(10);
						}
						continue;
					case 12:
						if (other.actionId == 0) {
							other.setAction((byte)1);
						}
						continue;
					// A kind 13 object blocks until it reaches action 2.
					case 13:
						if (other.actionId != 2) {
							return false;
						}
						continue;
					// A kind 14 switch flips once per contact and stores its new action under its
					// map key, replacing any earlier pair. Its imagePath script then runs in
					// actionMode 0, and the switch always blocks.
					case 14:
						if (!other.flagged) {
							other.flagged = true;
							if (other.actionId == 0) {
								other.setAction((byte)1);
							} else {
								other.setAction((byte)0);
							}
							// 记录开关状态：键为 对象编号 + 地图编号 * 1000
							int[] switchState = new int[2];
							switchState[0] = other.id + Registry.getVariable("MAP").getValue() * 1000;
							switchState[1] = other.actionId;
							int found = 0;
							for (int j = 0; j < this.switchStates.size(); j++) {
								if (other.id + Registry.getVariable("MAP").getValue() * 1000
									== ((int[])this.switchStates.elementAt(j))[0]) {
									this.switchStates.removeElementAt(j);
									this.switchStates.addElement(switchState);
									found++;
									break;
								}
							}
							if (found == 0) {
								this.switchStates.addElement(switchState);
							}
							if ((other.imagePath != null) && (this.actionMode == 0)) {
								setText(other.imagePath);
							}
							return false;
						}
						return false;
					default:
						return false;
					}
				}
				// Reached when other does not overlap the move, so the flag of a trap or switch
				// clears once the player leaves it and the next contact counts again.
				other.flagged = false;
				break;
			// Rules for kind 5 and 6 enemies as movers.
			case 5:
			case 6:
				switch (other.kind)
				{
				case 0:
					// An enemy passes through the player only when it is sortId 203 in action 6.
					if ((obj.sortId == 203) && (obj.actionId == 6))
						continue;
					break;
				case 3:
				case 5:
				case 6:
				case 8:
				case 9:
				case 11:
				case 12:
				case 17:
				case 18:
					continue;
				default:
					break;
				}
				if (GraphicsUtil.rectsOverlap(newX, newY, obj.width, obj.height, other.posX, other.posY, other.width, other.height))
				{
					// An enemy presses a kind 15 object into action 1 and passes over it; a kind
					// 13 object blocks it until action 2; any other overlapping kind blocks.
					if (other.kind == 15) {
						if (other.actionId == 0)
							other.setAction((byte)1);
						break;
					}
					if (other.kind == 13) {
						if (other.actionId != 2)
							return false;
						break;
					}
					return false;
				}
				break;
			// Projectiles test their hit box and not their full frame, and pass through every kind
			// listed here.
			case 7:
				switch (other.kind) {
				case 0:
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 11:
				case 12:
				case 15:
					continue;
				case 13:
					if (other.actionId == 2)
						continue;
					break;
				default:
					break;
				}

				if (GraphicsUtil.rectsOverlap(newX + obj.boxes.hitBox.x, newY + obj.boxes.hitBox.y, obj.boxes.hitBox.width, obj.boxes.hitBox.height, other.posX, other.posY, other.width, other.height))
				{
					return false;
				}
				break;
			default:
				// Other kinds block on overlap only when they wander, and even then not against
				// the kinds listed here.
				if (obj.wanderRange > 0) {
					switch (other.kind)
					{
					case 1:
					case 3:
					case 5:
					case 6:
					case 8:
					case 9:
					case 11:
					case 12:
						break;
					default:
						if (GraphicsUtil.rectsOverlap(newX, newY, obj.width, obj.height, other.posX, other.posY, other.width, other.height))
							return false;
						break;
					}
				}

				break;
			}
		}
		return true;
	}

	/**
	 * While true, handleMapInput ignores every key; set by moveHeroTo, by script code 60 and reset
	 * by resetGameState.
	 */
	public boolean autoPlay;

	/**
	 * NPC or enemy the player is talking to. A dialog ending clears it, and getTalkTargetId
	 * reports it to scripts.
	 */
	private GameObject talkTarget;

	// Moves obj by its velocity in steps of the given size, stopping at the first blocked step.
	boolean moveUnitBy(GameObject obj, int dx, int dy) {
		// Step sizes follow obj.direction: codes 0 to 3 are the four straight directions, and
		// two-digit codes are diagonals whose secondary axis moves half a step. steps counts whole
		// steps in the velocity, and remX and remY hold what is left over. Direction 3 with velX
		// 30 and dx 12 gives steps of 12, 12 and then 6.
		int stepX = 0;
		int stepY = 0;
		int remX = 0;
		int remY = 0;
		int steps = 0;
		switch (obj.direction) {
			case 0:
				stepX = 0;
				stepY = -dy;
				// For the up and left directions the step is negative, so an object moving that
				// way has a negative velocity and the quotient is still positive: velY -15 with dy
				// 6 gives 2 steps and a remainder of -3.
				steps = obj.velY / stepY;
				remX = 0;
				remY = obj.velY % dy;
				break;
			case 1:
				stepX = 0;
				stepY = dy;
				steps = obj.velY / stepY;
				remX = 0;
				remY = obj.velY % dy;
				break;
			case 2:
				stepX = -dx;
				stepY = 0;
				steps = obj.velX / stepX;
				remX = obj.velX % dx;
				remY = 0;
				break;
			case 3:
				stepX = dx;
				stepY = 0;
				steps = obj.velX / stepX;
				remX = obj.velX % dx;
				remY = 0;
				break;
			case 11:
				stepX = -dy >> 1;
				stepY = -dy;
				steps = obj.velY / stepY;
				remX = obj.velX % (dy >> 1);
				remY = obj.velY % dy;
				break;
			case 12:
				stepX = dy >> 1;
				stepY = -dy;
				steps = obj.velY / stepY;
				remX = obj.velX % (dy >> 1);
				remY = obj.velY % dy;
				break;
			case 21:
				stepX = -dy >> 1;
				stepY = dy;
				steps = obj.velY / stepY;
				remX = obj.velX % (dy >> 1);
				remY = obj.velY % dy;
				break;
			case 22:
				stepX = dy >> 1;
				stepY = dy;
				steps = obj.velY / stepY;
				remX = obj.velX % (dy >> 1);
				remY = obj.velY % dy;
				break;
			case 31:
				stepX = -dx;
				stepY = -dx >> 1;
				steps = obj.velX / stepX;
				remX = obj.velX % dx;
				remY = obj.velY % (dx >> 1);
				break;
			case 32:
				stepX = -dx;
				stepY = dx >> 1;
				steps = obj.velX / stepX;
				remX = obj.velX % dx;
				remY = obj.velY % (dx >> 1);
				break;
			case 41:
				stepX = dx;
				stepY = -dx >> 1;
				steps = obj.velX / stepX;
				remX = obj.velX % dx;
				remY = obj.velY % (dx >> 1);
				break;
			case 42:
				stepX = dx;
				stepY = dx >> 1;
				steps = obj.velX / stepX;
				remX = obj.velX % dx;
				remY = obj.velY % (dx >> 1);
		}

		// Every partial move already made stays made when a later step is blocked, so a false
		// result can leave the object moved part of the way.
		for (int k = 0; k < steps; k++) {
			if (!this.checkCollision(obj, stepX, stepY)) {
				return false;
			}

			obj.translate(stepX, stepY);
		}

		if (remY != 0 || remX != 0) {
			if (!this.checkCollision(obj, remX, remY)) {
				return false;
			}

			obj.translate(remX, remY);
		}

		return true;
	}

	/**
	 * Trap knockback. The first hit while the player is shown clears input, resets the hero, calls
	 * receiveDamage(3, 4), starts its effect, hides it and turns on autoPlay. The target point (x,
	 * y) is then shifted along the facing direction by the given trap size plus the hero's own
	 * size.
	 */
	void moveHeroTo(int x, int y, int offsetX, int offsetY) {
		if (!this.player.hidden) {
			InputUtil.clearAll();
			this.player.reset();
			this.autoPlay = true;
			this.player.receiveDamage(3, (byte)4);
			this.player.startEffect();
			this.player.hidden = true;
		}

		switch (this.player.direction) {
			case 0:
				y -= offsetY + this.player.height;
				break;
			case 1:
				y += offsetY + this.player.height;
				break;
			case 2:
				x -= offsetX + this.player.width;
				break;
			case 3:
				x += offsetX + this.player.width;
		}

		// The hero is only placed if every tile under the target area is open.
		int blocked = 0;
		// The hero is placed only when every tile under the shifted box is passable; otherwise it
		// stays where it was.
		int tileX0 = x / this.map.tileWidth;
		int tileY0 = y / this.map.tileHeight;
		int tileX1 = (x + this.player.width) / this.map.tileWidth;
		int tileY1 = (y + this.player.height) / this.map.tileHeight;

		for (int tx = tileX0; tx <= tileX1; tx++) {
			for (int ty = tileY0; ty <= tileY1; ty++) {
				if (!this.map.isPassable(tx, ty)) {
					blocked = 1;
				}
			}
		}

		if (blocked == 0) {
			this.player.posX = x;
			this.player.posY = y;
		}
	}

	/**
	 * Runs the banner each update: mode 0 takes the next queued text, mode 1 widens the frame, and
	 * mode 2 scrolls the text 6 px per update until it has passed.
	 */
	private void updateBanner() {
		switch (this.bannerMode) {
			case 0:
				if (this.messages.size() > 0) {
					this.showText((String)this.messages.elementAt(0));
					this.messages.removeElementAt(0);
				}
				break;
			case 1:
				// Starting from 10, the position runs 20, 30, … 70, then snaps to 73 and switches to
				// mode 2 on that same call.
				if (this.bannerHalfWidth < 63) {
					this.bannerHalfWidth += 10;
				} else {
					this.bannerHalfWidth = 73;
					this.bannerMode = 2;
				}
				break;
			case 2:
				this.bannerScroll += 6;
				// The scroll ends when the whole text has crossed the banner. A 60 px text ends at
				// 60 + 146 - 8 = 198, which takes 34 updates.
				if (this.bannerScroll > font.stringWidth(this.currentMessage) + bannerWidth - 8) {
					this.bannerScroll = font.stringWidth(this.currentMessage) + bannerWidth - 8;
					this.bannerMode = 0;
					this.currentMessage = null;
				}
		}
	}

	/**
	 * In cameraMode 0 each axis pans toward its target by its speed without overshooting. Arrival
	 * needs both axes to match, so a zero speed on an axis that is off target never arrives. In
	 * mode 1, panTicks counts ticks and the view moves by the speeds, unclamped, until panTicks reaches
	 * panDuration. Any other mode never arrives.
	 */
	void updateCameraPan() {
		boolean arrived = false;
		if (this.cameraMode == 0) {
			if (this.viewX < this.cameraTargetX) {
				this.viewX = this.viewX + this.cameraSpeedX;
				if (this.viewX > this.cameraTargetX) {
					this.viewX = this.cameraTargetX;
				}
			} else if (this.viewX > this.cameraTargetX) {
				this.viewX = this.viewX - this.cameraSpeedX;
				if (this.viewX < this.cameraTargetX) {
					this.viewX = this.cameraTargetX;
				}
			}

			if (this.viewY < this.cameraTargetY) {
				this.viewY = this.viewY + this.cameraSpeedY;
				if (this.viewY > this.cameraTargetY) {
					this.viewY = this.cameraTargetY;
				}
			} else if (this.viewY > this.cameraTargetY) {
				this.viewY = this.viewY - this.cameraSpeedY;
				if (this.viewY < this.cameraTargetY) {
					this.viewY = this.cameraTargetY;
				}
			}

			if (this.viewX == this.cameraTargetX && this.viewY == this.cameraTargetY) {
				arrived = true;
			}
		} else if (this.cameraMode == 1) {
			if (this.panTicks < this.panDuration) {
				this.panTicks++;
				this.viewX += this.cameraSpeedX;
				this.viewY += this.cameraSpeedY;
			} else {
				arrived = true;
			}
		}

		this.map.setOrigin(this.viewX, this.viewY);
		this.refreshVisible();
		// On arrival input is cleared so that keys held during the pan do not act, play resumes,
		// and the script continues. listener must be set here, since it is used without a check.
		if (arrived) {
			InputUtil.clearAll();
			this.state = 30;
			this.listener.onEvent();
		}
	}

	/**
	 * Ends once waitTicks exceeds waitLength. Starting from 0 with waitLength 5, that happens on the
	 * sixth call. The listener is told only in actionMode 2.
	 */
	void updateWait() {
		this.waitTicks++;
		this.refreshVisible();
		if (this.waitTicks > this.waitLength) {
			this.state = 30;
			if (this.listener != null && this.actionMode == 2) {
				this.listener.onEvent();
			}

			InputUtil.clearAll();
		}
	}

	/**
	 * The actor arrays are parallel to movingActors and must be at least as long. Null slots count as
	 * cameraFollowsPlayer. With a nonzero speed, an actor walks in a straight line until its progress reaches
	 * its distance. With speed 0, actorProgress counts down ticks during which the actor runs its
	 * own move(). Once every slot is done the arrays are dropped and control returns to the map.
	 */
	void updateMovingActors() {
		this.refreshVisible();
		int allDone = 1;

		for (int idx = 0; idx < this.movingActors.length; idx++) {
			if (this.movingActors[idx] != null) {
				if (this.actorSpeeds[idx] != 0) {
					// Progress is clamped, so it never ends past the distance, and the actor walks
					// the step its progress takes.
					int walked = this.actorProgress[idx];
					// With distance 50 and speed 20 progress runs 20, 40, 50, so the actor walks
					// 20, 20 and then 10 px, and on the next update it has walked nothing and
					// stands in action 0.
					if (this.actorProgress[idx] < this.actorDistances[idx] - this.actorSpeeds[idx]) {
						this.actorProgress[idx] = this.actorProgress[idx] + this.actorSpeeds[idx];
					} else {
						this.actorProgress[idx] = this.actorDistances[idx];
					}
					walked = this.actorProgress[idx] - walked;

					if (walked <= 0) {
						this.movingActors[idx].setAction((byte)0);
					} else {
						this.movingActors[idx].setAction((byte)1);
						switch (this.actorDirections[idx]) {
							case 0:
								this.movingActors[idx].translate(0, -walked);
								break;
							case 1:
								this.movingActors[idx].translate(0, walked);
								break;
							case 2:
								this.movingActors[idx].translate(-walked, 0);
								break;
							case 3:
								this.movingActors[idx].translate(walked, 0);
						}

						// Only the player moves the camera. Without following, the view stays
						// still and savedViewX and savedViewY record where it would be, so
						// restoreView can pan there afterwards.
						if (this.movingActors[idx] == this.player) {
							if (this.cameraFollowsPlayer) {
								this.updateCamera();
							} else {
								this.savedViewX = this.player.posX - 120;
								if (this.savedViewX < 0) {
									this.savedViewX = 0;
								} else if (this.savedViewX > this.map.width - 240) {
									this.savedViewX = this.map.width - 240;
								}

								this.savedViewY = this.player.posY - 160;
								if (this.savedViewY < 0) {
									this.savedViewY = 0;
								} else if (this.savedViewY > this.map.height - 320) {
									this.savedViewY = this.map.height - 320;
								}
							}
						}

						allDone = 0;
					}
				} else if (this.actorProgress[idx] > 0) {
					this.actorProgress[idx]--;
					this.movingActors[idx].move();
					this.movingActors[idx].setAction((byte)1);
					allDone = 0;
				} else {
					this.movingActors[idx].setAction((byte)0);
				}
			}
		}

		if (allDone != 0) {
			this.movingActors = null;
			this.actorDirections = null;
			this.actorSpeeds = null;
			this.actorDistances = null;
			this.actorProgress = null;
			this.state = 30;
			if (this.listener != null && this.actionMode == 2) {
				this.listener.onEvent();
			}

			InputUtil.clearAll();
		}
	}


	/**
	 * Platform callback when the canvas is hidden. The first call saves the state and pauses in
	 * state 102, stopping music that was on; repeated calls while paused keep the first
	 * savedState.
	 */
	public void hideNotify() {
		if (this.state != 102) {
			if (musicFlag != 0 && bgmPlayer != null) {
				bgmPlayer.stop();
				bgmPlayer = null;
			}

			this.savedState = this.state;
			this.state = 102;
		}
	}

	/**
	 * Leaves the pause: restarts the music if it was stopped (startBgm still does nothing with
	 * music off) and returns to the saved state.
	 */
	protected void restoreState() {
		if (bgmPlayer == null) {
			this.startBgm();
		}

		this.state = this.savedState;
	}

	/**
	 * A press replaces any pending release, so each key event leaves one pending action for the
	 * loop.
	 */
	protected void keyPressed(int keyCode) {
		InputUtil.setPressed(keyCode);
		InputUtil.clearHeld();
	}

	protected void keyReleased(int keyCode) {
		InputUtil.setHeld(keyCode);
		InputUtil.clearPressed();
		if (this.player != null) {
			// Every key release resets the hero's formIndex.
			this.player.formIndex = 0;
		}
	}

	/**
	 * A key release during play ends walking: heroActing is cleared, a walking hero stands, and
	 * the pending input is dropped.
	 */
	public void handleActionKey() {
		if (InputUtil.hasHeld() && this.state == 30) {
			this.heroActing = false;
			if (this.player.actionId == 1) {
				this.player.setAction((byte)0);
			}

			InputUtil.clearAll();
		}
	}

	/**
	 * Handles a pending key press for screens that read keys. It returns at once when no press is
	 * pending, so held keys alone do nothing here. Screens not listed ignore keys.
	 */
	public void handleInput() {
		if (!InputUtil.hasPressed()) {
			return;
		}

		switch (this.state) {
			case 1:
			case 2:
				// Key 10 closes the help or about text and returns to the screen that opened it.
				if (InputUtil.consume(10, true)) {
					this.infoTextBox = null;
					this.state = this.prevState;
				}
				break;
			// Key 10 turns music off; fire or key 9 turns it on at level 2 when it was off and
			// keeps the current level otherwise. Both save the setting and return.
			case 3:
				if (InputUtil.consume(10, true)) {
					if (musicFlag != 0) {
						musicFlag = 0;
						if (bgmPlayer != null) bgmPlayer.stop();
						bgmPlayer = null;
					}

					this.state = this.prevState;
					this.saveSettings();
					break;
				}

				if (InputUtil.isFire(true) || InputUtil.consume(9, true)) {
					if (musicFlag == 0) {
						musicFlag = 2;
						this.startBgm();
					}

					this.state = this.prevState;
					this.saveSettings();
				}
				break;
			// Key 10 skips the whole intro and starts the game; key 9 either finishes the typing
			// page or turns to the next one.
			case 5:
				if (this.elapsedMillis > 500L) {
					if (InputUtil.consume(10, true)) {
						this.clearStartBackground();
						this.state = 101;
					}

					if (InputUtil.consume(9, true)) {
						if (this.activeTextBox.playing) {
							this.activeTextBox.skip();
						} else {
							this.activeTextBox.advance();
						}
					}
				}
				break;
			// First-run music choice. Settings are reloaded on each press, then key 10 saves music
			// off, while fire or key 9 keeps a saved nonzero level or picks 2. Either way the
			// title opens.
			case 6:
				this.loadSettings();
				if (InputUtil.consume(10, true)) {
					musicFlag = 0;
					this.saveSettings();
					this.loadMenuImages();
					break;
				}

				if (InputUtil.isFire(true) || InputUtil.consume(9, true)) {
					if (musicFlag == 0) {
						musicFlag = 2;
					}

					this.saveSettings();
					this.loadMenuImages();
				}
				break;
			case 10:
				if (!this.mainMenuReady) {
					return;
				}

				// Left and right wrap through the six options, 0 to 5.
				if (InputUtil.isLeft()) {
					this.mainMenuOption--;
					if (this.mainMenuOption < 0) {
						this.mainMenuOption = 5;
					}
				} else if (InputUtil.isRight()) {
					this.mainMenuOption++;
					if (this.mainMenuOption > 5) {
						this.mainMenuOption = 0;
					}
				}

				if (InputUtil.isFire(true)) {
					switch (this.mainMenuOption) {
						case 0:
							this.releaseOptionImages();
							this.introPage = 0;
							this.loadIntroPage();
							break;
						case 1:
							// Loading from the title opens the save list over the title picture;
							// prevState 10 tells drawSaveSlots what to paint behind it.
							this.loadingFromTitle = true;
							this.loadSaveHeader("x_men box");
							this.prevState = 10;
							this.state = 13;
							break;
						case 2:
							this.infoTextBox = new TextBox(this.helpText, 200, 280, font.getHeight() / 3, font.getHeight(), font);
							this.prevState = this.state;
							this.state = 1;
							break;
						case 3:
							this.prevState = this.state;
							this.state = 3;
							break;
						case 4:
							this.infoTextBox = new TextBox(this.aboutText, 200, 280, font.getHeight() / 3, font.getHeight(), font);
							this.prevState = this.state;
							this.state = 2;
							break;
						case 5:
							this.stopGame();
					}
				}
				break;
			case 13:
				if (InputUtil.isUp()) {
					// selectedSlot indexes saveSlotLabels, slotRecordSuffixes and slotHeroTypes together, so the three
					// arrays must have the same length.
					this.selectedSlot--;
					if (this.selectedSlot < 0) {
						this.selectedSlot = (byte)(this.saveSlotLabels.length - 1);
					}
				} else if (InputUtil.isDown()) {
					this.selectedSlot++;
					if (this.selectedSlot >= this.saveSlotLabels.length) {
						this.selectedSlot = 0;
					}
				} else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
					// An empty slot, hero type -1, ignores the confirm. Otherwise the tables are
					// loaded, the title images are swapped for the game ones when coming from the
					// title, and the save is read.
					if (this.slotHeroTypes[this.selectedSlot] != -1) {
						this.loadGameData();
						if (this.loadingFromTitle) {
							this.releaseOptionImages();
							this.loadActionImages();
							this.loadingFromTitle = false;
						}

						this.loadGame(new StringBuffer().append("X_men box").append(this.slotRecordSuffixes[this.selectedSlot]).toString());
						this.mapId = Registry.getVariable("MAP").getValue();
						// MAP 0 means the save was made before the first map, so the start script
						// runs again with the saved hero type; any other map runs its own
						// <mapId>.s script.
						if (this.mapId == 0) {
							this.setText("start.s");
							Registry.setVariable("roleType", new IntVariable(this.slotHeroTypes[this.selectedSlot]));
						} else {
							this.setText(new StringBuffer().append(this.mapId).append(".s").toString());
						}
					}
				} else if (InputUtil.consume(10, true)) {
					this.state = this.prevState;
					this.slotHeadImages = null;
				}
				break;
			case 25:
				updateChoiceMenu();
				break;
			case 30:
				this.handleMapInput();
				break;
			case 50:
				updateDialog();
				break;
			case 51:
				updateShop();
				break;
			case 70:
				updateMessageBox();
				break;
			case 80:
				handleItemMenu();
				break;
			case 81:
				updateSystemMenu();
				break;
			case 102:
				if (InputUtil.consume(10, true)) {
					this.restoreState();
				}
				break;
			case 126:
				handleGameOverInput();
				break;
			case 127:
				if (this.elapsedMillis > 500L) {
					if (InputUtil.consume(10, true)) {
						this.releaseEndScreen();
						this.state = 30;
						this.queueMessage("主线剧情至此结束，还有丰富的游戏内容等待您继续体验。", 0, (byte)1);
					}

					if (InputUtil.consume(9, true)) {
						if (this.activeTextBox.playing) {
							this.activeTextBox.skip();
						} else {
							this.activeTextBox.advance();
						}
					}
				}
		}
	}

	/**
	 * Teaches the hero a skill by its global id.
	 */
	void learnHeroSkill(int skillId) {
		this.player.learnSkill(skillId);
	}

	/**
	 * Casts a skill for a script without spending energy; the flag is set only around this single
	 * useSkill call. The listener is refreshed first.
	 */
	void castHeroSkill(int skillId) {
		this.listener.refresh();
		this.player.unlimitedEnergy = true;
		this.player.useSkill(skillId);
		// only this scripted use is free
		this.player.unlimitedEnergy = false;
	}

	// value encodes the action (value / 4) and the direction (value % 4).
	void setActorDirection(int id, int value) {
		GameObject actor = this.findEntity(id);
		// Example: value 6 gives action 1 and direction 2.
		int action = value / 4;
		actor.direction = (byte)(value % 4);
		actor.setAction((byte)action);
		actor.callbackPending = true;
		this.listener.refresh();
	}

	/**
	 * Returns the object's actionId, or -1 when no object has that id.
	 */
	int getActorStatus(int id) {
		GameObject actor = this.findEntity(id);
		return actor != null ? actor.actionId : -1;
	}

	/**
	 * Puts the object into action 3. The id must exist or be -1 for the player.
	 */
	void stopActor(int id) {
		this.findEntity(id).setAction((byte)3);
	}

	/**
	 * Sets the marked flag: marked enemies are not steered or moved and do not strike back.
	 * Marking also resets the object.
	 */
	void setActorActive(int id, boolean active) {
		GameObject actor = this.findEntity(id);
		actor.marked = active;
		if (active) {
			actor.reset();
		}
	}

	/**
	 * heroActing is cleared on every call and set only when the hero walks or uses fire, so it
	 * means "acted this frame". While autoPlay is on, all input is ignored, including the menus. Up
	 * takes priority over down, left and right.
	 */
	private void handleMapInput() {
		this.heroActing = false;
		if (this.autoPlay) {
			return;
		}

		if (this.player.subAction == 0) {
			if (InputUtil.isUp()) {
				this.player.setDirection((byte)0);
				this.heroActing = true;
			} else if (InputUtil.isDown()) {
				this.player.setDirection((byte)1);
				this.heroActing = true;
			} else if (InputUtil.isLeft()) {
				this.player.setDirection((byte)2);
				this.heroActing = true;
			} else if (InputUtil.isRight()) {
				this.player.setDirection((byte)3);
				this.heroActing = true;
			}

			if (this.heroActing) {
				// The last talk partner turns back to its layer direction once the hero walks
				// away.
				if (this.talkTarget != null && this.talkTarget instanceof CharacterSprite) {
					this.talkTarget.setDirection(((CharacterSprite)this.talkTarget).layer);
				}

				this.player.setAction((byte)1);
			}

			if (this.interactionEnabled) {
				// Fire first tries to talk: the first overlapping shown kind 1 character with a
				// label becomes talkTarget. It turns to face the hero, a wandering one stands
				// still and turns invulnerable, and its label script is queued. Without such a
				// character, fire uses the hero's triggered skill.
				if (InputUtil.isFire(false)) {
					boolean found = false;
					if (this.player.subAction == 0) {
						this.talkTarget = null;
						this.talkTarget = this.findTalkTarget();
						if (this.talkTarget != null && this.talkTarget.subAction == 0) {
							this.talkTarget.imagePath = this.getSpriteText(this.talkTarget.id);
							if (this.talkTarget.imagePath != null) {
								InputUtil.clearAll();
								// Turn the target to face the hero.
								int heroCx = this.player.posX + (this.player.width >> 1);
								int heroCy = this.player.posY + (this.player.height >> 1);
								int targetCx = this.talkTarget.posX + (this.talkTarget.width >> 1);
								int targetCy = this.talkTarget.posY + (this.talkTarget.height >> 1);
								if (Math.abs(targetCx - heroCx) >= Math.abs(targetCy - heroCy)) {
									if (targetCx < heroCx) {
										this.talkTarget.setDirection((byte)3);
									} else {
										this.talkTarget.setDirection((byte)2);
									}
								} else if (targetCy < heroCy) {
									this.talkTarget.setDirection((byte)1);
								} else {
									this.talkTarget.setDirection((byte)0);
								}

								if (this.talkTarget.wanderRange > 0) {
									this.talkTarget.setAction((byte)0);
									this.talkTarget.invulnerable = true;
								}

								found = true;
								this.setText(this.talkTarget.imagePath);
							}
						}
					}

					if (!found) {
						this.heroActing = true;
						this.player.triggerSkill();
					}
				} else if (InputUtil.consume(12, true)) {
					this.player.useSkill(0);
				} else if (InputUtil.consume(14, true)) {
					this.player.useSkill(1);
				} else if (InputUtil.consume(18, true)) {
					this.player.useSkill(2);
				} else if (InputUtil.consume(20, true)) {
					this.player.useSkill(3);
				}
			}
		}

		// Hero switching and the menu keys work even while the hero is busy, but not after death.
		if (!this.player.isDead()) {
			if (this.cheatKeyEnabled && InputUtil.consume(22, true)) {
				this.applyCheatStats();
			}

			if (InputUtil.consume(21, true)) {
				this.cycleHero();
			}

			// Key 10 opens the hero panel (openItemMenu) only while itemMenuLocked is false. The game
			// menu (openSystemMenu) opens on key 9 where isSupportedAlt holds, and on key 10 otherwise.
			if (!this.itemMenuLocked && InputUtil.consume(10, true)) {
				this.openItemMenu();
			} else if (InputUtil.isSupportedAlt()) {
				if (InputUtil.consume(9, true)) {
					this.openSystemMenu();
				}
			} else if (InputUtil.consume(10, true)) {
				this.openSystemMenu();
			}
		}
	}

	/**
	 * The menu has three levels. The top level (cursorShown false) offers 0 equipment, 1 task and 2
	 * skills, with wrapping, and option 1 has no inner level. The middle level cycles equipSlot 0
	 * and 1, or moves through learnedSkills. The inner level (inPanel) picks from itemList through
	 * a notice whose choice is noticeChoice: 0 equips and 1 cancels.
	 */
	void handleItemMenu() {
		if (!this.cursorShown) {
			if (InputUtil.isUp()) {
				this.menuOption--;
				if (this.menuOption < 0) {
					this.menuOption = 2;
				}

				switch (this.menuOption) {
					case 0:
						this.showHeroTooltip();
						break;
					case 1:
						this.showQuestTooltip();
						break;
					case 2:
						this.showSkillTooltip();
				}
			} else if (InputUtil.isDown()) {
				this.menuOption++;
				if (this.menuOption > 2) {
					this.menuOption = 0;
				}

				switch (this.menuOption) {
					case 0:
						this.showHeroTooltip();
						break;
					case 1:
						this.showQuestTooltip();
						break;
					case 2:
						this.showSkillTooltip();
				}
			} else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
				switch (this.menuOption) {
					case 0:
						this.cursorShown = true;
						this.showSlotEquipTooltip();
						break;
					case 1:
						this.showQuestTooltip();
						break;
					case 2:
						this.cursorShown = true;
						this.showSkillTooltip();
				}
			} else if (InputUtil.consume(10, true)) {
				// Leaving the menu sets the hero's locked2 when the item in the current slot has
				// category 1 or 3. The time spent in the menu is added to elapsedTime.
				if (this.player.equips[this.equipSlot] != null
					&& (this.player.equips[this.equipSlot].info.category == 1 || this.player.equips[this.equipSlot].info.category == 3)) {
					this.player.locked2 = true;
				}

				this.accumulateElapsed();
				this.state = 30;
			}
		} else if (!this.inPanel) {
			if (InputUtil.isUp()) {
				switch (this.menuOption) {
					case 0:
						this.equipSlot--;
						if (this.equipSlot < 0) {
							this.equipSlot = 1;
						}

						// Moving between the two slots reapplies that slot's item: its category
						// picks the skill effects (0 for an empty slot), and it is equipped again.
						if (this.player.equips[this.equipSlot] != null) {
							this.player.loadSkillEffects(this.player.equips[this.equipSlot].info.category);
							this.player.equip(this.equipSlot, this.player.equips[this.equipSlot]);
						} else {
							this.player.loadSkillEffects(0);
							this.player.equip(this.equipSlot, null);
						}

						this.showSlotEquipTooltip();
						break;
					case 2:
						if (this.skillCursor > 0) {
							this.skillCursor--;
							this.showSkillTooltip();
						}
				}
			} else if (InputUtil.isDown()) {
				switch (this.menuOption) {
					case 0:
						this.equipSlot++;
						if (this.equipSlot > 1) {
							this.equipSlot = 0;
						}

						if (this.player.equips[this.equipSlot] != null) {
							this.player.loadSkillEffects(this.player.equips[this.equipSlot].info.category);
							this.player.equip(this.equipSlot, this.player.equips[this.equipSlot]);
						} else {
							this.player.loadSkillEffects(0);
							this.player.equip(this.equipSlot, null);
						}

						this.showSlotEquipTooltip();
						break;
					case 2:
						// The skill cursor stops at both ends instead of wrapping.
						if (this.skillCursor < this.player.learnedSkills.size() - 1) {
							this.skillCursor++;
							this.showSkillTooltip();
						}
				}
			} else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
				// Confirm opens the replacement list only for equipment; for skills it does
				// nothing.
				if (this.menuOption == 0) {
					this.collectReplaceableItems();
				}
			} else if (InputUtil.consume(10, true)) {
				this.cursorShown = false;
				switch (this.menuOption) {
					case 0:
						this.showHeroTooltip();
						break;
					case 2:
						this.skillCursor = 0;
						this.showSkillTooltip();
				}
			}
		} else if (this.hasNotice) {
			if (!InputUtil.isLeft() && !InputUtil.isRight()) {
				if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
					if (this.noticeChoice == 0) {
						// The old item in the slot goes back to the inventory before the picked
						// one is equipped and selected there. When the categories differ, the
						// cached action images of the hero's options and icon are removed so that
						// the new ones are loaded.
						Equipment picked = (Equipment)this.itemList.elementAt(this.listCursor);
						if (this.player.equips[this.equipSlot] != null) {
							this.inventory.addItem(this.player.equips[this.equipSlot]);
							// A different category needs other action images, so drop the cached ones.
							if (picked.info.category != this.player.equips[this.equipSlot].info.category) {
								for (int idx = 0; idx < this.player.unitDef.optionNames.length; idx++) {
									InputUtil.imageCache.remove(
										new StringBuffer()
											.append("/action/")
											.append(this.player.unitDef.optionNames[idx])
											.append(".p")
											.toString()
									);
								}

								InputUtil.imageCache
									.remove(new StringBuffer().append("/action/").append(this.player.unitDef.iconPath).append(".n").toString());
								this.player.loadSkillEffects(picked.info.category);
							}
						} else {
							this.player.loadSkillEffects(picked.info.category);
						}

						this.player.equip(this.equipSlot, picked);
						this.inventory.select(picked);
						this.inPanel = false;
						this.hasNotice = false;
						this.showSlotEquipTooltip();
					} else {
						this.hasNotice = false;
					}
				} else if (InputUtil.consume(10, true)) {
					this.hasNotice = false;
				}
			} else {
				// Left or right flips the two-way choice whenever the notice is shown; other keys
				// are then ignored for that press.
				this.noticeChoice = (byte)(this.noticeChoice == 0 ? 1 : 0);
			}
		} else if (InputUtil.isLeft()) {
			if (this.listCursor > 0) {
				this.listCursor--;
				this.showReplacementTooltip();
			}
		} else if (InputUtil.isRight()) {
			if (this.listCursor < this.itemList.size() - 1) {
				this.listCursor++;
				this.showReplacementTooltip();
			}
		} else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
			this.hasNotice = true;
			this.noticeChoice = 0;
		} else if (InputUtil.consume(10, true)) {
			this.inPanel = false;
			this.showSlotEquipTooltip();
		}
	}

	private String currentText;

	private String nextText;

	public int sceneId;

	private Vector objectList = new Vector(100, 20);

	private int offsetX;

	private int offsetY;

	private Vector eventList;

	private Image hudImage;

	/** 说明面板标题 */
	private String panelTitle;

	/** 玩家等级 */
	byte level;

	public FrameBoxes spriteAnchor;

	/** Which start animation plays: 0 for characterSpriteA, 1 for characterSpriteB. */
	byte startAnimPhase;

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
	void updateSystemMenu() {
		if (InputUtil.isUp()) {
			focusIndex--;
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
					loadSaveHeader("x_men box");
					// Saving reloads the header first so that the auto-save slot, slot 0, keeps
					// its label and caption, then stores the current hero and map caption in slot
					// 1 before writing the save under the slot 1 record name.
					slotHeroTypes[1] = player.type;
					slotCaptions[1] = mapCaption;

					saveSaveHeader("x_men box");

					saveGame(new StringBuffer().append("X_men box").append(slotRecordSuffixes[1]).toString());

					state = 30;

					queueText("\u4fdd\u5b58\u6210\u529f");

					break;

				case 2:
					// 读取存档
					loadSaveHeader("x_men box");

					// The load list returns to the system menu on key 10 and paints the scene
					// behind itself.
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
	private void updateShop() {
		if (hasNotice) {
			if (InputUtil.isLeft() || InputUtil.isRight()) {
				noticeChoice = (byte) (noticeChoice == 0 ? 1 : 0);
			} else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
				if (sellMode) {
					Equipment item = (Equipment) inventory.items.elementAt(listCursor);
					if (noticeChoice == 0) {
						// Selling pays half price, rounded down (price 150 gives 75), and moves
						// the item into the shop list, so it can be bought back. The cursor then
						// stays on the same index, or moves back one when the last item was sold.
						if (inventory.crystals < 99999999) {
							addCrystal(item.info.price >> 1, false);
						}
						inventory.removeItem(listCursor);
						shopItems.addElement(item);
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
					if (noticeChoice == 0) {
						Equipment item = (Equipment) shopItems.elementAt(listCursor);
						// A purchase needs enough crystals. Without them the notice closes and
						// nothing changes.
						if (inventory.crystals >= item.info.price) {
							inventory.crystals -= item.info.price;
							inventory.addItem(item);
							shopItems.removeElementAt(listCursor);
							// Same clamp as in selling. The cursor must stay a valid index because
							// showListTooltip reads the list at listCursor.
							if (shopItems.size() > 0) {
								if (listCursor > shopItems.size() - 1) {
									listCursor--;
								}
							} else {
								listCursor = 0;
							}
							showListTooltip(shopItems);
						}
					}
				}
				hasNotice = false;
			} else if (InputUtil.consume(10, true)) {
				hasNotice = false;
			}
		} else {
			if (InputUtil.isUp()) {
				// The list is a grid four wide: up moves back a row, but only from the second row
				// or later.
				if (listCursor > 3) {
					listCursor -= 4;
					if (sellMode) {
						showListTooltip(inventory.items);
					} else {
						showListTooltip(shopItems);
					}
				}
			} else if (InputUtil.isDown()) {
				if (sellMode) {
					// Down moves to the next row only when one exists, and stops on the last item
					// when that row is shorter. With 10 items, cursor 5 goes to 9, and cursor 7
					// goes to 9 as well.
					if (listCursor / 4 < (inventory.items.size() - 1) / 4) {
						if (listCursor < inventory.items.size() - 4) {
							listCursor += 4;
						} else {
							listCursor = (byte) (inventory.items.size() - 1);
						}
						showListTooltip(inventory.items);
					}
				} else {
					if (listCursor / 4 < (shopItems.size() - 1) / 4) {
						if (listCursor < shopItems.size() - 4) {
							listCursor += 4;
						} else {
							listCursor = (byte) (shopItems.size() - 1);
						}
						showListTooltip(shopItems);
					}
				}
			} else if (InputUtil.isLeft()) {
				if (listCursor > 0) {
					listCursor--;
					if (sellMode) {
						showListTooltip(inventory.items);
					} else {
						showListTooltip(shopItems);
					}
				}
			} else if (InputUtil.isRight()) {
				if (sellMode) {
					if (listCursor < inventory.items.size() - 1) {
						listCursor++;
						showListTooltip(inventory.items);
					}
				} else {
					if (listCursor < shopItems.size() - 1) {
						listCursor++;
						showListTooltip(shopItems);
					}
				}
			} else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
				if (!sellMode) {
					if (shopItems.size() > 0) {
						Equipment item = (Equipment) shopItems.elementAt(listCursor);
						// Buying needs the player's level to reach the item's required level;
						// without it confirm does nothing. Selling needs only a non-empty bag.
						if (level >= item.info.requiredLevel) {
							hasNotice = true;
							noticeChoice = 0;
						}
					}
				} else {
					if (inventory.items.size() > 0) {
						hasNotice = true;
						noticeChoice = 0;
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
	void showSlotEquipTooltip() {
		// Tooltips share the same style tag at the front and a width of boxWidth - 20 = 156 px.
		// Only the height and line spacing differ between them.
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
	void showReplacementTooltip() {
		// Requires listCursor to be a valid index into itemList when the list is not empty.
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
	void showHeroTooltip() {
		// Reads player.type for the title and tooltip, so a hero must be loaded.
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
	void showSkillTooltip() {
		// The tooltip is dropped when the skill at the cursor has no description, while the title
		// is still set.
		panelTitle = player.getSkillName(skillCursor);
		if (player.getSkillDescription(skillCursor) != null) {
			tooltip = new TextBox("{fc=s6,bc=0}" + player.getSkillDescription(skillCursor)
					, boxWidth - 20, 72, font.getHeight() / 3, font.getHeight(), font);
		} else {
			tooltip = null;
		}
	}

	/**
	 * 显示当前设置的标题与说明文字
	 */
	void showQuestTooltip() {
		// Shows the task text that setQuest, script code 46, stored.
		panelTitle = questTitle;
		if (questText != null) {
			tooltip = new TextBox("{fc=s6,bc=0}" + questText
					, boxWidth - 20, 130, font.getHeight() / 3, font.getHeight(), font);
		} else {
			tooltip = null;
		}
	}

	/**
	 * 显示指定物品列表中选中物品的说明
	 */
	void showListTooltip(Vector list) {
		// The cursor must be a valid index into list when the list is not empty. An empty list
		// clears both title and tooltip.
		if (list.size() > 0) {
			panelTitle = ((Equipment) list.elementAt(listCursor)).info.name;
			tooltip = new TextBox(
					"{fc=s6,bc=0}" +
					((Equipment) list.elementAt(listCursor)).info.description, boxWidth - 20, 70, font.getHeight() / 3, font.getHeight(), font);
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
		itemList = new Vector();
		for (int i = 0; i < inventory.items.size(); i++) {
			if (inventory.items.elementAt(i) instanceof Equipment) {
				Equipment item = (Equipment) inventory.items.elementAt(i);
				if (item.info.slot == equipSlot && item.info.heroType == player.type) {
					itemList.addElement(item);
				}
			}
		}
		if (itemList.size() > 0) {
			inPanel = true;
			// Reset the cursor before building the tooltip, since showReplacementTooltip reads
			// itemList at listCursor.
			listCursor = 0;
			noticeChoice = 0;
			showReplacementTooltip();
		} else {
			inPanel = false;
			queueMessage("\u65e0\u53ef\u66f4\u6362\u88c5\u5907", 0, (byte) 1);
		}
	}

	/**
	 * 更新对话框
	 * <p>对话框结束后清理相关资源，返回游戏并通知监听器。</p>
	 */
	void updateDialog() {
		if (dialogBox != null) {
			// When the dialog text has ended, the partner's invulnerability is lifted, play
			// resumes and the script continues. Unlike the other waits, this resumes the listener
			// in any actionMode.
			dialogBox.update();
			if (dialogBox.finished) {
				dialogBox = null;
				speakerHead = null;
				InputUtil.clearAll();
				if (talkTarget != null) {
					if (talkTarget.invulnerable) {
						talkTarget.invulnerable = false;
					}
				}

				talkTarget = null;
				state = 30;
				if (listener != null) {
					listener.onEvent();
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
			// Timed messages ignore keys and close on their own in updateState.
			if (messageTime > 0L) {
				return;
			}
			if (InputUtil.hasPressed()) {
				// A press closes the message only once messageFrameWidth has reached 230. Earlier presses
				// are left unconsumed.
				if (messageFrameWidth == 230) {

					InputUtil.clearAll();
					activeTextBox = null;
					if (dialogQueue.isEmpty()) {
						state = prevState;
						if (listener != null) {
							if (actionMode == 2) {
								listener.onEvent();
							}
						}
					} else {
						// The next queued box takes over together with its own type, so a frame
						// message and a full-screen message can follow each other.
						activeTextBox = (TextBox) dialogQueue.firstElement();
						dialogQueue.removeElementAt(0);

						messageType = ((Byte) dialogQueueTypes.firstElement()).byteValue();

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
	public void updateChoiceMenu() {
		if (choiceMenu != null) {
			choiceMenu.update();
		}
		// Both confirm and cancel end the box the same way. Only choiceResult differs: the
		// selection, or -1 on cancel when choiceCancelable allows it.
		boolean closed = false;
		if (InputUtil.isFire(true) || InputUtil.consume(9, true)) {
			// choiceMenu must exist here, as showChoiceMenu guarantees, because getSelected is
			// called on it.
			choiceResult = choiceMenu.getSelected();
			closed = true;
		} else if (choiceCancelable && InputUtil.consume(10, true)) {
			choiceResult = -1;
			closed = true;
		}
		if (closed) {
			choiceTitle = null;
			choiceMenu = null;
			state = 30;
			if (listener != null) {
				if (actionMode == 2) {
					listener.onEvent();
				}
			}
		}
	}

	/**
	 * 按返回键时释放所有资源并重新加载菜单资源
	 */
	private void handleGameOverInput() {
		// The game over screen leaves only on key 10, back to the title.
		if (InputUtil.consume(10, true)) {
			releaseAllResources();
			loadMenuImages();
		}
	}

	/**
	 * 设置字体后绘制当前界面，并输出可用内存。
	 */
	protected void paint(Graphics g) {

		// Draws with the shared small font and then prints the free heap to the console on every
		// frame.
		g.setFont(font);

		drawCurrentScreen(g);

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

		// Draws the screen for the current state after restoring the full clip. States 30 to 100
		// share the scene painting and add their overlay. Whenever the player has 2 HP or less, a
		// flashing border is drawn over it all.
		InputUtil.applyClip(g);
		switch (state) {
			case 0:
				g.setColor(16777215);
				g.fillRect(0, 0, 240, 320);
				if (splashImage != null) {
					g.drawImage(splashImage, (240 - splashImage.getWidth()) / 2, (320 - splashImage.getHeight()) / 2, 20);
				}
				break;
			case 1:
			case 2: {
				// Help and about screens opened from the title keep the title picture behind the
				// frame.
				if (prevState == 10) {
					characterSpriteB.paintPart(g, spriteAnchor, 114, 160);
				}
				paintFrame(g, 0, 0, 240, 320);

				// The back label sits bottom right on devices where InputUtil.isSupported holds
				// and bottom left, mirrored, elsewhere. It jitters by 0 to 2 px every four frames.
				if (InputUtil.isSupported()) {
					GraphicsUtil.drawRotatedRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(),
							0, 240 - backImage.getWidth() - 8 - GraphicsUtil.frameCount / 4 % 3, 320 - backImage.getHeight() - 8);
				} else {
					GraphicsUtil.drawRotatedRegion(g, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(),
							2, 8 + GraphicsUtil.frameCount / 4 % 3, 320 - backImage.getHeight() - 8);
				}

				infoTextBox.paint(g, 20, 20);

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
				drawMainMenu(g);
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
				paintChoiceDialog(g, choiceTitle, choiceMenu);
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
				if (state == 80) {
					paintPanel(g);
				} else if (state == 81) {
					paintSystemMenu(g);
				} else if (state == 51) {
					paintShopPanel(g);
				} else if (state == 50) {
					paintDialog(g);
				} else if (state == 70) {
					paintMessage(g);
				}
				// The alarm frame index cycles 0 to 3, changing every two ticks.
				if (player.hp <= 2) {
					paintBorderTiles(g, alarmImage, 0, 0, 240, 320, GraphicsUtil.tickCount % 8 / 2);
				}
				break;
			case 102:
				drawPausedScreen(g);
				break;
			case 126:
				paintGameOver(g);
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
	private void drawPausedScreen(Graphics g) {
			// Pause screen: prompt centred at y = 128 and one label in the corner that matches the
			// device's soft-key side.
			String prompt = "\u8fd4\u56de\u6e38\u620f\uff1f";

			InputUtil.fillClip(g, 0);

			g.setColor(16777215);

			int bottomLineY = 320 - fontHeight;
			g.drawString(prompt, (240 - font.stringWidth(prompt)) >> 1, 128, GraphicsUtil.anchorTopLeft);

			if (InputUtil.isSupported()) {
				GraphicsUtil.drawString(g, "\u8fd4\u56de", 240 - font.stringWidth("\u8fd4\u56de") - 5, bottomLineY - 5, 0, 16777215);
			} else {
				GraphicsUtil.drawString(g, "\u8fd4\u56de", 5, bottomLineY - 5, 0, 16777215);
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

		String prompt = "\u5f00\u542f\u97f3\u4e50\uff1f";

		InputUtil.fillClip(g, 0);

		g.setColor(16777215);

		g.drawString(prompt, (240 - font.stringWidth(prompt)) >> 1, 128, GraphicsUtil.anchorTopLeft);

		// The two answer labels swap corners by device layout, so each stands over the key that
		// handleInput reads for it.
		if (InputUtil.isSupported()) {
			g.drawString("\u662f", 5, 320 - font.getHeight() - 5, GraphicsUtil.anchorTopLeft);
			g.drawString("\u5426", 240 - font.stringWidth("\u5426") - 5, 320 - font.getHeight() - 5, GraphicsUtil.anchorTopLeft);
		} else {
			g.drawString("\u662f", 240 - font.stringWidth("\u5426") - 5, 320 - font.getHeight() - 5, GraphicsUtil.anchorTopLeft);
			g.drawString("\u5426", 5, 320 - font.getHeight() - 5, GraphicsUtil.anchorTopLeft);
		}
	}

	/**
	 * 绘制角色预览界面
	 * <p>显示选中角色的动画预览，就绪后再绘制角色本体、箭头等元素。</p>
	 *
	 * @param g 绘制图形对象
	 */
	private void drawMainMenu(Graphics g) {
		g.setClip(0, 0, 240, 320);

		InputUtil.fillClip(g, 0);

		// The title animation plays behind the menu, and the options appear only once
		// mainMenuReady is set.
		if (startAnimPhase == 0) {
			characterSpriteA.paintPart(g, spriteAnchor, 114, 160);
		} else {
			characterSpriteB.paintPart(g, spriteAnchor, 114, 160);
		}

		if (mainMenuReady) {

			int spriteBodyW = optionImage.getWidth();
			// optionImage stacks six option labels and optionBgImage stacks three frames; the
			// selected option picks the label row.
			int spriteBodyH = optionImage.getHeight() / 6;
			int spriteArmW = optionBgImage.getWidth();
			int spriteArmH = optionBgImage.getHeight() / 3;
			int spriteShadowW = optionFrameImage.getWidth();
			int spriteShadowH = optionFrameImage.getHeight();
			int bodyX = (240 - spriteBodyW) >> 1;
			int bodyY = 320 - spriteBodyH - 25;

			int arrowX1 = bodyX - arrowImages[1].getWidth() - 10;
			int arrowX2 = bodyX + spriteBodyW + 10;
			// 每 4 帧切换一次手臂帧，在两端反向
			if (GraphicsUtil.frameCount % 4 == 0) {
				if (optionBgFrame == 0 || optionBgFrame == 2) {
					optionBgReverse = !optionBgReverse;
				}

				if (optionBgReverse) {
					optionBgFrame--;
				} else {
					optionBgFrame++;
				}
			}

			GraphicsUtil.drawRotatedRegion(g, optionBgImage, 0, optionBgFrame
					* spriteArmH, spriteArmW, spriteArmH, 0, (240 - spriteArmW) >> 1, bodyY - ((spriteArmH - spriteBodyH) >> 1));

			GraphicsUtil.drawRotatedRegion(g, optionImage, 0, mainMenuOption
					* spriteBodyH, spriteBodyW, spriteBodyH, 0, (240 - spriteBodyW) >> 1, bodyY);

			GraphicsUtil.drawRotatedRegion(g, optionFrameImage, 0, 0, spriteShadowW, spriteShadowH, 0, 120 - spriteShadowW, bodyY - ((spriteShadowH - spriteBodyH) >> 1));

			GraphicsUtil.drawRotatedRegion(g, optionFrameImage, 0, 0, spriteShadowW, spriteShadowH, 2, 120, bodyY - ((spriteShadowH - spriteBodyH) >> 1));

			GraphicsUtil.drawRotatedRegion(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(),
					0, arrowX1 + 1, bodyY + ((spriteBodyH - arrowImages[1].getHeight()) >> 1) + 1);

			GraphicsUtil.drawRotatedRegion(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(),
					2, arrowX2 - 1, bodyY + ((spriteBodyH - arrowImages[1].getHeight()) >> 1) + 1);

		}
	}

	/**
	 * 绘制存档槽界面
	 * <p>显示两个存档槽，包含槽位名称、角色图和角色名，选中的槽位闪烁显示。</p>
	 *
	 * @param g 绘制图形对象
	 */
	void drawSaveSlots(Graphics g) {
		int topMargin = 20;
		int boxX = 10;
		int slotGap = 10;
		// Two slots fill the screen: (320 - 40 - 10) / 2 = 135 px each, at y = 20 and y = 165.
		int slotHeight = (320 - (topMargin << 1) - slotGap) >> 1;

		for (int s = 0; s < 2; s++) {
			int slotY = topMargin + s * (slotHeight + slotGap);
			paintFrame(g, boxX, slotY, 240 - (boxX << 1), slotHeight);

			g.setClip(boxX, slotY, 240 - (boxX << 1), slotHeight);

			GraphicsUtil.drawString(g, saveSlotLabels[s], (240 - font.stringWidth(saveSlotLabels[s])) >> 1, slotY + 4, 16776960, -1);

			// A used slot shows its hero's portrait and map caption. The selected slot's text
			// blinks between two colours every five frames.
			if (slotHeroTypes[s] != -1) {
				g.drawImage(slotHeadImages[s], boxX + 5, slotY + 8 + font.getHeight() + ((slotHeight - slotHeadImages[s].getHeight() - 8 - font.getHeight()) >> 1), 0);
				GraphicsUtil.drawString(g, slotCaptions[s], boxX + 5 + slotHeadImages[s].getWidth() + ((240 - (boxX << 1) - 5 - slotHeadImages[s].getWidth() - font.stringWidth(slotCaptions[s])) >> 1),
						slotY + 8 + font.getHeight() + ((slotHeight - 8 - (font.getHeight() << 1)) >> 1), selectedSlot == s ? ((GraphicsUtil.frameCount % 10) > 5 ? 16711680 : 65280) : -1,
						selectedSlot == s ? 16777215 : 0);
			} else {
				GraphicsUtil.drawString(g, "\u6682\u65e0\u5b58\u6863", (240 - font.stringWidth("\u6682\u65e0\u5b58\u6863")) >> 1, slotY + 8 + font.getHeight() + ((slotHeight - 8 - (font.getHeight() << 1)) >> 1),
						selectedSlot == s ? ((GraphicsUtil.frameCount % 10) > 5 ? 16711680 : 65280) : -1, selectedSlot == s ? 16777215 : 0);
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

		int imageX = 0;
		int imageY = 0;
		if (!activeTextBox.finished) {
			g.drawImage(introImage, imageX, imageY, 0);
		} else {
			if (nextIntroImage != null) {
				g.drawImage(nextIntroImage, imageX, imageY, 0);
			}
			// Once the text is finished, the picture is redrawn cell by cell with gridOffset
			// trimmed from both sides of each 16 px cell, so it thins out and the next picture
			// shows between the strips.
			for (int i = 0; i < gridCount; i++) {
				// The picture is split into 16-pixel cells, gridColumns to a row. Each cell shows
				// only its middle 16 - 2 * gridOffset columns: with gridOffset 3, a 10-pixel strip
				// starting 3 in.
				drawClippedImage(g, introImage, imageX + (i % gridColumns) * 16 + gridOffset, imageY + (i / gridColumns) * 16,
						(i % gridColumns) * 16 + gridOffset, (i / gridColumns) * 16,
						16 - gridOffset * 2, 16);
			}
		}

		// elapsedMillis is updated here, during painting, and the intro's update and input read it
		// for their 500 ms delay.
		elapsedMillis = System.currentTimeMillis() - startTime;

		if (activeTextBox != null && elapsedMillis > 500L) {
			activeTextBox.paint(g, 10, imageY + introImage.getHeight() + 10);

			int skipWidth = font.stringWidth("\u8df3\u8fc7");
			int labelHeight = font.getHeight();

			g.setClip(0, 320 - labelHeight - 5, 240, labelHeight);
			GraphicsUtil.drawString(g, "\u8df3\u8fc7", 240 - skipWidth - 5, 320 - labelHeight - 5, -1, 0);

			if (activeTextBox.playing) {
				GraphicsUtil.drawString(g, "\u6682\u505c", 5, 320 - labelHeight - 5, -1, 0);
			} else {
				GraphicsUtil.drawString(g, "\u7ee7\u7eed", 5, 320 - labelHeight - 5, -1, 0);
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

		// End picture with text typed over it. Its labels sit 3 px from the edges instead of 5.
		g.drawImage(background, 0, 0, 0);

		elapsedMillis = System.currentTimeMillis() - startTime;

		if (activeTextBox != null && elapsedMillis > 500L) {
			activeTextBox.paint(g, 10, 25);

			int skipWidth = font.stringWidth("\u8df3\u8fc7");
			int labelHeight = font.getHeight();
			g.setClip(3, 320 - labelHeight - 3, 240, labelHeight);
			GraphicsUtil.drawString(g, "\u8df3\u8fc7", 240 - skipWidth - 3, 320 - labelHeight - 3, -1, 0);
			if (activeTextBox.playing) {
				GraphicsUtil.drawString(g, "\u6682\u505c", 3, 320 - labelHeight - 3, -1, 0);
			} else {
				GraphicsUtil.drawString(g, "\u7ee7\u7eed", 3, 320 - labelHeight - 3, -1, 0);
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
		// The music screen opened from the menus uses the same layout as the first-run music
		// prompt.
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

		String loadingText = "\u8f7d\u5165\u4e2d";
		// Dots follow loadingTicks % 10: 0–2 none, 3–5 one, 6–8 two, 9 three.
		if (loadingTicks % 10 > 2) {
			loadingText = new StringBuffer().append(loadingText).append(".").toString();
		}
		if (loadingTicks % 10 > 5) {
			loadingText = new StringBuffer().append(loadingText).append(".").toString();
		}
		if (loadingTicks % 10 > 8) {
			loadingText = new StringBuffer().append(loadingText).append(".").toString();
		}

		g.drawString(loadingText, (240 - font.stringWidth("\u8f7d\u5165\u4e2d") - 10) >> 1,
				210, 0);

		g.setColor(3359317);
		// Dark track with the lighter fill drawn over it.
		g.fillRect(1, 237, 238, 5);

		g.setColor(7176089);
		// The bar is full at loadingTicks 20. Multiplying before dividing keeps small values: loadingTicks 5
		// gives 238 * 5 / 20 = 59 pixels.
		g.fillRect(1, 237, 238 * loadingTicks / 20, 5);
	}

	/**
	 * Draws a frame of play in layers: map back, sorted objects, map front, effect sprites,
	 * notices, then one of banner, boss bar or caption at the top right, then the top and bottom
	 * bars and the letterbox bands. Nothing is drawn until a map is open.
	 */
	void paintScene(Graphics g) {
		if (map == null) {
			return;
		}

		map.paintBack(g, 0, 0);
		paintObjects(g);
		map.paintFront(g, 0, 0);

		for (int i = 0; i < effectSprites.size(); i++) {
			((Sprite) effectSprites.elementAt(i)).paint(g, viewX, viewY, 0, 0);
		}

		paintNotices(g);
		InputUtil.applyClip(g);

		if (bannerMode > 0) {
			paintBanner(g);
		} else if (bossBarShown) {
			paintBossBar(g);
		} else {
			GraphicsUtil.drawString(g, mapCaption, 240 + captionStart, 0, 0, 16777215);
		}

		if (!hudHidden) {
			paintTopBar(g, 5);
		}

		// The message screen hides the bottom bar. Otherwise it slides down 4 px per frame up to
		// 40 px when hidden and back up 2 px per frame.
		if (state != 70) {
			// The bottom bar slides down while bottomBarHidden is set and back up otherwise.
			if (bottomBarHidden) {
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
			paintBottomBar(g, 320 - menuBackground.getHeight() - 2 + slideOffset);
		}

		if (letterboxOn) {
			g.setColor(0);
			g.setClip(0, 0, 240, letterboxHeight);
			g.fillRect(0, 0, 240, letterboxHeight);
			g.setClip(0, 320 - letterboxHeight, 240, letterboxHeight);
			g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
		}
	}

	private void paintBanner(Graphics g) {
		g.setClip(90, 10, bannerWidth, bannerHeight);
		// The frame is bannerHalfWidth * 2 wide and centred on x = 163.
		paintFrame(g, 163 - bannerHalfWidth, 10, bannerHalfWidth << 1, bannerHeight);
		g.setClip(94, 10, 138, bannerHeight);
		// The text scrolls in from the right by bannerScroll, clipped 4 px inside the frame.
		// Vertical centring: bannerHeight 20 with a 12 px font gives y = 14.
		GraphicsUtil.drawString(g, currentMessage, 236 - bannerScroll, 10 + (bannerHeight - font.getHeight() >> 1), -1, 0);
	}

	/**
	 * Draws the boss name at the right edge and a 57 by 9 bar below it: a dark fill, a yellow fill
	 * scaled to bossHp, lighter lines on that fill and a border.
	 */
	private void paintBossBar(Graphics g) {
		GraphicsUtil.drawString(g, bossName, 240 - font.stringWidth(bossName), 1, 0, 16777215);

		g.setClip(barX, barY, 57, 9);
		g.setColor(4013368);
		g.fillRect(barX + 1, barY + 1, 55, 7);
		g.setColor(16776960);
		// Fill width scales bossHp to the 55 px interior, so bossMaxHp must not be zero.
		// Progress 30 of 60 gives 27 px.
		g.fillRect(barX + 1, barY + 1, bossHp * 55 / bossMaxHp, 7);
		g.setColor(15976556);
		g.drawLine(barX + 1, barY + 1, barX + bossHp * 55 / bossMaxHp, barY + 1);
		g.drawLine(barX + 1, barY + 8 - 1, barX + bossHp * 55 / bossMaxHp, barY + 8 - 1);
		g.setColor(15960172);
		g.drawLine(barX + 1, barY, barX + 56 - 1, barY);
		g.drawLine(barX + 1, barY + 8, barX + 56 - 1, barY + 8);
		g.drawLine(barX, barY + 1, barX, barY + 8 - 1);
		g.drawLine(barX + 56, barY + 1, barX + 56, barY + 8 - 1);
	}

	private void paintNotices(Graphics g) {
		// Up to three icons, stopping at the first slot whose noticeSlots[1] entry is not positive.
		// noticeSlots[0] holds each icon's x, and icons stack upward from the bottom bar.
		for (int i = 0; i < 3 && noticeSlots[1][i] > 0; i++) {
			noticeBoxes[i].paint(g, noticeSlots[0][i], 320 - (i + 1) * font.getHeight() - menuBackground.getHeight() - 14);
		}
	}

	/**
	 * Paints visible objects in three passes: kinds 11 and 3 flat under everything, then the
	 * others sorted by bottom edge, then kind 7 above all, so projectiles are never covered.
	 */
	private void paintObjects(Graphics g) {
		int count = visibleObjects.size();

		for (int i = 0; i < count; i++) {
			GameObject obj = (GameObject) visibleObjects.elementAt(i);

			// Ground objects, kinds 11 and 3, go first so that everything else covers them.
			if (obj != null && (obj.kind == 11 || obj.kind == 3)) {
				obj.paint(g, viewX, viewY, 0, 0);
			}
		}

		// This pass reorders visibleObjects in place, so the sorted order carries over to the next
		// frame. count is read once, so the list must not grow or shrink while painting.
		for (int i = 0; i < count; i++) {
			GameObject obj = (GameObject) visibleObjects.elementAt(i);

			if (obj != null) {
				// Selection sort by bottom edge so that lower objects are drawn over higher ones.
				int baseline = obj.posY + obj.height;
				int nextIndex = i;

				if (i < count - 1) {
					for (int j = i + 1; j < count; j++) {
						GameObject rival = (GameObject) visibleObjects.elementAt(j);

						if (rival != null) {
							int rivalLine = rival.posY + rival.height;

							if (rivalLine < baseline) {
								baseline = rivalLine;
								nextIndex = j;
							}
						}
					}

					Object swap = visibleObjects.elementAt(nextIndex);
					visibleObjects.setElementAt(swap, i);
					visibleObjects.setElementAt(obj, nextIndex);
				}

				obj = (GameObject) visibleObjects.elementAt(i);

				// Kinds 3, 11 and 7 are skipped here because the first and last passes draw them.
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
						// here. The enemyMarks pass below draws the riders it finds.
						if (player.actionId != 12 && player.actionId != 13) {
							obj.paint(g, viewX, viewY, 0, 0);
						} else if (!obj.marked) {
							obj.paint(g, viewX, viewY, 0, 0);
						}

						continue;
				}
			}
		}

		if (player.actionId == 12 || player.actionId == 13) {
			for (int i = 0; i < player.enemyMarks.size(); i++) {
				int[] slot = (int[]) player.enemyMarks.elementAt(i);
				// Each enemyMarks entry holds a position in [0] and [1] and an entity id in [2].
				// Direction 0 paints the rider under the animation, any other direction paints it
				// over.
				GameObject rider = findEntity(slot[2]);

				if (rider != null) {
					if (rider.direction == 0) {
						rider.paint(g, viewX, viewY, 0, 0);
						player.animation.paintAnim(g, player.animIndex, player.frameIndex, slot[0] - viewX, slot[1] - viewY);
					} else {
						player.animation.paintAnim(g, player.animIndex, player.frameIndex, slot[0] - viewX, slot[1] - viewY);
						rider.paint(g, viewX, viewY, 0, 0);
					}
				}
			}
		}

		for (int i = 0; i < count; i++) {
			GameObject obj = (GameObject) visibleObjects.elementAt(i);

			if (obj != null && obj.kind == 7) {
				obj.paint(g, viewX, viewY, 0, 0);
			}
		}
	}

	/**
	 * Draws the srcW by srcH piece of img found at (srcX, srcY) onto (x, y) by clipping to the
	 * target and moving the whole image. The clip is left set to that rectangle afterwards.
	 */
	public static void drawClippedImage(Graphics g, Image img, int x, int y, int srcX, int srcY, int srcW, int srcH) {
		g.setClip(x, y, srcW, srcH);
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a non-negative number from a strip of ten digit columns, choosing row row of rows,
	 * aligned left (0), right (1) or centred (2) on x. It returns the width used. For 305: digits
	 * is 3, the leading digit is 3, and the divisor falls from 100 to 10 and 1, giving 305 / 10 %
	 * 10 = 0 and then 5.
	 */
	int drawNumber(Graphics g, Image img, long value, int x, int y, int rows, int row, int maxDigits, int align) {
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

		// Numbers longer than maxDigits show frame 3 of the five-frame strip numberImages[2] in place
		// of any digits.
		if (digits > maxDigits) {
			for (int i = 0; i < maxDigits; i++) {
				drawImageStrip(g, numberImages[2], x, y, 5, 3, align);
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

					drawClippedImage(g, img, startX, y, (int) (value / params[1] % 10L * charWidth), row * charHeight, charWidth, charHeight);
				}
			}
		}

		return digits * charWidth;
	}

	/**
	 * Draws frame index of a horizontal strip of frames equal parts, aligned left (0), right (1)
	 * or centred (2) on x, and returns the frame width.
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

	/**
	 * Draws the hero head and HP meter in the top-left 100 px box. While flashTicks is positive,
	 * the last gain rises above it: flashTicks 3 draws it at y 21, 2 at 16, 1 at 11.
	 */
	public void paintTopBar(Graphics g, int top) {
		g.setClip(0, 0, 100, 100);
		g.drawImage(player.headBackground, 5, top, 0);
		g.drawImage(player.headIcon, 10, top, 0);
		paintMeter(g, 40, 16);

		if (player.flashTicks > 0) {
			int digitWidth = numberSheet.getWidth() / 11;
			int numberX = 5;
			String maxLabel = new StringBuffer().append("/").append(player.lastGain).toString();
			int textTop = 21 - (3 - player.flashTicks) * 5;
			GraphicsUtil.drawImageText(g, numberSheet, maxLabel, numberX, textTop, digitWidth, 0);
		}
	}

	/**
	 * Draws four skill slots centred at the bottom, 2 px apart, with the learned skills' icons and
	 * key numbers. startX is (240 - 4 * h - 6) / 2; with 30 px pips that is 57, with slots every
	 * 32 px.
	 */
	public void paintBottomBar(Graphics g, int top) {
		int spacing = 2 + pipImage.getHeight();
		int startX = 240 - (pipImage.getHeight() << 2) - 6 >> 1;

		for (int i = 0; i < 4; i++) {
			drawClippedImage(g, pipImage, startX + i * spacing, top - 5, 0, 0, pipImage.getWidth(), pipImage.getHeight());
		}

		int iconLead = startX + 5;

		for (int i = 0; i < player.learnedSkills.size(); i++) {
			drawClippedImage(g, player.skillIcons, iconLead + i * spacing, top, (4 * player.type + i) * player.iconWidth, 0, player.iconWidth, player.iconHeight);
		}

		// While a skill cools down, the part of its icon still to recover (from the top) shows
		// faded: the pip again, then the icon pixels useSkill tinted.
		for (int i = 0; i < player.learnedSkills.size(); i++) {
			if (player.skillCooldown[i] < player.skillCooldownMax[i]) {
				// Cooldown 6 of 12 on a 24 px icon gives 24 - 12 = 12 rows faded from the top.
				int rows = player.iconHeight - player.iconHeight * player.skillCooldown[i] / player.skillCooldownMax[i];
				g.setClip(iconLead + i * spacing, top, player.iconWidth, rows);
				g.drawImage(pipImage, startX + i * spacing, top - 5, Graphics.TOP | Graphics.LEFT);
				// A new image is made from the tinted pixels for each cooling icon on each frame.
				g.drawImage(Image.createRGBImage(player.iconPixels[i], player.iconWidth, player.iconHeight, true), iconLead + i * spacing, top, Graphics.TOP | Graphics.LEFT);
			}
		}

		for (int i = 0; i < 4; i++) {
			drawImageStrip(g, skillKeyImage, iconLead + i * spacing, top, 6, i, 0);
		}
	}

	/**
	 * Tiles menuBackground over the rectangle, rounding the tile count up and clipping the extra,
	 * then draws the corner piece four times with mirroring, 5 px outside each corner. A 230 px
	 * width with 32 px tiles needs 8 columns.
	 */
	public void paintFrame(Graphics g, int x, int y, int width, int height) {
		int imgWidth = menuBackground.getWidth();
		int imgHeight = menuBackground.getHeight();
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

	/**
	 * Frames the screen with piece col of a four-piece strip: rotated pieces along the top and
	 * bottom and plain or mirrored ones down the sides, plus one extra at the end of each run. The
	 * bottom and right edges use the fixed 320 and 240 px screen size.
	 */
	public void paintBorderTiles(Graphics g, Image img, int x, int y, int width, int height, int col) {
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
		GraphicsUtil.drawRotatedRegion(g, img, tilePatchWidth * col, 0, tilePatchWidth, tilePatchHeight, 2, 240 - tilePatchWidth, y + tilePatchWidth + rows * tilePatchHeight);
	}

	/**
	 * Draws the HP meter as two rows of five cells, in two colours chosen by the tens of hp.
	 */
	void paintMeter(Graphics g, int x, int y) {
		int cellWidth = hpMeterImage.getWidth() / 5;
		int cellHeight = hpMeterImage.getHeight();

		// Two rows of five cells; hp / 10 picks the cell colour, hp % 10 the count of filled cells.
		for (int i = 0; i < 5; i++) {
			// Example: hp 27 uses frame 1 for filled and frame 2 for empty cells. The top row
			// is fully filled and the bottom row fills its first two. Frame indices stay within 0
			// to 4 only for hp 0 to 40.
			int frameIndex = (player.hp % 10 > i) ? (3 - player.hp / 10) : (4 - player.hp / 10);
			drawClippedImage(g, hpMeterImage, x + i * (cellWidth + 2), y, frameIndex * cellWidth, 0, cellWidth, cellHeight);
		}

		for (int i = 0; i < 5; i++) {
			int frameIndex = (player.hp % 10 > i + 5) ? (3 - player.hp / 10) : (4 - player.hp / 10);
			drawClippedImage(g, hpMeterImage, x + i * (cellWidth + 2), y + 2 + cellHeight, frameIndex * cellWidth, 0, cellWidth, cellHeight);
		}
	}

	/**
	 * Draws the item menu panel. The replacement list shows at most four items; past the fourth
	 * the window scrolls so that the cursor stays on the fourth cell: cursor 5 shows items 2 to 5.
	 * Otherwise the page for menuOption is drawn with its own title and tooltip heights.
	 */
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
					Equipment item = (Equipment) itemList.elementAt(i);
					g.setClip(panelX + 23 + i * 33, panelY + 45, 32, 32);
					g.drawImage(itemImages[item.info.imageIndex], panelX + 23 + i * 33, panelY + 45, 0);
				}
			} else {
				for (int i = 0; i < 4; i++) {
					Equipment item = (Equipment) itemList.elementAt(listCursor < 4 ? i : listCursor - 3 + i);
					g.setClip(panelX + 23 + i * 33, panelY + 45, 32, 32);
					g.drawImage(itemImages[item.info.imageIndex], panelX + 23 + i * 33, panelY + 45, 0);
				}
			}

			if (listCursor < 4) {
				panelRenderer.paintAction(g, 17 + GraphicsUtil.tickCount % 3, panelX + 39 + listCursor * 33, panelY + 63);
			} else {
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
				// noticeChoice, the notice choice, picks one of the two notice frames.
				panelRenderer.paintAction(g, noticeChoice == 0 ? 5 : 6, 120, 160);
			}
		} else {
			switch (menuOption) {
				case 0:
					titleY = 124;
					tipY = 146;
					panelRenderer.paintAction(g, menuOption, 120, 160);

					for (int i = 0; i < 2; i++) {
						if (player.equips[i] != null) {
							g.setClip(panelX + 33 + i * 78, panelY + 94, 32, 32);
							g.drawImage(itemImages[player.equips[i].info.imageIndex], panelX + 33 + i * 78, panelY + 94, 0);
						}
					}

					// Type 2 heroes are drawn 16 px lower in the panel than the other types.
					player.animation.paintAnim(g, 1, GraphicsUtil.tickCount, panelX + 38, panelY + (player.type == 2 ? 90 : 74));

					if (cursorShown) {
						panelRenderer.paintAction(g, 17 + GraphicsUtil.tickCount % 3, panelX + 49 + equipSlot * 78, panelY + 112);
					}

					paintMeter(g, panelX + 108, panelY + 41);
					drawNumber(g, numberImages[0], player.meleeDamage, panelX + 125, panelY + 60, 1, 0, 4, 2);
					drawNumber(g, numberImages[0], player.defense, panelX + 125, panelY + 76, 1, 0, 4, 2);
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
						panelRenderer.paintAction(g, 20 + GraphicsUtil.tickCount % 3, panelX + 39 + skillCursor * (player.skillIcons.getHeight() + 7), panelY + 89);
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

	/**
	 * Each entry of the five has its own highlighted frame in the menu model, 12 to 16, and only
	 * the focused one is drawn.
	 */
	void paintSystemMenu(Graphics g) {
		paintFrame(g, panelX + 5, panelY + 5, boxWidth - 10, panelH - 10);

		for (int i = 0; i < 5; i++) {
			if (i == focusIndex) {
				panelRenderer.paintAction(g, i + 12, 120, 160);
			}
		}
	}

	void paintShopPanel(Graphics g) {
		paintFrame(g, panelX + 5, panelY + 5, boxWidth - 10, panelH - 10);
		panelRenderer.paintAction(g, 7, 120, 160);
		// The cursor grid is four columns wide. Indices 0 to 3 use the top row and all later ones
		// the lower row, matching paintItemGrid.
		panelRenderer.paintAction(g, 17 + GraphicsUtil.tickCount % 3, panelX + 39 + listCursor % 4 * 33, listCursor > 3 ? (panelY + 93) : (panelY + 63));
		drawNumber(g, numberImages[0], inventory.crystals, panelX + 51, panelY + 22, 1, 0, 8, 0);

		if (!sellMode) {
			if (panelTitle != null) {
				g.setColor(16776960);
				g.setClip(panelX + 5, panelY + 102, boxWidth, font.getHeight());
				g.drawString(panelTitle, panelX + 5, panelY + 102, 0);
				// panelTitle is set only when the list was not empty, so the item at the cursor
				// exists here. A locked item shows a label in place of its price.
				Equipment item = (Equipment) shopItems.elementAt(listCursor);

				if (item.info.requiredLevel <= level || sellMode) {
					int price = item.info.price;
					goldAnimation.paintAnim(g, 0, GraphicsUtil.tickCount, panelX + 118, panelY + 110);
					drawNumber(g, numberImages[0], price, panelX + 130, panelY + 112, 1, 0, 8, 0);
				} else {
					g.setColor(16711680);
					g.drawString("\u672a\u5f00\u542f", panelX + 110, panelY + 102, 0);
				}
			}

			if (tooltip != null) {
				tooltip.paint(g, panelX + 10, panelY + 128);
			}

			paintItemGrid(g, shopItems);

			if (hasNotice) {
				panelRenderer.paintAction(g, noticeChoice == 0 ? 8 : 9, 120, 160);
			}
		} else {
			if (panelTitle != null) {
				g.setColor(16776960);
				g.setClip(panelX + 5, panelY + 102, boxWidth, font.getHeight());
				g.drawString(panelTitle, panelX + 5, panelY + 102, 0);
				Equipment item = (Equipment) inventory.items.elementAt(listCursor);
				// Detail mode shows half the price, what selling pays.
				int price = item.info.price >> 1;
				goldAnimation.paintAnim(g, 0, GraphicsUtil.tickCount, panelX + 118, panelY + 110);
				drawNumber(g, numberImages[0], price, panelX + 130, panelY + 112, 1, 0, 8, 0);
			}

			if (tooltip != null) {
				tooltip.paint(g, panelX + 10, panelY + 128);
			}

			paintItemGrid(g, inventory.items);

			if (hasNotice) {
				panelRenderer.paintAction(g, noticeChoice == 0 ? 10 : 11, 120, 160);
			}
		}
	}

	/**
	 * Draws item icons in a four-wide grid on two rows. An item above the player's level shows
	 * icon 0 instead of its own. With cursor 9, rows 1 and 2 (items 4 to 11) show, row 2 on the
	 * lower line.
	 */
	void paintItemGrid(Graphics g, Vector list) {
		// Shows two rows of four; past the first eight, the rows around the cursor are shown.
		for (int idx = 0; idx < list.size(); idx++) {
			Equipment item = (Equipment) list.elementAt(idx);
			byte portrait = item.info.requiredLevel <= level ? item.info.imageIndex : 0;

			if (idx < 8 && listCursor < 8) {
				GraphicsUtil.drawRotatedRegion(g, itemImages[portrait], 0, 0, 32, 32, 0, panelX + 23 + idx % 4 * 33, idx > 3 ? (panelY + 76) : (panelY + 44));
			} else if (idx / 4 == listCursor / 4 || idx / 4 == listCursor / 4 - 1) {
				GraphicsUtil.drawRotatedRegion(g, itemImages[portrait], 0, 0, 32, 32, 0, panelX + 23 + idx % 4 * 33, idx / 4 == listCursor / 4 ? (panelY + 76) : (panelY + 44));
			}
		}
	}

	private int cameraOffsetX;

	private int cameraOffsetY;

	public boolean refreshOnSpawn;

	void paintDialog(Graphics graphics) {
		if (dialogBox != null) {
			// The tab height is rounded up to an even number so that tabHeight / 2 splits it exactly. With
			// fontHeight 13: 13 + 4 = 17, rounded to 18, half 9.
			int tabHeight = fontHeight + 4;
			if ((tabHeight & 1) != 0)
				tabHeight++;
			int dialogHeight = dialogBox.getHeight() + 8 + tabHeight / 2;
			// dialogTop is the top edge of the dialog, dialogHeight above the bottom of the screen. When
			// letterboxOn is set, the dialog is lifted further by letterboxHeight.
			int dialogTop = letterboxOn ? 320 - dialogHeight - letterboxHeight : 320 - dialogHeight;
			paintFrame(graphics, 5, dialogTop + 5, 230, dialogHeight - 10);
			// A speaker with no known portrait leaves speakerHead null, and the dialog is then drawn
			// without one.
			if (speakerHead != null) {
				int portraitX = 240 - speakerHead.getWidth() - 5;
				drawClippedImage(graphics, speakerHead, portraitX, dialogTop - speakerHead.getHeight() + 5, 0, 0, speakerHead.getWidth(), speakerHead.getHeight());
			}
			InputUtil.applyClip(graphics);
			graphics.setColor(269643);
			int titleWidth = font.stringWidth(dialogTitle) + 2;
			graphics.fillRect(5, dialogTop - tabHeight / 2 + 1, titleWidth, tabHeight - 1);
			// The arc runs from -90 to +90 degrees, which is the right half of a circle. Its
			// centre is at 5 + titleWidth, the right edge of the rectangle, so together they form a title
			// tab with a rounded end.
			graphics.fillArc(titleWidth - tabHeight / 2 + 5, dialogTop - tabHeight / 2, tabHeight, tabHeight, -90, 180);
			GraphicsUtil.drawOutlinedString(graphics, dialogTitle, 8, dialogTop - fontHeight / 2 + 1, 0xffffff, 0, (byte) 2);
			dialogBox.paint(graphics, 10, dialogTop + 4 + fontHeight / 2);
		}
	}

	void paintMessage(Graphics graphics) {
		if (activeTextBox != null) {
			InputUtil.applyClip(graphics);
			// Type 0 clears the whole clip area and draws the text at a fixed spot. Type 1 draws a
			// centred frame whose width is messageFrameWidth.
			if (messageType == 0) {
				InputUtil.fillClip(graphics, 0);
				activeTextBox.paint(graphics, 10, 25);
			} else if (messageType == 1) {
				int padding = 10;
				int textY = (320 - activeTextBox.getHeight()) / 2 - 10;
				// The frame is centred horizontally. messageFrameWidth 40 gives messageFrameX 100, and 230 gives
				// messageFrameX 5.
				messageFrameX = (240 - messageFrameWidth) >> 1;
				paintFrame(graphics, messageFrameX, textY - padding, messageFrameWidth, activeTextBox.getHeight() + 2 * padding);
				if (messageFrameWidth == 230)
					activeTextBox.paint(graphics, padding, textY);
			}
		}
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Anchor 3 combines HCENTER and VCENTER, so the picture is centred on the screen. The back
	 * label follows the device's soft-key side.
	 */
	private void paintGameOver(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(gameOverImage, 120, 160, 3);
		if (InputUtil.isSupported()) {
			graphics.drawImage(backImage, (240 - backImage.getWidth()) - 8 - GraphicsUtil.frameCount / 4 % 3, (320 - backImage.getHeight()) - 8, GraphicsUtil.anchorTopLeft);
		} else {
			GraphicsUtil.drawRotatedRegion(graphics, backImage,
					0, 0,
					backImage.getWidth(), backImage.getHeight(),
					2, 8 + GraphicsUtil.frameCount / 4 % 3,
					(320 - backImage.getHeight()) - 8);
		}
	}

	/**
	 * Draws a highlight box behind the selected row, then the menu in two colour sets, then the
	 * thumb to its right. An empty menu draws nothing.
	 */
	public void paintScrollBar(Graphics graphics, ScrollMenu menu, int x, int y, byte alignment) {
		if (menu.getSize() <= 0)
			return;
		InputUtil.applyClip(graphics);
		int normalColors[] = {0xD4D24C, 0x000000, 0x000002};
		int selectedColors[] = {0xFFFFFF, 0x000000, 0x000002};
		int width = menu.getWidth();
		int height = menu.getHeight();
		int highlightY = y;
		graphics.setColor(0x83699F);
		int itemHeight = menu.getItemHeight();
		highlightY += menu.getSelectedOffset() * itemHeight;
		graphics.drawRect(x - 5, highlightY, width + 9, itemHeight - 1);
		graphics.fillRect(x - 3, highlightY + 2, width + 6, itemHeight - 4);
		menu.paint(graphics, x, y, normalColors, selectedColors, alignment);
		paintScrollThumb(graphics, menu, x, y, width, height);
	}

	/**
	 * Thumb size is track / size, at least 3 px. With height 62 and 5 items: track 60, thumb 12,
	 * and item 4 at offset 48. With 30 items the thumb is 3 px and item 29 is pulled back from 58
	 * to 57.
	 */
	private void paintScrollThumb(Graphics graphics, ScrollMenu menu, int x, int top, int w, int height) {
		InputUtil.applyClip(graphics);
		int left = x + w + 7;
		int width = 6;
		GraphicsUtil.fillBox(graphics, left, top, width, height, 0xD2D6CD, -1, true);
		int thumbWidth = 4;
		int track = height - 2;
		int thumbHeight = track / menu.getSize();
		if (thumbHeight < 3)
			thumbHeight = 3;
		int inset = 1;
		int offset = menu.getSelected() * track / menu.getSize();
		// keep the thumb inside the track
		if (offset + thumbHeight > track)
			offset = track - thumbHeight;
		GraphicsUtil.fillBox(graphics, left + inset, top + offset + 1, thumbWidth, thumbHeight, 0x575C65, -1, true);
	}

	/**
	 * Runs script function code with its arguments. Java evaluates call arguments left to right,
	 * so each Registry.read call takes the next script argument in order. Value-returning codes
	 * wrap ints in IntVariable; the others return null. An unknown code, or any failure, leaves as
	 * an unchecked exception through sneakyThrow.
	 */
	public Variable invokeFunction(Vector args, int code) {
		try {
			switch (code) {
				case 53: // '5'
					setHudHidden(Registry.readBoolean(args));
					return null;

				case 37: // '%'
					return new IntVariable(randomRange(Registry.readInt(args), Registry.readInt(args)));

				case 33: // '!'
					showCaption(Registry.readString(args));
					return null;

				case 49: // '1'
					removeItem(Registry.readInt(args));
					return null;

				case 38: // '&'
					showDialog(Registry.readString(args), Registry.readString(args));
					return null;

				case 48: // '0'
					addCrystal(Registry.readInt(args), Registry.readBoolean(args));
					return null;

				case 46: // '.'
					setQuest(Registry.readString(args), Registry.readString(args));
					return null;

				case 135:
					return new IntVariable(getActorStatus(Registry.readInt(args)));

				case 134:
					setSpritePosition(Registry.readInt(args), Registry.readInt(args), Registry.readInt(args));
					return null;

				case 133:
					setItemMenuLocked(Registry.readBoolean(args));
					return null;

				case 87:
					setUnitState(Registry.readInt(args), Registry.readInt(args));
					return null;

				case 139:
					return new IntVariable(getTalkTargetId());

				case 138:
					return new IntVariable(getSpriteY(Registry.readInt(args)));

				case 137:
					return new IntVariable(getSpriteX(Registry.readInt(args)));

				case 136:
					faceEachOtherById(Registry.readInt(args));
					return null;

				case 108:
					setEntityHidden(Registry.readInt(args), Registry.readBoolean(args));
					return null;

				case 107:
					setMapScript(Registry.readInt(args), Registry.readInt(args), Registry.readString(args));
					return null;

				case 140:
					player.reset();
					return null;

				case 35: // '#'
					showPage(Registry.readString(args));
					return null;

				case 34: // '"'
					loadMap();
					return null;

				case 111:
					returnToMainMenu();
					return null;

				case 57:
					castHeroSkill(Registry.readInt(args));
					break;

				case 54:
					stopActor(Registry.readInt(args));
					break;

				case 55:
					setActorActive(Registry.readInt(args), Registry.readBoolean(args));
					break;

				case 40:
					showInfo(Registry.readString(args), Registry.readInt(args));
					break;

				case 41: {
					String name = Registry.readString(args);
					// A change of tune restarts the music only when the name differs, so repeating
					// the current tune does not restart it.
					if (!(name + ".mid").equals(bgmName)) {
						bgmName = name + ".mid";
						startBgm();
					}
					break;
				}

				case 42:
					stopMusic();
					break;

				case 43:
					setTilePassable(Registry.readInt(args), Registry.readInt(args), Registry.readBoolean(args));
					break;

				case 60:
					autoPlay = Registry.readBoolean(args);
					break;

				case 56:
					setActorDirection(Registry.readInt(args), Registry.readInt(args));
					break;

				case 44:
					showOptions(Registry.readString(args), (Banner) Registry.readObject(args), Registry.readBoolean(args));
					break;

				case 51: // '3'
					onDrag(Registry.readInt(args), Registry.readInt(args), Registry.readBoolean(args));
					break;

				case 63:
					// Levels run 1 to 6 and then jump to 8: one step from 6 gives 8.
					level++;
					if (level == 7)
						level++;
					Registry.setVariable("level", new IntVariable(level));
					break;

				case 50: // '2'
					addExperience(Registry.readInt(args), Registry.readBoolean(args));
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
					stopShake();
					break;

				case 32: // ' '
					setText(Registry.readString(args));
					break;

				case 36: // '$'
					onHide(Registry.readInt(args), Registry.readInt(args));
					break;

				case 101:
					queueMovesFromLists((Banner) Registry.readObject(args),
							(Banner) Registry.readObject(args),
							(Banner) Registry.readObject(args),
							(Banner) Registry.readObject(args));
					break;

				case 100:
					startSelfMove(parseDirection(Registry.readString(args)),
							Registry.readInt(args),
							Registry.readInt(args),
							Registry.readBoolean(args));
					break;

				case 58:
					// Codes 58 and 59 show the same list view with the cursor at the top. They
					// differ in sellMode and the source list: shopItems or inventory.items.
					sellMode = false;
					listCursor = 0;
					showListTooltip(shopItems);
					state = 51;
					break;

				case 59:
					sellMode = true;
					listCursor = 0;
					showListTooltip(inventory.items);
					state = 51;
					break;

				case 52:
					showHint(Registry.readString(args));
					break;

				case 96:
					spawnEntity(Registry.readInt(args),
							Registry.readInt(args),
							parseDirection(Registry.readString(args)),
							Registry.readInt(args),
							Registry.readInt(args));
					break;

				case 97:
					placePlayer(parseDirection(Registry.readString(args)),
							Registry.readInt(args),
							Registry.readInt(args));
					break;

				case 98:
					setEntityDirection(Registry.readInt(args),
							parseDirection(Registry.readString(args)));
					break;

				case 103:
					queueMove(Registry.readInt(args),
							parseDirection(Registry.readString(args)),
							Registry.readInt(args),
							Registry.readInt(args));
					break;

				case 102:
					queueMoves((Banner) Registry.readObject(args),
							parseDirection(Registry.readString(args)),
							Registry.readInt(args),
							Registry.readInt(args));
					break;

				case 104:
					setEntityText(Registry.readInt(args),
							Registry.readString(args),
							Registry.readInt(args));
					break;

				case 39:
					showMessage(Registry.readString(args));
					break;

				case 61:
					setText(Registry.readString(args));
					break;

				case 62:
					learnHeroSkill(Registry.readInt(args));
					break;

				case 141:
					player.setAction((byte) Registry.readInt(args));
					break;

				case 109:
					removeEntity(Registry.readInt(args));
					break;

				case 65:
					restoreView(Registry.readInt(args),
							Registry.readBoolean(args));
					break;

				case 99:
					ignoreEvent(Registry.readInt(args),
							Registry.readBoolean(args));
					break;


				case 130:
					switchHero(Registry.readInt(args));
					break;

				case 64:
					scrollTo(Registry.readInt(args),
							Registry.readInt(args),
							Registry.readInt(args),
							Registry.readBoolean(args));
					break;

				case 66:
					scrollBy(Registry.readInt(args),
							Registry.readInt(args),
							Registry.readInt(args),
							Registry.readBoolean(args));
					break;

				case 70:
					resetTimer();
					break;

				case 71:
					showEnding(Registry.readString(args));
					break;

				case 67:
					waitIfIdle(Registry.readInt(args));
					break;

				case 72:
					setViewPosition(Registry.readInt(args), Registry.readInt(args));
					break;

				case 74:
					setCameraLocked(Registry.readBoolean(args));
					break;

				case 68:
					startShake(Registry.readInt(args));
					break;

				// Auto-save: updates slot 0 in the header and writes the save under the slot 0
				// record name, without a message.
				case 88:
					loadSaveHeader("x_men box");
					slotHeroTypes[0] = player.type;
					slotCaptions[0] = mapCaption;
					saveSaveHeader("x_men box");
					saveGame("X_men box" + slotRecordSuffixes[0]);
					break;

				case 75:
					setWanderRange(Registry.readInt(args),
							Registry.readInt(args));
					break;

				case 129:
					unmarkVisited(Registry.readInt(args));
					break;

				case 128:
					markVisited(Registry.readInt(args));
					break;

				case 89:
					removeMapScript(Registry.readString(args));
					break;

				case 76:
					setLetterbox(Registry.readBoolean(args),
							Registry.readInt(args));
					break;

				case 73:
					enterTimedState(Registry.readInt(args));
					break;

				case 131:
					healPlayer(Registry.readInt(args));
					break;

				case 132:
					rebuildLists();
					break;

				case 110:
					return null;

				default:
					throw new Exception("No Such Func In Lib: " + code);
			}
			return null;
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * Maps a direction letter, in either case, to 0 up, 2 left or 3 right; any other text gives 1,
	 * down.
	 */
	private byte parseDirection(String directionString) {
		String lower = directionString.toLowerCase();
		if (lower.compareTo("u") == 0)
			return 0;
		if (lower.compareTo("l") == 0)
			return 2;
		return lower.compareTo("r") == 0 ? (byte) 3 : (byte) 1;
	}

	/**
	 * Black stripes in rows 20 px apart with a 1 px gap: each row is 18 px high at y = row * 21,
	 * shifted by stripeOffsetA on even rows and stripeOffsetB on odd ones so the halves move in
	 * opposite directions.
	 */
	void paintStripes(Graphics graphics) {
		graphics.setColor(0);
		int band = 20;
		int stripeCount = 320 / band;
		for (int row = 0; row < stripeCount; row++) {
			graphics.setClip(row % 2 == 0 ? stripeOffsetA : stripeOffsetB,
					row * (band + 1), 240, band - 2);
			graphics.fillRect(row % 2 == 0 ? stripeOffsetA : stripeOffsetB,
					row * (band + 1), 240, band - 2);
		}

	}

	/**
	 * One step of the stripe transition. Closing moves both offsets back to 0 by 20 px per step,
	 * which from ±240 takes 12 steps, and then enters the game over screen.
	 */
	void updateTransition() {
		if (stripesClosing) {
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
			// 30 and the waiting script goes on.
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
					listener.onEvent();
			}
		}
	}

	/**
	 * Queues a script by name; run() starts it later, never from inside this call.
	 */
	public void setText(String text) {
		this.currentScript = text;
	}

	/**
	 * Starts loading a new map: the caption slides in from the right, the old objects and tile
	 * scripts are cleared, the first tile is forced to count as new, and state 20 waits for
	 * loadMap. Spawns made by the script before loadMap refresh the listener.
	 */
	public void showCaption(String caption) {
		captionX = 0;
		this.mapCaption = caption;
		captionWidth = font.stringWidth(caption);
		captionStart = -captionWidth;
		try {
			prepareCaption();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		lastTileX = -1;
		lastTileY = -1;
		loadingTicks = 0;
		mapLoaded = false;
		stripeOffsetB = 0;
		stripeOffsetA = 0;
		refreshOnSpawn = true;
		state = 20;
	}

	/**
	 * Finishes loading for the map in the MAP variable: sets level from the script, opens the map
	 * and its images, clears the boss bar and the kill count, and lets state 20 go on. In
	 * actionMode 1 the listener is refreshed at once.
	 */
	public void loadMap() {
		InputUtil.freeMemory();
		if (slotHeadImages != null)
			slotHeadImages = null;
		mapId = Registry.getVariable("MAP").getValue();
		level = (byte) Registry.getVariable("level").getValue();
		interactionEnabled = true;
		setupMap();
		bossBarShown = false;
		mapLoaded = true;
		stripesClosing = false;
		killCount = 0;
		refreshOnSpawn = false;
		if (actionMode == 1)
			listener.refresh();
	}

	/**
	 * Opens a named map as a page and refreshes the listener. setupMap keeps this map when loadMap
	 * follows.
	 */
	public void showPage(String name) {
		map = new FadeEffect(240, 320);
		map.open(name, true);
		page = map;
		listener.refresh();
	}

	public void onHide(int x, int y) {
	}

	/**
	 * Returns GraphicsUtil.randomInt over the same bounds.
	 */
	public int randomRange(int min, int max) {
		return GraphicsUtil.randomInt(min, max);
	}

	/**
	 * Picks a portrait file by exact speaker name. Any other name, or a load error, gives null and
	 * the dialog is drawn without a portrait.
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
				image = GraphicsUtil.loadCompressedImage("/pic/" + fileName);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} else {
			image = null;
		}
		return image;
	}

	/**
	 * Opens a dialog with a title tab and portrait and waits in state 50. updateDialog continues
	 * the script when the text ends.
	 */
	public void showDialog(String title, String text) {
		this.dialogTitle = title;
		speakerHead = loadHeadImage(title);
		dialogBox = new TextBox(text, 210, 2, font, font.getHeight(), menuPanel);
		state = 50;
		if (listener != null)
			listener.refresh();
	}

	/**
	 * Full-screen message that waits for a key.
	 */
	public void showMessage(String text) {
		queueMessage(text, 0, (byte) 0);
		listener.refresh();
	}

	/**
	 * Framed message that closes by itself after duration, or on a key when duration is 0.
	 */
	public void showInfo(String text, int duration) {
		queueMessage(text, duration, (byte) 1);
		listener.refresh();
	}

	/**
	 * The story's end (state 127): the end picture with the text typed over it. L completes and
	 * turns the pages, R goes back to play (handleInput, drawEndScreen). The script goes on at once.
	 */
	public void showEnding(String text) {
		// The script is not refreshed here, so it goes on without waiting for the end screen.
		background = GraphicsUtil.loadCompressedImage(picDirectory + "end.p");
		activeTextBox = new TextBox(text, 220, 260, font.getHeight() / 3, font.getHeight(), font);
		startTime = System.currentTimeMillis();
		state = 127;
	}

	/**
	 * Only stores the texts; showQuestTooltip shows them in the item menu.
	 */
	public void setQuest(String speaker, String chapter) {
		this.questTitle = speaker;
		this.questText = chapter;
	}

	/**
	 * Copies the option texts out of the script list and opens the choice menu, which is
	 * cancelable when canSkip is set.
	 */
	public void showOptions(String title, Banner options, boolean canSkip) {
		String[] items = new String[options.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = ((TextItem) options.get(i)).getText();
		showChoiceMenu(title, items, canSkip);
		listener.refresh();
	}

	/**
	 * Last choice result, or -1 after a cancel or while a menu is still open.
	 */
	public int getSelectedIndex() {
		return choiceResult;
	}

	/**
	 * A null or empty title means no header box is shown. choiceResult is reset to -1 until a
	 * choice is made, and getSelectedIndex returns it.
	 */
	public void showChoiceMenu(String title, String[] items, boolean canSkip) {
		// 180 by 80 header box. A menu of 3 rows follows, 120 px wide, starting one font line plus
		// 5 px from the top.
		if (title == null)
			choiceTitle = null;
		else if (title.length() == 0)
			choiceTitle = null;
		else
			choiceTitle = new TextBox(title, 180, 80, font.getHeight() / 3, font.getHeight(), font);
		int top = fontHeight + 5;
		choiceMenu = new ScrollMenu(items, 120, top, 3, font, true);
		this.choiceCancelable = canSkip;
		choiceResult = -1;
		state = 25;
	}

	/**
	 * Shows a message in state 70, or queues it behind the one on screen. Type 0 is a full-screen
	 * page and type 1 a framed box. messageTime and messageStart are shared, so each call resets
	 * the timing of the message on screen. prevState is kept from before the first message, so a
	 * queue still returns to the right state.
	 */
	void queueMessage(String text, int duration, byte type) {
		messageTime = duration;
		messageStart = 0L;
		TextBox box = null;
		if (type == 0) {
			box = new TextBox(text, 220, 270, font.getHeight() / 3, font.getHeight(), font);
		} else if (type == 1) {
			box = new TextBox(text, 220, 106, font.getHeight() / 3, font.getHeight(), font);
			// Info boxes are laid out at once, and their frame starts 40 pixels wide so that
			// paintMessage can grow it up to 230.
			box.prepare();
			messageFrameX = 120;
			messageFrameWidth = 40;
		}
		if (activeTextBox == null) {
			activeTextBox = box;
			messageType = type;
		} else {
			dialogQueue.addElement(box);
			dialogQueueTypes.addElement(new Byte(type));
		}
		if (state != 70)
			prevState = state;
		state = 70;
	}

	/**
	 * Restarts the play timer from now; accumulateElapsed adds menu time to elapsedTime.
	 */
	public void resetTimer() {
		startTime = System.currentTimeMillis();
		elapsedTime = 0L;
		timerRunning = true;
	}

	/**
	 * Stops music only while it is on. musicFlag is kept, so the next startBgm plays again.
	 */
	public void stopMusic() {
		if (musicFlag > 0 && bgmPlayer != null) {
			bgmPlayer.stop();
			bgmPlayer = null;
		}
	}

	/**
	 * Changes whether a tile can be walked on. Without an open map it does nothing.
	 */
	public void setTilePassable(int tileX, int tileY, boolean passable) {
		if (map != null)
			map.update(tileX, tileY, passable);
	}

	/**
	 * Adds crystals clamped to the range 0 to 99999999. With notify set, a framed message shows
	 * the amount; a negative amount appears with its minus sign in the loss message.
	 */
	public void addCrystal(int amount, boolean notify) {
		inventory.crystals += amount;
		if (inventory.crystals > 99999999)
			inventory.crystals = 99999999;
		if (inventory.crystals < 0)
			inventory.crystals = 0;
		if (notify) {
			if (amount > 0)
				queueMessage("{fc=s0,bc=-1}\u5f97\u5230  {fc=s3,bc=0}" + amount
						+ "{fc=s6,bc=0}\u6c34\u6676", 0, (byte) 1);
			else
				queueMessage("{fc=s0,bc=-1}\u5931\u53bb  {fc=s3,bc=0}" + amount
						+ "{fc=s6,bc=0}\u6c34\u6676", 0, (byte) 1);
			listener.refresh();
		}
	}

	public void removeItem(int index) {
		// The type moves from shopItems to inventory. Removal drops the first element equal to a
		// fresh Equipment for the same type.
		inventory.addItem(new Equipment(itemTypes[index]));
		shopItems.removeElement(new Equipment(itemTypes[index]));
	}

	public void onDrag(int x, int y, boolean flag) {
	}

	/**
	 * Only shows the gain when notify is set; no experience is stored here.
	 */
	public void addExperience(int amount, boolean notify) {
		if (notify) {
			queueMessage("{fc=s0,bc=-1}\u5f97\u5230  {fc=s3,bc=0}" + amount
					+ "{fc=s6,bc=0}\u70b9{fc=s0,bc=s6}\u7ecf\u9a8c!", 0, (byte) 1);
			listener.refresh();
		}
	}

	/**
	 * Puts the text into the top banner queue; nothing waits for it.
	 */
	public void showHint(String text) {
		queueText(text);
	}

	/**
	 * Sets the object to action 1 and records its map key once. The id must exist, since the
	 * object is used without a check.
	 */
	public void markVisited(int index) {
		GameObject entity = findEntity(index);
		entity.setAction((byte) 1);
		// trigger ids are unique per map: object id plus map number * 1000
		int key = entity.id + Registry.getVariable("MAP").getValue() * 1000;
		for (int i = 0; i < triggerIds.size(); i++) {
			if (entity.id + Registry.getVariable("MAP").getValue() * 1000 == ((Integer) triggerIds.elementAt(i)).intValue())
				return;
		}
		triggerIds.addElement(new Integer(key));
	}

	/**
	 * Sets the object to action 3 and removes its key if present.
	 */
	public void unmarkVisited(int index) {
		GameObject entity = findEntity(index);
		entity.setAction((byte) 3);
		int key = entity.id + Registry.getVariable("MAP").getValue() * 1000;
		for (int i = 0; i < triggerIds.size(); i++) {
			if (key == ((Integer) triggerIds.elementAt(i)).intValue()) {
				triggerIds.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Replaces the hero with another type at the same place, direction and hp (kept only when
	 * below the new maximum). The old equipment goes into the inventory, and the new hero relearns
	 * as many of its own skills as it had before. A type that is unchanged or outside 0 to 2 only
	 * prints a line.
	 */
	public void switchHero(int type) {
		if (player.type != type && type >= 0 && type <= 2) {
			byte oldState = state;
			state = 11;
			int savedX = player.posX;
			int savedY = player.posY;
			byte savedDirection = player.direction;
			int savedHp = player.hp;
			for (int slot = 0; slot < 2; slot++) {
				if (player.equips[slot] != null) {
					inventory.addItem(player.equips[slot]);
				}
			}
			learnedSkillCounts[player.type] = player.learnedSkills.size();
			actionQueue.removeElement(player);
			player = new Hero((byte) type, levelData[(byte) type]);
			player.resetFromStage();
			if (savedHp < player.maxHp) {
				player.hp = savedHp;
			}
			actionQueue.addElement(player);
			placePlayer(savedDirection, savedX, savedY);
			// Skill ids run four per type, so type 1 with a count of 2 learns 4 and 5.
			for (int slot = 0; slot < learnedSkillCounts[type]; slot++) {
				player.learnSkill(player.type * 4 + slot);
			}
			state = oldState;
		} else {
			System.out.println("\u752d\u6362\u4e86\u5427\uff01");
		}
	}

	/**
	 * An amount of 0 means full healing; any other amount goes through addHp.
	 */
	public void healPlayer(int amount) {
		if (amount == 0) {
			player.hp = player.maxHp;
		} else {
			player.addHp(amount);
		}
	}

	/**
	 * A wander range above 0 makes characters return to their spawn point and changes how they
	 * collide.
	 */
	public void setWanderRange(int id, int value) {
		GameObject entity = findEntity(id);
		if (entity != null) {
			entity.wanderRange = value;
		}
	}

	/**
	 * Pans so that the map point (targetX, targetY) ends up in the centre of the view, clamped: on
	 * a 1000 by 800 map, (500, 400) aims at view (380, 240). With saveFrame, the current view is
	 * kept for restoreView.
	 */
	public void scrollTo(int targetX, int targetY, int speed, boolean saveFrame) {
		cameraMode = 0;
		cameraTargetX = clampX(targetX - 120);
		cameraTargetY = clampY(targetY - 160);
		cameraSpeedX = speed;
		cameraSpeedY = speed;
		if (saveFrame) {
			savedViewX = viewX;
			savedViewY = viewY;
		}
		state = 40;
		listener.refresh();
	}

	/**
	 * Pans by a relative amount, clamped to the map, at the given speed per update on both axes.
	 */
	public void scrollBy(int dx, int dy, int speed, boolean saveFrame) {
		cameraMode = 0;
		cameraTargetX = clampX(viewX + dx);
		cameraTargetY = clampY(viewY + dy);
		cameraSpeedX = speed;
		cameraSpeedY = speed;
		if (saveFrame) {
			savedViewX = viewX;
			savedViewY = viewY;
		}
		state = 40;
		listener.refresh();
	}

	/**
	 * Keeps a view x inside 0 to map.width - 240. The lower bound is applied last, so a map
	 * narrower than the screen gives 0.
	 */
	public int clampX(int x) {
		if (x > map.width - 240) {
			x = map.width - 240;
		}
		if (x < 0) {
			x = 0;
		}
		return x;
	}

	/**
	 * Keeps a view y inside 0 to map.height - 320, again with 0 winning for short maps.
	 */
	public int clampY(int y) {
		if (y > map.height - 320) {
			y = map.height - 320;
		}
		if (y < 0) {
			y = 0;
		}
		return y;
	}

	/**
	 * Pans back to the view saved by an earlier scroll, a jump or a scripted walk.
	 */
	public void restoreView(int speed, boolean saveFrame) {
		cameraMode = 0;
		cameraTargetX = savedViewX;
		cameraTargetY = savedViewY;
		cameraSpeedX = speed;
		cameraSpeedY = speed;
		if (saveFrame) {
			savedViewX = viewX;
			savedViewY = viewY;
		}
		state = 40;
		listener.refresh();
	}

	/**
	 * Waits menuId updates in state 90, unless a wait is already running.
	 */
	public void waitIfIdle(int menuId) {
		if (state != 90) {
			startWait(menuId);
			listener.refresh();
		}
	}

	void setLetterbox(boolean enabled, int margin) {
		letterboxOn = enabled;
		letterboxHeight = margin;
	}

	/**
	 * Jumps the view so that (x, y) is centred, clamped, and keeps the old view for restoreView.
	 * It needs an open map.
	 */
	public void setViewPosition(int x, int y) {
		savedViewX = viewX;
		savedViewY = viewY;
		viewX = clampX(x - 120);
		viewY = clampY(y - 160);
		map.setOrigin(viewX, viewY);
	}

	/**
	 * Clears input so that keys pressed before the wait do not act when it ends.
	 */
	private void startWait(int id) {
		InputUtil.clearAll();
		waitTicks = 0;
		waitLength = id;
		state = 90;
	}

	private void setCameraLocked(boolean selecting) {
		cameraLocked = selecting;
	}

	/**
	 * Pauses in state 60 for duration ms (100 per update at frameDelay 50) while objects still
	 * update, then returns.
	 */
	void enterTimedState(int duration) {
		messageTime = duration;
		prevState = state;
		state = 60;
		listener.refresh();
	}

	public void startShake(int ticks) {
		shakeMap(ticks, 2);
	}

	/**
	 * Shakes the map for ticks updates with the given amplitude; only when a map is open.
	 */
	private void shakeMap(int ticks, int amplitude) {
		if (map != null) {
			// A ticks value of -1 is passed on as 1000000000.
			if (ticks == -1) {
				map.start(1000000000, amplitude);
			} else {
				map.start(ticks, amplitude);
			}
		}
	}

	/**
	 * Ends a running shake at once.
	 */
	public void stopShake() {
		if (this.map != null) {
			this.map.clear();
		}
	}

	/**
	 * Keeps one script per tile. A new text replaces the tile's entry, and null or an empty text
	 * removes it.
	 */
	public void setMapScript(int tileX, int tileY, String script) {
		int found = 0;
		if (script == null) {
			script = "";
		}
		int idx = 0;
		while (idx < mapScripts.size()) {
			MapScript entry = (MapScript) mapScripts.elementAt(idx);
			if (entry.tileX != tileX || entry.tileY != tileY) {
				++idx;
				continue;
			}
			found = 1;
			if (script.length() == 0) {
				mapScripts.removeElementAt(idx);
				break;
			}
			entry.script = script;
			break;
		}
		if (found == 0 && script.length() > 0) {
			mapScripts.addElement(new MapScript(tileX, tileY, script));
		}
	}

	/**
	 * Removes every tile entry with exactly this script.
	 */
	public void removeMapScript(String script) {
		int idx = 0;
		while (idx < mapScripts.size()) {
			if (((MapScript) mapScripts.elementAt(idx)).script.equals(script)) {
				mapScripts.removeElementAt(idx);
				System.out.println("mapScripts=" + script);
				continue;
			}
			++idx;
		}
	}

	/**
	 * Returns the script for a tile, or null when none is set.
	 */
	public String getMapScript(int tileX, int tileY) {
		for (int idx = 0; idx < mapScripts.size(); ++idx) {
			MapScript entry = (MapScript) mapScripts.elementAt(idx);
			if (entry.tileX != tileX || entry.tileY != tileY) continue;
			return entry.script;
		}
		return null;
	}

	/**
	 * For the four listed maps, killCount counts events with the given sortId while ST holds
	 * the given value. The script runs once the count reaches 6 or 3, and again on every later
	 * match, because the counter keeps rising.
	 */
	void handleEvent(Enemy enemy) {
		// A defeated boss removes the boss bar, whether or not a script follows.
		if (enemy.kind == 6) {
			bossBarShown = false;
		}
		switch (mapId) {
			case 103: {
				if (enemy.sortId != 208 || Registry.getVariable("ST").getValue() != 103) break;
				++killCount;
				if (killCount < 6) break;
				setText("103fover.s");
				break;
			}
			case 204: {
				if (enemy.sortId != 207 || Registry.getVariable("ST").getValue() != 208) break;
				++killCount;
				if (killCount < 6) break;
				setText("204fover.s");
				break;
			}
			case 403: {
				if (enemy.sortId != 208 || Registry.getVariable("ST").getValue() != 403) break;
				++killCount;
				if (killCount < 3) break;
				setText("403fover.s");
				break;
			}
			case 800: {
				if (enemy.sortId != 221 || Registry.getVariable("ST").getValue() != 801) break;
				++killCount;
				if (killCount < 3) break;
				setText("800fover.s");
			}
		}
		// An enemy with imagePath set starts that script, facing the player, and is kept as
		// talkTarget. An enemy without one is given action 3.
		if (enemy.imagePath != null) {
			InputUtil.clearAll();
			faceEachOther(enemy);
			talkTarget = enemy;
			setText(enemy.imagePath);
		} else {
			enemy.setAction((byte) 3);
		}
	}

	/**
	 * The object must be a CharacterSprite; the override action replaces its own until set back to
	 * -1.
	 */
	private void setUnitState(int id, int action) {
		CharacterSprite sprite = (CharacterSprite) findEntity(id);
		sprite.setOverrideAction(action);
	}

	/**
	 * Looks up the sort id in the sort table. The listed kinds become an Enemy built from the
	 * levelData entry with the same sortId. Every other kind becomes a CharacterSprite whose layer
	 * is the direction. Checked exceptions leave through sneakyThrow.
	 */
	public void spawnEntity(int id, int sortId, byte direction, int posX, int posY) {
		try {
			int idx;
			UnitDef unitDef;
			GameObject entity;
			ItemInfo info = null;
			for (idx = 0; idx < this.npcs.length; ++idx) {
				info = this.npcs[idx];
				if (info.sortId != sortId) continue;
				break;
			}
			// A sortId that is not in the sort table throws, and invokeFunction passes the failure
			// on unchecked.
			if (info == null || info.sortId != sortId) {
				throw new Exception("No Such SortID: " + sortId);
			}
			unitDef = null;
			switch (info.kind) {
				case 0:
				case 5:
				case 10:
				case 11:
				case 12:
				case 16:
				case 17:
				case 18: {
					for (idx = 0; idx < this.levelData.length; ++idx) {
						unitDef = this.levelData[idx];
						if (unitDef.sortId != sortId) continue;
						break;
					}
					if (unitDef == null || unitDef.sortId != sortId) {
						throw new Exception("No Such SortID: " + sortId);
					}
					entity = new Enemy(id, unitDef, posX, posY);
					break;
				}
				case 6: {
					for (idx = 0; idx < this.levelData.length; ++idx) {
						unitDef = this.levelData[idx];
						if (unitDef.sortId != sortId) continue;
						break;
					}
					if (unitDef == null || unitDef.sortId != sortId) {
						throw new Exception("No Such SortID: " + sortId);
					}
					entity = new Enemy(id, unitDef, posX, posY);
					break;
				}
				default: {
					entity = new CharacterSprite(id, info, posX, posY);
					((CharacterSprite) entity).setLayer(direction);
				}
			}
			// The check passes on every path shown, since each branch assigns entity.
			if (entity == null) return;
			entity.setDirection(direction);
			addSprite(entity);
			// Saved map state is keyed by id + MAP*1000, so entity 7 on map 12 uses 12007. Keys
			// stay unique only while ids are below 1000. A kind 13 entity listed in triggerIds
			// starts in action 1, and a kind 14 entity takes the action stored in its switchStates
			// pair.
			if (entity.kind == 13) {
				for (int triggerIdx = 0; triggerIdx < triggerIds.size(); ++triggerIdx) {
					if (entity.id + Registry.getVariable("MAP").getValue() * 1000 != ((Integer) triggerIds.elementAt(triggerIdx)).intValue()) continue;
					entity.setAction((byte) 1);
				}
			} else if (entity.kind == 14) {
				for (int stateIdx = 0; stateIdx < switchStates.size(); ++stateIdx) {
					if (entity.id + Registry.getVariable("MAP").getValue() * 1000 != ((int[]) switchStates.elementAt(stateIdx))[0]) continue;
					entity.setAction((byte) ((int[]) switchStates.elementAt(stateIdx))[1]);
				}
			}
			// Repaints only when refreshOnSpawn is on, the entity is not cached and a listener
			// exists.
			if (!this.refreshOnSpawn || entity.cached || this.listener == null) return;
			this.listener.refresh();
			return;
		}
		catch (Throwable throwable) {
			throw GameCanvas.sneakyThrow(throwable);
		}
	}

	/**
	 * Moves the hero to (x, y), faces it, resets its action and centres the view on it.
	 */
	public void placePlayer(byte direction, int x, int y) {
		this.player.posX = x;
		this.player.posY = y;
		this.player.setDirection(direction);
		this.player.reset();
		this.updateCamera();
	}

	/**
	 * Id -1 turns the player; an unknown id is ignored.
	 */
	public void setEntityDirection(int id, byte direction) {
		if (id == -1) {
			this.player.setDirection(direction);
			return;
		}
		GameObject entity = this.findEntity(id);
		if (entity == null) return;
		entity.setDirection(direction);
	}

	public void ignoreEvent(int id, boolean flag) {
	}

	/**
	 * One flag sets both hudHidden and bottomBarHidden.
	 */
	public void setHudHidden(boolean enabled) {
		this.hudHidden = this.bottomBarHidden = enabled;
	}

	/**
	 * Makes fresh parallel arrays for count actors; updateMovingActors uses them until every actor
	 * is done.
	 */
	private void allocateMoves(int count) {
		this.movingActors = new GameObject[count];
		this.actorDirections = new int[count];
		this.actorSpeeds = new int[count];
		this.actorDistances = new int[count];
		this.actorProgress = new int[count];
	}

	/**
	 * One object walks distance px at speed px per update in a direction, and the script waits in
	 * state 100.
	 */
	public void queueMove(int id, int direction, int speed, int distance) {
		this.allocateMoves(1);
		this.movingActors[0] = this.findEntity(id);
		this.actorDirections[0] = direction;
		this.actorSpeeds[0] = speed;
		this.actorDistances[0] = distance;
		this.actorProgress[0] = 0;
		this.state = 100;
		this.listener.refresh();
	}

	/**
	 * Four parallel script lists of the same length: ids, direction letters, speeds and distances.
	 * Each index makes one walker.
	 */
	public void queueMovesFromLists(Banner targets, Banner dirs, Banner speeds, Banner distances) {
		int count = targets.size();
		this.allocateMoves(count);
		int idx = 0;
		while (idx < count) {
			this.movingActors[idx] = this.findEntity(((IntVariable) targets.get(idx)).getValue());
			this.actorDirections[idx] = this.parseDirection(((TextItem) dirs.get(idx)).getText());
			this.actorSpeeds[idx] = ((IntVariable) speeds.get(idx)).getValue();
			this.actorDistances[idx] = ((IntVariable) distances.get(idx)).getValue();
			this.actorProgress[idx] = 0;
			++idx;
		}
		this.state = 100;
		this.listener.refresh();
	}

	/**
	 * A target of -1 (the player) sets cameraFollowsPlayer.
	 */
	public void queueMoves(Banner targets, int direction, int speed, int distance) {
		// All targets share one direction, speed and distance.
		int count = targets.size();
		this.allocateMoves(count);
		int idx = 0;
		while (idx < count) {
			// This only ever sets the flag to true; queueSelfMove is what can clear it.
			if (((IntVariable) targets.get(idx)).getValue() == -1) {
				this.cameraFollowsPlayer = true;
			}
			this.movingActors[idx] = this.findEntity(((IntVariable) targets.get(idx)).getValue());
			this.actorDirections[idx] = direction;
			this.actorSpeeds[idx] = speed;
			this.actorDistances[idx] = distance;
			this.actorProgress[idx] = 0;
			++idx;
		}
		this.state = 100;
		this.listener.refresh();
	}

	/**
	 * The hero walks while finishAfter decides whether the camera follows. No refresh happens
	 * here, so a caller that needs the script to wait must refresh, as startSelfMove does.
	 */
	private void queueSelfMove(int direction, int speed, int distance, boolean finishAfter) {
		this.allocateMoves(1);
		this.movingActors[0] = this.player;
		this.actorDirections[0] = direction;
		this.actorSpeeds[0] = speed;
		this.actorDistances[0] = distance;
		this.actorProgress[0] = 0;
		this.cameraFollowsPlayer = finishAfter;
		this.state = 100;
	}

	public void startSelfMove(int direction, int speed, int distance, boolean finishAfter) {
		this.queueSelfMove(direction, speed, distance, finishAfter);
		this.listener.refresh();
	}

	/**
	 * Returns the player for -1, otherwise the last-added object with that id, searching from the
	 * end of actionQueue; null when none matches.
	 */
	private GameObject findEntity(int id) {
		if (id == -1) {
			return this.player;
		}
		int idx = this.actionQueue.size() - 1;
		while (idx >= 0) {
			GameObject entity = (GameObject) this.actionQueue.elementAt(idx);
			if (entity != null && entity.id == id) {
				return entity;
			}
			--idx;
		}
		return null;
	}

	/**
	 * A hidden object is skipped by collisions, talking and drawing. The id must exist.
	 */
	private void setEntityHidden(int id, boolean hidden) {
		GameObject entity = this.findEntity(id);
		entity.hidden = hidden;
	}

	/**
	 * Removes every object with that id. It walks backwards, so removals do not shift unvisited
	 * entries.
	 */
	private void removeEntity(int id) {
		int idx = this.actionQueue.size() - 1;
		while (idx >= 0) {
			GameObject entity = (GameObject) this.actionQueue.elementAt(idx);
			if (entity != null && entity.id == id) {
				this.actionQueue.removeElementAt(idx);
			}
			--idx;
		}
	}

	/**
	 * Slot 0 sets imagePath, the script queued when the object is met in an event or a switch. Any
	 * other slot sets label, the script a talk starts. An empty text clears the field.
	 */
	public void setEntityText(int id, String text, int slot) {
		GameObject entity = this.findEntity(id);
		if (entity == null) return;
		if (text != null && text.length() == 0) {
			text = null;
		}
		if (slot == 0) {
			entity.imagePath = text;
			return;
		}
		entity.label = text;
	}

	/**
	 * The date helpers read the device's current local time. currentMonth adds 1 to give 1 to 12.
	 */
	public int currentYear() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		return calendar.get(Calendar.YEAR);
	}

	public int currentMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		return calendar.get(Calendar.MONTH) + 1;
	}

	public int currentDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public int currentHour() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int currentMinute() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * Record 1 holds the saveSlotLabels, then the slotCaptions strings, then one portrait code byte per
	 * slot, written in this order by saveSaveHeader. An empty store leaves the defaults. On an
	 * error, the fields read so far are kept.
	 */
	private void loadSaveHeader(String name) {
		try {
			DataInputStream dataIn;
			ByteArrayInputStream byteIn;

			final RecordStore recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				return;
			}
			final byte[] data = recordStore.getRecord(1);
			byteIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(byteIn);
			for (int idx = 0; idx < saveSlotLabels.length; ++idx) {
				this.saveSlotLabels[idx] = dataIn.readUTF();
			}
			for (int idx = 0; idx < this.slotCaptions.length; ++idx) {
				this.slotCaptions[idx] = dataIn.readUTF();
			}
			slotHeadImages = new Image[2];
			for (int idx = 0; idx < this.slotHeroTypes.length; ++idx) {
				this.slotHeroTypes[idx] = dataIn.readByte();
				// A code of -1 means no portrait, and that slotHeadImages slot stays null.
				if (this.slotHeroTypes[idx] == -1) continue;
				this.slotHeadImages[idx] = GraphicsUtil.loadCompressedImage(picDirectory + "head" + this.slotHeroTypes[idx] + ".p");
			}
			dataIn.close();
			byteIn.close();
			recordStore.closeRecordStore();
			return;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Writes the header in the order loadSaveHeader reads: every slot label, every caption, then
	 * one hero type byte per slot. It replaces record 1, or adds it to an empty store.
	 */
	private void saveSaveHeader(String name) {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore(name, true);
			final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			final DataOutputStream dataOut = new DataOutputStream(byteOut);
			for (int idx = 0; idx < this.saveSlotLabels.length; ++idx) {
				dataOut.writeUTF(this.saveSlotLabels[idx]);
			}
			for (int idx = 0; idx < this.slotCaptions.length; ++idx) {
				dataOut.writeUTF(this.slotCaptions[idx]);
			}
			for (int idx = 0; idx < this.slotHeroTypes.length; ++idx) {
				dataOut.writeByte(this.slotHeroTypes[idx]);
			}
			byte[] bytes = byteOut.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
			dataOut.close();
			byteOut.close();
			recordStore.closeRecordStore();
			return;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The variables are cleared before anything is read, so an empty store leaves the registry
	 * empty, and a failed read keeps what was read before it. The field order must match saveGame exactly.
	 */
	private void loadGame(String name) {
		Registry.variables.clear();
		try {

			final RecordStore recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				return;
			}
			final byte[] data = recordStore.getRecord(1);
			final ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			final DataInputStream dataIn = new DataInputStream(byteIn);
			// Starts with the three learned skill counts and the hero, then the script variables,
			// in the order saveGame writes them.
			for (int idx = 0; idx < 3; ++idx) {
				this.learnedSkillCounts[idx] = dataIn.readInt();
			}
			this.player = Hero.load(dataIn);
			final int variableCount = dataIn.readInt();
			for (int idx = 0; idx < variableCount; ++idx) {
				Registry.setVariable(dataIn.readUTF(), new IntVariable(dataIn.readInt()));
			}
			this.itemMenuLocked = dataIn.readBoolean();
			this.questTitle = dataIn.readUTF();
			this.questText = dataIn.readUTF();
			final int entryCount = dataIn.readInt();
			for (int idx = 0; idx < entryCount; ++idx) {
				final short typeIndex = dataIn.readShort();
				// typeIndex indexes itemTypes and is written as a short by saveGame.
				final Equipment equipment = new Equipment(GameCanvas.itemTypes[typeIndex]);
				// Shop items are appended to the list, so it must already be fresh, as
				// resetGameState in loadGameData makes it.
				this.shopItems.addElement(equipment);
			}
			final int triggerCount = dataIn.readInt();
			for (int idx = 0; idx < triggerCount; ++idx) {
				final int triggerId = dataIn.readInt();
				this.triggerIds.addElement(new Integer(triggerId));
			}
			final int stateCount = dataIn.readInt();
			for (int idx = 0; idx < stateCount; ++idx) {
				final int[] pair = new int[2];
				pair[0] = dataIn.readInt();
				pair[1] = dataIn.readInt();
				this.switchStates.addElement(pair);
			}
			this.inventory = DetailState.load(dataIn);
			dataIn.close();
			byteIn.close();
			recordStore.closeRecordStore();
			return;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Writes one record: the skill counts, the hero, every script variable as a name and int, the
	 * menu lock, the task texts, the shop items by item id, trigger keys, switch pairs and the
	 * inventory. loadGame must read it back in exactly this order.
	 */
	private void saveGame(String name) {
		try {
			final RecordStore recordStore = RecordStore.openRecordStore(name, true);
			final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			final DataOutputStream dataOut = new DataOutputStream(byteOut);
			for (int idx = 0; idx < 3; ++idx) {
				dataOut.writeInt(this.learnedSkillCounts[idx]);
			}
			this.player.save(dataOut);
			// Entries alternate between name and IntVariable, so 6 elements give 3 variables.
			final Object[] variables = Registry.getVariableEntries();
			final int count = variables.length / 2;
			dataOut.writeInt(count);
			for (int idx = 0; idx < count; ++idx) {
				dataOut.writeUTF((String) variables[idx * 2]);
				dataOut.writeInt(((IntVariable) variables[idx * 2 + 1]).getValue());
			}
			dataOut.writeBoolean(this.itemMenuLocked);
			dataOut.writeUTF(this.questTitle);
			dataOut.writeUTF(this.questText);
			dataOut.writeInt(this.shopItems.size());
			for (int idx = 0; idx < this.shopItems.size(); ++idx) {
				// Shop items are saved as their itemId, which loadGame uses as an index into
				// itemTypes, so ids must match positions in the item table.
				dataOut.writeShort(((Equipment) this.shopItems.elementAt(idx)).info.itemId);
			}
			dataOut.writeInt(this.triggerIds.size());
			for (int idx = 0; idx < this.triggerIds.size(); ++idx) {
				dataOut.writeInt(((Integer) this.triggerIds.elementAt(idx)).intValue());
			}
			dataOut.writeInt(this.switchStates.size());
			for (int idx = 0; idx < this.switchStates.size(); ++idx) {
				dataOut.writeInt(((int[]) this.switchStates.elementAt(idx))[0]);
				dataOut.writeInt(((int[]) this.switchStates.elementAt(idx))[1]);
			}
			this.inventory.save(dataOut);
			byte[] bytes = byteOut.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
			dataOut.close();
			byteOut.close();
			recordStore.closeRecordStore();
			return;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the first visible kind 1 entity in visibleObjects that the player can target, or null if
	 * there is none.
	 */
	private GameObject findTalkTarget() {
		int idx = 0;
		while (idx < this.visibleObjects.size()) {
			GameObject entity = (GameObject) this.visibleObjects.elementAt(idx);
			if (entity.kind == 1 && !entity.hidden && this.player.overlaps(entity)) {
				return entity;
			}
			++idx;
		}
		return null;
	}

	/**
	 * Reads the sort table: a count, then per entry a short sortId, name, description, an option
	 * string of "name,value" pairs split by ";", a kind byte and an icon path. An option without a
	 * value gets "0".
	 */
	private void loadSortTable(String path) throws IOException {
		String[] parts;
		InputStream input = this.getClass().getResourceAsStream(path);
		DataInputStream dataIn = new DataInputStream(input);
		int count = dataIn.readInt();
		this.npcs = new ItemInfo[count];
		for (int idx = 0; idx < count; ++idx) {
			this.npcs[idx] = new ItemInfo();
			this.npcs[idx].sortId = dataIn.readShort();
			this.npcs[idx].name = dataIn.readUTF();
			this.npcs[idx].description = dataIn.readUTF();
			parts = GraphicsUtil.split(dataIn.readUTF(), ';');
			this.npcs[idx].optionNames = new String[parts.length];
			this.npcs[idx].optionValues = new String[parts.length];
			for (int optionIdx = 0; optionIdx < parts.length; ++optionIdx) {
				String[] pair = GraphicsUtil.split(parts[optionIdx], ',');
				this.npcs[idx].optionNames[optionIdx] = pair[0];
				if (pair.length > 1) {
					this.npcs[idx].optionValues[optionIdx] = pair[1];
					continue;
				}
				this.npcs[idx].optionValues[optionIdx] = "0";
			}
			this.npcs[idx].kind = dataIn.readByte();
			this.npcs[idx].iconPath = dataIn.readUTF();
		}
		dataIn.close();
		input.close();
	}

	private int introTimer;

	public int sceneIndex;

	public int frameIndex;

	int logoTicks;

	int logoStep;

	//</editor-fold>

	private void loadUnitTable(String path) throws IOException
	{
		// Finds the sort table entry with sortId 200, where the unit templates start.
		int baseIndex = 0;
		for (int i = 0; i < this.npcs.length; i++)
		{
			if (this.npcs[i].sortId == 200)
			{
				baseIndex = i;
				break;
			}
		}
		InputStream input = getClass().getResourceAsStream(path);
		DataInputStream din = new DataInputStream(input);
		int unitCount = din.readInt();
		this.levelData = new UnitDef[unitCount];
		for (int i = 0; i < unitCount; i++)
		{
			this.levelData[i] = new UnitDef();
			this.levelData[i].sortId = din.readShort();
			// The graphics come from npcs[baseIndex + i], so npcs must hold one template per entry, in
			// order, starting at the one with id 200. spawnItems relies on the same offset through
			// sortId - 200.
			this.levelData[i].name = this.npcs[baseIndex + i].name;
			this.levelData[i].iconPath = this.npcs[baseIndex + i].iconPath;
			this.levelData[i].optionNames = this.npcs[baseIndex + i].optionNames;
			this.levelData[i].optionValues = this.npcs[baseIndex + i].optionValues;
			this.levelData[i].kind = this.npcs[baseIndex + i].kind;
			this.levelData[i].hp = din.readInt();
			this.levelData[i].moveInterval = din.readShort();
			this.levelData[i].blockChance = din.readByte();
			this.levelData[i].idleMax = din.readShort();
			this.levelData[i].hitChance = din.readByte();
			this.levelData[i].attackType = din.readByte();
			this.levelData[i].defense = din.readByte();
			this.levelData[i].rangedDefense = din.readByte();

			String abilityStr = din.readUTF();
			String[] abilities = GraphicsUtil.split(abilityStr, ';');
			// The number of ';' groups in this string sets the length of all ten per-entry arrays. The
			// lifesteal, bonus-hit and stun strings below must not list more groups than this, and each group
			// here needs at least four comma-separated fields.
			this.levelData[i].ranges = new byte[abilities.length];
			this.levelData[i].chances = new byte[abilities.length];
			this.levelData[i].damages = new byte[abilities.length];
			this.levelData[i].attackTypes = new byte[abilities.length];
			this.levelData[i].lifestealChances = new byte[abilities.length];
			this.levelData[i].lifestealAmounts = new byte[abilities.length];
			this.levelData[i].stunChances = new byte[abilities.length];
			this.levelData[i].stunDurations = new byte[abilities.length];
			this.levelData[i].bonusChances = new byte[abilities.length];
			this.levelData[i].bonusDamages = new byte[abilities.length];
			for (int j = 0; j < abilities.length; j++)
			{
				String[] t = GraphicsUtil.split(abilities[j], ',');
				this.levelData[i].ranges[j] = Byte.parseByte(t[0]);
				this.levelData[i].chances[j] = Byte.parseByte(t[1]);
				this.levelData[i].damages[j] = Byte.parseByte(t[2]);
				this.levelData[i].attackTypes[j] = Byte.parseByte(t[3]);
			}
			this.levelData[i].blocksPlayer = din.readByte() == 1;
			this.levelData[i].moveMode = din.readByte();
			String lifestealStr = din.readUTF();
			String[] lifestealParts = GraphicsUtil.split(lifestealStr, ';');
			for (int j = 0; j < lifestealParts.length; j++)
			{
				String[] t = GraphicsUtil.split(lifestealParts[j], ',');
				this.levelData[i].lifestealChances[j] = Byte.parseByte(t[0]);
				if (t.length > 1) {
					this.levelData[i].lifestealAmounts[j] = Byte.parseByte(t[1]);
				}
			}
			String bonusStr = din.readUTF();
			String[] bonusParts = GraphicsUtil.split(bonusStr, ';');
			for (int j = 0; j < bonusParts.length; j++)
			{
				String[] t = GraphicsUtil.split(bonusParts[j], ',');
				this.levelData[i].bonusChances[j] = Byte.parseByte(t[0]);
				if (t.length > 1) {
					this.levelData[i].bonusDamages[j] = Byte.parseByte(t[1]);
				}
			}
			String stunStr = din.readUTF();
			String[] stunParts = GraphicsUtil.split(stunStr, ';');
			for (int j = 0; j < stunParts.length; j++)
			{
				String[] t = GraphicsUtil.split(stunParts[j], ',');
				this.levelData[i].stunChances[j] = Byte.parseByte(t[0]);
				if (t.length > 1) {
					this.levelData[i].stunDurations[j] = Byte.parseByte(t[1]);
				}
			}
			String counterStr = din.readUTF();
			String[] counterParts = GraphicsUtil.split(counterStr, ',');
			this.levelData[i].counterChance = Byte.parseByte(counterParts[0]);
			if (counterParts.length > 1) {
				this.levelData[i].counterDamage = Byte.parseByte(counterParts[1]);
			}
			//解析掉落
			for (int j = 0; j < 2; j++)
			{
				String dropStr = din.readUTF();
				String[] drop = GraphicsUtil.split(dropStr, ',');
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
	private void loadItemTable(String path) throws IOException
	{
		// Reads the item table: a count, then per item its id, name, hero type, icon, slot,
		// category, required level, description, price and seven stat bonuses, followed by four
		// "a" or "a,b" strings of paired bonuses.
		InputStream input = getClass().getResourceAsStream(path);
		DataInputStream din = new DataInputStream(input);
		int typeCount = din.readInt();
		itemTypes = new CardData[typeCount];
		for (int i = 0; i < typeCount; i++)
		{
			itemTypes[i] = new CardData();
			itemTypes[i].itemId = din.readShort();
			itemTypes[i].name = din.readUTF();
			itemTypes[i].heroType = din.readByte();
			itemTypes[i].imageIndex = din.readByte();
			itemTypes[i].slot = din.readByte();
			itemTypes[i].category = din.readByte();
			itemTypes[i].requiredLevel = din.readByte();
			itemTypes[i].description = din.readUTF();
			itemTypes[i].price = din.readInt();

			itemTypes[i].hpBonus = din.readByte();
			itemTypes[i].meleeBonus = din.readByte();
			itemTypes[i].defenseBonus = din.readByte();
			itemTypes[i].rangedBonus = din.readByte();

			itemTypes[i].rangedDefenseBonus = din.readByte();
			itemTypes[i].blockChanceBonus = din.readByte();
			itemTypes[i].hitChanceBonus = din.readByte();

			String pairStr = din.readUTF();
			String[] pair = GraphicsUtil.split(pairStr, ',');
			// Each of these strings is "a" or "a,b". When the second part is absent, its
			// field is left unset.
			itemTypes[i].stunChanceBonus = Byte.parseByte(pair[0]);
			if (pair.length > 1) {
				itemTypes[i].stunDurationBonus = Byte.parseByte(pair[1]);
			}
			pairStr = din.readUTF();
			pair = GraphicsUtil.split(pairStr, ',');
			itemTypes[i].lifestealChanceBonus = Byte.parseByte(pair[0]);
			if (pair.length > 1) {
				itemTypes[i].lifestealAmountBonus = Byte.parseByte(pair[1]);
			}
			pairStr = din.readUTF();
			pair = GraphicsUtil.split(pairStr, ',');
			itemTypes[i].counterChanceBonus = Byte.parseByte(pair[0]);
			if (pair.length > 1) {
				itemTypes[i].counterDamageBonus = Byte.parseByte(pair[1]);
			}
			pairStr = din.readUTF();
			pair = GraphicsUtil.split(pairStr, ',');
			itemTypes[i].curseChanceBonus = Byte.parseByte(pair[0]);
			if (pair.length > 1) {
				itemTypes[i].curseBonus = Byte.parseByte(pair[1]);
			}
		}
		din.close();
		input.close();
	}

	/**
	 * Runs when a caption starts a new map: the old map's objects and tile scripts go, so that
	 * what the script spawns before loadMap belongs to the new map.
	 */
	private void prepareCaption() {
		resetSprites();
	}

	/**
	 * The map showPage (script code 35) opened since the last setupMap; the next setupMap keeps it.
	 */
	private FadeEffect page;

	/**
	 * Makes the map for mapId (/map/<mapId>.m), unless a script opened a page with showPage
	 * between its caption and loadMap, and brings in the images the scene paints.
	 */
	private void setupMap() {
		// A new map is opened unless the current one is the page showPage opened, and the old map
		// is released first. The page is then forgotten, so only one load keeps it.
		if (map == null || map != page) {
			if (map != null) {
				map.release();
			}
			map = new FadeEffect(240, 320);
			map.open(String.valueOf(mapId), true);
		}
		page = null;
		loadActionImages();
		loadButtonImages();
	}

	/**
	 * Rethrows any throwable unchecked: a RuntimeException or an Error as it is, anything else
	 * wrapped.
	 */
	static RuntimeException sneakyThrow(Throwable t) {
		// An Error is thrown from here. A RuntimeException is returned as it is, and any other
		// throwable becomes a new RuntimeException carrying its text. Callers write throw
		// sneakyThrow(t).
		if (t instanceof Error) {
			throw (Error) t;
		}
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		return new RuntimeException(t.toString());
	}

	/**
	 * Clears the tile scripts, the visible and combat lists and the whole object queue, puts the
	 * player back as the only object, and clears the image cache so that the new map loads its own
	 * images.
	 */
	private void resetSprites()
	{
		this.mapScripts.removeAllElements();
		this.visibleObjects.removeAllElements();
		this.enemies.removeAllElements();
		this.projectiles.removeAllElements();
		this.actionQueue.removeAllElements();
		addSprite(this.player);
		for (int i = 0; i < this.actionQueue.size(); i++)
		{
			// Only sprites with a non-zero kind are re-initialised.
			GameObject sprite = (GameObject) this.actionQueue.elementAt(i);
			if ((sprite != null) && (sprite.kind != 0)) {
				sprite.reset();
			}
		}
		// 清除缓存
		InputUtil.imageCache.clear();
	}

	/**
	 * Loads the shared sheets and animations for play once per loaded game; releaseAllResources
	 * clears the flag so they come back after the title.
	 */
	private void loadButtonImages()
	{
		if (!this.imagesLoaded)
		{
			statusSheet = GraphicsUtil.loadCompressedImage(picDirectory + "ui_2_14.p");
			numberSheet = GraphicsUtil.loadCompressedImage(picDirectory + "ui_2_17.p");
			iconSheet = GraphicsUtil.loadCompressedImage(picDirectory + "yun.p");
			orbSheet = GraphicsUtil.loadCompressedImage(picDirectory + "ui_2_16.p");
			Image[] tx = {GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("tx.p").toString())};
			effectAnimations = ActionFile.loadFromResource(new StringBuffer().append(actionPath).append("tx.n").toString(), tx);
			Image[] gold = {InputUtil.loadImage("/action/gold.p")};
			goldAnimation = ActionFile.loadFromResource("/action/gold.n", gold);
			Image[] dead = {GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("dead.p").toString())};
			deathAnimation = ActionFile.loadFromResource(new StringBuffer().append(actionPath).append("dead.n").toString(), dead);
			Image[] dl = {GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("dl.p").toString())};
			actionC = ActionFile.loadFromResource(new StringBuffer().append(actionPath).append("dl.n").toString(), dl);
			this.imagesLoaded = true;
		}
	}

	/**
	 * Adds an object to actionQueue; the next list rebuild sorts it into the per-kind lists.
	 */
	public void addSprite(GameObject sprite)
	{
		this.actionQueue.addElement(sprite);
	}

	public void showNotice(String message)
	{
		// Shifts live notices down one slot, last first, so the oldest of three is overwritten.
		// The boxes are swapped rather than copied, so all three boxes stay in use.
		for (int i = 1; i >= 0; i--) {
			if (this.noticeSlots[1][i] > 0)
			{
				TextBox box = this.noticeBoxes[(i + 1)];
				this.noticeBoxes[(i + 1)] = this.noticeBoxes[i];
				this.noticeBoxes[i] = box;
				this.noticeSlots[0][(i + 1)] = this.noticeSlots[0][i];
				this.noticeSlots[1][(i + 1)] = this.noticeSlots[1][i];
			}
		}
		this.noticeBoxes[0].setText(message, 240, font);
		// The box's scroll offset is kept, negated, in noticeSlots[0] and then reset to 0 on the box.
		// noticeSlots[1] records the noticeDuration value at which the message appeared.
		this.noticeSlots[0][0] = (-this.noticeBoxes[0].offsetX);
		this.noticeBoxes[0].offsetX = 0;
		this.noticeSlots[1][0] = this.noticeDuration;
	}

	/**
	 * Drops pickups where an enemy died. Only drop entry 1 of its unit is rolled; on success it
	 * adds dropCounts items, all made from sort entry 18. One item lands on the enemy. More are
	 * spread over a 3 by 3 grid 30 px apart in random order, skipping cells near the top, on
	 * blocked tiles or over non-enemy objects. Items with no free cell land on the enemy, with ids
	 * -100 and below.
	 */
	void spawnItems(GameObject npc)
	{
		int quantity = 0;
		Vector ids = new Vector(3 * 3);
		// 按掉落几率计算要掉落的物品数量
		for (int i = 1; i < 2; i++)
		{
			// levelData is indexed by sortId - 200, matching how loadUnitTable lines it up with
			// the sort table.
			if (GraphicsUtil.randomInt(0, 100) < this.levelData[(npc.sortId - 200)].dropChances[i])
			{
				quantity += this.levelData[(npc.sortId - 200)].dropCounts[i];
				for (int k = 0; k < this.levelData[(npc.sortId - 200)].dropCounts[i]; k++)
				{
					ids.addElement(new Integer(18));
				}
			}
		}
		if (quantity > 0)
		{
			if (quantity == 1)
			{
				int id = ((Integer)ids.elementAt(0)).intValue();
				addSprite(new CharacterSprite(-100, this.npcs[id], npc.posX, npc.posY, 300));
				return;
			}
			// 在周围3x3的格子中随机寻找空位放置
			Vector indices = new Vector(3 * 3);
			for (int i = 0; i < 3 * 3; i++) {
				indices.addElement(new Integer(i));
			}
			for (int i = 0; i < 3 * 3; i++)
			{
				int pick = GraphicsUtil.randomInt(0, indices.size());
				Integer cell = (Integer)indices.elementAt(pick);
				indices.removeElementAt(pick);

				int tx = npc.posX + (cell.intValue() % 3 - 1) * 30;
				int ty = npc.posY + (cell.intValue() / 3 - 1) * 30;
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
				if (ty < 20) {
					continue;
				}
				if ((!this.map.isPassable(tx / this.map.tileWidth, ty / this.map.tileHeight)) || (!this.map.isPassable((tx + npc.width) / this.map.tileWidth, (ty + npc.height) / this.map.tileHeight))) {
					continue;
				}
				boolean hasSprite = false;
				for (int j = 0; j < this.visibleObjects.size(); j++)
				{
					GameObject other = (GameObject)this.visibleObjects.elementAt(j);
					// Sprites of kind 5 or 6 do not block a drop position.
					if ((other != null) && ((other.kind != 6) && (other.kind != 5)) && (GraphicsUtil.rectsOverlap(tx, ty, npc.width, npc.height, other.posX, other.posY, other.width, other.height)))
					{
						hasSprite = true;
						break;
					}
				}
				if (!hasSprite)
				{
					quantity--;
					int id = ((Integer)ids.elementAt(quantity)).intValue();
					addSprite(new CharacterSprite(-100 - quantity, this.npcs[id], tx, ty, 300));
					if (quantity <= 0) {
						break;
					}
				}
			}
			for (int i = quantity - 1; i >= 0; i--)
			{
				int id = ((Integer)ids.elementAt(i)).intValue();
				addSprite(new CharacterSprite(-100 - i, this.npcs[id], npc.posX, npc.posY, 300));
			}
		}
	}

	// 读取游戏结束图片
	void loadGameOver()
	{
		// A failed load leaves the old picture and the stripes still close; state 21 then ends in
		// game over, state 126.
		try
		{
			this.gameOverImage = GraphicsUtil.loadCompressedImage("/pic/gameover.p");
		}
		catch (Exception ignored) {}
		this.stripesClosing = true;
		this.state = 21;
	}

	// 资源恢复
	void returnToMainMenu()
	{
		// Same as system menu option 4: drop everything and reopen the title.
		releaseAllResources();
		loadMenuImages();
	}

	// 加载开场动画图片
	void loadStartImages()
	{
		// Builds the two title animations. B reuses A's fourth and fifth images, so they are
		// loaded once. The sequence starts on animation 0 of A with the menu not yet ready.
		Image[] imagesA = new Image[6];
		imagesA[0] = GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("start_0_0.p").toString());
		imagesA[1] = GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("start_0_1.p").toString());
		imagesA[2] = GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("start_0_2.p").toString());
		imagesA[3] = GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("start_0_3.p").toString());
		imagesA[4] = GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("start_2.p").toString());
		imagesA[5] = GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("start_3.p").toString());
		this.characterSpriteA = ActionFile.loadFromResource(new StringBuffer().append(actionPath).append("start_0.n").toString(), imagesA);
		Image[] imagesB = new Image[5];
		imagesB[0] = GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("start_1_0.p").toString());
		imagesB[1] = GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("start_1_1.p").toString());
		imagesB[2] = imagesA[4];
		imagesB[3] = imagesA[5];
		imagesB[4] = GraphicsUtil.loadCompressedImage(new StringBuffer().append(actionPath).append("title.p").toString());
		this.characterSpriteB = ActionFile.loadFromResource(new StringBuffer().append(actionPath).append("start_1.n").toString(), imagesB);

		this.sceneIndex = 0;
		this.frameIndex = 0;
		this.startAnimPhase = 0;
		this.mainMenuReady = false;

		setAnimation(this.characterSpriteA);
	}

	// 清除动画
	void releaseStartImages()
	{
		// Drops both title animations and their images.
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

	/**
	 * Points the frame data at animation sceneIndex of the given file and the part for frameIndex.
	 * Errors are printed and the old frame is kept.
	 */
	public void setAnimation(ActionFile animation)
	{
		try
		{
			// 获取当前动画对应的帧数据
			this.startAnimFrames = animation.animations[this.sceneIndex];
			// 获取当前帧的具体显示内容
			this.spriteAnchor = animation.parts[this.startAnimFrames.imageIndices[this.frameIndex]];
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Steps the title animation one frame: A's animation plays once, then B's animation 0 once,
	 * then B's animation 1, which loops with the menu ready.
	 */
	public void advanceStartAnimation()
	{
		this.frameIndex += 1;
		if (this.frameIndex >= this.startAnimFrames.frameCount)
		{
			this.frameIndex = 0;
			switch (this.startAnimPhase)
			{
			case 0:
				this.startAnimPhase = 1;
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
			switch (this.startAnimPhase)
			{
			case 0:
				setAnimation(this.characterSpriteA);
				break;
			case 1:
				setAnimation(this.characterSpriteB);
			}
		}
	}

	/**
	 * Sets the same flag that key 10 in play checks.
	 */
	void setItemMenuLocked(boolean paused)
	{
		this.itemMenuLocked = paused;
	}

	void tickStart()
	{
	}

	/**
	 * Sets hp and its maximum to 1000 and melee damage to 50, and teaches the hero all four of its
	 * own skills.
	 */
	void applyCheatStats()
	{
		this.player.hp = 1000;
		this.player.maxHp = 1000;
		this.player.meleeDamage = 50;
		for (int i = 0; i < 4; i++) {
			// Each role owns four consecutive skill ids. For example, type 2 learns skills 8 to 11.
			this.player.learnSkill(this.player.type * 4 + i);
		}
	}

	/**
	 * Cycles through the heroes the script variable roleNum allows: 1 allows no switch, 2 swaps
	 * types 0 and 1, and 3 cycles 0, 1, 2 and back to 0.
	 */
	void cycleHero()
	{
		switch (Registry.getVariable("roleNum").getValue())
		{
		case 1:
			return;
		case 2:
		{
			switch (this.player.type)
			{
			case 0:
				switchHero(1);
				return;
			case 1:
				switchHero(0);
				return;
			}
			return;
		}
		case 3:
			if (this.player.type < 2)
			{
				switchHero(this.player.type + 1);
			}
			else
			{
				switchHero(0);
			}
			break;
		}
	}

	/**
	 * Loads one intro page: its picture, the next page's picture under it (none on the last page),
	 * the cell grid and a text box placed under the picture. It enters state 5 and restarts the
	 * 500 ms delay.
	 */
	private void loadIntroPage()
	{
		try
		{
			if (this.nextIntroImage != null) {
				this.nextIntroImage = null;
			}
			if (this.introPage < this.introTexts.length - 1) {
				this.nextIntroImage = GraphicsUtil.loadCompressedImage(new StringBuffer().append("/pic/startbg").append(this.introPage + 1).append(".p").toString());
			}
			this.introImage = GraphicsUtil.loadCompressedImage(new StringBuffer().append("/pic/startbg").append(this.introPage).append(".p").toString());
			// A 240 by 160 picture gives 10 rows, 15 columns and 150 cells; pixels beyond whole
			// cells are not redrawn in the dissolve.
			this.gridRows = (this.introImage.getHeight() / 16);
			this.gridColumns = (this.introImage.getWidth() / 16);
			this.gridCount = (this.gridRows * this.gridColumns);
			this.gridOffset = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		int y = 320 - this.introImage.getHeight() - font.getHeight() - 10;
		this.activeTextBox = new TextBox(this.introTexts[this.introPage], 220, y, font.getHeight() / 3, font.getHeight(), font);
		this.state = 5;
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Drops the intro pictures and text when the intro ends or is skipped.
	 */
	private void clearStartBackground()
	{
		this.nextIntroImage = null;
		this.introImage = null;
		this.activeTextBox = null;
	}

	/**
	 * Starts a new game: fresh state and tables, hero type 0, every item type in the shop, level
	 * 1, and the start script queued.
	 */
	private void initGame()
	{
		resetGameState();
		loadGameData();
		enterLevel((byte) 0);
		// One Equipment is added per loaded item type, so itemTypes must be filled by the time
		// enterLevel returns.
		for (int i = 0; i < itemTypes.length; i++) {
			this.shopItems.addElement(new Equipment(itemTypes[i]));
		}
		setText("start.s");
		Registry.setVariable("roleType", new IntVariable(0));
		this.level = 1;
		Registry.setVariable("level", new IntVariable(this.level));
	}

	/**
	 * Turns the target and the player to face each other along the axis where they are farther
	 * apart; a tie uses the vertical axis.
	 */
	void faceEachOther(GameObject target)
	{
		if (Math.abs(target.posX - this.player.posX) > Math.abs(target.posY - this.player.posY))
		{
			if (target.posX > this.player.posX)
			{
				setEntityDirection(target.id, parseDirection("l"));
				this.player.setDirection(parseDirection("r"));
			}
			else
			{
				setEntityDirection(target.id, parseDirection("r"));
				this.player.setDirection(parseDirection("l"));
			}
		}
		else if (target.posY > this.player.posY)
		{
			setEntityDirection(target.id, parseDirection("u"));
			this.player.setDirection(parseDirection("d"));
		}
		else
		{
			setEntityDirection(target.id, parseDirection("d"));
			this.player.setDirection(parseDirection("u"));
		}
	}

	/**
	 * Does nothing when no object has the id.
	 */
	void faceEachOtherById(int targetId)
	{
		GameObject target = findEntity(targetId);
		if (target != null) {
			faceEachOther(target);
		}
	}

	/**
	 * Returns the object's label, the script a talk starts, or null.
	 */
	String getSpriteText(int targetId)
	{
		GameObject target = findEntity(targetId);
		if (target != null) {
			return target.label;
		}
		return null;
	}

	/**
	 * Moves the object at once without collision tests; an unknown id is ignored.
	 */
	void setSpritePosition(int targetId, int x, int y)
	{
		GameObject target = findEntity(targetId);
		if (target != null)
		{
			target.posX = x;
			target.posY = y;
		}
	}

	/**
	 * Returns -1 when no object has the id, which is also a valid position, so scripts cannot tell
	 * the two apart by value alone.
	 */
	int getSpriteX(int targetId)
	{
		GameObject target = findEntity(targetId);
		if (target != null) {
			return target.posX;
		}
		return -1;
	}

	int getSpriteY(int targetId)
	{
		GameObject target = findEntity(targetId);
		if (target != null) {
			return target.posY;
		}
		return -1;
	}

	/**
	 * Returns -2 with no talk partner, which is distinct from -1, the player's id.
	 */
	int getTalkTargetId()
	{
		if (this.talkTarget != null) {
			return this.talkTarget.id;
		}
		return -2;
	}

	/**
	 * Script variables that must exist before the first script runs.
	 */
	void initScriptVars()
	{
		Registry.setVariable("height", new IntVariable(1));
		Registry.setVariable("isPointer", new IntVariable(0));
	}

	/**
	 * Draws the scene with the choice dialog over it. A header box starts at y 50 and pushes the
	 * menu 20 px below its bottom; without a header the menu starts at y 80. With a 40 px header
	 * the menu's top is 110.
	 */
	public void paintChoiceDialog(Graphics g, TextBox text, ScrollMenu activeMenu)
	{
		paintScene(g);
		int menuTop;
		if (text != null)
		{
			int textWidth = text.getWidth();
			int textHeight = text.getHeight();
			int textLeft = 240 - textWidth >> 1;
			int textTop = 50;
			menuTop = textTop + textHeight + 20;
			paintFrame(g, textLeft - 5, textTop - 5, textWidth + 10, textHeight + 10);
			InputUtil.applyClip(g);
			text.paint(g, textLeft, textTop);
		}
		else
		{
			menuTop = 80;
		}
		if (activeMenu != null)
		{
			InputUtil.applyClip(g);
			int menuWidth = activeMenu.getWidth();
			int menuHeight = activeMenu.getHeight();
			int menuLeft = 240 - menuWidth >> 1;
			paintFrame(g, menuLeft - 20, menuTop - 10, menuWidth + 40, menuHeight + 20);
			paintScrollBar(g, activeMenu, menuLeft, menuTop, (byte) 0);
		}
	}

	/**
	 * Shows each of three logos for 20 updates: logo_0 from the constructor, then logo_1 and
	 * logo_2. After the third the picture is dropped and state 6 asks about music.
	 */
	public void updateLogo()
	{
		this.logoTicks += 1;
		if (this.logoTicks >= 20)
		{
			this.logoTicks = 0;
			this.splashImage = null;
			switch (this.logoStep)
			{
			case 0:
			case 1:
				this.logoStep += 1;
				this.splashImage = GraphicsUtil.loadCompressedImage(new StringBuffer().append(picDirectory).append("logo_").append(this.logoStep).append(".p").toString());
				break;
			case 2:
				this.state = 6;
			}
		}
	}

}
