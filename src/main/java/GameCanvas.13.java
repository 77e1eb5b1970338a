import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean loaded = false;
    public static int tickCount2;
    public static int[] keyCodes;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static byte[][][] cachedBlocks = new byte[25][][];
    public static int[] blockSizes = new int[25];
    public static String[][] textTables = new String[8][];
    public static int frameDelay = 50;
    public static boolean soundLoaded = false;
    public static int currentSound = -1;
    public static byte[][] soundData;
    private static Player player = null;
    public static int[] specialTracks = {13, 9, 14, 19};
    public static int[] soundPriorities = {10, 4, 4, 1, 1, 1, 1, 1, 1, 10, 1, 3, 3, 10, 10, 1, 1, 3, 1, 10};
    public static int keyState1;
    public static int keyState2;
    public static int keyCode;
    public static int keyHoldTime;
    public static int pendingKey;
    public Graphics graphics;
    public static int currentIndex = 0;
    public static boolean hasSound;
    public String statusText;
    public boolean finished = false;
    public static String[] itemNames2 = new String[9];
    private static byte[] pairTable;
    private static String[] menuLabels;
    public static byte[] byteTableB;
    public static byte[] eventBytes;
    public static String[] statusLines;
    public static byte[] byteTableN;
    private static boolean needsRedraw2;
    private static SpriteNode bannerSprite3;
    private static SpriteNode cursorSprite;
    public static SpriteNode mainSprite;
    public static int unitCount;
    public static int posX;
    public static int posY;
    public static int areaWidth;
    public static int areaHeight;
    public static Image background;
    public static Graphics backBuffer;
    private static boolean inTransition;
    private static boolean fullClip;
    public static int cameraOffsetX = 0;
    public static int scrollX = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static boolean hasSave;
    public static boolean autoPlay;
    public static boolean gameOver;
    public static int levelScore;
    public static int selectedSlot;
    private static byte[][] skillLevels = new byte[9][6];
    public static int scrollOffset;
    public static int scrollTarget;
    public static int bonusCount2;
    public static boolean confirmed2;
    public static boolean actionDone;
    public static boolean fastMode;
    public static boolean autoMode2 = false;
    public static int animFrame;
    public static boolean bossSpawned;
    public static int pendingScene = -1;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static byte[] randomBytes;
    public static SpriteNode[] bgSprites;
    public static boolean towerPlaced;
    public static SpriteNode banner;
    public static short[] spriteXs;
    public static short[] spriteYs;
    public static byte[] bonusBytes;
    public static int introStep2;
    private static int phase3;
    public static int pendingEvent;
    public static int timer;
    public static byte mode;
    public static byte[] extBytes;
    public static byte[] auxBytes;
    public static short coinBonus;
    public static int listCount;
    public static byte[] listOrder;
    public static boolean[] listFlags;
    public static boolean rewardsApplied;
    public static String caption;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static String dialogText;
    private static int delayTicks;
    public static int lastCode;
    public static String[] dialogArgs;
    public static int levelIndex;
    public static int pendingChoice;
    public static int bannerY;
    public static int currentHour;
    public static int[] cursorPositions;
    public static int[] lastCursor;
    public static boolean needsRedraw;
    private static SpriteNode textRenderer;
    private static SpriteNode minusFont;
    private static SpriteNode boldFont2;
    private static short[] slotValues;
    private static short money;
    private static byte[] clearedFlags;
    private static byte[] charLevel;
    public static int changedIndex;
    public static int choice;
    public static byte defaultStage;
    public static int[][] sectionGroups;
    public static byte currentAction;
    public static int phase;

    /**
     * Action 0 runs a tick, 1 paints, 2 sets up on entry, 3 tears down, and 4 only pauses. The
     * other handlers follow the same codes.
     */
    private void handleStage(int action, int index) {
        int result;
        if (action == 0) {
            if (consumePending()) {
                return;
            }
            // The state underneath is updated first. Only the topmost state (index ==
            // currentIndex) reads input.
            dispatchState(index - 1, 0);
            if (index == currentIndex) {
                banner.update();
                if (!towerPlaced) {
                    {
                        // A result of -1 pushes state 27, and a result of 0 or more is a chosen
                        // entry. Other negative results mean no choice was made; only cursor
                        // movement is handled then.
                        if ((result = navigateMenu(randomBytes.length, index)) == -1) {
                            pushState(27);
                        } else if (result >= 0) {
                            byte selected;
                            selected = randomBytes[result];
                            towerPlaced = true;
                            // Each of the 7 sprites has three sequence banks: n is normal, 7 + n
                            // is highlighted, and 14 + n is chosen. For slot 2 these are 2, 9 and
                            // 16.
                            bgSprites[selected].setSequence(14 + selected);
                            selectedSlot = selected;
                        } else if (cursorPositions[index] != lastCursor[index]) {
                            byte selected;
                            selected = randomBytes[cursorPositions[index]];
                            bgSprites[selected].setSequence(7 + selected);
                            selected = randomBytes[lastCursor[index]];
                            bgSprites[selected].setSequence(selected);
                        }
                    }
                } else {
                    byte selected;
                    selected = randomBytes[cursorPositions[index]];
                    // After a choice, the screen waits for the chosen animation to reach its last
                    // frame before it leaves. Slot 6 goes to state 62, and every other slot goes
                    // to state 9.
                    if (bgSprites[selected].isLastFrame()) {
                        levelIndex = selectedSlot;
                        if (selectedSlot == 6) {
                            setCurrentTime(bannerY + 30);
                            replaceState(62);
                            return;
                        } else {
                            replaceState(9);
                            return;
                        }
                    }
                }
                if (actionDone) {
                    openScene();
                    return;
                } else {
                    int g;
                    // Each hour event fires once: bossSpawned and fastMode keep the pushes from
                    // repeating on later ticks.
                    if ((g = currentHour) >= 22 && g < 23 && !bossSpawned) {
                        delayTicks = 200;
                        pushState(51);
                        bossSpawned = true;
                        return;
                    } else if (g >= 23 || g < 8) {
                        if (!fastMode) {
                            delayTicks = 205;
                            pushState(51);
                            fastMode = true;
                            return;
                        } else if (autoPlay) {
                            replaceState(9);
                            // choice is 1-based here, so byteTableN is read at choice - 1.
                            if (levelIndex != byteTableN[(choice - 1)]) {
                                selectedSlot = byteTableN[(choice - 1)];
                                confirmed2 = false;
                                autoMode2 = false;
                            }
                            return;
                        }
                    }
                }
            }
        } else if (action == 1) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(background, 0, 0, 20);
            byte selected;
            selected = randomBytes[cursorPositions[index]];
            for (int i = 0; i < 7; i++) {
                if (clearedFlags[i] == 1 && selected != i) {
                    bgSprites[i].update();
                    bgSprites[i].drawClipped(graphics);
                }
            }
            // The selected sprite is drawn last, so it appears above the other cleared ones.
            bgSprites[selected].update();
            bgSprites[selected].drawClipped(graphics);
            // Reset the full 176x208 clip so the caption and banners below are not limited by any
            // clip set while the sprites were drawn.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            textRenderer.drawText(graphics, getMessage(selected), 88, 180, 0, 3);
            // The same banner sprite is drawn at both ends of the caption row, at x 16 and x 160,
            // with flag 1 off and then on.
            banner.setPosition(16, 180);
            banner.setFlag(1, false);
            banner.drawClipped(graphics);
            banner.setPosition(160, 180);
            banner.setFlag(1, true);
            banner.drawClipped(graphics);
            needsRedraw = true;
            drawPanel();
            if (index == currentIndex && !towerPlaced) {
                drawIconPair(3, 2);
                return;
            }
        } else if (action == 2) {
            // countFlags() must equal the number of bonusBytes entries whose clearedFlags is 1. If
            // it is larger, trailing zeros remain; if it is smaller, the fill overruns. At least
            // one entry is needed, because the cursor entry is read straight after.
            randomBytes = new byte[countFlags()];
            {
                int i;
                int j;
                i = 0;
                for (j = 0; j < 7; j++) {
                    if (clearedFlags[bonusBytes[j]] == 1) {
                        randomBytes[i++] = bonusBytes[j];
                    }
                }
                for (i = 0; i < randomBytes.length; i++) {
                    // If levelIndex is not in the list, the previous cursor position is kept, and
                    // it must still be within the new list.
                    if (randomBytes[i] == levelIndex) {
                        cursorPositions[index] = i;
                        break;
                    }
                }
                byte selected;
                selected = randomBytes[cursorPositions[index]];
                for (int j2 = 0; j2 < 7; j2++) {
                    if (j2 == selected) {
                        bgSprites[j2].setSequence(7 + j2);
                    } else {
                        bgSprites[j2].setSequence(j2);
                    }
                }
                towerPlaced = false;
                pauseGame();
                resetKeys();
                return;
            }
        } else if (action == 3) {
            // The null checks let teardown run after a partial setup or more than once.
            for (int i = 0; i < 7; ++i) {
                if (bgSprites[i] != null) {
                    bgSprites[i].release();
                    bgSprites[i] = null;
                }
            }
            if (banner != null) {
                banner.release();
                banner = null;
            }
            randomBytes = null;
            resumeGame();
        } else if (action == 4) {
            pauseGame();
        }
    }

    private void handleIntro(int step) {
        switch (step) {
            case 0:
                SpriteNode sprite;
                if (introStep2 != -1) {
                    {
                        if (introStep2 == 0) {
                            selectSound(11, true);
                            drawIndexedImage();
                            {
                                int slot;
                                // The time-of-day overlay is baked into backBuffer once, so its
                                // sprite is released straight away. Periods 1 and any others get
                                // no overlay.
                                switch (getTimePeriod()) {
                                    case 3:
                                        slot = 0;
                                        break;
                                    case 0:
                                    case 2:
                                        slot = 1;
                                        break;
                                    default:
                                        slot = -1;
                                        break;
                                }
                                if (slot != -1) {
                                    (sprite = new SpriteNode(0)).setPosition(0, 0);
                                    sprite.setSequence(slot);
                                    sprite.update();
                                    sprite.drawClipped(backBuffer);
                                    sprite.release();
                                }
                            }
                        } else if (introStep2 == 1) {
                            banner = new SpriteNode(1, true);
                            banner.setSequence(21);
                            bgSprites = new SpriteNode[7];
                            for (int i = 0; i < 7; ++i) {
                                (bgSprites[i] = new SpriteNode(1, true)).setPosition(spriteXs[i], spriteYs[i]);
                            }
                        } else {
                            replaceState(8);
                        }
                    }
                }
                // Entry sets introStep2 to -1, so the first tick after entry only advances it to
                // 0. Loading then runs one step per tick: step 0 is sound and background, step 1
                // creates the sprites, and any later step switches to state 8.
                ++introStep2;
                return;
            case 1:
                // The progress bar counts three loading steps.
                drawProgress(introStep2 + 1, 3);
                return;
            case 2:
                clearObjects();
                loadTitleText();
                introStep2 = -1;
                inTransition = true;
                return;
            case 3:
                clearTitleText();
                resetKeys();
                break;
        }
    }

    private void handleMenu(int action) {
        if (action == 0) {
            switch (phase3) {
                case 0:
                    stopAll();
                    releaseLayers(true);
                    ++phase3;
                    return;
                case 1:
                    // The save happens before skillLevels is replaced on the next line.
                    if (gameOver) {
                        saveGame();
                    }
                    skillLevels = new byte[9][6];
                    ++phase3;
                    return;
                case 2:
                    setCurrentTime(1920);
                    initUnitLevels();
                    ++phase3;
                    return;
                case 3:
                    fullClip = true;
                    ++phase3;
                    return;
                case 4:
                    // choice is drawn again only when an event is pending; otherwise it keeps its
                    // earlier value. It must be at least 1 for the byteTableB read below.
                    if (pendingEvent >= 0) {
                        choice = randomInt(1, 4);
                    }
                    // A pending choice other than -1 loads the saved game; otherwise a new game
                    // starts at defaultStage.
                    if (pendingChoice != -1) {
                        loadGame();
                    } else {
                        hasSave = false;
                        resetGame3();
                        loadStageData();
                        levelIndex = defaultStage;
                    }
                    if (isAllDone() && sectionGroups[currentAction].length > 0) {
                        sectionGroups[currentAction] = new int[0];
                    }
                    phase = 0;
                    // A pending event overrides the stage chosen above. Event 1 sets phase
                    // instead.
                    switch (pendingEvent) {
                        case 4:
                            levelIndex = 0;
                            break;
                        case 5:
                            levelIndex = 4;
                            break;
                        case 1:
                            phase = byteTableB[choice - 1];
                            break;
                        case 2:
                            levelIndex = 5;
                            break;
                    }
                    ++phase3;
                    return;
                case 5:
                    replaceState(6);
                    break;
                default:
                    break;
            }
            return;
        }
        if (action == 1) {
            // Each setup step runs on its own tick, so this progress call is drawn once per step.
            drawProgress(phase3, 48);
            return;
        }
        if (action == 2) {
            phase3 = 0;
            needsRedraw2 = true;
            loadTitleText();
            finished = true;
            return;
        }
        if (action == 3) {
            resetKeys();
        }
    }

    private void handleSetup(int action, int index) {
        if (action == 0) {
            dispatchState(index - 1, 0);
            if (index == currentIndex) {
                switch (mode) {
                    case 1:
                        // The timer is decremented after this switch and only fires once it is
                        // below zero. Starting from 3, it fires on the fifth tick.
                        if (timer < 0) {
                            mode = 2;
                            timer = 3;
                        }
                        break;
                    case 2:
                        if (timer < 0) {
                            // Apply the first pending change only; the rest follow on later ticks.
                            boolean zero = true;
                            for (int i = 0; i < listOrder.length; ++i) {
                                if (listOrder[i] == -1) {
                                    if (coinBonus == 0) {
                                        continue;
                                    }
                                    if (coinBonus > 0) {
                                        playWithDispatch(15, true);
                                    }
                                    setMoney(money + coinBonus);
                                    coinBonus = 0;
                                    zero = false;
                                } else if (listOrder[i] < 4) {
                                    byte slotIdx = listOrder[i];
                                    if (extBytes[slotIdx] == 0) {
                                        continue;
                                    }
                                    setValue(slotIdx, slotValues[slotIdx] + extBytes[slotIdx]);
                                    extBytes[slotIdx] = 0;
                                    zero = false;
                                } else {
                                    int auxIdx = listOrder[i] - 4;
                                    if (auxBytes[auxIdx] == 0) {
                                        continue;
                                    }
                                    adjustValue(auxIdx, charLevel[auxIdx] + auxBytes[auxIdx]);
                                    auxBytes[auxIdx] = 0;
                                    zero = false;
                                }
                                break;
                            }
                            if (zero) {
                                mode = 3;
                                timer = 30;
                            } else {
                                // After this, one more queued change is applied every fourth tick
                                // until nothing is left. Then the box waits about 30 ticks, or for
                                // a key, before it closes.
                                timer = 3;
                            }
                        }
                        break;
                    case 3:
                        if ((keyState2 & 0x4000) != 0 || timer < 0 || (keyState2 & 0x20) != 0) {
                            int temp;
                            popState2();
                            // Only one follow-up dialog is pushed per close, and a capped level
                            // takes priority over bonusCount2. Each is reset to -1 so it is shown
                            // only once.
                            if (changedIndex >= 0) {
                                temp = getWeakerIndex(changedIndex);
                                dialogArgs = new String[2];
                                dialogArgs[0] = menuLabels[temp];
                                dialogArgs[1] = itemNames2[changedIndex];
                                lastCode = changedIndex;
                                // delayTicks is set to a different value on each path before state
                                // 51 is pushed (200, 202, 205, 209).
                                delayTicks = 202;
                                pushState(51);
                                changedIndex = -1;
                            } else if (bonusCount2 >= 0) {
                                lastCode = bonusCount2;
                                delayTicks = 209;
                                pushState(51);
                                bonusCount2 = -1;
                            }
                        }
                        break;
                }
                --timer;
                // Key 0x4000 or 0x20 skips the animation and applies every remaining change at
                // once. These loops assume extBytes has at least 4 entries and auxBytes at least
                // 9.
                if ((mode == 1 || mode == 2) && (((keyState2 & 0x4000) != 0) || (keyState2 & 0x20) != 0)) {
                    int slot;
                    mode = 3;
                    timer = 30;
                    if (extBytes != null) {
                        for (slot = 0; slot < 4; ++slot) {
                            setValue(slot, slotValues[slot] + extBytes[slot]);
                            extBytes[slot] = 0;
                        }
                    }
                    if (auxBytes != null) {
                        for (slot = 0; slot < 9; ++slot) {
                            adjustValue(slot, charLevel[slot] + auxBytes[slot]);
                            auxBytes[slot] = 0;
                        }
                    }
                    setMoney(money + coinBonus);
                    coinBonus = 0;
                    return;
                }
                return;
            } else {
                return;
            }
        }
        if (action == 1) {
            dispatchState(index - 1, 1);
            {
                int listH;
                int height;
                listH = listCount * 23 + 21;
                // Shift has lower precedence than minus, so this is (208 - listH) / 2, which
                // centres the box vertically. With 3 rows, listH = 90, the box starts at y 59, and
                // the first row is drawn at 91, with 23 pixels per row.
                height = 208 - listH >> 1;
                drawTitledBox(10, height, 156, listH, caption);
                height += 32;
                {
                    int j;
                    for (int i = 0; i < listOrder.length; ++i) {
                        short r;
                        int indent = 16 + (bannerSprite3.frames.getFrameWidth() >> 1);
                        if (listOrder[i] == -1) {
                            r = adjustGold(coinBonus);
                            drawStatRow(indent, height, bannerSprite3, 4, getCachedString(0, 33), coinBonus, listFlags[i], money, r);
                        } else {
                            if (listOrder[i] < 4) {
                                j = listOrder[i];
                                r = adjustStat(extBytes[j], j);
                                drawStatRow(indent, height, bannerSprite3, j, menuLabels[j], extBytes[j], listFlags[i], slotValues[j], r);
                            } else {
                                j = listOrder[i] - 4;
                                r = adjustHp(auxBytes[j], j);
                                drawStatRow(indent, height, cursorSprite, j - 1, itemNames2[j] + " " + getCachedString(0, 29), auxBytes[j], listFlags[i], charLevel[j], r);
                            }
                        }
                        height += 23;
                    }
                }
                drawIconPair(0, -1);
                return;
            }
        } else if (action == 2) {
            mode = 1;
            timer = 3;
            pauseGame();
            listCount = 0;
            if (extBytes != null) {
                int slot;
                for (slot = 0; slot < extBytes.length; ++slot) {
                    if (extBytes[slot] != 0) {
                        ++listCount;
                    }
                }
            }
            if (auxBytes != null) {
                int i;
                for (i = 0; i < auxBytes.length; ++i) {
                    if (auxBytes[i] != 0) {
                        ++listCount;
                    }
                }
            }
            if (coinBonus != 0) {
                ++listCount;
            }
            // listOrder holds codes: 0 to 3 are slot indexes, 4 and above are aux index + 4, and
            // -1 is the coin row. Gains are listed first (slots, then levels, then coins),
            // followed by losses in the same order. listFlags marks the gains. Both passes
            // together fill exactly listCount entries, because listCount counted every nonzero
            // change.
            listOrder = new byte[listCount];
            listFlags = new boolean[listCount];
            {
                int i = 0;
                int slot;
                int i2;
                int i22;
                if (extBytes != null) {
                    for (slot = 0; slot < extBytes.length; ++slot) {
                        if (extBytes[slot] > 0) {
                            listOrder[i] = (byte) slot;
                            listFlags[i] = true;
                            ++i;
                        }
                    }
                }
                if (auxBytes != null) {
                    for (i2 = 0; i2 < auxBytes.length; ++i2) {
                        if (auxBytes[i2] > 0) {
                            listOrder[i] = (byte) (i2 + 4);
                            listFlags[i] = true;
                            ++i;
                        }
                    }
                }
                if (coinBonus > 0) {
                    listOrder[i] = -1;
                    listFlags[i] = true;
                    ++i;
                }
                if (extBytes != null) {
                    for (i22 = 0; i22 < extBytes.length; ++i22) {
                        if (extBytes[i22] < 0) {
                            listOrder[i] = (byte) i22;
                            listFlags[i] = false;
                            ++i;
                        }
                    }
                }
                if (auxBytes != null) {
                    for (i22 = 0; i22 < auxBytes.length; ++i22) {
                        if (auxBytes[i22] < 0) {
                            listOrder[i] = (byte) (i22 + 4);
                            listFlags[i] = false;
                            ++i;
                        }
                    }
                }
                if (coinBonus < 0) {
                    listOrder[i] = -1;
                    listFlags[i] = false;
                }
                resetKeys();
                return;
            }
        } else if (action == 3) {
            mode = 0;
            extBytes = null;
            auxBytes = null;
            listOrder = null;
            listFlags = null;
            rewardsApplied = true;
            resumeGame();
            return;
        } else if (action == 4) {
            pauseGame();
        }
    }

    private static void prepareRewards(byte[] slotChanges, byte[] levelChanges, int coins) {
        prepareRewardsWithCaption(slotChanges, levelChanges, coins, getCachedString(0, 23));
    }

    private static void prepareRewardsWithCaption(byte[] slotChanges, byte[] levelChanges, int coins, String title) {
        extBytes = slotChanges;
        auxBytes = levelChanges;
        coinBonus = (short) coins;
        caption = title;
        if (extBytes != null) {
            for (int i = 1; i < 7; i++) {
                if (i != choice) {
                    // A level may not exceed the weaker of its two linked slots; the excess is taken back.
                    byte first = pairTable[(i << 1) + 0];
                    byte second = pairTable[(i << 1) + 1];
                    // Weaker means the slot with the lower total after this change; a tie picks
                    // the second slot. For example, with level 5 and the weaker slot at 3 with a
                    // change of -1, the excess is 5 - 3 - (-1)... more precisely 5 - (3 + -1) = 3,
                    // so auxBytes[i] becomes -3 and the level ends at 2.
                    byte weaker = slotValues[first] + extBytes[first] < slotValues[second] + extBytes[second] ? first : second;
                    byte excess = (byte) (charLevel[i] - slotValues[weaker] - extBytes[weaker]);
                    if (auxBytes != null) {
                        // A level change already queued counts toward the excess, so a gain that
                        // would pass the cap is cut back too.
                        excess += auxBytes[i];
                    }
                    // Levels at zero are never reduced. changedIndex ends up as the last level
                    // that was cut; its dialog is shown when the reward screen closes.
                    if (excess > 0 && charLevel[i] > 0) {
                        if (auxBytes == null) {
                            auxBytes = new byte[9];
                        }
                        auxBytes[i] -= excess;
                        changedIndex = i;
                    }
                }
            }
        }
    }

    private void drawStatRow(int x, int y, SpriteNode sprite, int seq, String label, int changeValue, boolean positive, int currentVal, int delta) {
        sprite.setSequence(seq);
        sprite.setPosition(x, y + 1);
        sprite.drawClipped(graphics);
        // The icon is positioned at its centre, so text starts half an icon width plus 2 pixels to
        // its right.
        x += 2 + (sprite.frames.getFrameWidth() >> 1);

        String labelStr = label + ": ";
        int labelW = textRenderer.measureText(labelStr);

        textRenderer.drawText(graphics, labelStr, x, y, 0, 2);
        x += labelW;

        String valStr = "" + currentVal;
        int valW;

        // With no change, the flag picks the font for the current value. With a change, the value
        // uses the plain font, and the delta is drawn in bold with "+" or in the minus font with
        // its own sign.
        if (changeValue == 0) {
            if (positive) {
                valW = boldFont2.measureText(valStr);

                // The bold and minus fonts are drawn one pixel lower than textRenderer, which
                // keeps them on the same line.
                boldFont2.drawText(graphics, valStr, x, y + 1, 0, 2);
            } else {
                valW = minusFont.measureText(valStr);

                minusFont.drawText(graphics, valStr, x, y + 1, 0, 2);
            }
        } else {
            valW = textRenderer.measureText(valStr);

            textRenderer.drawText(graphics, valStr, x, y, 0, 2);
        }

        x += 2 + valW;

        if (changeValue > 0) {
            boldFont2.drawText(graphics, "+" + delta, x, y + 1, 0, 2);
        } else if (changeValue < 0) {
            minusFont.drawText(graphics, "" + delta, x, y + 1, 0, 2);
        }
    }

    private void handleResult(int action, int index) {
        if (action == 0) {
            dispatchState(index - 1, 0);
            // The dialog closes only on key 0x4000. The screen underneath keeps updating and is
            // painted first.
            if (index == currentIndex && (keyState2 & 0x4000) != 0) {
                popState2();
            }
            return;
        }
        if (action == 1) {
            dispatchState(index - 1, 1);
            drawBorderBox(dialogX, dialogY, dialogWidth, dialogHeight);
            textRenderer.drawWrapped(graphics, dialogText, dialogX + (dialogWidth >> 1), dialogY + (dialogHeight >> 1), dialogWidth - 6, dialogHeight, 0, 3);
            drawHudIcons(0, -1, 0);
            return;
        }
        if (action == 2) {
            pauseGame();
            resetKeys();
            return;
        }
        if (action == 3) {
            resumeGame();
            // The text is dropped on exit, so a later dialog must set dialogText again before it
            // is shown.
            dialogText = null;
            return;
        }
        if (action == 4) {
            pauseGame();
        }
    }
}
