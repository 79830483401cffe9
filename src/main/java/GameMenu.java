/*
 * Runs the in-game menus on MIDP Graphics. A singleton holds every cursor, list buffer and scroll
 * value; input methods read KeyInput press and hold states to change them, and drawing methods
 * paint the matching page through uiSprites, DrawUtil and the panel styles in drawPanel. The
 * screen field has two numbering schemes: handleInput with draw covers save, volume, control help,
 * quit and SmsOrder, while update with drawScreen covers the tabbed pages (hero, items, skills,
 * party, quests, map, shop). List data such as selectedEntry and count is rebuilt by setMenuPage,
 * openScreen or openShop before a page is used, then indexed by the cursors. Separate entry points
 * drive the travel map, a timed text reveal and the stage-priced shop.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏菜单系统 - 负责主界面各页面的绘制与交互逻辑
 */
public final class GameMenu {

    /**
     * Created on the first getInstance call, which also runs init, so every later caller shares
     * the same cursors and loaded resources.
     */
    private static GameMenu instance;

    // ---- 菜单状态 ----
    public int screen;       // 当前屏幕类型
    /**
     * Its meaning depends on the page: on the item page it selects the category strip, list,
     * action popup and confirm dialogs; on skill, party and shop pages it picks the list, dialog
     * or SmsOrder stage. Values 13 to 15 are item-page SmsOrder states that map back to 3 to 5.
     */
    public int subState;     // 子状态
    /**
     * Static and filled only by loadSpriteTable, which returns early once it is non-null, so it is
     * read from the resource at most once per run.
     */
    public static short[][] spriteTable;

    // ---- 通用光标 ----
    public int tab;          // 当前标签
    /**
     * On the pause menu it indexes menuOrder. On the item page it is the category 0..4, where
     * category c reads inventory[c + 1]. Elsewhere it is the list row or selected party, quest or
     * world-map entry.
     */
    private int cursor;      // 上方/主光标
    /**
     * Holds a 0/1 option on the save and quit pages and the first visible line on the help page.
     * On the item page it is the 6-wide row index of the list. In the shops it is the column 0..5.
     */
    private int column;      // 下方/列光标
    /**
     * Holds the column inside a 6-item row on the item page, the purchase quantity 1..100 in the
     * shops, and the target slot 0..3 when assigning a skill.
     */
    private int subCursor;   // 子光标
    /**
     * Selects the actionOptions row on the item page (0 equipped item, 1 ordinary list item, 2 or
     * 3 category-4 items). In the shops it holds the total price of the chosen quantity. In the
     * skill upgrade dialog it is the 0/1 button.
     */
    private int mode;        // 模式/类型
    /**
     * Holds the highlighted popup option on the item page. In the shop and skill dialogs it
     * instead records the outcome: 1 for a shortage, which opens SmsOrder when the message closes,
     * and 2 for success.
     */
    private int choice;      // 确认/选择
    /**
     * Used as a 4-wide grid position in the gem picker, as the quick-slot row 0..3 in item state
     * 8, and as the sale quantity, from 1 to the stack count, in item state 9.
     */
    private int row, col;    // 二级光标
    /**
     * Scroll offsets of the map views. On the skill and party pages they are reused as animation
     * counters: cameraX counts ticks up to frameSpeed and cameraY is the current frame.
     * drawItemGrid and drawItemMenu also borrow them for the shown item kind and id.
     */
    private int cameraX, cameraY; // 滚动坐标
    /**
     * Scratch positions for map markers. drawX is also the second preview frame counter during
     * evolution, and the item detail panel stores the item's [3] and [4] values here.
     */
    private int drawX, drawY;     // 绘制位置缓存
    private int tempValue;        // 临时计算值
    /**
     * Reused per page: the item record being acted on, party slot order, quest ids, skill ids, or
     * unlocked world-map indices. Each builder replaces it, so it only matches the page whose
     * builder ran last.
     */
    private short[] selectedEntry; // 选中的条目数据

    /**
     * Row order of the pause menu: each value is the screen number setScreen receives when that
     * row is confirmed, so the SmsOrder page 5 is listed first.
     */
    private static final byte[] menuOrder = {5, 1, 2, 3, 4}; // 菜单项顺序

    /** 菜单文字索引表 */
    public static final short[][][] spriteIndex = {
        {{0,1},{2,3},{4,5},{7,23},{8,9},{10,11},{12,13}},
        {{14},{15,16},{17,18},{19,20},new short[0],{21,22,7,23},{24,14},
           {25,26,27,28,29,30,31,32},{33,34},{35,36},{35,36,37,38},{39,36,40,41},{42,38,24,14}},
        {{43,17},{44,45},{46,47},{48,49},{50,51},{52,47},{53,17},{15,16},{54,55},{56,54},
           {57,58},{59,60},{63,62},{61,62},{52,62},{53,62},{15,16}},
        {{64,65},{66,14},{67,68},{41,55},{69,70},{64,65,71,58,30},{42,38,24,14},
           {72,73},{74,75},{76,77,24,14},{66,14,37,38},{78,43},{79},{80,81}},
        {{82,83},{84,85},{86,87},{88,89},{90,136}},
        {{39,36},{92,93},{94,95},{2,3},{96,38},{71,58,30},{67,68}},
        {{39,36,40,41},{39,36,37,38},{80,81,41,55},{92,93,37,38}},
        {{97,98,10,11},{99,100},{64,65},{101,102},{103,67},{171,172,12,13},{106,107,108,109},
           {101,102},{110,111,99,100,112},{110},{111},{113,55,64,65},{110,111,25,26,103,67,112}},
        {{114,115,25,26},{116,117,99,100},{118,25,26},{116,117,99,100,112},{119,120}},
        {new short[0],{121,122,123,124},{125,126,127},{128,129,130,131},{134,134,137,109}}
    };

    /**
     * Static drawing resources loaded by init. drawEntity and drawIcon are static and read
     * spriteSheet and uiSprites directly, so they need init to have run first.
     */
    public static SpriteSheet spriteSheet;
    public static AnimSprite hudSprites;
    private static Image heroImage;
    public static AnimSprite uiSprites;
    /**
     * Per-area map rectangles loaded from the same stream as wallRects. Each row holds x, y, width
     * and height at [0..3], and [4] is compared with -1 to choose the fill color. Rows are indexed
     * by stage number.
     */
    private short[][] blockRects;
    /**
     * Extra rectangles painted between the block outlines and the block fills on both map views.
     */
    private short[][] wallRects;
    /**
     * Cleared after drawScreen or drawWorldMap paints the full page, and raised again by any key
     * state, openScreen, openShop or restart. Everything drawn inside the needRedraw branches
     * therefore stays on screen until the next key activity.
     */
    public static boolean needRedraw = true;
    /**
     * Length of whatever list the current page shows: items up to the last occupied index, party
     * members, quests, skills, unlocked map entries or shop goods. drawAnimation also overwrites
     * it with the line index on the current page.
     */
    private int count = 0;
    /**
     * First visible row of a paged list. Each draw method recomputes it from the cursor before
     * use, so its stored value carries nothing between pages.
     */
    private int pageStart = 0;

    // 物品使用选项
    private static final byte[][] actionOptions = {
        {3,4,5},
        {6,3,4,5,9},
        {7,8,9},
        {9}
    };

    // 可镶嵌宝石在背包中的下标
    private short[] freeSlots;
    /**
     * Number of valid leading entries in freeSlots. Zero means the gem picker must not open.
     */
    private short freeCount;

    // 属性信息
    private static final byte[] statIcons = {8,10,9,11,6,4,3,5,15,13,12,14};

    /**
     * Help lines painted five at a time starting at column; the help page limits column to length
     * - 5 so the window never runs past the end.
     */
    public final String[] controlHelp = {"<\u64cd\u4f5c", "\u8bf4\u660e>", "", "\u65b9\u5411\u952e\uff1a",
            "\u4e0a\u4e0b\u5de6\u53f3", "\u6570\u5b57\u952e", "2,4,6,8", "\u63a7\u5236\u65b9\u5411", "",
            "\u4e2d\u5fc3\u952e\uff1a", "\u6570\u5b57\u952e5\uff1a", "\u653b\u51fb/\u5bf9\u8bdd", "\u5f00\u5b9d\u7bb1",
            "", "\u5feb\u6377\u680f\uff1a", "\u6570\u5b57\u952e", "1,3,7,9", "\u4f7f\u7528\u5feb\u6377\u680f", "",
            "\u6570\u5b570", "\u5730\u56fe", "", "\u5de6\u8f6f\u952e", "\u786e\u5b9a/\u83dc\u5355",
            "\u53f3\u8f6f\u952e", "\u8fd4\u56de/\u7cfb\u7edf"};

    // 物品页整体重绘标志
    private boolean dialogDone = false;

    /**
     * Fourteen stat ids shown in two columns on the hero page, each read from player.getStat and
     * labelled from spriteIndex[2].
     */
    private static final byte[] statOrder = {8,10,9,11,2,1,6,4,3,5,15,13,12,14};
    /**
     * Public flag with no reader or writer in this file.
     */
    public boolean sceneReady = false;

    // 为真时跳过一次左下角软键图标
    private boolean keepScreen = false;

    // 颜色方案 - 不同风格面板的配色
    private static final int[][] paletteColors = {{6629906, 9000244, 12424296, 14794634, 15914139},
            {2165765, 2889999, 4008735, 4732969, 5127726}, {987146, 1318687, 1783613, 2115154, 2313820},
            {2374725, 3887960, 5993330, 7440772, 8164493}, {1, 0, 7034414, 0}, {2, 0, 7034414, 0},
            {0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726}, {14, 16777215, 15914139, 0},
            {8939581, 13742458, 16777215}, {3823706, 6651771, 14931887},
            {6621456, 15642240, 14507264, 11278080, 6621456}, {6621456, 16706433, 16635651, 14507264, 6621456},
            {80480, 8437998, 32989, 89249, 80480}, {3, 0, 7034414, 0}, {5579535, 7683613, 9129767, 9129767, 9852972},
            {20, 0, 7034414, 0}, {20, 0, 7034414, 0}, {20, 0, 8158332, 0}, {269110, 402499, 602712, 736101, 802924},
            {24, 0, 0, 0}, {2374725, 3887960, 5993330, 7440772, 8164493},
            {7680013, 9914628, 12083200, 13859584, 15111170}, {21, 0, 8158332, 0}, {18, 0, 8158332, 0}, {0, 0, 0, 0, 0},
            {24, 0, 8158332, 0}, {25, 0, 8158332, 0}};

    // 动画/读取状态
    public static boolean isLoading = false;
    private short[][] animFrames;
    /**
     * Ticks added to animTime per update; holding key 16 multiplies the step by four.
     */
    private byte animSpeed = 1;
    /**
     * Tick budget for the text reveal: four ticks per glyph across all lines, or 60 when no text
     * sheet is loaded.
     */
    private short animTotal = 0;
    /**
     * Accumulated ticks; once it exceeds animTotal, the reveal counts as finished.
     */
    private short animTime = 0;
    /**
     * Index of the line being revealed. Lines are shown in pages of four.
     */
    private byte animFrameIndex;
    /**
     * Number of glyphs already shown on the current line, minus one.
     */
    private byte animSubFrame;
    private Image animBackground;

    // 商店: 货币类型与商品组
    private int stage;
    /**
     * Row of GameDataLoader.shopItems used by drawItemGrid and updateShopBuy; resetShop and
     * openShop set it.
     */
    private int group;
    /**
     * The constructor marks column 0 of every row with -1.
     */
    private short[][] slots = new short[5][4];

    // ---- 屏幕切换 ----

    private void setScreen(int newScreen) {
        // After storing the page, it clears column so the save and quit pages start on option 0
        // and the help text starts at its top. Page 5 opens the SmsOrder view with
        // SmsOrder.stageOrder before its first frame.
        screen = newScreen;
        switch (screen) {
            case 1: case 2: case 3: case 4:
                column = 0;
                break;
            case 5:
                SmsOrder.getInstance().open(SmsOrder.stageOrder, 0);
                break;
        }
    }

    public final void reset() {
        // Clears only the pause-menu position; subState, tab, mode and choice keep their values.
        screen = 0; cursor = 0; column = 0; subCursor = 0;
    }

    // ---- 各页面输入处理 ----

    public final void handleInput() {
        // Pause-menu input. Each case handles at most one key per call and returns right after a
        // cursor move, so a move and a confirm cannot both happen in one frame.
        switch (screen) {
            case 0: // 主菜单
                // While a message is shown, only key 12304 is read; it clears the flag and asks
                // GameScreen to repaint the covered background.
                if (GameScreen.showMessage) {
                    if (KeyInput.isKeyPressed(12304)) {
                        GameScreen.showMessage = false;
                        GameScreen.markBackgroundDirty();
                    }
                    break;
                }
                // The cursor wraps over the five menuOrder rows: key 8 at row 0 goes to row 4, and
                // key 4 at row 4 goes back to 0.
                if (KeyInput.isKeyPressed(8)) { cursor = --cursor < 0 ? menuOrder.length - 1 : cursor; return; }
                if (KeyInput.isKeyPressed(4)) { cursor = ++cursor >= menuOrder.length ? 0 : cursor; return; }
                // Opens the screen number stored for the row; for example, row 0 opens page 5,
                // which setScreen hands to SmsOrder.
                if (KeyInput.isKeyPressed(4112)) { setScreen(menuOrder[cursor]); return; }
                // Key 8192 leaves the pause menu by switching GameScreen to state 1 instead of
                // changing screen here.
                if (KeyInput.isKeyPressed(8192)) { GameScreen.getInstance().setState(1); }
                break;

            case 1: // 存档
                // Closing any message on the save page returns to the pause menu list, so after a
                // save attempt the message is the last step of the page.
                if (GameScreen.showMessage) {
                    if (KeyInput.isKeyPressed(12304)) { GameScreen.showMessage = false; setScreen(0); }
                    break;
                }
                if (KeyInput.isKeyPressed(8)) { column = 0; return; }
                if (KeyInput.isKeyPressed(4)) { column = 1; return; }
                if (KeyInput.isKeyPressed(4112)) {
                    switch (column) {
                        case 0:
                            // Writes to one of two fixed save names chosen by
                            // GameDataLoader.lastSlot (0 picks the first). The boolean result
                            // decides which TextBox message is shown.
                            if (GameDataLoader.getInstance().saveSlot(GameDataLoader.lastSlot == 0 ? "zsly_1" : "zsly_2"))
                                TextBox.getInstance().setText(5, "存档成功!".toCharArray());
                            else
                                TextBox.getInstance().setText(5, "存档失败!".toCharArray());
                            break;
                        case 1:
                            setScreen(0);
                            break;
                    }
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) setScreen(0);
                break;

            case 2: // 设置
                // The settings page only adjusts volume; keys 1 and 2 are read by adjustVolume on
                // every call.
                adjustVolume();
                if (KeyInput.isKeyPressed(8192)) setScreen(0);
                break;

            case 3: // 操作说明
                if (KeyInput.isKeyPressed(8)) { column = --column < 0 ? 0 : column; return; }
                if (KeyInput.isKeyPressed(4)) { column = ++column >= controlHelp.length - 5 ? controlHelp.length - 5 : column; return; }
                if (KeyInput.isKeyPressed(8192)) setScreen(0);
                break;

            case 4:
                if (KeyInput.isKeyPressed(8)) { column = 0; return; }
                if (KeyInput.isKeyPressed(4)) { column = 1; return; }
                if (KeyInput.isKeyPressed(4112)) {
                    switch (column) {
                        // Option 0 hands input to MainMenu through KeyInput.setScreen; this menu's
                        // state is left unchanged.
                        case 0: KeyInput.getInstance().setScreen(MainMenu.getInstance()); break;
                        case 1: setScreen(0); break;
                    }
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) setScreen(0);
                break;

            case 5:
                // SmsOrder.handleInput returning false means its view closed, so the pause menu
                // list comes back.
                if (!SmsOrder.getInstance().handleInput()) setScreen(0);
                break;
        }
    }

    // ---- 各页面绘制函数 ----

    private void drawExitConfirm(Graphics graphics, int selected) {
        // Two option rows 30 px apart: marker sprites at y 150 and 180 and labels 10 px lower. The
        // selected row uses sprite 42 and its own text color.
        drawPanel(graphics, 15, 58, 118, 124, 96);
        DrawUtil.drawShortList(graphics, spriteIndex[7][12], 0, 120, 139, 2);
        for (byte i = 0; i < 2; i++) {
            if (selected == i) uiSprites.paintPart(graphics, 42, 85, 150 + i * 30, 0);
            else uiSprites.paintPart(graphics, 43, 85, 150 + i * 30, 0);
            graphics.setColor(selected == i ? 16705972 : 10385735);
            DrawUtil.drawShortList(graphics, spriteIndex[7][9 + i], -1, 120, 160 + i * 30, 2);
        }
    }

    private void drawSaveConfirm(Graphics graphics, int selected) {
        // Same layout as the exit dialog; only the title from spriteIndex[7][8] differs.
        drawPanel(graphics, 15, 58, 118, 124, 96);
        DrawUtil.drawShortList(graphics, spriteIndex[7][8], 0, 120, 139, 2);
        for (byte i = 0; i < 2; i++) {
            if (selected == i) uiSprites.paintPart(graphics, 42, 85, 150 + i * 30, 0);
            else uiSprites.paintPart(graphics, 43, 85, 150 + i * 30, 0);
            graphics.setColor(selected == i ? 16705972 : 10385735);
            DrawUtil.drawShortList(graphics, spriteIndex[7][9 + i], -1, 120, 160 + i * 30, 2);
        }
    }

    public final void draw(Graphics graphics) {
        // column carries the selected option on pages 1 and 4 and the top help line on page 3.
        switch (screen) {
            case 0: drawMenuList(graphics, cursor); break;
            case 1: drawSaveConfirm(graphics, column); break;
            case 2: drawSettings(graphics); break;
            case 3: drawControlHelp(graphics, column); break;
            case 4: drawExitConfirm(graphics, column); break;
            case 5: SmsOrder.getInstance().paint(graphics); break;
        }
    }

    /** 主菜单列表 */
    private void drawMenuList(Graphics graphics, int selected) {
        // Row y is 85 + 171*t/5 with integer division: 85, 119, 153, 187 and 221 for t = 0..4.
        drawPanel(graphics, 17, 32, 56, 176, 208);
        drawTopBar(graphics, 32, 56, 176, 208);
        for (byte t = 0; t < menuOrder.length; t++) {
            if (t == selected) uiSprites.drawPartsAt(graphics, 16, 120, 85 + 171 * t / menuOrder.length);
            else uiSprites.drawPartsAt(graphics, 15, 120, 85 + 171 * t / menuOrder.length);
            // The row whose value is 5 passes 0 as drawShortList's third argument, and every other
            // row passes 1.
            if (menuOrder[t] == 5) {
                DrawUtil.drawShortList(graphics, spriteIndex[7][menuOrder[t]], 0, 120, 85 + 171 * t / menuOrder.length, 2);
            } else {
                DrawUtil.drawShortList(graphics, spriteIndex[7][menuOrder[t]], 1, 120, 85 + 171 * t / menuOrder.length, 2);
            }
        }
    }

    /** 存档槽位与确认对话框 */
    public final void drawSubMenu(Graphics graphics, int menuPage, int selected) {
        // Paints one of three layouts: the two save-slot cards (0), a two-option choice (1), or a
        // confirm box (2). selected marks the card or option to highlight.
        switch (menuPage) {
            case 0:
                drawPanel(graphics, 17, 32, 56, 176, 208);
                drawTopBar(graphics, 32, 56, 176, 208);
                uiSprites.drawPartsAt(graphics, 15, 120, 85);
                DrawUtil.drawShortList(graphics, spriteIndex[7][1], 0, 120, 92, 3);
                for (byte s = 0; s < 2; s++) {
                    // Cards are 65 px apart at y 110 and 175. The selected card is painted again
                    // with style 22 and given an outline one pixel outside.
                    drawPanel(graphics, 23, 45, 110 + s * 65, 150, 60);
                    if (s == selected) {
                        drawPanel(graphics, 22, 45, 110 + s * 65, 150, 60);
                        graphics.setColor(16252764);
                        graphics.drawRect(44, 109 + s * 65, 151, 61);
                    }
                    graphics.setColor(selected == s ? 16705972 : 8164493);
                    // A levelStats[s][0] of 0 gives an empty card showing a label and the slot
                    // number s + 1. Otherwise the card shows the number, levelStats[s][2], and the
                    // world name indexed by levelStats[s][1].
                    if (GameDataLoader.levelStats[s][0] == 0) {
                        DrawUtil.drawShortList(graphics, spriteIndex[8][2], -1, 120, 138 + s * 65, 2);
                        DrawUtil.drawNumber(graphics, s + 1, 140, 138 + s * 65, 1, 6);
                    } else {
                        DrawUtil.drawShortList(graphics, spriteIndex[7][1], -1, 50, 115 + s * 65, 0);
                        DrawUtil.drawNumber(graphics, s + 1, 75, 117 + s * 65, 1, 0);
                        DrawUtil.drawNumber(graphics, GameDataLoader.levelStats[s][2], 170, 141 + s * 65, 1, 10);
                        DrawUtil.drawShortList(graphics, spriteIndex[1][0], -1, 173, 135 + s * 65, 0);
                        DrawUtil.drawShortList(graphics, GameDataLoader.worldNames[GameDataLoader.levelStats[s][1]], -1, 80, 135 + s * 65, 0);
                    }
                }
                break;

            case 1:
                drawPanel(graphics, 15, 70, 118, 100, 96);
                for (byte a = 0; a < 2; a++) {
                    if (selected == a) uiSprites.paintPart(graphics, 42, 85, 140 + a * 30, 0);
                    else uiSprites.paintPart(graphics, 43, 85, 140 + a * 30, 0);
                    graphics.setColor(selected == a ? 16705972 : 10385735);
                    DrawUtil.drawShortList(graphics, spriteIndex[8][a], -1, 120, 150 + a * 30, 2);
                }
                break;

            case 2:
                drawPanel(graphics, 15, 70, 118, 100, 96);
                DrawUtil.drawShortList(graphics, spriteIndex[8][3], 0, 120, 139, 2);
                for (byte d = 0; d < 2; d++) {
                    // This confirm box spaces its options 20 px apart, not 30 px as in
                    // drawExitConfirm.
                    if (selected == d) uiSprites.paintPart(graphics, 42, 85, 150 + d * 20, 0);
                    else uiSprites.paintPart(graphics, 43, 85, 150 + d * 20, 0);
                    graphics.setColor(selected == d ? 16705972 : 10385735);
                    DrawUtil.drawShortList(graphics, spriteIndex[7][9 + d], -1, 120, 160 + d * 20, 2);
                }
                break;
        }
    }

    private GameMenu() {
        // Marks column 0 of each row in slots as -1 before any other use.
        for (int i = 0; i < this.slots.length; i++) this.slots[i][0] = -1;
    }

    public static GameMenu getInstance() {
        // init runs only on the first call, so the resource files are read once per process. The
        // check is not synchronized.
        if (instance == null) {
            instance = new GameMenu();
            instance.init();
        }
        return instance;
    }

    private void loadSpriteTable() {
        // The static guard means only the first instance reads the table. If reading throws, the
        // trace is printed and spriteTable stays null.
        if (spriteTable != null) return;
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/s/h.hy"));
        try {
            spriteTable = ImageTools.readShortArray2D(dis, spriteTable);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // Order matters: the sprite and map tables load before images, GameDataLoader.getInstance
        // runs before loadUiImages, and resetAll puts every cursor at zero last.
        loadSpriteTable();
        loadMapData();
        needRedraw = true;
        heroImage = ImageTools.loadImage("/u/heroPic");
        uiSprites = AnimSprite.load("/u/ut");
        spriteSheet = SpriteSheet.loadSprite("/u/p");
        GameDataLoader.getInstance();
        GameDataLoader.loadUiImages();
        resetAll();
    }

    private void loadMapData() {
        // Both map tables come from one stream in a fixed order, blockRects then wallRects, so
        // swapping the two reads would mix them up.
        if (blockRects != null) return;
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/u/wmi.hy"));
        try {
            blockRects = ImageTools.readShortArray2D(dis, blockRects);
            wallRects = ImageTools.readShortArray2D(dis, wallRects);
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void update() {
        // Any non-zero key state forces a full repaint on the next drawScreen. Screen 1 has no
        // update branch, so it reacts to no keys here.
        if (KeyInput.keyStates != 0) needRedraw = true;
        switch (screen) {
            case 0: updateMainMenu(); break;
            case 2: updateInventory(); break;
            case 3: updateSkills(); break;
            case 4: updatePets(); break;
            case 5: updateQuestLog(); break;
            case 6: moveCamera(); break;
            case 7: updateShop(); break;
        }
    }

    private void resetItemPage() {
        // Sets count to one past the last entry in category cursor + 1 whose quantity [2] is
        // non-zero. Empty entries before it still count: quantities 3, 0, 5, 0 give count 3. It
        // also moves paging back to the first cell.
        count = 0;
        for (int j = GameManager.inventory[cursor + 1].length - 1; j >= 0; j--) {
            if (GameManager.inventory[cursor + 1][j][2] != 0) {
                count = j + 1;
                break;
            }
        }
        pageStart = 0; column = 0; subCursor = 0;
    }

    private void collectGems() {
        // Two passes over inventory[5]: the first counts occupied entries whose
        // unitStats[5][id][4] is 1, and the second stores their inventory indices. For example, if
        // entries 1 and 4 qualify, freeSlots = {1, 4} and freeCount = 2.
        freeCount = 0;
        for (short n = 0; n < GameManager.inventory[5].length; n++) {
            if (GameManager.inventory[5][n][0] != 0 && GameData.unitStats[GameManager.inventory[5][n][0]][GameManager.inventory[5][n][1]][4] == 1) freeCount++;
        }
        freeSlots = new short[freeCount];
        freeCount = 0;
        for (short i = 0; i < GameManager.inventory[5].length; i++) {
            if (GameManager.inventory[5][i][0] != 0 && GameData.unitStats[GameManager.inventory[5][i][0]][GameManager.inventory[5][i][1]][4] == 1) {
                freeSlots[freeCount] = i;
                freeCount++;
            }
        }
    }

    // ---- 物品页输入 ----

    private void updateInventory() {
        // Item page input. State 0 is the category strip, 1 the list, 2 the action popup, 3 to 5
        // enhance, punch and socket, 8 quick slot, 9 sale, and 13 to 15 the SmsOrder detours from
        // states 3 to 5.
        switch (subState) {
            case 0: // 分类
                if (GameScreen.showMessage) {
                    if (KeyInput.isKeyPressed(12304)) { GameScreen.showMessage = false; return; }
                    break;
                }
                // Key 8 on the strip resets to category 0 and rebuilds count, staying in state 0.
                if (KeyInput.isKeyPressed(8)) { cursor = 0; setSubState(0); resetItemPage(); return; }
                // Category moves wrap over 0..4, and every change rebuilds count for the newly
                // shown category.
                if (KeyInput.isKeyPressed(2)) { cursor = --cursor < 0 ? 4 : cursor; resetItemPage(); return; }
                if (KeyInput.isKeyPressed(1)) { cursor = ++cursor > 4 ? 0 : cursor; resetItemPage(); return; }
                // Entering the list goes through setSubState(1), which drops back to state 0 if
                // the category is empty.
                if (KeyInput.isKeyPressed(4)) { setSubState(1); return; }
                if (KeyInput.isKeyPressed(8192)) { cursor = 0; resetItemPage(); openScreen(0); return; }
                // Category 4 has no equipped record to act on, so confirm only opens the popup for
                // categories 0..3. It uses mode 0 with the itemData entry as the target.
                if (KeyInput.isKeyPressed(4112) && cursor != 4) {
                    mode = 0;
                    selectedEntry = GameManager.itemData[cursor + 1];
                    setSubState(2);
                    return;
                }
                break;

            case 1: // 道具列表
                if (GameScreen.showMessage) { if (KeyInput.isKeyPressed(12304)) { GameScreen.showMessage = false; dialogDone = true; return; } break; }
                if (KeyInput.isKeyPressed(8)) { if (column == 0) setSubState(0); else column--; return; }
                // Moves down one 6-wide row only if the cell at the same column exists. With count
                // 10, (0, 3) moves since 9 < 10, but (0, 4) stays since 10 is not less than 10.
                if (KeyInput.isKeyPressed(4)) { if ((column + 1) * 6 + subCursor < count) column++; return; }
                if (KeyInput.isKeyPressed(2)) { if (subCursor > 0) subCursor--; return; }
                // Moves right only while a later item exists and caps the column at 5; there is no
                // wrap to the next row.
                if (KeyInput.isKeyPressed(1)) { if (column * 6 + subCursor < count - 1) { subCursor = ++subCursor > 5 ? 5 : subCursor; } return; }
                if (KeyInput.isKeyPressed(4112) && column * 6 + subCursor < count) {
                    switch (cursor) {
                        case 4:
                            // Category 4 items are split by unitStats[5][id][4]: 0 uses mode 2 and
                            // 1 uses mode 3, whose only action is code 9. Other values leave the
                            // state unchanged.
                            switch (GameData.unitStats[cursor + 1][GameManager.inventory[cursor + 1][column * 6 + subCursor][1]][4]) {
                                case 0:
                                    mode = 2;
                                    selectedEntry = GameManager.inventory[cursor + 1][column * 6 + subCursor];
                                    setSubState(2);
                                    break;
                                case 1:
                                    mode = 3;
                                    selectedEntry = GameManager.inventory[cursor + 1][column * 6 + subCursor];
                                    setSubState(2);
                                    break;
                            }
                            break;
                        default:
                            mode = 1;
                            selectedEntry = GameManager.inventory[cursor + 1][column * 6 + subCursor];
                            setSubState(2);
                            break;
                    }
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) { setSubState(0); return; }
                break;

            case 2: // 操作选择
                if (GameScreen.showMessage) { if (KeyInput.isKeyPressed(12304)) { GameScreen.showMessage = false; dialogDone = true; return; } break; }
                // The popup cursor wraps within the current actionOptions row; with three options,
                // key 8 at 0 goes to 2.
                if (KeyInput.isKeyPressed(8)) { choice = --choice < 0 ? actionOptions[mode].length - 1 : choice; return; }
                if (KeyInput.isKeyPressed(4)) { choice = ++choice >= actionOptions[mode].length ? 0 : choice; return; }
                if (KeyInput.isKeyPressed(4112)) {
                    // Codes 3 to 7 act right away and show a message. Any other code becomes the
                    // subState, and dialogDone makes the item list repaint under the next dialog.
                    switch (actionOptions[mode][choice]) {
                        case 3:
                            // The enhance counter [3] may be raised only while below 3.
                            if (selectedEntry[3] < 3) {
                                setSubState(3);
                            } else {
                                TextBox.getInstance().setText(5, "不可继续强化!".toCharArray());
                            }
                            return;
                        case 4:
                            // A new socket may be punched only while the socket count [4] is below
                            // 6.
                            if (selectedEntry[4] < 6) {
                                setSubState(4);
                            } else {
                                TextBox.getInstance().setText(5, "不可继续打孔!".toCharArray());
                            }
                            return;
                        case 5:
                            // The socket dialog needs at least one zero among the [4] socket
                            // entries starting at index 5, and at least one gem found by
                            // collectGems.
                            boolean hasEmpty = false;
                            for (byte i = 0; i < selectedEntry[4]; i++) {
                                if (selectedEntry[5 + i] == 0) { hasEmpty = true; break; }
                            }
                            if (hasEmpty) {
                                collectGems();
                                if (freeCount > 0) {
                                    setSubState(5);
                                } else {
                                    TextBox.getInstance().setText(5, "无可用宝石!".toCharArray());
                                }
                            } else {
                                TextBox.getInstance().setText(5, "无空闲凹槽!".toCharArray());
                            }
                            return;
                        case 6:
                            // The item may be equipped only if its level requirement
                            // unitStats[..][1] is at or below heroLevel. The list is rebuilt
                            // afterwards because registerItemData may change the inventory.
                            if (GameData.unitStats[selectedEntry[0]][selectedEntry[1]][1] <= GameManager.heroLevel) {
                                GameManager.getInstance().registerItemData(selectedEntry);
                                resetItemPage();
                                TextBox.getInstance().setText(5, "装备成功！".toCharArray());
                            } else {
                                TextBox.getInstance().setText(5, "等级不足,无法装备！".toCharArray());
                            }
                            // After the message, mode 0 returns to the category strip and any
                            // other mode returns to the list.
                            setSubState(mode == 0 ? 0 : 1);
                            return;
                        case 7:
                            // The item is used only while hp is below getStat(7); otherwise
                            // nothing is consumed and a different message is shown.
                            if (((Creature) GameManager.player).hp < GameManager.player.getStat((byte) 7)) {
                                GameManager.getInstance().consumeItem(selectedEntry[0], selectedEntry[1]);
                                resetItemPage();
                                TextBox.getInstance().setText(5, "物品使用成功！".toCharArray());
                            } else {
                                TextBox.getInstance().setText(5, "生命值已满！".toCharArray());
                            }
                            setSubState(mode == 0 ? 0 : 1);
                            return;
                        default:
                            dialogDone = true;
                            setSubState(actionOptions[mode][choice]);
                            return;
                    }
                }
                if (KeyInput.isKeyPressed(8192)) { setSubState(mode == 0 ? 0 : 1); return; }
                break;

            case 3: // 强化确认
                // Enhancing successfully moves straight back to state 0 or 1, so a message still
                // shown in state 3 comes from the shortage branch. Closing it opens SmsOrder and
                // parks the page in state 13.
                if (GameScreen.showMessage) { if (KeyInput.isKeyPressed(12304)) { GameScreen.showMessage = false; SmsOrder.getInstance().open(SmsOrder.defaultSelection, 2); GameScreen.showAlert = true; setSubState(13); return; } break; }
                if (KeyInput.isKeyPressed(4112)) {
                    // Checks the price for level + 1, increments, then charges the price for the
                    // new level, which is the same value. At level 1, priceOf(.., 2) is both
                    // checked and charged.
                    if (GameManager.gold >= GameData.priceOf(selectedEntry[0], selectedEntry[1], selectedEntry[3] + 1)) {
                        selectedEntry[3]++;
                        GameManager.getInstance();
                        GameManager.addGold(-GameData.priceOf(selectedEntry[0], selectedEntry[1], selectedEntry[3]));
                        TextBox.getInstance().setText(5, "强化成功!".toCharArray());
                        setSubState(mode == 0 ? 0 : 1);
                    } else {
                        TextBox.getInstance().setText(5, "金钱不足!".toCharArray());
                    }
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) { setSubState(2); dialogDone = true; return; }
                break;

            case 4: // 打孔确认
                if (GameScreen.showMessage) { if (KeyInput.isKeyPressed(12304)) { GameScreen.showMessage = false; SmsOrder.getInstance().open(SmsOrder.defaultSelection, 2); GameScreen.showAlert = true; setSubState(14); return; } break; }
                if (KeyInput.isKeyPressed(4112)) {
                    // Punching raises [4] and copies the record into an array one longer, so the
                    // new trailing socket starts at 0. A record with [4] = 2 and length 7 becomes
                    // [4] = 3 with length 8.
                    if (GameManager.gold >= GameData.upgradeCost(selectedEntry[0], selectedEntry[1], selectedEntry[4] + 1)) {
                        selectedEntry[4]++;
                        short[] newData = new short[selectedEntry.length + 1];
                        System.arraycopy(selectedEntry, 0, newData, 0, selectedEntry.length);
                        // The copy replaces the stored reference in itemData or at the same
                        // inventory cell, because the list position has not changed since the item
                        // was chosen.
                        switch (mode) {
                            case 0:
                                GameManager.itemData[cursor + 1] = newData; selectedEntry = newData; break;
                            default:
                                GameManager.inventory[cursor + 1][column * 6 + subCursor] = newData; selectedEntry = newData; break;
                        }
                        GameManager.getInstance();
                        // Charged after the increment, so the cost matches the upgradeCost(.., old
                        // + 1) value checked above.
                        GameManager.addGold(-GameData.upgradeCost(selectedEntry[0], selectedEntry[1], selectedEntry[4]));
                        TextBox.getInstance().setText(5, "打孔成功!".toCharArray());
                        setSubState(mode == 0 ? 0 : 1);
                    } else {
                        TextBox.getInstance().setText(5, "金钱不足!".toCharArray());
                    }
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) { setSubState(2); dialogDone = true; return; }
                break;

            case 5: // 镶嵌
                // Gem grid with 4 per row. Moving down keeps the column if that cell exists,
                // otherwise it snaps to the last gem of the shorter row. With 6 gems at (0, 3):
                // cell 7 is absent but row 1 exists, so col becomes 6 - 4 - 1 = 1.
                if (KeyInput.isKeyPressed(8)) { row = --row < 0 ? 0 : row; return; }
                if (KeyInput.isKeyPressed(4)) {
                    if ((row + 1) * 4 + col < freeCount) row++;
                    else if ((row + 1) * 4 < freeCount) { row++; col = freeCount - row * 4 - 1; }
                    return;
                }
                if (KeyInput.isKeyPressed(2)) { if (col > 0) col--; return; }
                // Moves right only while another gem follows and caps the column at 3.
                if (KeyInput.isKeyPressed(1)) { if (row * 4 + col < freeCount - 1) { col = ++col > 3 ? 3 : col; } return; }
                if (KeyInput.isKeyPressed(4112) && row * 4 + col < freeCount) {
                    // Puts the gem id inventory[5][..][1] into the first zero socket starting at
                    // index 5, then removes one of that gem. The gem list is then dropped because
                    // the inventory indices in freeSlots are now out of date.
                    for (byte i = 5; i < selectedEntry.length; i++) {
                        if (selectedEntry[i] == 0) {
                            selectedEntry[i] = GameManager.inventory[5][freeSlots[row * 4 + col]][1];
                            break;
                        }
                    }
                    GameManager.getInstance().removeItem(5, GameManager.inventory[5][freeSlots[row * 4 + col]][1], 1);
                    TextBox.getInstance().setText(5, "镶嵌成功!".toCharArray());
                    freeCount = 0; freeSlots = null;
                    setSubState(mode == 0 ? 0 : 1);
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) { setSubState(2); dialogDone = true; return; }
                break;

            case 8: // 快捷栏设置
                // The quick-slot message closes straight back to the strip or list, so a confirmed
                // assignment ends the dialog once the message is read.
                if (GameScreen.showMessage) { if (KeyInput.isKeyPressed(12304)) { GameScreen.showMessage = false; setSubState(mode == 0 ? 0 : 1); return; } break; }
                // Quick-slot row is clamped to 0..3 with no wrap.
                if (KeyInput.isKeyPressed(2)) { row = --row < 0 ? 0 : row; return; }
                if (KeyInput.isKeyPressed(1)) { row = ++row > 3 ? 3 : row; return; }
                if (KeyInput.isKeyPressed(4112)) {
                    GameManager.getInstance();
                    // Stores the item's kind and id into equip slot row. drawSlotRow then shows it
                    // with its stack count.
                    GameManager.setEquipped(row, selectedEntry[0], selectedEntry[1]);
                    TextBox.getInstance().setText(5, "设置成功！".toCharArray());
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) { dialogDone = true; setSubState(2); return; }
                break;

            case 9: // 出售
                if (GameScreen.showMessage) {
                    if (KeyInput.isKeyPressed(12304)) { GameScreen.showMessage = false; resetItemPage(); setSubState(mode == 0 ? 0 : 1); return; }
                    break;
                }
                // Sale quantity wraps within 1..[2]; with 3 in stock, key 2 at 1 jumps to 3.
                if (KeyInput.isKeyPressed(2)) { row = --row < 1 ? (int) selectedEntry[2] : row; return; }
                if (KeyInput.isKeyPressed(1)) { row = ++row > selectedEntry[2] ? 1 : row; return; }
                if (KeyInput.isKeyPressed(4112)) {
                    GameManager.getInstance();
                    // Pays unitStats[..][2] * quantity * 5: a value of 8 sold 3 at a time gives
                    // 120 gold. Gold is added before removeItem takes the stack.
                    GameManager.addGold(GameData.unitStats[selectedEntry[0]][selectedEntry[1]][2] * row * 5);
                    GameManager.getInstance().removeItem(selectedEntry[0], selectedEntry[1], row);
                    TextBox.getInstance().setText(5, "出售成功！".toCharArray());
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) { dialogDone = true; setSubState(2); return; }
                break;

            case 13: case 14: case 15:
                // States 13 to 15 return to 3 to 5 once SmsOrder closes, with dialogDone set so
                // the list is repainted under the reopened dialog.
                if (!SmsOrder.getInstance().handleInput()) {
                    GameScreen.showAlert = false; GameScreen.markBackgroundDirty();
                    setSubState(subState - 10); dialogDone = true;
                }
                break;
        }
    }

    private void setSubState(int state) {
        // Resets the cursors each state needs. Every path ends in player.loadStats so stats
        // reflect equipment or gem changes. In case 1 the early return skips the outer call,
        // because the recursive setSubState(0) already made it.
        subState = state;
        switch (subState) {
            case 1:
                // A stale list position past the new count, for example after selling the last
                // item, is reset to the first cell; an empty list falls back to the strip.
                if (column * 6 + subCursor >= count) { column = 0; subCursor = 0; }
                if (count <= 0) { setSubState(0); return; }
                break;
            case 2: choice = 0; break;
            case 5: case 8: row = 0; col = 0; break;
            case 9: row = 1; break;
        }
        GameManager.player.loadStats();
    }

    private void buildPartyList() {
        // Lists occupied party slots with the active slot first and the others in index order.
        // With slots 0, 2 and 3 occupied and slot 2 active, selectedEntry is {2, 0, 3}. With no
        // active slot it returns with count 0 and leaves selectedEntry unchanged.
        count = 0; cameraX = 0; cameraY = 0;
        if (GameManager.activeSlot == -1) return;
        for (int i = 0; i < GameManager.slots.length; i++) { if (GameManager.slots[i][0] != -1) count++; }
        selectedEntry = new short[count];
        selectedEntry[0] = GameManager.activeSlot;
        count = 1;
        for (short i = 0; i < GameManager.slots.length; i++) {
            if (i != selectedEntry[0] && GameManager.slots[i][0] != -1) { selectedEntry[count] = i; count++; }
        }
    }

    /**
     * Party page. In state 0, cursor 0 is the active member (confirm tries evolution) and cursors
     * above 0 switch the active slot. State 1 is the evolution dialog and state 2 is SmsOrder.
     */
    private void updatePets() {
        switch (subState) {
            case 0:
                if (GameScreen.showMessage) { if (KeyInput.isKeyPressed(12304)) GameScreen.showMessage = false; }
                else if (KeyInput.isKeyPressed(8)) {
                    if (cursor == 0) openScreen(0); else cursor--;
                } else if (KeyInput.isKeyPressed(4)) {
                    if (cursor < count - 1) cursor++;
                } else if (KeyInput.isKeyPressed(4112)) {
                    if (cursor == 0) {
                        // A next-form id of -1 in petLevels[species][1] means no evolution, so
                        // only a message is shown.
                        if (GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][1] == -1) {
                            TextBox.getInstance().setText(5, "无法再次进化!".toCharArray());
                        } else {
                            cameraX = 0; cameraY = 0; drawX = 0;
                            subState = 1;
                        }
                    } else {
                        GameManager.getInstance();
                        // Switching changes which slot is active, so the list is rebuilt (the new
                        // active slot moves to index 0) and the cursor returns to it.
                        GameManager.selectSlot(selectedEntry[cursor]);
                        buildPartyList(); cursor = 0;
                    }
                } else if (KeyInput.isKeyPressed(8192)) openScreen(0);
                if (GameManager.activeSlot != -1) {
                    // Preview animation: cameraX counts updates up to battle.frameSpeed, and each
                    // wrap moves cameraY to the next frame of sequence petLevels[..][22]. With
                    // frameSpeed 3 the frame changes every third update.
                    cameraX = ++cameraX >= GameManager.battle.frameSpeed ? 0 : cameraX;
                    if (cameraX == 0) cameraY = ++cameraY >= GameManager.battle.animFrames[GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][22]].length ? 0 : cameraY;
                }
                break;

            case 1:
                if (GameScreen.showMessage) {
                    if (KeyInput.isKeyPressed(12304)) {
                        // The final subState is 2, so the page waits in SmsOrder after a shortage
                        // message.
                        GameScreen.showMessage = false; subState = 0;
                        SmsOrder.getInstance().open(SmsOrder.defaultSelection, 2);
                        subState = 2; GameScreen.showAlert = true;
                    }
                    break;
                }
                if (KeyInput.isKeyPressed(4112)) {
                    // Evolution costs petLevels[species][24] * 20; a value of 15 costs 300 gold.
                    if (GameManager.gold >= GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][24] * 20) {
                        // flags is read before the slot's species changes and written back after
                        // selectSlot, so the battle Creature keeps the value it had before the
                        // switch.
                        byte petLevel = ((Creature) GameManager.battle).flags;
                        GameManager.getInstance();
                        GameManager.addGold(-GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][24] * 20);
                        GameManager.slots[selectedEntry[0]][0] = GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][1];
                        GameManager.getInstance();
                        GameManager.selectSlot(selectedEntry[0]);
                        ((Creature) GameManager.battle).flags = petLevel;
                        buildPartyList();
                        TextBox.getInstance().setText(5, "进化成功！".toCharArray());
                        subState = 0;
                    } else {
                        TextBox.getInstance().setText(5, "金钱不足！".toCharArray());
                    }
                } else if (KeyInput.isKeyPressed(8192)) {
                    subState = 0;
                }
                if (GameManager.activeSlot != -1) {
                    cameraX = ++cameraX >= GameManager.battle.frameSpeed ? 0 : cameraX;
                    if (cameraX == 0) {
                        cameraY = ++cameraY >= GameManager.battle.animFrames[GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][22]].length ? 0 : cameraY;
                        // drawX is a second frame counter for the next form's sequence [23],
                        // stepped on the same tick as cameraY.
                        drawX = ++drawX >= GameManager.battle.animFrames[GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][23]].length ? 0 : drawX;
                    }
                }
                break;

            case 2:
                // When SmsOrder closes, the alert is cleared and the background repainted before
                // the page returns to the card list.
                if (!SmsOrder.getInstance().handleInput()) { GameScreen.showAlert = false; GameScreen.markBackgroundDirty(); subState = 0; }
                break;
        }
    }

    private void drawPartyCards(Graphics graphics) {
        // Case 0 paints the active member's card, the other members in rows 24 px apart from y
        // 142, and, when the page is focused, a three-column stat grid of the member under the
        // cursor. Case 1 compares the current and next forms.
        switch (subState) {
            case 0:
                drawHeader(graphics, 3);
                drawPanel(graphics, 4, 10, 67, 220, 144);
                drawPanel(graphics, 0, 10, 212, 220, 76);
                drawPanel(graphics, 4, 15, 72, 64, 64);
                drawPanel(graphics, 0, 82, 72, 142, 63);
                graphics.setColor(6965292);
                DrawUtil.drawShortList(graphics, spriteIndex[1][5], -1, 92, 82, 0);
                DrawUtil.drawShortList(graphics, spriteIndex[1][6], -1, 92, 101, 0);
                // The evolve button is highlighted only while this page has focus and the cursor
                // is on the active card.
                if (screen == 4 && cursor == 0) {
                    uiSprites.drawPartsAt(graphics, 12, 196, 108);
                    graphics.setColor(16705972);
                } else {
                    uiSprites.drawPartsAt(graphics, 11, 196, 108);
                    graphics.setColor(10385735);
                }
                DrawUtil.drawShortList(graphics, spriteIndex[1][9], -1, 196, 108, 2);
                // Member details are drawn only when buildPartyList found an active slot;
                // otherwise count is 0.
                if (count > 0) {
                    graphics.setColor(GameData.colorOf(9, GameManager.slots[selectedEntry[0]][0]));
                    DrawUtil.drawShortList(graphics, GameDataLoader.petStats[GameManager.slots[selectedEntry[0]][0]], -1, 151, 82, 0);
                    DrawUtil.drawNumber(graphics, GameManager.slots[selectedEntry[0]][1], 118, 103, 1, 0);
                    graphics.setColor(16711680);
                    DrawUtil.drawShortList(graphics, spriteIndex[1][7], -1, 92, 122, 0);
                    for (int i = 1; i < count; i++) {
                        graphics.setColor(GameData.colorOf(9, GameManager.slots[selectedEntry[i]][0]));
                        DrawUtil.drawShortList(graphics, GameDataLoader.petStats[GameManager.slots[selectedEntry[i]][0]], -1, 20, 118 + i * 24, 0);
                        graphics.setColor(16705972);
                        DrawUtil.drawShortList(graphics, spriteIndex[1][6], -1, 92, 118 + i * 24, 0);
                        DrawUtil.drawNumber(graphics, GameManager.slots[selectedEntry[i]][1], 118, 120 + i * 24, 1, 0);
                        if (cursor == i) {
                            uiSprites.drawPartsAt(graphics, 12, 196, 124 + i * 24);
                            graphics.setColor(16705972);
                        } else {
                            uiSprites.drawPartsAt(graphics, 11, 196, 124 + i * 24);
                            graphics.setColor(10385735);
                        }
                        DrawUtil.drawShortList(graphics, spriteIndex[1][8], -1, 196, 124 + i * 24, 2);
                    }
                    // The highlight frame surrounds the whole card for cursor 0, and otherwise
                    // surrounds row cursor, 24 px per row.
                    if (screen == 4) {
                        if (cursor == 0) {
                            graphics.setColor(16777215);
                            graphics.drawRect(13, 70, 213, 67);
                            graphics.setColor(15914139);
                            graphics.drawRect(14, 71, 211, 65);
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawRect(13, 112 + cursor * 24, 213, 22);
                            graphics.setColor(15914139);
                            graphics.drawRect(14, 113 + cursor * 24, 211, 20);
                        }
                        graphics.setColor(6965292);
                        for (int i = 0; i < statIcons.length; i++) {
                            // Three columns 69 px apart with rows 16 px apart; stat i = 4 lands in
                            // column 1 (x 89) on row 1 (y 237).
                            DrawUtil.drawShortList(graphics, spriteIndex[2][statIcons[i]], -1, 20 + i % 3 * 69, 221 + (i / 3 << 4), 0);
                            DrawUtil.drawNumber(graphics, CharacterUnit.getStatValue(GameManager.slots[selectedEntry[cursor]][0], GameManager.slots[selectedEntry[cursor]][1], statIcons[i]), 46 + i % 3 * 69, 223 + (i / 3 << 4), 1, 0);
                        }
                    }
                }
                break;

            case 1:
                drawPanel(graphics, 16, 16, 36, 208, 248);
                drawTopBar(graphics, 16, 36, 208, 248);
                uiSprites.paintPart(graphics, 17, 103, 80, 0);
                for (byte i = 0; i < 2; i++) {
                    uiSprites.paintPart(graphics, 43, 30 + 112 * i, 123, 0);
                    // Left side uses the current species and right side the next form from
                    // petLevels[..][1], 112 px apart, each tinted by colorOf(9, id).
                    graphics.setColor(GameData.colorOf(9, i == 0 ? GameManager.slots[selectedEntry[0]][0] : (int) GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][1]));
                    DrawUtil.drawShortList(graphics, i == 0 ? GameDataLoader.petStats[GameManager.slots[selectedEntry[0]][0]] : GameDataLoader.petStats[GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][1]], -1, 64 + 112 * i, 133, 2);
                }
                drawPanel(graphics, 0, 32, 147, 176, 109);
                graphics.setColor(6965292);
                DrawUtil.drawShortList(graphics, spriteIndex[1][6], -1, 41, 157, 0);
                DrawUtil.drawNumber(graphics, GameManager.slots[selectedEntry[0]][1], 67, 159, 1, 0);
                DrawUtil.drawShortList(graphics, spriteIndex[1][10], -1, 91, 157, 0);
                DrawUtil.drawNumber(graphics, GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][24] * 20, 141, 159, 1, 0);
                for (int i = 0; i < statIcons.length; i++) {
                    // For each stat, drawY holds the next form's value and tempValue the current
                    // one. Sprite 37, 38 or 36 marks greater, equal or smaller. The layout is two
                    // columns 83 px apart with rows 13 px apart.
                    drawY = CharacterUnit.getStatValue(GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][1], GameManager.slots[selectedEntry[0]][1], statIcons[i]);
                    tempValue = CharacterUnit.getStatValue(GameManager.slots[selectedEntry[0]][0], GameManager.slots[selectedEntry[0]][1], statIcons[i]);
                    DrawUtil.drawShortList(graphics, spriteIndex[2][statIcons[i]], -1, 41 + (i & 1) * 83, 177 + (i >> 1) * 13, 0);
                    uiSprites.paintPart(graphics, drawY > tempValue ? 37 : drawY == tempValue ? 38 : 36, 67 + (i & 1) * 83, 177 + (i >> 1) * 13, 0);
                    DrawUtil.drawNumber(graphics, drawY, 79 + (i & 1) * 83, 179 + (i >> 1) * 13, 1, 0);
                }
                break;
        }
    }

    private void updateQuestLog() {
        // While a message is open, each update advances the TextBox text instead of reading keys,
        // and the background is repainted once the message clears.
        if (!GameScreen.showMessage) {
            if (KeyInput.isKeyPressed(8)) {
                if (cursor <= 0) openScreen(0); else cursor--;
                return;
            }
            if (KeyInput.isKeyPressed(4) && count > 0) {
                // The cursor clamps at count - 1; with an empty list the key is ignored by the
                // count > 0 test.
                cursor = ++cursor > count - 1 ? (count - 1 < 0 ? 0 : (int) (byte) (count - 1)) : cursor;
                return;
            }
            if (KeyInput.isKeyPressed(8192)) openScreen(0);
        } else {
            TextBox.getInstance().advanceText();
            if (!GameScreen.showMessage) { GameScreen.markBackgroundDirty(); }
        }
    }

    private void buildQuestList() {
        // Index 0 is skipped. Quests whose flag is between 1 and 98 come first, highest index
        // first, then those with flag -1, also highest first. Flags {_, 5, -1, 0, 99, 2} give
        // count 3 and order {5, 1, 2}.
        count = 0;
        for (byte i = 1; i < GameDataLoader.questNames.length; i++) {
            if ((GameDataLoader.flagBytes[i] > 0 && GameDataLoader.flagBytes[i] < 99) || GameDataLoader.flagBytes[i] == -1) count++;
        }
        selectedEntry = new short[count];
        int m = 0;
        for (byte i = (byte) (GameDataLoader.questNames.length - 1); i > 0; i--) {
            if (GameDataLoader.flagBytes[i] > 0 && GameDataLoader.flagBytes[i] < 99) { selectedEntry[m] = i; m++; }
        }
        for (byte i = (byte) (GameDataLoader.questNames.length - 1); i > 0; i--) {
            if (GameDataLoader.flagBytes[i] == -1) { selectedEntry[m] = i; m++; }
        }
    }

    /**
     * The tab shop always lists row 0 of shopItems; this sets group 0, which drawItemGrid reads.
     */
    private void resetShop() { stage = group = 0; count = GameDataLoader.shopItems[0].length; }

    private void updateShop() {
        // Tab shop input on a 6-wide grid. Buying is always paid in gold at unit price * 20 per
        // piece, and a shortage routes through SmsOrder.
        switch (subState) {
            case 0:
                if (KeyInput.isKeyPressed(8)) { if (cursor == 0) openScreen(0); else cursor--; return; }
                if (KeyInput.isKeyPressed(4)) { if ((cursor + 1) * 6 + column < count) cursor++; return; }
                // Key 2 at column 0 wraps to column 5 only if the current row is full, and
                // otherwise stays at 0.
                if (KeyInput.isKeyPressed(2)) { column = --column < 0 ? (cursor * 6 + 5 < count ? 5 : 0) : column; return; }
                if (KeyInput.isKeyPressed(1)) { if (cursor * 6 + column < count - 1) { column = ++column > 5 ? 0 : column; } return; }
                if (KeyInput.isKeyPressed(4112) && cursor * 6 + column < count) {
                    subState = 1; subCursor = 1;
                    // mode starts as the price of one piece: unitStats[..][2] * 20.
                    mode = GameData.unitStats[GameDataLoader.shopItems[0][cursor * 6 + column][0]][GameDataLoader.shopItems[0][cursor * 6 + column][1]][2] * 20;
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) openScreen(0);
                break;

            case 1:
                if (GameScreen.showMessage) {
                    if (KeyInput.isKeyPressed(12304)) {
                        GameScreen.showMessage = false;
                        // choice records the purchase result: 1 means shortage, and closing the
                        // message opens SmsOrder; 2 means success and returns to the grid.
                        switch (choice) {
                            case 1:
                                subState = 0;
                                SmsOrder.getInstance().open(SmsOrder.defaultSelection, 2);
                                GameScreen.showAlert = true; subState = 2;
                                break;
                            case 2:
                                subState = 0;
                                break;
                        }
                    }
                    break;
                }
                if (KeyInput.isKeyPressed(2)) {
                    // Quantity wraps within 1..100 and the total is recomputed: a unit value of 4
                    // bought 3 at a time costs 3 * 4 * 20 = 240.
                    subCursor = --subCursor < 1 ? 100 : subCursor;
                    mode = subCursor * GameData.unitStats[GameDataLoader.shopItems[0][cursor * 6 + column][0]][GameDataLoader.shopItems[0][cursor * 6 + column][1]][2] * 20;
                    return;
                }
                if (KeyInput.isKeyPressed(1)) {
                    subCursor = ++subCursor > 100 ? 1 : subCursor;
                    mode = subCursor * GameData.unitStats[GameDataLoader.shopItems[0][cursor * 6 + column][0]][GameDataLoader.shopItems[0][cursor * 6 + column][1]][2] * 20;
                    return;
                }
                if (KeyInput.isKeyPressed(4112)) {
                    if (GameManager.gold < mode) {
                        TextBox.getInstance().setText(5, "金钱不足！".toCharArray());
                        choice = 1; return;
                    }
                    TextBox.getInstance().setText(5, "购买成功！".toCharArray());
                    GameManager.getInstance();
                    GameManager.addGold(-mode);
                    // GameData.newUnit builds the stack from kind, id and quantity, and
                    // addInventoryItem files it.
                    GameManager.getInstance().addInventoryItem(GameData.newUnit(GameDataLoader.shopItems[0][cursor * 6 + column][0], GameDataLoader.shopItems[0][cursor * 6 + column][1], subCursor));
                    choice = 2;
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) { subState = 0; return; }
                break;

            case 2:
                if (!SmsOrder.getInstance().handleInput()) { GameScreen.showAlert = false; GameScreen.markBackgroundDirty(); subState = 0; }
                break;
        }
    }

    private void centerCamera() {
        // Scales player world coordinates by 3/64 onto the stage block's map origin and offsets by
        // the viewport center. Block (400, 300) with player (1280, 640) gives cameraX 340 and
        // cameraY 154, which drawScreen turns into marker (100, 86), the middle of the 200x172
        // view.
        cameraX = -120 + blockRects[GameDataLoader.stageNumber][0] + (GameManager.player.x * 3 >> 6);
        cameraY = -176 + blockRects[GameDataLoader.stageNumber][1] + (GameManager.player.y * 3 >> 6);
    }

    private void moveCamera() {
        // Held keys scroll 6 px per update on one axis only, checked in order 8, 4, 2, 1, so
        // diagonal movement is not possible.
        if (KeyInput.isKeyHeld(8)) { cameraY -= 6; return; }
        if (KeyInput.isKeyHeld(4)) { cameraY += 6; return; }
        if (KeyInput.isKeyHeld(2)) { cameraX -= 6; return; }
        if (KeyInput.isKeyHeld(1)) { cameraX += 6; return; }
        if (KeyInput.isKeyPressed(8192)) openScreen(0);
    }

    private void drawMap(Graphics graphics) {
        // The header consumes the keepScreen flag, which hides the left soft-key icon on the map
        // page.
        setKeepScreen();
        drawHeader(graphics, 5);
        drawPanel(graphics, 4, 16, 86, 208, 180);
        // Painted in layers inside the viewport clip: outer outlines, then a two-color border per
        // block, then wall fills, then block fills on top. The clip is reset to a large rectangle
        // afterwards so later drawing is not cut.
        graphics.setClip(20, 90, 200, 172);
        for (int j = 0; j < blockRects.length; j++) {
            graphics.setColor(14203016);
            graphics.drawRect(blockRects[j][0] - cameraX - 1, blockRects[j][1] - cameraY - 1, blockRects[j][2] + 2, blockRects[j][3] + 2);
        }
        for (int j = 0; j < blockRects.length; j++) {
            graphics.setColor(7353876);
            graphics.drawRect(blockRects[j][0] - cameraX, blockRects[j][1] - cameraY, blockRects[j][2], blockRects[j][3]);
            graphics.setColor(13339725);
            graphics.drawRect(blockRects[j][0] - cameraX + 1, blockRects[j][1] - cameraY + 1, blockRects[j][2] - 2, blockRects[j][3] - 2);
        }
        for (int i = 0; i < wallRects.length; i++) {
            graphics.setColor(13339725);
            graphics.drawRect(wallRects[i][0] - cameraX, wallRects[i][1] - cameraY, wallRects[i][2], wallRects[i][3]);
            graphics.setColor(16310416);
            graphics.fillRect(wallRects[i][0] - cameraX + 1, wallRects[i][1] - cameraY + 1, wallRects[i][2] - 1, wallRects[i][3] - 1);
        }
        for (int i = 0; i < blockRects.length; i++) {
            // Blocks whose [4] is -1 get their own fill color; the rest share the wall color.
            if (blockRects[i][4] == -1) graphics.setColor(13127728);
            else graphics.setColor(16310416);
            graphics.fillRect(blockRects[i][0] - cameraX + 2, blockRects[i][1] - cameraY + 2, blockRects[i][2] - 3, blockRects[i][3] - 3);
        }
        graphics.setClip(0, 0, 30000, 30000);
        // The four edge sprites are drawn only while the map itself has focus, not on the tab
        // preview.
        if (screen == 6) {
            uiSprites.paintPart(graphics, 29, 114, 73, 0);
            uiSprites.paintPart(graphics, 29, 114, 268, 2);
            uiSprites.paintPart(graphics, 29, 3, 169, 7);
            uiSprites.paintPart(graphics, 29, 226, 169, 4);
        }
    }

    private void buildSkillList() {
        // Two passes count, then collect, the skills available. A negative requirement -n needs
        // bit n of learnedSkills (for example, -3 tests 1 << 3 = 8), and a non-negative
        // requirement must not exceed heroLevel.
        count = 0;
        for (short t = 0; t < GameDataLoader.tileFlags.length; t++) {
            if (GameDataLoader.tileFlags[t][1] < 0) {
                if ((GameManager.learnedSkills & 1 << -GameDataLoader.tileFlags[t][1]) != 0) count++;
            } else if (GameDataLoader.tileFlags[t][1] <= GameManager.heroLevel) count++;
        }
        selectedEntry = new short[count]; count = 0;
        for (short t = 0; t < GameDataLoader.tileFlags.length; t++) {
            if (GameDataLoader.tileFlags[t][1] < 0) {
                if ((GameManager.learnedSkills & 1 << -GameDataLoader.tileFlags[t][1]) != 0) { selectedEntry[count] = t; count++; }
            } else if (GameDataLoader.tileFlags[t][1] <= GameManager.heroLevel) { selectedEntry[count] = t; count++; }
        }
        cameraX = 0; cameraY = 0;
    }

    private void updateSkills() {
        // Skills page. In state 0, column chooses between the assign button (0) and the upgrade
        // button (1). State 1 assigns to a slot, state 2 confirms an upgrade, and state 3 is
        // SmsOrder.
        switch (subState) {
            case 0:
                if (GameScreen.showMessage) { if (KeyInput.isKeyPressed(12304)) { GameScreen.showMessage = false; return; } break; }
                if (KeyInput.isKeyPressed(8)) { if (cursor == 0) openScreen(0); else cursor--; }
                else if (KeyInput.isKeyPressed(4)) { cursor = ++cursor >= count ? count - 1 : cursor; }
                else if (KeyInput.isKeyPressed(2)) { column = 0; }
                else if (KeyInput.isKeyPressed(1)) { column = 1; }
                else if (KeyInput.isKeyPressed(4112)) {
                    // Only non-negative requirements can fail here, since negative ones are always
                    // at or below heroLevel; bit-unlocked skills pass straight through.
                    if (GameDataLoader.tileFlags[selectedEntry[cursor]][1] <= GameManager.heroLevel) {
                        switch (column) {
                            case 0:
                                // A first flag of -1 marks a skill that the assign dialog refuses.
                                if (GameDataLoader.tileFlags[selectedEntry[cursor]][0] == -1) {
                                    TextBox.getInstance().setText(5, "被动技无需设置".toCharArray());
                                } else {
                                    subState = 1;
                                }
                                break;
                            case 1:
                                // The upgrade dialog opens only below level 5 and starts on the
                                // confirm button.
                                if (GameManager.skillLevels[selectedEntry[cursor]] >= 5) {
                                    TextBox.getInstance().setText(5, "该技能已满级".toCharArray());
                                } else {
                                    subState = 2; mode = 0;
                                }
                                break;
                        }
                    } else {
                        TextBox.getInstance().setText(5, "未习得该技能".toCharArray());
                    }
                }
                else if (KeyInput.isKeyPressed(8192)) openScreen(0);
                // Preview animation of the selected skill: cameraX counts up to player.frameSpeed,
                // and on each wrap cameraY steps through sequence tileFlags[id][8].
                cameraX = ++cameraX >= GameManager.player.frameSpeed ? 0 : cameraX;
                if (cameraX == 0) {
                    cameraY = ++cameraY >= GameManager.player.frameSequences[GameDataLoader.tileFlags[selectedEntry[cursor]][8]].length ? 0 : cameraY;
                }
                break;
            case 1:
                if (GameScreen.showMessage) { if (KeyInput.isKeyPressed(12304)) { GameScreen.showMessage = false; subState = 0; } break; }
                if (KeyInput.isKeyPressed(2)) { subCursor = --subCursor < 0 ? 0 : subCursor; }
                else if (KeyInput.isKeyPressed(1)) { subCursor = ++subCursor > 3 ? 3 : subCursor; }
                else if (KeyInput.isKeyPressed(4112)) {
                    GameManager.getInstance();
                    // Skills go into quick slots as kind 8, which drawEntity and drawSlotRow draw
                    // from tileFlags[id][5].
                    GameManager.setEquipped(subCursor, 8, selectedEntry[cursor]);
                    TextBox.getInstance().setText(5, "设置成功！".toCharArray());
                }
                else if (KeyInput.isKeyPressed(8192)) { subState = 0; }
                break;
            case 2:
                if (GameScreen.showMessage) {
                    if (KeyInput.isKeyPressed(12304)) {
                        GameScreen.showMessage = false; subState = 0;
                        // The level is raised only when the success message is closed, after the
                        // gold was taken at confirm. Skills whose first flag is -1 reload player
                        // stats at that point.
                        switch (choice) {
                            case 1:
                                SmsOrder.getInstance().open(SmsOrder.defaultSelection, 2);
                                subState = 3; GameScreen.showAlert = true;
                                break;
                            case 2:
                                GameManager.skillLevels[selectedEntry[cursor]]++;
                                if (GameDataLoader.tileFlags[selectedEntry[cursor]][0] == -1) { GameManager.player.loadStats(); return; }
                                break;
                        }
                    }
                    break;
                }
                if (KeyInput.isKeyPressed(8)) { mode = 0; }
                else if (KeyInput.isKeyPressed(4)) { mode = 1; }
                else if (KeyInput.isKeyPressed(4112)) {
                    switch (mode) {
                        case 0:
                            // An upgrade costs the current level times tileFlags[id][7]; at level
                            // 2 with 50 that is 100 gold, which drawSkillMenu shows the same way.
                            if (GameManager.gold < GameManager.skillLevels[selectedEntry[cursor]] * GameDataLoader.tileFlags[selectedEntry[cursor]][7]) {
                                TextBox.getInstance().setText(5, "金钱不足！".toCharArray());
                                choice = 1;
                            } else {
                                GameManager.getInstance();
                                GameManager.addGold(-GameManager.skillLevels[selectedEntry[cursor]] * GameDataLoader.tileFlags[selectedEntry[cursor]][7]);
                                TextBox.getInstance().setText(5, "技能升级成功".toCharArray());
                                choice = 2;
                            }
                            break;
                        case 1:
                            subState = 0;
                            break;
                    }
                }
                else if (KeyInput.isKeyPressed(8192)) { subState = 0; }
                break;
            case 3:
                if (!SmsOrder.getInstance().handleInput()) { GameScreen.showAlert = false; GameScreen.markBackgroundDirty(); subState = 0; }
                break;
        }
    }

    public final void setMenuPage(int page) {
        // Rebuilds the list data a tab page reads. Tab 1 has no builder because the hero page
        // reads GameManager directly.
        switch (page) {
            case 2: resetItemPage(); break;
            case 3: buildSkillList(); break;
            case 4: buildPartyList(); break;
            case 5: buildQuestList(); break;
            case 6: centerCamera(); break;
            case 7: resetShop(); break;
        }
    }

    private void updateMainMenu() {
        // Keys 2 and 1 wrap the tab over 0..6 and rebuild its data right away, so the preview
        // under the tab is current. Key 4116 focuses the tab's page, except for the hero tab.
        if (KeyInput.isKeyPressed(2)) { tab = --tab < 0 ? 6 : tab; setMenuPage(tab + 1); }
        else if (KeyInput.isKeyPressed(1)) { tab = ++tab > 6 ? 0 : tab; setMenuPage(tab + 1); }
        else if (KeyInput.isKeyPressed(8192)) GameScreen.getInstance().setState(1);
        else if (KeyInput.isKeyPressed(4116) && tab + 1 != 1) openScreen(tab + 1);
        switch (tab) {
            case 3:
                // The party preview animates while its tab is highlighted, using the same counters
                // as updatePets.
                if (GameManager.activeSlot != -1) {
                    cameraX = ++cameraX >= GameManager.battle.frameSpeed ? 0 : cameraX;
                    if (cameraX == 0) {
                        cameraY = ++cameraY >= GameManager.battle.animFrames[GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][22]].length ? 0 : cameraY;
                    }
                }
                break;
        }
    }

    public static void adjustVolume() {
        // Volume moves one step within 0..8, and the current track is played again so the change
        // is heard.
        if (KeyInput.isKeyPressed(1)) {
            if (SoundPlayer.volume < 8) { SoundPlayer.volume++; SoundPlayer.play(SoundPlayer.currentTrack); }
        } else if (KeyInput.isKeyPressed(2)) {
            if (SoundPlayer.volume > 0) { SoundPlayer.volume--; SoundPlayer.play(SoundPlayer.currentTrack); }
        }
    }

    private void resetAll() {
        // Resets page and cursor state but not count, pageStart, row or col, which each page
        // rebuilds.
        screen = 0; subState = 0; tab = 0; cursor = 0;
        column = 0; subCursor = 0; mode = 0; choice = 0;
    }

    public final void openScreen(int screenId) {
        // Clears every cursor so each page opens at its first entry.
        screen = (byte) screenId;
        subState = 0; cursor = 0; column = 0; subCursor = 0; mode = 0; choice = 0;
        switch (screenId) {
            case 0:
                GameScreen.markBackgroundDirty();
                break;
            case 3:
                // The skills page needs the list built when its tab was selected; with no skills
                // it falls back to the tab bar. It opens on column 1, the upgrade button.
                if (count == 0) { openScreen(0); return; }
                column = 1;
                break;
            case 4:
                // The party page opens only when a slot is active, because its drawing indexes
                // selectedEntry[0].
                if (GameManager.activeSlot == -1) { openScreen(0); return; }
                break;
        }
        needRedraw = true;
    }

    public final void drawScreen(Graphics graphics) {
        // Static page art is painted only after key activity or a page change. The blocks after it
        // run every frame and repaint only the animated previews and map markers.
        if (needRedraw) {
            switch (screen) {
                case 0:
                    // On the tab bar the page for tab + 1 is drawn unfocused, so cursor highlights
                    // keyed to screen stay off.
                    switch (tab + 1) {
                        case 1: drawHomeMenu(graphics); break;
                        case 2: drawItemMenu(graphics); break;
                        case 3: drawSkillMenu(graphics); break;
                        case 4: drawPartyCards(graphics); break;
                        case 5: drawQuestLog(graphics); break;
                        case 6: drawMap(graphics); break;
                        case 7: drawItemGrid(graphics); break;
                    }
                    break;
                case 1: drawHomeMenu(graphics); break;
                case 2: drawItemMenu(graphics); break;
                case 3: drawSkillMenu(graphics); break;
                case 4: drawPartyCards(graphics); break;
                case 5: drawQuestLog(graphics); break;
                case 6: drawMap(graphics); break;
                case 7: drawItemGrid(graphics); break;
            }
            needRedraw = false;
        }
        // The skill preview is repainted only on ticks where cameraX has just wrapped to 0, which
        // are the ticks that change its frame.
        if (screen == 3 && subState == 0 && !GameScreen.showMessage && cameraX == 0) {
            drawPanel(graphics, 1, 8, 183, 83, 96);
            DrawUtil.setClipEnabled(true);
            DrawUtil.setClipRect(8, 183, 83, 96);
            GameManager.player.drawAnimPartsAt(graphics, GameDataLoader.tileFlags[selectedEntry[cursor]][8], cameraY, 49, 275);
            DrawUtil.setClipEnabled(false);
        } else if (GameManager.activeSlot != -1 && ((screen == 0 && tab == 3) || (screen == 4 && subState == 0))) {
            drawPanel(graphics, 4, 15, 72, 64, 64);
            DrawUtil.setClipEnabled(true);
            DrawUtil.setClipRect(17, 74, 60, 60);
            GameManager.battle.drawAnimPartsAt(graphics, GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][22], cameraY, 47, 130);
            DrawUtil.setClipEnabled(false);
        } else if (screen == 4 && subState == 1) {
            // During evolution two previews sit 112 px apart: the current form uses frame cameraY
            // and the next form uses drawX.
            for (byte t = 0; t < 2; t++) {
                drawPanel(graphics, 4, 32 + 112 * t, 58, 64, 64);
                DrawUtil.setClipEnabled(true);
                DrawUtil.setClipRect(34 + 112 * t, 60, 60, 60);
                GameManager.battle.drawAnimPartsAt(graphics, GameDataLoader.petLevels[GameManager.slots[selectedEntry[0]][0]][22 + t], t == 0 ? cameraY : drawX, 64 + 112 * t, 116);
                DrawUtil.setClipEnabled(false);
            }
        } else if (screen == 6 || (screen == 0 && tab == 5)) {
            graphics.setClip(20, 90, 200, 172);
            DrawUtil.setClipEnabled(true);
            DrawUtil.setClipRect(20, 90, 200, 172);
            // Viewport-relative marker position: block origin plus player position * 3/64, minus
            // camera and the viewport origin (20, 90). A result within 0..200 by 0..172 is
            // visible.
            drawX = blockRects[GameDataLoader.stageNumber][0] + (GameManager.player.x * 3 >> 6) - cameraX - 20;
            drawY = blockRects[GameDataLoader.stageNumber][1] + (GameManager.player.y * 3 >> 6) - cameraY - 90;
            if (drawX >= 0 && drawX <= 200 && drawY >= 0 && drawY <= 172) {
                // frameCount & 8 switches sprites every 8 frames, making the marker blink.
                uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 52 : 53, drawX + 120 - 106, drawY + 160 - 76, 0);
            } else {
                // 玩家在可视区外时在边缘画方向箭头
                tempValue = ImageTools.approxAngleFine(drawX - 100, drawY - 86);
                if (tempValue >= 45 && tempValue < 315) {
                    if (tempValue < 135) {
                        uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 56 : 57, 16 + (drawX < 4 ? 4 : (drawX > 196 ? 196 : drawX)), 251, 7);
                    } else if (tempValue < 225) {
                        uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 56 : 57, 20, 86 + (drawY < 4 ? 4 : (drawY > 168 ? 168 : drawY)), 0);
                    } else {
                        uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 56 : 57, 16 + (drawX < 4 ? 4 : (drawX > 196 ? 196 : drawX)), 90, 4);
                    }
                } else {
                    uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 56 : 57, 209, 86 + (drawY < 4 ? 4 : (drawY > 168 ? 168 : drawY)), 1);
                }
            }
            // Entries of GameScreen.slotEntries whose [1] is 1 are placed the same way, using
            // block [0] and position [2], [3], with their own sprite pair.
            for (int i = 0; i < GameScreen.slotEntries.length; i++) {
                switch (GameScreen.slotEntries[i][1]) {
                    case 1:
                        drawX = blockRects[GameScreen.slotEntries[i][0]][0] + (GameScreen.slotEntries[i][2] * 3 >> 6) - cameraX - 20;
                        drawY = blockRects[GameScreen.slotEntries[i][0]][1] + (GameScreen.slotEntries[i][3] * 3 >> 6) - cameraY - 90;
                        if (drawX >= 0 && drawX <= 200 && drawY >= 0 && drawY <= 172) {
                            uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 50 : 51, drawX + 120 - 102, drawY + 160 - 78, 0);
                        } else {
                            tempValue = ImageTools.approxAngleFine(drawX - 100, drawY - 86);
                            if (tempValue >= 45 && tempValue < 315) {
                                if (tempValue < 135) {
                                    uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 54 : 55, 16 + (drawX < 4 ? 4 : (drawX > 196 ? 196 : drawX)), 251, 7);
                                } else if (tempValue < 225) {
                                    uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 54 : 55, 20, 86 + (drawY < 4 ? 4 : (drawY > 168 ? 168 : drawY)), 0);
                                } else {
                                    uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 54 : 55, 16 + (drawX < 4 ? 4 : (drawX > 196 ? 196 : drawX)), 90, 4);
                                }
                            } else {
                                uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 54 : 55, 209, 86 + (drawY < 4 ? 4 : (drawY > 168 ? 168 : drawY)), 1);
                            }
                        }
                        break;
                }
            }
            DrawUtil.setClipEnabled(false);
        }
    }

    public final void drawControlHelp(Graphics graphics, int scrollTop) {
        // The flag set here is consumed by drawTopBar two calls later; style 17 in drawPanel does
        // not read it.
        setKeepScreen();
        drawPanel(graphics, 17, 32, 56, 176, 208);
        drawTopBar(graphics, 32, 56, 176, 208);
        uiSprites.drawPartsAt(graphics, 15, 120, 85);
        drawPanel(graphics, 13, 54, 100, 130, 135);
        // The scrollbar range is length - 5, matching the clamp in handleInput, so the thumb
        // reaches the bottom when the last line is visible.
        drawScrollbar(graphics, 140, scrollTop, controlHelp.length - 5, 37, 97);
        DrawUtil.drawShortList(graphics, spriteIndex[7][7], 1, 107, 80, 0);
        graphics.setColor(16777215);
        for (byte i = 0; i < 5; i++) {
            if (i + scrollTop < controlHelp.length) {
                graphics.drawString(controlHelp[i + scrollTop], 120, 108 + i * 25, 17);
            }
        }
    }

    public final void drawStoryText(Graphics graphics, int scrollTop) {
        // Same frame and scrolling as drawControlHelp, but reading MainMenu.credits and its title.
        setKeepScreen();
        drawPanel(graphics, 17, 32, 56, 176, 208);
        drawTopBar(graphics, 32, 56, 176, 208);
        uiSprites.drawPartsAt(graphics, 15, 120, 85);
        drawPanel(graphics, 13, 54, 100, 130, 135);
        drawScrollbar(graphics, 140, scrollTop, MainMenu.credits.length - 5, 37, 97);
        DrawUtil.drawShortList(graphics, MainMenu.itemLabels[4], 0, 120, 85, 2);
        graphics.setColor(16777215);
        for (byte i = 0; i < 5; i++) {
            if (i + scrollTop < MainMenu.credits.length) {
                graphics.drawString(MainMenu.credits[i + scrollTop], 120, 108 + i * 25, 17);
            }
        }
    }

    private void drawItemGrid(Graphics graphics) {
        // Shop grid of 6 by 4 cells, 32 px each. Item i sits at column i % 6, row i / 6. When the
        // shop has focus, the selected cell's requirement, value, price and stats are listed
        // below.
        switch (subState) {
            case 0:
                drawHeader(graphics, 6);
                drawPanel(graphics, 4, 21, 70, 198, 135);
                for (byte m = 0; m < 6; m++) {
                    for (byte n = 0; n < 4; n++) {
                        uiSprites.drawPartsAt(graphics, 17, 40 + (m << 5), 89 + (n << 5));
                    }
                }
                for (byte i = 0; i < count; i++) {
                    drawEntity(graphics, GameDataLoader.shopItems[group][i][0], GameDataLoader.shopItems[group][i][1], 40 + (i % 6 << 5), 89 + (i / 6 << 5));
                }
                drawPanel(graphics, 0, 18, 213, 204, 70);
                if (screen == 7) {
                    graphics.setColor(16777215);
                    graphics.drawRect(25 + (column << 5), 74 + (cursor << 5), 29, 29);
                    graphics.setColor(15914139);
                    graphics.drawRect(26 + (column << 5), 75 + (cursor << 5), 27, 27);
                    // cameraX and cameraY are borrowed to hold the selected item's kind and id.
                    cameraX = GameDataLoader.shopItems[group][cursor * 6 + column][0];
                    cameraY = GameDataLoader.shopItems[group][cursor * 6 + column][1];
                    drawIcon(graphics, cameraX, cameraY, 25, 220, 0);
                    DrawUtil.drawNumber(graphics, GameData.unitStats[cameraX][cameraY][1], 90, 222, 1, 24);
                    graphics.setColor(6965292);
                    DrawUtil.drawShortList(graphics, spriteIndex[1][0], -1, 92, 220, 0);
                    DrawUtil.drawShortList(graphics, spriteIndex[3][13], -1, 110, 220, 0);
                    DrawUtil.drawShortList(graphics, spriteIndex[3][8], -1, 148, 220, 0);
                    DrawUtil.drawNumber(graphics, GameData.unitStats[cameraX][cameraY][4], 136, 222, 1, 20);
                    // The displayed price is multiplied by 20 only for stage 0, matching what
                    // updateShopBuy charges.
                    DrawUtil.drawNumber(graphics, GameData.unitStats[cameraX][cameraY][2] * (stage == 0 ? 20 : 1), 172, 222, 1, 20);
                    // unitStats[..][5] stat pairs follow from index 6 as (stat id, value), drawn
                    // two per row, 97 px apart.
                    for (byte j = 0; j < GameData.unitStats[cameraX][cameraY][5]; j++) {
                        graphics.setColor(6965292);
                        DrawUtil.drawShortList(graphics, spriteIndex[2][GameData.unitStats[cameraX][cameraY][6 + (j << 1)]], -1, 31 + (j & 1) * 97, 235 + (j >> 1) * 15, 0);
                        DrawUtil.drawNumber(graphics, GameData.unitStats[cameraX][cameraY][7 + (j << 1)], 60 + (j & 1) * 97, 237 + (j >> 1) * 15, 1, 0);
                    }
                }
                drawGold(graphics);
                break;
            case 1:
                // Quantity dialog: subCursor is the quantity and mode the total price set by the
                // input code.
                drawPanel(graphics, 15, 56, 106, 128, 111);
                drawTopBar(graphics, 56, 106, 128, 111);
                graphics.setColor(6965292);
                DrawUtil.drawShortList(graphics, spriteIndex[3][7], -1, 120, 136, 3);
                drawIcon(graphics, GameDataLoader.shopItems[group][cursor * 6 + column][0], GameDataLoader.shopItems[group][cursor * 6 + column][1], 120, 150, 3);
                graphics.setColor(6965292);
                DrawUtil.drawShortList(graphics, spriteIndex[3][3], -1, 82, 156, 0);
                DrawUtil.drawShortList(graphics, spriteIndex[3][4], -1, 82, 172, 0);
                uiSprites.paintPart(graphics, 27, 116, 156, 7);
                uiSprites.paintPart(graphics, 27, 161, 156, 4);
                DrawUtil.drawNumber(graphics, subCursor, 144, 162, 1, 3);
                DrawUtil.drawNumber(graphics, mode, 154, 177, 1, 3);
                break;
        }
    }

    private void drawQuestLog(Graphics graphics) {
        setKeepScreen();
        drawHeader(graphics, 4);
        // Keeps the cursor fourth of five visible rows where possible. With 8 quests, cursor 6
        // gives pageStart 3 and cursor 7 is clamped to count - 5 = 3.
        pageStart = cursor - 3;
        pageStart = pageStart <= 0 ? 0 : (pageStart > count - 5 && count - 5 >= 0 ? count - 5 : pageStart);
        drawScrollList(graphics, 1, screen == 5, cursor, pageStart, count, 188, 5, 26, 68);
        for (byte i = 0; i < 5; i++) {
            // Rows past the end, or all rows of an empty log, show the placeholder label
            // spriteIndex[3][12].
            if (count > 0) {
                if (pageStart + i < count) {
                    // Flag -1 quests and active quests get different text colors.
                    if (GameDataLoader.flagBytes[selectedEntry[i + pageStart]] == -1) {
                        graphics.setColor(6118749);
                    } else {
                        graphics.setColor(16765491);
                    }
                    DrawUtil.drawShortList(graphics, GameDataLoader.questNames[selectedEntry[i + pageStart]], -1, 120, 86 + i * 26, 2);
                } else {
                    graphics.setColor(16777215);
                    DrawUtil.drawShortList(graphics, spriteIndex[3][12], -1, 120, 86 + i * 26, 2);
                }
            } else {
                graphics.setColor(16777215);
                DrawUtil.drawShortList(graphics, spriteIndex[3][12], -1, 120, 86 + i * 26, 2);
            }
        }
        drawPanel(graphics, 0, 26, 208, 188, 75);
        if (screen == 5 && cursor < count) {
            graphics.setColor(6965292);
            // Quest text wraps at 14 glyphs per line on a 12 px grid.
            for (int j = 0; j < GameDataLoader.questTexts[selectedEntry[cursor]].length; j++) {
                DrawUtil.drawBitmapGlyph(graphics, GameDataLoader.questTexts[selectedEntry[cursor]][j], -1, 36 + j % 14 * 12, 219 + j / 14 * 12);
            }
        }
    }

    private void drawSkillMenu(Graphics graphics) {
        switch (subState) {
            case 0:
                drawHeader(graphics, 2);
                // Keeps the cursor on the second of three rows where possible, clamped to count -
                // 3 when the list is long enough.
                pageStart = cursor - 1;
                pageStart = pageStart <= 0 ? 0 : (pageStart > count - 3 && count - 3 >= 0 ? count - 3 : pageStart);
                drawScrollList(graphics, 2, screen == 3, cursor, pageStart, count, 200, 3, 20, 67);
                for (byte g = 0; g < 3 && pageStart + g < count; g++) {
                    uiSprites.drawPartsAt(graphics, 17, 42, 88 + g * 34);
                    drawEntity(graphics, 8, selectedEntry[pageStart + g], 42, 88 + g * 34);
                    for (byte d = 0; d < 2; d++) {
                        // The two buttons of a row are highlighted only on the focused cursor row,
                        // with column choosing which one is lit.
                        if (screen == 3 && cursor == pageStart + g) {
                            if (column == d) {
                                uiSprites.drawPartsAt(graphics, 20, 140 + d * 48, 84 + g * 34);
                                graphics.setColor(16705972);
                                DrawUtil.drawShortList(graphics, spriteIndex[3][d], -1, 140 + d * 48, 84 + g * 34, 2);
                            } else {
                                uiSprites.drawPartsAt(graphics, 19, 140 + d * 48, 84 + g * 34);
                                graphics.setColor(10385735);
                                DrawUtil.drawShortList(graphics, spriteIndex[3][d], -1, 140 + d * 48, 84 + g * 34, 2);
                            }
                        } else {
                            uiSprites.drawPartsAt(graphics, 11, 140 + d * 48, 84 + g * 34);
                            graphics.setColor(10385735);
                            DrawUtil.drawShortList(graphics, spriteIndex[3][d], -1, 140 + d * 48, 84 + g * 34, 2);
                        }
                    }
                    uiSprites.paintPart(graphics, 41, 63, 95 + g * 34, 0);
                    // One pip per level, each 5 px wider than the last with a 3 px gap: pip 0 at x
                    // 66 is 14 wide, pip 1 at 83 is 19 wide, pip 2 at 105 is 24 wide.
                    for (byte h = 0; h < GameManager.skillLevels[selectedEntry[pageStart + g]]; h++) {
                        drawPanel(graphics, 12, 66 + 12 * h + 5 * h * (h + 1) / 2, 96 + g * 34, 14 + 5 * h, 5);
                    }
                }
                drawPanel(graphics, 1, 8, 183, 83, 96);
                drawPanel(graphics, 0, 94, 183, 139, 96);
                if (screen == 3) {
                    graphics.setColor(6965292);
                    DrawUtil.drawShortList(graphics, GameDataLoader.tileGrid[selectedEntry[cursor]], -1, 102, 191, 0);
                    // The requirement number is shown only when positive; bit-unlocked skills have
                    // negative values and show none.
                    if (GameDataLoader.tileFlags[selectedEntry[cursor]][1] > 0) {
                        DrawUtil.drawNumber(graphics, GameDataLoader.tileFlags[selectedEntry[cursor]][1], 214, 193, 1, 0);
                        DrawUtil.drawShortList(graphics, spriteIndex[3][9], -1, 166, 191, 0);
                    }
                    for (int j = 0; j < GameDataLoader.tileAnims[selectedEntry[cursor]].length; j++) {
                        // Description text wraps at 10 glyphs per line, 13 px apart.
                        DrawUtil.drawBitmapGlyph(graphics, GameDataLoader.tileAnims[selectedEntry[cursor]][j], -1, 104 + j % 10 * 12, 208 + j / 10 * 13);
                    }
                }
                break;
            case 1:
                drawSlotRow(graphics, 90, subCursor);
                break;
            case 2:
                drawPanel(graphics, 15, 56, 70, 128, 111);
                drawTopBar(graphics, 56, 70, 128, 111);
                graphics.setColor(16705972);
                DrawUtil.drawShortList(graphics, spriteIndex[3][10], -1, 73, 88, 0);
                // Shows the same cost that updateSkills checks: level * tileFlags[id][7].
                DrawUtil.drawNumber(graphics, GameManager.skillLevels[selectedEntry[cursor]] * GameDataLoader.tileFlags[selectedEntry[cursor]][7], 133, 90, 1, 0);
                for (byte b = 0; b < 2; b++) {
                    if (b == mode) {
                        uiSprites.drawPartsAt(graphics, 12, 120, 126 + b * 24);
                        graphics.setColor(16705972);
                    } else {
                        uiSprites.drawPartsAt(graphics, 11, 120, 126 + b * 24);
                        graphics.setColor(10385735);
                    }
                    DrawUtil.drawShortList(graphics, spriteIndex[3][1 + b * 10], -1, 120, 126 + b * 24, 2);
                }
                break;
        }
    }

    private void drawItemMenu(Graphics graphics) {
        // 子界面下只在需要时重绘背后的物品列表
        listPanel: {
            // In dialog states the list behind the dialog is repainted only once, when dialogDone
            // is set; otherwise the dialog is drawn over the previous frame's list.
            switch (subState) {
                case 0: case 1:
                    break;
                default:
                    if (dialogDone) {
                        dialogDone = false;
                        break;
                    }
                    break listPanel;
            }
            drawHeader(graphics, 1);
            // Five category cells 33 px apart; the fifth shows a fixed kind 5 icon instead of an
            // equipped record.
            for (byte t = 0; t < 5; t++) {
                uiSprites.drawPartsAt(graphics, 17, 54 + t * 33, 80);
                if (t == 4) {
                    drawEntity(graphics, 5, 0, 54 + t * 33, 80);
                } else {
                    drawEntity(graphics, GameManager.itemData[t + 1][0], GameManager.itemData[t + 1][1], 54 + t * 33, 80);
                }
                if (screen == 2 && cursor == t) {
                    drawPanel(graphics, 101, 54 + t * 33, 80, 30, 30);
                }
            }
            // Paging is by 6-item rows: 20 items make (20 + 5) / 6 = 4 rows, so pageStart ranges
            // 0..1 with three rows visible.
            pageStart = column - 1;
            pageStart = pageStart <= 0 ? 0 : (pageStart > (count + 5) / 6 - 3 && (count + 5) / 6 - 3 >= 0 ? (count + 5) / 6 - 3 : pageStart);
            drawScrollList(graphics, 0, screen == 2, column, pageStart, (count + 5) / 6, 198, 3, 21, 97);
            for (byte m = 0; m < 3; m++) {
                for (byte n = 0; n < 6; n++) {
                    uiSprites.drawPartsAt(graphics, 17, 40 + (n << 5), 116 + (m << 5));
                    if ((pageStart + m) * 6 + n < count) {
                        drawEntityFrame(graphics, GameManager.inventory[cursor + 1][(pageStart + m) * 6 + n][0], GameManager.inventory[cursor + 1][(pageStart + m) * 6 + n][1], GameManager.inventory[cursor + 1][(pageStart + m) * 6 + n][2], 40 + (n << 5), 116 + (m << 5));
                    }
                    // The item selection frame appears only while the list has focus, in the row
                    // matching column and the cell matching subCursor.
                    if (subState == 1 && column == pageStart + m && subCursor == n) {
                        drawPanel(graphics, 100, 40 + (n << 5), 116 + (m << 5), 30, 30);
                    }
                }
            }
            drawPanel(graphics, 0, 21, 202, 198, 83);
            if (screen == 2) {
                // The detail panel shows the equipped record on the strip, the highlighted cell in
                // the list, and the dialog's target in every other state.
                short[] itemRef = null;
                switch (subState) {
                    case 0:
                        if (cursor != 4) { itemRef = GameManager.itemData[cursor + 1]; }
                        break;
                    case 1:
                        itemRef = GameManager.inventory[cursor + 1][column * 6 + subCursor];
                        break;
                    default:
                        itemRef = selectedEntry;
                        break;
                }
                // The fifth category has no equipped record, so its detail is skipped by setting
                // cameraX to 0.
                if (subState == 0 && cursor == 4) {
                    cameraX = 0; drawY = 0;
                } else {
                    cameraX = itemRef[0]; cameraY = itemRef[1];
                    drawX = itemRef[3]; drawY = itemRef[4];
                }
                // For kinds other than 5, sockets, the requirement and the [3] counter are shown.
                // Base stats are scaled by costOf(stat, base, [3]) in three columns 64 px apart.
                if (cameraX != 0) {
                    drawIcon(graphics, cameraX, cameraY, 27, 209, 0);
                    if (cameraX != 5) {
                        drawSockets(graphics, itemRef, 87, 209);
                        graphics.setColor(6965292);
                        DrawUtil.drawShortList(graphics, spriteIndex[1][12], -1, 27, 223, 0);
                        DrawUtil.drawNumber(graphics, GameData.unitStats[cameraX][cameraY][1], 77, 225, 1, 0);
                        DrawUtil.drawShortList(graphics, spriteIndex[1][11], -1, 100, 223, 0);
                        DrawUtil.drawNumber(graphics, drawX, 150, 225, 1, 0);
                    }
                    graphics.setColor(6965292);
                    for (int e = 0; e < GameData.unitStats[cameraX][cameraY][5]; e++) {
                        tempValue = GameData.unitStats[cameraX][cameraY][6 + (e << 1)];
                        DrawUtil.drawShortList(graphics, spriteIndex[2][tempValue], -1, 27 + (e % 3 << 6), 236 + e / 3 * 13, 0);
                        DrawUtil.drawNumber(graphics, GameData.costOf(tempValue, GameData.unitStats[cameraX][cameraY][7 + (e << 1)], drawX), 53 + (e % 3 << 6), 238 + e / 3 * 13, 1, 0);
                    }
                    if (cameraX != 5) {
                        // Gem bonuses continue the same grid after the base stats, up to [4]
                        // sockets and stopping at the first empty one. Each bonus uses
                        // unitStats[5][gem][6..7].
                        int e = GameData.unitStats[cameraX][cameraY][5];
                        graphics.setColor(16711680);
                        for (int r = 0; r < drawY && itemRef[5 + r] != 0; r++) {
                            tempValue = GameData.unitStats[5][itemRef[5 + r]][6];
                            DrawUtil.drawShortList(graphics, spriteIndex[2][tempValue], -1, 27 + (e % 3 << 6), 236 + e / 3 * 13, 0);
                            DrawUtil.drawNumber(graphics, GameData.costOf(tempValue, GameData.unitStats[5][itemRef[5 + r]][7], 0), 53 + (e % 3 << 6), 238 + e / 3 * 13, 1, 0);
                            e++;
                        }
                    }
                }
            }
        }
        switch (subState) {
            case 2:
                // The popup grows 24 px per option and stays centered: 3 options give y 109 and
                // height 116, with rows at y 126, 150 and 174.
                drawPanel(graphics, 15, 56, 145 - 12 * actionOptions[mode].length, 128, 44 + 24 * actionOptions[mode].length);
                drawTopBar(graphics, 56, 145 - 12 * actionOptions[mode].length, 128, 44 + 24 * actionOptions[mode].length);
                for (byte q = 0; q < actionOptions[mode].length; q++) {
                    uiSprites.paintPart(graphics, q == choice ? 42 : 43, 86, 150 - ((actionOptions[mode].length >> 1) - q) * 24, 0);
                    graphics.setColor(q == choice ? 16705972 : 10385735);
                    DrawUtil.drawShortList(graphics, spriteIndex[5][actionOptions[mode][q] - 3], -1, 120, 160 - ((actionOptions[mode].length >> 1) - q) * 24, 2);
                }
                break;
            case 3:
                // Enhance preview: shows [3] to [3] + 1, its price, and each base stat at the
                // current level beside its value at the next level.
                drawPanel(graphics, 15, 16, 36, 208, 248);
                drawTopBar(graphics, 16, 36, 208, 248);
                uiSprites.drawPartsAt(graphics, 17, 57, 93);
                drawEntity(graphics, selectedEntry[0], selectedEntry[1], 57, 93);
                drawIcon(graphics, selectedEntry[0], selectedEntry[1], 80, 80, 0);
                drawSockets(graphics, selectedEntry, 80, 94);
                graphics.setColor(16705972);
                DrawUtil.drawShortList(graphics, spriteIndex[6][0], -1, 50, 116, 0);
                DrawUtil.drawNumber(graphics, selectedEntry[3], 110, 118, 1, 0);
                uiSprites.paintPart(graphics, 37, 120, 116, 0);
                DrawUtil.drawNumber(graphics, selectedEntry[3] + 1, 134, 118, 1, 0);
                DrawUtil.drawShortList(graphics, spriteIndex[6][1], -1, 50, 130, 0);
                DrawUtil.drawNumber(graphics, GameData.priceOf(selectedEntry[0], selectedEntry[1], selectedEntry[3] + 1), 110, 132, 1, 0);
                drawPanel(graphics, 0, 45, 146, 150, 108);
                graphics.setColor(6965292);
                for (byte q = 0; q < GameData.unitStats[selectedEntry[0]][selectedEntry[1]][5]; q++) {
                    DrawUtil.drawShortList(graphics, spriteIndex[2][GameData.unitStats[selectedEntry[0]][selectedEntry[1]][6 + (q << 1)]], -1, 51, 152 + q * 14, 0);
                    DrawUtil.drawNumber(graphics, GameData.costOf(GameData.unitStats[selectedEntry[0]][selectedEntry[1]][6 + (q << 1)], GameData.unitStats[selectedEntry[0]][selectedEntry[1]][7 + (q << 1)], selectedEntry[3]), 98, 154 + q * 14, 1, 17);
                    uiSprites.paintPart(graphics, 37, 120, 152 + q * 14, 0);
                    DrawUtil.drawNumber(graphics, GameData.costOf(GameData.unitStats[selectedEntry[0]][selectedEntry[1]][6 + (q << 1)], GameData.unitStats[selectedEntry[0]][selectedEntry[1]][7 + (q << 1)], selectedEntry[3] + 1), 156, 154 + q * 14, 1, 17);
                }
                break;
            case 4:
                // Punch preview: shows socket count [4] to [4] + 1 and the upgradeCost the confirm
                // will check.
                drawPanel(graphics, 15, 16, 36, 208, 248);
                drawTopBar(graphics, 16, 36, 208, 248);
                uiSprites.drawPartsAt(graphics, 17, 57, 93);
                drawEntity(graphics, selectedEntry[0], selectedEntry[1], 57, 93);
                drawIcon(graphics, selectedEntry[0], selectedEntry[1], 80, 80, 0);
                drawSockets(graphics, selectedEntry, 80, 94);
                graphics.setColor(16705972);
                DrawUtil.drawShortList(graphics, spriteIndex[6][2], -1, 50, 116, 0);
                DrawUtil.drawNumber(graphics, selectedEntry[4], 110, 118, 1, 0);
                uiSprites.paintPart(graphics, 37, 120, 116, 0);
                DrawUtil.drawNumber(graphics, selectedEntry[4] + 1, 134, 118, 1, 0);
                DrawUtil.drawShortList(graphics, spriteIndex[6][3], -1, 50, 130, 0);
                DrawUtil.drawNumber(graphics, GameData.upgradeCost(selectedEntry[0], selectedEntry[1], selectedEntry[4] + 1), 110, 132, 1, 0);
                break;
            case 5:
                drawPanel(graphics, 15, 32, 56, 176, 208);
                drawTopBar(graphics, 32, 56, 176, 208);
                uiSprites.drawPartsAt(graphics, 17, 57, 93);
                drawEntity(graphics, selectedEntry[0], selectedEntry[1], 57, 93);
                drawIcon(graphics, selectedEntry[0], selectedEntry[1], 80, 80, 0);
                drawSockets(graphics, selectedEntry, 80, 94);
                // Gem grid paging: (freeCount + 3) / 4 rows of four with two visible, and the same
                // clamp pattern as the item list.
                pageStart = row - 1;
                pageStart = pageStart <= 0 ? 0 : (pageStart > (freeCount + 3) / 4 - 2 && (freeCount + 3) / 4 - 2 >= 0 ? (freeCount + 3) / 4 - 2 : pageStart);
                drawScrollList(graphics, 3, true, row, pageStart, freeCount + 3 >> 2, 136, 2, 52, 120);
                for (byte m = 0; m < 2; m++) {
                    for (byte n = 0; n < 4; n++) {
                        uiSprites.drawPartsAt(graphics, 17, 72 + (n << 5), 140 + (m << 5));
                        if ((pageStart + m) * 4 + n < freeCount) {
                            drawEntityFrame(graphics, 5, GameManager.inventory[5][freeSlots[(pageStart + m) * 4 + n]][1], GameManager.inventory[5][freeSlots[(pageStart + m) * 4 + n]][2], 72 + (n << 5), 140 + (m << 5));
                        }
                        if (row == pageStart + m && col == n) {
                            drawPanel(graphics, 100, 72 + (n << 5), 140 + (m << 5), 30, 30);
                        }
                    }
                }
                drawPanel(graphics, 0, 52, 193, 136, 42);
                // freeSlots has at least one entry here, because state 5 is entered only after
                // collectGems found freeCount > 0.
                tempValue = GameManager.inventory[5][freeSlots[row * 4 + col]][1];
                drawIcon(graphics, 5, tempValue, 57, 199, 0);
                graphics.setColor(6965292);
                for (int e = 0; e < GameData.unitStats[5][tempValue][5]; e++) {
                    drawY = GameData.unitStats[5][tempValue][6 + (e << 1)];
                    DrawUtil.drawShortList(graphics, spriteIndex[2][drawY], -1, 57 + ((e & 1) << 6), 216 + (e >> 1) * 13, 0);
                    DrawUtil.drawNumber(graphics, GameData.unitStats[5][tempValue][7 + (e << 1)], 83 + ((e & 1) << 6), 216 + (e >> 1) * 13, 1, 0);
                }
                break;
            case 8:
                drawSlotRow(graphics, 93, row);
                break;
            case 9:
                // While the sale message is up, the dialog is not repainted.
                if (GameScreen.showMessage) {
                    break;
                }
                drawPanel(graphics, 15, 56, 106, 128, 111);
                drawTopBar(graphics, 56, 106, 128, 111);
                graphics.setColor(6965292);
                DrawUtil.drawShortList(graphics, spriteIndex[3][2], -1, 120, 136, 3);
                drawIcon(graphics, selectedEntry[0], selectedEntry[1], 120, 150, 3);
                graphics.setColor(6965292);
                DrawUtil.drawShortList(graphics, spriteIndex[3][3], -1, 82, 156, 0);
                DrawUtil.drawShortList(graphics, spriteIndex[3][4], -1, 82, 172, 0);
                // Quantity arrows appear only when the stack holds more than one.
                if (selectedEntry[2] > 1) {
                    uiSprites.paintPart(graphics, 27, 116, 156, 7);
                    uiSprites.paintPart(graphics, 27, 161, 156, 4);
                }
                DrawUtil.drawNumber(graphics, row, 144, 162, 1, 3);
                DrawUtil.drawNumber(graphics, GameData.unitStats[selectedEntry[0]][selectedEntry[1]][2] * 5 * row, 154, 177, 1, 3);
                break;
        }
    }

    private void drawSlotRow(Graphics graphics, int rowY, int selected) {
        // Four quick slots 32 px apart. Kinds 0 and 8 are drawn bare, and other kinds carry their
        // current stack count from getItemCount.
        drawPanel(graphics, 16, 16, rowY, 208, 100);
        drawTopBar(graphics, 16, rowY, 208, 100);
        graphics.setColor(16705972);
        DrawUtil.drawShortList(graphics, spriteIndex[3][5], -1, 120, rowY + 33, 3);
        for (int s = 0; s < 4; s++) {
            uiSprites.drawPartsAt(graphics, 17, 72 + (s << 5), rowY + 55);
            switch (GameManager.equipped[s][0]) {
                case 0:  case 8:
                    drawEntity(graphics, GameManager.equipped[s][0], GameManager.equipped[s][1], 72 + (s << 5), rowY + 55);
                    break;
                default:
                    short type = GameManager.equipped[s][0];
                    short subType = GameManager.equipped[s][1];
                    GameManager.getInstance();
                    drawEntityFrame(graphics, type, subType, GameManager.getItemCount(GameManager.equipped[s][0], GameManager.equipped[s][1]), 72 + (s << 5), rowY + 55);
                    break;
            }
            // The selection frame is two nested rectangles, 30 and 28 px, around the slot centered
            // at 72 + 32*s.
            if (selected == s) {
                graphics.setColor(16777215);
                graphics.drawRect(57 + (s << 5), rowY + 40, 29, 29);
                graphics.setColor(15914139);
                graphics.drawRect(58 + (s << 5), rowY + 41, 27, 27);
            }
        }
        GameDataLoader.uiSheet.drawPartsAt(graphics, 13, 120, rowY + 70);
    }

    public static void drawEntity(Graphics graphics, int kind, int id, int x, int y) {
        // Kind 0 draws nothing and kind 8 uses tileFlags[id][5]. Other kinds draw part [3] under
        // part [0] of unitStats, so [3] is the lower layer.
        switch (kind) {
            case 0: // 空
                return;
            case 8: // 技能
                spriteSheet.drawPartsAt(graphics, GameDataLoader.tileFlags[id][5], x, y);
                return;
            default:
                spriteSheet.drawPartsAt(graphics, GameData.unitStats[kind][id][3], x, y);
                spriteSheet.drawPartsAt(graphics, GameData.unitStats[kind][id][0], x, y);
                return;
        }
    }

    public final void drawEntityFrame(Graphics graphics, int kind, int id, int st, int x, int y) {
        // A positive count draws the icon with the number 9 px up and left. A zero count goes
        // through drawEntity with kind 0, which draws nothing.
        if (st > 0) {
            drawEntity(graphics, kind, id, x, y);
            DrawUtil.drawNumber(graphics, st, x - 9, y - 9, 5, 0);
            return;
        }
        drawEntity(graphics, 0, 0, x, y);
    }

    private static void drawGold(Graphics graphics) {
        // Gold display at the bottom center, shared by the hero page and the shop grid.
        uiSprites.paintPart(graphics, 23, 97, 298, 0);
        DrawUtil.drawNumber(graphics, GameManager.gold, 117, 307, 1, 6);
    }

    private void drawStatBar(Graphics graphics, int type, int x, int y) {
        // Bar width is 59 * current / max with integer division: 45 of 90 gives 29 px. Type 2
        // draws the experience bar without numbers.
        switch (type) {
            case 0:
                uiSprites.paintPart(graphics, 25, x, y, 0);
                DrawUtil.drawFraction(graphics, ((Creature) GameManager.player).hp, GameManager.player.getStat((byte) 7), x + 36, y + 2);
                drawPanel(graphics, 10, x + 4, y + 1, 59 * ((Creature) GameManager.player).hp / GameManager.player.getStat((byte) 7), 5);
                break;
            case 1:
                uiSprites.paintPart(graphics, 25, x, y, 0);
                DrawUtil.drawFraction(graphics, GameManager.energy, GameManager.maxEnergy, x + 36, y + 2);
                drawPanel(graphics, 11, x + 4, y + 1, 59 * GameManager.energy / GameManager.maxEnergy, 5);
                break;
            case 2:
                uiSprites.paintPart(graphics, 25, x, y, 0);
                drawPanel(graphics, 12, x + 4, y + 1, 59 * GameManager.exp / GameManager.expToNextLevel(), 5);
                break;
        }
    }

    private void drawHomeMenu(Graphics graphics) {
        // Hero page: portrait, three bars in rows 21 px apart, four equipped slots 36 px apart,
        // and fourteen stats in two columns 55 px apart with rows 17 px apart.
        setKeepScreen();
        drawHeader(graphics, 0);
        drawPanel(graphics, 1, 15, 70, 64, 56);
        uiSprites.paintPart(graphics, 21, 12, 126, 0);
        DrawUtil.drawClipped(graphics, heroImage, 0, 47, 126, 33);
        drawPanel(graphics, 0, 99, 70, 128, 83);
        for (byte m = 0; m < 3; m++) {
            drawPanel(graphics, 8, 105, 89 + m * 21, 116, 3);
            graphics.setColor(10385735);
            DrawUtil.drawShortList(graphics, spriteIndex[1][m + 1], -1, 108, 97 + m * 21, 0);
            drawStatBar(graphics, m, 137, 98 + m * 21);
        }
        graphics.setColor(6965292);
        DrawUtil.drawShortList(graphics, spriteIndex[1][4], -1, 108, 76, 0);
        DrawUtil.drawNumber(graphics, GameManager.heroLevel, 180, 82, 1, 10);
        graphics.setColor(10385735);
        DrawUtil.drawShortList(graphics, spriteIndex[1][0], -1, 184, 76, 0);
        for (byte v = 0; v < 4; v++) {
            uiSprites.drawPartsAt(graphics, 17, 27, 158 + v * 36);
            drawPanel(graphics, 8, 45, 166 + v * 36, 51, 3);
            // Empty equip slots, with kind 0, keep only the frame and line.
            if (GameManager.itemData[v + 1][0] != 0) {
                drawEntity(graphics, GameManager.itemData[v + 1][0], GameManager.itemData[v + 1][1], 27, 158 + v * 36);
                drawIcon(graphics, GameManager.itemData[v + 1][0], GameManager.itemData[v + 1][1], 45, 153 + v * 36, 0);
            }
        }
        drawPanel(graphics, 0, 99, 158, 128, 127);
        graphics.setColor(6965292);
        for (byte i = 0; i < 14; i++) {
            DrawUtil.drawShortList(graphics, spriteIndex[2][statOrder[i]], -1, 109 + (i & 1) * 55, 166 + i / 2 * 17, 0);
            DrawUtil.drawNumber(graphics, GameManager.player.getStat(statOrder[i]), 134 + (i & 1) * 55, 172 + i / 2 * 17, 2, 6);
        }
        drawGold(graphics);
    }

    public final void restart() {
        // Resets cursors and forces a full repaint on the next frame.
        resetAll();
        needRedraw = true;
    }

    public final void drawOptionFrame(Graphics graphics, int optionCount, int selected) {
        // Option rows at 80 + 150*i/n: 3 options give y 80, 130 and 180.
        drawPanel(graphics, 17, 32, 56, 176, 208);
        drawTopBar(graphics, 32, 56, 176, 208);
        for (byte i = 0; i < optionCount; i++) {
            if (i == selected) drawPanel(graphics, 7, 62, 80 + 150 * i / optionCount, 116, 26);
            else drawPanel(graphics, 6, 62, 80 + 150 * i / optionCount, 116, 26);
        }
    }

    public final void drawSettings(Graphics graphics) {
        // Eight bars, lit while i < volume. Heights of (1 + i) * 2 combined with y 146 + (7 - i) *
        // 2 put every bar's bottom at y 162.
        setKeepScreen();
        drawPanel(graphics, 17, 32, 56, 176, 208);
        drawTopBar(graphics, 32, 56, 176, 208);
        uiSprites.drawPartsAt(graphics, 15, 120, 82);
        DrawUtil.drawShortList(graphics, spriteIndex[7][11], 1, 96, 77, 0);
        for (int i = 0; i < 8; i++) {
            DrawUtil.fillColorRect(graphics, i < SoundPlayer.volume ? 16776960 : 0, 80 + i * 10 + 4, 146 + (7 - i) * 2, 9, (1 + i) * 2);
        }
        // Each arrow is hidden at its limit: the left one at volume 0 and the right one at 8.
        if (SoundPlayer.volume != 0) uiSprites.paintPart(graphics, 27, 69, 150, 7);
        if (SoundPlayer.volume != 8) uiSprites.paintPart(graphics, 27, 171, 149, 4);
    }

    private void drawHeader(Graphics graphics, int titleIndex) {
        // Draws the title sprite and label for titleIndex, then the soft keys last, so
        // drawSoftKeys consumes any pending keepScreen flag.
        uiSprites.paintPart(graphics, 0, 0, 35, 0);
        uiSprites.drawPartsAt(graphics, titleIndex, 120, 0);
        uiSprites.drawPartsAt(graphics, 13, 120, 51);
        DrawUtil.drawShortList(graphics, spriteIndex[0][titleIndex], 0, 120, 51, 2);
        uiSprites.paintPart(graphics, 17, 33, 42, 1);
        uiSprites.paintPart(graphics, 17, 172, 42, 0);
        drawSoftKeys(graphics);
    }

    private void setKeepScreen() {
        keepScreen = true;
    }

    public final void drawTopBar(Graphics graphics, int x, int y, int width, int height) {
        // If keepScreen is set, the left sprite is skipped and the flag cleared, so a single
        // setKeepScreen affects only the next drawTopBar or drawSoftKeys call.
        if (!keepScreen) uiSprites.paintPart(graphics, 39, x, y + height - 27, 0);
        else keepScreen = false;
        uiSprites.paintPart(graphics, 40, x + width - 29, y + height - 27, 0);
    }

    private void drawSoftKeys(Graphics graphics) {
        // Same one-shot rule as drawTopBar, applied to the bottom-left soft-key sprite.
        if (!keepScreen) uiSprites.paintPart(graphics, 22, 0, 287, 0);
        else keepScreen = false;
        uiSprites.paintPart(graphics, 24, 207, 287, 0);
    }

    private void drawScrollList(Graphics graphics, int style, boolean highlight, int cursorPos, int pageStart, int totalCount, int width, int rows, int x, int y) {
        // Style 0 is a frame with a scrollbar (32 px rows), 1 adds a framed bar per row (26 px
        // rows), 2 highlights only the cursor row (34 px rows), and 3 is style 0's layout with
        // panel style 5.
        switch (style) {
            case 0:
                drawPanel(graphics, 4, x, y, width, 32 * rows + 7);
                drawScrollbar(graphics, 32 * rows + 1, cursorPos, totalCount, x - 15, y + 3);
                break;
            case 1:
                drawPanel(graphics, 4, x, y, width, 26 * rows + 6);
                for (int i = 0; i < rows; i++) {
                    if (pageStart + i == cursorPos && highlight) drawPanel(graphics, 7, x + 4, y + 4 + i * 26, width - 8, 24);
                    else drawPanel(graphics, 6, x + 4, y + 4 + i * 26, width - 8, 24);
                }
                drawScrollbar(graphics, 26 * rows, cursorPos, totalCount, x - 15, y + 3);
                break;
            case 2:
                drawPanel(graphics, 4, x, y, width, 34 * rows + 8);
                for (int i = 0; i < rows; i++) {
                    if (pageStart + i == cursorPos && highlight) drawPanel(graphics, 7, x + 5, y + 4 + i * 34, width - 10, 34);
                }
                drawScrollbar(graphics, 34 * rows + 2, cursorPos, totalCount, x - 15, y + 3);
                break;
            case 3:
                drawPanel(graphics, 5, x, y, width, 32 * rows + 8);
                drawScrollbar(graphics, 32 * rows + 2, cursorPos, totalCount, x - 15, y + 3);
                break;
        }
    }

    private static void drawScrollbar(Graphics graphics, int height, int position, int total, int x, int y) {
        // The track is three rectangles, with end caps at the top and bottom. The thumb moves over
        // height - 34 px: height 97, position 2 of total 5 gives y + 8 + 2*63/4 = y + 39. With
        // total 0 or 1 no thumb is drawn.
        graphics.setColor(4274735);
        graphics.drawRect(x + 3, y + 9, 6, height - 18);
        graphics.setColor(10851705);
        graphics.drawRect(x + 4, y + 9, 4, height - 18);
        graphics.setColor(723979);
        graphics.fillRect(x + 5, y + 9, 3, height - 18);
        uiSprites.paintPart(graphics, 29, x, y, 0);
        uiSprites.paintPart(graphics, 30, x, y + height - 13, 0);
        if (total > 1) {
            uiSprites.paintPart(graphics, 31, x, y + 8 + position * (height - 34) / (total - 1), 0);
        }
    }

    public final void drawPanel(Graphics graphics, int style, int x, int y, int width, int height) {
        // Styles are rows of paletteColors. Styles that store a small number in column 0 of their
        // row use it as the inner panel style and recurse, so style 26 leads to 25 and then to 24.
        switch (style) {
            case 0: case 1: case 2: case 3: case 14: case 18: case 20: case 21: case 24:
                // Two one-pixel lines, then rectangles inset one pixel per color. For style 0 at
                // (10, 20) with size 100x50: lines at y 20 and 21, then fills (10, 22, 100, 48),
                // (11, 23, 98, 47) and (12, 24, 96, 46).
                graphics.setColor(paletteColors[style][0]); graphics.fillRect(x, y, width, 1);
                graphics.setColor(paletteColors[style][1]); graphics.fillRect(x, y + 1, width, 1);
                for (int p = 2; p < paletteColors[style].length; p++) {
                    graphics.setColor(paletteColors[style][p]);
                    graphics.fillRect(x + (p - 2), y + p, width - 2 * (p - 2), height - p);
                }
                break;
            case 4: case 5: case 7: case 13: case 22: case 23: case 25:
                // 外框渐变, 配色首项为内层面板样式
                for (int p = 0; p < paletteColors[style].length - 1; p++) {
                    graphics.setColor(paletteColors[style][p + 1]);
                    graphics.fillRect(x + p, y + p, width - (p << 1), height - (p << 1));
                }
                drawPanel(graphics, paletteColors[style][0], x + (paletteColors[style].length - 1), y + (paletteColors[style].length - 1), width - 2 * (paletteColors[style].length - 1), height - 2 * (paletteColors[style].length - 1));
                break;
            case 6:
                // A bevelled box: outer fill, two-sided highlight, two-sided shadow, inner fill
                // and a top line, then nested fills for colors past index 4.
                graphics.setColor(paletteColors[style][0]); graphics.fillRect(x, y, width, height);
                graphics.setColor(paletteColors[style][1]); graphics.fillRect(x + 1, y + 1, width - 2, 1);
                graphics.fillRect(x + 1, y + 1, 1, height - 2);
                graphics.setColor(paletteColors[style][2]); graphics.fillRect(x + 2, y + height - 2, width - 3, 1);
                graphics.fillRect(x + width - 2, y + 2, 1, height - 3);
                graphics.setColor(paletteColors[style][3]); graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
                graphics.setColor(paletteColors[style][4]); graphics.fillRect(x + 4, y + 4, width - 8, 1);
                for (int p = 5; p < paletteColors[style].length; p++) {
                    graphics.setColor(paletteColors[style][p]);
                    graphics.fillRect(x + (p - 5) + 3, y + 3 + (p - 5), width - 2 * (p - 5) - 6, height - 6 - (p - 5));
                }
                break;
            case 8:
            case 9:
                // Only one line per color at the top is drawn, so height has no effect for styles
                // 8 and 9.
                for (int p = 0; p < paletteColors[style].length; p++) {
                    graphics.setColor(paletteColors[style][p]);
                    graphics.fillRect(x, y + p, width, 1);
                }
                break;
            case 10:
            case 11:
            case 12:
                // A zero or negative width, such as an empty stat bar, draws nothing. Each line p
                // starts one pixel further left, which slants the bar.
                if (width <= 0) return;
                for (int p = 0; p < paletteColors[style].length; p++) {
                    graphics.setColor(paletteColors[style][p]);
                    graphics.drawLine(x + 5 - p, y + p, x - p + 4 + width, y + p);
                }
                break;
            case 15: case 16: case 17: case 19: {
                // The body is shrunk (y + 7, height - 13) to leave room for the trim sprites. A
                // 176 px width gives (176 - 81) / 16 = 5 top repeats and (176 - 15) / 16 = 10
                // bottom repeats.
                y += 7;
                height -= 13;
                int copies = (width - 81) / 16;
                int remainder = (width - 15) / 16;
                for (int p = 0; p < paletteColors[style].length - 1; p++) {
                    graphics.setColor(paletteColors[style][p + 1]);
                    graphics.fillRect(x + p, y + p, width - (p << 1), height - (p << 1));
                }
                drawPanel(graphics, paletteColors[style][0], x + (paletteColors[style].length - 1), y + (paletteColors[style].length - 1), width - 2 * (paletteColors[style].length - 1), height - 2 * (paletteColors[style].length - 1));
                for (int p = 0; p < copies; p++) uiSprites.paintPart(graphics, 16, x + 48 + p * 16, y - 7, 0);
                uiSprites.paintPart(graphics, 48, x, y - 9, 0);
                uiSprites.paintPart(graphics, 48, x + width - 33, y - 9, 1);
                uiSprites.paintPart(graphics, 47, x + 33, y - 7, 0);
                uiSprites.paintPart(graphics, 47, x + width - 48, y - 7, 1);
                // The clip keeps the repeated bottom trim inside x + 16 .. x + width - 14, so the
                // last repeat does not cover the corner sprites.
                DrawUtil.setClipEnabled(true); DrawUtil.setClipRect(x + 16, 0, width - 30, 1000);
                for (int p = 0; p < remainder; p++) uiSprites.paintPart(graphics, 16, x + 16 + p * 16, y + height - 4, 2);
                DrawUtil.setClipEnabled(false);
                uiSprites.paintPart(graphics, 47, x + 1, y + height - 4, 2);
                uiSprites.paintPart(graphics, 47, x + width - 16, y + height - 4, 3);
                break;
            }
            case 26:
                // Same top trim as styles 15 to 19, but the body is not offset.
                int c = (width - 81) / 16;
                drawPanel(graphics, paletteColors[style][0], x, y, width, height);
                for (int p = 0; p < c; p++) uiSprites.paintPart(graphics, 16, x + 48 + p * 16, y - 7, 0);
                uiSprites.paintPart(graphics, 48, x, y - 9, 0);
                uiSprites.paintPart(graphics, 48, x + width - 33, y - 9, 1);
                uiSprites.paintPart(graphics, 47, x + 33, y - 7, 0);
                uiSprites.paintPart(graphics, 47, x + width - 48, y - 7, 1);
                break;
            case 100: // 选中框
                // Styles 100 and 101 treat x, y as a center: x 54 with width 30 outlines x 39..68.
                graphics.setColor(16777215); graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                graphics.setColor(15914139); graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                break;
            case 101: // 高亮框
                graphics.setColor(38539); graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                graphics.setColor(7077876); graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                break;
        }
    }

    private static void drawSockets(Graphics graphics, short[] stars, int x, int y) {
        // One icon per socket, 20 px apart. Sprite 35 marks an empty (zero) socket and 34 a filled
        // one.
        for (byte v = 0; v < stars[4]; v++) {
            uiSprites.paintPart(graphics, stars[5 + v] == 0 ? 35 : 34, x + v * 20, y, 0);
        }
    }

    public static void drawIcon(Graphics graphics, int kind, int id, int x, int y, int anchor) {
        // Kind 0 draws nothing; otherwise the name is drawn in the item's colorOf color.
        if (kind == 0) return;
        graphics.setColor(GameData.colorOf(kind, id));
        DrawUtil.drawShortList(graphics, GameData.unitNames[kind][id], -1, x, y, anchor);
    }

    public final void drawIconCost(Graphics graphics, int kind, int id, int x, int y, int amount, int anchor) {
        // The amount is placed 12 px past the name, taken as 12 px per glyph. Anchors 1 and 2
        // raise y by 6, and anchor 2 also shifts x left by half the name width: x 100 with a
        // 4-glyph name gives a text end of 76 + 48 + 12 = 136.
        drawIcon(graphics, kind, id, x, y, anchor);
        switch (anchor) {
            case 1: y -= 6; break;
            case 2: y -= 6; x -= GameData.unitNames[kind][id].length * 6; break;
        }
        int textEnd = x + GameData.unitNames[kind][id].length * 12;
        y += 6;
        textEnd += 12;
        DrawUtil.drawAligned(graphics, 3, textEnd, y, 1, 10);
        DrawUtil.drawNumber(graphics, amount, textEnd, y, 1, 6);
    }

    /** 加载画面: 标题、提示文字与进度 */
    public static void drawLoading(Graphics graphics, int progress) {
        // Fills the 240x320 screen, then wraps the current hint at 230 / charWidth glyphs per
        // line. Progress is shown times ten, so 7 reads 70%.
        DrawUtil.fillColorRect(graphics, 0, 0, 0, 240, 320);
        DrawUtil.drawText(graphics, "诛神之战", 120, 5, 17, 16439945);
        graphics.setColor(16777215);
        byte charsPerLine = (byte) (230 / FontStyle.charWidth);
        for (byte i = 0; i < GameScreen.hintTexts[GameScreen.hintIndex].length; i++) {
            graphics.drawChar(GameScreen.hintTexts[GameScreen.hintIndex][i], 5 + FontStyle.charWidth * (i % charsPerLine), 10 + FontStyle.lineHeight + FontStyle.lineHeight * (i / charsPerLine), 20);
        }
        DrawUtil.drawText(graphics, "加载中     " + progress * 10 + "%", 235, 317 - FontStyle.lineHeight, 24, 3689850);
    }

    private void loadAnimation(byte sheetId, byte backgroundId) {
        // A non-negative sheetId loads the text lines and budgets four ticks per glyph: lines of
        // 10 and 6 glyphs give animTotal 64. A negative id has no text and a fixed 60-tick wait.
        if (sheetId >= 0) {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/s/tt" + sheetId + ".hy"));
            try {
                animFrames = ImageTools.readShortArray2D(dis, animFrames);
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            animTotal = 0;
            for (int p = 0; p < animFrames.length; p++) {
                animTotal += animFrames[p].length * 4;
            }
            animFrameIndex = 0; animSubFrame = 0;
        } else {
            animTotal = 60;
        }
        animTime = 0;
        // A negative backgroundId keeps the previous animBackground, which stopAnimation sets to
        // null.
        if (backgroundId >= 0) {
            animBackground = ImageTools.loadImage("/u/tt" + backgroundId);
        }
    }

    // ---- 旅行地图 ----

    public final void initTravelMap() {
        // Lists unlocked worldMap entries with the current stage first; if several match, the last
        // one wins. If none matches, index 0 goes first. The other entries follow in index order.
        needRedraw = true;
        GameScreen.showWorldMap = true;
        count = 0; cursor = -1;
        for (int i = 0; i < GameDataLoader.worldMap.length; i++) {
            if (GameDataLoader.unlockFlags[i]) {
                count++;
                if (GameDataLoader.worldMap[i][0] == GameDataLoader.stageNumber) cursor = i;
            }
        }
        selectedEntry = new short[count];
        if (cursor == -1) selectedEntry[0] = 0;
        else selectedEntry[0] = (short) cursor;
        count = 1;
        for (short i = 0; i < GameDataLoader.worldMap.length; i++) {
            if (GameDataLoader.unlockFlags[i] && i != selectedEntry[0]) {
                selectedEntry[count] = i; count++;
            }
        }
        cursor = 0;
        // Centers the view on the first entry's block at half scale: x / 2 + width / 4 - 120. A
        // block at x 200 with width 80 gives cameraX 0.
        cameraX = -120 + (blockRects[GameDataLoader.worldMap[selectedEntry[0]][0]][0] >> 1) + (blockRects[GameDataLoader.worldMap[selectedEntry[0]][0]][2] >> 2);
        cameraY = -176 + (blockRects[GameDataLoader.worldMap[selectedEntry[0]][0]][1] >> 1) + (blockRects[GameDataLoader.worldMap[selectedEntry[0]][0]][3] >> 2);
    }

    public final int updateWorldMap() {
        // Returns the chosen stage id when it differs from the current stage, and -1 otherwise,
        // including when no key was pressed.
        if (KeyInput.keyStates != 0) needRedraw = true;
        if (KeyInput.isKeyPressed(8)) {
            // Each move clamps within the list and recenters the view on the new entry's block
            // with the same half-scale formula as initTravelMap.
            cursor = --cursor < 0 ? 0 : cursor;
            cameraX = -120 + (blockRects[GameDataLoader.worldMap[selectedEntry[cursor]][0]][0] >> 1) + (blockRects[GameDataLoader.worldMap[selectedEntry[cursor]][0]][2] >> 2);
            cameraY = -176 + (blockRects[GameDataLoader.worldMap[selectedEntry[cursor]][0]][1] >> 1) + (blockRects[GameDataLoader.worldMap[selectedEntry[cursor]][0]][3] >> 2);
        } else if (KeyInput.isKeyPressed(4)) {
            cursor = ++cursor >= count ? count - 1 : cursor;
            cameraX = -120 + (blockRects[GameDataLoader.worldMap[selectedEntry[cursor]][0]][0] >> 1) + (blockRects[GameDataLoader.worldMap[selectedEntry[cursor]][0]][2] >> 2);
            cameraY = -176 + (blockRects[GameDataLoader.worldMap[selectedEntry[cursor]][0]][1] >> 1) + (blockRects[GameDataLoader.worldMap[selectedEntry[cursor]][0]][3] >> 2);
        } else if (KeyInput.isKeyPressed(4112)) {
            GameScreen.showWorldMap = false;
            if (GameDataLoader.worldMap[selectedEntry[cursor]][0] != GameDataLoader.stageNumber) {
                // The spawn position and progressLevel are set before the stage id is returned, so
                // the caller loading the stage can use them.
                GameDataLoader.startX = GameDataLoader.worldMap[selectedEntry[cursor]][1];
                GameDataLoader.startY = GameDataLoader.worldMap[selectedEntry[cursor]][2];
                GameDataLoader.progressLevel = GameDataLoader.worldMap[selectedEntry[cursor]][0];
                return GameDataLoader.worldMap[selectedEntry[cursor]][0];
            }
            // same stage — no transition
            return -1;
        } else if (KeyInput.isKeyPressed(8192)) {
            GameScreen.showWorldMap = false;
        }
        return -1;
    }

    public final void drawWorldMap(Graphics graphics) {
        // The frame, list and block layers are painted only on a full redraw; the markers below
        // are repainted every frame.
        if (needRedraw) {
            needRedraw = false;
            drawPanel(graphics, 15, 0, 0, 240, 320);
            drawTopBar(graphics, 0, 0, 240, 320);
            uiSprites.drawPartsAt(graphics, 15, 120, 30);
            DrawUtil.drawShortList(graphics, spriteIndex[7][0], 0, 120, 30, 2);
            uiSprites.paintPart(graphics, 17, 33, 21, 1);
            uiSprites.paintPart(graphics, 17, 172, 21, 0);
            pageStart = cursor - 1;
            // Keeps the cursor on the middle of three rows where possible, as on the skill page.
            pageStart = pageStart <= 0 ? 0 : (pageStart > count - 3 && count - 3 >= 0 ? count - 3 : pageStart);
            drawScrollList(graphics, 1, true, cursor, pageStart, count, 180, 3, 30, 197);
            graphics.setColor(16705972);
            for (byte e = 0; e < 3; e++) {
                if (pageStart + e < count) {
                    DrawUtil.drawShortList(graphics, GameDataLoader.worldNames[GameDataLoader.worldMap[selectedEntry[pageStart + e]][0]], -1, 120, 214 + e * 26, 2);
                }
            }
            drawPanel(graphics, 4, 30, 48, 180, 145);
            // Blocks are drawn at half scale inside the 172x137 view at (34, 52), layered outlines
            // then wall fills then block fills, with the clip reset afterwards.
            graphics.setClip(34, 52, 172, 137);
            // World map blocks
            for (int j = 0; j < blockRects.length; j++) {
                graphics.setColor(14203016);
                graphics.drawRect((blockRects[j][0] >> 1) - cameraX - 1, (blockRects[j][1] >> 1) - cameraY - 1, (blockRects[j][2] >> 1) + 2, (blockRects[j][3] >> 1) + 2);
            }
            for (int j = 0; j < blockRects.length; j++) {
                graphics.setColor(7353876);
                graphics.drawRect((blockRects[j][0] >> 1) - cameraX, (blockRects[j][1] >> 1) - cameraY, blockRects[j][2] >> 1, blockRects[j][3] >> 1);
            }
            for (int i = 0; i < wallRects.length; i++) {
                graphics.setColor(16310416);
                graphics.fillRect((wallRects[i][0] >> 1) + 1 - cameraX, (wallRects[i][1] >> 1) + 1 - cameraY, wallRects[i][2] >> 1, wallRects[i][3] >> 1);
            }
            for (int i = 0; i < blockRects.length; i++) {
                if (blockRects[i][4] == -1) graphics.setColor(13127728);
                else graphics.setColor(16310416);
                graphics.fillRect((blockRects[i][0] >> 1) - cameraX + 1, (blockRects[i][1] >> 1) - cameraY + 1, (blockRects[i][2] >> 1) - 1, (blockRects[i][3] >> 1) - 1);
            }
            graphics.setClip(0, 0, 30000, 30000);
        }
        // Markers use the block origin at half scale plus entry position * 3/128, relative to the
        // view. The center for off-view arrows is (86, 68), with edges clamped to 4..168 and
        // 4..133.
        DrawUtil.setClipEnabled(true); DrawUtil.setClipRect(34, 52, 172, 137);
        // Player position on world map
        drawX = (blockRects[GameDataLoader.worldMap[selectedEntry[cursor]][0]][0] >> 1) + (GameDataLoader.worldMap[selectedEntry[cursor]][1] * 3 >> 7) - cameraX - 34;
        drawY = (blockRects[GameDataLoader.worldMap[selectedEntry[cursor]][0]][1] >> 1) + (GameDataLoader.worldMap[selectedEntry[cursor]][2] * 3 >> 7) - cameraY - 52;
        if (drawX >= 0 && drawX <= 172 && drawY >= 0 && drawY <= 137) {
            uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 52 : 53, drawX + 120 - 92, drawY + 160 - 114, 0);
        } else {
            tempValue = ImageTools.approxAngleFine(drawX - 86, drawY - 68);
            if (tempValue >= 45 && tempValue < 315) {
                if (tempValue < 135) {
                    uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 56 : 57, 30 + (drawX < 4 ? 4 : (drawX > 168 ? 168 : drawX)), 178, 7);
                } else if (tempValue < 225) {
                    uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 56 : 57, 34, 48 + (drawY < 4 ? 4 : (drawY > 133 ? 133 : drawY)), 0);
                } else {
                    uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 56 : 57, 30 + (drawX < 4 ? 4 : (drawX > 168 ? 168 : drawX)), 52, 4);
                }
            } else {
                uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 56 : 57, 195, 48 + (drawY < 4 ? 4 : (drawY > 133 ? 133 : drawY)), 1);
            }
        }
        // Entries of slotEntries with [1] equal to 1 get their own markers, placed with the same
        // half-scale math.
        for (int i = 0; i < GameScreen.slotEntries.length; i++) {
            switch (GameScreen.slotEntries[i][1]) {
                case 1:
                    drawX = (blockRects[GameScreen.slotEntries[i][0]][0] >> 1) + (GameScreen.slotEntries[i][2] * 3 >> 7) - cameraX - 34;
                    drawY = (blockRects[GameScreen.slotEntries[i][0]][1] >> 1) + (GameScreen.slotEntries[i][3] * 3 >> 7) - cameraY - 52;
                    if (drawX >= 0 && drawX <= 172 && drawY >= 0 && drawY <= 137) {
                        uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 50 : 51, drawX + 120 - 88, drawY + 160 - 116, 0);
                    } else {
                        tempValue = ImageTools.approxAngleFine(drawX - 86, drawY - 68);
                        if (tempValue >= 45 && tempValue < 315) {
                            if (tempValue < 135) {
                                uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 54 : 55, 30 + (drawX < 4 ? 4 : (drawX > 168 ? 168 : drawX)), 178, 7);
                            } else if (tempValue < 225) {
                                uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 54 : 55, 34, 48 + (drawY < 4 ? 4 : (drawY > 133 ? 133 : drawY)), 0);
                            } else {
                                uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 54 : 55, 30 + (drawX < 4 ? 4 : (drawX > 168 ? 168 : drawX)), 52, 4);
                            }
                        } else {
                            uiSprites.paintPart(graphics, (KeyInput.frameCount & 8) == 0 ? 54 : 55, 195, 48 + (drawY < 4 ? 4 : (drawY > 133 ? 133 : drawY)), 1);
                        }
                    }
                    break;
            }
        }
        DrawUtil.setClipEnabled(false);
    }

    // ---- 动画/加载 ----

    public final void startAnimation(byte sheetId, byte backgroundId) {
        // isLoading stays true until stopAnimation runs, whether from updateAnimation or after the
        // final line.
        isLoading = true;
        loadAnimation(sheetId, backgroundId);
    }

    public final void drawAnimation(Graphics graphics) {
        // Paints the whole reveal every call. It overwrites count and pageStart, so a menu page
        // using them must rebuild its list afterwards.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (animBackground != null) {
            DrawUtil.drawClipped(graphics, animBackground, 0, 120, 0, 17);
        }
        if (animFrames != null) {
            count = animFrameIndex % 4;
            pageStart = animFrameIndex / 4 * 4;
            graphics.setColor(16777215);
            for (int j = 0; j <= count; j++) {
                if (j == count) {
                    for (int k = 0; k <= animSubFrame; k++) {
                        DrawUtil.drawBitmapGlyph(graphics, animFrames[pageStart + j][k], -1, 120 - animFrames[pageStart + j].length * 7 + k * 14, 124 + j * 20);
                    }
                } else {
                    for (int k = 0; k < animFrames[pageStart + j].length; k++) {
                        DrawUtil.drawBitmapGlyph(graphics, animFrames[pageStart + j][k], -1, 120 - animFrames[pageStart + j].length * 7 + k * 14, 124 + j * 20);
                    }
                }
            }
        }
        // A prompt label appears once the tick budget is spent.
        if (animTime > animTotal) {
            graphics.setColor(16777215);
            DrawUtil.drawShortList(graphics, spriteIndex[8][4], -1, 1, 307, 0);
        }
    }

    public final void updateAnimation() {
        // Once the budget is spent, text animations stop by themselves, while a textless wait
        // needs key 4112.
        if (animTime > animTotal) {
            if (animFrames != null) { stopAnimation(); }
            else if (KeyInput.isKeyPressed(4112)) { stopAnimation(); }
        } else {
            if (KeyInput.isKeyHeld(16) && animFrames != null) {
                // Holding key 16 adds four steps of time and one glyph per update instead of one
                // glyph every four ticks.
                animTime += animSpeed << 2;
                animSubFrame++;
            } else {
                animTime += animSpeed;
                if (animTime % 4 == 0) animSubFrame++;
            }
            // When a line is fully shown, the reveal moves to the next line. At each 4-line page
            // end, or after the last line, the calling thread sleeps 1000 ms.
            if (animFrames != null && animSubFrame >= animFrames[animFrameIndex].length) {
                animSubFrame = 0;
                animFrameIndex++;
                if (animFrameIndex % 4 == 0 || animFrameIndex >= animFrames.length) {
                    if (animFrameIndex >= animFrames.length) stopAnimation();
                    try { Thread.sleep(1000L); } catch (Exception e) { }
                }
            }
        }
    }

    private void stopAnimation() {
        // Drops the text and background so the next startAnimation starts clean.
        isLoading = false; animBackground = null; animFrames = null;
    }

    // ---- 商店按 stage 分类 ----

    public final void openShop(int newStage, int newGroup) {
        // stage picks the currency: 0 is gold at value * 20 and 1 is pieces of inventory item (5,
        // 0) at value * 1. count is set before resetAll, which leaves it untouched, and screen = 7
        // must follow resetAll because resetAll zeroes it.
        stage = newStage; group = newGroup;
        count = GameDataLoader.shopItems[newGroup].length;
        resetAll(); screen = 7; needRedraw = true; GameScreen.dirty = true;
        subState = 0;
    }

    public final void updateShopBuy() {
        // Here key 8 only clamps at the top row, and key 8192 clears GameScreen.dirty instead of
        // returning to a menu page.
        if (KeyInput.keyStates != 0) needRedraw = true;
        switch (subState) {
            case 0:
                if (KeyInput.isKeyPressed(8)) { cursor = --cursor < 0 ? 0 : cursor; return; }
                if (KeyInput.isKeyPressed(4)) { if ((cursor + 1) * 6 + column < count) cursor++; return; }
                if (KeyInput.isKeyPressed(2)) { column = --column < 0 ? (cursor * 6 + 5 < count ? 5 : 0) : column; return; }
                if (KeyInput.isKeyPressed(1)) { if (cursor * 6 + column < count - 1) { column = ++column > 5 ? 0 : column; } return; }
                if (KeyInput.isKeyPressed(4112) && cursor * 6 + column < count) {
                    subState = 1; subCursor = 1;
                    // Price per piece: unitStats[..][2] * 20 in stage 0, otherwise the raw value;
                    // quantity changes rescale it by subCursor.
                    mode = GameData.unitStats[GameDataLoader.shopItems[group][cursor * 6 + column][0]][GameDataLoader.shopItems[group][cursor * 6 + column][1]][2] * (stage == 0 ? 20 : 1);
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) { GameScreen.dirty = false; return; }
                break;
            case 1:
                if (GameScreen.showMessage) {
                    if (KeyInput.isKeyPressed(12304)) {
                        GameScreen.showMessage = false;
                        switch (choice) {
                            case 1:
                                subState = 0;
                                SmsOrder.getInstance().open(SmsOrder.defaultSelection, 2);
                                GameScreen.showAlert = true; subState = 2;
                                break;
                            case 2:
                                subState = 0;
                                break;
                        }
                    }
                    break;
                }
                if (KeyInput.isKeyPressed(2)) { subCursor = --subCursor < 1 ? 100 : subCursor; mode = subCursor * GameData.unitStats[GameDataLoader.shopItems[group][cursor * 6 + column][0]][GameDataLoader.shopItems[group][cursor * 6 + column][1]][2] * (stage == 0 ? 20 : 1); return; }
                if (KeyInput.isKeyPressed(1)) { subCursor = ++subCursor > 100 ? 1 : subCursor; mode = subCursor * GameData.unitStats[GameDataLoader.shopItems[group][cursor * 6 + column][0]][GameDataLoader.shopItems[group][cursor * 6 + column][1]][2] * (stage == 0 ? 20 : 1); return; }
                if (KeyInput.isKeyPressed(4112)) {
                    switch (stage) {
                        // A gold shortage sets choice 1, so closing the message opens SmsOrder.
                        case 0:
                            if (GameManager.gold < mode) { TextBox.getInstance().setText(5, "金钱不足！".toCharArray()); choice = 1; return; }
                            TextBox.getInstance().setText(5, "购买成功！".toCharArray());
                            GameManager.getInstance();
                            GameManager.addGold(-mode);
                            GameManager.getInstance().addInventoryItem(GameData.newUnit(GameDataLoader.shopItems[group][cursor * 6 + column][0], GameDataLoader.shopItems[group][cursor * 6 + column][1], subCursor));
                            break;
                        case 1:
                            // Stage 1 pays with mode pieces of item (5, 0). A shortage here falls
                            // through to choice 2, so closing its message returns to the grid
                            // without SmsOrder.
                            if (GameManager.getInstance().hasItem(5, 0, mode)) {
                                TextBox.getInstance().setText(5, "购买成功！".toCharArray());
                                GameManager.getInstance().removeItem(5, 0, mode);
                                GameManager.getInstance().addInventoryItem(GameData.newUnit(GameDataLoader.shopItems[group][cursor * 6 + column][0], GameDataLoader.shopItems[group][cursor * 6 + column][1], subCursor));
                                break;
                            }
                            TextBox.getInstance().setText(5, "翡翠不足！".toCharArray());
                            break;
                        // Stages other than 0 and 1 do nothing on confirm and leave choice
                        // unchanged.
                        default:
                            return;
                    }
                    choice = 2;
                    return;
                }
                if (KeyInput.isKeyPressed(8192)) { subState = 0; return; }
                break;
            case 2:
                // When SmsOrder closes, the alert is cleared and the background repainted before
                // the shop returns to its grid.
                if (!SmsOrder.getInstance().handleInput()) { GameScreen.showAlert = false; GameScreen.markBackgroundDirty(); subState = 0; }
                break;
        }
    }
}
