package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the map screen. The byte state selects the mode: the camera pans set 40,
 * openMenu sets 90, the move queueing methods set 100 and enterTimedState sets 60.
 */
public class GameCanvas
        extends Canvas
        implements Runnable, GameCallback {

    private                    GameCanvas    self;
    private static             int           fontHeight    = ((GameCanvas) null).font.getHeight();

    private                    byte          state;
    private                    byte          prevState;
    private                    TextBox       caption2;
    private                    int           mapId;

    private                    boolean       alignRight;
    private                    int           border;

    Registry                   listener;
    private                    String        currentScript;
    private                    String        loadName;
    private                    String[]      saveSlotLabels      = {"自动存档", "玩家存档"};
    private                    String[]      labels2             = {"",     ""};
    private                    byte[]        codes               = {-1,     -1};
    private                    TextBox       activeTextBox;

    private                    byte          cameraMode;
    private                    int           cameraSpeedX;
    private                    int           cameraSpeedY;
    private                    boolean       scrollLocked;
    private                    int           cameraTargetX;
    private                    int           cameraTargetY;
    private                    int           frameX;
    private                    int           frameY;
    private                    int           frameCount;
    private                    int           pendingId;
    private                    GameObject[]  enemies2;
    private                    int[]         actorDirections;
    private                    int[]         actorSpeeds;
    private                    int[]         actorDistances;

    private                    int[]         actorProgress;
    private                    boolean       finished;
    public                     FadeEffect    map;

    public                     int           viewX;

    public                     int           viewY;
    UnitDef[]                  levelData;
    private                    ItemInfo[]    npcs;
    public static              CardData[]    entityTypes;
    public                     int[]         statBaseValues      = {45, 25, 15,     13,  2,   0,   0,   0,   0};
    public                     Hero          player;
    private                    Vector        actionQueue         = new Vector(100, 20);
    private                    Vector        effectList          = new Vector(20, 10);
    public                     Vector        eventQueue          = new Vector(2);
    Vector                                   triggerIds;

    Vector                                   savedStates;


    public                     boolean       levelOver;
    private                    Vector        messages;
    private                    Image         background;
    private                    Image[]       frames;
    private                    String        speakerName;
    private                    String        chapterName;
    private                    Vector        mapScripts;
    private                    GameObject    confirmPanel;
    long                       messageTime;
    private                    int           captionX;
    private                    int           stageCounter;
    private                    boolean       musicEnabled;
    DetailState                inventory;
    private                    Vector        entries;
    public static              String        picDirectory        = "/pic/";
    private                    int           gridWidth;
    private                    int           frameWidth;
    public                     boolean       autoRepaint;
    private                    boolean       hudHidden;
    public                     boolean       attackAllowed;
    private                    int[]         tempCounters;

    /**
     * Replaces the hero with one of type 0 to 2, keeping position, direction and HP. Asking for
     * the current type or an out-of-range type only prints a console message. State stays at 11
     * during the swap and goes back to its old value afterwards.
     */
    public void switchWorld(int type) {
        if (player.type != type && type >= 0 && type <= 2) {
            byte oldState = state;
            state = 11;
            int savedX = player.posX;
            int savedY = player.posY;
            byte savedDirection = player.direction;
            int savedHp = player.hp;
            // The new Hero is built fresh, so both equipped items go back into the inventory
            // first.
            for (int slot = 0; slot < 2; slot++) {
                if (player.equips[slot] != null) {
                    inventory.addEquipment(player.equips[slot]);
                }
            }
            // This records how many skills the outgoing type had learned, so switching back to it
            // relearns the same number.
            tempCounters[player.type] = player.learnedSkills.size();
            // The old hero leaves actionQueue before the new one is added, so the queue holds a
            // single hero.
            actionQueue.removeElement(player);
            player = new Hero((byte) type, levelData[(byte) type]);
            player.resetFromStage();
            // Damage carries over, but saved HP above the new hero's maxHp is dropped and the
            // value set by resetFromStage stays.
            if (savedHp < player.maxHp) {
                player.hp = savedHp;
            }
            actionQueue.addElement(player);
            // Position and direction are applied after resetFromStage, and the camera is recentred
            // on them.
            applyLevelView(savedDirection, savedX, savedY);
            // Skill ids are type*4+slot. For example, type 1 with 3 saved skills relearns skills
            // 4, 5 and 6.
            for (int slot = 0; slot < tempCounters[type]; slot++) {
                player.learnSkill(player.type * 4 + slot);
            }
            state = oldState;
        } else {
            System.out.println("\u752d\u6362\u4e86\u5427\uff01");
        }
    }

    /**
     * An amount of 0 means a full heal. Any other value goes through addHp.
     */
    public void adjustLevelOffset(int amount) {
        if (amount == 0) {
            player.hp = player.maxHp;
        } else {
            player.addHp(amount);
        }
    }

    public void setEntityValue(int id, int value) {
        GameObject entity = findEntity(id);
        if (entity != null) {
            entity.wanderRange = value;
        }
    }

    /**
     * Centres the camera on the target by subtracting half of a 240x320 view. For example, target
     * (500, 400) on a 1000x800 map gives a camera target of (380, 240). saveFrame keeps the
     * current view so restoreView can return to it.
     */
    public void scrollTo(int targetX, int targetY, int speed, boolean saveFrame) {
        cameraMode = 0;
        cameraTargetX = clampX(targetX - 120);
        cameraTargetY = clampY(targetY - 160);
        cameraSpeedX = speed;
        cameraSpeedY = speed;
        if (saveFrame) {
            frameX = viewX;
            frameY = viewY;
        }
        state = 40;
        listener.refresh();
    }

    /**
     * Pans relative to the current view. The target is clamped to the map, so the actual move can
     * be shorter than dx and dy.
     */
    public void scrollBy(int dx, int dy, int speed, boolean saveFrame) {
        cameraMode = 0;
        cameraTargetX = clampX(viewX + dx);
        cameraTargetY = clampY(viewY + dy);
        cameraSpeedX = speed;
        cameraSpeedY = speed;
        if (saveFrame) {
            frameX = viewX;
            frameY = viewY;
        }
        state = 40;
        listener.refresh();
    }

    /**
     * Keeps a 240-wide view inside the map. On a 1000-wide map, 900 becomes 760. The lower bound
     * is applied last, so a map narrower than 240 gives 0.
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
     * Same rule as clampX for a 320-high view. On an 800-high map, 600 becomes 480.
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
     * Pans back to the saved frame. The target is read before saveFrame overwrites the frame, so
     * calling this twice with saveFrame toggles between two views.
     */
    public void restoreView(int speed, boolean saveFrame) {
        cameraMode = 0;
        cameraTargetX = frameX;
        cameraTargetY = frameY;
        cameraSpeedX = speed;
        cameraSpeedY = speed;
        if (saveFrame) {
            frameX = viewX;
            frameY = viewY;
        }
        state = 40;
        listener.refresh();
    }

    /**
     * Does nothing while a menu is already pending (state 90).
     */
    public void openMenuIfIdle(int menuId) {
        if (state != 90) {
            openMenu(menuId);
            listener.refresh();
        }
    }

    void setAutoScroll(boolean enabled, int margin) {
        alignRight = enabled;
        border = margin;
    }

    /**
     * Jumps with no pan, and always saves the previous view as the frame that restoreView returns
     * to.
     */
    public void setViewPosition(int x, int y) {
        frameX = viewX;
        frameY = viewY;
        viewX = clampX(x - 120);
        viewY = clampY(y - 160);
        map.setOrigin(viewX, viewY);
    }

    /**
     * Input is cleared so a key still held does not act on the menu.
     */
    private void openMenu(int id) {
        InputUtil.clearAll();
        frameCount = 0;
        pendingId = id;
        state = 90;
    }

    private void setSelecting(boolean selecting) {
        scrollLocked = selecting;
    }

    /**
     * prevState keeps the mode to return to once messageTime has run out.
     */
    void enterTimedState(int duration) {
        messageTime = duration;
        prevState = state;
        state = 60;
        listener.refresh();
    }

    public void sendAction(int action) {
        dispatchAction(action, 2);
    }

    private void dispatchAction(int action, int count) {
        if (map != null) {
            // An action of -1 is passed on as 1000000000.
            if (action == -1) {
                map.start(1000000000, count);
            } else {
                map.start(action, count);
            }
        }
    }

    public void clearDialog() {
        if (this.map != null) {
            this.map.clear();
        }
    }

    /**
     * Keeps at most one script per tile. A null or empty script removes the tile's entry, a
     * non-empty one replaces it, and a tile without an entry gets one appended.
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
     * Removes every entry whose script is equal. The index only advances when nothing was removed,
     * because removal shifts the next element into idx.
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
     * Returns null when the tile has no script.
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
     * For the four listed maps, stageCounter counts events with the given eventId while ST holds
     * the given value. The script runs once the count reaches 6 or 3, and again on every later
     * match, because the counter keeps rising.
     */
    void handleEvent(Enemy enemy) {
        if (enemy.kind == 6) {
            levelOver = false;
        }
        switch (mapId) {
            case 103: {
                if (enemy.eventId != 208 || Registry.getVariable("ST").getValue() != 103) break;
                ++stageCounter;
                if (stageCounter < 6) break;
                setText("103fover.s");
                break;
            }
            case 204: {
                if (enemy.eventId != 207 || Registry.getVariable("ST").getValue() != 208) break;
                ++stageCounter;
                if (stageCounter < 6) break;
                setText("204fover.s");
                break;
            }
            case 403: {
                if (enemy.eventId != 208 || Registry.getVariable("ST").getValue() != 403) break;
                ++stageCounter;
                if (stageCounter < 3) break;
                setText("403fover.s");
                break;
            }
            case 800: {
                if (enemy.eventId != 221 || Registry.getVariable("ST").getValue() != 801) break;
                ++stageCounter;
                if (stageCounter < 3) break;
                setText("800fover.s");
            }
        }
        // An enemy with imagePath set starts that script, facing the player, and is kept as
        // confirmPanel. An enemy without one is given action 3.
        if (enemy.imagePath != null) {
            InputUtil.clearAll();
            chasePlayer((GameObject) enemy);
            confirmPanel = enemy;
            setText(enemy.imagePath);
        } else {
            enemy.setAction((byte) 3);
        }
    }

    private void setUnitState(int id, int action) {
        CharacterSprite sprite = (CharacterSprite) findEntity(id);
        sprite.setOverrideAction(action);
    }

    /**
     * Looks up the sort id in the sort table. The listed kinds become an Enemy built from the
     * levelData entry with the same sortId. Every other kind becomes a CharacterSprite whose layer
     * is the direction. Checked exceptions leave through rethrowUnchecked.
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
            if (info == null) {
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
                    if (unitDef == null) {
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
                    if (unitDef == null) {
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
            if (entity == null) return;
            entity.setDirection(direction);
            addSprite(entity);
            // Saved map state is keyed by id + MAP*1000, so entity 7 on map 12 uses 12007. Keys
            // stay unique only while ids are below 1000. A kind 13 entity listed in triggerIds
            // starts in action 1, and a kind 14 entity takes the action stored in its savedStates
            // pair.
            if (entity.kind == 13) {
                for (int idx2 = 0; idx2 < triggerIds.size(); ++idx2) {
                    if (entity.id + Registry.getVariable("MAP").getValue() * 1000 != ((Integer) triggerIds.elementAt(idx2)).intValue()) continue;
                    entity.setAction((byte) 1);
                }
            } else if (entity.kind == 14) {
                for (int idx2 = 0; idx2 < savedStates.size(); ++idx2) {
                    if (entity.id + Registry.getVariable("MAP").getValue() * 1000 != ((int[]) (int[]) savedStates.elementAt(idx2))[0]) continue;
                    entity.setAction((byte) ((int[]) (int[]) savedStates.elementAt(idx2))[1]);
                }
            }
            // Repaints only when autoRepaint is on, the entity is not cached and a listener
            // exists.
            if (!this.autoRepaint || entity.cached || this.listener == null) return;
            this.listener.refresh();
            return;
        }
        catch (Throwable throwable) {
            throw GameCanvas.rethrowUnchecked(throwable);
        }
    }

    /**
     * Position and direction are set before reset, and the camera is updated last so it follows
     * the new position.
     */
    public void applyLevelView(byte direction, int x, int y) {
        this.player.posX = x;
        this.player.posY = y;
        this.player.setDirection(direction);
        this.player.reset();
        this.updateCamera();
    }

    public void setEntityStatus(int id, byte direction) {
        // An id of -1 means the player. An unknown id is ignored.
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
     * One flag sets both hudHidden and musicEnabled.
     */
    public void setSoundEnabled(boolean enabled) {
        this.hudHidden = this.musicEnabled = enabled;
    }

    /**
     * Parallel arrays where index i describes one mover. Each call allocates new arrays, so a new
     * queue replaces any earlier moves.
     */
    private void allocateMoves(int count) {
        this.enemies2 = new GameObject[count];
        this.actorDirections = new int[count];
        this.actorSpeeds = new int[count];
        this.actorDistances = new int[count];
        this.actorProgress = new int[count];
    }

    public void queueMove(int id, int direction, int speed, int distance) {
        this.allocateMoves(1);
        this.enemies2[0] = this.findEntity(id);
        this.actorDirections[0] = direction;
        this.actorSpeeds[0] = speed;
        this.actorDistances[0] = distance;
        this.actorProgress[0] = 0;
        this.state = 100;
        this.listener.refresh();
    }

    public void queueMovesFromLists(ObjectList targets, ObjectList dirs, ObjectList speeds, ObjectList distances) {
        int count = targets.size();
        this.allocateMoves(count);
        int idx = 0;
        while (idx < count) {
            this.enemies2[idx] = this.findEntity(((IntValue) targets.get(idx)).getValue());
            this.actorDirections[idx] = this.parseDirection(((StringItem) dirs.get(idx)).getText());
            this.actorSpeeds[idx] = ((IntValue) speeds.get(idx)).getValue();
            this.actorDistances[idx] = ((IntValue) distances.get(idx)).getValue();
            this.actorProgress[idx] = 0;
            ++idx;
        }
        this.state = 100;
        this.listener.refresh();
    }

    /**
     * A target of -1 (the player) sets finished.
     */
    public void queueMoves(ObjectList targets, int direction, int speed, int distance) {
        int count = targets.size();
        this.allocateMoves(count);
        int idx = 0;
        while (idx < count) {
            if (((IntValue) targets.get(idx)).getValue() == -1) {
                this.finished = true;
            }
            this.enemies2[idx] = this.findEntity(((IntValue) targets.get(idx)).getValue());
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
     * Does not refresh. startSelfMove adds the refresh.
     */
    private void queueSelfMove(int direction, int speed, int distance, boolean finishAfter) {
        this.allocateMoves(1);
        this.enemies2[0] = this.player;
        this.actorDirections[0] = direction;
        this.actorSpeeds[0] = speed;
        this.actorDistances[0] = distance;
        this.actorProgress[0] = 0;
        this.finished = finishAfter;
        this.state = 100;
    }

    public void startSelfMove(int direction, int speed, int distance, boolean finishAfter) {
        this.queueSelfMove(direction, speed, distance, finishAfter);
        this.listener.refresh();
    }

    /**
     * An id of -1 is the player. The search runs from the end, so with duplicate ids the entity
     * added last wins. Returns null if nothing matches.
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

    private void setEntityFlag(int id, boolean flag) {
        GameObject entity = this.findEntity(id);
        entity.hidden = flag;
    }

    /**
     * Removes every entity with this id. The loop runs backwards so a removal does not skip the
     * next element.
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
     * An empty string is stored as null. Slot 0 sets imagePath, the script handleEvent runs, and
     * any other slot sets label.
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

    public int currentYear() {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        // Calendar field 1 is YEAR.
        return instance.get(1);
    }

    public int currentMonth() {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        // Field 2 is MONTH, which counts from 0, hence +1.
        return instance.get(2) + 1;
    }

    public int currentDay() {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        // Field 5 is DAY_OF_MONTH.
        return instance.get(5);
    }

    public int currentHour() {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        // Field 11 is HOUR_OF_DAY (0 to 23).
        return instance.get(11);
    }

    public int currentMinute() {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        // Field 12 is MINUTE.
        return instance.get(12);
    }

    /**
     * Record 1 holds the slot labels, then the labels2 strings, then one portrait code byte per
     * slot, written in this order by saveSaveHeader. An empty store leaves the defaults. On an
     * error, the fields read so far are kept.
     */
    private void loadSaveHeader(String name) {
        try {
            DataInputStream dataIn;
            ByteArrayInputStream byteIn;

            final RecordStore recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() == 0) {
                return;
            }
            final byte[] data = recordStore.getRecord(1);
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            for (int idx = 0; idx < saveSlotLabels.length; ++idx) {
                this.saveSlotLabels[idx] = dataIn.readUTF();
            }
            for (int idx = 0; idx < this.labels2.length; ++idx) {
                this.labels2[idx] = dataIn.readUTF();
            }
            frames = new Image[2];
            for (int idx = 0; idx < this.codes.length; ++idx) {
                this.codes[idx] = dataIn.readByte();
                // A code of -1 means no portrait, and that frames slot stays null.
                if (this.codes[idx] == -1) continue;
                this.frames[idx] = GraphicsUtil.loadCompressedImage(picDirectory + "head" + this.codes[idx] + ".p");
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

    private void saveSaveHeader(String name) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            final DataOutputStream dataOut = new DataOutputStream(byteOut);
            for (int idx = 0; idx < this.saveSlotLabels.length; ++idx) {
                dataOut.writeUTF(this.saveSlotLabels[idx]);
            }
            for (int idx = 0; idx < this.labels2.length; ++idx) {
                dataOut.writeUTF(this.labels2[idx]);
            }
            for (int idx = 0; idx < this.codes.length; ++idx) {
                dataOut.writeByte((int) this.codes[idx]);
            }
            byte[] bytes = byteOut.toByteArray();
            // In a new store the first added record gets id 1, so later saves overwrite record 1.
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
     * The variables are cleared before anything is read, so an empty store or a failed read leaves
     * the registry empty. The field order must match saveGame exactly.
     */
    private void loadGame(String name) {
        Registry.variables.clear();
        try {

            final RecordStore recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() == 0) {
                return;
            }
            final byte[] data = recordStore.getRecord(1);
            final ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            final DataInputStream dataIn = new DataInputStream(byteIn);
            for (int idx = 0; idx < 3; ++idx) {
                this.tempCounters[idx] = dataIn.readInt();
            }
            this.player = Hero.load(dataIn);
            final int count = dataIn.readInt();
            for (int idx = 0; idx < count; ++idx) {
                Registry.setVariable(dataIn.readUTF(), new IntValue(dataIn.readInt()));
            }
            this.attackAllowed = dataIn.readBoolean();
            this.speakerName = dataIn.readUTF();
            this.chapterName = dataIn.readUTF();
            final int count1 = dataIn.readInt();
            for (int idx = 0; idx < count1; ++idx) {
                final short typeIndex = dataIn.readShort();
                // typeIndex indexes entityTypes and is written as a short by saveGame.
                final Equipment equipment = new Equipment(GameCanvas.entityTypes[typeIndex]);
                this.entries.addElement(equipment);
            }
            final int count2 = dataIn.readInt();
            for (int idx = 0; idx < count2; ++idx) {
                final int triggerId = dataIn.readInt();
                this.triggerIds.addElement(new Integer(triggerId));
            }
            final int count3 = dataIn.readInt();
            for (int idx = 0; idx < count3; ++idx) {
                final int[] pair = new int[2];
                pair[0] = dataIn.readInt();
                pair[1] = dataIn.readInt();
                this.savedStates.addElement(pair);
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

    private void saveGame(String name) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            final DataOutputStream dataOut = new DataOutputStream(byteOut);
            for (int idx = 0; idx < 3; ++idx) {
                dataOut.writeInt(this.tempCounters[idx]);
            }
            this.player.save(dataOut);
            // Entries alternate between name and IntValue, so 6 elements give 3 variables.
            final Object[] variables = Registry.getVariableEntries();
            final int count = variables.length / 2;
            dataOut.writeInt(count);
            for (int idx = 0; idx < count; ++idx) {
                dataOut.writeUTF((String) variables[idx * 2]);
                dataOut.writeInt(((IntValue) variables[idx * 2 + 1]).getValue());
            }
            dataOut.writeBoolean(this.attackAllowed);
            dataOut.writeUTF(this.speakerName);
            dataOut.writeUTF(this.chapterName);
            dataOut.writeInt(this.entries.size());
            for (int idx = 0; idx < this.entries.size(); ++idx) {
                dataOut.writeShort(((Equipment) this.entries.elementAt(idx)).cardData.typeIndex);
            }
            dataOut.writeInt(this.triggerIds.size());
            for (int idx = 0; idx < this.triggerIds.size(); ++idx) {
                dataOut.writeInt(((Integer) this.triggerIds.elementAt(idx)).intValue());
            }
            dataOut.writeInt(this.savedStates.size());
            for (int idx = 0; idx < this.savedStates.size(); ++idx) {
                dataOut.writeInt(((int[]) (int[]) this.savedStates.elementAt(idx))[0]);
                dataOut.writeInt(((int[]) (int[]) this.savedStates.elementAt(idx))[1]);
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
            return;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first visible kind 1 entity in effectList that the player can target, or null if
     * there is none.
     */
    private GameObject findReadyTask() {
        int idx = 0;
        while (idx < this.effectList.size()) {
            GameObject entity = (GameObject) this.effectList.elementAt(idx);
            if (entity.kind == 1 && !entity.hidden && this.player.canTarget(entity)) {
                return entity;
            }
            ++idx;
        }
        return null;
    }

    /**
     * Format: an int count, then for each entry a short sortId, UTF name, UTF description, UTF
     * options, a byte kind and a UTF iconPath. Options take the form "name,value;name,value". A
     * name without a value gets "0", so "a,3;b" gives names {a, b} and values {"3", "0"}.
     */
    private void loadSortTable(String path) throws IOException {
        String[] parts;
        InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
        DataInputStream dataIn = new DataInputStream(resourceAsStream);
        int count = dataIn.readInt();
        this.npcs = new ItemInfo[count];
        for (int idx2 = 0; idx2 < count; ++idx2) {
            this.npcs[idx2] = new ItemInfo();
            this.npcs[idx2].sortId = dataIn.readShort();
            this.npcs[idx2].name = dataIn.readUTF();
            this.npcs[idx2].description = dataIn.readUTF();
            parts = GraphicsUtil.split(dataIn.readUTF(), ';');
            this.npcs[idx2].optionNames = new String[parts.length];
            this.npcs[idx2].optionValues = new String[parts.length];
            for (int idx3 = 0; idx3 < parts.length; ++idx3) {
                String[] pair = GraphicsUtil.split(parts[idx3], ',');
                this.npcs[idx2].optionNames[idx3] = pair[0];
                if (pair.length > 1) {
                    this.npcs[idx2].optionValues[idx3] = pair[1];
                    continue;
                }
                this.npcs[idx2].optionValues[idx3] = "0";
            }
            this.npcs[idx2].kind = dataIn.readByte();
            this.npcs[idx2].iconPath = dataIn.readUTF();
        }
        dataIn.close();
        resourceAsStream.close();
    }

}
