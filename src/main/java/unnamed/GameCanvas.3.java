package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// GameCanvas: movement of game objects with collision checks, hero and actor control,
// the camera and timed updates, key handling, the main input dispatch, and the item and
// equipment menu logic.
// Members used here but declared elsewhere in the class:
//   private String helpText
//   private String aboutText
//   void loadSettings()
//   void saveSettings()
//   void startBgm()
//   void loadMenuImages()
//   void releaseOptionImages()
//   void loadStartBackground()
//   void loadActionImages()
//   void stopGame()
//   void loadGame(String name)
//   void loadGameData()
//   void releaseMenuBackground()
//   void clearStartBackground()
//   void loadSaveHeader(String name)
//   void setText(String text)
//   private void showText(String text)
//   void showTextBox(String text, int index, byte flag)
//   void updateMinigame()
//   void updateConfirmDialog()
//   void updateSlotList()
//   void updateMessageBox()
//   void updateMenu()
//   void handleConfirm()
//   void initPlayerStats()
//   void handleRoleSelection()
//   void pauseGame()
//   void resumeGame()
//   void refreshVisible()
//   void updateCamera()
//   void showItemTooltip()
//   void showWeaponTooltip()
//   void showEquipTooltip()
//   void showTitleTooltip()
//   void showPlayerItemTooltip()
//   void collectReplaceableItems()
//   void accumulateElapsed()
//   private boolean checkCollision(GameObject obj, int dx, int dy)
//   private GameObject findEntity(int id)
//   private GameObject findReadyTask()
//   private String getSpriteText(int spriteId)
public class GameCanvas extends Canvas implements Runnable, GameCallback {
   private GameCanvas self;
	private Thread gameThread;
	private static Font font = InputUtil.smallFont;
	private static int fontHeight = font.getHeight();
	private byte state;
	private byte prevState;
	private TextBox caption2;
	private int mapId;
	private int border;
	Registry listener;
	private String currentScript;
	private String loadName;
	private byte actionMode;
	private byte pendingPhase;
	private String[] saveSlotLabels = {"自动存档", "玩家存档"};
	private String[] labels2 = {"", ""};
	/**
	 * -1 marks an empty save slot.
	 */
	private byte[] codes = {-1, -1};
	String[] labels = {"Auto", "player"};
	private TextBox activeTextBox;
	private byte cameraMode;
	private int cameraSpeedX;
	private int cameraSpeedY;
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
	public static CardData[] entityTypes;
	public int[] statBaseValues = {45, 25, 15, 13, 2, 0, 0, 0, 0};
	public Hero player;
   public boolean interactionEnabled;
	boolean bgmPlaying;
	public boolean autoPlay;
   private Vector actionQueue = new Vector(100, 20);
   private int elapsed;
	private byte overlayMode;
	private final int baseX;
	private final int baseY;
	private int scrollPos;
	private int scrollIndex;
	private String currentMessage;
	private Vector messages;
	private byte bodyFrame;
	private Image[] frames;
	private boolean inPanel;
	static Music bgmPlayer;
	static byte musicFlag;
	private GameObject confirmPanel;
	long elapsedMillis;
	private byte menuOption;
	byte equipSlot;
	private byte cursorIndex;
	private short listCursor;
	private byte blinkPhase;
	private int panelH;
	private Vector itemList;
	private boolean cursorShown;
	private boolean hasNotice;
	DetailState inventory;
	private int stageIndex;
	private int frameWidth;
	public boolean quickSlotEnabled;
	public boolean attackAllowed;
	public boolean mainMenuReady;
	boolean boxMode;
	private byte savedState;

   // Moves obj by its velocity in steps of the given size, stopping at the first blocked step.
   boolean moveUnitBy(GameObject obj, int dx, int dy) {
      int stepX = 0;
      int stepY = 0;
      int remX = 0;
      int remY = 0;
      int steps = 0;
      // Directions 0 to 3 are up, down, left and right. Cases 11 to 22 are driven by the vertical
      // velocity and move half as far sideways. Cases 31 to 42 are driven by the horizontal
      // velocity and move half as far vertically. Any other value leaves every step at 0, so
      // nothing moves and true is returned.
      switch (obj.direction) {
         case 0:
            stepX = 0;
            stepY = -dy;
            // velY carries the sign of the direction, so upward motion needs a negative velY to
            // give a positive step count. For example, velY = -10 and dy = 4 give steps 2 and remY
            // -2, because Java's % keeps the sign of the dividend.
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
            // Unary minus binds before the shift and >> rounds down, so for odd dy the leftward
            // half step is one larger than the rightward one: dy = 5 gives -3 here but 2 in case
            // 12. The same holds for -dx >> 1 in cases 31 and 41.
            stepX = -dy >> 1;
            stepY = -dy;
            steps = obj.velY / stepY;
            // dy must be at least 2 in cases 11 to 22, and dx at least 2 in cases 31 to 42.
            // Otherwise the half step is 0 and % throws ArithmeticException. Cases 0 to 3 need a
            // nonzero dy or dx.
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

      // Each step is checked before it is applied. On a block, obj stays at the last free position
      // and keeps the steps it has already taken.
      for (int k = 0; k < steps; k++) {
         if (!this.checkCollision(obj, stepX, stepY)) {
            return false;
         }

         obj.translate(stepX, stepY);
      }

      // The leftover distance is tested and applied as one combined move after the whole steps.
      if (remY != 0 || remX != 0) {
         if (!this.checkCollision(obj, remX, remY)) {
            return false;
         }

         obj.translate(remX, remY);
      }

      return true;
   }

   /**
    * Places the hero beside (x, y), pushed away along its facing. The first call while the hero is
    * visible also clears input, switches on autoPlay, applies receiveDamage(3, 4) and starts the
    * effect. Setting hidden stops that from repeating, and the setup stays in place even when the
    * target turns out to be blocked.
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

      // For example, facing left (2) with x = 200, offsetX = 8 and width 16 puts the hero at x
      // 176, ending 8 pixels short of 200.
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
      // Tile ranges are inclusive and use x + width, so an edge that lands exactly on a tile
      // border also tests the next row or column.
      int tileX0 = x / this.map.tileWidth;
      int tileY0 = y / this.map.tileHeight;
      int tileX1 = (x + this.player.width) / this.map.tileWidth;
      int tileY1 = (y + this.player.height) / this.map.tileHeight;

      for (int tx = tileX0; tx <= tileX1; tx++) {
         for (int ty = tileY0; ty <= tileY1; ty++) {
            if (!this.map.isOpen(tx, ty)) {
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
    * Mode 0 shows one queued message per call and needs messages to be set. Mode 1 slides the bar
    * in. Mode 2 scrolls currentMessage, which must be non-null, until all of it has passed, then
    * returns to mode 0.
    */
   private void updateText() {
      switch (this.overlayMode) {
         case 0:
            if (this.messages.size() > 0) {
               this.showText((String)this.messages.elementAt(0));
               this.messages.removeElementAt(0);
            }
            break;
         case 1:
            // Starting from 0, the position runs 10, 20, … 70, then snaps to 73 and switches to
            // mode 2 on that same call.
            if (this.scrollPos < 63) {
               this.scrollPos += 10;
            } else {
               this.scrollPos = 73;
               this.overlayMode = 2;
            }
            break;
         case 2:
            this.scrollIndex += 6;
            // Scrolling ends past the text width plus 138. A 100-pixel message stops at 238 after
            // 40 calls of 6.
            if (this.scrollIndex > font.stringWidth(this.currentMessage) + 146 - 8) {
               this.scrollIndex = font.stringWidth(this.currentMessage) + 146 - 8;
               this.overlayMode = 0;
               this.currentMessage = null;
            }
      }
   }

   /**
    * In cameraMode 0 each axis pans toward its target by its speed without overshooting. Arrival
    * needs both axes to match, so a zero speed on an axis that is off target never arrives. In
    * mode 1, frameW counts ticks and the view moves by the speeds, unclamped, until frameW reaches
    * frameH. Any other mode never arrives.
    */
   void updateCamera2() {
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
         if (this.frameW < this.frameH) {
            this.frameW++;
            this.viewX += this.cameraSpeedX;
            this.viewY += this.cameraSpeedY;
         } else {
            arrived = true;
         }
      }

      this.map.setViewPosition(this.viewX, this.viewY);
      this.refreshVisible();
      // On arrival control returns to the map, and listener is called with no null check, so it
      // must be set.
      if (arrived) {
         InputUtil.clearAll();
         this.state = 30;
         this.listener.onFinish();
      }
   }

   /**
    * Ends once frameCount exceeds pendingId. Starting from 0 with pendingId 5, that happens on the
    * sixth call. The listener is told only in actionMode 2.
    */
   void updateTimer() {
      this.frameCount++;
      this.refreshVisible();
      if (this.frameCount > this.pendingId) {
         this.state = 30;
         if (this.listener != null && this.actionMode == 2) {
            this.listener.onFinish();
         }

         InputUtil.clearAll();
      }
   }

   /**
    * The actor arrays are parallel to enemies2 and must be at least as long. Null slots count as
    * finished. With a nonzero speed, an actor walks in a straight line until its progress reaches
    * its distance. With speed 0, actorProgress counts down ticks during which the actor runs its
    * own move(). Once every slot is done the arrays are dropped and control returns to the map.
    */
   void updateMovingActors() {
      this.refreshVisible();
      int allDone = 1;

      for (int idx = 0; idx < this.enemies2.length; idx++) {
         if (this.enemies2[idx] != null) {
            if (this.actorSpeeds[idx] != 0) {
               // Progress is clamped, so it never ends past the distance.
               if (this.actorProgress[idx] < this.actorDistances[idx] - this.actorSpeeds[idx]) {
                  this.actorProgress[idx] = this.actorProgress[idx] + this.actorSpeeds[idx];
               } else {
                  this.actorProgress[idx] = this.actorDistances[idx];
               }

               if (this.actorProgress[idx] >= this.actorDistances[idx]) {
                  this.enemies2[idx].setAction((byte)0);
               } else {
                  this.enemies2[idx].setAction((byte)1);
                  switch (this.actorDirections[idx]) {
                     case 0:
                        this.enemies2[idx].translate(0, -this.actorSpeeds[idx]);
                        break;
                     case 1:
                        this.enemies2[idx].translate(0, this.actorSpeeds[idx]);
                        break;
                     case 2:
                        this.enemies2[idx].translate(-this.actorSpeeds[idx], 0);
                        break;
                     case 3:
                        this.enemies2[idx].translate(this.actorSpeeds[idx], 0);
                  }

                  if (this.enemies2[idx] == this.player) {
                     if (this.finished) {
                        this.updateCamera();
                     } else {
                        this.frameX = this.player.posX - 120;
                        if (this.frameX < 0) {
                           this.frameX = 0;
                        } else if (this.frameX > this.map.mapWidth - 240) {
                           this.frameX = this.map.mapWidth - 240;
                        }

                        this.frameY = this.player.posY - 160;
                        if (this.frameY < 0) {
                           this.frameY = 0;
                        } else if (this.frameY > this.map.mapHeight - 320) {
                           this.frameY = this.map.mapHeight - 320;
                        }
                     }
                  }

                  allDone = 0;
               }
            } else if (this.actorProgress[idx] > 0) {
               this.actorProgress[idx]--;
               this.enemies2[idx].move();
               this.enemies2[idx].setAction((byte)1);
               allDone = 0;
            } else {
               this.enemies2[idx].setAction((byte)0);
            }
         }
      }

      if (allDone != 0) {
         this.enemies2 = null;
         this.actorDirections = null;
         this.actorSpeeds = null;
         this.actorDistances = null;
         this.actorProgress = null;
         this.state = 30;
         if (this.listener != null && this.actionMode == 2) {
            this.listener.onFinish();
         }

         InputUtil.clearAll();
      }
   }

   
   public void hideNotify() {
      // This check keeps a second hide from overwriting savedState with 102, which would make
      // restoreState return to this paused state.
      if (this.state != 102) {
         if (musicFlag != 0) {
            bgmPlayer.stop();
            bgmPlayer = null;
         }

         this.savedState = this.state;
         this.state = 102;
      }
   }

   /**
    * Music restarts only when no player exists. The state then returns to the one saved by
    * hideNotify.
    */
   protected void restoreState() {
      if (bgmPlayer == null) {
         this.startBgm();
      }

      this.state = this.savedState;
   }

   /**
    * Pressed and held are kept exclusive: a press clears the held key and a release clears the
    * pressed one.
    */
   protected void keyPressed(int keyCode) {
      InputUtil.setPressed(keyCode);
      InputUtil.clearHeld();
   }

   protected void keyReleased(int keyCode) {
      InputUtil.setHeld(keyCode);
      InputUtil.clearPressed();
      // player is null until a game is loaded.
      if (this.player != null) {
         this.player.formIndex = 0;
      }
   }

   /**
    * On release during map play this stops walking, turning action 1 back into 0.
    */
   public void handleActionKey() {
      if (InputUtil.hasHeld() && this.state == 30) {
         this.bgmPlaying = false;
         if (this.player.actionId == 1) {
            this.player.setAction((byte)0);
         }

         InputUtil.clearAll();
      }
   }

   public void handleInput() {
      if (!InputUtil.hasPressed()) {
         return;
      }

      switch (this.state) {
         case 1:
         case 2:
            if (InputUtil.consume(10, true)) {
               this.caption2 = null;
               this.state = this.prevState;
            }
            break;
         case 3:
            if (InputUtil.consume(10, true)) {
               // Key 10 turns music off, and fire or key 9 turns it on as musicFlag 2. Both save
               // the setting and return to the previous screen.
               if (musicFlag != 0) {
                  musicFlag = 0;
                  bgmPlayer.stop();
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
         case 5:
            // Keys are ignored until 500 ms have elapsed. Key 10 skips the whole sequence. Key 9
            // first finishes the current animation, and only a later press advances.
            if (this.elapsedMillis > 500L) {
               if (InputUtil.consume(10, true)) {
                  this.clearStartBackground();
                  this.state = 101;
               }

               if (InputUtil.consume(9, true)) {
                  if (this.activeTextBox.animating) {
                     this.activeTextBox.skip();
                  } else {
                     this.activeTextBox.advance();
                  }
               }
            }
            break;
         case 6:
            // Settings are reloaded on every press in this state, before the choice is saved.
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

            // Six entries, 0 to 5, wrapping on left and right.
            if (InputUtil.isLeft()) {
               this.bodyFrame--;
               if (this.bodyFrame < 0) {
                  this.bodyFrame = 5;
               }
            } else if (InputUtil.isRight()) {
               this.bodyFrame++;
               if (this.bodyFrame > 5) {
                  this.bodyFrame = 0;
               }
            }

            if (InputUtil.isFire(true)) {
               switch (this.bodyFrame) {
                  case 0:
                     this.releaseOptionImages();
                     this.stageIndex = 0;
                     this.loadStartBackground();
                     break;
                  case 1:
                     this.boxMode = true;
                     this.loadSaveHeader("x_men box");
                     this.prevState = 10;
                     this.state = 13;
                     break;
                  case 2:
                     this.caption2 = new TextBox(this.helpText, 200, 280, font.getHeight() / 3, font.getHeight(), font);
                     this.prevState = this.state;
                     this.state = 1;
                     break;
                  case 3:
                     this.prevState = this.state;
                     this.state = 3;
                     break;
                  case 4:
                     this.caption2 = new TextBox(this.aboutText, 200, 280, font.getHeight() / 3, font.getHeight(), font);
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
               // pendingPhase indexes saveSlotLabels, labels and codes together, so the three
               // arrays must have the same length.
               this.pendingPhase--;
               if (this.pendingPhase < 0) {
                  this.pendingPhase = (byte)(this.saveSlotLabels.length - 1);
               }
            } else if (InputUtil.isDown()) {
               this.pendingPhase++;
               if (this.pendingPhase >= this.saveSlotLabels.length) {
                  this.pendingPhase = 0;
               }
            } else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
               // A code of -1 marks an empty slot, and the press does nothing. Map 0 runs the
               // start script and stores the slot's code as roleType. Any other map runs
               // "<mapId>.s", so map 12 runs "12.s".
               if (this.codes[this.pendingPhase] != -1) {
                  this.loadGameData();
                  if (this.boxMode) {
                     this.releaseOptionImages();
                     this.loadActionImages();
                     this.boxMode = false;
                  }

                  this.loadGame(new StringBuffer().append("X_men box").append(this.labels[this.pendingPhase]).toString());
                  this.mapId = Registry.get("MAP").getId();
                  if (this.mapId == 0) {
                     this.setText("start.s");
                     Registry.put("roleType", new RoleInfo(this.codes[this.pendingPhase]));
                  } else {
                     this.setText(new StringBuffer().append(this.mapId).append(".s").toString());
                  }
               }
            } else if (InputUtil.consume(10, true)) {
               this.state = this.prevState;
               this.frames = null;
            }
            break;
         case 25:
            updateMinigame();
            break;
         case 30:
            this.handleMapInput();
            break;
         case 50:
            updateConfirmDialog();
            break;
         case 51:
            updateSlotList();
            break;
         case 70:
            updateMessageBox();
            break;
         case 80:
            handleItemMenu();
            break;
         case 81:
            updateMenu();
            break;
         case 102:
            if (InputUtil.consume(10, true)) {
               this.restoreState();
            }
            break;
         case 126:
            handleConfirm();
            break;
         case 127:
            if (this.elapsedMillis > 500L) {
               if (InputUtil.consume(10, true)) {
                  this.releaseMenuBackground();
                  this.state = 30;
                  this.showTextBox("主线剧情至此结束，还有丰富的游戏内容等待您继续体验。", 0, (byte)1);
               }

               if (InputUtil.consume(9, true)) {
                  if (this.activeTextBox.animating) {
                     this.activeTextBox.skip();
                  } else {
                     this.activeTextBox.advance();
                  }
               }
            }
      }
   }

   void setHeroState(int skillId) {
      this.player.learnSkill(skillId);
   }

   void startHeroAction(int skillId) {
      this.listener.onAction();
      this.player.unlimitedEnergy = true;
      this.player.useSkill(skillId);
   }

   // value encodes the action (value / 4) and the direction (value % 4).
   void setActorDirection(int id, int value) {
      // The id must exist. The same holds for stopActor and setActorActive, because the lookup
      // result is used unchecked.
      GameObject actor = this.findEntity(id);
      // For example, value 9 gives action 2 and direction 1.
      int action = value / 4;
      actor.direction = (byte)(value % 4);
      actor.setAction((byte)action);
      actor.callbackPending = true;
      this.listener.onAction();
   }

   int getActorStatus(int id) {
      GameObject actor = this.findEntity(id);
      // Returns -1 when no entity has that id.
      return actor != null ? actor.actionId : -1;
   }

   void stopActor(int id) {
      this.findEntity(id).setAction((byte)3);
   }

   void setActorActive(int id, boolean active) {
      GameObject actor = this.findEntity(id);
      actor.marked = active;
      if (active) {
         actor.reset();
      }
   }

   /**
    * bgmPlaying is cleared on every call and set only when the hero walks or uses fire, so it
    * means "acted this frame". While autoPlay is on, all input is ignored, including pause. Up
    * takes priority over down, left and right.
    */
   private void handleMapInput() {
      this.bgmPlaying = false;
      if (this.autoPlay) {
         return;
      }

      if (this.player.subAction == 0) {
         if (InputUtil.isUp()) {
            this.player.setDirection((byte)0);
            this.bgmPlaying = true;
         } else if (InputUtil.isDown()) {
            this.player.setDirection((byte)1);
            this.bgmPlaying = true;
         } else if (InputUtil.isLeft()) {
            this.player.setDirection((byte)2);
            this.bgmPlaying = true;
         } else if (InputUtil.isRight()) {
            this.player.setDirection((byte)3);
            this.bgmPlaying = true;
         }

         if (this.bgmPlaying) {
            if (this.confirmPanel != null && this.confirmPanel instanceof CharacterSprite) {
               this.confirmPanel.setDirection(((CharacterSprite)this.confirmPanel).layer);
            }

            this.player.setAction((byte)1);
         }

         if (this.interactionEnabled) {
            if (InputUtil.isFire(false)) {
               boolean found = false;
               if (this.player.subAction == 0) {
                  this.confirmPanel = null;
                  this.confirmPanel = this.findReadyTask();
                  if (this.confirmPanel != null && this.confirmPanel.subAction == 0) {
                     this.confirmPanel.imagePath = this.getSpriteText(this.confirmPanel.spriteId);
                     if (this.confirmPanel.imagePath != null) {
                        InputUtil.clearAll();
                        // Turn the target to face the hero.
                        int heroCx = this.player.posX + (this.player.width >> 1);
                        int heroCy = this.player.posY + (this.player.height >> 1);
                        int targetCx = this.confirmPanel.posX + (this.confirmPanel.width >> 1);
                        int targetCy = this.confirmPanel.posY + (this.confirmPanel.height >> 1);
                        // Ties go to the horizontal axis. A target left of the hero gets direction
                        // 3, which faces it toward the hero.
                        if (Math.abs(targetCx - heroCx) >= Math.abs(targetCy - heroCy)) {
                           if (targetCx < heroCx) {
                              this.confirmPanel.setDirection((byte)3);
                           } else {
                              this.confirmPanel.setDirection((byte)2);
                           }
                        } else if (targetCy < heroCy) {
                           this.confirmPanel.setDirection((byte)1);
                        } else {
                           this.confirmPanel.setDirection((byte)0);
                        }

                        if (this.confirmPanel.wanderRange > 0) {
                           this.confirmPanel.setAction((byte)0);
                           ((GameObject)this.confirmPanel).invulnerable = true;
                        }

                        found = true;
                        this.setText(this.confirmPanel.imagePath);
                     }
                  }
               }

               // With nothing to talk to, fire triggers the hero's skill instead.
               if (!found) {
                  this.bgmPlaying = true;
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

      if (!this.player.isDead()) {
         if (this.quickSlotEnabled && InputUtil.consume(22, true)) {
            this.initPlayerStats();
         }

         if (InputUtil.consume(21, true)) {
            this.handleRoleSelection();
         }

         // Key 10 pauses only while attackAllowed is false. Resume is on key 9 where
         // isSupportedAlt holds, and on key 10 otherwise.
         if (!this.attackAllowed && InputUtil.consume(10, true)) {
            this.pauseGame();
         } else if (InputUtil.isSupportedAlt()) {
            if (InputUtil.consume(9, true)) {
               this.resumeGame();
            }
         } else if (InputUtil.consume(10, true)) {
            this.resumeGame();
         }
      }
   }

   /**
    * The menu has three levels. The top level (cursorShown false) offers 0 weapon, 1 title and 2
    * equip, with wrapping, and option 1 has no inner level. The middle level cycles equipSlot 0
    * and 1, or moves through learnedSkills. The inner level (inPanel) picks from itemList through
    * a notice whose choice is blinkPhase: 0 equips and 1 cancels.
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
                  this.showWeaponTooltip();
                  break;
               case 1:
                  this.showTitleTooltip();
                  break;
               case 2:
                  this.showEquipTooltip();
            }
         } else if (InputUtil.isDown()) {
            this.menuOption++;
            if (this.menuOption > 2) {
               this.menuOption = 0;
            }

            switch (this.menuOption) {
               case 0:
                  this.showWeaponTooltip();
                  break;
               case 1:
                  this.showTitleTooltip();
                  break;
               case 2:
                  this.showEquipTooltip();
            }
         } else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
            switch (this.menuOption) {
               case 0:
                  this.cursorShown = true;
                  this.showItemTooltip();
                  break;
               case 1:
                  this.showTitleTooltip();
                  break;
               case 2:
                  this.cursorShown = true;
                  this.showEquipTooltip();
            }
         } else if (InputUtil.consume(10, true)) {
            // Leaving the menu with a category 1 or 3 item in the current slot sets locked2 on the
            // hero.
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

                  // Switching slot re-equips that slot's item and loads the skill effects for its
                  // category, or category 0 when the slot is empty.
                  if (this.player.equips[this.equipSlot] != null) {
                     this.player.loadSkillEffects(this.player.equips[this.equipSlot].info.category);
                     this.player.equip(this.equipSlot, this.player.equips[this.equipSlot]);
                  } else {
                     this.player.loadSkillEffects(0);
                     this.player.equip(this.equipSlot, null);
                  }

                  this.showItemTooltip();
                  break;
               case 2:
                  if (this.cursorIndex > 0) {
                     this.cursorIndex--;
                     this.showEquipTooltip();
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

                  this.showItemTooltip();
                  break;
               case 2:
                  // The skill cursor stops at both ends without wrapping, and stays at 0 when
                  // learnedSkills is empty.
                  if (this.cursorIndex < this.player.learnedSkills.size() - 1) {
                     this.cursorIndex++;
                     this.showEquipTooltip();
                  }
            }
         } else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
            if (this.menuOption == 0) {
               this.collectReplaceableItems();
            }
         } else if (InputUtil.consume(10, true)) {
            this.cursorShown = false;
            switch (this.menuOption) {
               case 0:
                  this.showWeaponTooltip();
                  break;
               case 2:
                  this.cursorIndex = 0;
                  this.showEquipTooltip();
            }
         }
      } else if (this.hasNotice) {
         if (!InputUtil.isLeft() && !InputUtil.isRight()) {
            if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
               if (this.blinkPhase == 0) {
                  Equipment picked = (Equipment)this.itemList.elementAt(this.listCursor);
                  // The replaced item goes back to the inventory before the picked one is
                  // equipped. With the same category, neither the cache nor the skill effects are
                  // touched.
                  if (this.player.equips[this.equipSlot] != null) {
                     this.inventory.equip(this.player.equips[this.equipSlot]);
                     // A different category needs other action images, so drop the cached ones.
                     if (picked.info.category != this.player.equips[this.equipSlot].info.category) {
                        // This runs before loadSkillEffects, so the cached names come from the
                        // action set in use before the change. The ".p" images of every action are
                        // dropped, and so is the set's ".n" image.
                        for (int idx = 0; idx < this.player.actionSet.actionNames.length; idx++) {
                           InputUtil.imageCache.remove(
                              new StringBuffer()
                                 .append("/action/")
                                 .append(this.player.actionSet.actionNames[idx])
                                 .append(".p")
                                 .toString()
                           );
                        }

                        InputUtil.imageCache
                           .remove(new StringBuffer().append("/action/").append(this.player.actionSet.actionName).append(".n").toString());
                        this.player.loadSkillEffects(picked.info.category);
                     }
                  } else {
                     this.player.loadSkillEffects(picked.info.category);
                  }

                  this.player.equip(this.equipSlot, picked);
                  this.inventory.select(picked);
                  this.inPanel = false;
                  this.hasNotice = false;
                  this.showItemTooltip();
               } else {
                  this.hasNotice = false;
               }
            } else if (InputUtil.consume(10, true)) {
               this.hasNotice = false;
            }
         } else {
            // Left or right toggles the notice choice between 0 and 1.
            this.blinkPhase = (byte)(this.blinkPhase == 0 ? 1 : 0);
         }
      } else if (InputUtil.isLeft()) {
         if (this.listCursor > 0) {
            this.listCursor--;
            this.showPlayerItemTooltip();
         }
      } else if (InputUtil.isRight()) {
         if (this.listCursor < this.itemList.size() - 1) {
            this.listCursor++;
            this.showPlayerItemTooltip();
         }
      } else if (InputUtil.consume(9, true) || InputUtil.isFire(true)) {
         this.hasNotice = true;
         this.blinkPhase = 0;
      } else if (InputUtil.consume(10, true)) {
         this.inPanel = false;
         this.showItemTooltip();
      }
   }
}
