import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static boolean paused2 = false;
    public static boolean loaded = false;
    public static int currentLevel = -1;

    public static int tickCount2;
    public static int[] keyCodes;

    public static int startTime = (int) System.currentTimeMillis();

    public static int frameStep = 1;
    public static int[] initialItems = {1, 2, 11, 12, 17};
    public static int[] laneIndices = {13, 9, 14};
    public static int[] gemIds = {13, 9, 14, 19};
    public static int keyState;

    public Thread gameThread = null;

    public static boolean needsRedraw4;
    public static short[] buttonIds = { 10, 8, 6, 11, 9, 7 };
    public static String[] labels;
    public static String[] itemNames;
    public static String[] itemNames2 = new String[9];
    public static byte[] argSizes;
    public static String[] dayNames;
    private static byte[] keyTableQ;
    public static byte[][] frameData2;
    public static byte[] byteTableC;
    public static byte[] byteTableD;
    public static byte[] byteTableG;
    public static short[] goldCosts;
    public static byte[] byteTableN;
    public static int[] intTable4;
    public static int[] intTable5;
    public static short[][] bufferRows;
    public static byte[][] glyphData;

    public static long lastTick = 0;
    public static SpriteNode bannerSprite2;
    private static short cursorFrame;
    public static Graphics backBuffer;
    public static boolean gameStarted;
    public static int selectedSlot;
    public static int cursorCol;
    public static int highScore;
    public static int bonusPoints;
    public static int hudY;
    public static int cellW;
    public static int cellH;
    public static int cursorX;
    public static int cursorRow;
    public static int optionIndex;
    private static byte currentKind;
    public static int cameraX;
    public static int cameraY;
    public static int cursorIndex;
    public static int[] counters = new int[7];
    public static boolean fastMode;
    public static int counter2;
    public static int energy2;
    public static int animTimer;
    public static int activeLayers;
    public static int pendingEvent;
    private static int delayTicks;
    public static int[] actionQueue;
    public static int drawCount;
    /**
     * Per cell, up to four object slots, with -1 when empty.
     */
    public static byte[][][] cellIndex;
    public static byte[][] animSequences;
    public static byte[][] animFrames2;
    public static SpriteNode[] enemies;
    public static int mapCols, mapHeight, originX, originY;
    public static int levelIndex;
    public static byte[] chunkBytes;
    public static int readPos;
    public static boolean canAct;
    public static int slotMask;
    private static boolean gameWon2;
    private static int rowPadding;
    public static boolean spawnPending;
    public static int friendCount;
    public static int[] channelVolumes;
    public static byte[] channelStatesA;
    public static byte[] channelStatesB;
    public static byte[] channelStatesC;
    public static int enemyCount3;
    public static int[] channelTimes;
    public static byte[] channelFlagsA;
    public static byte[] channelFlagsB;
    public static byte[] channelFlagsC;
    public static int pathMode;
    public static boolean allowSpawn;
    public static byte[] channelDeltas;
    public static byte[][] channelParams;
    /**
     * Number of (kind, mode, arg) rows in use in channelParams.
     */
    public static int cooldown;
    private static int[] colors;
    private static SpriteSheet[] customIcons;
    public static int choice;
    public static SpriteNode[] uiSprites;
    public static int[] linkedSlot;
    public static int[] spriteX;
    public static int[] spriteY;
    public static boolean[] actorFrozen;
    public static int delayCounter;

    // Loads the current level one step per call; returns true once loading is complete.
    private boolean runLoadPhase()
    {
        // cursorRow is the phase and optionIndex the item inside it. Each phase resets optionIndex
        // when it advances, and callers keep calling until this returns true.
        switch (cursorRow)
        {
            case 0:
                {
                    levelIndex = selectedSlot;
                    slotMask = 0;
                    // Choice 3 on slot 1 loads page 12 instead; getMessage swaps that slot's name
                    // under the same condition.
                    short pageKey = buttonIds[selectedSlot];
                    if (choice == 3 && selectedSlot == 1)
                    {
                        pageKey = 12;
                    }
                    select(22, false);
                    chunkBytes = getPageData(pageKey);
                    closeResource();
                    readPos = 0;
                    // The header is nine unsigned bytes in this order. The seventh and eighth also
                    // become actor 0's position.
                    mapCols = chunkBytes[readPos++] & 0xff;
                    mapHeight = chunkBytes[readPos++] & 0xff;
                    originX = chunkBytes[readPos++] & 0xff;
                    originY = chunkBytes[readPos++] & 0xff;
                    originY += 0;
                    bonusPoints = chunkBytes[readPos++] & 0xff;
                    hudY = chunkBytes[readPos++] & 0xff;
                    cellW = chunkBytes[readPos++] & 0xff;
                    cellH = chunkBytes[readPos++] & 0xff;
                    hudY += 0;
                    cellH += 0;
                    spriteX[0] = cellW;
                    spriteY[0] = cellH;
                    if (fastMode || gameStarted)
                    {
                        gameStarted = false;
                    }
                    rowPadding = chunkBytes[readPos++] & 0xff;
                    friendCount = 0;
                    enemyCount3 = 0;
                    pathMode = getTimePeriod();
                    cursorRow++;
                    optionIndex = 0;
                    break;
                }
            case 1:
                select(0, true);
                for (int slot = 0; slot < 3; slot++)
                {
                    byte kind;
                    if ((kind = (byte) readUByte(chunkBytes, readPos++)) == 0)
                    {
                        colors[slot] = readInt(chunkBytes, readPos);
                        customIcons[slot] = null;
                    }
                    else
                    {
                        customIcons[slot] = new SpriteSheet();
                        customIcons[slot].loadSheet(readInt(chunkBytes, readPos) & 0xff, null);
                    }
                    // Each of the three records is a kind byte plus four bytes. readPos skips the
                    // four bytes whichever branch ran, and an icon uses only their low byte.
                    readPos += 4;
                }
                closeResource();
                // Every cell starts with four empty (-1) entries for phase 3 to fill.
                cellIndex = new byte[mapHeight][mapCols][4];
                for (int row = 0; row < mapHeight; row++)
                {
                    for (int col = 0; col < mapCols; col++)
                    {
                        for (int k = 0; k < 4; k++)
                        {
                            cellIndex[row][col][k] = -1;
                        }
                    }
                }
                cursorRow++;
                optionIndex = 0;
                break;
            case 2:
                {
                    drawBeveledBox(backBuffer, originX, originY - rowPadding - 2 - 6, mapHeight, mapCols);
                    int count;
                    // Phase 3 always loads one record before comparing optionIndex with
                    // enemies.length, so this count must be at least 1.
                    enemies = new SpriteNode[count = readUByte(chunkBytes, readPos++)];
                    cursorX -= 20;
                    cursorX += count;
                    select(byteTableG[selectedSlot], true);
                    cursorRow++;
                    optionIndex = 0;
                    break;
                }
            case 3:
                {
                    int slot = optionIndex;
                    // Record layout in read order: a skip length and that many bytes, a 4-byte
                    // frame reference, x, y, two flag bytes, and a sequence. Then a flag byte
                    // (plus one byte when set), one ignored byte, span width and height, and an
                    // extra flag (plus a kind and argSizes[kind] bytes when set). Then a flag
                    // byte, a 4-byte footprint, a flag byte and two layer bytes. Reads must keep
                    // this order.
                    short skip = (short) (readUByte(chunkBytes, readPos++) & 0xff);
                    readPos += skip;
                    int frameRef = readInt(chunkBytes, readPos);
                    readPos += 4;
                    SpriteNode node = new SpriteNode(frameRef, false);
                    enemies[slot] = node;
                    int posX = readUByte(chunkBytes, readPos++);
                    int posY = readUByte(chunkBytes, readPos++);
                    boolean flagA = readUByte(chunkBytes, readPos++) != 0;
                    boolean flagB = readUByte(chunkBytes, readPos++) != 0;
                    node.setPosition(posX, posY);
                    node.setFlag(1, flagA);
                    node.setFlag(2, flagB);
                    int seq = readUByte(chunkBytes, readPos++);
                    node.setSequence(0);
                    node.font.currentPalette = seq;
                    // Depth is (slot << 4) + 16, so slot 2 gives 48. findTopLayer rebuilds depth
                    // from a cell entry with the same formula, so the two must change together.
                    node.depth = (slot << 4) + 16;
                    byte flagByte = chunkBytes[readPos++];
                    node.setFlag(131072, flagByte != 0);
                    if (flagByte != 0)
                    {
                        readPos++;
                    }
                    readPos++;
                    node.spanWidth = chunkBytes[readPos++];
                    node.spanHeight = chunkBytes[readPos++];
                    byte extraFlag = chunkBytes[readPos++];
                    if (extraFlag != 0)
                    {
                        byte extraKind = chunkBytes[readPos++];
                        byte[] extra = new byte[1 + argSizes[extraKind]];
                        extra[0] = extraKind;
                        for (int k = 1; k < extra.length; k++)
                        {
                            extra[k] = chunkBytes[readPos++];
                        }
                        node.glyphInfo = extra;
                    }
                    node.setFlag(262144, readUByte(chunkBytes, readPos++) != 0);
                    node.textBytes = new byte[4];
                    node.textBytes[0] = chunkBytes[readPos++];
                    node.textBytes[1] = chunkBytes[readPos++];
                    node.textBytes[2] = chunkBytes[readPos++];
                    node.textBytes[3] = chunkBytes[readPos++];
                    // Footprint bytes are column, row, width and height in cells. Every covered
                    // cell gets this slot added.
                    int sx = node.textBytes[0] & 0xff;
                    int sy = node.textBytes[1] & 0xff;
                    int sw = node.textBytes[2] & 0xff;
                    int sh = node.textBytes[3] & 0xff;
                    for (int row = 0; row < sh; row++)
                    {
                        for (int col = 0; col < sw; col++)
                        {
                            int used = 0;
                            for (int k = 0; k < 4; k++)
                            {
                                if (cellIndex[sy + row][sx + col][k] != -1)
                                {
                                    used++;
                                }
                            }
                            // A cell holds at most four object slots, so a fifth object covering
                            // the same cell would index past the end. Slots are appended in load
                            // order after the entries already used.
                            cellIndex[sy + row][sx + col][used] = (byte) slot;
                        }
                    }
                    node.setFlag(524288, readUByte(chunkBytes, readPos++) != 0);
                    int layerA = readUByte(chunkBytes, readPos++);
                    int layerB = readUByte(chunkBytes, readPos++);
                    // With a time period other than 0 or 1, nonzero layer bytes replace the
                    // sequence and palette just set.
                    if (pathMode != 0 && pathMode != 1)
                    {
                        if (layerA != 0)
                        {
                            node.setSequence(layerA);
                        }
                        if (layerB != 0 && node.font != null)
                        {
                            node.font.currentPalette = layerB;
                        }
                    }
                    // Nonzero layer bytes are recorded in two parallel tables of sheet id, layer
                    // value, slot and original sequence. Their counters were zeroed in phase 0.
                    if (layerA != 0)
                    {
                        channelVolumes[friendCount] = node.font.sheetId;
                        channelStatesA[friendCount] = (byte) layerA;
                        channelStatesB[friendCount] = (byte) slot;
                        channelStatesC[friendCount] = (byte) seq;
                        friendCount++;
                    }
                    if (layerB != 0)
                    {
                        channelTimes[enemyCount3] = node.font.sheetId;
                        channelFlagsA[enemyCount3] = (byte) layerB;
                        channelFlagsB[enemyCount3] = (byte) slot;
                        channelFlagsC[enemyCount3] = (byte) seq;
                        enemyCount3++;
                    }
                    // Frames are cached and the sheet unloaded unless flag 131072 is set without
                    // 524288.
                    if ((!node.hasFlag(131072) || node.hasFlag(524288)) && node.font != null)
                    {
                        node.font.cacheFrames(node.font.currentPalette, 0, -1, -1);
                        node.font.unload();
                    }
                    // Objects with flag 524288 are not drawn into the back buffer here;
                    // updateObjects links them every frame instead.
                    if (!node.hasFlag(524288))
                    {
                        node.drawClipped(backBuffer);
                    }
                    optionIndex++;
                    if (optionIndex == enemies.length)
                    {
                        cursorRow++;
                        optionIndex = 0;
                    }
                    break;
                }
            case 4:
                {
                    closeResource();
                    for (int slot = 0; slot < enemies.length; slot++)
                    {
                        SpriteNode node;
                        // Objects with flag 131072 get flag 65536 and are released. updateObjects
                        // leaves them out unless flag 524288 is also set.
                        if ((node = enemies[slot]).hasFlag(131072))
                        {
                            node.setFlag(65536, true);
                            node.release();
                        }
                    }
                    byte animCount;
                    // Counts pass through a byte cast, so values above 127 turn negative and the
                    // allocation throws. Animation and frame counts must stay at most 127.
                    animFrames2 = new byte[animCount = (byte) readUByte(chunkBytes, readPos++)][];
                    animSequences = new byte[animCount][1];
                    for (int anim = 0; anim < animCount; anim++)
                    {
                        short frames = (short) (byte) readUByte(chunkBytes, readPos++);
                        for (int k = 0; k < 1; k++)
                        {
                            animSequences[anim][k] = (byte) readUByte(chunkBytes, readPos++);
                        }
                        // Each frame is three bytes. An animation needs at least one frame because
                        // element 1 is touched below.
                        animFrames2[anim] = new byte[3 * frames];
                        for (int k = 0; k < animFrames2[anim].length; k++)
                        {
                            animFrames2[anim][k] = (byte) readUByte(chunkBytes, readPos++);
                        }
                        animFrames2[anim][1] += 0;
                    }
                    actionQueue = new int[9];
                    canAct = true;
                    // No later phase reads level data, so the chunk is dropped here.
                    chunkBytes = null;
                    for (int i = 0; i < customIcons.length; i++)
                    {
                        customIcons[i] = null;
                    }
                    delayCounter = 15000;
                    select(8, false);
                    createSprite(choice, false);
                    closeResource();
                    cursorRow++;
                    optionIndex = 0;
                    break;
                }
            case 5:
                // Slot 0 is rebuilt only when spawnPending is set. Slots 1..8 either get an
                // allocated slot and mode 1, or mode 2 when they cannot enter this level. A failed
                // allocateSlot leaves the unit untouched.
                if (optionIndex == 0)
                {
                    if (spawnPending)
                    {
                        releaseUnit(0);
                        uiSprites[optionIndex] = buildSprite(choice, true, false);
                        spawnPending = false;
                    }
                }
                else if (canUnitEnter(optionIndex, levelIndex))
                {
                    int freeSlot;
                    if ((freeSlot = allocateSlot()) >= 0)
                    {
                        setUnitMode(optionIndex, 1);
                        initActor(optionIndex, freeSlot);
                    }
                }
                else
                {
                    setUnitMode(optionIndex, 2);
                }
                optionIndex++;
                if (optionIndex == 9)
                {
                    cursorRow++;
                    optionIndex = 0;
                    cursorCol = cursorX;
                }
                break;
            case 6:
                // Phase 6 never advances cursorRow, so every later call returns true at once and
                // repeats these checks.
                if (currentKind != 14 && currentKind != 15 && pendingEvent == -1 && delayTicks != 205 && delayTicks != 204 && counters[selectedSlot] == 0)
                {
                    gameWon2 = true;
                }
                if (delayTicks == 205 || delayTicks == 204)
                {
                    delayTicks = -1;
                }
                return true;
        }
        return false;
    }

    private static void clearObjects ()
    {
        if (enemies != null)
        {
            for (int i = 0; i < enemies.length; i++)
            {
                if (enemies[i] != null)
                {
                    enemies[i].release();
                }
                enemies[i] = null;
            }
        }
        enemies = null;
        animSequences = null;
        animFrames2 = null;
        // Actor 0 is kept; only units 1..8 are released.
        for (int i = 0; i < 9; i++)
        {
            if (i != 0)
            {
                releaseUnit(i);
            }
        }
        resetLayers();
    }

    private static void updateObjects ()
    {
        collectDrawOrder();
        for (int i = 0; i < enemies.length; i++)
        {
            SpriteNode node;
            if ((node = enemies[i]) != null)
            {
                // Flag 524288 objects are always shown unclipped and flag 131072 objects are left
                // alone. The rest are hidden unless allowSpawn is set or an actor sprite overlaps
                // them.
                if (node.hasFlag(524288))
                {
                    node.clearClips();
                    node.visible = true;
                    node.link();
                } else if (!node.hasFlag(131072))
                {
                    node.visible = false;
                    Object marker = null;
                    int[] bounds = node.getBounds();
                    boolean handled = false;
                    node.clearClips();
                    if (allowSpawn)
                    {
                        if (!node.hasFlag(65536))
                        {
                            node.clearClips();
                            node.visible = true;
                            node.link();
                        }
                    }
                    else
                    {
                        for (int j = 0; j < 9; j++)
                        {
                            if (uiSprites[j] != null)
                            {
                                SpriteNode other;
                                int[] otherBounds = (other = uiSprites[j]).getBounds();
                                // Per-axis overlap of ordered spans ([0],[1] and [2],[3]),
                                // including full containment. Only objects whose depth is at least
                                // the sprite's get clipped. Each overlapping sprite adds a clip,
                                // but the node is linked once.
                                if (node.depth >= other.depth && (bounds[0] >= otherBounds[0] || bounds[1] >= otherBounds[0]) && (bounds[0] <= otherBounds[1] || bounds[1] <= otherBounds[1]) && (bounds[2] >= otherBounds[2] || bounds[3] >= otherBounds[2]) && (bounds[2] <= otherBounds[3] || bounds[3] <= otherBounds[3]) && !node.hasFlag(65536))
                                {
                                    node.addClip(otherBounds[0], otherBounds[2], otherBounds[1], otherBounds[3]);
                                    if (!handled)
                                    {
                                        node.visible = true;
                                        node.link();
                                        handled = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        int processed = 0;
        for (int k = 0; k < drawCount; k++)
        {
            int slot = actionQueue[k];
            if (linkedSlot[slot] != -1)
            {
                slot = linkedSlot[slot];
            }
            // Actor depth sits one below the nearest object's depth, or is 1023 when findTopLayer
            // finds none and returns 1024.
            int top = findTopLayer(spriteX[slot], 2 + spriteY[slot]) - 1;
            uiSprites[slot].visible = true;
            uiSprites[slot].depth = top;
            // Neighbours in the Y-sorted queue are pushed one depth step apart when their depths
            // contradict their Y order.
            if (k > 0)
            {
                int prev = actionQueue[k - 1];
                SpriteNode node;
                int newDepth;
                if (spriteY[prev] < spriteY[slot] && uiSprites[prev].depth >= uiSprites[slot].depth)
                {
                    node = uiSprites[slot];
                    newDepth = uiSprites[prev].depth + 1;
                    node.depth = newDepth;
                }
                else if (spriteY[prev] > spriteY[slot] && uiSprites[prev].depth <= uiSprites[slot].depth)
                {
                    node = uiSprites[slot];
                    newDepth = uiSprites[prev].depth - 1;
                    node.depth = newDepth;
                }
            }
            uiSprites[slot].link();
        }
        canAct = false;
    }

    // Gathers active actors and sorts them by descending Y.
    private static void collectDrawOrder ()
    {
        drawCount = 0;
        for (int i = 0; i < 9; i++)
        {
            refreshActor(i);
        }
        // Selection sort of at most nine entries, largest Y first. It is not stable for equal Y.
        for (int i = 0; i < drawCount; i++)
        {
            int best = i;
            for (int j = i + 1; j < drawCount; j++)
            {
                if (spriteY[actionQueue[j]] > spriteY[actionQueue[best]])
                {
                    best = j;
                }
            }
            int tmp = actionQueue[i];
            actionQueue[i] = actionQueue[best];
            actionQueue[best] = tmp;
        }
    }

    // Converts screen coordinates to an isometric cell, packed as (row << 8) | col.
    private static int toCellIndex (int x, int y)
    {
        // Callers split the result with >> 8 and & 0xff, so the packing only round-trips for
        // columns 0..255.
        int px = x - originX << 8;
        int py = y - originY << 8;
        int col = px >> 3;
        int row;
        int result;
        // Precedence makes this ((sy - sx) >> 9) << 8 | ((sx + sy) >> 9), with sx = (x - originX)
        // * 32 and sy = (y - originY) * 64. That gives row = floor(dy/8 - dx/16) and col =
        // floor(dx/16 + dy/8). For dx = 32, dy = 16 the result is 4 (row 0, col 4); for dx = 0, dy
        // = 16 it is 514 (row 2, col 2).
        return result = (row = py >> 2) - col >> 1 >> 8 << 8 | col + row >> 1 >> 8;
    }

    private static boolean isCellFree (int row, int col)
    {
        // Cells outside the map count as blocked. Inside, only objects with flag 262144 block.
        if (row >= 0 && row < mapHeight && col >= 0 && col < mapCols)
        {
            for (int k = 0; k < cellIndex[row][col].length; k++)
            {
                if (cellIndex[row][col][k] != -1 && enemies[cellIndex[row][col][k]].hasFlag(262144))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean isWalkable (int x, int y)
    {
        // Points outside 0..175 by 0..207 are rejected before conversion.
        if (x < 176 && y < 208 && x >= 0 && y >= 0)
        {
            int cell;
            return isCellFree((cell = toCellIndex(x, y)) >> 8, cell & 0xff);
        }
        return false;
    }

    private static int findTopLayer (int x, int y)
    {
        int cell;
        int row = (cell = toCellIndex(x, y)) >> 8;
        int col = cell & 0xff;
        int top = -1;
        // Walks four steps down-right from the cell and at each step probes (r, c), (r-1, c) and
        // (r, c-1). Only the first entry of each cell counts, and the smallest depth wins.
        for (int r = 0; r < 4; r++)
        {
            row++;
            col++;
            int probeRow = row;
            int probeCol = col;
            for (int k = 0; k < 3; k++)
            {
                byte layer;
                if ((layer = probeRow >= 0 && probeRow < mapHeight && probeCol >= 0 && probeCol < mapCols ? cellIndex[probeRow][probeCol][0] : (byte) -1) != -1)
                {
                    int depth = (layer << 4) + 16;
                    // Flag 131072 objects only count when flag 262144 is also set. Each new best
                    // is marked visible as a side effect.
                    if ((top == -1 || top > depth) && (!enemies[layer].hasFlag(131072) || enemies[layer].hasFlag(262144)))
                    {
                        top = depth;
                        enemies[layer].visible = true;
                    }
                }
                probeRow = row - (k + 1) % 2;
                probeCol = col - k % 2;
            }
        }
        if (top == -1)
        {
            return 1024;
        }
        return top;
    }

    private static void updateNeighbors (int x, int y)
    {
        int cell;
        int row = (cell = toCellIndex(x, y)) >> 8;
        int col = cell & 0xff;
        int baseRow = row;
        int baseCol = col;
        int curRow = baseRow;
        resetLayers();
        for (int slot = 0; slot < 9; slot++)
        {
            if (slot != 0 && hasActorFlag(slot, 2))
            {
                int cell2;
                int sRow = (cell2 = toCellIndex(spriteX[slot], spriteY[slot])) >> 8;
                int sCol = cell2 & 0xff;
                int probeRow = sRow;
                int probeCol = sCol;
                int probeRow2 = probeRow;
                int unused1 = 0;
                int unused2 = 0;
                // Units within two cells on both axes get flag 4 and a kind 0 entry, unless flag
                // 1024 is set, which leaves flag 4 as it was. Units further away lose flag 4.
                if (Math.abs(baseCol - probeCol) <= 2 && Math.abs(curRow - probeRow2) <= 2)
                {
                    if (!hasActorFlag(slot, 1024))
                    {
                        setActorFlag(slot, 4, true);
                        addLayerEntry(0, 0, slot);
                    }
                }
                else
                {
                    setActorFlag(slot, 4, false);
                }
            }
        }
        // channelDeltas holds (column, row) offset pairs, so its length must be even.
        for (int k = 0; k < channelDeltas.length; k += 2)
        {
            int nCol = baseCol + channelDeltas[k];
            int nRow;
            if ((nRow = curRow + channelDeltas[k + 1]) >= 0 && nRow < mapHeight && nCol >= 0 && nCol < mapCols)
            {
                for (int m = 0; m < cellIndex[nRow][nCol].length; m++)
                {
                    byte layerIdx;
                    SpriteNode node;
                    byte[] glyph;
                    // Kind 3 needs countFlags() >= 2. Kinds 14 and 15 match only the object of
                    // group intTable4[choice - 1] on level byteTableN[choice - 1], and kind 22
                    // only the object of group intTable5[choice - 1]. choice - 1 is evaluated only
                    // for those kinds.
                    if ((layerIdx = cellIndex[nRow][nCol][m]) != -1 && (glyph = (node = enemies[layerIdx]).glyphInfo) != null && (glyph[0] != 3 || countFlags() >= 2) && (glyph[0] != 14 && glyph[0] != 15 || layerIdx == findObjectByGroup(intTable4[choice - 1]) && levelIndex == byteTableN[choice - 1]) && (glyph[0] != 22 || layerIdx == findObjectByGroup(intTable5[choice - 1])))
                    {
                        int freeIdx;
                        byte kind;
                        int mode;
                        int arg;
                        // Kind 11 becomes a kind 12 entry naming the actor from findFreeSlot when
                        // it is in 1..6. Otherwise the object itself is listed with mode 1.
                        if (glyph[0] == 11 && (freeIdx = findFreeSlot()) >= 1 && freeIdx <= 6)
                        {
                            setActorFlag(freeIdx, 4, true);
                            kind = 12;
                            mode = 0;
                            arg = freeIdx;
                        }
                        else
                        {
                            kind = glyph[0];
                            mode = 1;
                            arg = layerIdx;
                        }
                        addLayerEntry(kind, mode, arg);
                    }
                }
            }
        }
    }

    private static void setAllVisible (boolean visible)
    {
        for (int i = 0; i < 9; i++)
        {
            // Only actors with flag 2 change, and actor 0 skips setUnitAnimation.
            if (hasActorFlag(i, 2))
            {
                if (i != 0)
                {
                    setUnitAnimation(i);
                }
                setActorFlag(i, 32, visible);
                actorFrozen[i] = visible;
            }
        }
    }

    private static int countActiveSlots ()
    {
        int count = 0;
        for (int i = 0; i < 9; i++)
        {
            if (hasActorFlag(i, 2))
            {
                count++;
            }
        }
        return count;
    }

    private static int findObjectByGroup (int group)
    {
        // Every enemies entry must be non-null here. Returns the first match, or -1.
        for (int i = 0; i < enemies.length; i++)
        {
            if (enemies[i].font != null && enemies[i].font.sheetId == group)
            {
                return i;
            }
        }
        return -1;
    }

    // Adds a (kind, mode, arg) entry unless an identical one is already present.
    private static void addLayerEntry (int kind, int mode, int arg)
    {
        boolean found = false;
        for (int i = 0; i < cooldown; i++)
        {
            if (channelParams[i][0] == kind && channelParams[i][1] == mode && channelParams[i][2] == arg)
            {
                found = true;
                break;
            }
        }
        if (!found)
        {
            // No bounds check, so channelParams needs a row for every distinct entry added between
            // resetLayers calls. Each value must fit in a byte.
            channelParams[cooldown][0] = (byte) kind;
            channelParams[cooldown][1] = (byte) mode;
            channelParams[cooldown][2] = (byte) arg;
            cooldown++;
        }
    }

    private static void resetLayers ()
    {
        cooldown = 0;
    }

    private static String describeLayer (int index)
    {
        byte kind = channelParams[index][0];
        String text = labels[kind];
        byte arg;
        StringBuffer buffer;
        // Only kinds 0 and 12 append a name; their arg is an actor slot indexing the nine
        // itemNames2 entries.
        if (kind == 0)
        {
            arg = channelParams[index][2];
            buffer = new StringBuffer();
        }
        else
        {
            if (kind != 12)
            {
                return text;
            }
            arg = channelParams[index][2];
            buffer = new StringBuffer();
        }
        text = buffer.append(text).append(" ").append(itemNames2[arg]).toString();
        return text;
    }

    private static int pickLayerEntry ()
    {
        // Priority is kind 3 first, then kind 11 or 12, then kind 0, else entry 0. With no entries
        // it still returns 0, so callers must check cooldown.
        if (cooldown > 1)
        {
            for (int i = 0; i < cooldown; i++)
            {
                if (channelParams[i][0] == 3)
                {
                    return i;
                }
            }
            for (int i = 0; i < cooldown; i++)
            {
                if (channelParams[i][0] == 11 || channelParams[i][0] == 12)
                {
                    return i;
                }
            }
            for (int i = 0; i < cooldown; i++)
            {
                if (channelParams[i][0] == 0)
                {
                    return i;
                }
            }
        }
        return 0;
    }

    private static int findFreeSlot ()
    {
        // Returns the first slot 1..8 whose actor flag 2 is set, or -1.
        for (int i = 1; i < 9; i++)
        {
            if (hasActorFlag(i, 2))
            {
                return i;
            }
        }
        return -1;
    }

    private static String getMessage (int index)
    {
        String text = itemNames[index];
        if (choice == 3 && index == 1)
        {
            text = getCachedString(0, 87);
        }
        return text;
    }

    private static void drawDashedBar (Graphics graphics, int color, int thickness, int x, int y, int length, boolean horizontal, boolean reverse)
    {
        int step = reverse ? -1 : 1;
        int begin = horizontal ? x : x - length + 2;
        int spanStart;
        int spanLen;
        if (horizontal)
        {
            spanStart = x;
            spanLen = length;
        }
        else
        {
            spanStart = x;
            spanLen = 2;
        }
        int end = spanStart + spanLen;
        if (!horizontal)
        {
            y += (length >> 1) - 1;
            step = -step;
        }
        graphics.setColor(color);
        // Draws 2-pixel blocks one row apart as a diagonal staircase. With length 8 horizontal,
        // blocks go at x, x+2, x+4, x+6 on rows y..y+3. Vertical runs from x-6 at y+3 up to x at
        // y, and reverse flips the row direction.
        for (int pos = begin; pos < end; pos += 2)
        {
            graphics.fillRect(pos, y, 2, thickness);
            y += step;
        }
    }

}
