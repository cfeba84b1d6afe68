package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
  implements Runnable, GameCallback {

  private GameCanvas self;

  private static Font font = InputUtil.smallFont;

  private static int fontHeight = font.getHeight();

  private TextBox caption2;

  private int mapId;

  private boolean alignRight;

  private String currentScript;

  private byte actionMode;

  private byte pendingPhase;

  private String[] labels2 = { "", "" };

  private byte[] codes = { -1, -1 };

  private int cameraSpeedX;

  private boolean scrollLocked;

  private boolean finished;

  public TileMap map;

  public int viewX;

  public int viewY;

  private Layer[] layers;

  public Hero player;

  boolean bgmPlaying;

  /**
   * actionQueue holds every object. The other vectors are views that rebuildLists clears and
   * refills.
   */
  private Vector actionQueue = new Vector(100, 20);
  private Vector effectList = new Vector(20, 10);
  public Vector enemies = new Vector(20, 10);
  public Vector items = new Vector(20, 5);
  public Vector switches = new Vector(10);
  public Vector effects = new Vector(5);
  public Vector effects2 = new Vector(10, 2);

  public Vector eventQueue = new Vector(2);
  public Vector spawnPoints = new Vector(2);

  Vector savedStates;

  public boolean levelOver;

  public String caption;

  public int maxProgress;

  public int progress;

  public int warningTimer;

  private Vector pendingObjects;

  private int[][] cooldowns;

  private Image screenImage;

  private Image cacheImage;

  private int lastTileX;

  private int lastTileY;

  private int captionWidth;

  private int captionX;

  private int captionHold;

  private int captionStart;

  private boolean musicEnabled;

  public static AnimationSet audio;

  private static final int[] bitWeights = { 8, 4, 2, 1 };

  private int tickCount;

  /**
   * 更新冷却计时
   */
  void decayCooldowns() {
    // Values below -7 climb by 10. Any other value resets to 3 and counts the paired second-row
    // entry down, never below 0.
    for (int i = 0; i < 3; i++) {
      if (this.cooldowns[0][i] < -7)
        this.cooldowns[0][i] += 10;
      else {
        this.cooldowns[0][i] = 3;

        if (this.cooldowns[1][i] > 0) {
          this.cooldowns[1][i] -= 1;
        }
      }
    }
  }

  /**
   * 更新标题的滚动位置
   */
  void updateVelocity() {
    // captionX counts up to 20. After that captionStart moves right by 2 and is capped at 2.
    if (this.captionX < 20) {
      this.captionX += 1;
    } else {
      this.captionStart += 2;
      if (this.captionStart > 2) {
        this.captionStart = 2;
      }
    }

    if (this.bgmPlaying)
      this.captionHold = 0;
    else {
      this.captionHold += 1;
      // Ten ticks without bgmPlaying push the caption left by 10 per tick until it sits just off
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
    if (this.levelOver) {
      // Starting from 56 and falling by 4 per frame, the warning reaches 0 after 14 frames.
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
        enemy.halt();
        int[] mark = new int[3];
        mark[2] = enemy.objectId;
        // A mark is {x, y, objectId}. The point is offset by one body height for directions 0 and
        // 1 and by one body width for directions 2 and 3. Any other direction leaves x and y at 0.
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
        this.player.targetMarks.addElement(mark);
      }
    }
  }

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
      // With at least one candidate the result always has 6 slots, and the first six candidates
      // are taken in order. The function returns null when there are none.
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

  void rebuildLists() {
    this.effectList.removeAllElements();
    this.enemies.removeAllElements();
    this.items.removeAllElements();
    this.switches.removeAllElements();
    this.effects.removeAllElements();
    this.spawnPoints.removeAllElements();
    this.eventQueue.removeAllElements();
    // The index advances only when nothing was removed. Removing an element shifts the next one
    // into slot i.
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
          // Kind 0 is skipped here because updateFrame already updated the player before
          // rebuilding.
          if (obj.kind != 0) {
            obj.update();
          }
          // Kind 16 objects are listed even when off screen.
          if (obj.kind == 16)
          {
            this.effectList.addElement(obj);
            this.effects.addElement(obj);
          }

          else if (obj.collidesWith(this.viewX, this.viewY, 240, 320))
          {
            this.effectList.addElement(obj);
            switch (obj.kind)
            {
            case 6:
              this.enemies.addElement(obj);

              this.maxProgress = ((Enemy)obj).maxHp;
              this.progress = ((Enemy)obj).hp;
              // levelOver latches after the first living kind-6 object is seen, so the caption and
              // the 56-tick warning are set only once. The progress values still refresh on every
              // rebuild.
              if ((this.progress <= 0) || (this.levelOver))
                break;
              this.caption = ((Enemy)obj).stage.name;
              if (this.mapId == 604) {
                this.caption = "暴风女";
              }
              this.levelOver = true;

              this.warningTimer = 56;

              break;
            case 5:
            case 10:
            case 11:
            case 12:
              this.enemies.addElement(obj);
              break;
            case 7:
              this.items.addElement(obj);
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
              this.items.addElement(obj);
            } else {
              obj.expired = true;
            }
          }
          i++;
        }
      }
    }
    int i = 0;
    while (i < this.effects2.size()) {
      Sprite obj = (Sprite)this.effects2.elementAt(i);
      if (obj.expired) {
        this.effects2.removeElement(obj);
      }
      else
        i++;
    }
  }

  private void refreshVisible()
  {
    this.effectList.removeAllElements();
    for (int i = 0; i < this.actionQueue.size(); i++) { //遍历动作组
      GameObject obj = (GameObject)this.actionQueue.elementAt(i);
      if (obj != null) {
        obj.update();

        if (obj.hidden) { //被隐藏
          continue;
        }

        if ((obj.wanderRange > 0) && ((obj instanceof CharacterSprite))) //可移动角色
        {
          if ((obj.isDisplaced()) || (!canMove(obj))) {
            ((CharacterSprite)obj).faceToward(obj.targetX, obj.targetY);
          }
        }
        if (obj.kind != 16) {
          if (obj.collidesWith(
            this.viewX, this.viewY, 240, 320)) { //在视野内
            this.effectList.addElement(obj);
          }
        }
      }
    }
    updateObjects();
  }

  private void interactWithEnemy(Enemy enemy)
  {
    // While actionId is 13, only the skill range is used and the enemy deals no contact damage.
    if (this.player.actionId == 13) {
      if (this.player.inSkillRange(enemy))
        this.player.attackTarget(enemy);
    }
    else if (!this.player.hidden) {
      if (this.player.inAttackRange(enemy)) {
        this.player.attackTarget(enemy);
      }

      // Marked enemies do not attack on contact.
      if ((enemy.collidesWith(this.player)) && (!enemy.marked))
        enemy.attack(this.player);
    }
  }

  private boolean tryHitEnemies(Sprite arrow)
  {
    if (arrow.owner.kind == 0) { //主角
      for (int j = 0; j < this.enemies.size(); j++) { //遍历所有角色
        Enemy enemy = (Enemy)this.enemies.elementAt(j);
        if (arrow.canHit(enemy)) { //可以攻击
          arrow.attack(enemy);
          if (!arrow.hidden2) {
            arrow.expired = true;
          }
          return true;
        }
      }
    } else if (arrow.canHit(this.player)) { //攻击主角
      arrow.attack(this.player);
      if (!arrow.hidden2) {
        arrow.expired = true;
      }
      return true;
    }
    return false;
  }

  private boolean tryHitTargets(Sprite arrow)
  {
    if (arrow.owner.kind == 0) {
      for (int j = 0; j < this.enemies.size(); j++) //遍历所有角色
      {
        Enemy enemy = (Enemy)this.enemies.elementAt(j);
        if (arrow.canHit(enemy)) {
          arrow.attack(enemy);
          if (!arrow.hidden2) {
            arrow.expired = true;
          }
          return true;
        }
      }
    } else if (arrow.canHit(this.player)) {
      arrow.attack(this.player);

      if (!arrow.hidden2) {
        arrow.expired = true;
      }

      return true;
    }

    return false;
  }

  private void steerEnemy(Enemy enemy)
  {
    // typeId 214 is never steered.
    if (enemy.typeId == 214)
      return;

    if (enemy.marked) {
      return;
    }

    int playerCenterX = this.player.posX + (this.player.width >> 1);
    int playerCenterY = this.player.posY + (this.player.height >> 1);
    if (enemy.subAction == 0) {
      int enemyCenterX = enemy.posX + (enemy.width >> 1);
      int enemyCenterY = enemy.posY + (enemy.height >> 1);
      int distX = Math.abs(enemyCenterX - playerCenterX);
      int distY = Math.abs(enemyCenterY - playerCenterY);

      if ((enemy.shouldAttack) && (!this.player.expired)) { // 可以攻击了
        for (int i = 0; i < enemy.stage.ranges.length; i++) { //遍历动作编号
          // The range test checks both axes separately, so the area is a square. The first index
          // whose range and percent chance both pass decides the action 5 + i and the stats index
          // i.
          if ((distX < enemy.stage.ranges[i]) && (distY < enemy.stage.ranges[i])) { //在攻击范围内
            if (enemy.stage.moveMode == 0) {
              // A tie between the two distances picks the horizontal direction.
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
            if ((GraphicsUtil.randomInt(0, 100) < enemy.stage.chances[i]) &&
              (enemy.canSpawn((byte)(5 + i)))) {
              enemy.shouldAttack = false;
              enemy.idleTicks = 0;
              enemy.setAction((byte)(5 + i));
              enemy.loadLevelStats(i);
              // Returning here skips the wander below for this tick.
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

  private void moveEnemy(Enemy enemy)
  {
    if (enemy.marked) {
      return;
    }

    // Objects with speed above 12 horizontally or 6 vertically go through moveUnitBy instead of a
    // single canMove check.
    if ((enemy.speedX > 12) || (enemy.speedY > 6)) {
      moveUnitBy(enemy, 12, 6);
    } else if (canMove(enemy))
      enemy.move();
  }

  private void updatePlayerState()
  {
    this.player.update();
  }

  private void updateWorld()
  {
    if (canMove(this.player)) {
      this.player.move();
      int playerCenterX = (this.player.posX + (this.player.width >> 1)) / this.map
        .tileWidth;
      int playerCenterY = (this.player.posY + (this.player.height >> 1)) / this.map
        .tileHeight;
      // A map script fires only when the player's center enters a new tile, not on every frame
      // spent on it.
      if ((playerCenterX != this.lastTileX)
        || (playerCenterY != this.lastTileY)) {
        this.lastTileX = playerCenterX;
        this.lastTileY = playerCenterY;
        String script = getMapScript(playerCenterX, playerCenterY);
        if (script != null) {
          setText(script);
        }
      }
    }
    else {
      // When the move is blocked, the player slides 4 px sideways across its facing axis.
      // pickSlideDirection gives the sign, and 0 means no slide.
      int slideStep = 4;

      if ((this.bgmPlaying) && (this.player.actionId == 1)
        && (!canMoveBy(this.player,
        this.player.speedX, this.player.speedY)))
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
      // musicEnabled turns on when the player's base line is more than 275 px below the top of the
      // 320 px view. It is updated only in actionMode 0.
      if (this.player.posY + this.player.animation.baseY - this.viewY > 275)
        this.musicEnabled = true;
      else {
        this.musicEnabled = false;
      }
    }
    for (int i = 0; i < this.enemies.size(); i++) {
      Enemy enemy = (Enemy)this.enemies.elementAt(i);
      // Interaction and steering run only on ticks where GraphicsUtil advances, but movement runs
      // every frame.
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

    // Each switch that overlaps an enemy triggers a counterattack on that enemy every frame.
    for (int i = 0; i < this.switches.size(); i++) {
      Enemy object3 = (Enemy)this.switches.elementAt(i);
      for (int i2 = 0; i2 < this.enemies.size(); i2++) {
        Enemy obj2 = (Enemy)this.enemies.elementAt(i2);
        if (object3.collidesWith(obj2)) {
          this.player.counterAttack(obj2);
        }

      }

    }

    for (int i = 0; i < this.items.size(); i++) {
      Sprite item = (Sprite)this.items.elementAt(i);
      // An item that hit something skips movement this frame.
      if (tryHitEnemies(item))
        continue;
      if (item.locked)
        item.move2();
      else if (!moveUnitBy(item, 12, 6))
        if ((item.owner.kind == 0) &&
          (((Hero)item.owner).type == 1) &&
          (!item.hidden)) {
          item.hidden = true;
          item.timeLeft = audio.animations[0].animation;

          item.timer = 0;
        }
        else {
          item.expired = true;
        }
    }
    updateObjects();
    for (int i = 0; i < this.effects2.size(); i++) {
      Sprite effect = (Sprite)this.effects2.elementAt(i);

      if (tryHitTargets(effect))
        continue;
      effect.move2();
      effect.update();
      effect.nextFrame();
    }
  }

  public void updateObjects()
  {
    if (GraphicsUtil.tickAdvanced())
      for (int i = 0; i < this.effectList.size(); i++)
        ((GameObject)this.effectList.elementAt(i)).nextFrame();
  }

  private int pickSlideDirection()
  {
    int tileX = (this.player.posX + this.player.width / 2) / this.map
      .tileWidth;
    int tileY = (this.player.posY + this.player.height / 2) / this.map
      .tileHeight;

    int score1 = 0;
    int score2 = 0;

    // Each offset list may hold at most 4 entries, since its index also selects from bitWeights.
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

    // Reaching 11 needs the weight 8 plus at least 2 and 1, or 8 and 4. For example, the first
    // three tiles open gives 14. A tie slides toward -1.
    if ((score1 < 11) && (score2 < 11))
      return 0;
    if (score1 >= score2)
      return -1;
    return 1;
  }

  private void updateCamera()
  {
    if ((this.map == null) || (this.scrollLocked)) {
      return;
    }
    // The camera centers the player on the 240×320 screen and is clamped to the map edges.
    this.viewX = (this.player.posX - 120);
    if (this.viewX < 0) {
      this.viewX = 0;
    } else if (this.viewX > this.map.pixelWidth - 240) {
      this.viewX = (this.map.pixelWidth - 240);
    }

    this.viewY = (this.player.posY - 160);
    if (this.viewY < 0) {
      this.viewY = 0;
    } else if (this.viewY > this.map.pixelHeight - 320) {
      this.viewY = (this.map.pixelHeight - 320);
    }

    this.map.scrollTo(this.viewX, this.viewY);
  }

  private boolean canMoveBy(GameObject obj, int dx, int dy)
  {
    // A zero move counts as blocked, so canMove is false for a standing object.
    if ((dx == 0) && (dy == 0))
      return false;
    int newX = obj.posX + dx;
    int newY = obj.posY + dy;

    // Bounds are strict. The top edge must stay more than 18 px below row 0, and the right and
    // bottom edges must stay inside the map.
    if ((newX <= 0) || (newY - 18 <= 0) || (newX + obj.width >= this.map
      .pixelWidth) || (newY + obj.height >= this.map
      .pixelHeight))
    {
      return false;
    }
    // Tiles are tested only for active objects. Every tile the box touches, edges included, must
    // be passable.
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

  private boolean canMove(GameObject obj)
  {
    return checkCollision(obj, obj.speedX, obj.speedY);
  }

  private boolean checkCollision(GameObject obj, int dx, int dy)
  {
    if (!canMoveBy(obj, dx, dy)) {
      return false;
    }
    int newX = obj.posX + dx;
    int newY = obj.posY + dy;
    for (int i = 0; i < this.effectList.size(); i++) {
      GameObject effect = (GameObject)this.effectList.elementAt(i);
      // The object itself and hidden objects never collide.
      if ((effect == obj) || (effect.hidden)) {
        continue;
      }
      switch (obj.kind) {
      case 0:
        switch (effect.kind)
        {
        // Touching a kind 1 object while subAction is 0 sets override 4 if none is set. Moving off
        // clears it only if it is still 4. Either way the overlap test below still applies.
        case 1:
          if ((this.player.subAction == 0) && (this.player
            .touches(effect)))
          {
            if (((CharacterSprite)effect).overrideAction == -1) {
              ((CharacterSprite)effect).setOverrideAction(4);
            }
            break;
          }
          if (((CharacterSprite)effect).overrideAction == 4) {
            ((CharacterSprite)effect).setOverrideAction(-1);
          }
          break;
        case 3:
        case 7:
        case 15:
        case 17:
        case 18:
          continue;
        case 5:
        case 6:
          if (!((Enemy)effect).stage.blocksPlayer) {
            continue;
          }
          break;
        default:
          break;
        }

        if (GraphicsUtil.rectsOverlap(newX, newY, obj.width, obj.height, effect.posX, effect.posY, effect.width, effect.height))
        {
          switch (effect.kind) {
          case 8:
          case 9:
            if (this.player.subAction == 0) {
              // The pickup is dropped from both lists at once so later objects in this same pass
              // cannot collect it again. Kind 8 heals 2, and the other kind adds 50 crystals.
              this.actionQueue.removeElement(effect);
              this.effectList.removeElement(effect);
              if (effect.kind == 8) {
                this.player.heal(2);
                continue;
              }
              addCrystal(50, false);
            }
            continue;
          case 11:
            // The first contact with an object at action 0 only advances it to 1. Later contacts
            // move the hero to its spawn point and, from action 1 or 3, switch it to 2 and send
            // action 10.
            if (!((Hero)obj).autoFire && !effect.flagged) {
              effect.flagged = true;
              if (effect.actionId == 0) {
                effect.setAction((byte)1);
                continue;
              }
              moveHeroTo(newX, newY,
                effect.boxes.hitBox.spawnX, effect.boxes.hitBox.spawnY);
              if ((effect.actionId != 1) && (effect.actionId != 3)) {
                continue;
              }
              effect.setAction((byte)2);
              sendAction(10);
            }
            continue;
          case 12:
            if (effect.actionId == 0) {
              effect.setAction((byte)1);
            }
            continue;
          case 13:
            // This blocks unless its action is 2.
            if (effect.actionId != 2) {
              return false;
            }
            continue;
          case 14:
            if (!effect.flagged) {
              effect.flagged = true;
              if (effect.actionId == 0) {
                effect.setAction((byte)1);
              } else {
                effect.setAction((byte)0);
              }
              // 记录开关状态：键为 对象编号 + 地图编号 * 1000
              int[] state = new int[2];
              // Switch state is keyed by object id plus map id times 1000, so object 12 on map 604
              // gives 604012. Keys stay unique only while object ids are below 1000.
              state[0] = effect.objectId + Registry.get("MAP").getId() * 1000;
              state[1] = effect.actionId;
              int found = 0;
              // Keeps at most one entry per key. A repeat toggle removes the old entry and appends
              // the new one, so the latest change sits at the end.
              for (int j = 0; j < this.savedStates.size(); j++) {
                if (effect.objectId + Registry.get("MAP").getId() * 1000
                  == ((int[])this.savedStates.elementAt(j))[0]) {
                  this.savedStates.removeElementAt(j);
                  this.savedStates.addElement(state);
                  found++;
                  break;
                }
              }
              if (found == 0) {
                this.savedStates.addElement(state);
              }
              if ((effect.script != null) && (this.actionMode == 0)) {
                setText(effect.script);
              }
              // The player is blocked by a switch whether or not it toggled. The flagged mark
              // stops it toggling again every frame until the player steps off, which clears the
              // mark further below.
              return false;
            }
            return false;
          // Any other overlapping kind blocks the player.
          default:
            return false;
          }
        }
        // This is reached only when the player does not overlap this object, because every
        // overlapping case above continues or returns.
        effect.flagged = false;
        break;
      case 5:
      case 6:
        switch (effect.kind)
        {
        case 0:
          // An enemy passes through the player only when it is typeId 203 in action 6.
          if ((obj.typeId == 203) && (obj.actionId == 6))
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
        if (GraphicsUtil.rectsOverlap(newX, newY, obj.width, obj.height, effect.posX, effect.posY, effect.width, effect.height))
        {
          // An enemy stepping on a kind 15 object triggers it without being blocked.
          if (effect.kind == 15) {
            if (effect.actionId == 0)
              effect.setAction((byte)1);
            break;
          }
          if (effect.kind == 13) {
            if (effect.actionId != 2)
              return false;
            break;
          }
          return false;
        }
        break;
      case 7:
        switch (effect.kind) {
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
          if (effect.actionId == 2)
            continue;
          break;
        default:
          break;
        }

        // Kind 7 uses its move box offset rather than its full bounds.
        if (GraphicsUtil.rectsOverlap(newX + obj.boxes.moveBox.offsetX, newY + obj.boxes.moveBox.offsetY, obj.boxes.moveBox.width, obj.boxes.moveBox.height, effect.posX, effect.posY, effect.width, effect.height))
        {
          return false;
        }
        break;
      default:
        // Other kinds collide with objects only when wanderRange is positive.
        if (obj.wanderRange > 0) {
          switch (effect.kind)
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
            if (GraphicsUtil.rectsOverlap(newX, newY, obj.width, obj.height, effect.posX, effect.posY, effect.width, effect.height))
              return false;
            break;
          }
        }

        break;
      }
    }
    return true;
  }

}
