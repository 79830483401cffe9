/*
 * Loads game resources into static tables, builds each stage's actors, and saves or restores
 * progress in record stores. One instance, made by getInstance, owns a single resourceStream that
 * every reader opens with openResource and closes with closeStream, so reads run one after
 * another. loadAllData fills each table once, while loadStage reads a map file, builds
 * GameScreen.actors and then picks out the creatures. saveSlot writes a full game state or a level
 * summary, and loadSlot reads either back into GameManager, GameScreen and these fields in the
 * same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameDataLoader {
	/**
	 * Filled from /u/n0 to /u/n6 by loadUiImages.
	 */
	public static Image[] uiImages = new Image[7];

    public static SpriteSheet faceSheet;

    public static AnimSprite uiSheet;

    public static String[] nameTable;

    public static short stageNumber;

    public static String mapName;

    public static byte musicTrack;

    /**
     * Read together with tileAnims and tileFlags from /d/hs.hy by loadHeroSkills.
     */
    public static short[][] tileGrid;

    public static short[][] tileFlags;

    public static short[][] tileAnims;

    public static String[] enemyNames;

    public static short[][] enemyStats;

    public static byte[][] enemySkills;

    public static String[] heroNames;

    public static short[][] heroLevels;

    public static short[][] heroSkills;

    public static short[][] battleFormations;

    public static byte[][][] shopItems;

    public static short[][] questNames;

    public static short[][] questTexts;

    public static short[][] petStats;

    public static short[][] petLevels;

    public static byte[][] petSkills;

    /**
     * Both come from the stage file /d/s<stageNumber>.hy, read with rewardTables by loadStageData.
     */
    public static short minEnemyLevel;

    public static short maxEnemyLevel;

    public static short[][][] rewardTables;

    /**
     * Per-stage arrays from readStage, one entry per sprite; spriteFlags[i] is handed whole to the
     * actor's load, with byte 1 choosing the sprite class and byte 12 linking characters.
     */
    private short[] spriteIds;

    private short[][] spriteOffsets;

    private byte[][] spriteFlags;

    /**
     * Flags saved with each game slot: 256 bytes and 250 booleans, both reallocated by loadHeader.
     */
    public static byte[] flagBytes;

    public static boolean[] flagBits;

    /**
     * Where the player is placed when a stage is built; readGameState sets them from the saved
     * player position.
     */
    public static int startX;

    public static int startY;

    public static int startDirection;

    /**
     * Read from /s/arg.hy at construction and overwritten by the saved stage number when a game
     * slot is loaded.
     */
    public static int progressLevel;

    private static GameDataLoader instance;

    /**
     * The single open resource; each reader must close it before the next one opens.
     */
    private DataInputStream resourceStream;

    private byte activeSlot = 0;

    /**
     * Building the instance runs loadHeader, which also reallocates the flag arrays.
     */
    private GameDataLoader() {
        loadHeader();
    }

    public static GameDataLoader getInstance() {
        if (instance == null) {
            instance = new GameDataLoader();
        }
        return instance;
    }

    /**
     * Each sheet loads once; later calls keep the existing object.
     */
    public static void loadFaceSheet() {
        if (faceSheet == null) {
            faceSheet = SpriteSheet.loadSprite("/n/face");
        }
    }

    public static void loadUiSheet() {
        if (uiSheet == null) {
            uiSheet = AnimSprite.load("/u/ui");
        }
    }

    public static SpriteSheet effectSheet;

    public static void loadEffectSheet() {
        if (effectSheet == null) {
            effectSheet = SpriteSheet.loadSprite("/n/effect");
        }
    }

    /**
     * Narrows n to a short; stageNumber picks the /d/s file read by loadStageData and is written
     * by serializeGame.
     */
    public static void setStageNumber(int n) {
        stageNumber = (short) n;
    }

    public final void loadStage(int n) {
        readStage(n);
    }

    public static void updateStage(int n) {
        SequenceManager.getInstance().loadScript(n);
    }

    /**
     * Fresh flag arrays are allocated before reading, so flags set earlier are dropped; on a read
     * error progressLevel keeps its old value.
     */
    public final void loadHeader() {
        flagBytes = new byte[256];
        flagBits = new boolean[250];
        openResource("/s/arg.hy");
        try {
            progressLevel = resourceStream.readByte();
            closeStream();
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    /**
     * Replaces resourceStream without closing the stream it held.
     */
    private void openResource(String path) {
        resourceStream = new DataInputStream(getClass().getResourceAsStream(path));
    }

    /**
     * Nulling the field after closing leaves no stale stream for the next openResource.
     */
    private void closeStream() throws IOException {
        resourceStream.close();
        resourceStream = null;
    }

    /**
     * Only null entries are loaded, so repeated calls reuse earlier images.
     */
    public static void loadUiImages() {
        for (byte i = 0; i < uiImages.length; i++) {
            if (uiImages[i] == null) {
                uiImages[i] = ImageTools.loadImage(new StringBuffer().append("/u/n").append(i).toString());
            }
        }
    }

    private void readStage(int n) {
        // Reads the map header, hands tile data to TileMap, then reads one record per sprite
        // before building actors.
        openResource(new StringBuffer().append("/w/").append(n).append(".hy").toString());
        try {
            mapName = resourceStream.readUTF();
            musicTrack = resourceStream.readByte();
            TileMap.getInstance().mapId = resourceStream.readByte();
            // Tile set names join the read byte with a letter: a byte of 3 gives 3m and 3c.
            TileMap.getInstance().tileSetNameA = new StringBuffer().append(resourceStream.readByte()).append("m").toString();
            TileMap.getInstance().tileSetNameB = new StringBuffer().append(resourceStream.readByte()).append("c").toString();
            TileMap.getInstance().load();

            // The parameter is reused as the sprite count, read unsigned so it ranges 0 to 255;
            // each record is an id, two offset shorts and a byte-counted flag array.
            n = resourceStream.readUnsignedByte();
            spriteIds = new short[n];
            spriteOffsets = new short[n][2];
            spriteFlags = new byte[n][];
            for (int i = 0; i < n; i++) {
                spriteIds[i] = resourceStream.readShort();
                spriteOffsets[i][0] = resourceStream.readShort();
                spriteOffsets[i][1] = resourceStream.readShort();
                byte b0 = resourceStream.readByte();
                spriteFlags[i] = new byte[b0];
                for (int j = 0; j < b0; j++) {
                    spriteFlags[i][j] = resourceStream.readByte();
                }
            }
            closeStream();
        } catch (Exception ignored) {
        }
        // The actors array gets five slots beyond the stage's sprites, while actorCount covers
        // only the loaded ones.
        GameScreen.actors = new Sprite[spriteIds.length + 5];
        GameScreen.actorCount = spriteIds.length;
        GameScreen.specialCount = 0;
        GameScreen.visibleSpecialCount = 0;
        // Actors are built in file order because readSprite looks back at earlier entries to share
        // data and images.
        for (int i = 0; i < spriteFlags.length; i++) {
            readSprite(i);
            if (((Sprite) GameScreen.actors[i]).isCreature) {
                GameScreen.specialCount++;
            }
        }
        GameScreen.specialActors = new Creature[GameScreen.specialCount + 5];
        GameScreen.specialOrder = new short[GameScreen.specialCount + 5];
        // Creatures are copied into specialActors in actor order, and each records its place there
        // in specialIndex.
        int count = 0;
        for (short s = 0; s < GameScreen.actorCount; s++) {
            if (((Sprite) GameScreen.actors[s]).isCreature) {
                GameScreen.specialActors[count] = (Creature) GameScreen.actors[s];
                ((Creature) GameScreen.specialActors[count]).specialIndex = count;
                count++;
            }
        }
    }

    /**
     * Builds actor i from byte 1 of its flags, tested in order: 0x2 gives an IdleSprite and 0x20
     * reuses the player, neither reading a file; an earlier sprite with the same id is copied
     * through Sprite.create; otherwise /n/<id>.hy is read and the class chosen from bits 0x8, 0x4,
     * 0x40 or 0x80, then 0x10.
     */
    private void readSprite(int i) {
        Image image = null;
        if ((spriteFlags[i][1] & 0x2) != 0) {
            GameScreen.actors[i] = new IdleSprite();
            GameScreen.actors[i].load(spriteOffsets[i], spriteFlags[i]);
            return;
        }
        if ((spriteFlags[i][1] & 0x20) != 0) {
            GameScreen.actors[i] = GameManager.getInstance().getPlayer();
            GameScreen.actors[i].load(spriteOffsets[i], spriteFlags[i]);
            // setPosition runs after load, so the stage start is the last position applied.
            GameScreen.actors[i].setPosition(startX, startY);
            return;
        }
        for (int j = i - 1; j >= 0; j--) {
            if (spriteIds[i] == spriteIds[j]) {
                GameScreen.actors[i] = Sprite.create(Sprite.typeOf(spriteFlags[i][1]), GameScreen.actors[j]);
                if ((spriteFlags[i][1] & 0x40) != 0 || (spriteFlags[i][1] & 0x80) != 0) {
                    linkSprite(i);
                }
                GameScreen.actors[i].load(spriteOffsets[i], spriteFlags[i]);
                return;
            }
        }
        // Ids with the same tens, such as 31 and 35, share one sheet image, taken from the nearest
        // earlier match; without one, /n/3 is loaded further down.
        for (int j = i - 1; j >= 0; j--) {
            if (spriteIds[i] / 10 == spriteIds[j] / 10) {
                image = GameScreen.actors[j].sheet;
                break;
            }
        }
        openResource(new StringBuffer().append("/n/").append(spriteIds[i]).append(".hy").toString());
        try {
            // File layout: an unsigned count of 4-byte pivot records, an unsigned count of cell
            // groups each with its own count of 4-byte cells, run-length animation bytes, then
            // short-counted records of shorts.
            int count = resourceStream.readUnsignedByte();
            byte[][] pivotData = new byte[count][4];
            for (int j = 0; j < count; j++) {
                resourceStream.readFully(pivotData[j]);
            }
            count = resourceStream.readUnsignedByte();
            byte[][][] cellData = new byte[count][][];
            for (int j = 0; j < cellData.length; j++) {
                int frameCount = resourceStream.readUnsignedByte();
                cellData[j] = new byte[frameCount][4];
                for (int k = 0; k < frameCount; k++) {
                    resourceStream.readFully(cellData[j][k]);
                }
            }
            count = resourceStream.readUnsignedByte();
            byte[][] extraBytes = new byte[count][];
            int k = 0;
            int totalFrames = 0;
            // run-length encoded: first half holds repeat counts, second half the values
            for (int j = 0; j < count; j++) {
                int frameCount = resourceStream.readUnsignedByte();
                byte[] bs = new byte[frameCount];
                totalFrames = 0;
                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                    bs[frameIndex] = resourceStream.readByte();
                    // Example: bytes 3,2,9,4 give counts 3 and 2 for values 9 and 4, so the
                    // animation becomes 9,9,9,4,4.
                    if (frameIndex < frameCount >> 1) {
                        totalFrames += bs[frameIndex];
                    }
                }
                extraBytes[j] = new byte[totalFrames];
                k = 0;
                // totalFrames is reused here as the pair index and k as the write position.
                for (totalFrames = 0; totalFrames < frameCount >> 1; totalFrames++) {
                    for (int frameIndex = 0; frameIndex < bs[totalFrames]; frameIndex++) {
                        extraBytes[j][k++] = bs[(frameCount >> 1) + totalFrames];
                    }
                }
            }
            int recordCount = resourceStream.readShort();
            short[][] recordData = new short[recordCount][];
            for (int j = 0; j < recordData.length; j++) {
                int recordLength = resourceStream.readShort();
                recordData[j] = new short[recordLength];
                for (k = 0; k < recordData[j].length; k++) {
                    recordData[j][k] = resourceStream.readShort();
                }
            }
            closeStream();
            // The image is loaded only when no earlier sprite of the same tens group supplied one.
            if (image == null) {
                image = ImageTools.loadImage(new StringBuffer().append("/n/").append(spriteIds[i] / 10).toString());
            }
            // Bits are tested in priority order, so flags holding both 0x8 and 0x4 give a
            // SwitchSprite.
            if ((spriteFlags[i][1] & 0x8) != 0) {
                GameScreen.actors[i] = new SwitchSprite(image, pivotData, cellData, extraBytes, recordData);
            } else if ((spriteFlags[i][1] & 0x4) != 0) {
                GameScreen.actors[i] = new FixedSprite(image, pivotData, cellData, extraBytes, recordData);
            } else if ((spriteFlags[i][1] & 0x40) != 0 || (spriteFlags[i][1] & 0x80) != 0) {
                GameScreen.actors[i] = new Character(image, pivotData, cellData, extraBytes, recordData);
                linkSprite(i);
            } else if ((spriteFlags[i][1] & 0x10) != 0) {
                GameScreen.actors[i] = new ShapeSprite(image, pivotData, cellData, extraBytes, recordData);
            }
            GameScreen.actors[i].load(spriteOffsets[i], spriteFlags[i]);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Searches backwards for the nearest earlier character sprite (bit 0x40 or 0x80) whose flag
     * byte 12 matches, and copies its variant and cells into this one through setSkin; with no
     * match nothing changes.
     */
    private void linkSprite(int index) {
        for (int i = index - 1; i >= 0; i--) {
            if (((spriteFlags[i][1] & 0x40) != 0 || (spriteFlags[i][1] & 0x80) != 0) && spriteFlags[index][12] == spriteFlags[i][12]) {
                ((Character) GameScreen.actors[index]).setSkin(((Character) GameScreen.actors[i]).variant, ((Character) GameScreen.actors[i]).getCells());
                return;
            }
        }
    }

    /**
     * Releases and nulls each non-null actor up to actorCount, drops the per-stage arrays and
     * resets the script manager before the next loadStage rebuilds them.
     */
    public final void releaseStage() {
        if (GameScreen.actors != null) {
            for (int i = 0; i < GameScreen.actorCount; i++) {
                if (GameScreen.actors[i] != null) {
                    GameScreen.actors[i].release();
                    GameScreen.actors[i] = null;
                }
            }
        }
        GameScreen.actors = null;
        GameScreen.specialActors = null;
        GameScreen.getInstance().drawOrder = null;
        GameScreen.getInstance().visibleOrder = null;
        GameScreen.specialOrder = null;
        spriteIds = null;
        spriteOffsets = null;
        spriteFlags = null;
        SequenceManager.getInstance().reset();
    }

    public static void clearRewards() {
        // loadStageData reads these tables again on the next loadAllData.
        rewardTables = null;
    }

    /**
     * Reads the enemy level range and reward tables for the current stageNumber; loadAllData calls
     * it every time, unlike the other tables.
     */
    private void loadStageData() {
        openResource(new StringBuffer().append("/d/s").append(stageNumber).append(".hy").toString());
        try {
            minEnemyLevel = resourceStream.readShort();
            maxEnemyLevel = resourceStream.readShort();
            rewardTables = ImageTools.readShortArray3D(resourceStream, rewardTables);
            closeStream();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    public static short[][] worldNames;

    public final void loadWorldNames() {
        openResource("/w/wn.hy");
        try {
            worldNames = ImageTools.readShortArray2D(resourceStream, worldNames);
            closeStream();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private void loadBattleFormations() {
        openResource("/d/bf.hy");
        try {
            battleFormations = ImageTools.readShortArray2D(resourceStream, battleFormations);
            closeStream();
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    private void loadHeroData() {
        openResource("/d/hero.hy");
        try {
            heroNames = ImageTools.readStringArray(resourceStream, heroNames);
            heroLevels = ImageTools.readShortArray2D(resourceStream, heroLevels);
            heroSkills = ImageTools.readShortArray2D(resourceStream, heroSkills);
            closeStream();
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    private void loadPetData() {
        openResource("/d/pet.hy");
        try {
            petStats = ImageTools.readShortArray2D(resourceStream, petStats);
            petLevels = ImageTools.readShortArray2D(resourceStream, petLevels);
            petSkills = ImageTools.readByteArray2D(resourceStream, petSkills);
            closeStream();
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    private void loadEnemyData() {
        openResource("/d/enemy.hy");
        try {
            enemyNames = ImageTools.readStringArray(resourceStream, enemyNames);
            enemyStats = ImageTools.readShortArray2D(resourceStream, enemyStats);
            enemySkills = ImageTools.readByteArray2D(resourceStream, enemySkills);
            closeStream();
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    private void loadShopData() {
        openResource("/d/shop.hy");
        try {
            shopItems = ImageTools.readByteArray3D(resourceStream, shopItems);
            closeStream();
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    /**
     * The three tables are read only while any of them is null. Afterwards each skill whose
     * tileFlags column 1 is at most the hero level is set to 1 and the rest stay 0; for example,
     * rows needing 1 and 5 with heroLevel 3 give 1,0.
     */
    public final void loadHeroSkills() {
        if (tileGrid == null || tileAnims == null || tileFlags == null) {
            openResource("/d/hs.hy");
            try {
                tileGrid = ImageTools.readShortArray2D(resourceStream, tileGrid);
                tileAnims = ImageTools.readShortArray2D(resourceStream, tileAnims);
                tileFlags = ImageTools.readShortArray2D(resourceStream, tileFlags);
                closeStream();
            } catch (IOException ignored) {
            }
        }
        GameManager.skillLevels = new byte[tileFlags.length];
        for (byte i = 0; i < tileFlags.length; i++) {
            if (tileFlags[i][1] <= GameManager.heroLevel) {
                GameManager.skillLevels[i] = 1;
            }
        }
    }

    private void loadTextData() {
        openResource("/s/t.hy");
        try {
            questNames = ImageTools.readShortArray2D(resourceStream, questNames);
            questTexts = ImageTools.readShortArray2D(resourceStream, questTexts);
            closeStream();
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    /**
     * Reads the string table /s/<name>.hy into nameTable; loadAllData passes n.
     */
    private void loadNamedText(String name) {
        openResource(new StringBuffer().append("/s/").append(name).append(".hy").toString());
        try {
            nameTable = ImageTools.readStringArray(resourceStream, nameTable);
            closeStream();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    public static short[][] worldMap;

    /**
     * Ten flags saved and restored with each game slot.
     */
    public static boolean[] unlockFlags = new boolean[10];

    private void loadWorldMap() {
        openResource("/s/wm.hy");
        try {
            worldMap = ImageTools.readShortArray2D(resourceStream, worldMap);
            closeStream();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Each table loads only while its field is null, so repeated calls cost little and a table
     * left null by a failed read is tried again next time; stage data loads on every call.
     */
    public final void loadAllData() {
        if (GameData.weaponTable == null) {
            GameData.loadWeaponTable();
        }
        if (worldMap == null) {
            loadWorldMap();
        }
        if (battleFormations == null) {
            loadBattleFormations();
        }
        if (heroLevels == null) {
            loadHeroData();
        }
        if (enemyStats == null) {
            loadEnemyData();
        }
        if (petLevels == null) {
            loadPetData();
        }
        if (GameData.unitStats == null) {
            GameData.loadUnitTables();
        }
        if (questTexts == null) {
            loadTextData();
        }
        if (nameTable == null) {
            loadNamedText("n");
        }
        if (shopItems == null) {
            loadShopData();
        }
        loadStageData();
    }

    /**
     * Shared by the save and load methods, each of which opens it anew.
     */
    private static RecordStore recordStore;

    /**
     * Stores SmsOrder.sentCounts as record 1 of store zsly_s, adding it when the store is empty
     * and overwriting it otherwise; any record store error returns false.
     */
    public static boolean saveGame() {
        try {
            boolean newRecord = false;
            recordStore = RecordStore.openRecordStore("zsly_s", true);
            int recordCount;
            if ((recordCount = recordStore.getNumRecords()) < 1) {
                newRecord = true;
            }
            if (newRecord) {
                recordStore.addRecord(SmsOrder.sentCounts, 0,
                        SmsOrder.sentCounts.length);
            } else {
                recordStore.setRecord(1, SmsOrder.sentCounts, 0,
                        SmsOrder.sentCounts.length);
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reverses saveGame: false when the store has no record or record 1 is empty; otherwise
     * sentCounts is replaced by the stored bytes.
     */
    public static boolean loadGame() {
        try {
            recordStore = RecordStore.openRecordStore("zsly_s", true);
            if (recordStore.getNumRecords() < 1) {
                return false;
            }
            int recordSize;
            if ((recordSize = recordStore.getRecordSize(1)) == 0) {
                return false;
            }
            SmsOrder.sentCounts = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Names zsly_1 and zsly_2 store the full game state and update rows 0 and 1 of levelStats; any
     * other name stores only levelStats.
     */
    public final boolean saveSlot(String recordName) {
        try {
            boolean newRecord = false;
            recordStore = RecordStore.openRecordStore(recordName, true);
            int recordCount;
            if ((recordCount = recordStore.getNumRecords()) < 1) {
                newRecord = true;
            }
            byte[] data;
            if (recordName.equals("zsly_1")) {
                activeSlot = 0;
                data = serializeGame();
                updateStats(activeSlot);
            } else if (recordName.equals("zsly_2")) {
                activeSlot = 1;
                data = serializeGame();
                updateStats(activeSlot);
            } else {
                data = serializeState();
            }
            // The data always lives in record 1: an empty store gets it through addRecord, and an
            // existing one has it overwritten.
            if (newRecord) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            return false;
        }
        // After any other save, the zsly_lv summary is saved too; that nested call skips this
        // step, so recursion stops at one level.
        if (!recordName.equals("zsly_lv") && !saveSlot("zsly_lv")) {
            return false;
        }
        return true;
    }

    /**
     * Returns false for an empty store, an empty record 1 or any error; zsly_lv is read as the
     * levelStats summary, every other name as a full game state.
     */
    public final boolean loadSlot(String recordName) {
        try {
            byte[] data;
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.closeRecordStore();
                return false;
            }
            int recordSize;
            if ((recordSize = recordStore.getRecordSize(1)) == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            if (recordName.equals("zsly_lv")) {
                readLevelState(dataStream);
            } else {
                readGameState(dataStream);
            }
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception ignored) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Writes the 2 by 3 levelStats table row by row as six shorts, twelve bytes in all.
     */
    private static byte[] serializeState() {
        byte[] data = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            for (byte i = 0; i < levelStats.length; i++) {
                for (byte j = 0; j < levelStats[i].length; j++) {
                    dataStream.writeShort(levelStats[i][j]);
                }
            }
            data = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();
            return data;
        } catch (IOException ignored) {
        }
        return data;
    }

    /**
     * One row per game slot: [0] becomes 1 once the slot is saved, [1] holds its stage number and
     * [2] the hero level.
     */
    public static short[][] levelStats = new short[][]{{0, 0, 0}, {0, 0, 0}};

    public static byte lastSlot = (byte) -1;

    private static void updateStats(int slot) {
        levelStats[slot][0] = (short) 1;
        levelStats[slot][1] = stageNumber;
        levelStats[slot][2] = (short) GameManager.heroLevel;
    }

    /**
     * The field order here is the save format and must match readGameState read for read.
     */
    private static byte[] serializeGame() {
        byte[] data = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeShort(stageNumber);
            dataStream.writeShort(GameManager.player.x);
            dataStream.writeShort(GameManager.player.y);
            // The player's animId is saved here and returns as startDirection.
            dataStream.writeShort(GameManager.player.animId);
            ImageTools.writeByteArray(dataStream, flagBytes);
            ImageTools.writeBooleanArray(dataStream, flagBits);
            dataStream.writeInt(GameManager.exp);
            dataStream.writeShort(GameManager.heroLevel);
            dataStream.writeInt(((Creature) GameManager.player).hp);
            dataStream.writeInt(GameManager.energy);
            ImageTools.writeShortArray2D(dataStream, GameManager.equipped);
            dataStream.writeInt(GameManager.learnedSkills);
            ImageTools.writeByteArray(dataStream, GameManager.skillLevels);
            dataStream.writeInt(GameManager.gold);
            ImageTools.writeShortArray2D(dataStream, GameManager.itemData);
            ImageTools.writeShortArray3D(dataStream, GameManager.inventory);
            dataStream.writeShort(GameManager.activeSlot);
            ImageTools.writeIntArray2D(dataStream, GameManager.slots);
            ImageTools.writeBooleanArray(dataStream, unlockFlags);
            ImageTools.writeShortArray2D(dataStream, GameScreen.slotEntries);
            data = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();
            return data;
        } catch (IOException ignored) {
        }
        return data;
    }

    /**
     * Fills levelStats in the order serializeState wrote it; a short record leaves the remaining
     * entries unchanged.
     */
    private static void readLevelState(DataInputStream dataStream) {
        try {
            for (byte i = 0; i < levelStats.length; i++) {
                for (byte j = 0; j < levelStats[i].length; j++) {
                    levelStats[i][j] = dataStream.readShort();
                }
            }
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    private static void readGameState(DataInputStream dataStream) {
        GameManager instance = GameManager.getInstance();
        try {
            // The saved stage becomes both stageNumber and progressLevel, and the saved position
            // goes to startX and startY for the next stage build rather than to the player.
            progressLevel = stageNumber = dataStream.readShort();
            startX = dataStream.readShort();
            startY = dataStream.readShort();
            startDirection = dataStream.readShort();
            flagBytes = ImageTools.readByteArray(dataStream, flagBytes);
            flagBits = ImageTools.readBooleanArray(dataStream, flagBits);
            instance.exp = dataStream.readInt();
            instance.heroLevel = dataStream.readShort();
            ((Creature) GameManager.player).hp = dataStream.readInt();
            instance.energy = dataStream.readInt();
            instance.equipped = ImageTools.readShortArray2D(dataStream, GameManager.equipped);
            instance.learnedSkills = dataStream.readInt();
            instance.skillLevels = ImageTools.readByteArray(dataStream, GameManager.skillLevels);
            instance.gold = dataStream.readInt();
            instance.itemData = ImageTools.readShortArray2D(dataStream, GameManager.itemData);
            instance.inventory = ImageTools.readShortArray3D(dataStream, GameManager.inventory);
            instance.activeSlot = dataStream.readShort();
            instance.slots = ImageTools.readIntArray2D(dataStream, GameManager.slots);
            unlockFlags = ImageTools.readBooleanArray(dataStream, unlockFlags);
            GameScreen.slotEntries = ImageTools.readShortArray2D(dataStream, GameScreen.slotEntries);
        } catch (IOException ignored) {
        }
        // The player then reloads its equipment frames and leaves any transform, and any running
        // battle is released and cleared.
        if (GameManager.player != null) {
            GameManager.player.reloadEquipFrames();
            GameManager.getInstance().endTransform();
            if (GameManager.battle != null) {
                GameManager.battle.releaseResources();
                GameManager.battle = null;
            }
        }
    }
}
