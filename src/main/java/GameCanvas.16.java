import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean loaded = false;
    public static boolean paused = false;
    public static int tickCount;
    public static byte[][][] resourceTables = new byte[25][][];
    public static int[] resourceSizes = new int[25];
    public static short[][] shortTables = new short[8][];
    public static int randomSeed = (int) System.currentTimeMillis();
    public static int frameDelay = 50;
    public static int frameStep = 1;
    public static int pendingState = -1;
    /**
     * These are the player ids that the new-game load keeps and preloads.
     */
    public static int[] defaultItems = {0, 2};
    public static int keyPressed;
    public static int keyReleased;
    public static int keyHeld;
    public static int frameCount;
    public static int timer;
    public static int stateTimer;
    public Graphics graphics;
    public static int currentIndex = 0;
    public boolean finished = false;
    public static short[] buttonIds = {10, 8, 6, 11, 9, 7};
    private static byte[] dataBuffer;
    private static byte[] backupBuffer;
    public static String[] itemNames5;
    public static byte[] byteTableG;
    public static byte[] byteTableJ;
    public static short[] itemPrices;
    public static SpriteNode bannerSprite2;
    public static SpriteNode arrowSprite;
    private static SpriteNode arrowSprite2;
    public static int score;
    public static int stage;
    public static int cursorY2;
    public static boolean gameOver3;
    public static int offsetX;
    private static SpriteNode closeButton;
    public int frameCounter;
    private static short storedValue;
    public static int spriteSetIndex;
    public static boolean exitRequested4;
    public static Graphics backBuffer;
    public static int viewTop = 0;
    public static int viewHeight = 208;
    public static boolean changed;
    public static boolean gameOver;
    public static int regionX;
    public static int regionY;
    public static int selectedSlot;
    public static int regionWidth;
    public static int highScore;
    public static int regionHeight;
    public static int regionColor;
    private static byte currentKind;
    private static String messageText;
    public static byte[] actionCosts;
    private static int cachedWidth;
    /**
     * This table is recreated empty whenever the script screen is left.
     */
    private static byte[][] skillLevels = new byte[9][6];
    private static byte[] choiceValues;
    public static boolean buyPending;
    public static int bonusPoints;
    public static boolean bossSpawned;
    public static int animTimer;
    public static int menuIndex;
    public static int menuSelection = -1;
    public static int animFrame;
    public static int animFrame2;
    public static int animDelay;
    public static int fadeStep;
    public static int fadeLevel;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static String dialogText;
    public boolean exitRequested3 = false;
    public static SpriteNode battleMenu;
    public static boolean battleOver;
    public static int currentSlot;
    public static boolean isLoadingMap;
    public static boolean isBuilding;
    public static int bonusPoints2;
    public static int selectedItem3;
    public static int scriptStep;
    public static int scriptType;
    public static SpriteNode[] enemies;
    public static boolean spawnPending;
    public static int friendCount;
    public static int[] channelVolumes;
    public static byte[] channelStatesB;
    public static byte[] channelStatesC;
    public static int enemyCount3;
    public static int[] channelTimes;
    public static byte[] channelFlagsB;
    public static byte[] channelFlagsC;
    public static int pathMode;
    public static boolean busy2;
    public static int scrollOffset;
    public static int[] cursorPositions;
    public static String titleText;
    public static String[] choiceLabels;
    private static SpriteNode smallFont;
    private static SpriteNode textRenderer;
    private static short money;
    public static int bonusTotal;
    public static int choice;
    public static byte[][][] hitMaps;
    public static byte currentAction;
    public static boolean[] actionDone3;
    // bit i is set once item i is owned
    public static byte[][] boardData;
    /**
     * An int holds 32 bits, which is why item loops stop at 32. Bit k is set when item k is
     * bought.
     */
    public static int cellMask;
    public static short[][] heights;
    private static boolean fadeIn2;
    private static boolean fadeActive;
    public static boolean autoMode;

// step 0: update, 1: draw, 2: enter, 3: leave
private void handleItemList(int step, int screen) {
    if (step == 0) {
        // The screen below is updated first so it keeps running. Input is read only while this
        // screen is on top.
        dispatchState(screen - 1, 0);
        if (screen == currentIndex) {
            int index;
            if ((index = handleMenuNavigation(choiceValues.length, screen, 262148, 2097408, 4)) == -1) {
                replaceState(59);
                return;
            }
            if (index >= 0) {
                // choice is 1-based, so its row is choice - 1.
                boardData[choice - 1][currentSlot] = choiceValues[index];
                replaceState(59);
                return;
            }
        }
    } else if (step == 1) {
        drawScreenHeader(getCachedString(0, 25), true);
        int rowY = 47;
        // Up to four rows are visible, 35 px apart starting at y 47.
        int end = Math.min(scrollOffset + 4, choiceValues.length);
        for (int idx = scrollOffset; idx < end; idx++) {
            if (idx == cursorPositions[screen]) {
                graphics.setColor(16777215);
                graphics.fillRect(0, rowY, 33, 27);
                graphics.setColor(15818778);
                graphics.fillRect(36, rowY, 140, 27);
            }
            String label = itemNames5[choiceValues[idx]];
            textRenderer.drawText(graphics, label, 49, rowY + 12, 0, 2);
            drawIcon(3, rowY, choiceValues[idx]);
            rowY += 35;
        }
        drawHudIcons(0, 2, 0);
        if (scrollOffset > 0) {
            arrowSprite2.setSequence(5);
            arrowSprite2.setPosition(106, 36);
            // The flag is set only for this draw and cleared after, so the shared arrow sprite is
            // left unchanged.
            arrowSprite2.setFlag(4, true);
            arrowSprite2.drawClipped(graphics);
            arrowSprite2.setFlag(4, false);
        }
        if (end < choiceValues.length) {
            arrowSprite2.setSequence(5);
            arrowSprite2.setPosition(106, 195);
            arrowSprite2.setFlag(7, true);
            arrowSprite2.drawClipped(graphics);
            arrowSprite2.setFlag(7, false);
            return;
        }
    } else {
        if (step == 2) {
            pauseGame();
            int count = 0;
            // Two passes are needed: the first counts the owned items for this slot so the array
            // is sized exactly, and the second fills it in the same order.
            for (int i = 0; i < 32; i++) {
                if (currentSlot == byteTableJ[i] && (cellMask & 1 << i) != 0) {
                    count++;
                }
            }
            choiceValues = new byte[count];
            int pos = 0;
            for (int k = 0; k < 32; k++) {
                if (byteTableJ[k] == currentSlot && (cellMask & 1 << k) != 0) {
                    choiceValues[pos++] = (byte) k;
                }
            }
            // The cursor starts on the item equipped in this slot. If none matches, the cursor
            // keeps its previous value.
            for (int k = 0; k < choiceValues.length; k++) {
                if (choiceValues[k] == boardData[choice - 1][currentSlot]) {
                    cursorPositions[screen] = k;
                    break;
                }
            }
            scrollOffset = 0;
            return;
        }
        if (step == 3) {
            resumeGame();
            choiceValues = null;
            return;
        }
        if (step == 4) {
            pauseGame();
        }
    }
}

private void handleLoadingSteps(int step, int screen) {
    if (step == 0) {
        dispatchState(screen - 1, 0);
        // Steps 0 and 1 run on the first two ticks after enter resets highScore to 0.
        if (highScore == 0) {
            if (battleMenu != null) {
                battleMenu.release();
                battleMenu = null;
            }
            releaseUnit(0);
            spawnPending = true;
            System.gc();
        } else if (highScore == 1) {
            battleMenu = buildSprite(choice, true, true);
        } else if (highScore == 2) {
            // Frames are reloaded only when heights was null. The shop's leave step nulls heights,
            // so returning from the shop forces a reload.
            if (heights == null) {
                initSpriteArrays();
                isLoadingMap = true;
            } else {
                isLoadingMap = false;
            }
        } else if (highScore >= 3 && highScore - 3 < 32) {
            // The highScore field is the step counter here. Step 0 frees the menu and unit, step 1
            // builds the sprite, step 2 decides whether the map must load, steps 3 to 34 load
            // frames 0 to 31, and step 35 finishes. For example, highScore 10 loads frame 7.
            if (isLoadingMap) {
                loadSpriteFrame(highScore - 3);
            }
        } else if (highScore - 3 == 32) {
            closeResource();
            battleOver = true;
            popState2();
        }
        highScore++;
        return;
    }
    if (step == 1) {
        // 35 matches the finishing step, so the bar is full exactly when popState2 runs.
        drawProgress(highScore, 35);
        return;
    }
    if (step == 2) {
        pauseGame();
        loadTitleText();
        highScore = 0;
        return;
    }
    if (step == 3) {
        resumeGame();
        clearTitleText();
        resetKeys();
    }
}

private void handleShopPurchase(int step, int screen) {
    if (step == 0) {
        dispatchState(screen - 1, 0);
        if (screen == currentIndex) {
            // Input is handled only once isBuilding is set. Until then every update pushes state
            // 63 instead.
            if (!isBuilding) {
                pushState(63);
                return;
            }
            switch (bonusPoints2) {
                case 0: {
                    int ok = 1;
                    // ok stays 1 only if every listed item is already owned, and an empty list
                    // also counts. Unlocks are then reapplied on every update.
                    for (int i = 0; i < choiceValues.length; i++) {
                        if ((cellMask & 1 << choiceValues[i]) == 0) {
                            ok = 0;
                            break;
                        }
                    }
                    if (ok != 0) {
                        applyUnlockedUnits();
                    }
                    // busy2 is forced true only for this navigation call and restored right after,
                    // so other code sees its previous value.
                    boolean savedBusy = busy2;
                    busy2 = true;
                    int index = handleMenuNavigation(choiceValues.length, screen, 262148, 2097408, 4);
                    busy2 = savedBusy;
                    if (index == -1) {
                        replaceState(37);
                        return;
                    }
                    if (index >= 0) {
                        selectedItem3 = choiceValues[index];
                        // Only unowned items can be bought. Selecting an owned one does nothing.
                        if ((cellMask & 1 << selectedItem3) == 0) {
                            playWithDispatch(2, false);
                            // money and itemPrices are shorts. Buying needs money at least equal
                            // to the price, and the deduction below cannot go negative.
                            if (money >= itemPrices[selectedItem3]) {
                                bonusPoints2 = 1;
                                // The confirm menu opens with the cursor on option 1, the decline
                                // label, so a blind confirm does not buy.
                                cursorPositions[screen] = 1;
                                String[] texts;
                                (texts = new String[1])[0] = itemNames5[selectedItem3];
                                titleText = drawTextFormat(getCachedString(0, 74), texts);
                                choiceLabels = new String[2];
                                texts[0] = new StringBuffer().append("").append(itemPrices[selectedItem3]).toString();
                                choiceLabels[0] = drawTextFormat(getCachedString(0, 75), texts);
                                choiceLabels[1] = getCachedString(0, 76);
                                break;
                            }
                            dialogWidth = 100;
                            dialogHeight = 50;
                            // The dialog is centred on (88, 104). With 100 by 50 that gives x 38
                            // and y 79.
                            dialogX = 88 - (dialogWidth >> 1);
                            dialogY = 104 - (dialogHeight >> 1);
                            dialogText = getCachedString(0, 50);
                            pushState(50);
                        }
                    }
                    break;
                }
                case 1: {
                    int index = handleMenuNavigation(choiceLabels.length, screen, 262148, 2097408, -1);
                    int done = 0;
                    int doneValue;
                    switch (index) {
                        // -1 (back) and option 1 both cancel without buying. Any other negative
                        // result keeps the confirm menu open.
                        case -1:
                        case 1:
                            doneValue = 1;
                            done = doneValue;
                            break;
                        case 0:
                            // Order matters here. The ownership bit is set before the item is
                            // equipped into its slot byteTableJ[item] and before unlocks are
                            // applied.
                            cellMask |= 1 << selectedItem3;
                            setMoney(money + -itemPrices[selectedItem3]);
                            playWithDispatch(15, true);
                            boardData[choice - 1][byteTableJ[selectedItem3]] = (byte) selectedItem3;
                            applyUnlockedUnits();
                            doneValue = 1;
                            done = doneValue;
                            break;
                        default:
                            break;
                    }
                    if (done != 0) {
                        bonusPoints2 = 0;
                        // Back in the list, the cursor returns to the item just bought or
                        // declined.
                        for (int k = 0; k < choiceValues.length; k++) {
                            if (choiceValues[k] == selectedItem3) {
                                cursorPositions[screen] = k;
                                break;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // buyPending is consumed here, so state 32 is pushed once per request.
            if (buyPending) {
                pushState(32);
                buyPending = false;
                return;
            }
        }
    } else if (step == 1) {
        if (bonusPoints2 == 0) {
            drawScreenHeader(getCachedString(0, 26), false);
            graphics.setColor(2065407);
            graphics.fillRect(36, 34, 140, 12);
            String header = new StringBuffer().append(getCachedString(0, 43)).append(" $").append(money).toString();
            textRenderer.drawText(graphics, header, 106, 36, 0, 1);
            graphics.setColor(545965);
            graphics.fillRect(36, 47, 140, 147);
            int end = Math.min(scrollOffset + 4, choiceValues.length);
            int rowY = 56;
            for (int idx = scrollOffset; idx < end; idx++) {
                if (idx == cursorPositions[screen]) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, rowY, 33, 27);
                    graphics.setColor(15818778);
                    graphics.fillRect(36, rowY, 140, 27);
                }
                byte id = choiceValues[idx];
                // Owned items use smallFont and show label 44 in place of a price.
                SpriteNode lb = (cellMask & 1 << id) != 0 ? smallFont : textRenderer;
                String name = itemNames5[id];
                lb.drawText(graphics, name, 42, rowY + 4, 0, 0);
                String price = (cellMask & 1 << id) != 0 ? getCachedString(0, 44)
                        : new StringBuffer().append("$").append(itemPrices[id]).toString();
                lb.drawText(graphics, price, 42, rowY + 15, 0, 0);
                drawIcon(3, rowY, id);
                rowY += 32;
            }
            GameCanvas target;
            int first;
            int second;
            // The second HUD icon is hidden (-1) while the highlighted item is already owned.
            if ((cellMask & 1 << choiceValues[cursorPositions[screen]]) == 0) {
                target = this;
                first = 0;
                second = 2;
            } else {
                target = this;
                first = 0;
                second = -1;
            }
            target.drawHudIcons(first, second, 0);
            if (scrollOffset > 0) {
                arrowSprite2.setSequence(5);
                arrowSprite2.setPosition(106, 49);
                arrowSprite2.setFlag(4, true);
                arrowSprite2.drawClipped(graphics);
                arrowSprite2.setFlag(4, false);
            }
            if (end < choiceValues.length) {
                arrowSprite2.setSequence(5);
                arrowSprite2.setPosition(106, 194);
                arrowSprite2.setFlag(7, true);
                arrowSprite2.drawClipped(graphics);
                arrowSprite2.setFlag(7, false);
                return;
            }
        } else if (bonusPoints2 == 1) {
            drawMenu();
            drawHudIcons(0, 2, 0);
            return;
        }
    } else {
        int next;
        if (step != 2) {
            if (step == 3) {
                resumeGame();
                choiceValues = null;
                titleText = null;
                choiceLabels = null;
                heights = (short[][]) null;
                boolean allDone = true;
                if (hitMaps != null) {
                    for (int i = 0; i < hitMaps[currentAction].length; i++) {
                        // allDone becomes false if the current action still has an unfinished type
                        // 4 entry. In that case unit 0 is kept.
                        if (!actionDone3[i] && hitMaps[currentAction][i][0] == 4) {
                            allDone = actionDone3[i];
                            break;
                        }
                    }
                }
                if (allDone) {
                    releaseUnit(0);
                }
                spawnPending = true;
                return;
            }
            if (step != 4) {
                return;
            }
            pauseGame();
            if (bonusPoints2 != 1) {
                return;
            }
            // Confirm mode is dropped for a single redraw of the list, with the cursor on the
            // pending item. The cursor is then restored, and next = 1 puts confirm mode back.
            bonusPoints2 = 0;
            int savedCursor = cursorPositions[screen];
            for (int k = 0; k < choiceValues.length; k++) {
                if (choiceValues[k] == selectedItem3) {
                    cursorPositions[screen] = k;
                    break;
                }
            }
            dispatchState(screen, 1);
            cursorPositions[screen] = savedCursor;
            next = 1;
        } else {
            pauseGame();
            cursorPositions[screen] = 0;
            scrollOffset = 0;
            int count = 0;
            for (int i = 0; i < 32; i++) {
                // Items 0 to 12 are listed when the actor lacks flag 16, and items 13 to 31 when
                // it has it. Only items with a nonzero byteTableJ entry appear.
                if ((hasActorFlag(choice, 16) ? 0 : 1) == (i >= 0 && i <= 12 ? 1 : 0) && byteTableJ[i] != 0) {
                    count++;
                }
            }
            choiceValues = new byte[count];
            int pos = 0;
            for (int k = 0; k < 32; k++) {
                if ((hasActorFlag(choice, 16) ? 0 : 1) == (k >= 0 && k <= 12 ? 1 : 0) && byteTableJ[k] != 0) {
                    choiceValues[pos++] = (byte) k;
                }
            }
            isBuilding = false;
            next = 0;
        }
        bonusPoints2 = next;
    }
}

/**
 * Marks every unfinished type 4 entry of the current action as done. It does nothing when hitMaps
 * is null.
 */
private static void applyUnlockedUnits() {
    if (hitMaps != null) {
        for (int index = 0; index < hitMaps[currentAction].length; index++) {
            if (!actionDone3[index] && hitMaps[currentAction][index][0] == 4) {
                markDone(index);
            }
        }
    }
}

private void handleIntroSteps(int step, int screen) {
    if (step == 0) {
        dispatchState(screen - 1, 0);
        if (highScore == 2) {
            if (heights == null) {
                initSpriteArrays();
            }
            if (frameStep == 1) {
                allocatePlayer(15);
            }
        } else if (highScore >= 3 && highScore - 3 < 32) {
            // Unlike the loading screen, frames always load here, whether or not heights was just
            // created.
            loadSpriteFrame(highScore - 3);
        } else if (highScore - 3 == 32) {
            closeResource();
            // The shop clears isBuilding on enter and keeps pushing state 63 until it is true
            // again.
            isBuilding = true;
            popState2();
        }
        highScore++;
        return;
    }
    if (step == 1) {
        // Offset by 6 so the bar's total is 41. At the finishing step highScore is 35, and 35 + 6
        // = 41 fills the bar.
        drawProgress(highScore + 6, 41);
        return;
    }
    if (step == 2) {
        pauseGame();
        loadTitleText();
        highScore = 0;
        return;
    }
    if (step == 3) {
        resumeGame();
        clearTitleText();
        resetKeys();
        finished = false;
        nextHintText();
    }
}

private void handleNewGameSteps(int step, int screen) {
    if (step == 0) {
        dispatchState(screen - 1, 0);
        if (highScore == 1) {
            selectSound(8, true);
        } else if (highScore >= 2 && highScore <= 10) {
            createSprite(highScore - 2, true);
        } else if (highScore == 11) {
            if (changed || gameOver) {
                saveOptions();
            }
            if (gameOver) {
                saveGame();
            }
            // pushMenu(-1) followed immediately by popMenu runs only when cursorY2 is 0.
            if (cursorY2 == 0) {
                pushMenu(-1);
                popMenu();
            }
            selectSound(10, false);
            bannerSprite2 = new SpriteNode(8, true);
        } else if (highScore == 12) {
            closeButton = new SpriteNode(9, true);
        } else if (highScore == 13) {
            arrowSprite = new SpriteNode(11, true);
            closeResource();
        } else if (highScore == 14) {
            if (frameStep == 1) {
                // All players except 0 and 2, the entries of defaultItems, are released before
                // those two are preloaded.
                for (int i = 0; i < 20; i++) {
                    if (i != 2 && i != 0) {
                        releasePlayer(i);
                    }
                }
                preloadPlayers(defaultItems);
            }
            popState2();
        }
        highScore++;
        return;
    }
    if (step == 1) {
        drawProgress(highScore, 14);
        return;
    }
    if (step == 2) {
        loadTitleText();
        highScore = 0;
        return;
    }
    if (step == 3) {
        clearTitleText();
        resetKeys();
        gameOver3 = true;
        exitRequested3 = true;
    }
}

private void handleScriptSteps(int step, int screen) {
    if (step == 0) {
        // The load phase (type 2) neither updates nor draws the screen below, so only the fade and
        // the step label show while sprites are rebuilt.
        if (scriptType != 2) {
            dispatchState(screen - 1, 0);
        }
        if (screen == currentIndex) {
            switch (scriptType) {
                case 0:
                    if (scriptStep >= 3) {
                        startScript(1);
                    }
                    break;
                case 1:
                    if (scriptStep >= 10) {
                        startScript(2);
                    }
                    break;
                case 2:
                    if (scriptStep == 1) {
                        setCurrentTime(cachedWidth);
                        finishAction();
                        break;
                    }
                    if (scriptStep == 2) {
                        // When pathMode is 0 or 1, the sprite reload is skipped by jumping to 12,
                        // which becomes 13 after this tick's increment. pathMode is cleared either
                        // way.
                        int skip = pathMode != 0 && pathMode != 1 ? 0 : 1;
                        pathMode = 0;
                        if (skip != 0) {
                            scriptStep = 12;
                            break;
                        }
                        for (int i = 0; i < friendCount; i++) {
                            enemies[channelStatesB[i]].release();
                        }
                        for (int i = 0; i < enemyCount3; i++) {
                            enemies[channelFlagsB[i]].release();
                        }
                        selectSound(byteTableG[selectedSlot], true);
                        break;
                    }
                    // Friends load on steps 3 to 7 and enemies on steps 8 to 12, one sprite per
                    // tick, so each side has five slots before step 13 closes the resource and
                    // starts the fade-out.
                    if (scriptStep >= 3 && scriptStep < 3 + friendCount) {
                        int slot = scriptStep - 3;
                        byte id = channelStatesB[slot];
                        SpriteNode lb;
                        (lb = enemies[id]).font = new SpriteSheet();
                        lb.font.loadSheet(channelVolumes[slot], (short[][]) null);
                        lb.font.currentPalette = channelStatesC[slot];
                        lb.setSequence(0);
                        // Flag 131072 makes the sprite render once into backBuffer and then be
                        // released. Its frames are cached unless it has 131072 without 524288, and
                        // 524288 alone suppresses that render.
                        if (!lb.hasFlag(131072) || lb.hasFlag(524288)) {
                            lb.font.cacheFrames(lb.font.currentPalette, 0, -1, -1);
                        }
                        if (!lb.hasFlag(524288)) {
                            lb.drawClipped(backBuffer);
                        }
                        if (lb.hasFlag(131072)) {
                            lb.release();
                        }
                        break;
                    }
                    if (scriptStep >= 8 && scriptStep < 8 + enemyCount3) {
                        // Same as scriptStep - 8, so step 8 loads enemy slot 0.
                        int slot = scriptStep - 3 - 5;
                        byte id = channelFlagsB[slot];
                        SpriteNode lb;
                        (lb = enemies[id]).font = new SpriteSheet();
                        lb.font.loadSheet(channelTimes[slot], (short[][]) null);
                        lb.font.currentPalette = channelFlagsC[slot];
                        if (!lb.hasFlag(131072) || lb.hasFlag(524288)) {
                            lb.font.cacheFrames(lb.font.currentPalette, 0, -1, -1);
                        }
                        if (!lb.hasFlag(524288)) {
                            lb.drawClipped(backBuffer);
                        }
                        if (lb.hasFlag(131072)) {
                            lb.release();
                        }
                        break;
                    }
                    if (scriptStep == 13) {
                        closeResource();
                        startScript(3);
                    }
                    break;
                case 3:
                    // The screen pops only after the fade-out started by startScript(3) has
                    // finished.
                    if (!fadeActive) {
                        popState2();
                    }
                    break;
                default:
                    break;
            }
            tickFade();
            // Incrementing after the switch means startScript's reset to 0 becomes 1 on the same
            // tick. A new phase therefore first sees scriptStep 1, which is why type 2 begins its
            // work at step 1, and why a skip to 12 reaches step 13 on the next tick.
            scriptStep++;
            return;
        }
    } else if (step == 1) {
        if (scriptType != 2) {
            dispatchState(screen - 1, 1);
        }
        if (screen == currentIndex) {
            drawFade(graphics);
            if (scriptType == 2) {
                drawLabelText(textRenderer, scriptStep, 88, 104, 0, 1);
                return;
            }
        }
    } else {
        if (step == 2) {
            pauseGame();
            resetKeys();
            startScript(0);
            int index = -1;
            // The index is -1 unless currentKind is 14. In that case it is 2 when choice is 3 and
            // 1 otherwise.
            if (currentKind == 14) {
                index = choice == 3 ? 2 : 1;
            }
            startAction(index, actionCosts[currentKind]);
            stopAll();
            playWithDispatch(10, true);
            return;
        }
        if (step == 3) {
            resumeGame();
            fadeActive = false;
            messageText = "";
            autoMode = false;
            bossSpawned = false;
            bonusTotal++;
            initUnitLevels();
            // The skill table is replaced with a fresh 9 by 6 array before saveGame runs.
            skillLevels = new byte[9][6];
            saveGame();
            animTimer = 40;
            return;
        }
        if (step == 4) {
            pauseGame();
        }
    }
}

/**
 * Only types 1 (fade in) and 3 (fade out) start a fade. Other types return early and leave
 * fadeActive as it was.
 */
private static void startScript(int type) {
    scriptType = type;
    scriptStep = 0;
    boolean fadeIn;
    switch (scriptType) {
        case 1:
            fadeIn = true;
            break;
        case 3:
            fadeIn = false;
            break;
        default:
            return;
    }
    fadeIn2 = fadeIn;
    fadeActive = true;
    resetFade();
}

private void handleExitSteps(int step, int screen) {
    if (step == 0) {
        dispatchState(screen - 1, 0);
        // All the work happens on step 1. Step 0 only runs after enter resets highScore.
        if (highScore == 1) {
            stopAll();
            selectSound(8, false);
            createSprite(spriteSetIndex, false);
            closeResource();
            popState2();
        }
        highScore++;
        return;
    }
    if (step == 1) {
        drawProgressBar();
        return;
    }
    if (step == 2) {
        highScore = 0;
        return;
    }
    if (step == 3) {
        exitRequested4 = true;
        resetKeys();
    }
}
}
