import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static boolean paused2 = false;

    public static boolean loaded = false;

    public static int frameRate = 30;
    public static int tickCount2;

    public static int[] keyCodes;

    public static byte[][] tileData;

    public static byte[][][] mapLayers = new byte[25][][];

    public static int[] cachedCounts = new int[25];

    /**
     * The millisecond clock is truncated to int and wraps, so only differences between similarly
     * truncated values are meaningful.
     */
    public static int startTime = (int) System.currentTimeMillis();

    public static int frameDelay = 50;
    public static int frameStep = 1;

    public static int selectedIndex = -1;
    public static int currentPlayerIndex = -1;

    public static int keyState;
    public static int keyState2;

    public static int keyReleased2;

    public static int keyReleased;

    public static int mode2;

    public static int bestScore;

    private static boolean forceRedraw = false;

    public Graphics graphics;

    public static int menuStack[] = new int[8];
    public static int currentIndex = 0;

    public String title;
    public String hintText;
    public boolean finished = false;

    public static short buttonIds[] =
    {
        10, 8, 6, 11, 9, 7
    };

    public static String itemNames2[] = new String[9];

    public static String dayNames[];

    private static byte assignments[];

    private static String menuLabels[];

    public static byte[][] frameData2;

    public static String[] unitNames;

    public static byte[] byteTableD;

    public static String[] itemNames4;

    private static boolean needsRedraw2;

    private static SpriteNode bannerSprite3;

    public static SpriteNode bannerSprite2;

    public static SpriteNode buttonSprite;

    private static SpriteNode arrowSprite2;

    public static int animState2;

    public static int animTimer2;

    public static int cellHeight;

    public static int cursorY2;

    public static int animTick3;

    private static SpriteNode closeButton;

    private static SpriteNode slotSprites2[];

    private static int stage;

    public static byte levels[];

    public static short animTimes[];
    public static short baseCosts[];

    public static byte bonusTable[][];

    public static short levelTable[][];

    public int bufferOffset;

    private static short cursorFrame;

    public static boolean dirty2;

    public static final int labelXs[] =
    {
        86, 86, 86, 12
    };

    public static final int labelYs[] =
    {
        78, 78, 78, 152
    };

    public static int difficulty3;

    public static String infoText;

    public static SpriteNode optionsSprite;

    public static int counter;

    public static int enemyCount;

    public static boolean exitRequested4;

    public static int highScore;

    public static int animFrame;

    private static byte choiceValues[];

    public static boolean actionDone;

    public static int kills;

    private static SpriteNode layers[];

    public static SpriteNode dialogLayer;

    public boolean exitRequested3 = false;

    public static int pendingChoice;

    public static int bannerY;

    public static byte[][] regionData;

    public static int actionTable[][];
    public static byte actionIndex;
    public static byte actionStep;

    public static int dawnTime;

    public static boolean scrollUp;
    public static boolean scrollDown;

    public static int cursorPositions[];

    private static SpriteNode smallFont;
    private static SpriteNode textRenderer;
    private static SpriteNode titleFont;

    public static int accessMask;

    public static int choice;

    public static int sectionGroups[][];

    public static byte currentAction;

    public static boolean[] selectedItems;

    /**
     * Event 0 handles input and stages only for the top entry, event 1 draws, event 2 resets the
     * cursor and stage, and event 3 releases the sprites. Stage 0 navigates, and stage 1 waits for
     * the chosen slot's animation.
     */
    private void handleScreen(int event, int index)
    {
        int slot;

        if (event != 0)
        {
            if (event != 1)
            {
                if (event != 2)
                {

                    if (event == 3)
                    {

                        if (closeButton != null)
                        {
                            closeButton.release();
                            closeButton = null;
                        }

                        // slotSprites2 itself must be allocated here. Each slot is nulled after
                        // release so a repeated event 3 releases nothing twice.
                        for (slot = 0; slot < slotSprites2.length; ++slot)
                        {
                            if (slotSprites2[slot] != null)
                            {
                                slotSprites2[slot].release();
                                slotSprites2[slot] = null;
                            }
                        }

                        // Event 1 reads choiceValues, so it cannot draw again until runLoadStep
                        // stage 2 rebuilds the array.
                        choiceValues = null;
                    }

                }
                else
                {

                    needsRedraw2 = true;
                    cursorPositions[index] = 0;
                    stage = 0;

                    for (slot = 0; slot < slotSprites2.length; ++slot)
                    {
                        // Unlike event 3, there is no null check, so every slot must already be
                        // built by load steps 1-4.
                        slotSprites2[slot].setSequence(3);
                    }

                }
                return;
            }
            else
            {

                // The unit is a value from choiceValues (1, 4, 2 or 3 as set in runLoadStep), not
                // an index. It picks two assignment entries and a one-based frameData2 row, so
                // unit 4 reads assignments[8], assignments[9] and frameData2[3]. A value of 0
                // would index frameData2[-1].
                byte unit = choiceValues[cursorPositions[index]];

                if (needsRedraw2 || scrollUp || scrollDown)
                {
                    // clipRect intersects with the clip just set, so the result is exactly the
                    // full 176x208 screen whatever clip an earlier draw left behind.
                    this.graphics.setClip(0, 0, 176, 208);
                    this.graphics.clipRect(0, 0, 176, 208);
                    this.graphics.setColor(0x00FFFFFF);
                    this.graphics.fillRect(0, 0, 176, 208);

                    drawBackdrop(0, 0);

                    titleFont.drawWrapped(this.graphics, getCachedString(0, 55), 174, 31, 104, 31, 12, 40);

                    // page background color
                    this.graphics.setColor(0x000854AD);
                    this.graphics.fillRect(0, 49, 105, 145);

                    int yPos = 66;

                    // Four banners 36px apart at y 66, 102, 138 and 174. Labels follow at 60 +
                    // 35n, and values at 70 + 35n.
                    for (int row = 0; row < 4; ++row)
                    {
                        bannerSprite3.setSequence(row);
                        bannerSprite3.setPosition(16, yPos);
                        bannerSprite3.draw(this.graphics);
                        yPos += 36;
                    }

                    yPos = 60;

                    for (int row = 0; row < 4; ++row)
                    {
                        textRenderer.drawText(this.graphics, menuLabels[row], 31, yPos, 0, 0);

                        // The arrow marks each row named by either of the unit's two assignment
                        // entries.
                        if (assignments[(unit << 1) + 0] == row || assignments[(unit << 1) + 1] == row)
                        {
                            int labelWidth = textRenderer.measureText(menuLabels[row]);
                            arrowSprite2.setSequence(4);
                            arrowSprite2.setFlag(1, false);
                            arrowSprite2.setPosition(31 + labelWidth + 6, yPos + 2);
                            arrowSprite2.draw(this.graphics);
                        }

                        yPos += 35;
                    }

                    yPos = 70;

                    for (int row = 0; row < 4; ++row)
                    {
                        textRenderer.drawText(this.graphics, "" + frameData2[unit - 1][row], 36, yPos, 0, 0);
                        yPos += 35;
                    }

                    this.graphics.setColor(0x001F83FF);
                    this.graphics.fillRect(0, 34, 176, 13);
                    textRenderer.drawText(this.graphics, itemNames2[unit], 88, 40, 0, 3);
                    arrowSprite2.setSequence(5);
                    arrowSprite2.setFlag(1, false);
                    arrowSprite2.setPosition(20, 37);
                    arrowSprite2.draw(this.graphics);
                    arrowSprite2.setFlag(1, true);
                    arrowSprite2.setPosition(156, 37);
                    arrowSprite2.draw(this.graphics);
                    closeButton.setPosition(106, 49);
                    closeButton.draw(this.graphics);

                    SpriteNode portrait;
                    (portrait = layers[unit]).setPosition(106, 129);
                    portrait.draw(this.graphics);
                    drawHudIcons(0, 2, 0);
                    arrowSprite2.setSequence(4);
                    arrowSprite2.setFlag(1, false);
                    arrowSprite2.setPosition(46, 197);
                    arrowSprite2.draw(this.graphics);
                    textRenderer.drawText(this.graphics, getCachedString(0, 54), 60, 198, 0, 0);
                    needsRedraw2 = false;
                }

                // In stage 1 the HUD is repainted on every draw, not only on full redraws.
                if (stage == 1)
                {
                    drawHudIcons(-1, -1, 0);
                }

                // Only the 70x63 portrait box is cleared and redrawn on each draw call. The clip
                // keeps the animating slot sprite from touching the rest of the screen between
                // full redraws.
                this.graphics.setClip(0, 0, 176, 208);
                this.graphics.clipRect(106, 131, 70, 63);
                this.graphics.setColor(0x001F83FF);
                this.graphics.fillRect(106, 131, 70, 63);
                slotSprites2[cursorPositions[index]].setPosition(142, 188);
                slotSprites2[cursorPositions[index]].draw(this.graphics);
                return;
            }
        }
        else
        {

            if (index == currentIndex)
            {

                // The sprite advances before the stage logic runs, so isLastFrame in stage 1 sees
                // the frame just reached.
                slotSprites2[cursorPositions[index]].update();

                switch (stage)
                {

                    case 0:

                        int selected;
                        // -1 backs out of the menu, a value >= 0 is the chosen index, and any
                        // other negative result means no decision yet.
                        if ((selected = handleMenuNavigation(choiceValues.length, index, 524304, 1048640, -1)) == -1)
                        {
                            unwindMenus();
                        }
                        else if (selected >= 0)
                        {
                            choice = choiceValues[selected];
                            stage = 1;
                            // Stage 1 waits for the last frame of this sequence before acting on
                            // the choice.
                            slotSprites2[cursorPositions[index]].setSequence(27);
                            slotSprites2[cursorPositions[index]].setFlag(1, true);
                        }

                        break;

                    case 1:

                        if (slotSprites2[cursorPositions[index]].isLastFrame())
                        {
                            actionDone = false;
                            pendingChoice = -1;
                            finished = true;
                            StringBuffer buffer = (new StringBuffer()).append(getCachedString(0, 103));
                            int group;
                            int id;
                            // Any choice other than 1 uses string 104.
                            if (choice == 1)
                            {
                                group = 0;
                                id = 105;
                            }
                            else
                            {
                                group = 0;
                                id = 104;
                            }

                            // Title and hint share one string built as string 103, then 105 or
                            // 104, then 106.
                            this.title = this.hintText = buffer.append(getCachedString(group, id)).append(getCachedString(0, 106)).toString();
                            resetStack(41);
                        }

                        break;

                    default:
                    {

                        return;
                    }
                }
            }
        }
    }

    private void runLoadStep(int stage)
    {

        int slot;

        if (stage != 0)
        {

            if (stage == 1)
            {
                drawProgress(highScore, 10);
            }
            else if (stage == 2)
            {
                highScore = 0;
                // This order sets the menu order and the slot index of each value. The values are
                // also used as indices in handleScreen, with frameData2 read one-based, so each
                // must be at least 1.
                choiceValues = new byte[]
                {
                    1, 4, 2, 3
                };
                // This array has one slot per choice. Steps 1-4 fill it, and handleScreen event 2
                // dereferences every slot without a null check.
                slotSprites2 = new SpriteNode[choiceValues.length];
                copyCellMatrix();
                loadTitleText();
            }
            else if (stage == 3)
            {
                clearTitleText();
                resetKeys();
            }

            return;
        }

        // highScore acts as the step counter, so each call does one step. Step 0 stops sound,
        // steps 1-4 build slot sprites 0..3, steps 5-8 create sprites for the same values, step 9
        // loads the close button, and step 10 resets the stack to 39. Calls past 10 only collect
        // garbage and count up.
        if (highScore == 0)
        {
            stopAll();
        }
        else if (highScore >= 1 && highScore <= 4)
        {
            slot = highScore - 1;
            slotSprites2[slot] = buildSprite(choiceValues[slot], true, true);
        }
        else if (highScore >= 5 && highScore <= 8)
        {
            if (highScore == 5)
            {
                // selectSound at step 5 and closeResource at step 8 enclose the four createSprite
                // calls. Steps 5-8 must therefore run in this order, without gaps.
                selectSound(8, true);
            }

            slot = highScore - 5;
            createSprite(choiceValues[slot], false);

            if (highScore == 8)
            {
                closeResource();
            }
        }
        else if (highScore == 9)
        {
            selectSound(10, false);
            closeButton = new SpriteNode(9, false);
            closeResource();
        }
        else if (highScore == 10)
        {
            resetStack(39);
        }

        // Collecting garbage after every step keeps the heap low while large resources load one at
        // a time.
        System.gc();
        ++highScore;
    }

    private static void initUnitLevels()
    {
        levels = new byte[23];
    }

    /**
     * Layout: one leading byte is skipped, then 23 records of 12 bytes each (2 + 2 + 4 + 2 + 2),
     * so the page must hold at least 277 bytes. Unsigned 16-bit values above 32767 turn negative
     * when cast to short.
     */
    private static void loadUnitStats()
    {
        levels = new byte[23];

        byte[] data = getPageData(0);
        int offset = 0;

        offset++;
        animTimes = new short[23];
        baseCosts = new short[23];
        bonusTable = new byte[23][4];
        levelTable = new short[23][2];

        for (int i2 = 0; i2 < 23; i2++)
        {
            animTimes[i2] = (short) readUShort(data, offset);
            offset += 2;
            baseCosts[i2] = (short) readUShort(data, offset);
            offset += 2;

            for (int i3 = 0; i3 < 4; i3++)
            {
                bonusTable[i2][i3] = (byte) readUByte(data, offset++);
            }

            levelTable[i2][0] = (short) readUShort(data, offset);
            offset += 2;
            levelTable[i2][1] = (short) readUShort(data, offset);
            offset += 2;
        }

        // Slot 0 of tileData is cleared once the page has been parsed into the tables above.
        tileData[0] = null;
    }

    private void handleScrollList(int event, int index)
    {
        if (event == 0)
        {

            // The entry below is dispatched first, even when this entry is not on top.
            dispatchState(index - 1, 0);

            if (index != currentIndex)
            {
                return;
            }

            // The masks are checked in order and the first match wins. At either bound the method
            // returns before setting needsRedraw2, so nothing is repainted.
            if ((keyState2 & 262148) != 0)
            {

                if (this.bufferOffset <= 0)
                {
                    return;
                }

                --this.bufferOffset;

            }
            else if ((keyState2 & 2097408) != 0)
            {

                // This limit must match the down-arrow test in the draw branch, since pages run
                // from 0 to 8.
                if (this.bufferOffset >= 8)
                {
                    return;
                }

                ++this.bufferOffset;

            }
            else if ((keyState2 & 16384) != 0)
            {

                // exitRequested3 is set before popping so the flag is already in place during the
                // pop.
                this.exitRequested3 = true;
                popState2();
                return;
            }
            else
            {
                return;
            }

            needsRedraw2 = true;

        }
        else
        {

            if (event == 1)
            {

                if (needsRedraw2)
                {
                    this.graphics.setClip(0, 0, 176, 208);
                    this.graphics.clipRect(0, 0, 176, 208);
                    drawScreenHeader(getCachedString(0, 27), true);
                    String text = getCachedString(3, 0 + this.bufferOffset);
                    if (this.bufferOffset == 0)
                    {
                        String[] args;
                        (args = new String[1])[0] = ((MIDlet) GloftOC.midlet).getAppProperty("MIDlet-Version");
                        text = formatTemplate(text, args);
                    }

                    textRenderer.drawWrapped(this.graphics, text, 106, 114, 134, 0, 0, 3);
                    if (this.bufferOffset > 0)
                    {
                        arrowSprite2.setSequence(5);
                        arrowSprite2.setPosition(106, 39);
                        // arrowSprite2 is shared across screens, so each flag is set only for this
                        // draw and cleared right after.
                        arrowSprite2.setFlag(4, true);
                        arrowSprite2.draw(this.graphics);
                        arrowSprite2.setFlag(4, false);
                    }

                    if (this.bufferOffset < 8)
                    {
                        arrowSprite2.setSequence(5);
                        arrowSprite2.setPosition(106, 192);
                        arrowSprite2.setFlag(7, true);
                        arrowSprite2.draw(this.graphics);
                        arrowSprite2.setFlag(7, false);
                    }

                    needsRedraw2 = false;
                }

                // HUD icons are repainted on every draw even when the page is unchanged.
                this.graphics.setClip(0, 0, 176, 208);
                this.graphics.clipRect(0, 0, 176, 208);
                drawHudIcons(0, -1, 0);

            }
            else if (event == 2)
            {

                // Entering always starts on page 0 with a full redraw.
                this.bufferOffset = 0;
                needsRedraw2 = true;
            }
        }
    }

    private void handleItemList2(int event, int index)
    {
        if (event == 0)
        {

            if (index != currentIndex)
            {
                return;
            }

            if ((keyState2 & 262148) != 0)
            {

                if (this.bufferOffset <= 0)
                {
                    return;
                }

                --this.bufferOffset;

            }
            else if ((keyState2 & 2097408) != 0)
            {

                // Pages run from 0 to 3, and the down-arrow test at draw time uses the same limit.
                if (this.bufferOffset >= 3)
                {
                    return;
                }

                ++this.bufferOffset;

            }
            else if ((keyState2 & 16384) != 0)
            {

                // currentIndex must be at least 1 here. The exit flag is set only when the entry
                // below is 1 and cursorY2 is 0.
                if (menuStack[currentIndex - 1] == 1 && cursorY2 == 0)
                {
                    this.exitRequested3 = true;
                }

                popState2();
                return;
            }
            else
            {
                return;
            }

            needsRedraw2 = true;

        }
        else
        {

            if (event == 1)
            {

                boolean showDownArrow;

                if (needsRedraw2)
                {

                    if (menuStack[currentIndex - 1] != 27)
                    {

                        this.graphics.setClip(0, 0, 176, 208);
                        this.graphics.clipRect(0, 0, 176, 208);
                        drawScreenHeader(getCachedString(0, 28), true);
                        String text = getCachedString(4, 0 + this.bufferOffset);
                        textRenderer.drawWrapped(this.graphics, text, 41, 114, 130, 0, 0, 2);
                        if (this.bufferOffset > 0)
                        {
                            arrowSprite2.setSequence(5);
                            arrowSprite2.setPosition(106, 37);
                            arrowSprite2.setFlag(4, true);
                            arrowSprite2.draw(this.graphics);
                            arrowSprite2.setFlag(4, false);
                        }

                        if (this.bufferOffset < 3)
                        {
                            showDownArrow = true;
                        }
                        else
                        {
                            showDownArrow = false;
                        }
                    }
                    else
                    {
                        this.graphics.setClip(0, 0, 176, 208);
                        this.graphics.clipRect(0, 0, 176, 208);
                        drawScreenHeader(getCachedString(0, 28), true);
                        String text = getCachedString(4, 0 + this.bufferOffset);
                        textRenderer.drawWrapped(this.graphics, text, 41, 114, 130, 0, 0, 2);
                        if (this.bufferOffset > 0)
                        {
                            arrowSprite2.setSequence(5);
                            arrowSprite2.setPosition(106, 37);
                            arrowSprite2.setFlag(4, true);
                            arrowSprite2.draw(this.graphics);
                            arrowSprite2.setFlag(4, false);
                        }

                        if (this.bufferOffset < 3)
                        {
                            showDownArrow = true;
                        }
                        else
                        {
                            showDownArrow = false;
                        }
                    }

                    if (showDownArrow)
                    {
                        arrowSprite2.setSequence(5);
                        arrowSprite2.setPosition(106, 194);
                        arrowSprite2.setFlag(7, true);
                        arrowSprite2.draw(this.graphics);
                        arrowSprite2.setFlag(7, false);
                    }

                    needsRedraw2 = false;
                }

                this.graphics.setClip(0, 0, 176, 208);
                this.graphics.clipRect(0, 0, 176, 208);
                drawHudIcons(0, -1, 0);

            }
            else if (event == 2)
            {

                this.bufferOffset = 0;
                needsRedraw2 = true;
            }
        }
    }

    private void handleCityInfo(int phase, int drawPhase)
    {

        if (phase == 0)
        {

            dispatchState(drawPhase - 1, 0);

            if (drawPhase == currentIndex && ((keyState2 & 16384) != 0
                                              || (keyState2 & 4194336) != 0))
            {

                popState2();
                return;
            }
            else
            {
                return;
            }

        }
        else if (phase == 1)
        {

            drawScreenHeader(getCachedString(0, 21), false);

            // With the detail block, top grows 34 -> 63 -> 164 and then 163, leaving a 31px fill
            // below it. Without the block, the fill runs from 34 with height 160.
            int top = 34;

            if (cursorFrame != -1)
            {
                // day and time
                this.graphics.setColor(0x00F1601A);
                this.graphics.fillRect(36, 34, 140, 28);

                String dateText =
                new
                StringBuffer()
                .append(dayNames[dawnTime % 10080 / 1440])
                .append(" ").append(formatClock(dawnTime))
                .toString();

                textRenderer.drawText(this.graphics, dateText, 41, 39, 0, 0);
                textRenderer.drawText(this.graphics, getMessage(regionData[actionIndex][1]), 41, 51, 0, 0);
                top += 29;

                this.graphics.setColor(545965);
                this.graphics.fillRect(36, 63, 140, 100);

                String actionText = getCachedString(7, actionTable[actionIndex][0]);
                textRenderer.drawWrapped(this.graphics, actionText, 41, 68, 130, 0, 0, 0);
                top += 101;
            }

            if (cursorFrame != -1)
            {
                --top;
            }

            int height = 194 - top;
            this.graphics.setColor(545965);
            this.graphics.fillRect(36, top, 140, height);

            if (cursorFrame == -1)
            {
                textRenderer.drawWrapped(this.graphics, getCachedString(0, 37), 41, 39, 130, 0, 0, 0);
            }

            drawHudIcons(0, -1, 0);
            return;

        }
        else if (phase == 2)
        {
            // The detail view is shown only while actionStep is 2..5. Otherwise cursorFrame is -1
            // and only string 37 is drawn.
            cursorFrame = (short)(actionStep >= 2 && actionStep < 6 ? 0 : -1);
            pauseGame();
            resetKeys();
            return;
        }
        else
        {
            if (phase == 3)
            {
                cursorFrame = -1;
                resumeGame();
            }
            else if (phase == 4)
            {
                pauseGame();
            }

            return;
        }
    }

    private void handleGroupList(int phase, int drawPhase)
    {

        if (phase == 0)
        {

            dispatchState(drawPhase - 1, 0);

            if (drawPhase == currentIndex && ((keyState2 & 16384) != 0
                                              || (keyState2 & 4194336) != 0))
            {

                // Entry 70 is pushed only while the current group still has entries. Emptying the
                // group afterwards makes the next close pop instead of pushing again.
                if (isAllDone() && sectionGroups[currentAction].length > 0)
                {
                    pushState(70);
                    sectionGroups[currentAction] = new int[0];
                }
                else
                {
                    popState2();
                }
            }

        }
        else if (phase == 1)
        {

            if (needsRedraw2 || forceRedraw)
            {
                drawScreenHeader(getCachedString(0, 22), true);

                int yPos = 39;
                byte group = currentAction;
                int count = sectionGroups[group].length;

                for (int row = 0; row < count; ++row)
                {
                    String text = getCachedString(7, sectionGroups[group][row]);
                    // the 65536 flag returns the wrapped line count
                    int height = 12 * (textRenderer.drawWrapped(this.graphics, text, 41, yPos, 130, 0, 12, 65536) - 1) + 12 + textRenderer.font.cursorY;
                    // The highlight starts 6px above the text. With yPos 39 and height 41, y is 33
                    // and the next row starts at 33 + 41 + 14 = 88.
                    int y = yPos - 6;

                    // highlighted row
                    if (row < selectedItems.length && selectedItems[row])
                    {
                        this.graphics.setColor(0x00FFFFFF);
                        this.graphics.fillRect(0, y, 33, height);

                        this.graphics.setColor(0x00F1601A);
                        this.graphics.fillRect(36, y, 140, height);

                        arrowSprite2.setSequence(1);
                        arrowSprite2.setPosition(9, y + (height >> 1));
                        arrowSprite2.draw(this.graphics);
                    }

                    textRenderer.drawWrapped(this.graphics, text, 41, yPos, 130, 0, 12, 0);
                    yPos = y + height + 14;
                }

                if (count == 0)
                {
                    textRenderer.drawText(this.graphics, getCachedString(0, 89), 41, 39, 0, 0);
                }

                // The top entry is 70 only after the push above, and that case shows a different
                // HUD icon set.
                if (menuStack[currentIndex] == 70)
                {
                    drawHudIcons(-1, 2, 0);
                }
                else
                {
                    drawHudIcons(0, -1, 0);
                }

            }

        }
        else if (phase == 2)
        {
            pauseGame();

            // While dirty2 is set, entering restarts sound 9. Phase 3 clears the flag.
            if (dirty2)
            {
                stopAll();
                playWithDispatch(9, true);
            }

            needsRedraw2 = true;
            resetKeys();
            return;

        }
        else
        {
            if (phase == 3)
            {
                resumeGame();
                dirty2 = false;
            }
            else if (phase == 4)
            {
                needsRedraw2 = true;
                pauseGame();
            }

            return;
        }
    }

    private void handleOwnedList(int phase, int drawPhase)
    {

        if (phase == 0)
        {

            dispatchState(drawPhase - 1, 0);

            if (drawPhase == currentIndex && (keyState2 & 16384) != 0)
            {

                popState2();
                return;
            }
            else
            {
                return;
            }

        }
        else if (phase == 1)
        {

            drawScreenHeader(getCachedString(0, 24), true);

            int shown = 0;
            int yPos = 43;

            for (int unit = 0; unit < 4; ++unit)
            {
                // Only the low four bits of accessMask count, one row per set bit at 40px steps. A
                // mask of 0b0101 places units 0 and 2 at y 43 and 83.
                if ((accessMask & 1 << unit) != 0)
                {

                    drawIconButton(unit, 5, yPos);
                    textRenderer.drawText(this.graphics, unitNames[unit], 42, yPos, 0, 0);
                    String label = (new StringBuffer())
                    .append(menuLabels[byteTableD[unit]])
                    .append(" ")
                    .append(getCachedString(0, 32))
                    .toString();
                    textRenderer.drawText(this.graphics, label, 42, yPos + 11, 0, 0);

                    yPos += 40;
                    ++shown;
                }
            }

            if (shown == 0)
            {
                textRenderer.drawWrapped(this.graphics, getCachedString(0, 69), 42, 40, 128, 0, 0, 0);
            }

            drawHudIcons(0, -1, 0);

        }
        else if (phase == 2)
        {
            // The sound selection and closeResource enclose the dialog sprite load, in the same
            // pattern as loading step 9.
            selectSound(10, false);
            dialogLayer = new SpriteNode(7);
            closeResource();
            return;
        }
        else if (phase == 3)
        {
            if (dialogLayer != null)
            {
                dialogLayer.release();
                dialogLayer = null;
            }

            return;
        }
    }

    private void handleScrollPanel(int phase, int drawPhase)
    {

        if (phase == 0)
        {

            dispatchState(drawPhase - 1, 0);

            if (drawPhase == currentIndex)
            {
                // exitRequested4 is cleared in phase 2, so until it is set again, each update
                // pushes entry 69 instead of handling keys.
                if (!exitRequested4)
                {
                    pushState(69);
                    return;
                }

                if (enemyCount > 0)
                {
                    // Scrolling reads keyState while closing reads keyState2. Each press moves
                    // 96px, clamped to 0..enemyCount.
                    if ((keyState & 262148) != 0)
                    {
                        counter -= 96;
                        if (counter < 0)
                        {
                            counter = 0;
                        }

                        needsRedraw2 = true;
                    }
                    else if ((keyState & 2097408) != 0)
                    {
                        counter += 96;
                        if (counter > enemyCount)
                        {
                            counter = enemyCount;
                        }

                        needsRedraw2 = true;
                    }
                }

                if ((keyState2 & 16384) != 0 || (keyState2 & 4194336) != 0)
                {
                    popState2();
                    return;
                }
            }

        }
        else if (phase == 1)
        {
            // This draws only when the entry is on top and a redraw is pending.
            if (drawPhase != currentIndex || !needsRedraw2)
            {
                return;
            }

            this.graphics.setClip(0, 0, 176, 208);
            this.graphics.clipRect(0, 0, 176, 208);
            this.graphics.setColor(0x00FFFFFF);
            this.graphics.fillRect(0, 0, 176, 208);

            this.graphics.setColor(0x000854AD);
            this.graphics.fillRect(0, 0, 176, 18);

            optionsSprite.setSequence(0);
            optionsSprite.setPosition(1, 6);
            optionsSprite.draw(this.graphics);

            textRenderer.drawText(this.graphics, getCachedString(0, 107), 88, 5, 0, 1);
            String clockText = formatClock(bannerY);
            textRenderer.drawText(this.graphics, clockText, 175, 5, 0, 8);

            drawHudIcons(0, -1, 545965);

            // draw background inner area
            this.graphics.setColor(0x008DBCFC);
            this.graphics.fillRect(8, 29, 160, 153);

            // draw frame
            this.graphics.setColor(0x000854AD);
            this.graphics.fillRect(7, 29, 1, 153); // left edge
            this.graphics.fillRect(168, 29, 1, 153); // right edge
            this.graphics.fillRect(7, 28, 162, 1); // top edge
            this.graphics.fillRect(7, 182, 162, 1); // bottom edge

            if (enemyCount > 0)
            {
                if (counter > 0)
                {
                    // draw up arrow
                    optionsSprite.setSequence(3);
                    optionsSprite.setPosition(84, 19);
                    optionsSprite.draw(this.graphics);
                }
                else
                {
                    this.graphics.setColor(0x00FFFFFF);
                    this.graphics.fillRect(84, 19, 12, 8);
                }

                if (counter < enemyCount)
                {
                    // draw down arrow
                    optionsSprite.setSequence(4);
                    optionsSprite.setPosition(84, 184);
                    optionsSprite.draw(this.graphics);
                }
                else
                {
                    this.graphics.setColor(0x00FFFFFF);
                    this.graphics.fillRect(84, 184, 12, 8);
                }
            }

            // set clipping for content area
            this.graphics.setClip(0, 0, 176, 208);
            // Every content y below subtracts counter. The clip cuts scrolled content at the inner
            // frame.
            this.graphics.clipRect(8, 29, 160, 153);

            this.graphics.setColor(0x006B96DA);
            this.graphics.fillRect(12, 37 - counter, 70, 82);

            SpriteNode main;
            if ((main = layers[difficulty3]) != null)
            {
                main.setFlag(1, false);
                main.setPosition(12, 119 - counter);
                main.draw(this.graphics);
            }

            smallFont.drawText(this.graphics, getCachedString(0, 109), 86, 53 - counter, 0, 32);
            optionsSprite.setSequence(1);
            optionsSprite.setPosition(86, 65 - counter);
            optionsSprite.draw(this.graphics);
            smallFont.drawText(this.graphics, getCachedString(0, 110), 106, 65 - counter, 0, 32);

            // spacer
            this.graphics.setColor(0x00000000);
            this.graphics.fillRect(86, 79 - counter, 68, 1);

            optionsSprite.setSequence(2);
            optionsSprite.setPosition(86, 77 - counter);
            optionsSprite.draw(this.graphics);
            smallFont.drawText(this.graphics, (new StringBuffer()).append(getCachedString(0, 111)).append(" ").append(itemNames2[difficulty3]).toString(), 96, 77 - counter, 0, 32);

            smallFont.layoutText(this.graphics, infoText, labelXs, 86 - counter, labelYs, 0, 12, 0);

            // reset clip
            this.graphics.setClip(0, 0, 176, 208);
            this.graphics.clipRect(0, 0, 176, 208);
            needsRedraw2 = false;

        }
        else if (phase == 2)
        {
            counter = 0;
            // measure the wrapped text without drawing it
            int lines = smallFont.layoutText(null, infoText, labelXs, 86, labelYs, 0, 12, 65536);
            // Example: 10 lines with cursorY 8 give 9 * 12 + 8 - 1 = 115px of text, so enemyCount
            // = 115 - 96 + 6 = 25. Text that fits gives enemyCount <= 0, which disables scrolling
            // and the arrows.
            int height = (lines - 1) * 12 + smallFont.font.cursorY - 1;
            enemyCount = height - 96 + 6;

            exitRequested4 = false;
            needsRedraw2 = true;
            pauseGame();
            resetKeys();
            return;

        }
        else
        {
            if (phase == 3)
            {
                // infoText is dropped here and must be set again before the next phase 2 measures
                // it.
                infoText = null;
                releaseLayers(false);
                resumeGame();
            }
            else if (phase == 4)
            {
                needsRedraw2 = true;
                pauseGame();
            }
        }
    }
}
