import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas. Nearly all state is static, so every instance shares it.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    public static boolean isPaused = false;
    public static boolean isStarted = false;
    public static String[][] textPages = new String[8][];
    public static int volume = 50;
    public static boolean soundLoaded = false;
    private static boolean musicOn;
    private static Player player = null;
    public Graphics graphics;
    public Thread gameThread = null;
    public static int[] menuStack = new int[8];
    public static int currentIndex = 0;
    public static boolean inputLocked;
    public SpriteNode mainSprite;
    public static String[] labels;
    public static String[] dayNames;
    private static byte[] pairTable;
    public static byte[][] frameData2;
    public static String[] messages;
    public static byte[] stageFlags;
    public static byte[] stageValues;
    public static byte[][] stageGrid;
    public static short[] timeTable;
    private static SpriteNode statIcons;
    private static SpriteNode unitIcons;
    public static SpriteNode backgroundSprite;
    public static boolean helpShown;
    public static byte[] levels;
    public static short[] itemPrices;
    public static byte[][] bonusTable;
    public SpriteNode cursor2;
    private static SpriteNode cursorSprite2;
    private static boolean fullClip;
    public static boolean gameStarted;
    public static boolean hideScreen;
    public static int screenHeight = 208;
    public static boolean hasSave;
    public static boolean bonusUnlocked;
    public static boolean changed;
    public static boolean cancelled;
    public static boolean gameOver;
    public static int pressedKey;
    public static int releasedKey;
    public static byte[] inventory = new byte[6];
    public static int scrollX;
    public static int scrollY;
    private static byte[][] byteGrid;
    private static int currentPlayer;
    private static byte[][] skillLevels = new byte[9][6];
    public static int selectedIndex;
    public static int comboCount;
    public static int bonusCount2;
    private static boolean compactMenu;
    public static boolean pendingReset;
    public static int energy;
    public static boolean lowHealth;
    public static int attackCount;
    public static int shownItemKind;
    public static int counter2;
    public static boolean fadeIn;
    public static boolean bossSpawned;
    public static int energy2;
    public static int menuOffset;
    public static int lastSelection = -1;
    public static int lastMenu = -1;
    public static int messageTimer;
    public static int messageIndex;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int dialogState;
    public static int dialogLine;
    public static int dialogPage;
    public static int cursorY;
    public static int pendingEvent;
    public static boolean autoMode2;
    public static SpriteNode[] enemies;
    public static int levelIndex;
    public static boolean spawnPending;
    public static byte[][] channelParams;
    public static int cooldown;
    public static int bannerY;
    public static int choiceTarget;
    public static int currentDay;
    public static int busyMask;
    public static byte actionActive;
    public static byte actionTarget;
    public static byte actionIndex;
    public static byte actionStep;
    public static int dawnTime;
    public static int shakeY;
    public static int lastEnd;
    public static boolean needsRedraw;
    public static boolean refreshTop;
    public static boolean refreshLabel;
    public static boolean itemChanged;
    public static int lastFrameTime;
    public static int lastZone;
    public static short lastItem;
    private static SpriteNode smallFont;
    private static SpriteNode textRenderer;
    private static SpriteNode boldFont;
    private static SpriteNode minusFont;
    private static SpriteNode boldFont2;
    private static SpriteNode titleFont;
    private static short[] slotValues;
    private static short money;
    private static byte[] clearedFlags;
    private static byte[] achievements;
    private static byte[] charLevel;
    private static int[] baseStats;
    private static byte[] deltas;
    public static int accessMask;
    public static int bonusTotal;
    public static int changedIndex;
    public static int[][] matrix;
    public static int pendingItems;
    public static int choice;
    public static byte currentAction;
    public static boolean[] actionDone3;
    public static boolean actionTriggered;
    public static boolean actionWaiting;
    public static byte[][] boardData;
    public static int cellMask;
    public static int[] spriteX;
    public static int[] spriteY;
    public static int phase;

    /**
     * Each top-bar field is redrawn only when needsRedraw or its own dirty flag is set; that flag
     * is then cleared and the drawn value kept. needsRedraw is cleared at the end, so it forces
     * one full pass.
     */
    private void drawPanel() {
        if (fullClip && ! compactMenu ) {
            if (needsRedraw || refreshTop) 
            {
                drawShadowText( formatClock(bannerY), 1, 1, 0);
                lastFrameTime = bannerY;
                refreshTop = false;
            }
            if (needsRedraw || refreshLabel) 
            {
                drawShadowText(dayNames[currentDay], 40, 1, 0);
                lastZone = currentDay;
                refreshLabel = false;
            }
            if (needsRedraw || itemChanged) 
            {
                drawShadowText("$" + money, 175, 1, 8);
                lastItem = money;
                itemChanged = false;
            }
        }
        if (!hideScreen && menuStack[currentIndex] == 9) 
        {
            if (hasSave) 
            {
                cursorSprite2.setSequence(1);
                cursorSprite2.drawClipped(graphics);
                cursorSprite2.update();
                if (cooldown > 0) 
                    drawIconPair(-1, 2);
            } else {
                if (cooldown > 0)
                    drawIconPair(3, 2);
                else
                    drawIconPair(3, -1);
            }
        }
        needsRedraw = false;
    }
    
    /**
     * Draws the 176 by 40 info card for a channel slot: a one-pixel white frame, a title band and
     * a row of signed changes. Negative numbers use minusFont. The shown kind is recorded in
     * shownItemKind.
     */
    private void drawItemCard(int slot) {
        byte kind;
        byte index;
        int cost;
        int x;

        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 1, 40);
        graphics.fillRect(175, 0, 1, 40);
        graphics.fillRect(0, 0, 176, 1);
        graphics.fillRect(0, 39, 176, 1);
        graphics.setColor(2065407);
        graphics.fillRect(1, 1, 174, 16);
        graphics.setColor(545965);
        graphics.fillRect(1, 16, 174, 23);
        kind  = channelParams[slot][0];
        index = channelParams[slot][2];
        textRenderer.drawText(graphics, describeLayer(slot), 4, 5, 0, 0);
        // The time is skipped only for kind 0 with index 7, and also when the price is zero.
        if(kind != 0 || index != 7) 
        {
            // itemPrices holds seconds, so 125 shows as minutes 2 and seconds "05", joined by a
            // cached string.
            int minutes = itemPrices[kind] / 60;
            int seconds = itemPrices[kind] % 60;
            if (minutes > 0 || seconds > 0) 
                textRenderer.drawText(graphics, (new StringBuffer()).append(minutes).append(getCachedString(0, 20))
                                            .append(seconds >= 10 ? "" : "0").append(seconds).toString(), 172, 5, 0, 8);
        }
        // Entries are counted before drawing so the row can be centered, and this count must match
        // what the loops below draw. Each entry is 38 pixels: 10 for the icon and 28 for the
        // number. Three entries start at 93 - 57 = 36.
        int count = 0;
        cost = computeCost(kind);
        for(int loopIdx = 0; loopIdx < 4; loopIdx++) 
        {
            byte value;
            if((value = computeStat(loopIdx, bonusTable[kind][loopIdx], levels[kind], kind)) != 0)
                count++;
        }
        if(cost != 0) 
            count++;
        if(kind == 12) 
            count++;
        // center the row of stat entries, each 38 pixels wide
        x = 93 - (38 * count >> 1);
        for(int j = 0; j < 4; j++) 
        {
            byte value;
            byte delta = adjustStat(value = computeStat(j, bonusTable[kind][j], levels[kind], kind), j);
            if (value != 0) 
            {
                statIcons.setSequence(5 + j);
                statIcons.setPosition(x, 27);
                statIcons.drawClipped(graphics);
                x += 10;
                String   text;
                SpriteNode font   = boldFont2;
                if(delta < 0) 
                    font = minusFont;
                text = (new StringBuffer()).append(delta > 0 ? "+" : "").append(delta).toString();
                font.drawText(graphics, text, x, 28, 0, 2);
                x += 28;
            }
        }
        if(cost != 0) 
        {
            short gold;
            gold = adjustGold(cost);
            statIcons.setSequence(9);
            statIcons.setPosition(x, 27);
            statIcons.drawClipped(graphics);
            x += 10;
            String   text;
            SpriteNode font   = boldFont2;
            if(gold < 0) 
                font = minusFont;
            text = (new StringBuffer()).append(gold > 0 ? "+" : "").append(gold).toString();
            font.drawText(graphics, text, x, 28, 0, 2);
            x += 28;
        }
        if(kind == 12) 
        {
            byte base = scaleByLevel(5, levels[kind]);
            byte stats[] = new byte[4];
            for(int j = 0; j < 4; j++)
                stats[j] = computeStat(j, bonusTable[12][j], levels[12], 12);
            // The unit index picks its two slots from pairTable. On a tie the second slot counts
            // as the weaker one.
            byte first  = pairTable[(index << 1) + 0];
            byte second = pairTable[(index << 1) + 1];
            byte weaker = slotValues[first ] + stats[first ] < slotValues[second] + stats[second]
                ? first
                : second;
            byte excess;
            // Trims the shown gain so level plus gain does not pass the weaker slot plus its stat.
            // Example: slot 10, stat 2, level 9, base 5 gives excess 2 and base 3. The trim
            // applies only when the level is above 0.
            if((excess = (byte)((charLevel[index] - slotValues[weaker]) - stats[weaker] + base)) > 0 && charLevel[index] > 0)
                base -= excess;
            {
                byte hpDelta;
                hpDelta = adjustHp(base, index);
                // The icon sequence is index - 1, so index must be at least 1.
                unitIcons.setSequence(index - 1);
                unitIcons.setPosition(x, 27);
                unitIcons.drawClipped(graphics);
                x += 10;
                String text;
                SpriteNode font   = boldFont2;
                if(hpDelta < 0) 
                    font = minusFont;
                text = (new StringBuffer()).append(hpDelta > 0 ? "+" : "").append(hpDelta).toString();
                font.drawText(graphics, text, x, 28, 0, 2);
            }
        }
        shownItemKind = kind;
    }

    /**
     * Places and draws the selection cursor; a negative slot does nothing. Kind 1 aims at the
     * enemy's far corner, and kind 0 at 45 pixels above the sprite. Any kind other than -1 draws
     * the cursor, at its last position if neither branch moved it.
     */
    private void positionCursor(int slot)
    {
        if(slot >= 0) 
        {
            byte kind  = channelParams[slot][1];
            byte index = channelParams[slot][2];
            SpriteNode cursor;
            int x;
            int y;
            if(kind == 1) 
            {
                SpriteNode node = enemies[index];
                cursor = this.cursor2;
                x = node.posX + node.spanWidth;
                y = node.posY + node.spanHeight;
                cursor.setPosition(x, y);
            } else
            if(kind == 0) 
            {
                cursor = this.cursor2;
                x = spriteX[index] + 0;
                y = spriteY[index] - 45;
                cursor.setPosition(x, y);
            }
            if(kind != -1) 
            {
                this.cursor2.update();
                this.cursor2.drawClipped(graphics);
            }
        }
    }

    /**
     * Order matters here. Fonts that share a sheet are created after its owner, and a sheet is
     * unloaded only after every font that caches from it has done so.
     */
    private static void initFonts() {
        SpriteNode.charTable = getPageData(1);
        textRenderer = createFont(2, 1, 7, 1, 4, null, true);
        smallFont = createFont(2, 0, 7, 1, 4, textRenderer.font, true);
        boldFont = createFont(2, 2, 7, 1, 4, textRenderer.font, false);
        minusFont = createFont(3, 1, 7, 1, 4, null, true);
        boldFont2 = createFont(3, 0, 7, 1, 4, minusFont.font, true);
        minusFont.font.unload();
        titleFont = createFont(4, 0, 8, 0, 4, null, true);
        titleFont.font.unload();
    }

    /**
     * The shadow is drawn one pixel down and right first, so the main text lands on top.
     */
    private void drawShadowText(String text, int x, int y, int align)
    {
        smallFont.drawText(graphics, text, x + 1, y + 1, 0, align);
        textRenderer.drawText(graphics, text, x, y, 0, align);
    }

    /**
     * cursorY, pendingCount and pendingFlags live on the sheet, not the node. Fonts sharing a
     * sheet therefore share them, and the last call wins; the shared sheets here all get the same
     * values. When a sheet is passed in, the newly made SpriteSheet is dropped.
     */
    private static SpriteNode createFont(int sheetId, int fontIndex, int cursorY, int pending, int flags, SpriteSheet sheet, boolean cache)
    {
        SpriteNode node;
        node = new SpriteNode();
        node.font = new SpriteSheet();
        if(sheet == null) node.font.loadSheet(sheetId, (short[][])null);
        else node.font = sheet;
        node.fontIndex = fontIndex;
        if(cache) node.font.cacheFrames(fontIndex, 0, -1, -1);
        node.font.cursorY = cursorY;
        node.font.pendingCount = pending;
        node.font.pendingFlags = flags;
        return node;
    }

    /**
     * Starts a new game. choice is 1-based and indexes frameData2 and byteGrid at choice - 1. Slot
     * values are set before any level because adjustValue caps each level by its unit's slot
     * values.
     */
    private static void resetGame3()
    {
        gameStarted = true;
        for(int i = 0; i < 4; i++) 
            setValue(i, frameData2[choice - 1][i]);
        adjustValue(0, 15);
        for(int i = 1; i < 9; i++) 
        {
            // Zeroing first makes the old level 0, so adjustValue records a delta only for a
            // negative start value.
            charLevel[i] = 0;
            adjustValue(i, byteGrid[choice - 1][i - 1]);
            baseStats[i] = bannerY;
        }
        energy2 = 0;
        setMoney(15);
        energy = absoluteMinute(1, 12 * 60);
        lowHealth = false;
        comboCount = 0;
        accessMask = 0;
        attackCount = -1;
        fadeIn = false;
        bossSpawned = false;
        counter2 = 0;
        bonusTotal = 0;
        for(int i = 0; i < inventory.length; i++) 
            inventory[i] = 0;
        spawnPending = true;
        phase = 0;
        resetSchedule();
        computeCellMask();
        copyCellMatrix();
        changedIndex = -1;
        bonusCount2 = -1;
    }

    private static void setValue(int slot, int value)
    {
        // Clamps to 0..99, so 120 becomes 99 and -5 becomes 0.
        slotValues[slot] = (short)Math.min(Math.max(value, 0), 99);
    }

    /**
     * pairTable holds two slot indices per unit, at 2*unit and 2*unit+1. The lower-valued slot is
     * returned, or the second one on a tie.
     */
    private static int getWeakerIndex(int unit)
    {
        byte first = pairTable[(unit << 1) + 0];
        byte second = pairTable[(unit << 1) + 1];
        byte weaker = slotValues[first] >= slotValues[second] ? second : first;
        return weaker;
    }

    private static int getMaxValue(int unit)
    {
        // The cap never falls below the current level, so a level already above the weaker slot is
        // kept rather than cut.
        return Math.max(slotValues[getWeakerIndex(unit)], charLevel[unit]);
    }
    
    /**
     * Sets a unit's level, clamped to -99 below and to getMaxValue above. A drop is stored in
     * deltas as a negative number, and a rise leaves deltas alone. Example: level 10, cap 12,
     * request 20 gives 12, with diff 2 against delta 10.
     */
    private static void adjustValue(int unit, int value)
    {
        byte old;
        int delta = value - (old = charLevel[unit]);
        charLevel[unit] = (byte)Math.min(Math.max(value, -99), getMaxValue(unit));
        int diff;
        if((diff = charLevel[unit] - old) < 0) 
            deltas[unit] = (byte)diff;
        // remember the unit whose increase was capped
        if(autoMode2 && Math.abs(diff) < Math.abs(delta) && delta > 0 && charLevel[unit] < 99)
        {
            changedIndex = unit;
        }
    }

    private static void setMoney(int amount)
    {
        // Clamps to 0..9999, which always fits in a short.
        money = (short)Math.min(Math.max(amount, 0), 9999);
    }

    /**
     * Menu 26 counts only for the given player, while menus 51 and 52 count for any player.
     */
    private static boolean isTargetScreen(int screen)
    {
        if((menuStack[currentIndex] == 26 && currentPlayer == screen) || menuStack[currentIndex] == 51 || menuStack[currentIndex] == 52)
            return true;
        return false;
    }

    /**
     * Only the first 7 entries are checked, and any nonzero value counts as set. countFlags counts
     * only entries equal to 1.
     */
    private static boolean allFlagsSet()
    {
        for(int i = 0; i < 7; i++) 
        if(clearedFlags[i] == 0) 
            return false;
        return true;
    }

    private static int countFlags()
    {
        int count = 0;
        for(int i = 0; i < 7; i++) 
            if(clearedFlags[i] == 1)
            {
                count++;
            }
        return count;
    }

    /**
     * bonusUnlocked and changed are set even when cancelled; only the achievement mark is skipped.
     */
    private static void setPending(int index, boolean value)
    {
        bonusUnlocked = value;
        changed = true;
        if (!cancelled)
            achievements[index] = 1;
    }

    /**
     * Appends {type, arg, step} with no bounds check, so matrix must have room for every queued
     * entry.
     */
    private static void enqueue(int type, int arg, int step) 
    {
        int[] entry;
        entry = new int[3];
        entry[0] = type;
        entry[1] = arg;
        entry[2] = step;
        matrix[pendingItems] = entry;
        pendingItems++;
    }

    /**
     * Removes and returns the oldest entry, shifting the rest down by one; returns null when the
     * queue is empty. Steps 1 and 2 also call loadLevel and set pendingReset. Any other step, and
     * step 1 for a unit at level 0 or below, is returned without that.
     */
    private static int[] dequeue()
    {
        int entry[] = null;
        if(pendingItems > 0) 
        {
            entry = matrix[0];
            for(int i = 0; i < pendingItems - 1; i++) 
                matrix[i] = matrix[i + 1];
            pendingItems--;
            byte pre[];
            byte post[];
            int duration;
            switch (entry[2]) 
            {

            case 1:
                int unit = entry[1];
                if(charLevel[unit] > 0) 
                {
                    // Takes at most 3 levels and never goes below 0: level 2 gives -2, level 5
                    // gives -3.
                    int penalty = -3;
                    
                    if(charLevel[unit] < 3)
                        penalty = -charLevel[unit];
                    byte values[];
                    (values = new byte[9])[unit] = (byte)penalty;
                    pre = null;
                    post = values;
                    duration = 0;
                    break;
                } else
                {
                    return entry;
                }

            case 2:
                pre = null;
                post = null;
                duration = 40;
                break;

            default:
                return entry;
            }
            loadLevel(pre, post, duration);
            pendingReset = true;
        }
        return entry;
    }
    
    /**
     * A save counts as present only if the store opens and record 1 gives at least one byte. Any
     * exception means no save.
     */
    private static boolean hasSaveRecord()
    {
        try 
        {
            RecordStore store;
            byte record[] = (store = RecordStore.openRecordStore("TheOC", false)).getRecord(1);
            DataInputStream stream;
            (stream = new DataInputStream(new ByteArrayInputStream(record))).readByte();
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Reads the save record in the order saveGame writes it. loadStageData and resetGame3 run
     * before the rest is read, so any value not in the record keeps what resetGame3 set. On a read
     * error the method returns quietly, keeping the fields read so far.
     */
    private static void loadGame()
    {
        try
        {
            RecordStore store;
            byte record[] = (store = RecordStore.openRecordStore("TheOC", false)).getRecord(1);
            store.closeRecordStore();
            DataInputStream stream;
            choice = (stream = new DataInputStream(new ByteArrayInputStream(record))).readByte();
            loadStageData();
            resetGame3();
            // The clock goes through setCurrentTime rather than straight into bannerY. The stored
            // value is whichever one saveGame chose at its step-7 check.
            setCurrentTime(stream.readInt());
            levelIndex = stream.readByte();
            // Array lengths are not stored. Each helper reads as many values as the target array
            // holds, so array sizes must equal those at save time.
            readShorts(stream, slotValues);
            money = stream.readShort();
            stream.read(charLevel);
            stream.read(levels);
            readInts(stream, baseStats);
            // skillLevels is 9 by 6, stored as 54 single bytes.
            for(int i = 0; i < 9; i++)
                for(int j = 0; j < 6; j++)
                    skillLevels[i][j] = stream.readByte();

            stream.read(deltas);
            accessMask = stream.readInt();
            busyMask = stream.readInt();
            actionActive = stream.readByte();
            actionTarget = stream.readByte();
            actionIndex = stream.readByte();
            actionStep = stream.readByte();
            dawnTime = stream.readInt();
            shakeY = stream.readInt();
            lastEnd = stream.readInt();
            currentAction = stream.readByte();
            setSection(currentAction);
            readBooleans(stream, actionDone3);
            actionTriggered = stream.readBoolean();
            actionWaiting = stream.readBoolean();
            energy = stream.readInt();
            hasSave = stream.readBoolean();
            stream.read(clearedFlags);
            lowHealth = stream.readBoolean();
            attackCount = stream.readInt();
            counter2 = stream.readInt();
            fadeIn = stream.readBoolean();
            bossSpawned = stream.readBoolean();
            bonusTotal = stream.readInt();
            stream.read(inventory);
            for(int i = 0; i < 4; i++)
                stream.read(boardData[i]);

            cellMask = stream.readInt();
            return;
        }
        catch(Exception e1)
        {
            return;
        }
    }
    
    /**
     * Writes the save record. The field order here must match loadGame exactly, since nothing but
     * position identifies each value. gameOver is cleared first, so the flag drops even when
     * pendingEvent is not -1 and nothing is saved. An exception before setRecord leaves the stored
     * record as it was.
     */
    private static void saveGame()
    {
        gameOver = false;
        if(pendingEvent != -1)
            return;
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeByte(choice);
            DataOutputStream writer;
            int choiceValue;
            // When the action target's bit is set in busyMask and the step is 7, choiceTarget is
            // stored instead of the current bannerY. The in-memory values are not changed.
            if(actionTarget != -1 && actionStep == 7 && (busyMask & 1 << actionTarget) != 0)
                choiceValue = choiceTarget;
            else
                choiceValue = bannerY;
            writer = out;
            writer.writeInt(choiceValue);
            out.writeByte(levelIndex);
            writeShorts(out, slotValues);
            out.writeShort(money);
            out.write(charLevel);
            out.write(levels);
            writeInts(out, baseStats);
            // write(int) keeps only the low byte, which matches readByte on load.
            for(int i = 0; i < 9; i++)
                for(int j = 0; j < 6; j++)
                    out.write(skillLevels[i][j]);

            out.write(deltas);
            out.writeInt(accessMask);
            out.writeInt(busyMask);
            out.writeByte(actionActive);
            out.writeByte(actionTarget);
            byte stepToWrite;
            // In the same way, step 7 with actionIndex's bit set in busyMask is saved as step 2,
            // so a reload resumes from step 2.
            if(actionIndex >= 0 && actionStep == 7 && (busyMask & 1 << actionIndex) != 0)
                stepToWrite = 2;
            else
                stepToWrite = actionStep;
            out.writeByte(actionIndex);
            out.writeByte(stepToWrite);
            out.writeInt(dawnTime);
            out.writeInt(shakeY);
            out.writeInt(lastEnd);
            out.writeByte(currentAction);
            writeBooleans(out, actionDone3);
            out.writeBoolean(actionTriggered);
            out.writeBoolean(actionWaiting);
            out.writeInt(energy);
            out.writeBoolean(hasSave);
            out.write(clearedFlags);
            out.writeBoolean(lowHealth);
            out.writeInt(attackCount);
            out.writeInt(counter2);
            out.writeBoolean(fadeIn);
            out.writeBoolean(bossSpawned);
            out.writeInt(bonusTotal);
            out.write(inventory);
            for(int i = 0; i < 4; i++)
                out.write(boardData[i]);

            out.writeInt(cellMask);
            byte data[] = buffer.toByteArray();
            RecordStore store;
            // The first record added to a new store gets ID 1, the ID that setRecord and getRecord
            // use afterwards.
            if((store = RecordStore.openRecordStore("TheOC", true)).getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            } else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }
    
    /**
     * Only the first 6 achievement entries are cleared.
     */
    private static void resetOptions()
    {
        cursorY = 0;
        musicOn = true;
        helpShown = false;
        for(int i = 0; i < 6; i++) 
            achievements[i] = 0;
    }
    
    /**
     * Reads the options record in the order saveOptions writes it. On any error the method
     * returns, keeping values already read.
     */
    private static void loadOptions()
    {
        try 
        {
            RecordStore store;
            byte record[] = (store = RecordStore.openRecordStore("TheOCOptions", false)).getRecord(1);
            store.closeRecordStore();
            DataInputStream stream;
            musicOn = (stream = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
            cursorY = stream.readInt();
            stream.read(achievements);
            helpShown = stream.readBoolean();
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Record layout: music flag, cursorY, achievement bytes, help flag. The buffer size is only a
     * starting capacity.
     */
    private static void saveOptions()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(32);
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeBoolean(musicOn);
            out.writeInt(cursorY);
            out.write(achievements);
            out.writeBoolean(helpShown);
            byte data[] = buffer.toByteArray();
            RecordStore store;
            if((store = RecordStore.openRecordStore("TheOCOptions", true)).getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }
    
    private static void writeShorts(DataOutputStream stream, short values[])
        throws Exception
    {
        for(int i = 0; i < values.length; i++)
            stream.writeShort(values[i]);

    }
    
    private static void readShorts(DataInputStream stream, short values[])
        throws Exception
    {
        for(int i = 0; i < values.length; i++)
            values[i] = stream.readShort();

    }
    
    private static void writeInts(DataOutputStream stream, int values[])
        throws Exception
    {
        for(int i = 0; i < values.length; i++)
            stream.writeInt(values[i]);

    }
    
    private static void readInts(DataInputStream stream, int values[])
        throws Exception
    {
        for(int i = 0; i < values.length; i++)
            values[i] = stream.readInt();

    }
    
    private static void writeBooleans(DataOutputStream stream, boolean values[])
        throws Exception
    {
        for(int i = 0; i < values.length; i++)
            stream.writeBoolean(values[i]);

    }
    
    private static void readBooleans(DataInputStream stream, boolean values[])
        throws Exception
    {
        for(int i = 0; i < values.length; i++)
            values[i] = stream.readBoolean();

    }

}
