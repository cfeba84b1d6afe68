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

public class GameCanvas extends Canvas implements Runnable, GameCallback {
	private GameCanvas self;
	private Thread gameThread;

	private static Font font = InputUtil.smallFont;
	private static int fontHeight = font.getHeight();

	// current screen state, dispatched in updateState()
	private byte state;
	private byte prevState;
	private String aboutText = " \n- "
			+ "关于" + " -\n\n示例工作室代理发行\n\n客服EMAIL：\n\nsupport@mail.example\n\n客服电话：\n\n400-000-0000\n";
	private String helpText = " \n- "
			+ "操作方法" + " -\n\n人物移动：\n导航键 及 2,4,6,8键 \n\n游戏菜单及取消：\n右软键\n\n系统菜单及确定：\n左软键\n\n攻击：\n5键及确定键\n\n技能：\n1、3、7、9键\n\n切换角色：\n#键\n\n注意：\n游戏中来电之后再返回游戏，存在音乐不播放的可能，但不影响游戏进行，请您放心！\n\n\n";

	private TextBox caption2;
	private int mapId;
	private boolean alignRight;

	private int border;

	Registry listener;
	private String currentScript;

	private String loadName;
	private byte actionMode;

	private byte screenType;

	// 存档栏名录
	private String[] saveSlotLabels = { "自动存档", "玩家存档" };

	private String[] labels2 = { "", "" };

	private byte[] codes = { -1, -1 };

	String[] labels = { "Auto", "player" };

	private byte menuType;

	private TextBox activeTextBox;
	private Vector dialogQueue = new Vector();

	private Vector dialogQueueTypes = new Vector();
	private byte cameraMode;

	private int cameraSpeedX;
	private int cameraSpeedY;

	private boolean scrollLocked;

	private int cameraTargetX;

	private int cameraTargetY;

	private int frameX;

	private int frameY;

	private int frameW;

	private int frameH;

	private int frameCount;

	private int pendingId;
	private GameObject[] enemies2;

	private int[] actorDirections;
	private int[] actorSpeeds;

	private int[] actorDistances;
	private int[] actorProgress;

	private boolean finished;

	public FadeEffect map;

	public int viewX;

	public int viewY;

	UnitDef[] levelData;

	private ItemInfo[] npcs;

	public static CardData[] entityTypes;

	public int[] statBaseValues = { 45, 25, 15, 13, 2, 0, 0, 0, 0 };

	public Hero player;

	public boolean interactionEnabled;

	boolean bgmPlaying;

	public boolean autoPlaying;

	private Vector actionQueue = new Vector(100, 20);

	private Vector effectList = new Vector(20, 10);

	public Vector enemies = new Vector(20, 10);

	public Vector items = new Vector(20, 5);

	public Vector switches = new Vector(10);

	public Vector effects = new Vector(5);

	public Vector effects2 = new Vector(10, 2);

	public Vector eventQueue = new Vector(2);

	public Vector pendingEvents = new Vector(2);

	Vector triggerIds;

	Vector savedStates;

	private int elapsed;

	boolean ready;

	public boolean levelOver;

	public String caption;

	public int maxProgress;

	public int progress;

	public int barY = font.getHeight();

	public int barX = 182;

	public int warningTimer;

	private byte overlayMode;

	private final int baseX = 146;

	private final int baseY = font.getHeight() + 4;

	private int scrollPos;

	private int scrollIndex;

	private String currentMessage;

	private Vector messages = new Vector(10);

	private TextBox[] slotIcons = new TextBox[3];

	private int[][] cooldowns = new int[2][3];

	private int timer = 35;

	private Image characterBody;

	private Image characterArm;

	private Image characterShadow;

	private Image introImage;

	private Image background;

	private byte bodyFrame;

	private byte armFrame = 1;

	private boolean frameReverse;

	private Image[] frames;

	boolean helpShown;

	boolean menuOpen;

	boolean skipIntro;

	private Image[] frames2;

	private Image[] arrowImages;

	private Image[] portraits;

	private Image backgroundImage;

	private Image cornerImage;

	public Image menuBackground;

	Image gameBackground;

	Image digitsImage;

	Image iconImage;

	Image pipImage;

	private ActionFile panelRenderer;

	private ActionFile smallRenderer;

	private boolean inPanel;

	private String helpEntry;

	private TextBox tooltip;

	private String speakerName = "暂无任务";

	private String chapterName = "";

	private Image bottomImage;

	static MidiPlayer bgmPlayer;

	static String bgmName = "/x_main.mid";
	/**
	 * musicFlag indexes musicVolumeLevels, so it must stay in the range 0..4. A value of 0 or less
	 * means startBgm plays nothing.
	 */
	static byte musicFlag;
	static final byte[] musicVolumeLevels = { 0, 25, 50, 75, 100 };
	private Vector mapScripts = new Vector(5);
	private int lastTileX;
	private int lastTileY;

	private GameObject pendingTarget;

	long elapsedMillis;

	long startTime;
	long elapsedTime;
	long stateStartTime;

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

	private int captionY;

	private int captionStart;

	final String[] bagNames = { "背包", "仓库" };

	private byte slideOffset;

	private byte menuOption;

	byte equipSlot;

	private byte cursorIndex;

	private byte focusIndex;

	private short listCursor;

	private byte blinkPhase;

	byte startMode = 1;

	private int stageCounter;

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

	int stripeOffsetA = 0;
	int stripeOffsetB = 0;

	boolean scrollUp;
	public static String picDirectory = "/pic/";
	public static String actionPath = "/action/";

	public static Image numberSheet;
	public static Image iconSheet;
	public static Image statusSheet;

	public static Image orbSheet;

	public static ActionFile actionA;

	public static ActionFile audio;

	public static ActionFile actionC;

	private Image splash;

	public static int frameDelay = 50;

	private static final int[] bitWeights = { 8, 4, 2, 1 };

	/**
	 * Indexed as [direction][side][step], and each entry is a {dx, dy} tile offset.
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

	private final int[] expThresholds = { 0, 5236, 10453, 15643, 20791, 25882,
			30902, 35837, 40674, 45400, 50000, 54464, 58779, 62932, 66913,
			70711, 74314, 77715, 80902, 83867, 86603, 89101, 91355, 93358,
			95106, 96593, 97815, 98769, 99452, 99863, 100000 };

	private int stageIndex;

	private int gridOffset;

	private int gridWidth;

	private int frameWidth;

	private int gridCount;

	private Image gridBackground;

	private String[] introTexts = {
			"{fc=s6,bc=0}在经历了上一次失败之后，万磁王沉寂了一段时间。现在，万磁王和他的变种人大军又开始蠢蠢欲动了。\n\n",
			"觉察到万磁王的阴谋以后，X教授派镭射眼和暴风女秘密潜入万磁王的基地进行调查。\n\n",
			"经过调查，镭射眼和暴风女发现万磁王正在酝酿一个惊天的阴谋。为了世界的和平，X战警再度出击。\n\n" };

	private boolean introAdvancing;

	public boolean quickSlotEnabled;

	public boolean attackAllowed;

	private boolean hudHidden;

	public boolean canCast;

	private int[] tempCounters = new int[3];

	public ActionFile soulSprite;

	public ActionFile characterSpriteA;

	public ActionFile characterSpriteB;

	public ActionFrames battleState;

	public FrameBoxes frameBoxes;

	public int menuScrollX;

	public int menuScrollY;

	byte spriteIndex;

	public boolean mainMenuReady;

	int fadeLevel;

	int menuX;
	boolean imagesLoaded;

	boolean boxMode;

	Image splashImage;
	int tickPhase;

	int startupPhase;

	private byte savedState;


	/**
	 * Screen geometry is fixed at 240x320. The canvas starts in state 0, the logo, with the logo
	 * image loaded here.
	 */
	public GameCanvas(Display display) {
		for (int i = 0; i < 3; i++) {
			slotIcons[i] = new TextBox("", 240, 1, font, font.getHeight() + 2);
		}

		setFullScreenMode(true);

		self = this;

		// init input
		InputUtil.init(display, this);

		InputUtil.setClip(0, 0, 240, 320);

		initLayout();

		initScriptVars();

		startupPhase = 0;
		splashImage = GraphicsUtil.loadCompressedImage(picDirectory + "logo_0.p");

		// Logo
		state = 0;
	}

	void initLayout() {
		boxWidth = 176;
		panelH = 204;
		// Subtraction binds tighter than the shift, so this centres the panel on the 240x320
		// screen: (240-176)>>1 = 32 and (320-204)>>1 = 58.
		panelX = 240 - boxWidth >> 1;
		panelY = 320 - panelH >> 1;

	}

	/**
	 * Settings are a single RMS record. Its first byte is musicFlag, which defaults to 2 when the
	 * store is empty.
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

				bais = null;
			} else {
				musicFlag = 2; // default
			}

			recordStore.closeRecordStore();
		} catch (Exception x) {

			GraphicsUtil.printError(x);
		}

	}

	void saveSettings() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("GameSet",
					true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);

			out.writeByte(musicFlag);

			byte[] record = bos.toByteArray();

			// RMS gives the first added record id 1, so record 1 is always the settings record
			// read back by loadSettings.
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
	 * The music restarts only when no player exists or a different track was playing. The three
	 * option images are loaded on every call and dropped again by releaseOptionImages. The other
	 * images are kept once loaded.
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
		characterBody = GraphicsUtil.loadCompressedImage(picDirectory + "option.p");
		characterArm = GraphicsUtil.loadCompressedImage(picDirectory + "optionbg.p");
		characterShadow = GraphicsUtil.loadCompressedImage(picDirectory + "optionframe.p");
		if (menuBackground == null) {
			menuBackground = GraphicsUtil.loadCompressedImage(picDirectory + "ui_menu_bg.p");
		}
		if (bottomImage == null) {
			bottomImage = GraphicsUtil.loadCompressedImage(picDirectory + "back.p");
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
		if (gameBackground == null) {
			gameBackground = GraphicsUtil.loadCompressedImage(picDirectory + "alarm.p");
		}
		bodyFrame = 0;
		state = 10;
	}

	private void releaseOptionImages() {
		characterBody = null;
		characterArm = null;
		characterShadow = null;
		releaseStartImages();
	}

	private void releaseMenuBackground() {
		background = null;
		activeTextBox = null;
	}

	private void loadActionImages() {
		if (frames2 == null) {
			frames2 = new Image[3];
			for (int i = 0; i < frames2.length; i++) {
				frames2[i] = GraphicsUtil.loadCompressedImage(picDirectory + "menu_nu_" + i + ".p");
			}
		}
		if (portraits == null) {
			portraits = new Image[9];
			for (int i = 0; i < portraits.length; i++) {
				portraits[i] = GraphicsUtil.loadCompressedImage(picDirectory + "item_" + i + ".p");
			}
		}

		loadUiMenu();

		if (iconImage == null) {
			iconImage = GraphicsUtil.loadCompressedImage(picDirectory + "ui_num.p");
		}

		if (digitsImage == null) {
			digitsImage = GraphicsUtil.loadCompressedImage(picDirectory + "blood.p");
		}

		if (pipImage == null) {
			pipImage = GraphicsUtil.loadCompressedImage(picDirectory + "skillbg.p");
		}

		soulSprite = ActionFile.loadFromResource(actionPath + "soul.n",
				new Image[] { GraphicsUtil.loadCompressedImage(actionPath + "soul.p") });
	}

	/**
	 * This needs player, map and panelRenderer to be set, because each is dereferenced without a
	 * check. Afterwards, map, panelRenderer and the static sheets are null until they are loaded
	 * again.
	 */
	private void releaseAllResources() {
		player.images = null;
		player.frames = null;
		player.animation = null;
		player.effectImages = null;
		portraits = null;
		backgroundImage = null;
		frames2 = null;

		splash = null;

		mapScripts.removeAllElements();
		effectList.removeAllElements();
		enemies.removeAllElements();
		items.removeAllElements();
		switches.removeAllElements();
		effects2.removeAllElements();
		actionQueue.removeAllElements();
		map.release();
		map = null;

		numberSheet = null;
		iconSheet = null;
		statusSheet = null;
		orbSheet = null;

		pipImage = null;
		iconImage = null;
		if (soulSprite != null) {

			soulSprite.images = null;
			soulSprite = null;
		}
		if (actionA != null) {

			actionA.images = null;
			actionA = null;
		}
		if (audio != null) {

			audio.images = null;
			audio = null;
		}
		if (smallRenderer != null) {

			smallRenderer.images = null;
			smallRenderer = null;
		}
		if (actionC != null) {

			actionC.images = null;
			actionC = null;
		}

		releaseUiMenu();

		GameObject obj;
		for (int i = 0; i < actionQueue.size(); i++) {

			obj = (GameObject) actionQueue.elementAt(i);
			if (obj != null) {
				obj.release();
			}
		}
		player.release();

		imagesLoaded = false;
		InputUtil.imageCache.clear();
	}

	void loadUiMenu() {
		panelRenderer = ActionFile.loadFromResource("/action/ui_menu.n",
				new Image[] { InputUtil.loadImage("/action/ui_menu.p") });
	}

	/**
	 * The cache entry is removed so that the next loadUiMenu reads the image again instead of
	 * reusing a dropped one.
	 */
	void releaseUiMenu() {

		panelRenderer.images = null;

		InputUtil.imageCache.remove("/action/ui_menu.p");
		panelRenderer = null;
	}

	void onEnterState() {
	}

	/**
	 * Time is counted only in states 80 and 81, because pauseGame and resumeGame stamp
	 * stateStartTime when those states are entered.
	 */
	void accumulateElapsed() {
		if (state == 81 || state == 80) {
			elapsedTime += System.currentTimeMillis() - stateStartTime;
		}
	}

	void pauseGame() {
		onEnterState();
		menuOption = 0;
		showWeaponTooltip();

		state = 80;
		stateStartTime = System.currentTimeMillis();
	}

	void resumeGame() {
		focusIndex = 0;
		state = 81;

		stateStartTime = System.currentTimeMillis();
	}

	/**
	 * Any running player is stopped before a new one is made, so only one track plays at a time.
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
	 * Main loop. It runs until DoMidlet.instance.started goes false, which stopGame does, and then
	 * exits the MIDlet. When actionMode is 1 it only sleeps in 50 ms steps, and a pending script
	 * replaces the frame on the pass that runs it.
	 */
	public void run() {
		long startTime = System.currentTimeMillis();
		while (DoMidlet.instance.started) {
			if (isShown()) {
				if (actionMode != 1) {
					if (actionMode == 3) {
						setRunFlag((byte) 0);
					}
					if (actionMode == 0 && currentScript != null) {
						System.out.println("Run Script: " + currentScript);
						if (listener == null) {
							listener = new Registry(self);
						}
						// currentScript is cleared before runScript, so a script name set during
						// the run is kept for the next pass instead of being wiped afterwards.
						loadName = currentScript;
						currentScript = null;
						listener.runScript("/script/" + loadName);
					} else {
						try {
							startTime = System.currentTimeMillis();

							handleInput();
							handleActionKey();

							GraphicsUtil.tickFrame();

							// States 30, 40 and 50 also run updateWorld or rebuildLists on every
							// frame. updateState runs only on frames where tickAdvanced returns
							// true.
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
							repaint();
							serviceRepaints();
						} catch (Throwable e) {
							e.printStackTrace();
						} finally {
							// startTime is reused here as the sleep length, and line 736 resets it
							// on the next frame. With frameDelay 50, a 30 ms frame sleeps 20 ms; a
							// frame of 50 ms or more sleeps only 1 ms.
							long time = System.currentTimeMillis() - startTime;
							startTime = time < frameDelay ? frameDelay - time : 1;

							try {
								Thread.sleep(startTime);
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
			}
		}
		DoMidlet.instance.exit();
	}

	/**
	 * The thread is created once. Later calls do nothing while gameThread is set.
	 */
	public void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public void stopGame() {
		DoMidlet.instance.started = false;
		if (bgmPlayer != null) {
			bgmPlayer.stop();
			bgmPlayer = null;
		}
	}

	private void loadGameData() {
		try {
			loadSortTable("/npc.tbd");
			loadActionData("/enemy.tbd");
			loadRoleData("/item.tbd");

			resetGameState();
		} catch (Exception x) {
			x.printStackTrace();
			GraphicsUtil.printError(x);
		}
	}

	void resetGameState() {

		for (int i = 0; i < 3; i++) {
			cooldowns[0][i] = 0;
			cooldowns[1][i] = 0;
		}

		timerRunning = false;
		interactionEnabled = false;
		autoPlaying = false;
		levelOver = false;
		skipIntro = false;

		helpShown = false;
		menuOpen = false;

		inventory = new DetailState();
		entries = new Vector(20);
		triggerIds = new Vector(5);
		savedStates = new Vector(5);
	}

	/**
	 * index must be a valid index into levelData.
	 */
	private void enterLevel(byte index) {
		player = null;
		player = new Hero(index, levelData[index]);
		player.resetFromStage();
	}

	/**
	 * A text equal to the message now shown is dropped. Other texts are queued, and duplicates
	 * already in the queue are not checked.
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

	private void showText(String text) {
		overlayMode = 1;
		scrollPos = 10;
		scrollIndex = 0;
		currentMessage = new String(text);
	}

	public void setRunFlag(byte flag) {
		actionMode = flag;
	}

	public byte getRunFlag() {
		return actionMode;
	}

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
				if (caption2 != null) {
					caption2.update();
				}
				break;
			}
			// intro text
			case 5: {
				// The intro text starts updating only once a text box exists and more than 500 ms
				// have passed.
				if (activeTextBox == null || elapsedMillis <= 500) {
					break;
				}
				if (activeTextBox.done == false) {
					activeTextBox.update();
					break;
				}
				// After each page but the last, gridOffset counts up to 8, one step per update.
				// The next update then sets introAdvancing, and the one after that moves to the
				// next page. After the last page, state 101 calls initGame.
				if (stageIndex < introTexts.length - 1) {
					if (introAdvancing) {
						++stageIndex;
						loadStartBackground();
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
				if (stageIndex == introTexts.length - 1) {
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
				// State 20 holds for at least 20 updates and then waits until ready is set before
				// moving to state 21.
				if (!ready && actionMode == 2) {
					listener.stop();
				}
				if (elapsed < 20) {
					++elapsed;
					break;
				}
				if (ready) {
					elapsed = 0;
					state = 21;
				}
				break;
			}
			case 21: {
				updateCamera();
				refreshVisible();
				updateTransition();
				break;
			}
			case 25: {
				if (confirmDialog != null) {
					confirmDialog.update();
				}
				if (messageBox != null) {
					messageBox.activateSelected();
				}
				break;
			}
			case 30: {
				updateFrame();
				break;
			}
			case 40: {
				updateCamera2();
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
			case 60: {
				refreshVisible();
				// Each update takes 2 * frameDelay off messageTime, which is 100 with frameDelay
				// 50, so a messageTime of 2000 lasts 20 updates. Unlike state 70, this path calls
				// listener.stop() without a null check.
				if (messageTime > 0) {
					messageTime -= frameDelay << 1;
					break;
				}
				state = prevState;
				listener.stop();
				break;
			}
			case 70: {
				// Starting from 0, the fade goes 0, 30, ..., 210 and is then pinned at 230. The
				// message timer only starts after that.
				if (fadeLevel < 200) {
					fadeLevel += 30;
					break;
				}
				fadeLevel = 230;
				if (activeTextBox != null) {
					activeTextBox.update();
				}
				// With messageTime at 0, state 70 never returns to prevState on its own.
				if (messageTime > 0) {
					messageStart += frameDelay << 1;
					if (messageStart >= messageTime) {
						activeTextBox = null;
						messageTime = 0;
						state = prevState;
						if (listener != null) {
							listener.stop();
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
				updateTimer();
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
		}
		// These three run after every state, including the logo, menu and pause states.
		updateText();
		updateVelocity();
		decayCooldowns();
	}

}
