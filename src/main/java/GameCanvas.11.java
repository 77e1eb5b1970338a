import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

// Game canvas; this section holds the falling-tile minigame: its event handler, setup and state.
public final class GameCanvas extends FullCanvas implements Runnable {
    // kind: 0 update, 1 paint, 2 enter, 3 leave, 4 re-enter
    private void handleEvent5(int kind, int index) {
        if (kind == 0) {
            if (consumePending()) {
                return;
            }
            // Only the current index runs the game; any other index just requests a repaint.
            if (index != currentIndex) {
                redraw = true;
                return;
            }
            dispatchState(index - 1, 0);
            // Until optionsDone is set, each update pushes state 15 and skips the game.
            if (!optionsDone) {
                pushState(15);
                return;
            }
            ballSprite.update();
            // Phases in difficulty2: 0 slots drop in, 1 waits for a key, 2 play, 3 end animation,
            // 4 result.
            switch (difficulty2) {
                // slots drop into their resting positions
                case 0: {
                    // Only slots from activeSlot up fall. activeSlot starts at the last slot and
                    // moves up one every 2 ticks, so the lower slots start first. Slot i rests at
                    // 17+28*i, e.g. slot 2 at 73.
                    for (int i = activeSlot; i < slotCount; i++) {
                        slotVelocity[i] += 3;
                        slotY[i] += slotVelocity[i];
                        int rest = 17 + 28 * i;
                        if (slotY[i] >= rest) {
                            slotY[i] = rest;
                            // The phase changes only when slot 0, the top one, lands. Other slots
                            // landing just request a repaint.
                            if (i == 0) {
                                difficulty2 = 1;
                            } else {
                                redraw = true;
                            }
                        }
                    }
                    if (activeSlot > 0) {
                        shiftTimer++;
                        if (shiftTimer >= 2) {
                            activeSlot--;
                            shiftTimer = 0;
                        }
                    }
                    // Skipping snaps every slot to its resting position and starts play.
                    if ((keyState & 0x400020) != 0) {
                        int y = 17;
                        for (int i = 0; i < slotCount; i++) {
                            slotY[i] = y;
                            y += 28;
                        }
                        difficulty2 = 2;
                        redraw = true;
                    }
                    break;
                }
                case 1:
                    if ((keyState & 0x400020) != 0) {
                        difficulty2 = 2;
                        redraw = true;
                    }
                    break;
                // tiles fall down three lanes; catching one shown in the slots removes it
                case 2: {
                    boolean limit = true;
                    for (int i = 0; i < 3; i++) {
                        if (dropDelay[i] >= 100) {
                            limit = false;
                            break;
                        }
                    }
                    // When all three lanes are counting down and lane 0 is within 4 ticks of both
                    // others, lane 0 is pushed back 5 so the lanes don't release together.
                    if (limit) {
                        int b1 = dropDelay[0] - dropDelay[1];
                        int b2 = dropDelay[0] - dropDelay[2];
                        if (Math.abs(b1) < 4 && Math.abs(b2) < 4) {
                            dropDelay[0] += 5;
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        // A value of 100 in dropDelay or dropTimer means that countdown is parked.
                        // Each lane alternates between its delay countdown and its charge
                        // countdown.
                        if (dropDelay[i] < 100) {
                            dropDelay[i]--;
                            int id = 0;
                            for (int j = 0; j < 3; j++) {
                                if (dropDelay[j] < 5 && dropDelay[j] >= 0) {
                                    id++;
                                }
                            }
                            if (dropDelay[i] < 0 && id < 3) {
                                int tile;
                                // pendingRoll counts the tiles not in the slots to send before the
                                // next wanted one.
                                if (pendingRoll > 0) {
                                    int s = randomInt(0, 11);
                                    // Terminates because slotSprites never holds more than five
                                    // entries (columnCount), so at least seven of the twelve tile
                                    // values are always absent.
                                    while (hasTile(s)) {
                                        s = (s + 1) % 12;
                                    }
                                    tile = s;
                                    pendingRoll--;
                                } else {
                                    // Only the first slotCount entries are live, so this picks a
                                    // tile still wanted. A new run length is then rolled, e.g.
                                    // between 3 and 12 on difficulty 1.
                                    int s = randomInt(0, slotCount - 1);
                                    tile = slotSprites[s];
                                    pendingRoll = randomInt(minRoll[difficulty], maxRoll[difficulty]);
                                }
                                pendingSprite[i] = (byte) tile;
                                // The tile waits at the top of its lane for charge ticks before
                                // falling. Paint shows it there while dropDelay is parked.
                                dropTimer[i] = charge;
                                dropDelay[i] = 100;
                            }
                        }
                        if (dropTimer[i] < 100) {
                            dropTimer[i]--;
                            if (dropTimer[i] < 0) {
                                dropDelay[i] = dropSpeeds[i];
                                dropTimer[i] = 100;
                                // Shift the lane's four-entry queue down, dropping the oldest, and
                                // put the new tile in entry 0 at the top.
                                for (int j = 3; j > 0; j--) {
                                    velocityY[i][j] = velocityY[i][j - 1];
                                    posY[i][j] = posY[i][j - 1];
                                    colorIndex[i][j] = colorIndex[i][j - 1];
                                }
                                colorIndex[i][0] = pendingSprite[i];
                                velocityY[i][0] = 0;
                                posY[i][0] = 15;
                            }
                        }
                    }
                    // Each entry gains 2 speed per tick. One spawned at 15 is at 15+k(k+1) after k
                    // ticks: 171 at k=12 and 197 at k=13. So it sits inside the 168..192 catch
                    // band for a single tick.
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 4; j++) {
                            velocityY[i][j] += 2;
                            posY[i][j] += velocityY[i][j];
                            if (Math.abs(playerX - laneX[i]) < 5
                                    && posY[i][j] >= 168 && posY[i][j] <= 192) {
                                byte type = colorIndex[i][j];
                                boolean matched = false;
                                // Removes the first slot equal to the caught tile by shifting
                                // later entries left. A -1 marks the end of the live slots once
                                // any have been removed.
                                for (int k = 0; k < slotSprites.length; k++) {
                                    if (matched) {
                                        slotSprites[k - 1] = slotSprites[k];
                                    }
                                    if (slotSprites[k] == -1) {
                                        break;
                                    }
                                    if (!matched && slotSprites[k] == type) {
                                        matched = true;
                                        // A catch shortens the wait by 3 and a miss lengthens it
                                        // by 3, clamped to minCharge..maxCharge: 3..15 on
                                        // difficulty 0, 0..9 on difficulty 1.
                                        charge = (byte) Math.max(Math.min(charge - 3, maxCharge[difficulty]), minCharge[difficulty]);
                                        slotCount--;
                                        redraw = true;
                                        ballSprite.setSequence(1);
                                    }
                                }
                                if (matched) {
                                    // slotCount was already decremented, so this clears the last
                                    // position, which now holds a duplicate. For example,
                                    // [a,b,c,d] catching b leaves [a,c,d,-1].
                                    slotSprites[slotCount] = -1;
                                }
                                if (!matched) {
                                    charge = (byte) Math.max(Math.min(charge + 3, maxCharge[difficulty]), minCharge[difficulty]);
                                    // Entries never filled hold -1. Catching one still raises
                                    // charge but costs no bar.
                                    if (type >= 0) {
                                        remainingBars--;
                                        if (remainingBars > 0) {
                                            // The refill reuses the array sized in initGame, so
                                            // difficulty must not change between initGame and
                                            // here.
                                            slotCount = columnCount[difficulty];
                                            for (int k = 0; k < slotCount; k++) {
                                                slotSprites[k] = (byte) randomInt(0, 11);
                                            }
                                        }
                                        barsDirty = true;
                                        redraw = true;
                                        ballSprite.setSequence(2);
                                    }
                                }
                            }
                            // Entries are ordered newest first. Once one is past 215, every older
                            // one is at least as low, so the rest of the lane is skipped.
                            if (posY[i][j] <= 215) {
                                continue;
                            }
                            break;
                        }
                    }
                    if ((keyState & 0x80010) != 0) {
                        if (laneIndex2 > 0) {
                            laneIndex2--;
                        }
                    } else if ((keyState & 0x100040) != 0 && laneIndex2 < 2) {
                        laneIndex2++;
                    }
                    // Goes straight to phase 4 with playerTurn set, skipping phase 3, so endRound3
                    // does not run on this path.
                    if (fireHeld && (keyState2 & 0x400) != 0) {
                        playerTurn = true;
                        difficulty2 = 4;
                    }
                    // laneX values are 30 apart and playerX moves 15 per tick, so the player lands
                    // exactly on a lane after two ticks. A step that doesn't divide 30 would never
                    // match a lane exactly.
                    if (playerX < laneX[laneIndex2]) {
                        playerX += 15;
                    } else {
                        if (playerX > laneX[laneIndex2]) {
                            playerX -= 15;
                        }
                    }
                    // Emptying the slots is tested first, so clearing them wins even if the last
                    // bar went the same tick.
                    if (slotCount <= 0) {
                        playerTurn = true;
                        difficulty2 = 3;
                    } else if (remainingBars <= 0) {
                        playerTurn = false;
                        difficulty2 = 3;
                    }
                    if (ballSprite.isLastFrame()) {
                        ballSprite.setSequence(0);
                    }
                    break;
                }
                case 3:
                    if (ballSprite.isLastFrame()) {
                        endRound3();
                    }
                    break;
                case 4: {
                    processQueuedKeys();
                    if ((keyState & 0x408020) != 0) {
                        setPending(2, playerTurn);
                        if (answered) {
                            redraw = true;
                            pushState(75);
                        } else {
                            if (frameStep == 1) {
                                for (int i = 0; i < laneIndices.length; i++) {
                                    releasePlayer(laneIndices[i]);
                                }
                            }
                            if (playerTurn) {
                                popState2();
                                // Negative values and 206 are excluded. Any other value becomes
                                // delayTicks before pushing state 51.
                                if (choiceA >= 0 && choiceA != 206) {
                                    delayTicks = choiceA;
                                    pushState(51);
                                }
                            } else {
                                popState2();
                                if (choiceB >= 0 && choiceB != 206) {
                                    delayTicks = choiceB;
                                    pushState(51);
                                }
                            }
                        }
                    }
                    break;
                }
            }
            // Outside the result phase, this key mask stops everything and pushes state 27.
            if (difficulty2 != 4 && (keyState & 0x4000) != 0) {
                stopAll();
                pushState(27);
            }
            return;
        }
        if (kind == 1) {
            dispatchState(index - 1, 1);
            if (optionsDone) {
                graphics.setColor(2065407);
                graphics.fillRect(1, 1, 89, 28);
                graphics.setColor(545965);
                graphics.fillRect(1, 31, 89, 164);
                graphics.setColor(545965);
                if (redraw) {
                    graphics.fillRect(93, 1, 27, 195);
                }
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 120, 1);
                graphics.fillRect(1, 195, 119, 1);
                graphics.fillRect(1, 29, 89, 3);
                graphics.fillRect(0, 0, 1, 196);
                graphics.fillRect(120, 0, 1, 196);
                graphics.fillRect(90, 0, 3, 196);
                graphics.fillRect(90, 196, 31, 1);
                // Bars and the slot column are drawn only when their flags are set. Each flag is
                // cleared after drawing.
                if (barsDirty) {
                    // Bars start at x 126, right of the frame, 18 apart: two bars sit at 126 and
                    // 144.
                    int x = 126;
                    for (int i = 0; i < remainingBars; i++) {
                        barSprite.setPosition(x, 194);
                        barSprite.draw(graphics);
                        x += 18;
                    }
                    barsDirty = false;
                }
                if (redraw) {
                    for (int i = 0; i < slotCount; i++) {
                        bannerSprite.setSequence(slotSprites[i]);
                        bannerSprite.setPosition(106, slotY[i]);
                        bannerSprite.draw(graphics);
                    }
                    redraw = false;
                }
                switch (difficulty2) {
                    case 0:
                    case 1:
                        textRenderer.drawWrapped(graphics, getCachedString(0, 57), 45, 113, 81, 0, 0, 3);
                        // The prompt shows for two ticks out of every four.
                        if ((animTick2 & 3) < 2) {
                            textRenderer.drawWrapped(graphics, getCachedString(0, 70), 45, 191, 81, 0, 0, 33);
                        }
                        break;
                    case 2: {
                        // The lane dividers reuse the white set above for the frame.
                        graphics.fillRect(31, 31, 1, 164);
                        graphics.fillRect(62, 31, 1, 164);
                        for (int i = 0; i < 3; i++) {
                            // A lane's next tile shows at the top only while its delay is parked,
                            // i.e. during the charge wait.
                            if (pendingSprite[i] >= 0 && pendingSprite[i] > -1 && dropDelay[i] >= 100) {
                                bannerSprite.setSequence(pendingSprite[i]);
                                bannerSprite.setPosition(laneX[i], 15);
                                bannerSprite.draw(graphics);
                            }
                        }
                        for (int i = 0; i < 3; i++) {
                            // Same newest-first order: drawing stops at the first entry below 180,
                            // the ball's row.
                            for (int j = 0; j < 4 && posY[i][j] <= 180; j++) {
                                if (colorIndex[i][j] > -1) {
                                    bannerSprite.setSequence(colorIndex[i][j]);
                                    bannerSprite.setPosition(laneX[i], posY[i][j]);
                                    bannerSprite.draw(graphics);
                                }
                            }
                        }
                        ballSprite.setPosition(playerX, 180);
                        ballSprite.draw(graphics);
                        break;
                    }
                    case 3:
                        ballSprite.setPosition(playerX, 180);
                        ballSprite.draw(graphics);
                        break;
                    case 4:
                        String text = playerTurn ? getCachedString(0, 62) : getCachedString(0, 63);
                        textRenderer.drawText(graphics, text, 45, 113, 0, 3);
                        break;
                }
            }
            if (index == currentIndex) {
                switch (difficulty2) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        drawHudIcons(3, -1, 0);
                        break;
                    case 4:
                        // Keeps the slot column repainting every frame while the result text is
                        // shown.
                        redraw = true;
                        drawHudIcons(-1, 2, 0);
                        break;
                }
            }
        } else {
            if (kind == 2) {
                // optionsDone is cleared so the first update pushes state 15.
                initGame();
                optionsDone = false;
                pauseGame();
                fullClip = false;
                return;
            } else {
                if (kind == 3) {
                    // Leaving releases the sprites and drops the slot arrays; update must not run
                    // until they are set again.
                    if (bannerSprite != null) {
                        bannerSprite.release();
                        bannerSprite = null;
                    }
                    if (ballSprite != null) {
                        ballSprite.release();
                        ballSprite = null;
                    }
                    if (barSprite != null) {
                        barSprite.release();
                        barSprite = null;
                    }
                    resumeGame();
                    fullClip = true;
                    slotSprites = null;
                    slotY = null;
                    slotVelocity = null;
                    restoreUnitState(0);
                    clearUnitPath(0);
                    // Undoes the 65536 flag that initGame sets on uiSprites 1 to 8.
                    for (int i = 0; i < 9; i++) {
                        if (i != 0 && uiSprites[i] != null) {
                            uiSprites[i].setFlag(65536, false);
                        }
                    }
                    return;
                } else {
                    if (kind == 4) {
                        pauseGame();
                        fullClip = false;
                        barsDirty = true;
                    } else {
                        return;
                    }
                }
            }
            // Only kind 4 reaches here, forcing a repaint of the slot column.
            redraw = true;
        }
    }

    /**
     * Resets every minigame field. difficulty must be 0 or 1, since each per-difficulty table has
     * two entries, and uiSprites needs at least nine entries.
     */
    private static void initGame() {
        minigameWon = false;
        minigameLost = false;
        // Starts at maxCharge, the longest wait.
        charge = (byte) Math.max(
                Math.min(maxCharge[difficulty], maxCharge[difficulty]),
                minCharge[difficulty]);
        slotCount = columnCount[difficulty];
        slotSprites = new byte[slotCount];
        slotY = new int[slotCount];
        slotVelocity = new int[slotCount];
        // Slots fall in turn from the last one; see update phase 0.
        activeSlot = slotCount - 1;
        for (int i = 0; i < slotCount; i++) {
            slotSprites[i] = (byte) randomInt(0, 11);
            // Slots start one spacing (28) above the top edge.
            slotY[i] = -28;
        }
        for (int i = 0; i < 3; i++) {
            dropTimer[i] = charge;
            dropDelay[i] = dropSpeeds[i];
            pendingSprite[i] = -1;
            for (int j = 0; j < 4; j++) {
                // -1 marks an empty queue entry, and in pendingSprite means no tile is waiting.
                colorIndex[i][j] = -1;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                velocityY[i][j] = 0;
                posY[i][j] = 0;
            }
        }
        playerTurn = false;
        // Start in the middle lane, so playerX is 45.
        laneIndex2 = 1;
        playerX = laneX[laneIndex2];
        // Two missed tiles end the game as a loss.
        remainingBars = 2;
        barsDirty = true;
        redraw = true;
        pendingRoll = randomInt(minRoll[difficulty], maxRoll[difficulty]);
        for (int i = 0; i < 9; i++) {
            if (i != 0 && uiSprites[i] != null) {
                uiSprites[i].setFlag(65536, true);
            }
        }
        resetUnitList(0);
        spriteX[0] = 135;
        spriteY[0] = 134;
        uiSprites[0].setSequence(19);
        difficulty2 = 0;
        shiftTimer = 0;
    }

    private static boolean hasTile(int tile) {
        for (int i = 0; i < slotSprites.length; i++) {
            if (slotSprites[i] == tile) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the win or loss flag from playerTurn and moves to phase 4.
     */
    private static void endRound3() {
        if (difficulty2 == 0) {
            endedEarly = true;
        }
        difficulty2 = 4;
        if (playerTurn) {
            minigameWon = true;
            uiSprites[0].setSequence(0);
        } else {
            minigameLost = true;
            uiSprites[0].setSequence(26);
        }
    }

    public static boolean initialized = false;
    public static boolean paused = false;
    public static int frameDelay = 30;
    public static int screenState;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static byte[][][] levelData = new byte[25][][];
    public static int volume = 50;
    public static int frameStep = 1;
    public static byte[][] stringData;
    public static int[] spriteFrameCounts = {1, 1, 4, 3, 3, 3, 3, 3, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 1, 4};
    public static int[] laneIndices = {13, 9, 14};
    public static int keyState2;
    public static int keyState;
    public static int lastKeyCode;
    public static int animTick2;
    public Graphics graphics;
    public static int currentIndex = 0;
    private static byte[] stateBytes;
    private static byte[] stateBytes2;
    public static int canvasWidth;
    public static int canvasHeight;
    public static boolean fireHeld = false;
    public static int tickCount;
    private static boolean fullClip;
    public static int menuIndex = 0;
    public static boolean minigameWon;
    public static boolean minigameLost;
    public static boolean endedEarly;
    public static int difficulty;
    public static int choiceA;
    public static int choiceB;
    public static int statusValue;
    public static int statusIndex;
    public static int statusTimer;
    /**
     * Lane centres, 30 apart, between the dividers drawn at x 31 and 62.
     */
    private static final int[] laneX = {15, 45, 75};
    /**
     * Ticks before each lane's next tile, one value per lane.
     */
    private static final byte[] dropSpeeds = {10, 15, 20};
    /**
     * Per-difficulty tables, indexed by difficulty 0 or 1.
     */
    private static final byte[] columnCount = {4, 5};
    private static final byte[] minRoll = {0, 3};
    private static final byte[] maxRoll = {6, 12};
    private static final byte[] minCharge = {3, 0};
    private static final byte[] maxCharge = {15, 9};
    private static SpriteNode bannerSprite;
    private static SpriteNode ballSprite;
    private static SpriteNode barSprite;
    private static int shiftTimer;
    private static int laneIndex2;
    private static int playerX;
    private static boolean playerTurn;
    private static boolean optionsDone;
    private static byte charge;
    private static byte[] dropTimer = new byte[3];
    private static byte[] dropDelay = new byte[3];
    private static int[][] velocityY = new int[3][4];
    private static int[][] posY = new int[3][4];
    private static byte[][] colorIndex = new byte[3][4];
    private static byte[] pendingSprite = new byte[3];
    private static byte[] slotSprites;
    private static int remainingBars;
    private static boolean barsDirty;
    private static boolean redraw;
    private static int slotCount;
    private static int pendingRoll;
    private static int difficulty2;
    private static int activeSlot;
    private static int[] slotY;
    private static int[] slotVelocity;
    private static int delayTicks;
    private static SpriteNode textRenderer;
    private static boolean answered;
    public static SpriteNode[] uiSprites;
    public static int[] spriteX;
    public static int[] spriteY;
}
