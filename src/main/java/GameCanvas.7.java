import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean canvasFlag = false;
    public static int lastSoundIndex = -1;
    public static int canvasValue;
    public static byte[][][] resourceTables = new byte[25][][];
    public static int frameDelay = 50;
    public static int pendingIndex = -1;
    public static Player[] players = null;
    public static int keyState;
    public static int keyState2;
    public static int counter;
    public static int tick;
    public static boolean actionPending = false;
    public Graphics graphics;
    public static int[] menuStack = new int[8];
    public static int currentIndex = 0;
    public static String[] itemNames2 = new String[9];
    public static String[] itemNames3;
    private static byte[] itemPrices;
    private static byte[] secondaryTable;
    private static byte[] tertiaryTable;
    public static byte[] stagePlayers;
    public static byte[] partnerSequences;
    public static byte[] playerSequences;
    public static short[][] bufferRows;
    public static int auxValue;
    public static boolean fireHeld = false;
    public static int auxCount;
    public static short[] animTimes;
    private static short statusValue;
    public static boolean dirty2;
    public static int auxIndex;
    public static int screenHeight = 208;
    public static boolean cancelled;
    public static int promptCursor;
    public static int promptChoice;
    public static int promptResult;
    public static int auxLimit;
    private static int currentPlayer;
    private static byte[][] skillLevels = new byte[9][6];
    public static byte[] itemIds;
    public static SpriteNode[] actors;
    public static int partnerSlot;
    public static int playerSlot;
    public static int animState;
    public static int animFrame;
    public static int comboCount;
    public static int veteranPlayer;
    public static int promptStep;
    public static boolean actionDone;
    private static boolean battleStarted;
    public static boolean goalReached;
    private static int delayTicks;
    public static byte[][][] cellIndex;
    public static int mapCols;
    public static int mapHeight;
    public static int bannerY;
    public static int[] cursorPositions;
    public static boolean needsRedraw;
    private static SpriteNode smallFont;
    private static SpriteNode textRenderer;
    private static short money;
    private static byte[] charLevel;
    private static int[] baseStats;
    private static byte[] deltas;
    private static boolean answered;
    public static int choice;
    public static byte[][][] nodeA;
    public static byte currentAction;
    public static boolean[] actionDone3;
    public static SpriteNode[] uiSprites;
    public static int[] actorPartner;
    public static int[] actorX;
    public static int[] actorY;

    private void onCommand(int which, int idx) {
        switch (which) {
            case 0:
                dispatchState(idx - 1, 0);
                // The state below is dispatched first, and only the top state handles input.
                if (idx != currentIndex) {
                    return;
                }

                if (actionDone) {
                    actionDone = false;
                    cancelled = false;
                    pushState(20);
                } else if (animState != 0 && (((keyState2 & 0x4000) != 0) || actionPending)) {
                    pushState(27);
                } else {
                    switch (animState) {
                        case 0: {
                            int pick;
                            // A result of -1 leaves the menu, -2 means the cursor moved, and 0 or
                            // more is the index of the picked entry.
                            if ((pick = handleMenuNavigation(itemIds.length, idx, 262148, 2097408, -1)) == -1) {
                                popState2();
                            } else if (pick == -2) {
                                animFrame = itemIds[cursorPositions[idx]];
                                int origKeys;
                                origKeys = keyState2;
                                // force a navigation step so the cursor moves past unavailable entries
                                if ((keyState2 & 0x3c0154) == 0) {
                                    keyState2 |= 0x300140;
                                }
                                // canAfford returns true for entries that cannot be chosen. This
                                // keeps stepping the cursor until it lands on a selectable entry,
                                // and the saved key state is restored afterwards.
                                while (canAfford(animFrame)) {
                                    handleMenuNavigation(itemIds.length, idx, 262148, 2097408, -1);
                                    animFrame = itemIds[cursorPositions[idx]];
                                }
                                keyState2 = origKeys;
                            } else if (pick >= 0) {
                                animFrame = itemIds[pick];
                                // Target value for the banner. The check after the switch advances
                                // bannerY by one per call until it reaches this value.
                                comboCount = bannerY + animTimes[0];
                                baseStats[currentPlayer] = comboCount;
                                // Item 3 has three outcomes. If the skill is already learned, the
                                // animation plays and it counts as a battle. If an unfinished node
                                // matches, it is consumed at once. Otherwise a yes/no prompt
                                // opens, and the next call pushes state 20.
                                if (animFrame == 3) {
                                    boolean hasGoal = true;
                                    if (skillLevels[currentPlayer][3] != 0) {
                                        hasGoal = false;
                                    } else if (nodeA != null) {
                                        for (int i = 0; i < nodeA[currentAction].length; i++) {
                                            // Only the first node of type 0 for this player that
                                            // is not already done is consumed. Marking it done
                                            // stops it from being awarded twice.
                                            if (!actionDone3[i] && nodeA[currentAction][i][0] == 0 && nodeA[currentAction][i][1] == currentPlayer) {
                                                skillLevels[currentPlayer][3]++;
                                                dirty2 = true;
                                                actionDone3[i] = true;
                                                byte[] exps = new byte[9];
                                                exps[currentPlayer] = goalMetValue(currentPlayer, 3);
                                                setCurrentTime(comboCount);
                                                if (exps[currentPlayer] != 0) {
                                                    goalReached = false;
                                                    loadLevel(null, exps, -itemPrices[animFrame]);
                                                    replaceState(49);
                                                    return;
                                                }
                                                popState2();
                                                return;
                                            }
                                        }
                                    }

                                    if (hasGoal) {
                                        promptChoice = -1;
                                        promptResult = -1;
                                        promptCursor = 0;
                                        actionDone = true;
                                        answered = false;
                                        promptStep = 1;
                                        return;
                                    }

                                    battleStarted = true;
                                }

                                // The pair is centred on the partner's position, and both actors
                                // are moved to the partner's row.
                                int midX = actorX[partnerSlot];
                                int midY = actorY[partnerSlot];
                                uiSprites[partnerSlot].setSequence(partnerSequences[animFrame]);
                                uiSprites[playerSlot].setSequence(playerSequences[animFrame]);
                                actorY[partnerSlot] = midY;
                                actorY[playerSlot] = midY;

                                int left;
                                int right;
                                if (actorX[partnerSlot] - actorX[playerSlot] > 0) {
                                    left = playerSlot;
                                    right = partnerSlot;
                                } else {
                                    left = partnerSlot;
                                    right = playerSlot;
                                }
                                int dist = 30;

                                if (animFrame == 2) {
                                    dist = 23;
                                    actorY[playerSlot] += 3;
                                }
                                if (animFrame == 1) {
                                    dist = hasState(playerSlot, 16) ? 14 : 19;
                                    actorY[playerSlot] += 3;
                                    actorPartner[playerSlot] = partnerSlot;
                                    actorPartner[partnerSlot] = playerSlot;
                                }

                                // The actor on the left gets flag 1 cleared and the one on the
                                // right gets it set. orderPieces repeats this after the sequences
                                // change.
                                uiSprites[left].setFlag(1, false);
                                uiSprites[right].setFlag(1, true);

                                // The half distance splits evenly; for example, dist 30 puts each
                                // actor 15 from midX. If the left actor falls below x 15 or the
                                // right actor past 161, the pair is pinned to that edge at the
                                // full distance. With midX 10 and dist 30, the result is left 15
                                // and right 45.
                                actorX[right] = midX + (dist >> 1);
                                actorX[left] = midX - (dist >> 1);
                                if (actorX[left] < 15) {
                                    actorX[left] = 15;
                                    actorX[right] = 15 + dist;
                                }
                                if (actorX[right] > 161) {
                                    actorX[right] = 161;
                                    actorX[left] = 161 - dist;
                                }

                                // shift the pair sideways off blocked cells; failing that, try one row down, then one row up
                                int step = 1;
                                int aX = actorX[left];
                                int aY = actorY[left];
                                int bX = actorX[right];
                                int bY = actorY[right];
                                boolean changed = true;
                                while (changed) {
                                    changed = false;
                                    int ti = toCellIndex(aX, aY);
                                    int tx = ti & 0xff;
                                    boolean movedRight = false;
                                    int ii = 0;
                                    // Cell test: the row is ti >> 8 and the column is the low
                                    // byte. Anything outside the map reads as -1 and counts as
                                    // free, and a cell is blocked only when its first byte is
                                    // above zero.
                                    for (; ((ti >> 8) >= 0 && (ti >> 8) < mapHeight && tx >= 0 && tx < mapCols
                                            ? cellIndex[ti >> 8][tx][0] : (byte) -1) > 0; ti = toCellIndex(aX, aY)) {
                                        movedRight = true;
                                        aX += 16;
                                        bX += 16;
                                        // The pair moves right 16 pixels at a time while the left
                                        // actor's cell is blocked. It gives up when the right
                                        // actor would pass 161 or after five moves, because ii
                                        // runs from 0 to 4.
                                        if (bX > 161 || ii++ >= 4) {
                                            changed = true;
                                            break;
                                        }
                                    }

                                    if (!changed) {
                                        ti = toCellIndex(bX, bY);
                                        tx = ti & 0xff;
                                        ii = 0;
                                        for (; ((ti >> 8) >= 0 && (ti >> 8) < mapHeight && tx >= 0 && tx < mapCols
                                                ? cellIndex[ti >> 8][tx][0] : (byte) -1) > 0; ti = toCellIndex(bX, bY)) {
                                            aX -= 16;
                                            bX -= 16;
                                            // Moving left is allowed only if no right shift
                                            // happened in this pass. Like the right shift, it
                                            // stops at aX below 15 or after five moves.
                                            if (movedRight || aX < 15 || ii++ >= 4) {
                                                changed = true;
                                                break;
                                            }
                                        }
                                    }

                                    // On failure, both positions go back to the clamped start, and
                                    // each retry offsets from there. Step 1 gives (2*1-1)*8 = +8
                                    // and step 0 gives -8. At step -1 the loop breaks, so the pair
                                    // stays at the clamped start.
                                    if (changed) {
                                        aX = actorX[left];
                                        bX = actorX[right];
                                        aY = actorY[left];
                                        bY = actorY[right];
                                        if (step < 0) {
                                            break;
                                        }
                                        aY += (2 * step - 1) * 8;
                                        bY += (2 * step - 1) * 8;
                                        step--;
                                    }
                                }

                                actorX[left] = aX;
                                actorY[left] = aY;
                                actorX[right] = bX;
                                actorY[right] = bY;

                                animState = 1;
                            }

                            // While fireHeld is set and key bit 0x400 is down, the selection is
                            // bypassed and a fixed value of 25 is granted to the current player.
                            if (fireHeld && (keyState2 & 0x400) != 0) {
                                byte[] exps = new byte[9];
                                exps[currentPlayer] = 25;
                                loadLevel(null, exps, 0);
                                replaceState(49);
                            }
                            break;
                        }
                        case 1:
                            if (uiSprites[partnerSlot].isLastFrame()) {
                                actorPartner[playerSlot] = -1;
                                actorPartner[partnerSlot] = -1;
                                uiSprites[partnerSlot].setSequence(12);

                                // A negative result plays sound 12 and sequence 28 instead of
                                // sound 11 and sequence 27.
                                byte exp = goalMetValue(currentPlayer, animFrame);
                                if (exp >= 0) {
                                    playSound(11, true);
                                    uiSprites[playerSlot].setSequence(27);
                                } else {
                                    playSound(12, true);
                                    uiSprites[playerSlot].setSequence(28);
                                }

                                animState = 2;
                                orderPieces();
                            }
                            break;
                        case 2:
                            if (uiSprites[playerSlot].isLastFrame()) {
                                byte[] exps = new byte[9];
                                exps[currentPlayer] = goalMetValue(currentPlayer, animFrame);

                                // This is the total number of times the player has learned any of
                                // the six items. Five or more marks the player as the veteran.
                                int aliveCount = 0;
                                for (int i = 0; i < 6; i++) {
                                    aliveCount += skillLevels[currentPlayer][i];
                                }
                                if (aliveCount >= 5) {
                                    veteranPlayer = currentPlayer;
                                }

                                if (animFrame == 5) {
                                    // Zeroing deltas makes canAfford reject item 5 for this player
                                    // afterwards.
                                    deltas[currentPlayer] = 0;
                                }

                                boolean grow = true;
                                // Item 3 counts towards the skill only when it went through the
                                // battle path.
                                if (animFrame == 3 && !battleStarted) {
                                    grow = false;
                                }
                                if (grow) {
                                    skillLevels[currentPlayer][animFrame]++;
                                }

                                setCurrentTime(comboCount);

                                // Item 3 with no gain returns without a level load. If the skill
                                // was already learned, it pops a second state and waits 211 ticks
                                // in state 51.
                                if (animFrame != 3 || exps[currentPlayer] != 0) {
                                    loadLevel(null, exps, -itemPrices[animFrame]);
                                    replaceState(49);
                                } else {
                                    popState2();
                                    if (skillLevels[currentPlayer][3] != 0) {
                                        popState2();
                                        delayTicks = 211;
                                        pushState(51);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    if (bannerY < comboCount) {
                        setCurrentTime(bannerY + 1);
                    }
                }
                break;

            case 1:
                dispatchState(idx - 1, 1);
                // Only the top state draws its own box. Beneath state 20 the redraw is clipped to
                // the top 106 pixels, and otherwise to the whole 176 by 208 screen.
                if (idx != currentIndex) {
                    Graphics clipGraphics;
                    int clipX;
                    int clipY;
                    int clipW;
                    int clipH;
                    if (menuStack[currentIndex] == 20) {
                        graphics.setClip(0, 0, 176, 208);
                        clipGraphics = graphics;
                        clipX = 0;
                        clipY = 0;
                        clipW = 176;
                        clipH = 106;
                    } else {
                        graphics.setClip(0, 0, 176, 208);
                        clipGraphics = graphics;
                        clipX = 0;
                        clipY = 0;
                        clipW = 176;
                        clipH = 208;
                    }
                    clipGraphics.clipRect(clipX, clipY, clipW, clipH);
                    needsRedraw = true;
                }

                if (animState == 0) {
                    // The box is centred on y 104 with 19 pixels per row plus the title. For
                    // example, 4 items give a height of 99, so py starts at 104 - 49 = 55.
                    int boxHeight = (itemIds.length * 19) + 2 + 21;
                    int py = (104 - (boxHeight >> 1));
                    drawTitledBox(28, py, 120, boxHeight,
                            new StringBuffer().append(itemNames2[currentPlayer]).append(" (").append(getCachedString(0, 29)).append(" ")
                            .append(charLevel[currentPlayer]).append(")").toString());
                    py += 1 + 21;
                    for (int i = 0; i < itemIds.length; i++) {
                        byte item = itemIds[i];
                        // Only the highlighted row animates its icon. The other rows are held at
                        // frame 0.
                        if (i == cursorPositions[idx]) {
                            graphics.setColor(15818778);
                            graphics.fillRect(29, py, 118, 19);
                            actors[i].update();
                        } else {
                            actors[i].frame = 0;
                        }
                        actors[i].setPosition(36 + (actors[i].font.getWidth() >> 1), py + 9);
                        actors[i].drawClipped(graphics);
                        int j = 36 + (actors[i].font.getWidth() + 4);
                        String s = itemNames3[item];
                        // The price is shown only for items that cost more than zero.
                        if (itemPrices[item] > 0) {
                            s = new StringBuffer().append(s).append(" ($").append(itemPrices[item]).append(")").toString();
                        }
                        // Entries that canAfford rejects are drawn with smallFont, and the others
                        // with textRenderer.
                        SpriteNode font = canAfford(item) ? smallFont : textRenderer;
                        font.drawText(graphics, s, j, py + 9, 0, 2);
                        py += 19;
                    }
                    drawIconPair(0, 2);
                } else if (idx == currentIndex) {
                    drawIconPair(3, -1);
                }
                break;

            case 2:
                int count = 0;
                for (int i = 0; i < 6; i++) {
                    if (isAllowed(i)) {
                        count++;
                    }
                }
                // The item list holds only entries 0 to 5 that pass isAllowed. The first loop
                // sizes the arrays and the second fills them.
                itemIds = new byte[count];
                actors = new SpriteNode[count];
                lastSoundIndex = 10;
                count = 0;
                for (int i = 0; i < 6; i++) {
                    if (isAllowed(i)) {
                        itemIds[count] = (byte) i;
                        actors[count] = new SpriteNode(3);
                        actors[count].setSequence(i);
                        count++;
                    }
                }
                // The cursor starts on item 3 if it is listed, and on the first entry otherwise.
                cursorPositions[idx] = 0;
                for (int i = 0; i < itemIds.length; i++) {
                    if (itemIds[i] == 3) {
                        cursorPositions[idx] = i;
                        break;
                    }
                }
                animState = 0;
                partnerSlot = 0;
                playerSlot = currentPlayer;
                start(partnerSlot);
                start(playerSlot);
                pauseGame();
                resetKeys();
                break;

            case 3:
                itemIds = null;
                actors = null;
                stop(partnerSlot);
                release(partnerSlot);
                stop(playerSlot);
                release(playerSlot);
                // The slots are set to -1 after release so that no later index points at a
                // released actor.
                partnerSlot = -1;
                playerSlot = -1;
                resumeGame();
                break;

            case 4:
                pauseGame();
                break;
        }
    }

    /**
     * Item 1 is hidden from the player in stagePlayers[choice - 1], and item 2 is offered only to
     * that player. choice must be at least 1.
     */
    private static boolean isAllowed(int what) {
        switch (what) {
            case 1:
                if (currentPlayer == stagePlayers[choice - 1]) {
                    return false;
                }
                break;
            case 2:
                if (currentPlayer != stagePlayers[choice - 1]) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns true when the item is not available. That is the case when money is below its price,
     * for items 1 and 2 while the player's level is under 45, and for item 5 while deltas is zero
     * or more. Returns false when the item is selectable.
     */
    private static boolean canAfford(int what) {
        if (money < itemPrices[what]) {
            return true;
        }
        switch (what) {
            case 1:
            case 2:
                if (charLevel[currentPlayer] < 45) {
                    return true;
                }
                break;
            case 5:
                if (deltas[currentPlayer] >= 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The actors are ordered by their current x, using the same rule as the placement in
     * onCommand.
     */
    private static void orderPieces() {
        SpriteNode s1 = uiSprites[partnerSlot];
        SpriteNode s2 = uiSprites[playerSlot];
        if (actorX[partnerSlot] - actorX[playerSlot] > 0) {
            s1 = uiSprites[playerSlot];
            s2 = uiSprites[partnerSlot];
        }
        s1.setFlag(1, false);
        s2.setFlag(1, true);
    }
}
