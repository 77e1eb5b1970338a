import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable {
    public static boolean loaded = false;
    public static boolean paused2 = false;
    public static int dCounter;
    public static byte[][] tilesList;
    public static InputStream dataStream;
    public static byte[][][] mapLayers = new byte[25][][];
    public static int frameDelay = 50;
    public static int frameStep = 1;
    public static byte[][] tileData;
    public static int[] laneIndices = new int[]{13, 9, 14};
    public static int keyState;
    public static int keyState2;
    public static int mode2;
    public static int tickCount2;
    public Graphics graphics;
    public static int[] menuStack = new int[8];
    public static int currentIndex = 0;
    public static boolean needsRedraw3;
    public static boolean needsRedraw4;
    private static byte[] bufferA;
    private static byte[] bufferB;
    public static int bufferSize;
    public static int cursorY2;
    public static boolean fireHeld = false;
    public static int cursorX;
    public static short[] animTimes;
    private static short cursorFrame;
    public static int counter;
    public static int cameraX = 0;
    public static int screenHeight = 208;
    public static boolean gameWon;
    public static boolean failShown;
    public static boolean cancelled;
    public static int difficulty;
    public static int winTarget;
    public static int loseTarget;
    public static int enemyCount2;
    public static int losses2;
    public static int bonusCount;
    public static int animTick;
    public static int choiceA;
    public static int choiceB;
    public static int animState;
    public static final int[][] leftOffsets = new int[][]{{63, 108}, {125, 120}, {36, 104}, {92, 93}, {34, 108}, {63, 108}, {63, 136}};
    public static final int[][] rightOffsets = new int[][]{{90, 108}, {150, 120}, {57, 112}, {120, 93}, {62, 108}, {90, 108}, {90, 136}};
    /**
     * Score change per item type: types 0 and 1 add 1, and types 2 and 3 subtract 1.
     */
    private static final byte[] laneDeltas = new byte[]{+1, +1, -1, -1};
    /**
     * The tables from here hold, per difficulty, the level seconds, the score goal and the row
     * count, so difficulty must be 0 or 1.
     */
    private static final byte[] levelSeconds = new byte[]{23, 45};
    private static final int[] scoreGoals = new int[]{25, 50};
    private static final int[] levelLengths = new int[]{40, 90};
    public static SpriteNode[] cardSprites;
    private static SpriteNode choiceSprite;
    /**
     * X of row 0; row r is drawn at penaltyBase + 50*r.
     */
    private static int penaltyBase;
    private static byte[][] laneMap;
    private static int laneIndex;
    private static int playerY;
    private static int score;
    private static boolean goalReached;
    private static boolean gameActive;
    private static int hitTimer2;
    private static int hitLane2;
    /**
     * Remaining level time in ms.
     */
    public static int animFrame2;
    /**
     * Index of the first row still on screen.
     */
    public static int losses;
    public static int audioVolume;
    public static int bonus;
    public static int fieldY;
    public static int battleTimer;
    public static int health;
    public static int pendingB;
    public static int coins;
    private static int delayTicks;
    public static int levelIndex;
    public static int bannerY;
    public static boolean needsRedraw;
    private static SpriteNode textRenderer;
    private static boolean answered;
    public static SpriteNode[] uiSprites;
    public static int[] spriteX;
    public static int[] spriteY;

    private void dispatchEvent3(final int mode, final int menuId) {
        if (mode == 0) {
            if (this.consumePending()) {
                return;
            }
            if (menuId == GameScreen.currentIndex) {
                if (GameScreen.needsRedraw4) {
                    this.dispatchState(menuId - 1, 0);
                }
                if (!GameScreen.gameActive) {
                    this.pushState(14);
                    return;
                }
                if (GameScreen.fieldY != 1) {
                    GameScreen.needsRedraw4 = true;
                }
                switch (GameScreen.fieldY) {
                    default: {
                        break;
                    }

                    case 0: {
                        if ((GameScreen.keyState2 & 4194336) != 0) {
                            GameScreen.fieldY = 1;
                            GameScreen.needsRedraw = true;
                        }
                        break;
                    }

                    case 1: {
                        if (GameScreen.animFrame2 > 71 && GameScreen.score < GameScreen.scoreGoals[GameScreen.difficulty]) {
                            // Scrolls the track left by battleTimer pixels per second over a 70 ms
                            // step, truncated. At difficulty 0 that is 95*70/1000 = 6 px per tick.
                            GameScreen.penaltyBase -= GameScreen.battleTimer * 70 / 1000;
                            if (GameScreen.hitTimer2 > 0) {
                                ++GameScreen.hitTimer2;
                                if (GameScreen.hitTimer2 > 15) {
                                    GameScreen.hitTimer2 = 0;
                                    GameScreen.hitLane2 = -1;
                                }
                            }
                            // Once the right edge (x + 7) of row losses reaches 0 it is off screen
                            // and is no longer checked or drawn. The hit animation ends with it
                            // because the animated item sits in that row.
                            if (GameScreen.penaltyBase + 50 * GameScreen.losses + 7 <= 0) {
                                ++GameScreen.losses;
                                GameScreen.hitTimer2 = 0;
                                GameScreen.hitLane2 = -1;
                            }

                            // Collision check of the nearby rows against the player
                            if (GameScreen.hitLane2 == -1) {
                                // Rows are 50 px apart, so three rows from the first visible one
                                // cover the player's x band. The cap keeps r1 inside laneMap.
                                final int limit = Math.min(GameScreen.losses + 3, GameScreen.levelLengths[GameScreen.difficulty]);
                                for (int r1 = GameScreen.losses; r1 < limit; ++r1) {
                                    for (int lane = 0; lane < 3; ++lane) {
                                        final byte type = GameScreen.laneMap[r1][lane];
                                        if (type == -1) continue;

                                        final int carL = GameScreen.penaltyBase + 50 * r1 - 7;
                                        final int carR = GameScreen.penaltyBase + 50 * r1 + 7;
                                        // The player spans x 9..19 (centre 14, half width 5) and
                                        // an item is 14 px wide. Items wholly left or right of
                                        // that band are skipped.
                                        if (carL < 9 && carR < 9 || carL > 19 && carR > 19) continue;

                                        final int carT = 136 + lane * 24 - 7;
                                        final int carB = 136 + lane * 24 + 7;

                                        final int pT = GameScreen.playerY - 5;
                                        final int pB = GameScreen.playerY + 5;
                                        // The item is 14 px high around its lane centre and the
                                        // player 10 px high around playerY, so a player between
                                        // lanes can still touch it.
                                        if (carT < pT && carB < pT || carT > pB && carB > pB) continue;

                                        // The break leaves only the lane loop; later rows are
                                        // still tested in the same tick.
                                        GameScreen.score += GameScreen.laneDeltas[type];
                                        // A penalty item ends the round at once. A bonus item
                                        // starts the 15-tick hit animation, and no collisions are
                                        // tested until it ends.
                                        if (GameScreen.laneDeltas[type] < 0) {
                                            GameScreen.endRound2();
                                        } else {
                                            GameScreen.hitTimer2 = 1;
                                            GameScreen.hitLane2 = lane;
                                        }
                                        break;
                                    }
                                }
                            }
                            // Each tick counts as 71 ms of level time; the round runs only while
                            // more than 71 ms remain.
                            GameScreen.animFrame2 -= 71;

                            if ((GameScreen.keyState2 & 262148) != 0) {
                                if (GameScreen.laneIndex > 0) {
                                    GameScreen.laneIndex--;
                                    // audioVolume keeps the Y the move starts from and bonus
                                    // counts its steps. Restarting from the current playerY lets a
                                    // press during a move turn it around smoothly.
                                    GameScreen.audioVolume = GameScreen.playerY;
                                    GameScreen.bonus = 0;
                                }
                            } else if ((GameScreen.keyState2 & 2097408) != 0 && GameScreen.laneIndex < 2) {
                                GameScreen.laneIndex++;
                                GameScreen.audioVolume = GameScreen.playerY;
                                GameScreen.bonus = 0;
                            }
                            if (GameScreen.fireHeld && (GameScreen.keyState2 & 1024) != 0) {
                                // Setting goalReached first makes endRound2 keep the round as a
                                // win whatever the score.
                                GameScreen.goalReached = true;
                                GameScreen.endRound2();
                            }

                            int targetY = 136 + GameScreen.laneIndex * 24;
                            if (GameScreen.playerY != targetY)
                            {
                                int diff = targetY - GameScreen.audioVolume;
                                GameScreen.bonus++;
                                // The first step covers half the distance and the second lands on
                                // the lane. From lane 1 (160) to lane 0 (136), diff is -24, giving
                                // 148 then 136.
                                GameScreen.playerY = GameScreen.audioVolume + diff * GameScreen.bonus / 2;
                            }
                        }
                        else {
                            // Time ran out or the goal was reached. endRound2 sets fieldY to 2, so
                            // this branch runs only once.
                            GameScreen.endRound2();
                        }
                        break;
                    }

                    case 2: {
                        GameScreen.processQueuedKeys();
                        if ((GameScreen.keyState2 & 4227104) != 0) {
                            GameScreen.setPending(1, GameScreen.goalReached);
                            if (GameScreen.answered) {
                                this.pushState(75);
                            }
                            else {
                                this.popState2();
                                if (GameScreen.frameStep == 1) {
                                    for (int k = 0; k < GameScreen.laneIndices.length; ++k) {
                                        GameScreen.releasePlayer(GameScreen.laneIndices[k]);
                                    }
                                }
                                // If the state left after popState2 is 26, its sprites and sounds
                                // are set here instead of pushing a follow-up state.
                                if (GameScreen.menuStack[GameScreen.currentIndex] == 26) {
                                    GameScreen.setCurrentTime(GameScreen.bannerY + GameScreen.animTimes[0]);
                                    GameScreen.uiSprites[GameScreen.choiceA].setSequence(12);
                                    if (GameScreen.goalReached) {
                                        GameScreen.playWithDispatch(11, true);
                                        GameScreen.uiSprites[GameScreen.choiceB].setSequence(27);
                                    }
                                    else if (!GameScreen.cancelled) {
                                        GameScreen.playWithDispatch(12, true);
                                        GameScreen.uiSprites[GameScreen.choiceB].setSequence(28);
                                    }
                                    GameScreen.animState = 2;
                                    GameScreen.orderPieces();
                                    break;
                                }
                                int next;
                                if (GameScreen.goalReached) {
                                    // A negative target or 206 means no follow-up state, so the
                                    // round screen is only popped.
                                    if (GameScreen.winTarget < 0 || GameScreen.winTarget == 206) {
                                        break;
                                    }
                                    next = GameScreen.winTarget;
                                }
                                else {
                                    if (GameScreen.loseTarget < 0 || GameScreen.loseTarget == 206) {
                                        break;
                                    }
                                    next = GameScreen.loseTarget;
                                }
                                // The follow-up state id is handed over in delayTicks before state
                                // 51 is pushed.
                                GameScreen.delayTicks = next;
                                this.pushState(51);
                            }
                        }
                        break;
                    }
                }
                if (GameScreen.fieldY != 2 && (GameScreen.keyState2 & 16384) != 0) {
                    this.pushState(27);
                }
            }
        }
        else if (mode == 1) {
            if (GameScreen.gameActive) {
                // State 26 is never drawn as the background; the state below it is drawn instead.
                if (GameScreen.menuStack[menuId - 1] != 26) {
                    this.dispatchState(menuId - 1, 1);
                }
                else {
                    this.dispatchState(menuId - 2, 1);
                }
                if (GameScreen.currentIndex == menuId) {
                    this.graphics.setClip(0, 0, 176, 208);
                }
                // The round panel covers y 106..207 of the 176x208 screen, and the state below
                // shows above it.
                this.graphics.clipRect(0, 106, 176, 102);
                this.graphics.setColor(545965);
                this.graphics.fillRect(0, 125, 176, 71);
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 106, 176, 1);
                this.graphics.fillRect(0, 123, 176, 2);
                this.graphics.fillRect(0, 196, 176, 1);
                final int time = GameScreen.animFrame2 / 1000;
                if (GameScreen.score != GameScreen.pendingB) {
                    GameScreen.needsRedraw3 = true;
                }
                if (time != GameScreen.coins) {
                    GameScreen.needsRedraw3 = true;
                }
                // pendingB and coins hold the last drawn score and seconds. They start at -1 so
                // the first frame always draws the header.
                if (GameScreen.needsRedraw3) {
                    this.graphics.setColor(2065407);
                    this.graphics.fillRect(0, 107, 176, 16);
                    GameScreen.textRenderer.drawText(this.graphics, new StringBuffer().append(this.getCachedString(0, 65)).append(GameScreen.score).toString(), 4, 111, 0, 0);
                    GameScreen.textRenderer.drawText(this.graphics, new StringBuffer().append(this.getCachedString(0, 66)).append(GameScreen.scoreGoals[GameScreen.difficulty]).toString(), 88, 111, 0, 1);
                    GameScreen.textRenderer.drawText(this.graphics, new StringBuffer().append(this.getCachedString(0, 67)).append(time).toString(), 172, 111, 0, 8);
                    GameScreen.pendingB = GameScreen.score;
                    GameScreen.coins = time;
                }
                else {
                    this.graphics.setColor(2065407);
                    this.graphics.fillRect(0, 121, 176, 2);
                }
                GameScreen.needsRedraw3 = false;
                switch (GameScreen.fieldY) {
                    default: {
                        break;
                    }

                    case 0: {
                        GameScreen.textRenderer.drawWrapped(this.graphics, GameScreen.getCachedString(0, 58), 88, 129, 160, 0, 0, 1);
                        // The prompt blinks, shown on two ticks out of every four.
                        if ((GameScreen.tickCount2 & 3) < 2) {
                            GameScreen.textRenderer.drawWrapped(this.graphics, GameScreen.getCachedString(0, 70), 88, 192, 160, 0, 0, 33);
                        }
                        break;
                    }

                    case 1: {
                        this.graphics.setColor(8430788);
                        // The separators at 148 and 172 lie midway between the lane centres 136,
                        // 160 and 184.
                        int y = 148;
                        for (int r = 0; r < 2; ++r) {
                            this.graphics.fillRect(0, y, 176, 1);
                            y += 24;
                        }
                        // Limit drawing to the lane area
                        final int oldClipX = this.graphics.getClipX();
                        final int oldClipY = this.graphics.getClipY();
                        final int oldClipW = this.graphics.getClipWidth();
                        final int oldClipH = this.graphics.getClipHeight();
                        // Resetting to the full screen first makes clipRect set an absolute clip,
                        // since clipRect only intersects with the current one.
                        this.graphics.setClip(0, 0, 176, 208);
                        this.graphics.clipRect(0, 123, 176, 74); // Clip to lane area

                        // Row losses+4 lies at least 200 px right of a visible first row, past the
                        // 183 px skip limit.
                        final int endRow = Math.min(GameScreen.losses + 5, GameScreen.levelLengths[GameScreen.difficulty]);
                        for (int row2 = GameScreen.losses; row2 < endRow; ++row2) {
                            final int carX = GameScreen.penaltyBase + 50 * row2;
                            for (int l = 0; l < 3; ++l) {
                                final byte type = GameScreen.laneMap[row2][l];

                                final int carY = 136 + l * 24;
                                if (type == -1) {
                                    continue;
                                }
                                if (row2 == GameScreen.losses && l == GameScreen.hitLane2) {
                                    // The item that was just hit is pushed away by 5px per frame
                                    GameScreen.cardSprites[type].setPosition(carX, carY);
                                    int dy = -(GameScreen.hitTimer2 * 5);

                                    // Horizontal shift towards the player at X=14, none once the item is past it
                                    int dx = 14 - carX;
                                    if (14 < carX) dx = 0;

                                    // Penalty items (type 2 and 3) are pushed the other way
                                    if (type >= 2) dy = -dy;

                                    GameScreen.cardSprites[type].move(dx, dy);
                                }
                                else {
                                    if (carX <= -7 || carX >= 183) { // Skip items outside the visible range
                                        continue;
                                    }
                                    GameScreen.cardSprites[type].setPosition(carX, carY);
                                }
                                GameScreen.cardSprites[type].drawClipped(this.graphics);
                            }
                        }
                        GameScreen.choiceSprite.setPosition(14, GameScreen.playerY);
                        GameScreen.choiceSprite.drawClipped(this.graphics);

                        // Restore original clip settings
                        this.graphics.setClip(0, 0, 176, 208);
                        // Intersecting the full screen with the saved rectangle restores exactly
                        // the clip in effect before this case.
                        this.graphics.clipRect(oldClipX, oldClipY, oldClipW, oldClipH);
                        break;
                    }

                    case 2: {
                        final String msg = GameScreen.goalReached ? GameScreen.getCachedString(0, 62) : GameScreen.getCachedString(0, 63);
                        GameScreen.textRenderer.drawText(this.graphics, msg, 88, 160, 0, 3);
                        break;
                    }

                }
            }
            this.fillStatusBar(0);
            if (menuId == GameScreen.currentIndex) {
                this.graphics.setClip(0, 0, 176, 208);
                this.graphics.clipRect(0, 0, 176, 208);
                switch (GameScreen.fieldY) {
                    case 0:
                    case 1: {
                        this.drawIconPair(3, -1);
                        break;
                    }
                    case 2: {
                        this.drawIconPair(-1, 2);
                        break;
                    }
                }
            }
        }
        else if (mode == 2) {
            // gameActive stays false here, and while it is false each update pushes state 14
            // instead of running the round.
            GameScreen.gameActive = false;
            GameScreen.resetLevel();
            GameScreen.pauseGame();
            GameScreen.resetKeys();
            GameScreen.needsRedraw = true;
        }
        else if (mode == 3) {
            if (GameScreen.choiceSprite != null) {
                GameScreen.choiceSprite.release();

                GameScreen.choiceSprite = null;
            }
            GameScreen.resumeGame();
            GameScreen.laneMap = null;
            GameScreen.restoreUnitState(0);
            GameScreen.clearUnitPath(0);
            if (GameScreen.health != -1) {
                GameScreen.restoreUnitState(GameScreen.health);
                GameScreen.clearUnitPath(GameScreen.health);
            }
            // -1 marks no partner. resetLevel leaves health unchanged when it finds no partner, so
            // this reset is needed before the next round.
            GameScreen.health = -1;
        }
        else if (mode == 4) {
            GameScreen.pauseGame();
            // Forces the header, the background and the screen to repaint after returning.
            GameScreen.needsRedraw3 = true;
            GameScreen.needsRedraw4 = true;
            GameScreen.needsRedraw = true;
        }
    }

    private static void resetLevel() {
        gameWon = false;
        failShown = false;
        hitTimer2 = 0;
        hitLane2 = -1;
        score = 0;
        goalReached = false;
        // Row 0 starts at x 182, so its left edge at 175 is just inside the right screen edge.
        penaltyBase = 182;
        laneIndex = 1;
        playerY = 136 + laneIndex * 24;
        // Level time in ms: 23000 at difficulty 0 and 45000 at difficulty 1.
        animFrame2 = levelSeconds[difficulty] * 1000;
        losses = 0;
        final int len = 182 + levelLengths[difficulty] * 50;
        // Pixels per second needed to scroll the whole track (start offset plus 50 px per row)
        // within the level time, plus 1 because the division truncates. At difficulty 0 this is
        // (182 + 40*50) / 23 + 1 = 95; at difficulty 1 it is (182 + 90*50) / 45 + 1 = 105.
        battleTimer = len / levelSeconds[difficulty] + 1;
        generateLaneMap();
        fieldY = 0;
        pendingB = -1;
        coins = -1;
        needsRedraw3 = true;
        needsRedraw4 = true;
        // The first of slots 1..8 with actor flag 2 becomes the partner in health; slot 0 is the
        // player.
        for (int i = 0; i < 9; ++i) {
            if (i != 0 && hasActorFlag(i, 2)) {
                health = i;
                break;
            }
        }
        initUnitSlot(0);
        // Start positions come from the table row for levelIndex, so levelIndex must be 0..6.
        spriteX[0] = leftOffsets[levelIndex][0];
        spriteY[0] = leftOffsets[levelIndex][1];
        uiSprites[0].setSequence(25);
        uiSprites[0].setFlag(1048576, true);
        if (health != -1) {
            initUnitSlot(health);
            spriteX[health] = rightOffsets[levelIndex][0];
            spriteY[health] = rightOffsets[levelIndex][1];
            // Flag 1 is set only when the partner stands to the right of slot 0.
            if (spriteX[health] > spriteX[0]) {
                uiSprites[health].setFlag(1, true);
            }
            uiSprites[health].setSequence(25);
            uiSprites[health].setFlag(1048576, true);
        }
    }

    private static void endRound2() {
        // Keeps a win that was forced before the call; otherwise the score decides.
        if (!goalReached) {
            goalReached = (score >= scoreGoals[difficulty]);
        }
        // Ending from the intro marks the round as cancelled. That picks sequence 12 instead of 26
        // and skips the lose sound on exit.
        if (fieldY == 0) {
            cancelled = true;
        }
        fieldY = 2;
        uiSprites[0].setFlag(1048576, false);
        if (goalReached) {
            gameWon = true;
            uiSprites[0].setSequence(12);
        }
        else {
            failShown = true;
            if (cancelled) {
                uiSprites[0].setSequence(12);
            }
            else {
                uiSprites[0].setSequence(26);
            }
        }
        // Expects health to hold a partner slot here.
        uiSprites[health].setSequence(12);
    }

    private static void generateLaneMap() {
        final int levelLen = levelLengths[difficulty];
        // Each row holds one byte per lane, either an item type 0..3 or -1 for empty.
        laneMap = new byte[levelLen][3];
        // The level splits into thirds of rising difficulty; 40 rows give rows 0..12, 13..25 and
        // 26..39.
        final int part1 = levelLen / 3;
        final int part2 = part1 * 2;
        int prevMain = 0;
        for (int i = 0; i < levelLen; ++i) {
            int mainLane = randomInt(0, 2);
            // Avoid jumping straight between the outer lanes
            if ((mainLane == 0 && prevMain == 2) || (mainLane == 2 && prevMain == 0)) {
                mainLane = 1;
            }
            if (i < part1) {
                // First third: one item of any type in the main lane, with the other lanes empty.
                laneMap[i][mainLane] = (byte) randomInt(0, 3);
                for (int l = 0; l < 3; ++l) {
                    if (l != mainLane) {
                        laneMap[i][l] = -1;
                    }
                }
            }
            else if (i < part2) {
                laneMap[i][mainLane] = (byte) randomInt(0, 1);

                // Choose one additional lane for a penalty item, the remaining lane stays empty
                int second = randomInt(0, 2);
                if (second == mainLane) {
                    // Moves second off mainLane so the two lanes always differ.
                    second = (second + 1) % 3;
                }
                // Types 2 and 3 lower the score
                laneMap[i][second] = (byte) randomInt(2, 3);

                // Lanes 0, 1 and 2 sum to 3, so this yields the one lane left over.
                final int third = 3 - mainLane - second;
                laneMap[i][third] = -1;
            }
            else {
                // Last third: the main lane holds the only bonus item and both other lanes a
                // penalty, so every row has exactly one lane without a penalty.
                laneMap[i][mainLane] = (byte) randomInt(0, 1);
                for (int l = 0; l < 3; ++l) {
                    if (l != mainLane) {
                        laneMap[i][l] = (byte) randomInt(2, 3);
                    }
                }
            }
            prevMain = mainLane;
        }
    }
}
