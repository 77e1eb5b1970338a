import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static GameCanvas instance;
    public static boolean isNokia6600v3 = false;
    public static boolean isNokiaN70 = false;
    public static boolean hasTrack2Volume = false;
    public static int track2Volume = 30;
    public static int loadedPack = -1;
    public static int lastPack = -1;
    public static int entryCount;
    public static int[] entryOffsets;
    public static byte[][] entryData;
    public static InputStream packStream;
    public static byte[][][] cachedPackData = new byte[25][][];
    public static int[][] cachedPackOffsets = new int[25][];
    public static int[] cachedPackCounts = new int[25];
    public static byte[][] textBytes = new byte[8][];
    public static short[][] textOffsets = new short[8][];
    public static String[][] textStrings = new String[8][];
    public static int randomSeed = (int) System.currentTimeMillis();
    public static int soundVolume = 50;
    // 0: one shared player, 1: a pool of prefetched players
    public static int soundMode = 1;
    // when set, looping sounds are restarted by hand instead of by setLoopCount
    public static boolean manualLoop = false;
    public static int loopingSound = -1;
    private static boolean soundEnabled;
    public static byte[][] soundData;
    public static int[] soundPriorities = {1, 1, 4, 3, 3, 3, 3, 3, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 1, 4};
    private static Player musicPlayer = null;
    private static int currentMusic = -1;
    // sounds with the lowest value are released first when the pool is full
    public static int[] soundRetention = {10, 4, 4, 1, 1, 1, 1, 1, 1, 10, 1, 3, 3, 10, 10, 1, 1, 3, 1, 10};
    public static Player[] soundPlayers = null;
    public static int currentSound = -1;
    public static long lastLoopCheck = 0L;
    public static int latchedKeys;
    public static int keyFlags;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int inputLock;
    public static int[] stats = new int[7];
    private static final int[] BLOCK_COUNTS;
    private static final int[] MAX_FRAME_DELAY;
    private static final int[] SPEED_PER_LEVEL;
    public static short[] REAL_ADD_X;
    public static short[] REAL_ADD_Y;
    public static byte[] SCROLL_DOWN_OWN;
    public static boolean optionFlag;
    public static byte[] choiceIndices;
    public static byte[] choiceOffsets;
    private static SpriteNode[] bg_layers;
    private static String[] arrowStrings;
    private static int messageX;
    private static int messageY;
    private static int menuWidth;
    private static int charWidth;
    private static int menuY;
    public static boolean complete;
    public static boolean quit_game;
    public static short answerC;
    public static boolean is_menu_showing;
    private static final int[] MENU_ORDER;
    public static int[] wandValues;
    public static byte[] wandTypes;
    public static byte[] wandStates;
    public static byte[] wandFrames;
    public static int[] wandCounters;
    public static byte[] wandDirs;
    public static byte[] wandSteps;
    public static byte[] wandFlags;
    public static byte[] WAND_POS_IX;
    public static byte[][] Wands;
    private static int[] panelColors;
    private static Entity[] entities;
    public static short menuCursor;
    // cosine of 0..90 degrees, scaled by 4096
    public static final int[] COS_TABLE;
    public static boolean effectActive;
    public static boolean effectPending;
    public static boolean effectDone;
    public static int[] sparkX;
    public static int[] sparkY;
    public static int[] sparkDx;
    public static int[] sparkDy;
    public static int[] sparkLife;
    public static int sparkCount;
    public static int[] trailX;
    public static int[] trailY;
    public static int trailCount;
    public static boolean redrawAll;
    private static short[] bonusValues;
    private static byte[] levelFlags;
    private static byte[] keys;
    private static byte[] slotKinds;
    private static int[] slotTimes;
    private static byte[] slotStates;
    private static boolean slotsDirty;
    public static int[][] paths;
    public static int[] DIR_VECTORS;
    public static byte[] MOVE_OFFSETS;
    public static SpriteNode[] eventSprites;
    public static int[] eventX;
    public static int[] eventY;
    public static int[] eventTargetX;
    public static int[] eventTargetY;
    public static int[] eventSpeedX;
    public static int[] eventSpeedY;
    public static int[] eventFrame;
    public static int[] eventDelay;
    public static int[] eventTimer;
    public static int[] eventType;
    public static int[] eventPath;
    public static byte[] eventState;
    public static byte[][] eventData;
    public static boolean[] eventActive;
    public static int[] eventValue;
    private static int[] eventStartX;
    private static int[] eventStartY;
    private static int[] eventEndX;
    private static int[] eventEndY;
    private static int[] eventStep;
    private static int[] eventSteps;
    public static int[] eventScore;
    private static int[] eventOffsetX;
    private static int[] eventOffsetY;
    private static int[] eventWidth;
    private static int[] eventHeight;
    private static boolean[] eventVisible;
    public static int[] eventOwner;

    static {
        int[] tossIds = {5, 6};
        BLOCK_COUNTS = new int[]{3, 3};
        MAX_FRAME_DELAY = new int[]{8, 10};
        SPEED_PER_LEVEL = new int[]{45, 40};
        REAL_ADD_X = new short[]{81, 66, 84, 8, 146, 64, 141};
        REAL_ADD_Y = new short[]{88, 46, 110, 62, 135, 78, 75};
        SCROLL_DOWN_OWN = new byte[]{3, 1, 5, 0, 2, 6, 4};
        optionFlag = true;
        choiceIndices = new byte[4];
        choiceOffsets = new byte[4];
        bg_layers = new SpriteNode[9];
        arrowStrings = null;
        messageX = 0;
        messageY = 0;
        menuWidth = 176;
        charWidth = 8;
        menuY = 172;
        complete = false;
        quit_game = true;
        answerC = -1;
        is_menu_showing = false;
        MENU_ORDER = new int[]{0, 1, 2};
        Font.getFont(0, 1, 16);
        Font.getFont(0, 0, 8);
        wandValues = new int[5];
        wandTypes = new byte[5];
        wandStates = new byte[5];
        wandFrames = new byte[5];
        wandCounters = new int[5];
        wandDirs = new byte[5];
        wandSteps = new byte[5];
        wandFlags = new byte[5];
        // Eight (dx, dy) pairs going clockwise from up: (0,-1), (1,-1), (1,0), (1,1), (0,1),
        // (-1,1), (-1,0), (-1,-1).
        WAND_POS_IX = new byte[]{0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
        Wands = new byte[5][3];
        panelColors = new int[]{12697256, 14740188, 13938572, 13749922, 13749922};
        entities = new Entity[3];
        menuCursor = 0;
        // The index is the angle in degrees. Index 60 holds 2048, half of 4096.
        COS_TABLE = new int[]{4096, 4095, 4094, 4090, 4086, 4080, 4074, 4065, 4056, 4046, 4034, 4021, 4006, 3991, 3974, 3956,
                3937, 3917, 3896, 3873, 3849, 3824, 3798, 3770, 3742, 3712, 3681, 3650, 3617, 3582, 3547, 3511, 3474,
                3435, 3396, 3355, 3314, 3271, 3228, 3183, 3138, 3091, 3044, 2996, 2946, 2896, 2845, 2793, 2741, 2687,
                2633, 2578, 2522, 2465, 2408, 2349, 2290, 2231, 2171, 2110, 2048, 1986, 1923, 1860, 1796, 1731, 1666,
                1600, 1534, 1468, 1401, 1334, 1266, 1198, 1129, 1060, 991, 921, 852, 782, 711, 641, 570, 499, 428, 357,
                286, 214, 143, 71, 0};
        effectActive = false;
        effectPending = false;
        effectDone = false;
        sparkX = new int[8];
        sparkY = new int[8];
        sparkDx = new int[8];
        sparkDy = new int[8];
        sparkLife = new int[8];
        sparkCount = 0;
        trailX = new int[8];
        trailY = new int[8];
        trailCount = 0;
        redrawAll = true;
        bonusValues = new short[4];
        levelFlags = new byte[7];
        keys = new byte[6];
        slotKinds = new byte[9];
        slotTimes = new int[9];
        slotStates = new byte[9];
        slotsDirty = false;
        paths = new int[10][];
        // Four (dx, dy) pairs: (1,0), (0,-1), (-1,0), (0,1).
        DIR_VECTORS = new int[]{1, 0, 0, -1, -1, 0, 0, 1};
        MOVE_OFFSETS = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0, -80, -80, 0, 0, 80, 80, 80, 80, -80, -80, -80, -80, 80};
        eventSprites = new SpriteNode[9];
        eventX = new int[9];
        eventY = new int[9];
        eventTargetX = new int[9];
        eventTargetY = new int[9];
        eventSpeedX = new int[9];
        eventSpeedY = new int[9];
        eventFrame = new int[9];
        eventDelay = new int[9];
        eventTimer = new int[9];
        eventType = new int[9];
        eventPath = new int[9];
        eventState = new byte[9];
        eventData = new byte[9][];
        eventActive = new boolean[9];
        eventValue = new int[9];
        eventStartX = new int[9];
        eventStartY = new int[9];
        eventEndX = new int[9];
        eventEndY = new int[9];
        eventStep = new int[9];
        eventSteps = new int[9];
        eventScore = new int[9];
        eventOffsetX = new int[9];
        eventOffsetY = new int[9];
        eventWidth = new int[9];
        eventHeight = new int[9];
        eventVisible = new boolean[9];
        eventOwner = new int[9];
    }

    public GameCanvas() {
        // The instance is published before platform detection, so the sound settings are already
        // known once the constructor returns.
        instance = this;
        detectPlatform();
    }

    // Sound settings per handset model
    private static void detectPlatform() {
        String platform = null;
        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception e1) {}
        if (platform == null) {
            return;
        }
        // The longer model prefixes are tested inside the shorter ones, so "Nokia6600/3..." still
        // gets the Nokia6600 settings.
        if (platform.startsWith("Nokia6600")) {
            if (platform.startsWith("Nokia6600/3")) {
                isNokia6600v3 = true;
            }
            soundMode = 1;
            manualLoop = false;
            soundVolume = 70;
            return;
        }
        if (platform.startsWith("Nokia7610")) {
            soundMode = 1;
            manualLoop = false;
            soundVolume = 80;
            return;
        }
        if (platform.startsWith("Nokia6670")) {
            soundMode = 1;
            manualLoop = false;
            soundVolume = 80;
            // Other Nokia6670 variants skip this return and keep the settings above.
            if (platform.startsWith("Nokia6670/4")) {
                hasTrack2Volume = true;
                track2Volume = 50;
                return;
            }
        } else {
            if (platform.startsWith("Nokia6630")) {
                soundMode = 1;
                manualLoop = false;
                soundVolume = 70;
                return;
            }
            if (platform.startsWith("Nokia6680")) {
                soundMode = 1;
                manualLoop = false;
                soundVolume = 70;
                return;
            }
            if (platform.startsWith("NokiaN70")) {
                soundMode = 1;
                manualLoop = true;
                soundVolume = 40;
                isNokiaN70 = true;
                return;
            }
            if (platform.startsWith("NokiaN91")) {
                soundMode = 0;
                soundVolume = 40;
                return;
            }
            // Unknown platforms keep the default volume of 50. When the property is missing, every
            // default stays.
            soundMode = 1;
            manualLoop = false;
        }
    }

    public final void resetStats() {
        // Starts at 1, so stats[0] survives a reset.
        for (int i1 = 1; i1 < 7; i1++) {
            stats[i1] = 0;
        }
        setGameState(0);
    }

    // Loads the resource pack "/a", "/b", ... into memory, or takes it from the cache
    private static void loadPack(int packIndex, boolean keep) {
        loadedPack = packIndex;
        lastPack = packIndex;
        if (cachedPackData[packIndex] != null) {
            entryData = cachedPackData[packIndex];
            entryOffsets = cachedPackOffsets[packIndex];
            entryCount = cachedPackCounts[packIndex];
            return;
        }
        String path = new StringBuffer().append("/").append(String.valueOf((char) (97 + packIndex))).toString();
        closeStream();
        try {
            packStream = "".getClass().getResourceAsStream(path);
            // The pack header is little-endian: a two-byte entry count, then one four-byte start
            // offset per entry. Entry i spans offsets[i] to offsets[i+1], so the last offset only
            // marks the end and only count - 1 entries carry data.
            entryCount = packStream.read() & 0xff;
            entryCount += (packStream.read() & 0xff) << 8;
            entryOffsets = new int[entryCount];
            for (int i1 = 0; i1 < entryCount; i1++) {
                entryOffsets[i1] = packStream.read() & 0xff;
                entryOffsets[i1] += (packStream.read() & 0xff) << 8;
                entryOffsets[i1] += (packStream.read() & 0xff) << 16;
                entryOffsets[i1] += (packStream.read() & 0xff) << 24;
            }
            entryData = new byte[entryCount][];
            for (int i1 = 0; i1 < entryCount - 1; i1++) {
                int size;
                if ((size = entryOffsets[i1 + 1] - entryOffsets[i1]) > 0) {
                    entryData[i1] = new byte[size];
                    for (int i3 = 0; i3 < size; i3++) {
                        entryData[i1][i3] = (byte) packStream.read();
                    }
                }
            }
            // The pack is cached only after a full read. If reading fails, nothing is cached,
            // entry fields may stay partly set, and the next call reads the file again.
            cachedPackData[packIndex] = entryData;
            cachedPackOffsets[packIndex] = entryOffsets;
            cachedPackCounts[packIndex] = entryCount;
            packStream.close();
            packStream = null;
            System.gc();
        } catch (Exception e1) {}
        System.gc();
    }

    private static void closeStream() {
        if (packStream != null) {
            try {
                packStream.close();
                packStream = null;
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    public static byte[] getEntry(int index) {
        byte[] entry = null;
        // Valid indices run from 0 to entryCount - 2, because the last offset only closes the
        // previous entry. An entry of zero size gives null.
        if (index >= 0 && index < entryCount - 1) {
            int size;
            if ((size = entryOffsets[index + 1] - entryOffsets[index]) == 0) {
                return null;
            }
            if (entryData != null) {
                entry = entryData[index];
            }
            return entry;
        }
        return null;
    }

    private static void loadText(int group, byte[] text, byte[] offsets) {
        textBytes[group] = text;
        if (offsets == null) {
            indexText(group);
            return;
        }
        // The offset table is a two-byte little-endian count followed by one two-byte
        // little-endian end offset per string, in the same format indexText builds.
        int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
        textOffsets[group] = new short[count];
        for (int i3 = 0; i3 < count; i3++) {
            textOffsets[group][i3] = (short) ((offsets[i3 * 2 + 2] & 0xff) + ((offsets[i3 * 2 + 3] & 0xff) << 8));
        }
        textStrings[group] = new String[count];
        for (int i3 = 0; i3 < count; i3++) {
            textStrings[group][i3] = readString(group, i3);
        }
    }

    private static void unloadText(int group) {
        textOffsets[group] = null;
        textBytes[group] = null;
        textStrings[group] = null;
        System.gc();
    }

    // Builds the string end offsets from the zero bytes that separate the strings
    private static void indexText(int group) {
        int length = textBytes[group].length;
        int count = 0;
        // Bytes after the last zero get no offset, so unterminated trailing text is never
        // readable.
        for (int i3 = 0; i3 < length; i3++) {
            if (textBytes[group][i3] == 0) {
                count++;
            }
        }
        textOffsets[group] = new short[count];
        int i3 = 0;
        for (int i4 = 0; i4 < length; i4++) {
            if (textBytes[group][i4] == 0) {
                textOffsets[group][i3++] = (short) (i4 + 1);
            }
        }
    }

    private static String readString(int group, int index) {
        // Groups outside 0 to 7, groups not loaded and out-of-range indices all give an empty
        // string.
        if (group >= 0 && group < 8 && textBytes[group] != null) {
            if (index >= 0 && index < textOffsets[group].length) {
                // Each offset is the position just past a string's zero terminator, so a string
                // starts at the previous offset. The length drops that terminator. For "ab\0c\0"
                // the offsets are 3 and 5, so string 0 is begin 0, length 2 ("ab") and string 1 is
                // begin 3, length 1 ("c").
                int begin = index == 0 ? 0 : textOffsets[group][index - 1] & 0xffff;
                int len;
                if ((len = (textOffsets[group][index] & 0xffff) - begin - 1) == 0) {
                    return "";
                }
                return new String(textBytes[group], begin, len).replace('^', '"');
            }
            return "";
        }
        return "";
    }

    private static String getText(int group, int index) {
        // Text that is not loaded reads as an empty string.
        if (textStrings != null && textStrings[group] != null && textStrings[group][index] != null) {
            return textStrings[group][index];
        }
        return "";
    }

    private static void loadSounds() {
        soundData = new byte[20][];
        // Pack 19 holds the 20 sounds, matching the 20 slots of soundPriorities and
        // soundRetention.
        loadPack(19, false);
        for (int i1 = 0; i1 < 20; i1++) {
            soundData[i1] = getEntry(i1);
        }
        closeStream();
        // Players are pooled only in mode 1. In mode 0 soundPlayers stays null, so the pool
        // methods must not run there.
        if (soundMode == 1) {
            soundPlayers = new Player[20];
        }
    }

    private static Player createMusicPlayer(int index) {
        Player player = null;
        byte[] data = soundData[index];
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            String type;
            // "WAV" at offset 8 marks a wave file
            if (data[8] == 87 && data[9] == 65 && data[10] == 86) {
                type = "audio/x-wav";
            } else {
                type = "audio/midi";
            }
            player = Manager.createPlayer(stream, type);
            stream.close();
        } catch (Exception e1) {}
        return player;
    }

    private static void prepareMusic(int index) {
        if (!soundEnabled) {
            return;
        }
        int music = index;
        if (index != -1) {
            // Asking again for the music that is already loaded only stops it and keeps the
            // prefetched player.
            if (currentMusic == music && musicPlayer != null) {
                try {
                    musicPlayer.stop();
                    return;
                } catch (Exception e1) {
                    return;
                }
            }
            try {
                // In mode 0 this closes the music player and sets it to null, so the next check
                // always creates a new one.
                stopAudio();
                if (musicPlayer == null) {
                    musicPlayer = createMusicPlayer(music);
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    int volume = soundVolume;
                    if (hasTrack2Volume && index == 2) {
                        volume = track2Volume;
                    }
                    ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
                    currentMusic = music;
                }
                return;
            } catch (Exception e1) {
                return;
            }
        }
        stopAudio();
    }

    private static void playMusic(int index, boolean loop) {
        if (soundEnabled && index != -1) {
            int priority = soundPriorities[index];
            int currentPriority = 100;
            boolean playing = false;
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                playing = true;
            }
            // When nothing is playing, the last music no longer counts, so any sound may start and
            // prepareMusic builds a fresh player.
            if (!playing) {
                currentMusic = -1;
            }
            if (currentMusic >= 0) {
                currentPriority = soundPriorities[currentMusic];
            }
            // A lower priority value wins. A new sound interrupts only with a strictly smaller
            // value, or when it is sound 13. A sound that is already current is never restarted.
            if (priority >= currentPriority && index != 13 || currentMusic == index) {
                return;
            }
            try {
                prepareMusic(index);
                if (musicPlayer != null) {
                    // A loop count of -1 repeats without end.
                    musicPlayer.setLoopCount(loop ? -1 : 1);
                    musicPlayer.start();
                }
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    private static void closeMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
            }
            musicPlayer = null;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static void releaseSound(int index) {
        if (soundPlayers[index] != null) {
            try {
                soundPlayers[index].stop();
                soundPlayers[index].deallocate();
                soundPlayers[index].close();
                soundPlayers[index] = null;
                System.gc();
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    private static Player createSoundPlayer(int index) {
        Player player = null;
        byte[] data = soundData[index];
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            String type;
            if (data[8] == 87 && data[9] == 65 && data[10] == 86) {
                type = "audio/x-wav";
            } else {
                type = "audio/midi";
            }
            (player = Manager.createPlayer(stream, type)).realize();
            player.prefetch();
            stream.close();
        } catch (Exception e1) {}
        return player;
    }

    private static void preloadSounds(int[] indices) {
        if (indices != null) {
            for (int i1 = 0; i1 < indices.length; i1++) {
                if (indices[i1] >= 0 && indices[i1] < 20 && soundPlayers[indices[i1]] == null) {
                    soundPlayers[indices[i1]] = createSoundPlayer(indices[i1]);
                }
            }
        }
    }

    // Creates a player, first releasing the least kept one when six are loaded
    private static void allocateSound(int index) {
        int unused = 0;
        int loaded = 0;
        for (int i4 = 0; i4 < 20; i4++) {
            if (soundPlayers[i4] != null) {
                loaded++;
            }
        }
        // The pool holds at most six players. At exactly six, the loaded sound with the lowest
        // retention is released, and on ties the lowest index goes. With more than six loaded,
        // which preloadSounds can cause, nothing is created and this sound stays without a player.
        if (loaded >= 6) {
            if (loaded > 6) {
                return;
            }
            int victim = -1;
            int lowest = 100;
            for (int i6 = 0; i6 < 20; i6++) {
                if (soundPlayers[i6] != null && soundRetention[i6] < lowest) {
                    lowest = soundRetention[i6];
                    victim = i6;
                }
            }
            releaseSound(victim);
        }
        soundPlayers[index] = createSoundPlayer(index);
    }

    private static void playSound(int index, boolean loop) {
        if (soundEnabled && index != -1) {
            boolean playing = false;
            if (currentSound >= 0 && currentSound < 20 && soundPlayers[currentSound] != null
                    && (soundPlayers[currentSound].getState() == Player.STARTED || manualLoop && loopingSound == currentSound)) {
                playing = true;
            }
            // The same priority rule as playMusic. Here a sound counts as playing also while it is
            // the manually looped one, even between restarts.
            if (playing && (soundPriorities[index] >= soundPriorities[currentSound] && index != 13 || currentSound == index)) {
                return;
            }
            // The current sound is stopped before allocating, because allocation may release
            // players, including this one.
            stopSound();
            if (soundPlayers[index] == null) {
                allocateSound(index);
            }
            try {
                // Players are reused between plays, so each play rewinds to the start.
                soundPlayers[index].setMediaTime(0L);
                int volume = soundVolume;
                if (hasTrack2Volume && index == 2) {
                    volume = track2Volume;
                }
                ((VolumeControl) soundPlayers[index].getControl("VolumeControl")).setLevel(volume);
                // In manual loop mode the loop count is never set. updateLooping restarts the
                // sound instead, and a non-looping sound keeps whatever loop count its player
                // already has.
                if (manualLoop) {
                    if (loop) {
                        loopingSound = index;
                    }
                } else {
                    soundPlayers[index].setLoopCount(loop ? -1 : 1);
                }
                soundPlayers[index].start();
                currentSound = index;
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    private static void stopSound() {
        if (currentSound >= 0 && currentSound < 20
                && (soundPlayers[currentSound] != null && soundPlayers[currentSound].getState() == Player.STARTED
                || manualLoop && loopingSound == currentSound)) {
            try {
                soundPlayers[currentSound].stop();
            } catch (Exception e1) {}
            // loopingSound is cleared only in manual loop mode, since only that mode sets it.
            if (manualLoop) {
                loopingSound = -1;
            }
        }
    }

    // Restarts the looping sound once it has stopped, checked at most every 500 ms
    private static void updateLooping() {
        long currentTimeMillis;
        // Runs only while a sound is marked as looping, and checks at most once every 500 ms, so a
        // restart can come up to half a second late.
        if (loopingSound != -1 && (currentTimeMillis = System.currentTimeMillis()) - lastLoopCheck > 500L) {
            lastLoopCheck = currentTimeMillis;
            if (soundPlayers[loopingSound] != null && soundPlayers[loopingSound].getState() != Player.STARTED) {
                try {
                    soundPlayers[loopingSound].setMediaTime(0L);
                    ((VolumeControl) soundPlayers[loopingSound].getControl("VolumeControl")).setLevel(soundVolume);
                    soundPlayers[loopingSound].start();
                    return;
                } catch (Exception e1) {
                    return;
                }
            }
        }
    }

    private static void playEffect(int index, boolean flag) {
        playAudio(index, flag, false);
    }

    private static void playAudio(int index, boolean flag, boolean loop) {
        switch (soundMode) {
            case 0:
                playMusic(index, loop);
                return;
            case 1:
                playSound(index, loop);
                break;
            default:
                break;
        }
    }

    public static void stopAudio() {
        switch (soundMode) {
            case 0:
                closeMusic();
                return;
            case 1:
                stopSound();
                break;
            default:
                break;
        }
    }

    public static void releaseAudio() {
        switch (soundMode) {
            case 0:
                closeMusic();
                break;
            case 1:
                // All 20 slots are released, and the pool array is kept for reuse.
                for (int i1 = 0; i1 < 20; i1++) {
                    releaseSound(i1);
                }
                break;
            default:
                // Unknown modes return without a garbage collection.
                return;
        }
        System.gc();
    }

    private static void clearKeys() {
        latchedKeys = 0;
        keyFlags = 0;
        pressedKeys = 0;
    }

    public final void keyPressed(int keyCode) {
        // While input is locked, presses and repeats are dropped, but releases are still recorded.
        if (inputLock > 0) {
            return;
        }
        // The mask is assigned, not added, so only the most recent press is held.
        pressedKeys = keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        pressedKeys = keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        // A latched key is cleared right away. Any other key is collected in releasedKeys for
        // later handling.
        if ((latchedKeys & mask) != 0) {
            pressedKeys &= ~mask;
            return;
        }
        releasedKeys |= mask;
    }

    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            // These negative codes are the Nokia FullCanvas keys: -1 to -4 are the up, down, left
            // and right arrows, -5 is select, and -6 and -7 are the left and right soft keys.
            // Digits 0 to 9 map to bits 0 to 9, '#' to bit 10, '*' to bit 11, and any other key to
            // 0.
            case -7:
                return 16384;
            case -6:
                return 32768;
            case -5:
                return 4194304;
            case -4:
                return 1048576;
            case -3:
                return 524288;
            case -2:
                return 2097152;
            case -1:
                return 262144;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static int readUnsignedByte(byte[] data, int pos) {
        return data[pos] & 0xff;
    }

    /**
     * Big-endian, unlike the little-endian pack header and text offset tables. Bytes 0x01 0x02
     * give 258.
     */
    public static int readUnsignedShort(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
    }

    /**
     * Big-endian, the most significant byte first.
     */
    private static int readInt(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8)
                + (data[pos + 3] & 0xff);
    }

    // Reads a length-prefixed byte block and advances pos[0] past it
    private static byte[] readBytes(byte[] data, int[] pos) {
        // The length prefix is one unsigned byte, so a block holds 0 to 255 bytes. pos is an array
        // so the caller's position advances.
        byte[] result = new byte[readUnsignedByte(data, pos[0]++)];
        for (int i1 = 0; i1 < result.length; i1++) {
            result[i1] = (byte) readUnsignedByte(data, pos[0]++);
        }
        return result;
    }
}
