/*
 * Runs the in-game screen as a singleton state machine: update() advances the current mode each
 * frame and render(Graphics) draws it, with the static state byte choosing loading (0), play (1),
 * scripted play (6), menu (2), dialog (3), end (4) or other menu (7) handling. Loading is spread
 * over frames by subState, so each update() performs one step and the last step switches to state
 * 6. During play, sprites held in static arrays are depth-sorted into drawOrder, filtered into
 * visibleOrder and merged with the effect pool's ordered list when drawn. The screen also owns
 * camera following and shake, particles, floating status icons, the HUD, a purchase dialog and a
 * ring buffer of short messages.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Screen {

    /**
     * Current mode read by both update() and render(); setState() is the only writer in this code,
     * and the switches handle values 0 to 7.
     */
    public static byte state = 0;
    /**
     * Every live sprite. Only the first actorCount entries are used, and addActor() grows the
     * array by five slots when it is full.
     */
    public static Sprite[] actors;
    public static int actorCount;
    /**
     * Indices into actors sorted ascending by the key y + (stateFlag << 10). Each unit of
     * stateFlag adds 1024, so with y below 1024 a flagged actor sorts after, and is drawn over,
     * every unflagged one.
     */
    public short[] drawOrder;
    /**
     * The in-view subset of drawOrder in the same depth order; sortActors() rebuilds it and sets
     * visibleCount, and drawActors() walks it.
     */
    public short[] visibleOrder;
    public static int visibleCount;
    /**
     * Sprites whose isCreature flag is set, in insertion order. Each one's specialIndex equals its
     * position here, and findNearest() returns such a position.
     */
    public static Creature[] specialActors;
    /**
     * Indices into specialActors, not into actors, for the creatures that inView() reports;
     * visibleSpecialCount counts them.
     */
    public static short[] specialOrder;
    public static int specialCount;
    public static int visibleSpecialCount;
    /**
     * Step counter for the frame-by-frame loading sequence in state 0. render() also passes it to
     * GameMenu.drawLoading().
     */
    private byte subState;
    private GameDataLoader gameData;
    
    /**
     * Top-left corner of the view in map pixels. followCamera() keeps it clamped to the map, and
     * render() adds shake offsets on top.
     */
    public static int cameraX;
    public static int cameraY;
    public static boolean showBanner = false;
    public static boolean showMenu = false;
    public static boolean showMessage = false;
    /**
     * Together with showMenu, makes render() hand the whole play frame to GameMenu.drawScreen().
     */
    public static boolean dirty = false;
    public static boolean showAlert = false;
    public static boolean paused = false;
    public static boolean showWorldMap = false;
    private static GameScreen instance;
    /**
     * Remaining particle frames. A positive count runs down once per drawn frame, and -1 keeps
     * particles running until startParticles(-1) stops them.
     */
    private int particleFrames = 0;
    private boolean awaitingChoice = false;
    /**
     * A value of zero or more replaces tile-map painting in drawActors() with a full-screen fill.
     * Loading step 2 resets it to -1 so the map is painted.
     */
    public int backgroundId = -1;
    public int overlayImageId = 0;
    public int shakeX;
    public int shakeY;
    public static boolean showOverlay = false;
    /**
     * Animated sprite loaded once in loading step 8, then drawn and advanced in state 1 only.
     */
    private AnimSprite overlaySprite;
    /**
     * Frames of camera shake still to run; render() decrements it while it applies shakeX and
     * shakeY.
     */
    public int shakeCount = 0;
    /**
     * A 24 by 24 ARGB block of black at alpha 0x99. drawBottomBar() draws part of its width over
     * an equipment slot, so load() must have filled it before state 1 renders.
     */
    private int[] overlayPixels;
    /**
     * Tip strings. setState(0) picks one at random into hintIndex each time loading starts; this
     * class only sets the index.
     */
    public static final char hintTexts[][] = {
            "可以随时通过随身商店购买药品和装备".toCharArray(),
            "金宝箱中的物品都是难得一见的极品！".toCharArray(),
            "关闭音乐可以使游戏更加流畅".toCharArray(),
            "2倍经验可加快升级速度".toCharArray(),
            "按*键可以召唤宠物，再按可以合体变身".toCharArray(),
            "释放技能可以开启对应的机关".toCharArray(),
            "技能可以根据个人喜好设置快捷键".toCharArray(),
            "通过斩击敌兵，可以回复怒气".toCharArray(),
            "地图中有许多隐藏的惊喜".toCharArray()};

    public static byte hintIndex;
    /**
     * Asks the next render() in states 1, 2, 3, 4, 6 or 7 to repaint the scene once, so a menu or
     * dialog drawn afterwards sits over an up-to-date scene.
     */
    private static boolean backgroundDirty = false;
    
    /**
     * One short row per particle. The meaning of the columns depends on particleType and is set by
     * startParticles() and drawParticles().
     */
    private short[][] particles;
    private byte particleType;
    private int particleSpeed;
    private boolean effectsActive = false;
    /**
     * Floating icon slots of seven ints: remaining frames, two values passed to
     * DrawUtil.drawStatusIcon(), world x and y, and the per-frame x and y step. A slot is free
     * when its frame count is zero or less.
     */
    private int[][] effects = new int[10][7];
    /**
     * Set by setProgress() and cleared by every updateReward() call. It makes a payout in that
     * same frame three times larger.
     */
    private boolean progressChanged = false;
    private boolean progressDirty = false;
    private int progressValue;
    private int progressMax;
    /**
     * Reward units gathered since the last payout. rewardTimer counts frames left before
     * updateReward() converts them into experience.
     */
    private int pendingReward = 0;
    private int rewardTimer = 0;
    /**
     * Vertical offset of the top HUD, kept between -48 (hidden above the screen) and 0.
     */
    private short hudOffsetY = 0;
    /**
     * While positive, drawHud() draws HUD part 1 instead of part 0 and counts this down one step
     * per frame.
     */
    public static byte flashFrames = 2;
    public byte iconCount = 0;
    /**
     * Baseline of the bottom bar, kept between 320 and 350; larger values slide it below the
     * screen.
     */
    private short bottomBarY = 320;
    private boolean insufficientFunds = false;
    private boolean inBattle = false;
    private SwitchSprite pendingItem;
    private int purchaseCost;
    private byte lineCount = 0;
    private boolean showingDialog = false;
    private byte selectedOption;
    /**
     * Up to five wrapped lines built by showDialog(). lineCount says how many are valid.
     */
    private char dialogLines[][] = new char[5][];
    private String dialogButtons[] = new String[2];
    /**
     * Ring buffer state for messageQueue. headIndex is the message on display, tailIndex the next
     * free slot, and equal indices mean the queue is empty.
     */
    private byte headIndex = 0;
    private byte tailIndex = 0;
    private int queueLength = 0;
    private byte messageTimer = 25;
    private short messageQueue[][] = new short[40][];
    /**
     * Icon lists indexed by message type (column 0 of a queued message), passed to
     * DrawUtil.drawShortList() by drawMessages().
     */
    private static final short iconTable[][] = {
            {
                    17, 18, 152, 153, 165
            }, {
                    4, 5, 154, 155, 156, 165
            }, {
                    157, 158, 159, 160
            }, {
                    66, 14
            }, {
                    161, 77
            }, {
                    161, 77, 162, 163
            }, {
                    164, 89, 152, 153, 165
            },
            {
                    166, 167, 168, 152, 5, 96, 38, 4, 5
            }
    };
    /**
     * Four-short records kept by updateSlot(). A record whose column 1 is zero counts as free.
     */
    public static short slotEntries[][] = new short[5][4];

    private GameScreen() {
        // Caches the loader singleton, which update() uses to load and release stage data.
        gameData = GameDataLoader.getInstance();
    }

    /**
     * Creates the shared screen on the first call; every later call returns the same object.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /**
     * Drops the overlay pixel buffer and the stage and tile-map data. load() must run again before
     * the bottom bar is drawn, because drawRGB reads overlayPixels.
     */
    public final void release() {
        overlayPixels = null;
        GameDataLoader.getInstance().releaseStage();
        TileMap.getInstance().release();
    }

    /**
     * 576 pixels make the 24 by 24 block that drawBottomBar() reads with scan length 24.
     */
    public final void load() {
        overlayPixels = new int[576];
        for (int i = 0; i < overlayPixels.length; i++) {
            overlayPixels[i] = 0x99000000;
        }
        // Entering state 0 resets subState, so the next update() starts the loading sequence at
        // its first step.
        setState(0);
    }

    /**
     * Paints the background, either a fill or the tile map at the camera, then draws visible
     * actors and pool effects as one depth-ordered stream. Example: actor keys 100 and 300 with
     * one effect key 200 draw as actor, effect, actor.
     */
    private void drawActors(Graphics g) {
        if (backgroundId >= 0) {
            DrawUtil.fillColorRect(g, backgroundId, 0, 0, 240, 320);
        } else {
            DrawUtil.fillColorRect(g, 0, 0, 0, 240, 320);
            TileMap.getInstance().updateView(cameraX, cameraY);
            TileMap.getInstance().paint(g, 0, 0);
        }
        int i = EffectPool.getInstance().count;
        int k = 0;
        int j = 0;
        EffectPool effectPool = EffectPool.getInstance();
        // Merge actors and effects, both already ordered by depth
        for (; k < visibleCount && j < i;) {
            // Actor key y + (stateFlag << 10) is compared with effect key y + power. The test is
            // strict, so on a tie the effect is drawn first.
            if (actors[visibleOrder[k]].y + (actors[visibleOrder[k]].stateFlag << 10) < effectPool.effects[effectPool.order[j]].y + effectPool.effects[effectPool.order[j]].power) {
                actors[visibleOrder[k]].draw(g);
                k++;
            } else {
                effectPool.effects[effectPool.order[j]].draw(g);
                j++;
            }
        }

        // Once either list runs out, the rest of the other is drawn in its existing order.
        for (; k < visibleCount; k++) {
            actors[visibleOrder[k]].draw(g);
        }

        for (; j < i; j++) {
            effectPool.effects[effectPool.order[j]].draw(g);
        }
    }

    public static void markBackgroundDirty() {
        backgroundDirty = true;
    }

    public final void render(Graphics disp) {
        switch (state) {
            case 0: // '\0'
                GameMenu.getInstance();
                GameMenu.drawLoading(disp, subState);
                break;
    
            case 6: // '\006'
            case 1: // '\001'
                // Repaints the scene once when asked, before any menu check below, so a menu drawn
                // this frame covers an up-to-date scene.
                if (backgroundDirty) {
                    drawActors(disp);
                    backgroundDirty = false;
                }
                // Menu and world map take over the whole frame and skip the scene, shake and HUD
                // below.
                if (showMenu || dirty) {
                    GameMenu.getInstance().drawScreen(disp);
                    break;
                }
                if (showWorldMap) {
                    GameMenu.getInstance().drawWorldMap(disp);
                    break;
                }
                // Removes last frame's offset before choosing a new one, so the camera swings
                // around its position instead of drifting. Odd frames pick a fresh offset in the
                // range x -1..1 and y 3..4, and even frames mirror it. Example: +1,+3 then -1,-3.
                if (shakeCount > 0) {        
                    cameraX -= shakeX;
                    cameraY -= shakeY;
                    if ((KeyInput.frameCount & 1) == 1) {
                        shakeX = ImageTools.randomInt(-1, 1);
                        shakeY = ImageTools.randomInt(3, 4);
                    } else {
                        shakeX = -shakeX;
                        shakeY = -shakeY;
                    }
                    cameraX += shakeX;
                    cameraY += shakeY;
                    shakeCount--;
                }

                // While GameMenu runs its animation, that animation replaces the scene for the
                // frame.
                if (GameMenu.isLoading) {
                    GameMenu.getInstance().drawAnimation(disp);
                    break;
                }
                DrawUtil.fillColorRect(disp, 0, 0, 240, 320, 0);

                drawActors(disp);
                drawEffects(disp);
                if (particleFrames > 0 || particleFrames == -1) {
                    drawParticles(disp);
                }
                // The overlay sprite is drawn and stepped only in free play, not while a script
                // runs in state 6.
                if (state == 1) {
                    overlaySprite.drawParts(disp);
                    overlaySprite.update();
                }
                // Free play shows the progress bar, reward counter, HUD and bottom bar. Scripted
                // play shows the sequence slots instead.
                switch (state) {
                    case 1: // '\001'
                        drawProgressBar(disp);
                        drawReward(disp);
                        drawHud(disp);
                        drawBottomBar(disp);
                        break;
            
                    case 6: // '\006'
                        SequenceManager.getInstance().paintSlots(disp);
                        break;
            
                    default:
                        break;
                }
                // Layers drawn last go on top: hint banner, overlay fill, yes/no dialog, then the
                // message strip.
                if (showBanner) {
                    TextBox.getInstance().paintHint(disp);
                }
                if (showOverlay) {
                    DrawUtil.fillColorRect(disp, overlayImageId, 0, 0, 240, 320);
                }
                if (showingDialog) {
                    drawDialog(disp);
                }
                drawMessages(disp);
                break;
    
            case 2: // '\002'
                if (backgroundDirty) {
                    drawActors(disp);
                    backgroundDirty = false;
                }
                GameMenu.getInstance().drawScreen(disp);
                break;
    
            case 3: // '\003'
                if (backgroundDirty) {
                    drawActors(disp);
                    backgroundDirty = false;
                }
                if (showingDialog) {
                    drawDialog(disp);
                } else if (inBattle) {
                    GameMenu.getInstance().drawScreen(disp);
                }
                break;
                
            case 4: // '\004'
                if (backgroundDirty) {
                    drawActors(disp);
                    backgroundDirty = false;
                }
                break;
    
            case 7: // '\007'
                if (backgroundDirty) {
                    drawActors(disp);
                    backgroundDirty = false;
                }
                GameMenu.getInstance().draw(disp);
                break;
    
            case 5: // '\005'
            default:
                break;
        }
        // The text box and the order screen are drawn after every state, so they stay visible
        // whatever the mode.
        if (showMessage) {
            TextBox.getInstance().paint(disp);
        }
        if (showAlert) {
            SmsOrder.getInstance().paint(disp);
        }
    }

    public final void update() {
        switch (state) {
            case 0: // '\0'
                // Each update() runs one loading step and then increments subState, so loading
                // takes one frame per step. Step 10 returns before the increment.
                switch (subState) {
                    case 0: // '\0'
                        // Blocks input and clears particles, sound, rewards, old stage data and
                        // any pending shake before the new stage loads.
                        KeyInput.setBlocked(true);
                        startParticles((byte) -1, 0);
                        SoundPlayer.stopSound();
                        GameDataLoader.clearRewards();
                        gameData.releaseStage();
                        KeyInput.keyStates = 0;
                        shakeCount = 0;
                        break;
        
                    case 1: // '\001'
                        KeyInput.getInstance().reset();
                        break;
        
                    case 2: // '\002'
                        GameDataLoader.setStageNumber(GameDataLoader.progressLevel);
                        gameData.loadAllData();
                        backgroundId = -1;
                        break;
        
                    case 3: // '\003'
                        GameDataLoader.loadUiSheet();
                        break;
        
                    case 4: // '\004'
                        // loadStage() fills actors and actorCount. drawOrder starts as the
                        // identity order, and every actor counts as visible until the first
                        // sortActors() call.
                        gameData.loadStage(GameDataLoader.progressLevel);
                        visibleCount = actorCount;
                        // The order arrays match the capacity of actors, not actorCount, so
                        // addActor() can fill them up to the same length.
                        drawOrder = new short[actors.length];
                        visibleOrder = new short[actors.length];
                        for (short idx = 0; idx < actorCount; idx++) {
                            drawOrder[idx] = idx;
                        }
                        
                        GameDataLoader.loadEffectSheet();
                        GameDataLoader.loadFaceSheet();
                        break;
        
                    case 5: // '\005'
                        // Places the player at the stage start, facing the start direction, and
                        // centres the camera there before stats load.
                        GameManager.player.setPosition(GameDataLoader.startX, GameDataLoader.startY);
                        GameManager.player.setDirection((byte) GameDataLoader.startDirection);
                        GameManager.player.setAnim(GameManager.player.getDirectionOffset(0));
                        followCamera(GameDataLoader.startX, GameDataLoader.startY);
                        GameManager.player.loadStats();
                        // An existing companion is added again, which addActor() ignores if it is
                        // already present, and moved to the start unless hidden. Without one, a
                        // companion is created only when a slot is active.
                        if (GameManager.battle != null) {
                            addActor((Sprite) GameManager.battle);
                            if (!((Sprite) GameManager.battle).hidden) {
                                GameManager.battle.setPosition(GameDataLoader.startX, GameDataLoader.startY);
                                GameManager.battle.setVisible(true);
                                break;
                            }
                        } else if (GameManager.activeSlot != -1) {
                            GameManager.battle = new CharacterUnit();
                            GameManager.getInstance();
                            GameManager.selectSlot(GameManager.activeSlot);
                            addActor((Sprite) GameManager.battle);
                            GameManager.battle.setPosition(GameDataLoader.startX, GameDataLoader.startY);
                        }
                        break;
        
                    case 6: // '\006'
                        GameDataLoader.updateStage(GameDataLoader.progressLevel);
                        break;
        
                    case 7: // '\007'
                        TileMap.getInstance().paintBuffer();
                        TileMap.getInstance().setPosition(cameraX, cameraY);
                        break;
        
                    case 8: // '\b'
                        // Loads the weapon script and the overlay sprite only when they are
                        // missing, so reloading a stage reuses them.
                        if (GameManager.getInstance().animation == null) {
                            GameManager.getInstance().loadWeaponScript();
                        }
                        EffectPool.getInstance().clearAll();
                        if (overlaySprite == null) {
                            overlaySprite = AnimSprite.load("/u/mon");
                            overlaySprite.setPosition(228, 317);
                        }
                        break;
        
                    case 9: // '\t'
                        clearEffects();
                        pendingReward = 0;
                        KeyInput.getInstance().reset();
                        GameManager.currentState = 0;
                        break;
        
                    case 10: // '\n'
                        // Final step: unblocks input, starts the stage music and map-name hint,
                        // enters scripted play and sorts actors so the first frame has visible
                        // lists.
                        KeyInput.setBlocked(false);
                        SoundPlayer.play(GameDataLoader.musicTrack);
                        subState = 0;
                        TextBox.getInstance().showHint(new StringBuffer().append(GameDataLoader.mapName).append("").toString(), 40);
                        setState(6);
                        SequenceManager.getInstance().jumpIfConditions();
                        sortActors();
                        subState = 0;
                        return;
                    default:
                        break;
                }
                subState++;
                break;

            case 1: // '\001'
                // Free play order: clear and update each actor, run game logic, follow the player,
                // count down rewards, update and cull effects, then sort so render() sees this
                // frame's positions.
                for (int i = 0; i < actorCount; i++) {
                    actors[i].clearState();
                    actors[i].update();
                }
                GameManager.getInstance().updateGame();
                followCamera(GameManager.player.x, GameManager.player.y);
                if (SequenceManager.s_skipRequested) {
                    SequenceManager.getInstance().runFrame();
                }
                updateReward();
                EffectPool.getInstance().updateAll();
                EffectPool.getInstance().cullDead();
                sortActors();
                break;

            case 6: // '\006'
                // The script runs first. While a menu animation is loading, the rest of the frame,
                // including actor updates, is skipped.
                SequenceManager.getInstance().runFrame();
                if (GameMenu.isLoading) {
                    break;
                }
                if (showMessage) {
                    TextBox.getInstance().advanceText();
                }

                SequenceManager.getInstance().updateSlots();
                EffectPool.getInstance().sortByDepth();
                sortActors();

                for (int i = 0; i < actorCount; i++) {
                    actors[i].update();
                }
                break;

            case 2: // '\002'
                GameMenu.getInstance().update();
                return;

            case 3: // '\003'
                // Dialog state handles one source per frame in priority order: order screen,
                // purchase choice, battle menu, then the text box.
                if (showAlert) {
                    if (!SmsOrder.getInstance().handleInput()) {
                        showAlert = false;
                        SmsOrder.getInstance();
                        // Closing the order screen for item 3 with the player's hp at or below
                        // zero shows the end text and enters state 4. Every other case returns to
                        // free play.
                        switch (SmsOrder.currentItem()) {
                            case 3: // '\003'
                                if (((Creature) GameManager.player).hp <= 0) {
                                    markBackgroundDirty();
                                    TextBox.getInstance().setText(1, "游戏结束!".toCharArray());
                                    setState(4);
                                } else {
                                    setState(1);
                                }
                                break;

                            default:
                                setState(1);
                                break;
                        }
                    }
                } else if (awaitingChoice) {
                    updatePurchase();
                } else if (inBattle) {
                    // Menu screen 0 means the battle menu has been closed, so play resumes.
                    if (GameMenu.getInstance().screen == 0) {
                        inBattle = false;
                        setState(1);
                    } else {
                        GameMenu.getInstance().update();
                    }
                } else if (showMessage) {
                    TextBox.getInstance().advanceText();
                    // advanceText() may clear showMessage; once the text is gone, play resumes.
                    if (!showMessage) {
                        setState(1);
                    }
                }
                break;

            case 4: // '\004'
                // On the key press, closes the text and hands input to the main menu with its
                // resume flag and list redraw set.
                if (showMessage && KeyInput.isKeyPressed(12304)) {
                    showMessage = false;
                    KeyInput.getInstance().setScreen(MainMenu.getInstance());
                    MainMenu.resumeFlag = true;
                    MainMenu.getInstance().redrawList = true;
                    MainMenu.getInstance().setState(1);
                }
                break;

            case 7: // '\007'
                GameMenu.getInstance().handleInput();
                break;

            case 5:
            default:
                break;
        }
    }

    /**
     * Horizontally the target may sit 112 to 128 px from the view's left edge; outside that band
     * the camera snaps so the offset becomes 112 or 128. Vertically the band is the single value
     * 152, so the camera tracks every move. Example: target x 300 with camera 100 gives offset
     * 200, so camera x becomes 172.
     */
    public static void followCamera(int dirX, int dirY) {
        if (dirX - cameraX < 112) {
            cameraX = dirX + 8 - 120;
        } else if (dirX - cameraX > 128) {
            cameraX = dirX - 8 - 120;
        }
        if (dirY - cameraY < 152) {
            cameraY = dirY + 8 - 160;
        } else if (dirY - cameraY > 152) {
            cameraY = dirY - 8 - 160;
        }
        // Clamps to the map. When the map is smaller than the 240 by 320 view, the upper limit is
        // negative and the camera stays at 0.
        cameraX = cameraX >= 0 ? cameraX : 0;
        cameraX = cameraX <= TileMap.getInstance().mapPixelWidth - 240 ? cameraX : (TileMap.getInstance().mapPixelWidth - 240 <= 0 ? 0 : TileMap.getInstance().mapPixelWidth - 240);
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY <= TileMap.getInstance().mapPixelHeight - 320 ? cameraY : (TileMap.getInstance().mapPixelHeight - 320 <= 0 ? 0 : TileMap.getInstance().mapPixelHeight - 320);
    }

    public final void setState(int level) {
        switch (level) {
            // Entering loading resets the step counter, picks a tip, then falls through to clear
            // both held and pressed key states.
            case 0: // '\0'
                subState = 0;
                hintIndex = (byte) ImageTools.randomInt(0, hintTexts.length - 1);
                // fall through

            default:
                KeyInput.keyStates = KeyInput.heldStates = 0;
                state = (byte) level;
                break;
    
            // The menu state restarts GameMenu and clears only the pressed key states.
            case 2: // '\002'
                GameMenu.getInstance().restart();
                KeyInput.keyStates = 0;
                state = (byte) level;
                break;

            case 6: // '\006'
                // Entering scripted play first returns the game manager to its state 0 when it is
                // in state 1 or 3.
                switch (GameManager.currentState) {
                    case 1: // '\001'
                    case 3: // '\003'
                        GameManager.getInstance().setState((byte) 0);
                        KeyInput.keyStates = 0;
                        state = (byte) level;
                        break;
            
                    default:
                        KeyInput.keyStates = 0;
                        state = (byte) level;
                        break;
                }
                break;
        }
    }

    // Insertion sort of the actors by depth, then collects the visible ones
    private void sortActors() {
        // The pass reuses last frame's order, so nearly sorted input costs little. An out-of-order
        // element is moved back to just after the last entry with a key no larger than its own,
        // which keeps equal keys in their old order. Example: keys 10, 30, 20 become 10, 20, 30
        // after one insertion at position 1.
        int l = 0;
        for (short idx = 0; idx < actorCount - 1; idx++) {
            if (actors[drawOrder[idx]].y + (actors[drawOrder[idx]].stateFlag << 10) > actors[drawOrder[idx + 1]].y + (actors[drawOrder[idx + 1]].stateFlag << 10)) {
                short idx2 = drawOrder[idx + 1];
                for (int j = idx; j >= 0; j--) {
                    if (actors[idx2].y + (actors[idx2].stateFlag << 10) >= actors[drawOrder[j]].y + (actors[drawOrder[j]].stateFlag << 10)) {
                        for (int idx3 = idx + 1; idx3 > j + 1; idx3--) {
                            drawOrder[idx3] = drawOrder[idx3 - 1];
                        }
                        drawOrder[j + 1] = idx2;
                        break;
                    }
                    // Reaching the front without finding a smaller or equal key means the element
                    // belongs at position 0.
                    if (j == 0) {
                        for (int idx3 = idx + 1; idx3 > j; idx3--) {
                            drawOrder[idx3] = drawOrder[idx3 - 1];
                        }
                        drawOrder[j] = idx2;
                    }
                }
            }
        }
        // Visible lists are rebuilt from scratch on each call, from inView() and in depth order.
        visibleCount = 0;
        for (short idx = 0; idx < actorCount; idx++) {
            if (actors[drawOrder[idx]].inView()) {
                visibleOrder[visibleCount] = drawOrder[idx];
                visibleCount++;
            }
        }
        visibleSpecialCount = 0;
        for (short idx = 0; idx < specialCount; idx++) {
            if (specialActors[idx].inView()) {
                specialOrder[visibleSpecialCount] = idx;
                visibleSpecialCount++;
            }
        }
    }
    
    /**
     * Type -1 stops and frees the particles. Otherwise duration sets particleFrames: a positive
     * value counts down, and -1 runs until stopped. Types 0 and 1 start zeroed, so every particle
     * spawns on its first drawn frame. Type 2 is seeded at once so the screen starts filled.
     */
    public final void startParticles(byte type, int duration) {
        if (type == -1) {
            particleFrames = 0;
            particles = null;
            return;
        }
        particleFrames = duration;
        particleType = type;
        switch (type) {
            case 0: // '\0'
                particles = new short[60][4];
                particleSpeed = 6;
                return;

            case 1: // '\001'
                particles = new short[60][5];
                return;

            case 2: // '\002'
                particles = new short[60][5];
                particleSpeed = 6;
                for (int i = 0; i < particles.length; i++) {
                    // Each particle gets a life of 300 to 500 frames and a size of 1 to 5. One
                    // random value from 0 to 560 spawns it along the top edge (x up to 240, y 0)
                    // or the right edge (x 240, y = value - 240), with ±30 jitter. Example: 400
                    // gives x 240, y 160.
                    particles[i][0] = (short) ImageTools.randomInt(300, 500);
                    particles[i][1] = (short) ImageTools.randomInt(1, 5);
                    particles[i][2] = (short) ImageTools.randomInt(0, 560);
                    particles[i][3] = particles[i][2] >= 240 ? (short) (particles[i][2] - 240) : (short) 0;
                    particles[i][2] = particles[i][2] > 240 ? (short) 240 : particles[i][2];
                    particles[i][3] += ImageTools.randomInt(-30, 30);
                    particles[i][2] += ImageTools.randomInt(-30, 30);
                    particles[i][4] = particles[i][1];
                }

                return;
        }
    }
    
    /**
     * Draws and steps every particle for the current type. A row whose column 0 reaches zero is
     * respawned on its next visit.
     */
    private void drawParticles(Graphics disp) {
        switch (particleType) {
            case 0: // '\0'
                disp.setColor(0xffffff);
                for (byte idx = 0; idx < particles.length; idx++) {
                    if (particles[idx][0] == 0) {
                        // Type 0 columns are life (13 to 17), x, y and a size of 4 to 20. Spawn
                        // positions use the same top-or-right-edge split as type 2 seeding.
                        particles[idx][0] = (short) ImageTools.randomInt(13, 17);
                        particles[idx][1] = (short) ImageTools.randomInt(0, 560);
                        particles[idx][2] = (short) (particles[idx][1] - 240);
                        particles[idx][2] = particles[idx][2] < 0 ? 0 : particles[idx][2];
                        particles[idx][1] -= particles[idx][2];
                        particles[idx][3] = (short) ImageTools.randomInt(4, 20);
                    } else if (particles[idx][2] > 0x140 || particles[idx][1] < 0) {
                        particles[idx][0] = 0;
                    } else {
                        // In the last four life frames the particle stops and draws an ellipse of
                        // width (size >> life) * 2, which grows as life falls. Example: size 16
                        // gives width 2 at life 4 and 16 at life 1. Before that it draws a slanted
                        // line and moves left by size*6/8 and down by size*2 per frame.
                        if (particles[idx][0] < 5) {
                            disp.drawArc(particles[idx][1] - (particles[idx][3] >> particles[idx][0]), particles[idx][2] - (particles[idx][3] >> particles[idx][0] >> 1), particles[idx][3] >> particles[idx][0] << 1, particles[idx][3] >> particles[idx][0], 0, 360);
                        } else {
                            disp.drawLine(particles[idx][1], particles[idx][2], particles[idx][1] + (particles[idx][3] * particleSpeed >> 4), particles[idx][2] - particles[idx][3]);
                            particles[idx][1] -= particles[idx][3] * particleSpeed >> 3;
                            particles[idx][2] += particles[idx][3] << 1;
                        }
                        particles[idx][0]--;
                    }
                }
                break;

            case 1: // '\001'
                for (byte idx = 0; idx < particles.length; idx++) {
                    if (particles[idx][0] == 0) {
                        // Type 1 columns are life 45, size 4 to 8, x, y starting up to 80 px above
                        // the screen, and a jitter counter.
                        particles[idx][0] = 45;
                        particles[idx][1] = (short) ImageTools.randomInt(4, 8);
                        particles[idx][2] = (short) ImageTools.randomInt(-30, 270);
                        particles[idx][3] = (short) ImageTools.randomInt(-80, 0);
                        particles[idx][4] = particles[idx][1];
                    } else {
                        particles[idx][3] += particles[idx][1];
                        // Every fourth frame x shifts by up to twice the size either way and the
                        // counter restarts.
                        if (particles[idx][4] > 2) {
                            particles[idx][2] += ImageTools.randomInt(-particles[idx][1] << 1, particles[idx][1] << 1);
                            particles[idx][4] = 0;
                        } else {
                            particles[idx][4]++;
                        }
                        disp.setColor(0x5555ff);
                        disp.fillArc(particles[idx][2] - (particles[idx][1] >> 1), particles[idx][3] - (particles[idx][1] >> 1), particles[idx][1], particles[idx][1], 0, 360);
                        disp.setColor(0xffffff);
                        // particleSpeed is reused here as the inner white disc diameter: size - 2
                        // - size/8, so size 8 gives 5.
                        particleSpeed = (byte) (particles[idx][1] - 2 - (particles[idx][1] >> 3));
                        disp.fillArc(particles[idx][2] - (particleSpeed >> 1), particles[idx][3] - (particleSpeed >> 1), particleSpeed, particleSpeed, 0, 360);
                        particles[idx][0]--;
                        if (particles[idx][3] > 0x140 || particles[idx][2] < 0 || particles[idx][2] > 240) {
                            particles[idx][0] = 0;
                        }
                    }
                }
                break;

            case 2: // '\002'
                for (byte idx = 0; idx < particles.length; idx++) {
                    if (particles[idx][0] == 0) {
                        particles[idx][0] = (short) ImageTools.randomInt(300, 500);
                        particles[idx][1] = (short) ImageTools.randomInt(1, 5);
                        particles[idx][2] = (short) ImageTools.randomInt(0, 560);
                        particles[idx][3] = particles[idx][2] >= 240 ? (short) (particles[idx][2] - 240) : (short) 0;
                        particles[idx][2] = particles[idx][2] > 240 ? (short) 240 : particles[idx][2];
                        particles[idx][4] = particles[idx][1];
                    } else {

                        // The counter starts at the size and stops once it passes 2, so every
                        // particle jitters on each frame from then on.
                        if (particles[idx][4] > 2) {
                            particles[idx][2] += ImageTools.randomInt(-(particles[idx][1] * 6 >> 3), particles[idx][1] * 6 >> 3);
                        } else {
                            particles[idx][4]++;
                        }

                        // Each frame the particle drifts left by size*3/8 and down by size/2, gets
                        // one of three colours at random, and is drawn as two crossed rectangles.
                        particles[idx][2] -= particles[idx][1] * 3 >> 3;
                        particles[idx][3] += particles[idx][1] >> 1;
                        particles[idx][0]--;

                        switch (ImageTools.randomInt(0, 2)) {
                            case 0:
                                disp.setColor(0xc178c5);
                                break;

                            case 1:
                                disp.setColor(0x6b5895);
                                break;

                            case 2:
                                disp.setColor(0x8965b7);
                                break;
                            default:
                                break;
                        }
    
                        disp.fillRect(particles[idx][2] + (particles[idx][1] >> 2), particles[idx][3], particles[idx][1] >> 1, particles[idx][1]);
                        disp.fillRect(particles[idx][2], particles[idx][3] + (particles[idx][1] >> 2), particles[idx][1], particles[idx][1] >> 1);
                        if (particles[idx][2] < -20 || particles[idx][3] > 0x14f) {
                            particles[idx][0] = 0;
                        }
                    }
                }
                break;
                
            default:
                break;
        }
        // A timed run frees its particles when the count reaches zero. With -1 the count never
        // changes.
        if (particleFrames > 0 && --particleFrames == 0) {
            particles = null;
        }
    }

    /**
     * The flag stays set only if some slot still had frames this call, so idle frames skip the
     * loop. Positions are stored in world pixels and shifted by the camera when drawn. Example: 10
     * frames with dy -2 rises 20 px.
     */
    private void drawEffects(Graphics disp) {
        if (!effectsActive) {
            return;
        }
        effectsActive = false;
        for (int idx = 0; idx < effects.length; idx++) {
            if (effects[idx][0] > 0) {
                DrawUtil.drawStatusIcon(disp, effects[idx][1], effects[idx][2], effects[idx][3] - cameraX, effects[idx][4] - cameraY);
                effects[idx][3] += effects[idx][5];
                effects[idx][4] += effects[idx][6];
                effects[idx][0]--;
                effectsActive = true;
            }
        }
    }
    
    /**
     * Reuses the first slot with no frames left. The last slot is tested before growth, so the
     * array grows by five only when all slots are busy, and the new entry goes at the old length.
     */
    public final void addEffect(int duration, int target, int value, int x, int y, int dx, int dy) {
        effectsActive = true;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] <= 0) {
                effects[i][0] = duration;
                effects[i][1] = target;
                effects[i][2] = value;
                effects[i][3] = x;
                effects[i][4] = y;
                effects[i][5] = dx;
                effects[i][6] = dy;
                break;
            }
            if (i == effects.length - 1) {
                int[][] newEffects = new int[effects.length + 5][7];
                for (int j = 0; j < effects.length; j++) {
                    newEffects[j] = effects[j];
                }
                effects = newEffects;
                i++;
                effects[i][0] = duration;
                effects[i][1] = target;
                effects[i][2] = value;
                effects[i][3] = x;
                effects[i][4] = y;
                effects[i][5] = dx;
                effects[i][6] = dy;
                break;
            }
        }
    }
    
    /**
     * Zeroing the frame counts frees every slot without reallocating.
     */
    private void clearEffects() {
        effectsActive = false;
        for (int i = 0; i < effects.length; i++) {
            effects[i][0] = 0;
        }
    }

    /**
     * Expects maxValue above zero, because drawProgressBar() divides by it. The bar is redrawn
     * once per call.
     */
    public final void setProgress(int value, int maxValue) {
        progressValue = value;
        progressMax = maxValue;
        progressDirty = true;
        progressChanged = true;
    }

    private void drawProgressBar(Graphics disp) {
        if (!progressDirty) {
            return;
        }
        progressDirty = false;
        disp.setColor(0);
        disp.drawRect(16, 272, 207, 4);
        disp.setColor(0x444444);
        disp.fillRect(17, 273, 206, 3);
        disp.setColor(0xf23a1f);
        // Fill width is value * 206 / max, so 50 of 100 fills 103 px.
        disp.fillRect(17, 273, progressValue * 206 / progressMax, 1);
        disp.setColor(0x9d2719);
        disp.fillRect(17, 274, progressValue * 206 / progressMax, 2);
    }

    /**
     * Each call adds one unit and restarts the 38-frame window, so quick successive calls are paid
     * out together.
     */
    public final void addReward() {
        pendingReward++;
        rewardTimer = 38;
    }

    /**
     * When the window has run out, pays the pending units as experience, with integer arithmetic.
     * If setProgress() was called in this frame the payout is tripled, otherwise it is two thirds.
     * Example: 5 units give 15 or 3.
     */
    private void updateReward() {
        if (rewardTimer > 0) {
            rewardTimer--;
        } else {
            GameManager.addExperience(progressChanged ? pendingReward * 3 : pendingReward * 2 / 3);
            pendingReward = 0;
        }
        progressChanged = false;
    }
    
    private void drawReward(Graphics disp) {
        if (pendingReward < 1) {
            return;
        }
        
        // Part 11 shows for the first five frames after the latest addReward() (timer 38 down to
        // 34), then part 10.
        GameDataLoader.uiSheet.drawPartsAt(disp, rewardTimer > 33 ? 11 : 10, 240, 80);
        
        DrawUtil.drawNumber(disp, pendingReward, 182, 64, 6, 24);
    }

    /**
     * Draws one 20 px clipped icon, left to right, for each of the player's effect rows 3 to 6
     * with a positive count. iconCount records how many were drawn.
     */
    private void drawIcons(Graphics disp, int blockX, int blockY) {
        iconCount = 0;
        for (byte eff = 3; eff <= 6; eff++) {
            if (GameManager.player.effects[eff][0] > 0) {
                DrawUtil.setClipEnabled(true);
                DrawUtil.setClipRect(blockX + 20 * iconCount, blockY, 20, 20);
                GameDataLoader.uiSheet.paintPart(disp, 18 + eff, blockX + 20 * iconCount, blockY, 0);
                DrawUtil.setClipEnabled(false);
                iconCount++;
            }
        }
    }

    private void drawHud(Graphics disp) {
        // Slides the HUD up by 6 px per frame, to 48 at most, while the player is within 80 px of
        // the view top and 110 px of its left, and slides it back down otherwise.
        if (GameManager.player.y - cameraY < 80 && GameManager.player.x - cameraX < 110) {
            hudOffsetY -= 6;
            hudOffsetY = hudOffsetY >= -48 ? hudOffsetY : -48;
        } else {
            hudOffsetY += 6;
            hudOffsetY = hudOffsetY <= 0 ? hudOffsetY : 0;
        }
        if (flashFrames > 0) {
            GameDataLoader.uiSheet.drawPartsAt(disp, 1, 0, hudOffsetY);
            flashFrames--;
        }        
        else {
            GameDataLoader.uiSheet.drawPartsAt(disp, 0, 0, hudOffsetY);
        }
        
        DrawUtil.setClipEnabled(true);
        
        // A clip width of 57 * hp / stat 7 reveals that share of the bar image. Example: 30 of 60
        // shows 28 px. The energy bar below uses the same rule.
        DrawUtil.setClipRect(36, hudOffsetY, 57 * ((Creature) GameManager.player).hp / GameManager.player.getStat((byte) 7), 32);
        GameDataLoader.uiSheet.drawPartsAt(disp, 2, 0, hudOffsetY);
        
        DrawUtil.setClipRect(36, hudOffsetY, 57 * GameManager.energy / GameManager.maxEnergy, 32);
        GameDataLoader.uiSheet.drawPartsAt(disp, 3, 0, hudOffsetY);
        
        DrawUtil.setClipEnabled(false);
        // The companion's icon and 37 px health bar appear only when a companion exists and is not
        // hidden.
        if (GameManager.battle != null && !((Sprite) GameManager.battle).hidden) {
            GameDataLoader.uiSheet.drawPartsAt(disp, 4 + GameDataLoader.petLevels[GameManager.slots[GameManager.activeSlot][0]][0], 0, hudOffsetY);
            DrawUtil.setClipEnabled(true);
            DrawUtil.setClipRect(51, hudOffsetY, 37 * ((Creature) GameManager.battle).hp / GameManager.battle.getStat((byte) 7), 48);
            GameDataLoader.uiSheet.drawPartsAt(disp, 8, 0, hudOffsetY);
            DrawUtil.setClipEnabled(false);
        }
        drawIcons(disp, 100, 12);
    }

    private void drawBottomBar(Graphics disp) {
        // The bar slides below the screen, to 350, while the player is within 30 px of the view
        // bottom, moving 6 px per frame.
        if (GameManager.player.y - cameraY > 290) {
            bottomBarY += 6;
            bottomBarY = bottomBarY <= 350 ? bottomBarY : 350;
        } else {
            bottomBarY -= 6;
            bottomBarY = bottomBarY >= 320 ? bottomBarY : 320;
        }
        GameDataLoader.uiSheet.drawPartsAt(disp, 9, 120, bottomBarY);
        short width = 1;
        for (int i = 0; i < 4; i++) {
            // Four equipment slots spaced 31 px apart. Type 8 takes its shade width divisor from
            // tileFlags column 6 and is drawn like type 0. Other types are drawn with their item
            // count and use a divisor of 50.
            switch (GameManager.equipped[i][0]) {
                case 8:
                    width = GameDataLoader.tileFlags[GameManager.equipped[i][1]][6];
                    // fall through
                case 0: // '\0'
                    GameMenu.getInstance();
                    GameMenu.drawEntity(disp, GameManager.equipped[i][0], GameManager.equipped[i][1], 74 + i * 31, bottomBarY - 15);
                    break;

                default:
                    GameMenu.getInstance().drawEntityFrame(disp, GameManager.equipped[i][0], GameManager.equipped[i][1], GameManager.getInstance().getItemCount(GameManager.equipped[i][0], GameManager.equipped[i][1]), 74 + i * 31, bottomBarY - 15);
                    width = 50;
                    break;
            }
            // A positive column 2 shades a 24 px tall part of the slot with width count * 24 /
            // divisor, then counts down once per drawn frame. Example: 25 with divisor 50 gives 12
            // px.
            if (GameManager.equipped[i][2] > 0) {
                disp.drawRGB(overlayPixels, 0, 24, 62 + i * 31, bottomBarY - 27, GameManager.equipped[i][2] * 24 / width, 24, true);
                GameManager.equipped[i][2]--;
            }
        }
        GameDataLoader.uiSheet.drawPartsAt(disp, 12, 120, bottomBarY);
    }

    /**
     * Adds up the cost of every entry in the item's shop list as stat column 2 * 20 * quantity.
     * Example: one entry with stat 15 and quantity 2 costs 600. It then shows the yes/no dialog
     * and enters state 3.
     */
    public final void openPurchase(SwitchSprite item) {

        awaitingChoice = true;
        pendingItem = item;

        purchaseCost = 0;
        for (int j = 0, len = GameDataLoader.shopItems[item.variant].length; j < len; j++) {
            purchaseCost += GameData.unitStats[GameDataLoader.shopItems[item.variant][j][0]][GameDataLoader.shopItems[item.variant][j][1]][2] * 20 * GameDataLoader.shopItems[item.variant][j][2];
        }

        showDialog(new StringBuffer().append("是否花费").append(purchaseCost).append("金钱开启神秘宝箱，获取强力隐藏装备").toString(), "是", "否");
        
        setState(3);
    }

    private void updatePurchase() {

        // While a text box is up after a choice, the confirm key closes everything. Gold still
        // short with the shortage flag set opens the order screen; otherwise play resumes.
        if (showMessage) {

            if (KeyInput.isKeyPressed(12304)) // 确定
            {
                awaitingChoice = false;
                showMessage = false;
                showingDialog = false;

                if (GameManager.gold < purchaseCost) {
                    if (insufficientFunds) {
                        SmsOrder.getInstance().open(SmsOrder.defaultSelection, 2); // 金钱不足
                        showAlert = true;
                    } else {
                        setState(1);
                    }
                } else {
                    setState(1);
                }
            }

        } else {

            if (KeyInput.isKeyPressed(8192)) // 取消
            {
                setState(1);
                awaitingChoice = false;
                showingDialog = false;
            } else {

                switch (pollSelection()) {

                    case 0: {
                        // Buying deducts the cost, spawns the item's rewards with an effect, and
                        // sets the item's flag bit. A shortage instead shows a message and sets
                        // the flag read above.
                        if (GameManager.gold >= purchaseCost) {

                            GameManager.getInstance();
                            GameManager.addGold(-purchaseCost);

                            GameData.spawnRewards(pendingItem.variant, pendingItem);
                            EffectPool.getInstance().addUnitEffect(pendingItem, 6);
                            GameDataLoader.flagBits[pendingItem.tag] = true;

                            setState(1);
                            awaitingChoice = false;

                        } else {

                            TextBox.getInstance().setText(5, "金钱不足!".toCharArray());
                            insufficientFunds = true;
                        }
                    }
                    break;

                    case 1: {
                        // The second option shows a popup for the item and clears the shortage
                        // flag.
                        TextBox.getInstance().showPopup(pendingItem.variant);
                        insufficientFunds = false;
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Opens GameMenu on tab 5, page 6 and screen 6. State 3 keeps updating it until its screen
     * returns to 0.
     */
    public final void startBattle() {
        inBattle = true;
        GameMenu.getInstance().restart();
        GameMenu.getInstance().tab = 5;
        GameMenu.getInstance().setMenuPage(6);
        GameMenu.getInstance().openScreen(6);
        setState(3);
    }

    /**
     * Returns -1 until the confirm key, then hides the dialog and returns the highlighted option,
     * 0 or 1. Two other keys move the highlight.
     */
    public final int pollSelection() {
        if (KeyInput.isKeyPressed(8)) {
            selectedOption = 0;
        } else if (KeyInput.isKeyPressed(4)) {
            selectedOption = 1;
        } else if (KeyInput.isKeyPressed(4112)) {
            showingDialog = false;
            return selectedOption;
        }
        return -1;
    }

    /**
     * Wraps text at 152 px. When a character would push the running width past that, the
     * characters before it become a line and it starts the next one. The last character flushes
     * the rest. Empty text gives no lines. Example: with 12 px glyphs each line holds 12
     * characters.
     */
    public final void showDialog(String text, String b1, String b2) {

        char chars[] = text.toCharArray();
        int width = 0;
        int start = 0;
        
        // Only five line slots exist, so the text must wrap into five lines or fewer.
        lineCount = 0;

        for (int idx = 0; idx < chars.length; idx++) {
            if ((width += FontStyle.font.charWidth(chars[idx])) > 152) {
                dialogLines[lineCount] = new char[idx - start];
                for (int k = 0; k < dialogLines[lineCount].length; k++) {
                    dialogLines[lineCount][k] = chars[start + k];
                }
                width = FontStyle.font.charWidth(chars[idx]);
                start = idx;
                lineCount++;
            }
            if (idx == chars.length - 1) {
                dialogLines[lineCount] = new char[idx - start + 1];
                for (int k = 0; k < dialogLines[lineCount].length; k++) {
                    dialogLines[lineCount][k] = chars[start + k];
                }
                lineCount++;
            }
        }

        dialogButtons[0] = b1;
        dialogButtons[1] = b2;
        selectedOption = 0;
        showingDialog = true;
    }

    private void drawDialog(Graphics disp) {
        GameMenu.getInstance().drawPanel(disp, 7, 32, 58, 176, 204);
        GameMenu.getInstance().drawPanel(disp, 1, 40, 74, 160, 105);
        disp.setColor(0xffffff);
        for (byte i = 0; i < lineCount; i++) {
            // Anchor 17 is HCENTER plus TOP in MIDP Graphics, so each line is centred on x 120.
            disp.drawChars(dialogLines[i], 0, dialogLines[i].length, 120, 76 + i * (FontStyle.lineHeight + 2), 17);
        }
        for (byte i = 0; i < 2; i++) {
            GameMenu.getInstance().drawPanel(disp, i == selectedOption ? 5 : 6, 40, 185 + i * 34, 160, 24);
            disp.setColor(0xffffff);
            disp.drawString(dialogButtons[i], 120, 197 - FontStyle.halfLineHeight + i * 34, 17);
        }
    }

    /**
     * The ring holds at most 39 messages, since one slot stays empty so that head == tail means
     * empty. An empty queue computes a length of 40, not 39, so it still accepts a message. A
     * message arriving when the ring is full is dropped.
     */
    public final void enqueueMessage(short msg[]) {
        if (tailIndex > headIndex) {
            queueLength = tailIndex - headIndex;
        } else {
            queueLength = (tailIndex + messageQueue.length) - headIndex;
        }
        if (queueLength == messageQueue.length - 1) {
            return;
        }
        messageQueue[tailIndex] = msg;
        tailIndex = (byte) (++tailIndex >= messageQueue.length ? 0 : tailIndex);
    }

    private void drawMessages(Graphics disp) {
        if (headIndex == tailIndex) {
            return;
        }
        GameMenu.getInstance().drawPanel(disp, 7, 60, 264, 120, 20);
        // Column 0 of the head message selects its layout. Type 4 adds a unit icon, its name width
        // at 12 px per character, and a number from column 3. Type 5 shows the number in column 1.
        switch (messageQueue[headIndex][0]) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 6: // '\006'
            case 7: // '\007'
                DrawUtil.drawShortList(disp, iconTable[messageQueue[headIndex][0]], 0, 120, 274, 2);
                break;

            case 4: // '\004'
                DrawUtil.drawShortList(disp, iconTable[4], 0, 70, 274, 1);
                GameMenu.getInstance();
                GameMenu.drawIcon(disp, messageQueue[headIndex][1], messageQueue[headIndex][2], 106, 274, 1);
                DrawUtil.drawAligned(disp, 3, 106 + GameData.unitNames[messageQueue[headIndex][1]][messageQueue[headIndex][2]].length * 12, 274, 1, 6);
                DrawUtil.drawNumber(disp, messageQueue[headIndex][3], 113 + GameData.unitNames[messageQueue[headIndex][1]][messageQueue[headIndex][2]].length * 12, 274, 1, 6);
                break;

            case 5: // '\005'
                DrawUtil.drawShortList(disp, iconTable[5], 0, 70, 274, 1);
                DrawUtil.drawNumber(disp, messageQueue[headIndex][1], 130, 274, 1, 6);
                break;

            default:
                break;
        }
        if (tailIndex > headIndex) {
            queueLength = tailIndex - headIndex;
        } else {
            queueLength = (tailIndex + messageQueue.length) - headIndex;
        }
        // The timer drops by the queue length, up to 25 per frame, so a backlog moves faster.
        // Example: one message shows for 26 frames, while with five queued the head advances after
        // six frames.
        messageTimer -= queueLength <= 25 ? queueLength : 25;
        if (messageTimer < 0) {
            headIndex = (byte) (++headIndex >= messageQueue.length ? 0 : headIndex);
            messageTimer = 25;
        }
    }

    /**
     * Ignores a sprite already present. The new sprite goes at the end of drawOrder, and
     * sortActors() later places it by depth. A creature is also appended to specialActors and told
     * its index there.
     */
    public final void addActor(Sprite pAnimSet) {
        for (short idx = 0; idx < actorCount; idx++) {
            if (pAnimSet == actors[idx]) {
                return;
            }
        }
        actorCount++;
        if (actorCount > actors.length) {
            Sprite[] tmpActors = new Sprite[actors.length + 5];
            System.arraycopy(actors, 0, tmpActors, 0, actors.length);
            actors = tmpActors;
            short[] tmpOrder = new short[drawOrder.length + 5];
            System.arraycopy(drawOrder, 0, tmpOrder, 0, drawOrder.length);
            drawOrder = tmpOrder;
            tmpOrder = new short[visibleOrder.length + 5];
            System.arraycopy(visibleOrder, 0, tmpOrder, 0, visibleOrder.length);
            visibleOrder = tmpOrder;
        }
        actors[actorCount - 1] = pAnimSet;
        drawOrder[actorCount - 1] = (short) (actorCount - 1);
        if (pAnimSet.isCreature) {
            specialCount++;
            if (specialCount > specialActors.length) {
                Creature[] tmpActors = new Creature[specialActors.length + 5];
                System.arraycopy(specialActors, 0, tmpActors, 0, specialActors.length);
                specialActors = tmpActors;
                short[] tmpOrder = new short[specialOrder.length + 5];
                System.arraycopy(specialOrder, 0, tmpOrder, 0, specialOrder.length);
                specialOrder = tmpOrder;
            }
            specialActors[specialCount - 1] = (Creature) pAnimSet;
            ((Creature) specialActors[specialCount - 1]).specialIndex = specialCount - 1;
            specialOrder[specialCount - 1] = (short) (specialCount - 1);
        }
    }

    /**
     * Removes a creature from specialActors first and renumbers the creatures after it. Removing
     * from actors shifts indices, so drawOrder is reset to the identity order and re-sorted. A
     * sprite not in actors is not released.
     */
    public final void removeActor(Sprite pAnimSet) {
        if (pAnimSet.isCreature) {
            for (short i = 0; i < specialCount; i++) {
                if (specialActors[i] == pAnimSet) {
                    System.arraycopy(specialActors, i + 1, specialActors, i, (specialCount - i) - 1);
                    specialCount--;
                    specialActors[specialCount] = null;
                    for (short j = i; j < specialCount; j++) {
                        specialActors[j].specialIndex = j;
                    }
                    break;
                }
            }
        }
        for (short i = 0; i < actorCount; i++) {
            if (pAnimSet == actors[i]) {
                pAnimSet.release();
                System.arraycopy(actors, i + 1, actors, i, (actorCount - i) - 1);
                actorCount--;
                actors[actorCount] = null;
                for (short idx2 = 0; idx2 < actorCount; idx2++) {
                    drawOrder[idx2] = idx2;
                }
                sortActors();
                return;
            }
        }
    }

    /**
     * Returns an index into specialActors, or -1 when nothing is found or the team is neither 1
     * nor 2. The starting distance of 30000 acts as the search range.
     */
    public static int findNearest(Creature item) {
        int dist = 0;
        int distNearest = 30000;
        int piNearest = -1;
        switch (item.team) {
            case 1: // '\001'
                for (int k = 0; k < specialCount; k++) {
                    // Team 1 picks the nearest creature that can act and that canCoexist() accepts
                    // against team 1.
                    if (Creature.canCoexist((byte) 1, specialActors[k].team) && specialActors[k].canAct() && (dist = item.distanceTo(specialActors[k])) < distNearest) {
                        distNearest = dist;
                        piNearest = k;
                    }
                }
                break;

            case 2: // '\002'
                // Team 2 targets the companion when it can act and has positive flags. It switches
                // to the player only when the player is strictly closer, so a tie keeps the
                // companion.
                if (GameManager.battle != null && GameManager.battle.canAct() && ((Creature) GameManager.battle).flags > 0) {
                    distNearest = item.distanceTo(GameManager.battle);
                    piNearest = ((Creature) GameManager.battle).specialIndex;
                }
                if (item.distanceTo(GameManager.player) < distNearest) {
                    piNearest = ((Creature) GameManager.player).specialIndex;
                }
                break;

            default:
                break;
        }
        return piNearest;
    }

    /**
     * Operation i_sec 0 clears every record that matches all four values. Operation 1 stores them
     * in the first record whose column 1 is zero, and grows the table by five records when none is
     * free.
     */
    public static void updateSlot(int i_2, int i_fth, int i_sec, int i_thd, int i_fft) {
        switch (i_sec) {
            case 0: // '\0'
                for (int i = 0; i < slotEntries.length; i++) {
                    if (slotEntries[i][0] == i_2 && slotEntries[i][1] == i_fth && slotEntries[i][2] == i_thd && slotEntries[i][3] == i_fft) {
                        slotEntries[i][0] = 0;
                        slotEntries[i][1] = 0;
                        slotEntries[i][2] = 0;
                        slotEntries[i][3] = 0;
                    }
                }
                break;

            case 1: // '\001'
                for (int i = 0; i < slotEntries.length; i++) {
                    if (slotEntries[i][1] == 0) {
                        slotEntries[i][0] = (short) i_2;
                        slotEntries[i][1] = (short) i_fth;
                        slotEntries[i][2] = (short) i_thd;
                        slotEntries[i][3] = (short) i_fft;
                        break;
                    }
                    if (i == slotEntries.length - 1) {
                        short[][] newSlots = new short[slotEntries.length + 5][4];
                        // The new record is written at the old length before the old rows are
                        // copied into the front of the new table.
                        newSlots[slotEntries.length][0] = (short) i_2;
                        newSlots[slotEntries.length][1] = (short) i_fth;
                        newSlots[slotEntries.length][2] = (short) i_thd;
                        newSlots[slotEntries.length][3] = (short) i_fft;
                        System.arraycopy(slotEntries, 0, newSlots, 0, slotEntries.length);
                        slotEntries = newSlots;
                        break;
                    }
                }
                break;

            default:
                break;
        }
    }
}
