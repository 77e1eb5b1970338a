import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * FullCanvas is the Nokia UI canvas that uses the whole display, without soft-key command labels.
 * Runnable lets run() execute on the thread held in gameThread.
 */
public final class GameCanvas
extends FullCanvas
implements Runnable {
    /**
     * One static reference, so static code can reach the canvas without passing it around.
     */
    public static GameCanvas instance;
    public static boolean paused2 = false;
    public static boolean isNokiaN70 = false;
    public static boolean loaded = false;
    public static int frameRate = 30;
    /**
     * Starts at -1, below any valid array index, so the first real level always differs from it.
     */
    public static int currentLevel = -1;
    /**
     * Starts at -1, below any valid index, so the first real sound index always differs from it.
     */
    public static int lastSoundIndex = -1;
    public static int tickCount2;
    public static int[] keyCodes;
    public static byte[][] tileData;
    public static InputStream dataStream;
    /**
     * mapLayers, cachedOffsets and cachedCounts are all sized 25, so one index from 0 to 24 fits
     * all three. The mapLayers and cachedOffsets slots start as null until assigned.
     */
    public static byte[][][] mapLayers = new byte[25][][];
    public static int[][] cachedOffsets = new int[25][];
    public static int[] cachedCounts = new int[25];
    /**
     * frameData, frameOffsets and labelTable are all sized 8, so one index from 0 to 7 fits all
     * three. Slots start as null.
     */
    public static byte[][] frameData = new byte[8][];
    public static short[][] frameOffsets = new short[8][];
    public static String[][] labelTable = new String[8][];
    /**
     * Captured when the class is initialized, not when the canvas is constructed. The cast keeps
     * only the low 32 bits of the millisecond clock, so the value may be negative. Differences
     * between two such ints stay correct for spans under 2^31 ms, about 24.8 days.
     */
    public static int startTime = (int) System.currentTimeMillis();
    public static int frameDelay = 50;
    public static int frameStep = 1;
    public static boolean hasSound2 = false;
    /**
     * Starts at -1, below any valid index.
     */
    public static int selectedIndex = -1;
    private static boolean musicOn;
    public static byte[][] tileData2;
    /**
     * 20 entries, the same length as cellCodes. Reading either array with one index from 0 to 19
     * stays in bounds.
     */
    public static int[] rhythmTable = {1, 1, 4, 3, 3, 3, 3, 3, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 1, 4};
    private static Player music = null;
    /**
     * Starts at -1 while music is null.
     */
    private static int midiIndex = -1;
    public static int[] defaultItems = {0, 2};
    public static int[] initialItems = {1, 2, 11, 12, 17};
    /**
     * Equals the first three entries of gemIds; gemIds adds 19 as a fourth.
     */
    public static int[] laneIndices = {13, 9, 14};
    public static int[] gemIds = {13, 9, 14, 19};
    /**
     * 20 entries, the same length as rhythmTable.
     */
    public static int[] cellCodes = {10, 4, 4, 1, 1, 1, 1, 1, 1, 10, 1, 3, 3, 10, 10, 1, 1, 3, 1, 10};
    public static Player[] players = null;
    /**
     * Starts at -1 while players is null.
     */
    public static int currentPlayerIndex = -1;
    public static long elapsedTime = 0L;
    public static int keyState;
    public static int keyState2;
    public static int keyReleased;
    public static int mode2;
    public static int bestScore;
    public static int cursorCol2;
    /**
     * Volatile, so a write made on one thread is seen by the thread running run() without locking.
     * Without it, the loop could keep reading a stale value.
     */
    public volatile boolean running;
    /**
     * Volatile for the same cross-thread visibility as running.
     */
    private volatile boolean painting;
    /**
     * Volatile so that pause changes made outside the game thread take effect on its next read.
     */
    private volatile boolean paused = false;
    public static int animTick2;
    public static boolean actionPending = false;
    private static boolean forceRedraw = false;
    public Graphics graphics;
    public Thread gameThread = null;
    public static long frameTimeDelta = 0L;
    /**
     * Fixed capacity of 8. Any index of 8 or more throws ArrayIndexOutOfBoundsException.
     */
    public static int[] menuStack = new int[8];
    public static int currentIndex = 0;
    private boolean exitRequested = false;
    public static boolean needsRedraw3;
    public static boolean needsRedraw4;
    public String title;
    public String hintText;
    public boolean finished = false;
    public SpriteNode audio;
    public boolean hintToggle = false;
    /**
     * Six entries, the same count as keyMasks.
     */
    public static short[] buttonIds = {10, 8, 6, 11, 9, 7};
    public static String[] labels;
    public static String[] itemNames;
    /**
     * Nine slots, all null until assigned. skillLevels also has 9 rows and pieceQueue 9 entries.
     */
    public static String[] itemNames2 = new String[9];
    public static byte[] argSizes;
    public static String[] dayNames;
    public static String[] itemNames3;
    private static byte[] primaryKeys;
    private static byte[] secondaryKeys;
    private static byte[] assignments;
    private static String[] menuLabels;
    public static byte[][] frameData2;
    public static byte[] unitClasses;
    public static byte[] unitRanks;
    public static String[] unitNames;
    public static byte[] unitFlags;
    public static short[] shortTable;
    public static byte[] itemTypes;
    public static byte[] itemFlags;
    public static String[] itemNames4;
    public static String[] descriptions;
    public static String[] optionNames;
    public static String[] buttonLabels;
    public static String[] itemNames5;
    public static String[] actionNames;
    public static int[] frameIds;
    public static byte[] frameFlags;
    public static byte[] frameCounts;
    public static int[] frameTimes;
    public static byte[] priceFlags;
    public static short[] goldCosts;
    public static byte[] itemLevels;
    public static byte[][] byteRows;
    public static short[] itemPrices;
    public static byte[] itemSlots;
    public static short[][][] animations;
    public static byte[] animLoops;
    public static byte[] animTypes;
    public static byte[] animCounts;
    public static int[] animOffsets;
    public static int[] animLengths;
    public static short[][] bufferRows;
    public static int[] delays;
    public static byte[][] glyphData;
    public static boolean busy3;
    private static int menuFocus;
    private static SpriteNode menuSprite;
    public static int focusIndex2 = 0;
    public static long lastTick = 0L;
    private static String selectedText;
    private static String[] optionNames2;
    private static boolean needsRedraw2;
    private static SpriteNode bannerSprite3;
    private static SpriteNode cursorSprite;
    public static SpriteNode bannerSprite2;
    public static SpriteNode buttonSprite;
    public static SpriteNode arrowSprite;
    private static SpriteNode arrowSprite2;
    public static int elapsed;
    public static int animState2;
    public static int animTimer2;
    public static int lastPhase2;
    public static int cellHeight;
    public static boolean menuVisible;
    public static boolean menuChanged;
    public static boolean keyRepeat = false;
    public static boolean firstFrame = true;
    public static boolean screenLocked = false;
    public static int cursorY2;
    /**
     * Each mask is a single bit: 2048 = 1 << 11, 4 = 1 << 2, 16 = 1 << 4, 64 = 1 << 6, 256 = 1 <<
     * 8 and 1024 = 1 << 10. Any combination can therefore be OR'd into one int and tested with &
     * without the masks interfering. There are six entries, the same count as buttonIds.
     */
    public static int[] keyMasks = {2048, 4, 16, 64, 256, 1024};
    public static boolean keysBlocked = false;
    private static SpriteNode closeButton;
    private static SpriteNode[] slotSprites2;
    private static int stage;
    public static byte[] levels;
    public static short[] animTimes;
    public static short[] baseCosts;
    public static byte[][] bonusTable;
    public static short[][] levelTable;
    public int viewY;
    private static short cursorFrame;
    public static boolean dirty2;
    /**
     * Four entries each in labelXs and labelYs, paired by index. Final fixes only the reference.
     */
    public static final int[] labelXs = {86, 86, 86, 12};
    public static final int[] labelYs = {78, 78, 78, 152};
    public static int difficulty3b;
    public static String infoText;
    public static SpriteNode optionsSprite;
    public static int counter;
    public static int enemyCount;
    public static boolean exitRequested4;
    public static Image background;
    public static Graphics backBuffer;
    public SpriteNode cursor2;
    private static boolean inTransition;
    private static SpriteNode cursorSprite2;
    private static boolean fullClip;
    public static boolean gameStarted;
    public static boolean hideScreen;
    public static boolean wakeUp;
    public static int cameraOffsetX = 0;
    public static int scrollX = 0;
    /**
     * The default screen size is 176 x 208. It is not final, so later code may replace it.
     * mapWidthFixed and mapHeightFixed were derived from these defaults.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public int focusIndex;
    public static boolean hasSave;
    public static boolean bonusUnlocked;
    public static boolean autoPlay;
    public static boolean changed;
    public static boolean gameWon;
    public static boolean failShown;
    public static boolean cancelled;
    public static boolean gameOver;
    public static int difficulty;
    public static int choiceA;
    public static int choiceB;
    /**
     * Six bytes, all zero at start.
     */
    public static byte[] inventory = new byte[6];
    public static int fieldWidth;
    public static int enemyCount2;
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
    private static boolean messageReady;
    private static boolean canProceed;
    private static boolean actionDone2;
    private static boolean affordChecked;
    private static boolean messageCancelled;
    private static byte savedPage;
    private static short savedItem;
    private static int savedY;
    private static int savedX;
    private static SpriteNode animSprite;
    private static int wakeTime;
    private static String messageText;
    public static boolean busy;
    public static byte[] mapTiles;
    public static byte[] actionFlags;
    public static byte[] eventFlags;
    private static int cachedWidth;
    private static boolean showSplash;
    private static byte[] pendingRewards;
    private static byte[] pendingSlots;
    private static short pendingPrice;
    private static byte[][] byteGrid;
    private static byte[] rewardCounts;
    private static boolean soundWasOn;
    public static byte[] currentScript;
    public static boolean eventPending;
    public static int blockCount;
    private static boolean gameOver2 = false;
    private static int currentPlayer;
    private static int frameTimer;
    /**
     * Fully allocated as 9 rows of 6 bytes, all zero at start. Six is also the length of
     * inventory.
     */
    private static byte[][] skillLevels = new byte[9][6];
    private static int textTimer;
    private static int nextTextY;
    private static short historyPos;
    public static byte[] itemIds;
    public static SpriteNode[] actors;
    public static int bonusCount;
    public static int cameraX;
    public static int animState;
    public static int animFrame;
    public static int comboCount;
    public static int bonusCount2;
    private static byte[] choiceIds;
    private static int branchTarget;
    private static String[] choiceValues;
    private static boolean choiceShown;
    private static int menuType;
    private static int backPresses;
    private static boolean leftAligned;
    public static int cameraY2;
    public static int pieceCount = 0;
    public static byte[] pieceQueue = new byte[9];
    public static boolean confirmed;
    public static int fadeIn0;
    public static boolean active;
    public static boolean backRequested;
    public static boolean actionDone;
    public static boolean pendingLoad;
    public static int[] counters = new int[7];
    public static boolean fastMode;
    public static boolean confirmed2 = false;
    public static boolean pendingReset;
    public static boolean buyPending;
    public static boolean quitFlag;
    public static boolean choosing;
    public static int attackCountB;
    public static boolean lowHealth;
    public static int fadeIn;
    public static boolean repaintNeeded;
    public static int attackCountC;
    public static int spawnDelay;
    public static boolean bossSpawned;
    public static boolean aiTurn;
    public static boolean turnEnded;
    public static int fadeLevel;
    public static int fadeLevel2;
    private static SpriteNode mainSprite;
    public static SpriteNode[] iconSprites;
    private static int currentRow;
    private static int nextRow;
    private static SpriteNode backgroundSprite;
    private static SpriteNode leftPanelSprite;
    private static SpriteNode rightPanelSprite;
    private static SpriteNode buttonSprite2;
    private static SpriteNode cursorSprite3;
    private static int anchorX;
    private static int anchorY;
    private static int hitCooldown;
    private static boolean needRowRefresh;
    private static int[] menuXs;
    private static int[] menuYs;
    private static int elapsedTicks;
    private static boolean buttonHeld;
    private static boolean autoMode3;
    public static int speedIndex;
    private static int speedTarget;
    private static int speed;
    private static int scrollPhase;
    private static int distance;
    private static int travelled;
    private static boolean active2;
    public static int accelA;
    public static boolean inRange;
    public static int ballCount;
    public static byte[][] ballRows;
    public static byte[][] ballCols;
    public static int ballX;
    public static int ballY;
    public static boolean[] ballActive;
    public static boolean ballsMoving;
    /**
     * Twelve entries, all multiples of 3: five 3s, four 6s and three 9s. Final does not stop
     * writes to the elements.
     */
    public static final byte[] ballSteps = {3, 3, 3, 3, 3, 6, 6, 6, 6, 9, 9, 9};
    /**
     * Four entries, the same count as ballHeights.
     */
    public static short[] ballWidths = {20, 17, 20, 20};
    public static short[] ballHeights = {40, 38, 138, 45};
    /**
     * Two entries, matching levelLengths2. 8000 fits in a short, whose maximum is 32767.
     */
    public static short[] levelOffsets = {70, 0};
    public static short[] levelLengths2 = {8000, 7500};
    /**
     * These are 44 apart, and 44 = 176 / 4. The three values are the quarter lines of the default
     * 176-pixel screenWidth. Final fixes only the reference; the elements can still be written.
     */
    private static final short[] laneX2 = {44, 88, 132};
    private static final int[] iconOrder = {1, 7, 0, 8};
    public static int dropSpeedA = -1;
    public static int dropSpeedB = -1;
    public static int dropSpeedC = -1;
    /**
     * Seven {x, y} pairs, one row per index, the same count as rightOffsets. Final covers only the
     * outer reference; the inner arrays stay writable.
     */
    public static final int[][] leftOffsets = {{63, 108}, {125, 120}, {36, 104}, {92, 93}, {34, 108}, {63, 108}, {63, 136}};
    /**
     * Seven {x, y} pairs. In each row x is greater than in leftOffsets at the same index; for row
     * 0 the difference is 90 - 63 = 27.
     */
    public static final int[][] rightOffsets = {{90, 108}, {150, 120}, {57, 112}, {120, 93}, {62, 108}, {90, 108}, {90, 136}};
    /**
     * The steps sum to zero: two +1 and two -1.
     */
    private static final byte[] laneSteps = {1, 1, -1, -1};
    /**
     * Two entries each in levelSeconds, scoreGoals and levelLengths, so only indices 0 and 1 are
     * valid.
     */
    private static final byte[] levelSeconds = {23, 45};
    private static final int[] scoreGoals = {25, 50};
    private static final int[] levelLengths = {40, 90};
    public static SpriteNode[] cardSprites;
    private static SpriteNode choiceSprite;
    private static int penaltyBase;
    private static byte[][] laneMap;
    private static int laneIndex;
    private static int playerY;
    private static int score;
    private static boolean goalReached;
    private static boolean gameActive;
    private static int hitTimer2;
    private static int hitLane2;
    public static int laneX;
    public static int laneY;
    public static int laneWidth;
    public static int laneHeight;
    public static int catchX;
    public static int catchY;
    public static int catchCount;
    public static int missCount;
    public static int levelTime;
    private static final int[] levelPeriods2 = {15, 45, 75};
    /**
     * Byte values 10, 15 and 20 fit well within byte range. There are three entries, the same as
     * levelPeriods2 and dropIntervals.
     */
    private static final byte[] dropSpeeds = {10, 15, 20};
    private static final byte[] columnCount = {4, 5};
    /**
     * Pairs with maxRoll by index, and each minimum is not above its maximum: 0 <= 6 and 3 <= 12.
     */
    private static final byte[] minRoll = {0, 3};
    private static final byte[] maxRoll = {6, 12};
    /**
     * Pairs with maxCharge by index, and each minimum is not above its maximum: 3 <= 15 and 0 <=
     * 9.
     */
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
    /**
     * A byte holds at most 127, so the largest maxCharge of 15 fits.
     */
    private static byte charge;
    /**
     * Three entries, the same count as dropSpeeds, dropIntervals and levelPeriods2. Byte range is
     * -128 to 127.
     */
    private static byte[] dropTimer = new byte[3];
    private static byte[] dropDelay = new byte[3];
    /**
     * The first dimension is 3, matching dropTimer, dropDelay and pendingSprite. The second is 4,
     * so valid entries run from [0][0] to [2][3].
     */
    private static int[][] velocityY = new int[3][4];
    /**
     * Same 3 x 4 shape as velocityY. Indexes must stay within it.
     */
    private static int[][] posY = new int[3][4];
    /**
     * Same 3 x 4 shape as velocityY. Bytes hold -128 to 127.
     */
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
    /**
     * Three entries, the same count as dropIntervals. The last entry is 0.
     */
    private static int[] scoreThresholds = {7200, 10000, 0};
    /**
     * Three entries, falling by 100 each: 400, 300, 200.
     */
    private static int[] dropIntervals = {400, 300, 200};
    public static SpriteNode infoSprite;
    public static int kills;
    public static int elapsedRounds;
    public static int cursorY;
    public static int animStep;
    public static boolean canWin;
    public static boolean hardMode;
    public static boolean helpDone;
    public static boolean showTitle;
    public static boolean flashing;
    private static int[] cellXs;
    private static int[] cellYs;
    private static int[] spawnXs;
    private static int[] spawnYs;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathLength;
    private static int stepCount;
    private static int lastStep;
    private static byte[] cellFlags;
    private static int[][] cellGrid;
    private static int[] waveX;
    private static int[] waveY;
    private static int[] waveSpeed;
    private static int[] waveLength;
    private static boolean[] slotLocked;
    private static int zoneTimer;
    private static boolean canSpawn;
    /**
     * 360448 is 176 << 11 (176 * 2048), the default screenWidth in fixed point with 11 fractional
     * bits. Shifting right by 11 gives pixels again. If screenWidth changes, this value must
     * change with it.
     */
    private static int mapWidthFixed = 360448;
    /**
     * 425984 is 208 << 11 (208 * 2048), the default screenHeight in the same 11-bit fixed point as
     * mapWidthFixed.
     */
    private static int mapHeightFixed = 425984;
    private static int mapOffsetX = 0;
    private static int mapOffsetY = 0;
    private static int mapScrollX = 0;
    private static int mapScrollY = 0;
    private static boolean toggleA = false;
    private static boolean toggleB = false;
    private static boolean toggleC = false;
    private static final int[] maxRows = {3, 4};
    /**
     * Blank final. Java requires it to be assigned exactly once during static initialization, and
     * it can never be reassigned later. The array's contents stay writable.
     */
    private static final int[] maxLevels;
    private static SpriteNode dialogSprite;
    private static byte[] scratchA;
    private static byte[] scratchB;
    private static boolean[] cellFilled;
    private static int matchCount;
    private static int roundCount;
    private static boolean inputLocked;
    private static boolean gameDone;
    public static int chainCount;
    public static int cursor;
    public static int cellCount;
    public static int lastShownScore;
    public static int lastShownRound;
    /**
     * Blank final, assigned once during static initialization. Only the reference is fixed, not
     * the elements.
     */
    private static final int[] levelPeriods;
    /**
     * Blank final, assigned once during static initialization. Only the reference is fixed, not
     * the elements.
     */
    private static final int[] levelSizes;
    private static byte[] cellOffsets;
    private static boolean animDone;
    private static boolean animLooping;
    private static int bestCheck;
    private static int cellLimit;
    public static int scrollIndex;
    public static int gravityTicks;
    public static int lastShownScore2;
    public static int lastShownBonus;
    public static int thresholdLow;
    public static int thresholdHigh;
    public static int introStep;
    public static int introWait;
    public static int menuStep2;
    public static int optionsStep;
    public static int helpStep;
    public static int endStep;
    public static byte[] randomBytes;
    public static SpriteNode[] backgrounds;
    public static boolean towerPlaced;
    public static SpriteNode hudSprite;
    public static short[] spriteXs;
    public static short[] spriteYs;
    public static byte[] bonusBytes;
    public static int pendingHint;
    private static int phase3;
    public static int pendingEvent;
    public static int timer;
    public static byte mode;
    public static byte[] extBytes;
    public static byte[] auxBytes;
    public static short coinBonus;
    public static int listCount;
    public static byte[] bodyBytes;
    public static boolean[] listFlags;
    public static boolean autoMode2;
    public static String caption;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static String dialogText;
    public static int nodeCount;
    public static byte[] bodyBytes2;
    public static int linkCount;
    public static byte[] bufferB;
    private static SpriteNode activePopup;
    private static SpriteNode[] layers;
    private static String[] labels2;
    private static int lineIndex;
    private static int boxX;
    private static int boardWidth;
    private static int cellSize;
    private static int boardHeight;
    private static short[] history;
    private static boolean choiceMode;
    private static int delayTicks;
    public static boolean blockedInput;
    public static boolean isActive;
    public static short selectedItem;
    public static boolean skipRequested;
    public static boolean choiceActive;
    public static boolean boxShown;
    public static boolean firstLine;
    public static boolean cheatsEnabled;
    public static int lastCode;
    public static String[] dialogArgs;
    public static int stepState;
    public static SpriteNode dialogLayer;
    public static int bonusKind;
    public static int optionCount;
    public static String footer;
    public static int selectedItem2;
    public static boolean inShop;
    public int scrollStep;
    private static String nameText;
    public boolean isDragging = false;
    public boolean isScrolling = false;
    public boolean isTapping = false;
    public boolean isSwiping = false;
    public static SpriteNode battleMenu;
    public static boolean battleOver;
    public static int currentSlot;
    public static boolean isLoadingMap;
    public static boolean isBuilding;
    public static int bonusPoints2;
    public static int selectedItem3;
    public static int scriptStep;
    public static int scriptType;
    public static int animTick;
    public static int arrowOffset;
    public static int lastSelection;
    public static int selection;
    private static SpriteNode[] optionBoxes;
    public static boolean dirty;
    /**
     * Blank final, assigned once during static initialization. Only the reference is fixed, not
     * the elements.
     */
    private static final int[] levelIds;
    public static boolean[] optionEnabled;
    public static String[] appProperties;
    public static boolean menuActive;
    public static SpriteNode infoBox;
    public static String message;
    public static int textLimit;
    public static int scrollY;
    public static int textY;
    public static int textX;
    public static int tickCount;
    private static SpriteNode dialogBox;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static int[] actionQueue;
    public static int drawCount;
    public static byte[][][] cellIndex;
    public static byte[][] animSequences;
    public static byte[][] animFrames2;
    public static SpriteNode[] enemies;
    public static int mapCols;
    public static int mapHeight;
    public static int originX;
    public static int originY;
    public static int levelIndex;
    public static byte[] tempBytes;
    public static int readPos;
    public static boolean canAct;
    public static int pendingChoice;
    public static int slotMask;
    private static boolean gameWon2;
    private static int rowPadding;
    public static boolean spawnPending;
    public static boolean canUndo;
    public static int friendCount;
    public static int[] channelVolumes;
    public static byte[] dataA;
    public static byte[] dataB;
    public static byte[] dataC;
    public static int enemyCount3;
    public static int[] channelTimes;
    public static byte[] dataD;
    public static byte[] dataE;
    public static byte[] dataF;
    public static int routeCount;
    public static boolean allowSpawn;
    public static byte[] routeFlags;
    public static byte[][] routeSteps;
    public static int pathMode;
    private static int[] colors;
    private static SpriteSheet[] customIcons;
    public static int bannerY;
    public static int choiceTarget;
    public static int currentHour;
    public static int currentDay;
    public static short entryCount;
    public static byte[][] regionData;
    public static int[][] actionTable;
    public static int busyMask;
    public static byte actionActive;
    public static byte actionTarget;
    public static byte actionIndex;
    public static byte actionStep;
    public static int dawnTime;
    public static int shakeY;
    public static int lastEnd;
    /**
     * Blank final, assigned once during static initialization. Only the reference is fixed, not
     * the elements.
     */
    public static final int[] cosTable;
    public static SpriteNode hudWidget;
    public static boolean scrollUp;
    public static boolean scrollDown;
    public static boolean busy2;
    public static int scrollOffset;
    public static int[] cursorPositions;
    public static int[] lastCursor;
    public static int[] savedSelections;
    public static int[] savedModes;
    public static int[] heightsB;
    public static int stackTop;
    public static int[] listOrder;
    public static int[] savedCursor;
    public static int activeTrack;
    public static boolean hasSound;
    public static String titleText;
    public static String[] choiceLabels;
    public String[] dotLabels;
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
    private static short hotkey;
    private static byte[] clearedFlags;
    private static byte[] achievements;
    private static byte[] charLevel;
    private static int[] baseStats;
    private static byte[] deltas;
    public static int accessMask;
    public static int bonusTotal;
    public static int changedIndex;
    private static boolean isDone;
    public static int[][] matrix;
    public static int pendingItems;
    public static int choice;
    public static byte sectionTotal;
    public static byte defaultStage;
    public static int[][] sectionGroups;
    public static byte[][][] hitMaps;
    public static byte[][] frameBytes;
    public static int[] stepDelays;
    public static byte[] actionTypes;
    public static byte[] actionDelays;
    public static byte[][] bitmaps;
    public static byte currentAction;
    public static boolean[] cellSelected;
    public static boolean actionTriggered;
    public static int actionDeadline;
    public static boolean actionWaiting;
    public static byte[][] boardData;
    public static int cellMask;
    public static short[][] hitBoxes;
    public static int[] iconWidths;
    public static int[] iconHeights;
    private static int fadeHeight;
    private static int fadeCurrent;
    private static int fadeTicks;
    private static boolean fadeIn2;
    private static boolean fadeActive;
    public static int[] rowOffsets;
    public static byte[] dirOffsets;
    public static SpriteNode[] uiSprites;
    public static int[] colStarts;
    public static int[] colEnds;
    public static int[] rowStarts;
    public static int[] rowEnds;
    public static int[] spriteY;
    public static int[] endX;
    public static int[] endY;
    public static int[] objectStates;
    public static int[] actorMoveX;
    public static int[] actorMoveY;
    public static int[] objectScores;
    public static byte[] itemIcons;
    public static byte[][] mapRows;
    public static boolean[] actorFrozen;
    public static int[] lastMoveTurn;
    private static int[] lastTarget;
    private static int[] spawnY;
    private static int[] actorTimer;
    private static int[] actorDeltaX;
    private static int[] actorDeltaY;
    private static int[] actorPath;
    public static int[] objectLayers;
    private static int[] animFrames;
    private static int[] animSpeeds;
    private static int[] animTimers;
    private static int[] animStates;
    private static boolean[] objectVisible;
    public static int phase;
    public static boolean autoMode;
    public static int animCounter;
    public static int delayCounter;
    public static int[] objectGroups2;

}
