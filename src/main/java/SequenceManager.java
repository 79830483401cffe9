/*
 * Interprets a per-scene command script one frame at a time. loadScript fills a string table and a
 * table of byte-coded commands, a trigger or jump method points the program counter at a matching
 * row, and the host calls runFrame each frame. Inside runFrame, executeOp runs commands back to
 * back while stepping is set: a command that finishes at once calls advance, one that needs
 * several frames calls block so executeCurrent ticks it each frame until it advances, and pause
 * halts the script. The registers hold the working values of the command in flight, and a parallel
 * block copies them into saved frames that flushBranches replays beside the main line, while
 * commands read and write the shared flag array and drive screens, menus, text box and actors.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SequenceManager {
    /**
     * Raised by command 13 after it switches the screen to state 1 and jumps to a label; this
     * class only ever sets it to true.
     */
    public static boolean  s_skipRequested = false;
    /**
     * Created lazily on the first getInstance call and shared afterwards.
     */
    private static SequenceManager instance;

    /**
     * String table loaded from the d-prefixed resource; commands refer to entries by a byte pair,
     * and command 8 sub-type 0 reads three consecutive entries from one index.
     */
    private String[] scripts;
    /**
     * One row per command: byte 0 is the opcode and the remaining bytes are its operands, many
     * combined in pairs through ImageTools.toUnsignedShort.
     */
    private byte[][] commands;
    /**
     * Index of the current row; loadCommands sets it to -1 so the first advance lands on row 0,
     * and the trigger and jump methods move it.
     */
    private int pc;
    /**
     * Working values of the blocking command, with slot meanings set per opcode; slot 0 is usually
     * a remaining-frame counter or a row index. flushBranches temporarily points this reference at
     * a saved frame.
     */
    private int[] registers = new int[10];
    /**
     * Set when a parallel block closes; cleared once no saved frame still has a positive slot 0,
     * or by command 9 sub-op 3.
     */
    private boolean hasPendingBranch = false;
    /**
     * Up to 20 copies of registers taken from commands that blocked inside a parallel block; a row
     * whose slot 0 is zero counts as free.
     */
    private int[][] savedFrames;
    /**
     * Opcode for each saved row, so executeCurrent can be run as that command during replay.
     */
    private byte[] savedFrameTypes;
    /**
     * One past the highest occupied saved row; flushBranches scans only that far.
     */
    private int savedFrameCount;
    /**
     * True while the current command needs executeCurrent to tick it each frame.
     */
    private boolean executing = false;
    /**
     * While true, runFrame keeps calling executeOp; it starts true so the first frame runs
     * commands straight away.
     */
    private boolean stepping = true;
    /**
     * Set only while flushBranches replays saved frames, so advance, pause and block called during
     * that replay leave pc and the main line's flags alone.
     */
    private boolean locked = false;
    /**
     * 0 makes the script wait for every parallel command before going on; 1 lets it continue while
     * they run.
     */
    private byte mode = 0;
    private GameDataLoader contentMgr = GameDataLoader.getInstance();
    /**
     * Report rows built by awardExperience: column 0 is 0 for the experience line or 1 for a
     * level-up, column 1 the amount or the new level.
     */
    private int[][] rewardRows;

    /**
     * Two on-screen labels, index 0 drawn at the left and 1 at the right; each keeps its text and
     * the label id a key press jumps to.
     */
    private boolean[] slotActive = new boolean[2];
    private String[] slotText = new String[2];
    private byte[] s_slotKind = new byte[2];

    private SequenceManager() {
    }

    public static SequenceManager getInstance() {
        if (instance == null) {
            instance = new SequenceManager();
        }
        return instance;
    }

    /**
     * Drops both tables; loadScript must run again before runFrame or any trigger method, since
     * they index commands directly.
     */
    public final void reset() {
        scripts = null;
        commands = null;
    }

    /**
     * Finishes the current command: clears executing, lets runFrame keep stepping and moves to the
     * next row. Ignored while locked so a replayed command cannot move the main line.
     */
    private void advance() {
        if (locked) return;
        executing = false;
        stepping = true;
        pc++;
    }

    /**
     * Stops the script: neither runFrame's loop nor executeCurrent runs anything until a trigger
     * or jump sets stepping again through advance.
     */
    private void pause() {
        if (locked) return;
        stepping = false;
        executing = false;
    }

    /**
     * Marks the current command as multi-frame: runFrame leaves its loop and executeCurrent ticks
     * the command each frame until it calls advance.
     */
    private void block() {
        if (locked) return;
        executing = true;
        stepping = false;
    }

    /**
     * Called by the closing command of a parallel block; steps past it and raises hasPendingBranch
     * so flushBranches starts replaying saved frames. Unlike advance it is not gated by locked and
     * leaves executing as it is.
     */
    private void enterMode() {
        hasPendingBranch = true;
        pc++;
        // Mode 0 stops stepping so the main line waits; flushBranches turns stepping back on once
        // every saved frame has run out.
        switch (mode) {
            case 0:
                stepping = false;
                return;
            case 1:
                stepping = true;
                break;
        }
    }

    /**
     * One frame of script: runs instant commands until one blocks or pauses, gives each pending
     * parallel command a tick, then ticks the main blocking command. Some executeCurrent branches
     * call this again right after advance so the next commands start in the same frame.
     */
    public final void runFrame() {
        while (stepping) {
            executeOp();
        }
        flushBranches();
        executeCurrent();
    }

    /**
     * Gives each saved frame whose slot 0 is still positive one tick by making it look like the
     * current command: the current row's opcode byte and the registers reference are swapped,
     * executeCurrent is called, and both are restored.
     */
    private void flushBranches() {
        if (!hasPendingBranch) return;

        // With locked set, advance, pause and block do nothing, so a saved command that finishes
        // only drains its own counter.
        locked = true;
        // Decided before ticking: a frame brought to zero in this call still leaves allCleared
        // false, so release happens next frame. Example: a saved delay at 1 is ticked to 0 now and
        // found clear on the following call.
        boolean allCleared = true;
        boolean savedExecuting = executing;
        // Kept because the current row's opcode byte is overwritten below.
        byte savedType = commands[pc][0];
        int[] savedRegBase = registers;

        for (int i = 0; i < savedFrameCount; i++) {
            if (savedFrames[i][0] > 0) {
                commands[pc][0] = savedFrameTypes[i];
                // registers now refers to the saved row itself, so decrements made by
                // executeCurrent stay in savedFrames.
                registers = savedFrames[i];
                executing = true;
                executeCurrent();
                allCleared = false;
            }
        }

        commands[pc][0] = savedType;
        registers = savedRegBase;
        // Cleared after replay; in mode 1 the main command's own flag is put back below, while in
        // mode 0 the main line stays idle.
        executing = false;
        locked = false;

        // Only when nothing was ticked is the parallel state released; in mode 0 stepping resumes
        // so the next runFrame carries on after the block.
        if (allCleared) {
            savedFrames = null;
            savedFrameTypes = null;
            hasPendingBranch = false;
            switch (mode) {
                case 0:
                    stepping = true;
                    break;
            }
        }

        if (mode == 1) {
            executing = savedExecuting;
        }
    }

    /**
     * Advances the blocking command by one frame, choosing behaviour from the current row's opcode
     * and the sub-type kept in registers[1]; each branch calls advance when its wait ends.
     */
    private void executeCurrent() {
        if (!executing) return;
        switch (commands[pc][0]) {
            case 1:
                // registers[1] is the moveCamera type: 0 aims at the fixed target in registers[2]
                // and [3], 2 re-aims at actor registers[4] each frame, and 1 matches neither case
                // so the fixed step in registers[5] and [6] is kept.
                switch (registers[1]) {
                    case 0:
                        // Remaining distance divided by remaining frames, so the last frame
                        // divides by 1 and lands exactly. Example: target 300, camera 100 and 4
                        // frames give a step of 50.
                        registers[5] = (registers[2] - GameScreen.cameraX) / registers[0];
                        registers[6] = (registers[3] - GameScreen.cameraY) / registers[0];
                        break;
                    case 2:
                        // Subtracting 120 and 160 centres the actor in the 240 by 320 area the
                        // clamps below use.
                        registers[5] = (GameScreen.actors[registers[4]].x - 120 - GameScreen.cameraX) / registers[0];
                        registers[6] = (GameScreen.actors[registers[4]].y - 160 - GameScreen.cameraY) / registers[0];
                        break;
                }
                GameScreen.cameraX += registers[5];
                GameScreen.cameraY += registers[6];
                // Clamps cameraX to 0..mapPixelWidth-240, and to 0 when the map is narrower than
                // 240. Example: width 200 gives a bound of -40, so any cameraX becomes 0.
                GameScreen.cameraX = GameScreen.cameraX < 0 ? 0 : GameScreen.cameraX > TileMap.getInstance().mapPixelWidth - 240 ? TileMap.getInstance().mapPixelWidth - 240 > 0 ? TileMap.getInstance().mapPixelWidth - 240 : 0 : GameScreen.cameraX;
                GameScreen.cameraY = GameScreen.cameraY < 0 ? 0 : GameScreen.cameraY > TileMap.getInstance().mapPixelHeight - 320 ? TileMap.getInstance().mapPixelHeight - 320 > 0 ? TileMap.getInstance().mapPixelHeight - 320 : 0 : GameScreen.cameraY;
                // registers[0] holds the frames left; reaching zero ends the pan.
                registers[0]--;
                if (registers[0] <= 0) {
                    advance();
                    return;
                }
                break;
            case 2:
                // registers[1] is the startMove mode: 0 goes toward the point in registers[3] and
                // [4], 1 moves by that amount each frame, 2 heads for actor registers[8], and 3
                // for the camera-relative point in registers[8] and [9].
                switch (registers[1]) {
                    case 0:
                        registers[6] = (registers[3] - GameScreen.actors[registers[2]].x) / registers[0];
                        registers[7] = (registers[4] - GameScreen.actors[registers[2]].y) / registers[0];
                        break;
                    case 1:
                        registers[6] = registers[3];
                        registers[7] = registers[4];
                        break;
                    case 2:
                        registers[6] = (GameScreen.actors[registers[8]].x - GameScreen.actors[registers[2]].x) / registers[0];
                        registers[7] = (GameScreen.actors[registers[8]].y - GameScreen.actors[registers[2]].y) / registers[0];
                        break;
                    case 3:
                        registers[6] = (GameScreen.cameraX + registers[8] - GameScreen.actors[registers[2]].x) / registers[0];
                        registers[7] = (GameScreen.cameraY + registers[9] - GameScreen.actors[registers[2]].y) / registers[0];
                        break;
                }
                GameScreen.actors[registers[2]].move(registers[6], registers[7]);
                // registers[5] holds startMove's loop operand; the camera follows only when it is
                // zero and the target is not camera-relative.
                if (registers[1] != 3 && registers[5] == 0) {
                    GameScreen.followCamera(GameScreen.actors[registers[2]].x, GameScreen.actors[registers[2]].y);
                }
                registers[0]--;
                if (registers[0] <= 0) {
                    advance();
                    return;
                }
                break;
            // Plain countdown, used by the bubble that applyToObjects action 2 starts.
            case 3:
                registers[0]--;
                if (registers[0] <= 0) {
                    advance();
                    return;
                }
                break;
            case 4:
                switch (registers[1]) {
                    case 2:
                        // Waits while a message is showing; each time it is dismissed the next
                        // report row is shown, with registers[0] the row index and registers[2]
                        // the row count.
                        if (!GameScreen.showMessage) {
                            if (registers[0] < registers[2]) {
                                // Kind 0 prints the experience change, wording chosen by its sign;
                                // kind 1 prints the level reached.
                                switch (rewardRows[registers[0]][0]) {
                                    case 0:
                                        TextBox.getInstance().setPair(
                                                GameDataLoader.heroNames[GameManager.player.level].toCharArray(),
                                                (rewardRows[registers[0]][1] < 0 ? new StringBuffer().append("失去经验:").append(-rewardRows[registers[0]][1]).toString() : new StringBuffer().append("获得经验:").append(rewardRows[registers[0]][1]).toString()).toCharArray()
                                        );
                                        break;
                                    case 1:
                                        TextBox.getInstance().setPair(
                                                GameDataLoader.heroNames[GameManager.player.level].toCharArray(),
                                                new StringBuffer().append("升级到:").append(rewardRows[registers[0]][1]).append("级！").toString().toCharArray()
                                        );
                                        break;
                                }
                                registers[0]++;
                            } else {
                                // After the last row has been shown and dismissed, the report is
                                // released and the script moves on.
                                rewardRows = null;
                                advance();
                            }
                        }
                        break;
                }
                break;
            case 5:
                switch (registers[1]) {
                    case 0:
                        // Waits for the reward text from showReward to be dismissed.
                        if (!GameScreen.showMessage) {
                            advance();
                            return;
                        }
                        return;
                }
                break;
            case 6:
                switch (registers[1]) {
                    case 0:
                        // Sub-type 0 waits for KeyInput to stop waiting after setTarget; sub-type
                        // 1 counts down the shake frames.
                        if (!KeyInput.getInstance().waiting) {
                            advance();
                            return;
                        }
                        return;
                    case 1:
                        registers[0]--;
                        if (registers[0] <= 0) {
                            advance();
                            return;
                        }
                        return;
                }
                break;
            case 8:
                switch (registers[1]) {
                    case 0:
                        // Choice dialog: a result of 0 or 1 is stored into the flag named by bytes
                        // 2 and 3 of the row; any other result keeps waiting.
                        switch (GameScreen.getInstance().pollSelection()) {
                            case 0:
                                GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[pc][2], commands[pc][3])] = 0;
                                advance();
                                return;
                            case 1:
                                GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[pc][2], commands[pc][3])] = 1;
                                advance();
                                return;
                        }
                        return;
                    case 1:
                        // Runs the order screen until it reports it is done, then hides the alert.
                        if (!SmsOrder.getInstance().handleInput()) {
                            GameScreen.showAlert = false;
                            advance();
                            return;
                        }
                        return;
                    case 2:
                        // The shop keeps updating while GameScreen.dirty is set.
                        if (!GameScreen.dirty) {
                            advance();
                            return;
                        }
                        GameMenu.getInstance().updateShopBuy();
                        return;
                    case 3:
                        if (GameMenu.isLoading) {
                            GameMenu.getInstance().updateAnimation();
                            return;
                        }
                        // runFrame is re-entered so commands after this one start in this frame
                        // rather than the next.
                        advance();
                        runFrame();
                        return;
                    case 4:
                        if (GameScreen.showWorldMap) {
                            // A result other than -1 switches the screen to state 0; the command
                            // keeps polling until showWorldMap clears.
                            if (GameMenu.getInstance().updateWorldMap() != -1) {
                                GameScreen.getInstance().setState(0);
                                return;
                            }
                            return;
                        }
                        advance();
                        runFrame();
                        return;
                    case 5:
                        // Menu screen 0 means the menu was closed, which ends the command and
                        // hides the menu.
                        if (GameMenu.getInstance().screen == 0) {
                            advance();
                            runFrame();
                            GameScreen.showMenu = false;
                            return;
                        } else {
                            GameMenu.getInstance().update();
                            return;
                        }
                }
                break;
            case 11:
                registers[0]--;
                if (registers[0] <= 0) {
                    advance();
                    return;
                }
                break;
            case 16:
                // Finishes the scene change started by checkFlags: once KeyInput stops waiting,
                // the screen goes to state 0, pc returns to row 0 and the script pauses.
                if (!KeyInput.getInstance().waiting) {
                    GameScreen.getInstance().setState(0);
                    pc = 0;
                    pause();
                }
                break;
            case 20:
                // While paused with the face sheet on animation 8, it switches to animation 10
                // from frame 0 once 8 finishes.
                if (GameScreen.paused && GameDataLoader.faceSheet.animId == 8) {
                    if (GameDataLoader.faceSheet.isAnimDone()) {
                        GameDataLoader.faceSheet.animId = 10;
                        ((Sprite) GameDataLoader.faceSheet).frame = 0;
                    }
                    GameDataLoader.faceSheet.advanceAnim();
                }
                // Dismissing the message ends the dialog and lifts the pause.
                if (!GameScreen.showMessage) {
                    GameScreen.paused = false;
                    advance();
                    return;
                }
                break;
        }
    }

    /**
     * Activates one of the two labels; id must be 0 or 1 and kind is the label id later jumped to.
     */
    private void setSlot(byte id, String text, byte kind) {
        slotActive[id] = true;
        slotText[id] = text;
        s_slotKind[id] = kind;
    }

    /**
     * kind is left as it was; only slotActive gates drawing and key handling.
     */
    private void clearSlot(byte id) {
        slotActive[id] = false;
        slotText[id] = null;
    }

    /**
     * Each active label is drawn twice, first in white one pixel down and right, then in red on
     * top, giving a shadow.
     */
    public final void paintSlots(Graphics g) {
        if (slotActive[0]) {
            DrawUtil.drawText(g, slotText[0], 5, 315, 68, 0xFFFFFF);
            DrawUtil.drawText(g, slotText[0], 4, 314, 68, 0xC10308);
        }
        if (slotActive[1]) {
            DrawUtil.drawText(g, slotText[1], 235, 315, 72, 0xFFFFFF);
            DrawUtil.drawText(g, slotText[1], 234, 314, 72, 0xC10308);
        }
    }

    /**
     * Both keys are checked each call; if both labels are active and both keys pressed, the second
     * jump runs after the first.
     */
    public final void updateSlots() {
        if (slotActive[0] && KeyInput.isKeyPressed(4096)) {
            jumpToLabel(s_slotKind[0]);
        }
        if (slotActive[1] && KeyInput.isKeyPressed(8192)) {
            jumpToLabel(s_slotKind[1]);
        }
    }

    /**
     * Loads the resource pair d<id> and e<id>: strings first, then commands, which also resets pc
     * to -1.
     */
    public final void loadScript(int id) {
        loadStrings(new StringBuffer().append("d").append(id).toString());
        loadCommands(new StringBuffer().append("e").append(id).toString());
    }

    private void loadStrings(String name) {
        try {
            // Paths take the form /s/<name>.hy; on IOException the field keeps its previous value.
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/s/").append(name).append(".hy").toString()));
            scripts = ImageTools.readStringArray(is, scripts);
            is.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    private void loadCommands(String name) {
        // Set before reading, so pc is -1 even when reading fails.
        pc = -1;
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/s/").append(name).append(".hy").toString()));
            commands = ImageTools.readByteArray2D(is, commands);
            is.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Finds the first command 19 row whose byte 1 equals eventId and whose conditions all hold,
     * then starts the script after it in screen state 6. Byte 2 is the condition count, followed
     * by triples of flag index bytes and required value; a header that fails is skipped and the
     * search goes on, and with no match nothing changes.
     */
    public final void s_eventTrigger(int eventId) {
        boolean found = false;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i][0] == 19 && commands[i][1] == eventId) {
                found = true;
                for (int c = 0; c < commands[i][2]; c++) {
                    // Condition c reads bytes 3c+3 to 3c+5, so with two conditions the triples sit
                    // at 3-5 and 6-8.
                    if (GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[i][c * 3 + 3], commands[i][c * 3 + 4])] != commands[i][c * 3 + 5]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    pc = i;
                    GameScreen.getInstance().setState(6);
                    advance();
                    return;
                }
            }
        }
    }

    /**
     * Works like s_eventTrigger for command 18 rows keyed by type in byte 1 and tag in byte 2,
     * with the count in byte 3 and triples from byte 4; when nothing matches the script is ended
     * instead.
     */
    public final void s_objectTrigger(int type, int tag) {
        boolean found = false;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i][0] == 18 && commands[i][1] == type && commands[i][2] == tag) {
                found = true;
                for (int c = 0; c < commands[i][3]; c++) {
                    if (GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[i][c * 3 + 4], commands[i][c * 3 + 5])] != commands[i][c * 3 + 6]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    pc = i;
                    GameScreen.getInstance().setState(6);
                    advance();
                    return;
                }
            }
        }
        endScript();
    }

    /**
     * Matches the first command 16 row by flagId with no condition check; pc is set one before it
     * so advance lands on the row itself, which the next runFrame runs as checkFlags. The player
     * is stepped by direction 1 and the last key cleared first.
     */
    public final void s_tileTrigger(byte flagId) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i][0] == 16 && commands[i][1] == flagId) {
                pc = i - 1;
                GameManager.player.moveByDirection(1);
                KeyInput.lastKey = 0;
                GameScreen.getInstance().setState(6);
                advance();
                return;
            }
        }
    }

    /**
     * Runs the command at pc once. Each branch ends with advance for an instant command, block for
     * a multi-frame one whose state goes into registers, pause, or a jump that moves pc before
     * advancing.
     */
    private void executeOp() {
        switch (commands[pc][0]) {
            case 1:
                // Type byte, then x, y and duration each built from a byte pair.
                moveCamera(commands[pc][1], ImageTools.toUnsignedShort(commands[pc][2], commands[pc][3]), ImageTools.toUnsignedShort(commands[pc][4], commands[pc][5]), ImageTools.toUnsignedShort(commands[pc][6], commands[pc][7]));
                return;
            case 2:
                startMove(commands[pc][1], commands[pc][2], commands[pc][3], ImageTools.toUnsignedShort(commands[pc][4], commands[pc][5]), ImageTools.toUnsignedShort(commands[pc][6], commands[pc][7]), ImageTools.toUnsignedShort(commands[pc][8], commands[pc][9]), commands[pc][10], commands[pc][11]);
                return;
            case 3:
                applyToObjects(commands[pc][1], commands[pc][2], commands[pc][3], commands[pc][4]);
                return;
            case 4:
                switch (commands[pc][1]) {
                    case 0:
                        // Sets the hero level directly, lets gainLevel(0) apply it and zeroes
                        // experience.
                        GameManager.heroLevel = commands[pc][2];
                        GameManager.gainLevel(0);
                        GameManager.exp = 0;
                        break;
                    case 1:
                        GameManager.player.level = commands[pc][2];
                        break;
                    case 2:
                        // Three bytes combined big-endian into a non-negative 24-bit amount.
                        // Example: 0x01, 0x02, 0x03 give 66051.
                        awardExperience((commands[pc][2] & 0xFF) << 16 | (commands[pc][3] & 0xFF) << 8 | commands[pc][4] & 0xFF);
                        return;
                    case 3:
                        GameManager.gainLevel(0);
                        break;
                    case 4:
                        if (GameManager.transformed) {
                            GameManager.getInstance().endTransform();
                        }
                        break;
                }
                advance();
                return;
            case 5:
                switch (commands[pc][1]) {
                    case 0:
                        showReward(commands[pc][2], commands[pc][3], ImageTools.toUnsignedShort(commands[pc][4], commands[pc][5]));
                        return;
                    case 1:
                        GameManager.getInstance().removeItem(commands[pc][2], commands[pc][3], ImageTools.toUnsignedShort(commands[pc][4], commands[pc][5]));
                        break;
                    case 2:
                        switch (commands[pc][2]) {
                            case 8:
                                // Kind 8 calls setEquipped; kind 9 selects the first slot whose
                                // entry 0 equals byte 3; other kinds add one new unit to the
                                // inventory and register it.
                                GameManager.getInstance().setEquipped(commands[pc][4], commands[pc][2], commands[pc][3]);
                                advance();
                                return;
                            case 9:
                                for (int i = 0; i < GameManager.slots.length; i++) {
                                    if (GameManager.slots[i][0] == commands[pc][3]) {
                                        GameManager.getInstance().selectSlot(i);
                                        break;
                                    }
                                }
                                advance();
                                return;
                            default: {
                                short[] item = GameData.newUnit(commands[pc][2], commands[pc][3], 1);
                                GameManager.getInstance().addInventoryItem(item);
                                GameManager.getInstance().registerItemData(item);
                                advance();
                                return;
                            }
                        }
                    default:
                        return;
                }
                advance();
                return;
            case 6:
                switch (commands[pc][1]) {
                    case -4:
                        GameScreen.showOverlay = false;
                        advance();
                        return;
                    case -3:
                        GameScreen.getInstance().backgroundId = -1;
                        advance();
                        return;
                    case 0:
                        // registers[1] tells executeCurrent case 6 which wait is running.
                        registers[1] = 0;
                        KeyInput.getInstance().setTarget(commands[pc][2]);
                        block();
                        return;
                    case 1:
                        registers[1] = 1;
                        registers[0] = ImageTools.toUnsignedShort(commands[pc][2], commands[pc][3]);
                        GameScreen.getInstance().shakeCount = registers[0];
                        block();
                        return;
                    case 2:
                        GameScreen.getInstance().startParticles(commands[pc][2], -1);
                        advance();
                        return;
                    case 3:
                        // 24-bit id from three bytes, stored in registers[1] before it is handed
                        // on.
                        registers[1] = (commands[pc][2] & 0xFF) << 16 | (commands[pc][3] & 0xFF) << 8 | commands[pc][4] & 0xFF;
                        GameScreen.getInstance().backgroundId = registers[1];
                        advance();
                        return;
                    case 4:
                        registers[1] = (commands[pc][2] & 0xFF) << 16 | (commands[pc][3] & 0xFF) << 8 | commands[pc][4] & 0xFF;
                        GameScreen.getInstance().overlayImageId = registers[1];
                        GameScreen.showOverlay = true;
                        advance();
                        return;
                }
                break;
            case 7:
                switch (commands[pc][1]) {
                    case 0:
                        // Compares two flags and stores -1 when the first is smaller, 0 when
                        // larger, 1 when equal. Example: flags 3 and 5 give -2, so the result flag
                        // becomes -1.
                        registers[2] = GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[pc][4], commands[pc][5])] - GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[pc][6], commands[pc][7])];
                        registers[3] = ImageTools.toUnsignedShort(commands[pc][2], commands[pc][3]);
                        if (registers[2] < 0) {
                            GameDataLoader.flagBytes[registers[3]] = -1;
                        } else if (registers[2] > 0) {
                            GameDataLoader.flagBytes[registers[3]] = 0;
                        } else {
                            GameDataLoader.flagBytes[registers[3]] = 1;
                        }
                        break;
                    case 1:
                        // Stores 1 when the SMS sent count at byte 4 is negative, else 0.
                        if (SmsOrder.sentCounts[commands[pc][4]] < 0) {
                            GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[pc][2], commands[pc][3])] = 1;
                        } else {
                            GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[pc][2], commands[pc][3])] = 0;
                        }
                        break;
                    case 2:
                        if (GameManager.getInstance().hasItem(commands[pc][4], commands[pc][5], ImageTools.toUnsignedShort(commands[pc][6], commands[pc][7]))) {
                            GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[pc][2], commands[pc][3])] = 1;
                        } else {
                            GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[pc][2], commands[pc][3])] = 0;
                        }
                        break;
                }
                advance();
                return;
            case 8:
                // The sub-type is kept in registers[1] because executeCurrent case 8 polls the
                // matching screen by it.
                registers[1] = commands[pc][1];
                switch (registers[1]) {
                    case 0:
                        registers[2] = ImageTools.toUnsignedShort(commands[pc][4], commands[pc][5]);
                        GameScreen.getInstance().showDialog(scripts[registers[2]], scripts[registers[2] + 1], scripts[registers[2] + 2]);
                        break;
                    case 1:
                        GameScreen.showAlert = true;
                        SmsOrder.getInstance().open(new byte[]{commands[pc][2]}, 2);
                        break;
                    case 2:
                        GameMenu.getInstance().openShop((int) commands[pc][2], (int) commands[pc][3]);
                        break;
                    case 3:
                        GameMenu.getInstance().startAnimation(commands[pc][2], commands[pc][3]);
                        break;
                    case 4:
                        GameMenu.getInstance().initTravelMap();
                        break;
                    case 5:
                        GameMenu.getInstance().restart();
                        GameMenu.getInstance().tab = commands[pc][2];
                        GameMenu.getInstance().setMenuPage(commands[pc][2] + 1);
                        GameMenu.getInstance().openScreen(commands[pc][2] + 1);
                        GameScreen.showMenu = true;
                        break;
                }
                // Every sub-type leaves a screen open, so the command blocks until executeCurrent
                // sees it finish.
                block();
                return;
            case 9:
                switch (commands[pc][1]) {
                    case 0: {
                        // Opens a parallel block; saved storage is created only when absent, so
                        // rows left by an earlier block are reused.
                        if (savedFrames == null) {
                            savedFrames = new int[20][10];
                            savedFrameTypes = new byte[20];
                        }
                        // start every command up to the closing block command, keeping the registers of those still running
                        int next;
                        // Stops at the first command 9 with sub-op 1 or 2. The loop variable
                        // drives the walk and pc is reset to each row, so an inner command's
                        // advance does not skip rows.
                        for (next = pc + 1; commands[next][0] != 9 || commands[next][1] != 1 && commands[next][1] != 2; next++) {
                            pc = next;
                            executeOp();
                            // A command that blocked is copied into the first free row, 20 at
                            // most; one that finished at once needs nothing saved.
                            if (executing) {
                                for (byte s = 0; s < savedFrames.length; s++) {
                                    if (savedFrames[s][0] == 0) {
                                        savedFrameTypes[s] = commands[pc][0];
                                        for (byte r = 0; r < 10; r++) {
                                            savedFrames[s][r] = registers[r];
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // Scans from the end so savedFrameCount is one past the highest used row;
                        // if no row is used it keeps its previous value.
                        for (byte s = (byte) (savedFrames.length - 1); s >= 0; s--) {
                            if (savedFrames[s][0] != 0) {
                                savedFrameCount = s + 1;
                                break;
                            }
                        }
                        // Setting pc to next - 1 and advancing lands on the closing command and
                        // turns stepping back on, which an inner block may have cleared.
                        pc = next - 1;
                        advance();
                        return;
                    }
                    case 1:
                    case 2:
                        // Sub-op 1 gives mode 0, waiting for all parallel commands; sub-op 2 gives
                        // mode 1, carrying on.
                        mode = (byte) (commands[pc][1] - 1);
                        enterMode();
                        return;
                    case 3:
                        // Sub-op 3 discards saved frames and the pending flag without waiting.
                        savedFrames = null;
                        savedFrameTypes = null;
                        hasPendingBranch = false;
                        advance();
                        break;
                }
                return;
            case 11:
                // Delay length in frames, built from a byte pair.
                startDelay(ImageTools.toUnsignedShort(commands[pc][1], commands[pc][2]));
                return;
            case 12:
                endScript();
                return;
            case 13:
                GameScreen.getInstance().setState(1);
                // The screen goes to state 1 before the jump, and the skip flag is raised after
                // it.
                jumpToLabel(commands[pc][1]);
                s_skipRequested = true;
                return;
            case 14:
                GameScreen.getInstance().setState(6);
                jumpToLabel(commands[pc][1]);
                return;
            case 15:
                GameScreen.getInstance().setState(1);
                GameManager.getInstance().startAttack(commands[pc][1]);
                advance();
                return;
            case 16: {
                // Requirement table: count in byte 3, then triples of flag index pair and value
                // from byte 4, followed by startX, startY and direction. Example: count 2 puts
                // triples at 4-6 and 7-9, startX at 10-11, startY at 12-13 and the direction at
                // 14.
                short[][] table = new short[commands[pc][3]][2];
                for (int i = 0; i < commands[pc][3]; i++) {
                    table[i][0] = (short) ImageTools.toUnsignedShort(commands[pc][4 + i * 3], commands[pc][5 + i * 3]);
                    table[i][1] = commands[pc][6 + i * 3];
                }
                checkFlags(commands[pc][2], table, ImageTools.toUnsignedShort(commands[pc][commands[pc][3] * 3 + 4], commands[pc][commands[pc][3] * 3 + 5]), ImageTools.toUnsignedShort(commands[pc][commands[pc][3] * 3 + 6], commands[pc][commands[pc][3] * 3 + 7]), commands[pc][commands[pc][3] * 3 + 8]);
                return;
            }
            case 17:
                KeyInput.getInstance().setScreen(MainMenu.getInstance());
                pause();
                return;
            case 20:
                // Speaker, voice, avatar and mode bytes, then a string index pair.
                startDialog(commands[pc][1], commands[pc][2], commands[pc][3], commands[pc][4], scripts[ImageTools.toUnsignedShort(commands[pc][5], commands[pc][6])]);
                return;
            case 21:
                // Both lookups fall back to actor 0 when nothing matches.
                registers[1] = findObjectIndex(commands[pc][1], ImageTools.toUnsignedShort(commands[pc][2], commands[pc][3]));
                registers[2] = findObjectIndex(commands[pc][4], ImageTools.toUnsignedShort(commands[pc][5], commands[pc][6]));
                // Turns the first actor toward the second from their x and y difference, then
                // refreshes its direction and animation.
                GameScreen.actors[registers[1]].angle = ImageTools.approxAngle(GameScreen.actors[registers[2]].x - GameScreen.actors[registers[1]].x, GameScreen.actors[registers[2]].y - GameScreen.actors[registers[1]].y);
                GameScreen.actors[registers[1]].updateDirection();
                GameScreen.actors[registers[1]].setAnim(GameScreen.actors[registers[1]].direction);
                advance();
                return;
            case 22:
                EffectPool.getInstance().clearAll();
                advance();
                return;
            case 23:
                // lastSlot 0 selects the first save name; any other value the second.
                GameDataLoader.getInstance().saveSlot(GameDataLoader.lastSlot == 0 ? "zsly_1" : "zsly_2");
                advance();
                return;
            case 24:
                // Label marker: running onto it simply continues.
                advance();
                return;
            case 25:
                // Goto label byte 1: byte 2 picks a forward search from the next row, a backward
                // search from the previous row, or a search from row 0; the first label found wins
                // and advance continues after it. With no hit pc stays and advance goes to the
                // next row.
                switch (commands[pc][2]) {
                    case 0:
                        for (int i = pc + 1; i < commands.length; i++) {
                            if (commands[i][0] == 24 && commands[i][1] == commands[pc][1]) {
                                pc = i;
                                break;
                            }
                        }
                        break;
                    case 1:
                        if (pc > 0) {
                            for (int i = pc - 1; i >= 0; i--) {
                                if (commands[i][0] == 24 && commands[i][1] == commands[pc][1]) {
                                    pc = i;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < commands.length; i++) {
                            if (commands[i][0] == 24 && commands[i][1] == commands[pc][1]) {
                                pc = i;
                                break;
                            }
                        }
                        break;
                }
                advance();
                return;
            case 26:
                // Flag index pair, then operation and value bytes.
                modifyFlag(ImageTools.toUnsignedShort(commands[pc][1], commands[pc][2]), commands[pc][3], commands[pc][4]);
                return;
            case 27:
                advance();
                return;
            case 28:
                GameDataLoader.unlockFlags[commands[pc][1]] = true;
                advance();
                break;
            case 29: {
                boolean ok = true;
                // If-block: byte 1 is the block id, byte 2 the condition count, triples from byte
                // 3. When any condition fails, pc moves to the first command 30 or 31 with that id
                // so execution resumes after it; when all hold, the next row runs.
                for (int i = 0; i < commands[pc][2]; i++) {
                    if (GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[pc][3 + i * 3], commands[pc][4 + i * 3])] != commands[pc][5 + i * 3]) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    for (int i = pc; i < commands.length; i++) {
                        if ((commands[i][0] == 30 || commands[i][0] == 31) && commands[i][1] == commands[pc][1]) {
                            pc = i;
                            break;
                        }
                    }
                }
                advance();
                return;
            }
            case 30:
                // Reached only after a true branch has run, so it skips forward to the end marker
                // 31 with the same id.
                for (int i = pc; i < commands.length; i++) {
                    if (commands[i][0] == 31 && commands[i][1] == commands[pc][1]) {
                        pc = i;
                        break;
                    }
                }
                advance();
                return;
            case 31:
                advance();
                return;
            case 32:
                // Switch on the flag named by bytes 2 and 3: registers[0] records whether a
                // command 33 with this id and the flag's value was found; if not, execution goes
                // after the matching command 36, and if that is also absent, to the next row.
                registers[0] = 0;
                registers[1] = ImageTools.toUnsignedShort(commands[pc][2], commands[pc][3]);
                for (int i = pc + 1; i < commands.length; i++) {
                    if (commands[i][0] == 33 && commands[i][1] == commands[pc][1] && commands[i][2] == GameDataLoader.flagBytes[registers[1]]) {
                        registers[0] = 1;
                        pc = i;
                        break;
                    }
                }
                if (registers[0] == 0) {
                    for (int i = pc + 1; i < commands.length; i++) {
                        if (commands[i][0] == 36 && commands[i][1] == commands[pc][1]) {
                            pc = i;
                            break;
                        }
                    }
                }
                advance();
                return;
            case 33:
                advance();
                return;
            case 34:
                // Jumps past the command 35 with the same id; with no such row it returns without
                // advancing.
                for (int i = pc + 1; i < commands.length; i++) {
                    if (commands[i][0] == 35 && commands[i][1] == commands[pc][1]) {
                        pc = i;
                        advance();
                        return;
                    }
                }
                return;
            case 35:
                advance();
                return;
            case 36:
                advance();
                return;
            case 37:
                // String index pair, then slot id and the label id jumped to when that slot's key
                // is pressed.
                setSlot(commands[pc][3], scripts[ImageTools.toUnsignedShort(commands[pc][1], commands[pc][2])], commands[pc][4]);
                advance();
                return;
            case 38:
                clearSlot(commands[pc][1]);
                advance();
                return;
            case 41:
                GameScreen.updateSlot(commands[pc][1], commands[pc][2], commands[pc][3], ImageTools.toUnsignedShort(commands[pc][4], commands[pc][5]), ImageTools.toUnsignedShort(commands[pc][6], commands[pc][7]));
                advance();
                return;
        }
    }

    /**
     * Searches from row 0 for command 24 with this id and continues after it; without a match it
     * advances from the current row. Also reached from outside, for example by updateSlots.
     */
    public final void jumpToLabel(int labelId) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i][0] == 24 && commands[i][1] == labelId) {
                pc = i;
                advance();
                return;
            }
        }
        advance();
    }

    /**
     * Shows a reward and blocks with registers[1] at 0, so executeCurrent case 5 waits for the
     * message to be dismissed. Kind 6 adds count times 100 gold, kind 8 sets a skill bit, kind 9
     * equips into a slot, and any other kind adds count units to the inventory.
     */
    private void showReward(int kind, int itemId, int count) {
        registers[1] = 0;
        if (kind == 6) {
            GameManager.getInstance();
            GameManager.addGold(count * 100);
            TextBox.getInstance().setPair("获得金钱:".toCharArray(), new StringBuffer().append("").append(count * 100).toString().toCharArray());
        } else if (kind == 8) {
            // The bit number is the negated column 1 of the tile-flag row. Example: -3 sets bit 3,
            // mask 8.
            GameManager.learnedSkills |= 1 << -GameDataLoader.tileFlags[itemId][1];
            TextBox.getInstance().setOptions("习得技能".toCharArray(), GameDataLoader.tileGrid[itemId], 0xFF0000);
        } else if (kind == 9) {
            GameManager.getInstance().equipSlot(itemId);
            TextBox.getInstance().setOptions("获得宠物".toCharArray(), GameDataLoader.petStats[itemId], GameData.colorOf(kind, itemId));
        } else {
            short[] item = GameData.newUnit(kind, itemId, count);
            GameManager.getInstance().addInventoryItem(item);
            TextBox.getInstance().setDetailedOptions("获得".toCharArray(), GameData.unitNames[kind][itemId], new StringBuffer().append("x").append(count).toString().toCharArray(), GameData.colorOf(kind, itemId));
        }
        block();
    }

    /**
     * registers[0] counts down the frames in executeCurrent case 11.
     */
    private void startDelay(int val) {
        registers[0] = val;
        block();
    }

    /**
     * Sets the text box; speakers other than 0 and 6 also get a speech bubble that blocks in
     * startBubble, so block runs once either way and executeCurrent case 20 waits for the message.
     */
    private void startDialog(byte speaker, byte voice, byte avatar, byte mode, String text) {
        TextBox.getInstance();
        byte eventId = TextBox.lookupSpeaker(speaker, voice, avatar);
        TextBox.getInstance().setTextWithSpeaker(eventId, text.toCharArray(), Sprite.lookupName(speaker, voice));
        if (speaker != 6 && speaker != 0) {
            startBubble(speaker, voice, (byte) 8);
            return;
        }
        block();
    }

    /**
     * Returns the screen to state 1 and halts the script.
     */
    private void endScript() {
        GameScreen.getInstance().setState(1);
        pause();
    }

    private void startBubble(byte type, byte id, byte color) {
        GameDataLoader.loadFaceSheet();
        // Counter is (frames + 1) * 2 + 1 because + binds tighter than <<. Example: 5 frames give
        // 13.
        registers[0] = (GameDataLoader.faceSheet.animFrames[color].length + 1 << 1) + 1;
        registers[1] = findObjectIndex(type, id);
        GameScreen.actors[registers[1]].showBubble(color, 0);
        block();
    }

    /**
     * With count 0 the actor is placed at once: mode 0 at (dx, dy), mode 2 on the actor found from
     * dx and dy as type and tag, mode 3 on a camera-relative grid cell; the camera may follow and
     * the command advances. Otherwise the parameters go into registers for executeCurrent case 2
     * and the command blocks.
     */
    private void startMove(int mode, int key, int target, int dx, int dy, int count, int reset, int loop) {
        registers[2] = findObjectIndex(key, target);
        GameScreen.actors[registers[2]].setVisible(true);
        if (reset != -1) {
            GameScreen.actors[registers[2]].setAnim(reset);
        }
        if (count == 0) {
            switch (mode) {
                case 0:
                    GameScreen.actors[registers[2]].setPosition(dx, dy);
                    break;
                case 2:
                    registers[3] = findObjectIndex(dx, dy);
                    GameScreen.actors[registers[2]].setPosition(GameScreen.actors[registers[3]].x, GameScreen.actors[registers[3]].y);
                    break;
                case 3:
                    // loop picks a cell in three columns of 120 by rows of 160. Example: loop 4
                    // gives column 1 and row 1, so (120 + dx, 160 + dy) from the camera.
                    GameScreen.actors[registers[2]].setPosition((loop % 3) * 120 + dx + GameScreen.cameraX, (loop / 3) * 160 + dy + GameScreen.cameraY);
                    break;
            }
            if (mode != 3 && loop == 0) {
                GameScreen.followCamera(GameScreen.actors[registers[2]].x, GameScreen.actors[registers[2]].y);
            }
            advance();
            return;
        }
        // Register layout read by executeCurrent case 2: 0 frames left, 1 mode, 3 and 4 target or
        // step, 5 loop, 8 and 9 the mode 2 or 3 target.
        registers[0] = count;
        registers[1] = mode;
        registers[3] = dx;
        registers[4] = dy;
        registers[5] = loop;
        switch (mode) {
            case 2:
                registers[8] = findObjectIndex(dx, dy);
                break;
            case 3:
                registers[8] = (loop % 3) * 120 + dx;
                registers[9] = (loop / 3) * 160 + dy;
                break;
        }
        block();
    }

    /**
     * Acts on every object matching type and id, with id -1 matching any tag; actions 4 and 5 go
     * through specialActors and the rest through actors.
     */
    private void applyToObjects(int action, int type, int id, int value) {
        switch (action) {
            case 4:
            case 5:
                for (int i = 0; i < GameScreen.specialCount; i++) {
                    if (GameScreen.specialActors[i].type == type && (id == -1 || GameScreen.specialActors[i].tag == id)) {
                        switch (action) {
                            case 4:
                                ((Creature) GameScreen.specialActors[i]).flags = (byte) value;
                                break;
                            case 5:
                                // Byte 4 is the same byte the caller passed as value; it picks the
                                // facing angle: 0 gives 270, 1 gives 90, 2 gives 180, 3 gives 0.
                                switch (commands[pc][4]) {
                                    case 0:
                                        registers[1] = 270;
                                        break;
                                    case 1:
                                        registers[1] = 90;
                                        break;
                                    case 2:
                                        registers[1] = 180;
                                        break;
                                    case 3:
                                        registers[1] = 0;
                                        break;
                                }
                                GameScreen.specialActors[i].direction = (byte) value;
                                GameScreen.specialActors[i].angle = registers[1];
                                break;
                        }
                    }
                }
                break;
            default:
                for (int i = 0; i < GameScreen.actorCount; i++) {
                    if (GameScreen.actors[i].type == type && (id == -1 || GameScreen.actors[i].tag == id)) {
                        switch (action) {
                            case 0:
                                GameScreen.actors[i].setAnim(value);
                                break;
                            case 1:
                                GameScreen.actors[i].setVisible(value == 1);
                                break;
                            case 2:
                                // Only the first matching actor gets the bubble: the method blocks
                                // and returns before the loop goes on, and the command then ticks
                                // as executeCurrent case 3.
                                GameDataLoader.loadFaceSheet();
                                registers[0] = (GameDataLoader.faceSheet.animFrames[value].length + 1 << 1) + 1;
                                registers[1] = findObjectIndex(type, GameScreen.actors[i].tag);
                                GameScreen.actors[i].showBubble(value, 0);
                                block();
                                return;
                            case 3:
                                GameScreen.actors[i].stateFlag = (byte) value;
                                break;
                        }
                    }
                }
                break;
        }
        advance();
    }

    /**
     * Type 0 aims at (x, y), type 1 moves by (x, y) each frame, type 2 aims at the actor found
     * with x as type and y as tag. With duration 0 the camera snaps centred on the target;
     * otherwise the command blocks and executeCurrent case 1 moves it.
     */
    private void moveCamera(int type, int x, int y, int duration) {
        switch (type) {
            case 0:
                break;
            case 1:
                registers[1] = type;
                registers[5] = x;
                registers[6] = y;
                registers[0] = duration;
                // Type 1 falls into default and returns after blocking, so it never takes the snap
                // path.
                block();
            default:
                return;
            case 2:
                registers[4] = findObjectIndex(x, y);
                x = GameScreen.actors[registers[4]].x;
                y = GameScreen.actors[registers[4]].y;
                break;
        }
        if (duration == 0) {
            GameScreen.cameraX = x - 120;
            GameScreen.cameraY = y - 160;
            // Here the upper clamp is skipped when the map is narrower than 240, so a non-negative
            // cameraX is kept as is.
            GameScreen.cameraX = GameScreen.cameraX < 0 ? 0 : GameScreen.cameraX > TileMap.getInstance().mapPixelWidth - 240 && TileMap.getInstance().mapPixelWidth - 240 >= 0 ? TileMap.getInstance().mapPixelWidth - 240 : GameScreen.cameraX;
            GameScreen.cameraY = GameScreen.cameraY < 0 ? 0 : GameScreen.cameraY > TileMap.getInstance().mapPixelHeight - 320 && TileMap.getInstance().mapPixelHeight - 320 >= 0 ? TileMap.getInstance().mapPixelHeight - 320 : GameScreen.cameraY;
            advance();
            return;
        }
        registers[1] = type;
        // Stored as a camera position centred on the target, for executeCurrent case 1 type 0.
        registers[2] = x - 120;
        registers[3] = y - 160;
        registers[0] = duration;
        block();
    }

    /**
     * Adds amount, floors experience at 0, and records one experience row then one level-up row
     * for each threshold passed, subtracting each threshold as it goes; the table has room for the
     * experience row and nine level rows. Example: exp 80, amount 50 and a threshold of 100 give
     * 130, one level-up and 30 left, if the next threshold is above 30.
     */
    private void awardExperience(int amount) {
        rewardRows = new int[10][2];
        registers[1] = 2;
        registers[2] = 0;
        GameManager.exp += amount;
        if (GameManager.exp < 0) {
            GameManager.exp = 0;
        }
        rewardRows[registers[2]][0] = 0;
        rewardRows[registers[2]][1] = amount;
        registers[2]++;
        while (true) {
            int needed = GameManager.expToNextLevel();
            if (GameManager.exp < needed) {
                break;
            }
            GameManager.exp -= needed;
            GameManager.gainLevel(1);
            rewardRows[registers[2]][0] = 1;
            rewardRows[registers[2]][1] = GameManager.heroLevel;
            registers[2]++;
        }
        // registers[0] is the index of the next row to show; executeCurrent case 4 walks it.
        registers[0] = 0;
        block();
    }

    /**
     * On the first requirement that holds: with a branch key, jumps ahead two rows per earlier
     * table entry and continues after; without one, ends the script. If none holds, no branch key
     * just advances; otherwise it stores start position, direction and progress level, starts
     * particles and waits for the scene change.
     */
    private void checkFlags(byte branchKey, short[][] requirements, int startX, int startY, byte startDirection) {
        for (int i = 0; i < requirements.length; i++) {
            if (GameDataLoader.flagBytes[requirements[i][0]] == requirements[i][1]) {
                if (branchKey != -1) {
                    // Example: a match at i = 1 adds 2 to pc, and advance then lands on pc + 3.
                    pc += i * 2;
                    advance();
                    return;
                }
                endScript();
                return;
            }
        }
        if (branchKey == -1) {
            advance();
            return;
        }
        GameDataLoader.startX = startX;
        GameDataLoader.startY = startY;
        GameDataLoader.startDirection = startDirection;
        GameDataLoader.progressLevel = branchKey;
        GameScreen.getInstance().startParticles((byte) -1, 0);
        // Blocks on the current row, which is command 16, so executeCurrent case 16 finishes the
        // change.
        startScene(-1);
    }

    private void startScene(int sceneId) {
        KeyInput.getInstance().setTarget(sceneId);
        block();
    }

    /**
     * Type 6 matches the first actor of that type whatever its tag; other types need type and tag.
     * With no match it returns 0, the first actor.
     */
    private static int findObjectIndex(int type, int tag) {
        switch (type) {
            case 6:
                for (int i = 0; i < GameScreen.actorCount; i++) {
                    if (GameScreen.actors[i].type == type) {
                        return i;
                    }
                }
                break;
            default:
                for (int i = 0; i < GameScreen.actorCount; i++) {
                    if (GameScreen.actors[i].type == type && GameScreen.actors[i].tag == tag) {
                        return i;
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * Picks the first command 10 row whose conditions all hold (count in byte 1, triples from byte
     * 2) and continues after it, setting the step state inline rather than through advance so it
     * applies even while locked. With no match the script ends.
     */
    public final void jumpIfConditions() {
        boolean found = false;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i][0] == 10) {
                found = true;
                for (int c = 0; c < commands[i][1]; c++) {
                    if (GameDataLoader.flagBytes[ImageTools.toUnsignedShort(commands[i][c * 3 + 2], commands[i][c * 3 + 3])] != commands[i][c * 3 + 4]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    pc = i;
                    executing = false;
                    stepping = true;
                    pc++;
                    return;
                }
            }
        }
        endScript();
    }

    /**
     * -1 subtracts, 0 assigns and 1 adds value; any other operation leaves the flag unchanged and
     * the command still advances.
     */
    private void modifyFlag(int flagIndex, byte operation, byte value) {
        switch (operation) {
            case -1:
                GameDataLoader.flagBytes[flagIndex] -= value;
                break;
            case 0:
                GameDataLoader.flagBytes[flagIndex] = value;
                break;
            case 1:
                GameDataLoader.flagBytes[flagIndex] += value;
                break;
        }
        advance();
    }
}
