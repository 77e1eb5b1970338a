import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean loaded = false;
    public static int tickCount2;
    public static byte[][] tileData;
    public static byte[][][] mapLayers = new byte[25][][];
    /**
     * The cast keeps only the low 32 bits of the clock; differences taken as int stay correct
     * across a wrap.
     */
    public static int startTime = (int) System.currentTimeMillis();
    public static int frameDelay = 50;
    public static int frameStep = 1;
    public static int mode2;
    public static int[] stateStack = new int[8];
    public static String[] labels;
    public static String[] unitNames;
    public static short[] shortTable;
    public static String[] itemNames5;
    private static String[] optionNames2;
    private static boolean needsRedraw2;
    public static SpriteNode bannerSprite2;
    public static int animState2;
    public static int cursorY2;
    public static int animTick3;
    private static SpriteNode closeButton;
    private static short counter;
    public static int cameraOffsetX = 0;
    public static int screenHeight = 208;
    public static boolean gameOver;
    public static int difficulty;
    public static int gameState;
    public static boolean confirmed;
    public static boolean active;
    public static boolean backRequested;
    public static boolean confirmed2 = false;
    public static int selectedSlot;
    public static int energy;
    public static int activeLayers;
    public static int attackPower;
    public static int nodeCount;
    public static int linkCount;
    public static boolean boxShown;
    public static boolean firstLine;
    public static boolean cheatsEnabled;
    public static SpriteNode dialogLayer;
    public static int bonusKind;
    public static int optionCount;
    public static boolean inShop;
    public boolean closeRequested = false;
    public static SpriteNode battleMenu;
    public static boolean battleOver;
    public static String titleText;
    private static SpriteNode textRenderer;
    /**
     * Balance as a short; setMoney receives int arithmetic on it.
     */
    private static short coins;
    /**
     * One bit per shop item; only bits 0 to 3 are used with the 4-item list.
     */
    public static int accessMask;
    public static int choice;
    public static int[] iconWidths;
    public static int[] iconHeights;
    private static int branchTarget;

    // Places the active popup layer according to the current alignment and target.
    private static void startTransition() {
        activePopup = layers[branchTarget];
        // The board shrinks to 146x98 and boxX and cellSize are set before the null check, so they
        // take effect even when layers[branchTarget] is empty; resetTransition restores them.
        boardWidth = 146;
        boardHeight = 98;
        // Left-aligned puts the popup at x 106 with flag 1 off, or at x 176 with it on for targets
        // 4 and 7; the other side mirrors this at x 70 (on) and x 0 (off). Target 0 or anything
        // above 8 leaves the position untouched.
        if(leftAligned) {
            boxX = 0;
            cellSize = 4;
            if(activePopup == null)
                return;
            if(branchTarget == 1) {
                activePopup.setPosition(106, 208);
                activePopup.setFlag(1, false);
            } else
            if(branchTarget == 4) {
                activePopup.setPosition(176, 208);
                activePopup.setFlag(1, true);
            } else
            if(branchTarget == 6) {
                activePopup.setPosition(106, 208);
                activePopup.setFlag(1, false);
            } else
            if(branchTarget == 3) {
                activePopup.setPosition(106, 208);
                activePopup.setFlag(1, false);
            } else
            if(branchTarget == 2) {
                activePopup.setPosition(106, 208);
                activePopup.setFlag(1, false);
            } else
            if(branchTarget == 8) {
                activePopup.setPosition(106, 208);
                activePopup.setFlag(1, false);
            } else
            if(branchTarget == 7) {
                activePopup.setPosition(176, 208);
                activePopup.setFlag(1, true);
            } else
            if(branchTarget == 5) {
                activePopup.setPosition(106, 208);
                activePopup.setFlag(1, false);
            }
        } else {
            boxX = 30;
            cellSize = 74;
            if(activePopup == null)
                return;
            if(branchTarget == 1) {
                activePopup.setPosition(70, 208);
                activePopup.setFlag(1, true);
            } else
            if(branchTarget == 4) {
                activePopup.setPosition(0, 208);
                activePopup.setFlag(1, false);
            } else
            if(branchTarget == 6 || branchTarget == 3 || branchTarget == 2 || branchTarget == 8) {
                activePopup.setPosition(70, 208);
                activePopup.setFlag(1, true);
            } else
            if(branchTarget == 7) {
                activePopup.setPosition(0, 208);
                activePopup.setFlag(1, false);
            } else
            if(branchTarget == 5) {
                activePopup.setPosition(70, 208);
                activePopup.setFlag(1, true);
            }
        }
    }

    /**
     * Restores the full 176x168 board and drops the popup reference without releasing it, so the
     * SpriteNode stays owned by layers.
     */
    private static void resetTransition() {
        boxX = 0;
        boardWidth = 176;
        cellSize = 4;
        boardHeight = 168;
        activePopup = null;
    }

    /**
     * With keepActive false the layer at index choice survives; with true every non-null layer is
     * released and cleared.
     */
    private static void releaseLayers(boolean keepActive) {
        for(int i = 0; i < layers.length; i++) {
            if(layers[i] != null && (keepActive || i != choice) && layers[i] != null) {
                layers[i].release();
                layers[i] = null;
            }
        }

    }

    /**
     * Event 0 ticks, 1 paints, 2 restarts the step sequence, 3 clears keys and 4 pauses. Ticks and
     * paints go to the state below (id - 1) first, and only the topmost state advances gameState.
     */
    private void handleMenuEvent(int event, int id) {
        if(event == 0) {
            dispatchState(id - 1, 0);
            if(id == currentIndex)
                switch(gameState) {
                case 0: // '\0'
                    // Queues mode 2 only for actors 1 to 8 that have flag 2 and are not already
                    // pending, so repeated entries never queue the same actor twice.
                    if(cheatsEnabled) {
                        for(int i = 0; i < 9; i++)
                            if(hasActorFlag(i, 2) && i != 0 && !isQueued(i))
                                setUnitMode(i, 2);

                    }
                    System.gc();
                    gameState++;
                    break;

                case 1: // '\001'
                    // Takes entries from the end of bodyBytes, last queued first, and pushes state
                    // 11 for each. gameState stays at 1 until the queue is empty, so each return
                    // here handles the next entry.
                    if(nodeCount > 0) {
                        branchTarget = bodyBytes[nodeCount - 1];
                        nodeCount--;
                        pushState(11);
                    } else {
                        gameState++;
                    }
                    break;

                case 2: // '\002'
                    // gameState advances whether or not anything was pending; state 12 is pushed
                    // only when at least one entry was moved.
                    if(linkCount > 0) {
                        for(int i = 0; i < linkCount; i++)
                            addUniqueItem(bufferB[i]);

                        linkCount = 0;
                        confirmed = true;
                        pushState(12);
                    }
                    gameState++;
                    break;

                case 3: // '\003'
                    if(frameStep == 1)
                        allocatePlayer(16);
                    // The last step restores the board before popping, so whatever is below never
                    // sees the shrunken popup layout.
                    resetTransition();
                    boxShown = true;
                    firstLine = true;
                    popState2();
                    break;

                default:
                    break;
                }
        } else
        if(event == 1) {
            dispatchState(id - 1, 1);
            if(id == currentIndex)
                drawProgressBar();
        } else
        if(event == 2)
            gameState = 0;
        else
        if(event == 3)
            resetKeys();
        else
        if(event == 4)
            pauseGame();
    }

    /**
     * An index counts as pending if it is in either queue, bodyBytes up to nodeCount or bufferB up
     * to linkCount.
     */
    private static boolean isQueued(int index) {
        for(int i = 0; i < nodeCount; i++)
            if(bodyBytes[i] == index)
                return true;

        for(int i = 0; i < linkCount; i++)
            if(bufferB[i] == index)
                return true;

        return false;
    }

    private void handlePurchaseEvent(int event, int id) {
        if(event == 0) {
            dispatchState(id - 1, 0);
            if(id == currentIndex)
                if(!inShop)
                    pushState(54);
                else {
                    // busy2 is forced on only for the navigation call, and the previous value is
                    // restored so an outer setting survives.
                    boolean savedBusy = busy2;
                    busy2 = true;
                    int result = handleMenuNavigation(optionCount, id, 0x40004, 0x200100, -1);
                    busy2 = savedBusy;
                    if(result == -1) {
                        // Back from the item list leaves the state; back from the confirm prompt
                        // only returns to the list.
                        switch(bonusKind) {
                        default:
                            break;

                        case 0: // '\0'
                            popState2();
                            break;

                        case 1: // '\001'
                            setPurchaseMode(0);
                            break;
                        }
                        needsRedraw2 = true;
                        return;
                    }
                    if(result >= 0) {
                        switch(bonusKind) {
                        default:
                            break;

                        case 0: // '\0'
                            selectedItem2 = result;
                            // Bit i of accessMask marks item i as owned. An owned item or a price
                            // above coins only changes the footer and never reaches the confirm
                            // prompt.
                            if((accessMask & 1 << selectedItem2) != 0) {
                                footer = getCachedString(0, 39);
                                break;
                            }
                            if(coins < shortTable[selectedItem2]) {
                                footer = getCachedString(0, 41);
                                break;
                            }
                            playWithDispatch(2, false);
                            setPurchaseMode(1);
                            break;

                        case 1: // '\001'
                            playWithDispatch(2, false);
                            switch(result) {
                            default:
                                break;

                            case 0: // '\0'
                                // Confirming sets the ownership bit and then deducts the price;
                                // coins is a short, so the balance stays within its range only if
                                // prices do.
                                accessMask |= 1 << selectedItem2;
                                setMoney(coins + -shortTable[selectedItem2]);
                                setPurchaseMode(0);
                                footer = getCachedString(0, 42);
                                break;

                            case 1: // '\001'
                                setPurchaseMode(0);
                                break;
                            }
                            break;
                        }
                        needsRedraw2 = true;
                    }
                }
        } else
        if(event == 4) {
            needsRedraw2 = true;
            pauseGame();
        } else
        if(event == 1) {
            if(id == currentIndex) {
                // The static frame, footer and balance are repainted only when needsRedraw2 is
                // set; the option rows below are repainted every call so the cursor highlight
                // follows input.
                if(needsRedraw2) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 208);
                    closeButton.setPosition(0, 0);
                    closeButton.drawClipped(graphics);
                    layers[7].setPosition(0, 80);
                    layers[7].drawClipped(graphics);
                    graphics.setColor(0x854ad);
                    graphics.fillRect(0, 83, 176, 110);
                    graphics.setColor(0);
                    graphics.fillRect(70, 0, 105, 1);
                    graphics.fillRect(70, 65, 105, 1);
                    graphics.fillRect(70, 0, 1, 65);
                    graphics.fillRect(175, 0, 1, 66);
                    smallFont.drawWrapped(graphics, footer, 76, 6, 93, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.fillRect(70, 66, 106, 14);
                    String text = new StringBuffer().append(getCachedString(0, 43)).append(" $").append(coins).toString();
                    textRenderer.drawText(graphics, text, 167, 68, 0, 8);
                    drawHudIcons(0, 2, 0);
                    needsRedraw2 = false;
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                // Row i starts at 87 + 26 * i with 22 pixels of fill; with 4 options the last row
                // covers 165 to 186.
                int rowY = 87;
                for(int i = 0; i < optionCount; i++) {
                    if(i == cursorPositions[id]) {
                        graphics.setColor(0xf1601a);
                    } else {
                        graphics.setColor(0x3976bd);
                    }
                    graphics.fillRect(0, rowY, 176, 22);
                    switch(bonusKind) {
                    default:
                        break;

                    case 0: // '\0'
                        drawIconButton(i, 7, rowY + 1);
                        if((accessMask & 1 << i) != 0) {
                            smallFont.drawText(graphics, unitNames[i], 32, rowY + 2, 0, 0);
                            smallFont.drawText(graphics, getCachedString(0, 44), 32, rowY + 13, 0, 0);
                        } else {
                            textRenderer.drawText(graphics, unitNames[i], 32, rowY + 2, 0, 0);
                            textRenderer.drawText(graphics, new StringBuffer().append("$").append(shortTable[i]).toString(), 32, rowY + 13, 0, 0);
                        }
                        break;

                    case 1: // '\001'
                        String text2 = optionNames2[i];
                        textRenderer.drawText(graphics, text2, 16, rowY + 11, 0, 2);
                        break;
                    }
                    rowY += 26;
                }
            }
        } else
        if(event == 2) {
            setPurchaseMode(0);
            inShop = false;
            needsRedraw2 = true;
            pauseGame();
            resetKeys();
        } else
        if(event == 3) {
            // Everything except layers[choice] is released, including layers[7] and closeButton
            // that the paint branch draws, so nothing may paint this state after exit.
            releaseLayers(false);
            if(closeButton != null) {
                closeButton.release();
                closeButton = null;
            }
            if(dialogLayer != null) {
                dialogLayer.release();
                dialogLayer = null;
            }
            resumeGame();
        }
    }

    /**
     * Kind 0 is the 4-item list with the cursor on the first row; kind 1 is a 2-option prompt
     * filled with the selected item's name and price.
     */
    private static void setPurchaseMode(int kind) {
        bonusKind = kind;
        switch(bonusKind) {
        case 0: // '\0'
            optionCount = 4;
            cursorPositions[currentIndex] = 0;
            footer = getCachedString(0, 38);
            break;

        case 1: // '\001'
            optionCount = 2;
            // The prompt opens with the cursor on option 1, the one that returns to the list
            // without buying.
            cursorPositions[currentIndex] = 1;
            String args[] = new String[2];
            args[0] = unitNames[selectedItem2];
            args[1] = new StringBuffer().append("").append(shortTable[selectedItem2]).toString();
            footer = formatTemplate(getCachedString(0, 40), args);
            break;
        }
    }

    /**
     * difficulty counts ticks since entry: the first tick only increments it, the second loads the
     * sprites and pops. Event 2 sets it back to 0.
     */
    private void handleStartEvent(int event, int id) {
        if(event == 0) {
            dispatchState(id - 1, 0);
            if(id == currentIndex) {
                if(difficulty == 1) {
                    selectSound(8, false);
                    createSprite(7, false);
                    selectSound(10, false);
                    dialogLayer = new SpriteNode(7);
                    closeButton = new SpriteNode(9);
                    closeResource();
                    popState2();
                }
                difficulty++;
            }
        } else
        if(event == 1) {
            dispatchState(id - 1, 1);
            if(id == currentIndex)
                drawProgressBar();
        } else
        if(event == 2)
            difficulty = 0;
        else
        if(event == 3) {
            // Setting inShop here makes the purchase handler run its list instead of pushing state
            // 54 again.
            inShop = true;
            resetKeys();
        }
    }

    public int targetLevel;
    private static String nameText;
    private void handleOptionsEvent(int event, int id) {
        if(event == 0) {
            dispatchState(id - 1, 0);
            if(id == currentIndex) {
                int result;
                if((result = handleMenuNavigation(choiceLabels.length, id, 0x40004, 0x200100, -1)) == -1) {
                    popState2();
                } else
                if(result >= 0) {
                    popState2();
                    // In the two-label variant for level 5, choice 4, the second label is the
                    // labels[14] action, so result 1 is remapped to case 2.
                    if(result == 1 && levelIndex == 5 && choice == 4 && flags[0] != 1)
                    {
                        result = 2;
                    }
                    switch(result) {
                    default:
                        break;

                    case 0: // '\0'
                        backRequested = true;
                        break;

                    case 1: // '\001'
                        if(levelIndex != targetLevel) {
                            selectedSlot = targetLevel;
                            active = false;
                            confirmed2 = false;
                        }
                        break;

                    case 2: // '\002'
                        resetLayers();
                        playEffect(15, -1, 0);
                        setUnitModeOnly(0, 3);
                        break;
                    }

                }
            }
        } else
        if(event == 1) {
            dispatchState(id - 1, 1);
            drawMenu();
            drawIconPair(0, 2);
        } else
        if(event == 2) {
            cursorPositions[id] = 0;
            // Level 0 targets 5 and every other level targets 0. The labels built below and case 1
            // use this value.
            targetLevel = levelIndex != 0 ? 0 : 5;
            titleText = getCachedString(0, 47);
            String text = getCachedString(0, 48);
            // Level 5 with choice 4 shows three labels when flags[0] is 1 and otherwise drops the
            // target-level label. Every other place shows two labels.
            if(levelIndex == 5 && choice == 4)
            {
                if(flags[0] == 1)
                {
                    String[] strings;
                    choiceLabels = strings = new String[3];
                    strings[0] = new StringBuffer().append(text).append(" ").append(getCachedString(0, 49)).toString();
                    strings[1] = new StringBuffer().append(text).append(" ").append(getMessage(targetLevel)).toString();
                    strings[2] = new StringBuffer().append(text).append(" ").append(labels[14]).toString();
                } else
                {
                    String[] strings;
                    choiceLabels = strings = new String[2];
                    strings[0] = new StringBuffer().append(text).append(" ").append(getCachedString(0, 49)).toString();
                    strings[1] = new StringBuffer().append(text).append(" ").append(labels[14]).toString();
                }
            } else
            {
                String[] strings;
                choiceLabels = strings = new String[2];
                strings[0] = new StringBuffer().append(text).append(" ").append(getCachedString(0, 49)).toString();
                strings[1] = new StringBuffer().append(text).append(" ").append(getMessage(targetLevel)).toString();
            }
            pauseGame();
            resetKeys();
        } else
        if(event == 3) {
            titleText = null;
            choiceLabels = null;
            // busy is set on exit but never cleared here.
            busy = true;
            resumeGame();
        } else
        if(event == 4)
            pauseGame();
    }

    private void handleChoiceEvent(int event, int id) {
        if(event == 0) {
            if(id == currentIndex) {
                // busy2 is raised only while the state directly below is 1, and it is cleared
                // again right after navigation.
                if(stateStack[currentIndex - 1] == 1)
                    busy2 = true;
                int result = handleMenuNavigation(choiceLabels.length, id, 0x40004, 0x200100, -1);
                if(stateStack[currentIndex - 1] == 1)
                    busy2 = false;
                if(result == -1) {
                    popState2();
                    // Checked after popState2, so this reads the stack slot at the index current
                    // after the pop.
                    if(stateStack[currentIndex] == 1)
                        exitRequested3 = true;
                } else
                if(result == 0) {
                    // On confirm, fastDropOn sets gameOver and unwinds menus unless an exit is
                    // also pending. An exit request stops the run loop, and a close request resets
                    // the stack to 40.
                    if(fastDropOn) {
                        gameOver = true;
                        if(!exitRequested2)
                            unwindMenus();
                    }
                    if(exitRequested2) {
                        exitRequested = true;
                        running = false;
                    } else
                    if(closeRequested)
                        resetStack(40);
                } else
                if(result == 1) {
                    popState2();
                    if(stateStack[currentIndex] == 1)
                        exitRequested3 = true;
                }
            }
        } else
        if(event == 4)
            needsRedraw2 = true;
        else
        if(event == 1) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            drawMenu();
            drawIconPair(0, 2);
        } else
        if(event == 2) {
            // The title comes from string 14 when closeRequested is set, 45 when exitRequested2 is
            // set, otherwise 46; closeRequested wins if both are set.
            nameText = getCachedString(0, closeRequested ? 14 : exitRequested2 ? 45 : 46);
            // The cursor starts on option 1, the choice that pops back without acting.
            cursorPositions[id] = 1;
            needsRedraw2 = true;
            titleText = nameText;
            choiceLabels = optionNames2;
        } else
        if(event == 3) {
            titleText = null;
            choiceLabels = null;
            nameText = null;
            // All three request flags are cleared on exit, so a later entry starts with none
            // pending.
            fastDropOn = false;
            closeRequested = false;
            exitRequested2 = false;
        }
    }

    private void handleSaveEvent(int event, int id) {
        if(event == 0) {
            dispatchState(id - 1, 0);
            if(id == currentIndex)
                if(!battleOver) {
                    pushState(61);
                } else {
                    int result;
                    if((result = handleMenuNavigation(choiceValues.length, id, 0x40004, 0x200100, -1)) == -1) {
                        if(battleMenu != null) {
                            battleMenu.release();
                            battleMenu = null;
                        }
                        // Backing out drops the icon pixel arrays along with battleMenu before
                        // collecting. drawIcon must not run again until heights is rebuilt.
                        heights = null;
                        System.gc();
                        replaceState(9);
                    } else
                    if(result >= 0) {
                        // choiceValues holds 1 and 2, so currentSlot becomes 1 or 2, not the row
                        // index.
                        currentSlot = choiceValues[result];
                        replaceState(60);
                    } else {
                        if(scrollUp || scrollDown)
                            needsRedraw2 = true;
                        battleMenu.update();
                    }
                }
        } else
        if(event == 1) {
            if(needsRedraw2) {
                drawScreenHeader(getCachedString(0, 25), false);
                graphics.setColor(0x854ad);
                graphics.fillRect(36, 34, 140, 98);
                // Rows sit 42 pixels apart, at 47 and 89 for the two entries.
                int rowY = 47;
                for(int i = 0; i < choiceValues.length; i++) {
                    byte kind = choiceValues[i];
                    if(i == cursorPositions[id]) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, rowY, 33, 27);
                        graphics.setColor(0xf1601a);
                        graphics.fillRect(36, rowY, 140, 27);
                    }
                    String text = getCachedString(0, kind == 1 ? 72 : 73);
                    textRenderer.drawText(graphics, text, 42, rowY + 4, 0, 0);
                    // choice is used 1-based here, and kind (1 or 2) picks the column of
                    // boardData.
                    String text2 = itemNames5[boardData[choice - 1][kind]];
                    textRenderer.drawText(graphics, text2, 42, rowY + 13, 0, 0);
                    drawIcon(3, rowY, boardData[choice - 1][kind]);
                    rowY += 42;
                }
                drawHudIcons(0, 2, 0);
                needsRedraw2 = false;
            }
            // The bottom strip and the two battleMenu frames, sequence 7 at x 72 and sequence 5 at
            // x 137, are repainted every call, and the sequence is changed before each draw.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            graphics.setColor(0x1f83ff);
            graphics.fillRect(36, 133, 140, 61);
            battleMenu.sequence = 7;
            battleMenu.setPosition(72, 188);
            battleMenu.drawClipped(graphics);
            battleMenu.sequence = 5;
            battleMenu.setPosition(137, 188);
            battleMenu.drawClipped(graphics);
        } else
        if(event == 2) {
            pauseGame();
            needsRedraw2 = true;
            cursorPositions[id] = 0;
            // Entry always rebuilds the two fixed entries and clears battleOver.
            choiceValues = (new byte[] {
                1, 2
            });
            battleOver = false;
        } else
        if(event == 3) {
            resumeGame();
            choiceValues = null;
        } else
        if(event == 4) {
            pauseGame();
            needsRedraw2 = true;
        }
    }

    // Draws a framed 26x26 box with the icon's raw pixels centred in it.
    private void drawIcon(int x, int y, int index) {
        graphics.setColor(0xffffff);
        // drawRect with size 26 covers 27 pixels, x to x+26, and the fill covers the 25x25 inside.
        graphics.drawRect(x, y, 26, 26);
        graphics.setColor(0x1f83ff);
        graphics.fillRect(x + 1, y + 1, 25, 25);
        // 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB, with scanlength equal to the icon width.
        // The icon is centred on x+13: a 20-pixel-wide icon starts at x + 3.
        DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(graphics)).drawPixels(heights[index], true, 0, iconWidths[index], x + 13 - (iconWidths[index] >> 1), y + 13 - (iconHeights[index] >> 1), iconWidths[index], iconHeights[index], 0, 4444);
    }

    private static boolean leftAligned;
    public static boolean scrollUp;
    public static boolean scrollDown;
    private static SpriteNode activePopup;
    public volatile boolean running;
    public static int hitRow = -1;
    public boolean exitRequested2 = false;
    public static int levelIndex;
    public static int currentSlot;
    private static int boxX;
    private static int boardWidth;
    private static int cellSize;
    private static int boardHeight;
    public boolean fastDropOn = false;

    public static int choiceA;
    public static int choiceB = 0;
    public static int fieldWidth;
    public boolean exitRequested3 = false;
    public static boolean busy2;
    public static int selectedIndex = -1;
    public static int[] defaultItems = {
        0, 2
    };
    /**
     * Indexed by the state's stack position id, so each stacked state keeps its own cursor.
     */
    public static int[] cursorPositions;
    public static String choiceLabels[];
    public Graphics graphics;
    private boolean exitRequested = false;
    private static SpriteNode smallFont;
    public static int stepState;
    public static int bonusKind2;
    public static boolean busy;
    public static int animState;
    private static byte choiceValues[];
    public static String footer;
    public static int animTick;
    public static int selectedItem2;
    private static SpriteNode[] layers;
    private static byte[] flags;
    public static byte[][] boardData;
    public static byte[] bodyBytes;
    public static byte[] bufferB;
    public static int keyState;
    /**
     * Index of the top entry in stateStack; handlers act only when their id equals it.
     */
    public static int currentIndex = 0;
    public static short heights[][];
    public int highScore;
}
